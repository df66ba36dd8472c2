/*
 * Stand-in for the app's outside version/update server and its remote page: an HTTP server on
 * 127.0.0.1. POST /mobile with action=getVersion answers {"clientVersion","isForceUpdate","resVersion"}
 * with the values it is given (no resVersion when none is given); GET /download/wosale.apk serves the
 * APK bytes it is given; GET /download/res.zip serves the app's resource package, a zip with each file
 * of the folder of template pages it is given as template/<name>; GET /index.html serves a page.
 * pointConfig() sets the app's MobileConfig urls to this server.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylaza.mobile.frame.config.MobileConfig;

public class VersionServer {
	private final HttpServer server;
	public volatile String clientVersion;
	public volatile String isForceUpdate = "false";
	public volatile byte[] apk = "APK".getBytes();
	public volatile String resVersion;
	public volatile File pages;
	public volatile String lastRequest;

	public VersionServer(int port, String clientVersion) throws IOException {
		this.clientVersion = clientVersion;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/mobile", ex -> {
			lastRequest = URLDecoder.decode(new String(readAll(ex.getRequestBody()), "UTF-8"), "UTF-8");
			if (lastRequest.matches("(.*&)?action=getVersion(&.*)?")) {
				send(ex, 200, ("{\"clientVersion\":\"" + this.clientVersion + "\",\"isForceUpdate\":\"" + isForceUpdate + "\""
						+ (resVersion == null ? "" : ",\"resVersion\":\"" + resVersion + "\"") + "}").getBytes("UTF-8"), "application/json");
			} else {
				send(ex, 400, "unknown action".getBytes(), "text/plain");
			}
		});
		server.createContext("/download/wosale.apk", ex -> send(ex, 200, apk, "application/vnd.android.package-archive"));
		server.createContext("/download/res.zip", ex -> {
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				for (File page : pages.listFiles()) {
					out.putNextEntry(new ZipEntry("template/" + page.getName()));
					out.write(Files.readAllBytes(page.toPath()));
				}
			}
			send(ex, 200, zip.toByteArray(), "application/zip");
		});
		server.createContext("/index.html", ex -> send(ex, 200,
				"<html><body><h1>wosale</h1></body></html>".getBytes("UTF-8"), "text/html; charset=UTF-8"));
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/** Points the app's request, update, resource and remote urls at this server. */
	@SuppressWarnings("unchecked")
	public void pointConfig() throws Exception {
		Field f = MobileConfig.class.getDeclaredField("values");
		f.setAccessible(true);
		Map<String, String> values = (Map<String, String>) f.get(MobileConfig.getInstance());
		values.put("request_url", url("/mobile"));
		values.put("update_url", url("/download/wosale.apk"));
		values.put("remote_url", url("/index.html"));
		values.put("res_url", url("/download/res.zip"));
	}

	public void stop() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
