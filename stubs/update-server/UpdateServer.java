/*
 * Stand-in for the update server, which is not part of this project. It is a tiny HTTP server on
 * 127.0.0.1 that serves the text the program's update check reads from the URL in the setting
 * UpdateURL: the latest version on the first line and, when a jar is given, "latest.jar" on the
 * second line (the download the update installs).
 *
 * Run:  java stubs/update-server/UpdateServer.java PORT VERSION [JAR]     (PORT 0 = any free port)
 * then set UpdateURL=http://127.0.0.1:PORT/version.txt in settings.ini. It prints its address first.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		final String version = args[1];
		final Path jar = args.length > 2 ? Path.of(args[2]) : null;
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/version.txt", exchange -> send(exchange, (version + "\n" + (jar != null ? "latest.jar\n" : "")).getBytes(StandardCharsets.UTF_8)));
		if (jar != null) {
			server.createContext("/latest.jar", exchange -> send(exchange, Files.readAllBytes(jar)));
		}
		server.start();
		System.out.println("http://127.0.0.1:" + server.getAddress().getPort() + "/version.txt");
		System.out.flush();
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
