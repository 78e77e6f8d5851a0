/*
 * Sends single HTTP requests and reports only whether the server answered with status 200. sendGet
 * applies optional string headers to a GET request, and sendPost streams a UTF-8 JSON body. Both
 * methods print the stack trace of any caught I/O failure and return false. Each disconnects its
 * connection in a finally block once the connection has been opened.
 */
package com.telvator.businesstrack.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class HttpRequester {

	public static boolean sendGet(String url, HashMap headers) {
		boolean success = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Only the connect phase is limited to 30 seconds; no read timeout is set here.
			connection.setConnectTimeout(30000);
			if (headers != null && headers.size() > 0) {
				// The map is raw, so every key and value must be a String. Otherwise the cast
				// throws a ClassCastException, which neither catch block handles.
				for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
					connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
				}
			}
			// getResponseCode is what actually sends the request. Any other status, including
			// other 2xx codes, leaves success false.
			if (connection.getResponseCode() == 200) {
				success = true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return success;
	}
	
	public static boolean sendPost(String url, String data) {
		boolean success = false;
		HttpURLConnection connection = null;
		DataOutputStream dos = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setDoOutput(true);
			// A chunk length of 0 selects the default chunk size, so the body is streamed without
			// a Content-Length header.
			connection.setChunkedStreamingMode(0);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			dos = new DataOutputStream(connection.getOutputStream());
			dos.write(data.getBytes("UTF-8"));
			dos.flush();
			if (connection.getResponseCode() == 200) {
				success = true;
			}
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return success;
	}
}
