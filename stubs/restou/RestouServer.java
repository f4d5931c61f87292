/*
 * Stand-in for the restou.example web server, which can't be had here: a plain static file server.
 * java stubs/restou/RestouServer.java <port> <folder> serves <folder>/ru/version.txt for
 * /ru/version.txt, and likewise any file under the folder; 404 where there is none. The app's URLs
 * stay as they are: the JVM's proxy settings (http.proxyHost=localhost, http.proxyPort=<port>)
 * bring its requests here with the full URL, whose path is served.
 */
package restou;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class RestouServer {

	public static HttpServer start(int port, Path folder) throws IOException {
		Path root = folder.toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			if (file.startsWith(root) && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
	}
}
