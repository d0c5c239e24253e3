/* STAND-IN: the ticket's client server, another program that can't be had here. A ticket
 * registered with lunaUrl makes an upload post its processed media to that URL and answer
 * the JSON array of asset ids that comes back. This stand-in listens on 127.0.0.1:PORT,
 * prints the JSON body of each POST and answers one asset id, "<batchId>-<fileName>", for
 * each element of the post's mediaResults.
 *
 * Start it with: java stubs/src/main/java/com/selmevia/stubs/ClientCallbackServer.java PORT
 */
package com.selmevia.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ClientCallbackServer {

	protected String text;
	protected int pos = 0;

	protected ClientCallbackServer(String text) {
		this.text = text;
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			int status = 200;
			String answer;
			try {
				if (!exchange.getRequestMethod().equals("POST")) {
					throw new IllegalArgumentException("only POST is taken");
				}
				System.out.println("ClientCallbackServer: received " + body);
				Map<?, ?> post = (Map<?, ?>)new ClientCallbackServer(body).read();
				List<String> assetIds = new ArrayList<String>();
				for (Object mediaResult : (List<?>)post.get("mediaResults")) {
					String assetId = post.get("batchId") + "-" + ((Map<?, ?>)mediaResult).get("fileName");
					assetIds.add("\"" + assetId.replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
				}
				answer = "[" + String.join(",", assetIds) + "]";
			} catch (RuntimeException exc) {
				status = 400;
				answer = exc.toString();
			}

			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Reads one JSON value: objects become maps, arrays lists, and numbers and booleans keep
	  * their text. Malformed text throws a RuntimeException.
	  */
	protected Object read() {
		char c = next();
		if (c == '{' || c == '[') {
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			List<Object> list = new ArrayList<Object>();
			while (peek() != (c == '{' ? '}' : ']')) {
				if (c == '{') {
					String key = (String)read();
					if (next() != ':') {
						throw new IllegalArgumentException("':' expected at " + pos);
					}
					map.put(key, read());
				} else {
					list.add(read());
				}
				if (peek() == ',') {
					pos++;
				}
			}
			pos++;
			return (c == '{' ? map : list);
		} else if (c == '"') {
			StringBuilder s = new StringBuilder();
			for (c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
				if (c == '\\') {
					c = text.charAt(pos++);
					if (c == 'u') {
						c = (char)Integer.parseInt(text.substring(pos, pos + 4), 16);
						pos += 4;
					} else if ("bfnrt".indexOf(c) != -1) {
						c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
					}
				}
				s.append(c);
			}
			return s.toString();
		}

		int start = pos - 1;
		while (pos < text.length() && ",:]} \t\r\n".indexOf(text.charAt(pos)) == -1) {
			pos++;
		}
		String token = text.substring(start, pos);
		return (token.equals("null") ? null : token);
	}

	protected char peek() {
		while (Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
		return text.charAt(pos);
	}

	protected char next() {
		char c = peek();
		pos++;
		return c;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("ClientCallbackServer: listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

} // class ClientCallbackServer
