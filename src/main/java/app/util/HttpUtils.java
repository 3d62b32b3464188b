package app.util;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Plain HTTP requests through HttpURLConnection.
 */
public class HttpUtils {

	private static final int TIMEOUT_MS = 30000;
	private static final String CRLF = "\r\n";

	/** True for an absolute http or https URL with a host. */
	public static boolean isValidUrl(String url) {
		if (TextUtils.isEmpty(url))
			return false;
		try {
			URL u = new URL(url);
			return ("http".equals(u.getProtocol()) || "https".equals(u.getProtocol())) && !TextUtils.isEmpty(u.getHost());
		} catch (Exception e) {
			return false;
		}
	}

	private static HttpURLConnection open(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}

	/** The reply body of a 2xx answer, else null. */
	private static String readReply(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300)
			return null;
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/** The bundle's values as a URL-encoded form body. */
	private static String encode(Bundle params) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (String key : params.keySet()) {
			if (sb.length() > 0)
				sb.append('&');
			sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
		}
		return sb.toString();
	}

	/** POSTs the params as a form; returns the reply, or null on failure. */
	public static String postParams(String url, Bundle params) {
		HttpURLConnection conn = null;
		try {
			byte[] body = encode(params).getBytes("UTF-8");
			conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return readReply(conn);
		} catch (Exception e) {
			Logger.log(e, Logger.begin("postParams failed: "));
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * POSTs the params and one file (field fileField, named filename) as multipart/form-data;
	 * returns the reply, or null on failure.
	 */
	public static String postMultipart(String url, Bundle params, String fileField, String filename, byte[] content) {
		String boundary = "----" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(ByteStrings.randomLong(0, Long.MAX_VALUE));
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = conn.getOutputStream();
			StringBuilder head = new StringBuilder();
			for (String key : params.keySet()) {
				head.append("--").append(boundary).append(CRLF)
						.append("Content-Disposition: form-data; name=\"").append(key).append('"').append(CRLF).append(CRLF)
						.append(String.valueOf(params.get(key))).append(CRLF);
			}
			head.append("--").append(boundary).append(CRLF)
					.append("Content-Disposition: form-data; name=\"").append(fileField).append("\"; filename=\"").append(filename).append('"').append(CRLF)
					.append("Content-Type: application/octet-stream").append(CRLF).append(CRLF);
			out.write(head.toString().getBytes("UTF-8"));
			if (content != null)
				out.write(content);
			out.write((CRLF + "--" + boundary + "--" + CRLF).getBytes("UTF-8"));
			out.close();
			return readReply(conn);
		} catch (Exception e) {
			Logger.log(e, Logger.begin("postMultipart failed: "));
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	/** Downloads url into destFolder/destFile; returns the bytes written, or -1 on failure. */
	public static long downloadFile(String url, String destFolder, String destFile) {
		HttpURLConnection conn = null;
		File target = new File(destFolder, destFile);
		File part = new File(destFolder, destFile + ".part");
		try {
			conn = open(url);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return -1;
			long total = 0;
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) > 0) {
					out.write(buf, 0, n);
					total += n;
				}
			} finally {
				out.close();
				in.close();
			}
			if (!part.renameTo(target))
				return -1;
			return total;
		} catch (Exception e) {
			part.delete();
			Logger.log(e, Logger.begin("downloadFile failed: "));
			return -1;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
