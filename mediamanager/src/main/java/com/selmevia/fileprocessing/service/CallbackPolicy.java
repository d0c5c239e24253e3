package com.selmevia.fileprocessing.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/** Posts the processed media to the ticket's client URL.
  */
public class CallbackPolicy {

	/** Posts json to url and returns the answer's body as a JSON array. Only http and https
	  * URLs are posted to, and an answer that is not 2xx throws.
	  */
	public static JSONArray postToClient(String url, JSONObject json) throws IOException {
		URL clientUrl = new URL(url);
		if (!clientUrl.getProtocol().equals("http") && !clientUrl.getProtocol().equals("https")) {
			throw new IOException("Client URL is not http or https: " + url);
		}

		HttpURLConnection connection = (HttpURLConnection)clientUrl.openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}

		int status = connection.getResponseCode();
		if (status < 200 || status > 299) {
			throw new IOException("Client URL answered " + status + ": " + url);
		}

		try (InputStream in = connection.getInputStream()) {
			return JSONArray.fromObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

} // class CallbackPolicy
