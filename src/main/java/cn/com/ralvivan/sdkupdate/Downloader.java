/*
 * Fetches a URL over HTTP either into memory or into a file. Both paths open the connection
 * through one helper, which applies 10-second timeouts and rejects any status other than 200, then
 * stream through a 4 KB buffer until end of stream.
 */
package cn.com.ralvivan.sdkupdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * SDK 更新用的 HTTP 下载.
 */
class Downloader {

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 10000;

	private static InputStream open(URL url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException(url + " returned " + conn.getResponseCode());
		}
		return conn.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		// read returns -1 only at end of stream; a short read just writes that many bytes.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	static byte[] readBytes(URL url) throws IOException {
		InputStream in = open(url);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	static void download(URL url, File file) throws IOException {
		InputStream in = open(url);
		try {
			// The file is created or truncated, and a failed copy leaves the partial file on disk.
			OutputStream out = new FileOutputStream(file);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			// The input stream is closed even when opening the file fails.
			in.close();
		}
	}
}
