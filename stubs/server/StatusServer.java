/*
 * Plain stand-in for the game's status server, which is not rebuilt here. Start it on its own:
 *   java stubs/server/StatusServer.java PORT [notice]
 * On 127.0.0.1:PORT it answers /ServerStatus/status/getClientVersion.do with
 * {"errorCode":"0","status":"0"}, or with status "1" and the notice as messageContent when it was
 * started with one, and with errorCode "1" when the request lacks fromWhere or version. Any other
 * path serves that file of the folder it runs in, for the resource and client downloads.
 */
package com.ucweb.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StatusServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
				new File("."));
		System.out.println("status server on 127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port), serving files of root. */
	public static HttpServer start(int port, final String notice, final File root)
			throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ServerStatus/status/getClientVersion.do", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = "&" + exchange.getRequestURI().getRawQuery() + "&";
				String answer;
				if (!query.contains("&fromWhere=") || !query.contains("&version=")) {
					answer = "{\"errorCode\":\"1\"}";
				} else if (notice == null) {
					answer = "{\"errorCode\":\"0\",\"status\":\"0\"}";
				} else {
					answer = "{\"errorCode\":\"0\",\"status\":\"1\",\"messageContent\":\""
							+ notice.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
				}
				send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
			}
		});
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (file.isFile()) {
					send(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		});
		server.start();
		return server;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
