package com.sylaza.mobile.util.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

/**
 * HTTP 工具：表单参数拼装与编码、请求、带进度的下载
 */
public class HttpTool {

	/**
	 * Milliseconds, used only by httpRequest; httpDownload takes its timeout from the caller.
	 */
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 30000;

	/**
	 * 下载过程的回调
	 */
	public interface DownloadOper {
		/** 开始下载，fileSize 为文件总长度 */
		public void startDownload(int fileSize);

		/** 收到 count 字节 */
		public void downloading(int fileSize, int count);

		/** 下载结束：flag 为是否成功，response 为文件路径或错误信息 */
		public void endDownload(boolean flag, String response);
	}

	/** 拼成 key1=value1&key2=value2 */
	public static String toQueryString(Map<String, String> params) {
		// Keys and values are not encoded here; the result goes through urlEncode before sending.
		StringBuilder sb = new StringBuilder();
		Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			// A null value becomes empty: {a=null} gives "a=".
			sb.append(entry.getKey()).append('=').append(entry.getValue() == null ? "" : entry.getValue());
			if (it.hasNext()) {
				sb.append('&');
			}
		}
		return sb.toString();
	}

	/** 对查询串中的每个键与值做 URL 编码，分隔符 & = 保持不变 */
	public static String urlEncode(String queryString, String encode) throws Exception {
		StringBuilder sb = new StringBuilder();
		String[] pairs = queryString.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (i > 0) {
				sb.append('&');
			}
			// Only the first '=' splits key from value: "a=b=c" encodes to "a=b%3Dc".
			int index = pairs[i].indexOf('=');
			if (index < 0) {
				sb.append(URLEncoder.encode(pairs[i], encode));
			} else {
				sb.append(URLEncoder.encode(pairs[i].substring(0, index), encode)).append('=')
						.append(URLEncoder.encode(pairs[i].substring(index + 1), encode));
			}
		}
		return sb.toString();
	}

	/**
	 * 发送请求并以 UTF-8 读回应答文本；GET 时 data 拼在地址后
	 */
	public static String httpRequest(String url, String data, String method) throws Exception {
		boolean post = "POST".equalsIgnoreCase(method);
		if (!post && data != null && data.length() > 0) {
			// Uses '&' when the URL already has a query: "x?a=1" with "b=2" gives "x?a=1&b=2".
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + data;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(post ? "POST" : "GET");
			if (post) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				// The body is sent as given, so data must already be form-encoded.
				out.write((data == null ? "" : data).getBytes("UTF-8"));
				out.close();
			}
			int code = conn.getResponseCode();
			// Any status except 200, including other 2xx codes, throws IOException.
			if (code != HttpURLConnection.HTTP_OK) {
				throw new java.io.IOException("HTTP " + code + ": " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			while ((len = in.read(buf)) != -1) {
				bytes.write(buf, 0, len);
			}
			in.close();
			// Always decoded as UTF-8, whatever charset the response declares.
			return bytes.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 下载文件到 filePath，经 oper 报告进度与结果
	 */
	public static void httpDownload(String url, String filePath, int timeout, DownloadOper oper) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// A non-200 status is reported through oper, not thrown.
				oper.endDownload(false, "HTTP " + code);
				return;
			}
			// -1 when the server sends no Content-Length; callbacks receive it as is.
			int fileSize = conn.getContentLength();
			oper.startDownload(fileSize);
			File file = new File(filePath);
			if (file.getParentFile() != null) {
				file.getParentFile().mkdirs();
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
					// len is the size of this chunk, not the running total.
					oper.downloading(fileSize, len);
				}
			} finally {
				out.close();
				in.close();
			}
			// Reached only after both streams close; an exception during the copy propagates
			// without endDownload.
			oper.endDownload(true, filePath);
		} finally {
			conn.disconnect();
		}
	}
}
