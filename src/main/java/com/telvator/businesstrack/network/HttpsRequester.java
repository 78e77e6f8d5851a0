/*
 * Sends HTTPS GET and JSON POST requests and returns true only when the response status is 200.
 * Both methods catch Exception, so any failure prints a stack trace and yields false. That
 * includes a URL whose connection is not an HttpsURLConnection, which fails the cast.
 */
package com.telvator.businesstrack.network;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

public final class HttpsRequester {

	public static boolean sendGetHttps(String url, HashMap headers) {
		 boolean success = false;
		 HttpsURLConnection connection = null;
		 try {
			 connection = (HttpsURLConnection) new URL(url).openConnection();
			 connection.setConnectTimeout(30000);
			 if (headers != null && headers.size() > 0) {
				 // Raw map: every key and value is cast to String before it is set as a request
				 // property.
				 for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
					 connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
				 }
			 }
			 if (connection.getResponseCode() == 200) {
				 success = true;
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
		 } finally {
			 if (connection != null) {
				 connection.disconnect();
			 }
		 }
		 return success;
	}
	
	public static boolean sendPostHttps(String url, String data) {
		boolean success = false;
		HttpsURLConnection connection = null;
		DataOutputStream dos = null;
		try {
			connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setDoOutput(true);
			// The body is encoded before the stream is opened so that its exact byte count can be
			// declared. For example, "é" is 1 char but 2 UTF-8 bytes.
			byte[] body = data.getBytes("UTF-8");
			// Fixed-length mode sends a Content-Length of body.length, so exactly that many bytes
			// must be written.
			connection.setFixedLengthStreamingMode(body.length);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			dos = new DataOutputStream(connection.getOutputStream());
			dos.write(body);
			dos.flush();
			// Reading the response code completes the exchange. Any status other than 200 counts
			// as failure.
			if (connection.getResponseCode() == 200) {
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			if (dos != null) {
				try {
					dos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}
}
