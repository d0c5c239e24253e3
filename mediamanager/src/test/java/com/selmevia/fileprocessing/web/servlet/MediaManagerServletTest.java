/*
 * Runs the MediaManager servlet end to end. start writes a properties file next to a fresh media
 * root, mounts the servlet under /MediaManager/srvr in Jetty on a free port, and starts the client
 * callback server that tickets registered with lunaUrl post to. The helpers build GET and
 * multipart requests. Most tests register a ticket with a batchId of their own, so their files
 * land in separate c1/u1/<batchId> directories, and then check the status, the answer and the
 * files left under root. The static root, servers and host are shared by every test and torn down
 * once in stop.
 */
package com.selmevia.fileprocessing.web.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.luna.insight.server.ImageFile;
import com.selmevia.fileprocessing.service.PdfSearchTextGeneratorTest;
import com.selmevia.stubs.ClientCallbackServer;
import com.selmevia.util.lasdocbuilder.processors.ProcessorTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.sf.json.JSONObject;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each job through the MediaManager servlet in an embedded Jetty, with settings and a media
  * root of its own. Requests that carry X-Forwarded-For come from that client address.
  */
public class MediaManagerServletTest {

	/**
	 * The same directory is the servlet's MediaFileRootDir, so tests seed input files there and
	 * check outputs there directly.
	 */
	static File root;
	static Server server;
	static HttpServer clientServer;
	static String host;

