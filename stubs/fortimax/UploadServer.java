/*
 * Stand-in for the Fortimax server's upload component, which can't be had here: a small HTTP
 * server that stores every file part of a multipart POST in a folder (the parsing is handed on
 * to commons-fileupload) and answers 200 with a short HTML list of what it got: the query, the
 * session cookie, the stored files and the string fields.
 */
package fortimax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class UploadServer implements HttpHandler {

	private final File folder;

	public UploadServer(File folder) {
		this.folder = folder;
	}

	/** Arguments: the port and the folder. */
	public static void main(String[] args) throws IOException {
		File folder = new File(args[1]);
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", new UploadServer(folder));
		server.start();
		System.out.println("Componente de carga en http://localhost:" + args[0] + "/, archivos en " + folder.getAbsolutePath());
	}

	public void handle(HttpExchange exchange) throws IOException {
		StringBuilder html = new StringBuilder("<html><body><p>query: " + exchange.getRequestURI().getQuery() + "</p><p>Cookie: "
				+ exchange.getRequestHeaders().getFirst("Cookie") + "</p><ul>");
		try {
			if ("POST".equals(exchange.getRequestMethod())) {
				FileItemIterator items = new FileUpload().getItemIterator(context(exchange));
				while (items.hasNext()) {
					FileItemStream item = items.next();
					if (item.isFormField()) {
						html.append("<li>").append(item.getFieldName()).append(" = ").append(Streams.asString(item.openStream(), "UTF-8")).append("</li>");
					} else {
						File stored = new File(this.folder, new File(item.getName()).getName());
						Files.copy(item.openStream(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
						html.append("<li>").append(item.getFieldName()).append(": ").append(stored.getName()).append("</li>");
					}
				}
			}
		} catch (FileUploadException exc) {
			throw new IOException(exc);
		}
		byte[] body = html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static RequestContext context(HttpExchange exchange) {
		return new RequestContext() {
			public String getCharacterEncoding() {
				return null;
			}

			public String getContentType() {
				return exchange.getRequestHeaders().getFirst("Content-Type");
			}

			public int getContentLength() {
				return -1;
			}

			public InputStream getInputStream() {
				return exchange.getRequestBody();
			}
		};
	}

}
