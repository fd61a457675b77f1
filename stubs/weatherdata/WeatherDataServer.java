/*
 * Stand-in for the weather data server that the app reads, which can't be had here: it serves the
 * files of a data folder (stations.xml, metar/<id>.TXT, taf/<id>.TXT) by URL path, whether the
 * request line holds a plain path or a full URL, as it does through an HTTP proxy, and answers 404
 * for what the folder lacks.
 * Start: java stubs/weatherdata/WeatherDataServer.java PORT [DATA_FOLDER, stubs/data by default]
 */
package weatherdata;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WeatherDataServer {
	/**
	 * Serves data on the loopback address; port 0 takes a free one, which getAddress() tells.
	 */
	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			// For "GET http://host/metar/KSFO.TXT" as for "GET /metar/KSFO.TXT" the path is /metar/KSFO.TXT.
			Path file = data.resolve(exchange.getRequestURI().getPath().substring(1));
			if (Files.isRegularFile(file)) {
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
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
		HttpServer server = start(Integer.parseInt(args[0]), data);
		System.out.println("Serving " + data + " on " + server.getAddress());
	}
}
