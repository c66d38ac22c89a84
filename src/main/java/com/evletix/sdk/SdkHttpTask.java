/*
 * Sends a JSON body by HTTP POST on an AsyncTask and reports the response text on the main thread.
 * doInBackground writes the body as UTF-8 and reads the whole reply only for status 200. It
 * returns null on any other status or on an exception. onPostExecute hands that string or null to
 * the listener, and a cancelled task calls onCancelled instead.
 */
package com.evletix.sdk;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 以 JSON 请求体 POST 到服务器, 结果在主线程交给 SdkHttpListener
 */
public class SdkHttpTask {
	/**
	 * Connect and read timeouts in milliseconds, 30 s each.
	 */
	private static final int TIMEOUT = 30000;

	public SdkHttpTask(Context context) {
	}

	public void doPost(final SdkHttpListener listener, final JSONObject body, final String url) {
		new AsyncTask<Object, Object, String>() {
			@Override
			protected String doInBackground(Object... params) {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
					OutputStream out = conn.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// A non-200 status returns null before the body is read, so the listener
					// cannot tell it apart from a network error.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						return null;
					}
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] b = new byte[4096];
					int len;
					// Reads in 4 KB chunks until read signals end of stream.
					while ((len = in.read(b)) > 0) {
						buffer.write(b, 0, len);
					}
					in.close();
					return buffer.toString("UTF-8");
				} catch (Exception e) {
					Log.d("aee", "doPost " + url + " failed: " + e);
					return null;
				} finally {
					// disconnect runs on every path, including the early return and exceptions.
					if (conn != null) {
						conn.disconnect();
					}
				}
			}

			@Override
			protected void onPostExecute(String response) {
				listener.onResponse(response);
			}

			@Override
			protected void onCancelled() {
				listener.onCancelled();
			}
		}.execute();
	}
}
