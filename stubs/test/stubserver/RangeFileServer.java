/*
 * Stand-in for the outside file server that the multi-thread downloader fetches from: an HTTP
 * server on 127.0.0.1 that serves one file it is given and honours "Range: bytes=a-b".
 */
package stubserver;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class RangeFileServer {
	private final HttpServer server;

	public RangeFileServer(final String name, final byte[] content) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/" + name, exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			int from = 0, to = content.length - 1, status = 200;
			Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
			if (m != null && m.matches()) {
				from = Integer.parseInt(m.group(1));
				if (!m.group(2).isEmpty()) {
					to = Math.min(to, Integer.parseInt(m.group(2)));
				}
				status = 206;
				exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
			}
			exchange.sendResponseHeaders(status, to - from + 1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(content, from, to - from + 1);
			}
		});
		server.start();
	}

	public String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	public void stop() {
		server.stop(0);
	}
}