	@BeforeAll
	static void start() throws Exception {
		File web = Files.createTempDirectory("web").toFile();
		root = new File(web, "media");
		Files.write(new File(web, "MediaManager.properties").toPath(), Arrays.asList("MediaFileRootDir=" + root,
				"MediaManagerUrl=/MediaManager/srvr", "MediaSecurityKey=key", "MediaDeleteEnabled=1", "TicketIPAddresses=127.0.0.1"));

		HttpConfiguration config = new HttpConfiguration();
		// The customizer makes Jetty take the client address from X-Forwarded-For, which is how a
		// test poses as a remote caller without leaving the machine.
		config.addCustomizer(new ForwardedRequestCustomizer());
		server = new Server();
		// No port is set, so Jetty binds a free one; it is read back only after start.
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config));
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(server, "/MediaManager");
		// With the temp directory as resource base, the properties file written above is
		// /MediaManager.properties in this context, the path given as configFile.
		context.setResourceBase(web.getPath());
		context.addServlet(MediaManagerServlet.class, "/srvr").setInitParameter("configFile", "/MediaManager.properties");
		server.start();
		host = "http://127.0.0.1:" + connector.getLocalPort();
		// Port 0 lets the system pick a port; tests read it back from clientServer.getAddress()
		// when building lunaUrl.
		clientServer = ClientCallbackServer.start(0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
		clientServer.stop(0);
	}

	static HttpURLConnection get(String query) throws Exception {
		return (HttpURLConnection)new URL(host + "/MediaManager/srvr?" + query).openConnection();
	}

	/**
	 * Setting doOutput and writing a body turns the request into a POST. The body has exactly one
	 * part, field "file", framed by the boundary "part" that the header declares and closed by
	 * --part--.
	 */
	static HttpURLConnection upload(String query, String fileName, byte[] content) throws Exception {
		HttpURLConnection connection = get(query);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=part");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(("--part\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n\r\n").getBytes());
			out.write(content);
			out.write("\r\n--part--\r\n".getBytes());
		}
		return connection;
	}

	static String register(String params) throws Exception {
		// Every ticket gets duration 10, formats png, pdf and txt, and user u1. The caller adds
		// the collection and batch, which together give the upload directory c1/u1/<batchId>. The
		// response body is the ticket itself.
		HttpURLConnection connection = get("command=registerticket&duration=10&supportedFormats=png;pdf;txt&userId=u1&" + params);
		assertEquals(200, connection.getResponseCode());
		return new String(connection.getInputStream().readAllBytes());
	}

	@SuppressWarnings("unchecked")
	static List<ImageFile> readImageFiles(HttpURLConnection connection) throws Exception {
		assertEquals(200, connection.getResponseCode());
		try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
			List<ImageFile> imageFiles = (List<ImageFile>)in.readObject();
			assertTrue(in.readObject() instanceof JSONObject);
			return imageFiles;
		}
	}

	@Test
	public void uploadMediaAnswersTheImageFilesAndServesThem() throws Exception {
		String ticket = register("collectionId=c1&batchId=71");
		// The space in "my photo.png" becomes an underscore in the stored names. The first of the
		// three resolutions is 128 wide, matching the 128 by 96 that ProcessorTest expects for an
		// 800 by 600 image.
		List<ImageFile> imageFiles = readImageFiles(upload("command=uploadmedia&ticket=" + ticket, "my photo.png", ProcessorTest.png(800, 600)));
		assertEquals(3, imageFiles.size());
		assertEquals("/MediaManager/srvr?mediafile=c1/u1/71/my_photo_0.jpg", imageFiles.get(0).filepath);
		assertEquals(128, imageFiles.get(0).dimensions.width);

		// filepath is a context path with a mediafile query, so prefixing the host fetches the
		// stored JPEG through the servlet. The response length is compared with the file on disk.
		HttpURLConnection media = (HttpURLConnection)new URL(host + imageFiles.get(0).filepath).openConnection();
		assertEquals("image/jpeg", media.getContentType());
		assertEquals(new File(root, "c1/u1/71/my_photo_0.jpg").length(), media.getInputStream().readAllBytes().length);
	}

	@Test
	public void uploadWithoutValidTicketIsRefused() throws Exception {
		// The second upload carries no ticket parameter at all.
		assertEquals(403, upload("command=uploadmedia&ticket=none", "a.png", ProcessorTest.png(10, 10)).getResponseCode());
		assertEquals(403, upload("command=uploadsupplementmedia", "a.png", ProcessorTest.png(10, 10)).getResponseCode());
	}

	@Test
	public void uploadMediaInSupplementMode() throws Exception {
		String ticket = register("collectionId=c1&batchId=72&isSupplMedia=true");
		// In supplement mode srcMediaName names the outputs, so they are orig_N.jpg under suppl
		// rather than s_N.jpg.
		assertEquals(3, readImageFiles(upload("command=uploadmedia&srcMediaName=orig.tif&ticket=" + ticket, "s.png", ProcessorTest.png(50, 50))).size());
		assertTrue(new File(root, "c1/u1/72/suppl/orig_0.jpg").isFile());
	}

	@Test
	public void uploadMediaInBookModePostsTheBookToTheClient() throws Exception {
		File book = new File(root, "books/b1");
		book.mkdirs();
		PdfSearchTextGeneratorTest.makePdf(new File(book, "b1.pdf"), "chapter one");
		String ticket = register("collectionId=c1&batchId=73&lunaUrl=http://127.0.0.1:" + clientServer.getAddress().getPort() + "/");

		// The uploaded body is a single byte. The answer 73-b1 shows that the media posted to the
		// client is named after the book directory, and the search text is built from b1.pdf,
		// which already sits in that directory.
		HttpURLConnection connection = upload("command=uploadmedia&isBookMedia=true&isBuildBook=true&bookDirectory=books/b1&ticket=" + ticket, "cover.pdf", new byte[] { 1 });
		assertEquals(200, connection.getResponseCode());
		assertEquals("[\"73-b1\"]", new String(connection.getInputStream().readAllBytes()).trim());
		assertTrue(Files.readString(new File(book, "b1_text.xml").toPath()).contains("chapter one"));
	}

	@Test
	public void uploadMediaWithClientUrlAnswersTheClientsAssetIds() throws Exception {
		String ticket = register("collectionId=c1&batchId=74&lunaUrl=http://127.0.0.1:" + clientServer.getAddress().getPort() + "/");
		HttpURLConnection connection = upload("command=uploadmedia&ticket=" + ticket, "p.png", ProcessorTest.png(20, 20));
		assertEquals(200, connection.getResponseCode());
		// With lunaUrl the servlet answers the client's JSON array instead of serialized
		// ImageFiles. A single id, batchId-fileName, means one media result named after the
		// upload.
		assertEquals("[\"74-p.png\"]", new String(connection.getInputStream().readAllBytes()).trim());
	}

	@Test
	public void uploadSupplementMedia() throws Exception {
		String ticket = register("collectionId=c1&batchId=75");
		assertEquals(3, readImageFiles(upload("command=uploadsupplementmedia&ticket=" + ticket, "s.png", ProcessorTest.png(50, 50))).size());
		// s_2.jpg is the third of the three resolutions. The .gif upload, whose extension is not
		// among the ticket's supportedFormats, is answered 400.
		assertTrue(new File(root, "c1/u1/75/suppl/s_2.jpg").isFile());
		assertEquals(400, upload("command=uploadsupplementmedia&ticket=" + ticket, "s.gif", new byte[] { 1 }).getResponseCode());
	}

	@Test
	public void generatePdfSearchTextAnswersItsUrl() throws Exception {
		File pdf = new File(root, "t.pdf");
		PdfSearchTextGeneratorTest.makePdf(pdf, "searchable words");
		HttpURLConnection connection = upload("command=generatepdfsearchtext&ticket=" + register("collectionId=c1&batchId=76"), "t.pdf", Files.readAllBytes(pdf.toPath()));
		assertEquals(200, connection.getResponseCode());
		// The answer is JSON with a files array. The generated file is named after the PDF's base
		// name with _text.xml appended.
		JSONObject file = JSONObject.fromObject(new String(connection.getInputStream().readAllBytes())).getJSONArray("files").getJSONObject(0);
		assertEquals("t_text.xml", file.getString("name"));

		// The returned url is relative to the host, so the XML is fetched back through the
		// servlet.
		String xml = new String(new URL(host + file.getString("url")).openStream().readAllBytes());
		assertTrue(xml.contains("<page number=\"1\">searchable words"), xml);
	}

	@Test
	public void replaceBookSearchText() throws Exception {
		File book = new File(root, "books/b2");
		book.mkdirs();
		PdfSearchTextGeneratorTest.makePdf(new File(book, "b2.pdf"), "new text");
		Files.writeString(new File(book, "b2_text.xml").toPath(), "old");

		// The existing b2_text.xml holds "old". The serialized answer's first object carries
		// statusCode 1, and the file must afterwards hold the text taken from b2.pdf.
		HttpURLConnection connection = get("command=replacebooksearchtext&bookDirectory=books/b2&ticket=" + register("collectionId=c1&batchId=77"));
		try (ObjectInputStream in = new ObjectInputStream(connection.getInputStream())) {
			assertEquals(1, JSONObject.fromObject(in.readObject()).getInt("statusCode"));
		}
		assertTrue(Files.readString(new File(book, "b2_text.xml").toPath()).contains("new text"));
	}

	@Test
	public void removeTicket() throws Exception {
		String ticket = register("collectionId=c1&batchId=78");
		assertEquals(200, get("command=removeticket&ticket=" + ticket).getResponseCode());
		// Once removed, the same ticket is refused just like an unknown one.
		assertEquals(403, upload("command=uploadmedia&ticket=" + ticket, "a.png", ProcessorTest.png(10, 10)).getResponseCode());
	}

	@Test
	public void deleteMediaNeedsTheSecurityKey() throws Exception {
		File media = new File(root, "c1/gone.txt");
		media.getParentFile().mkdirs();
		Files.writeString(media.toPath(), "x");

		// A wrong key still gets 200 but must leave the file in place. deletefile1 is a path
		// relative to the media root.
		assertEquals(200, get("command=deletemedia&mediasecuritykey=wrong&deletefile1=c1/gone.txt").getResponseCode());
		assertTrue(media.exists());
		assertEquals(200, get("command=deletemedia&mediasecuritykey=key&deletefile1=c1/gone.txt").getResponseCode());
		assertFalse(media.exists());
	}

	@Test
	public void ticketCommandsAreRefusedOutsideTicketIPAddresses() throws Exception {
		for (String command : new String[] { "registerticket&duration=10&supportedFormats=png&collectionId=c1&batchId=79", "removeticket&ticket=x" }) {
			HttpURLConnection connection = get("command=" + command);
			// The forwarded address lies outside TicketIPAddresses, so both ticket commands get
			// 403 even though the connection itself comes from 127.0.0.1.
			connection.setRequestProperty("X-Forwarded-For", "10.1.2.3");
			assertEquals(403, connection.getResponseCode());
		}
	}

	@Test
	public void badRequestsAnswer400() throws Exception {
		// A non-numeric duration, a missing batchId and missing supportedFormats each get 400.
		assertEquals(400, get("command=registerticket&duration=soon&supportedFormats=png&collectionId=c1&batchId=80").getResponseCode());
		assertEquals(400, get("command=registerticket&duration=10&supportedFormats=png&collectionId=c1").getResponseCode());
		assertEquals(400, get("command=registerticket&duration=10&collectionId=c1&batchId=80").getResponseCode());
		// A mediafile path that leaves the root gets 400, while a path inside the root that names
		// no file gets 404.
		assertEquals(400, get("mediafile=../MediaManager.properties").getResponseCode());
		assertEquals(404, get("mediafile=c1/none.jpg").getResponseCode());
		assertEquals(400, get("command=nosuchcommand").getResponseCode());
	}
}
