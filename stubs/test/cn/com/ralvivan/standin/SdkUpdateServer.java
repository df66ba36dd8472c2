/*
 * Test stand-in for the SDK update server (reader server port + 1): serves the SDK version at
 * /wltbmp/IdCardVersion and the SDK package, a zip of the given files, at /wltbmp/IdCard.
 */
package cn.com.ralvivan.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SdkUpdateServer implements AutoCloseable {

	private final HttpServer server;

	public SdkUpdateServer(int port, String version, Map<String, byte[]> sdkFiles) throws IOException {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			for (Map.Entry<String, byte[]> e : sdkFiles.entrySet()) {
				out.putNextEntry(new ZipEntry(e.getKey()));
				out.write(e.getValue());
				out.closeEntry();
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wltbmp/IdCardVersion", x -> reply(x, version.getBytes(StandardCharsets.US_ASCII)));
		server.createContext("/wltbmp/IdCard", x -> reply(x, zip.toByteArray()));
		server.start();
	}

	private static void reply(HttpExchange x, byte[] body) throws IOException {
		boolean exact = x.getRequestURI().getPath().equals(x.getHttpContext().getPath());
		x.sendResponseHeaders(exact ? 200 : 404, exact ? body.length : -1);
		if (exact) {
			x.getResponseBody().write(body);
		}
		x.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
