/*
 * Makes one HTTP request per call and parses the whole response body as one JSON object. GET and
 * POST differ only in the method name and in whether a UTF-8 JSON body is written first.
 */
package com.veldavik.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the SDK server over HTTP and reads its answer as one JSON object.
 */
public class JSONParser {
	/**
	 * Applies to connecting and to each read, in milliseconds (15 seconds).
	 */
	private static final int TIMEOUT_MILLI = 15000;

	public JSONObject getJSONFromUrlGET(String url) throws IOException, JSONException {
		return request(url, "GET", null);
	}

	/** body is the request body, or null for none. */
	public JSONObject getJSONFromUrlPOST(String url, String body) throws IOException, JSONException {
		return request(url, "POST", body);
	}

	private JSONObject request(String url, String method, String body) throws IOException, JSONException {
		// A new connection is opened for every call; the finally block disconnects it even when a
		// write, read or parse fails.
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT_MILLI);
			conn.setReadTimeout(TIMEOUT_MILLI);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// For status 400 or above the error stream is read, so a JSON error body is parsed and
			// returned like a success. getErrorStream can be null, hence the check.
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null)
				throw new IOException("HTTP " + conn.getResponseCode() + " with no body from " + url);
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) != -1;)
				buf.write(chunk, 0, n);
			in.close();
			// A body that is not a JSON object, or that is empty, throws JSONException.
			return new JSONObject(buf.toString("UTF-8"));
		} finally {
			conn.disconnect();
		}
	}
}
