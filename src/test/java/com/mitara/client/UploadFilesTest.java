package com.mitara.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import fortimax.UploadServer;

/**
 * UploadFiles' two public calls against the stand-in upload component on this machine.
 */
public class UploadFilesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;

	@After
	public void stopServer() {
		this.server.stop(0);
	}

	/** A file item and a string item, as the page hands them. */
	private List<String> items() throws Exception {
		File page = this.folder.newFile("hoja.jpg");
		Files.write(page.toPath(), new byte[] { 1, 2, 3, 4 });
		// F|path is a file part, X|name|value a string field.
		return Arrays.asList("F|" + page.getPath(), "X|tipo|factura");
	}

	private String start(HttpServer server, File received) {
		this.server = server;
		server.createContext("/", new UploadServer(received));
		server.start();
		return "localhost:" + server.getAddress().getPort() + "/upload?select=7";
	}

	@Test
	public void sendFilesPostsFilePartsAndStringFieldsOrAnswersNullWhenTheServerIsDown() throws Exception {
		File received = this.folder.newFolder();
		String url = "http://" + start(HttpServer.create(new InetSocketAddress("localhost", 0), 0), received);
		List<String> items = items();
		String body = new UploadFiles(url, "sesion1").sendFiles(items);
		// On failure the message is the whole answer body.
		assertTrue(body, body.contains("query: select=7") && body.contains("Cookie: JSESSIONID=sesion1"));
		// The first file part is named file0.
		assertTrue(body, body.contains("<li>file0: hoja.jpg</li>") && body.contains("<li>tipo = factura</li>"));
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(new File(received, "hoja.jpg").toPath()));
		this.server.stop(0);
		// A server that is down gives null instead of an exception.
		assertNull(new UploadFiles(url, "sesion1").sendFiles(items));
	}

	@Test
	public void sendFilesFollowsARedirectWithTheSessionInItsPath() throws Exception {
		List<String> paths = new ArrayList<String>();
		this.server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		String host = "http://localhost:" + this.server.getAddress().getPort();
		UploadServer component = new UploadServer(this.folder.newFolder());
		this.server.createContext("/upload", exchange -> {
			exchange.getResponseHeaders().set("Location", host + "/hecho?ok=1");
			// -1 sends the 302 with no body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		this.server.createContext("/hecho", exchange -> {
			paths.add(exchange.getRequestURI().getPath());
			component.handle(exchange);
		});
		this.server.start();
		String body = new UploadFiles(host + "/upload?select=7", "sesion1").sendFiles(items());
		// The followed request carries the session as ;jsessionid= in its path and keeps the
		// Location's query.
		assertEquals(Arrays.asList("/hecho;jsessionid=sesion1"), paths);
		assertTrue(body, body.contains("query: ok=1"));
	}

	@Test
	public void sendFilesSSLAcceptsASelfSignedServer() throws Exception {
		File keystore = new File(this.folder.getRoot(), "servidor.p12");
		// The running JDK's keytool; the self-signed certificate names localhost, the host the
		// client connects to.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "servidor", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-validity", "1", "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "secreto").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, "secreto".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "secreto".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random take the defaults; the server only presents its key.
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		File received = this.folder.newFolder();
		UploadFiles uf = new UploadFiles("https://" + start(https, received), "sesion1");
		// without EasyProtocolSocketFactory the self-signed certificate is refused
		assertNull(uf.sendFiles(items()));
		// items() is not called again because newFile throws once hoja.jpg exists; its path is
		// rebuilt instead.
		String body = uf.sendFilesSSL(Arrays.asList("F|" + new File(this.folder.getRoot(), "hoja.jpg").getPath()));
		assertTrue(body, body.contains("<li>file0: hoja.jpg</li>"));
		assertTrue(new File(received, "hoja.jpg").exists());
	}

}
