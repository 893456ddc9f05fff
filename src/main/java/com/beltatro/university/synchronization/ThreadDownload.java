package com.beltatro.university.synchronization;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the download threads: run() calls execute(), and the outcome is broadcast with the action
 * ACTION_DATA_DOWNLOADED. commit() sends DOWNLOADED_OK_VALUE true and DOWNLOADED_OBJECT set to
 * getCommitValue(); manageException(e) sends DOWNLOADED_OK_VALUE false and the message of e under
 * ACTION_CONNECTION_ERROR_VALUE. The broadcast is sent from the main thread, after the work it is
 * doing now, so that a screen that starts a download in onCreate has registered its receiver in
 * onStart before the result arrives.
 */
public abstract class ThreadDownload extends Thread {
	protected Context context;

	public ThreadDownload(Context context) {
		this.context = context;
	}

	public abstract boolean execute() throws Exception;

	abstract int getCommitValue();

	@Override
	public void run() {
		try {
			execute();
		} catch (Exception e) {
			manageException(e);
		}
	}

	void commit() {
		Intent intent = new Intent("ACTION_DATA_DOWNLOADED");
		intent.putExtra("DOWNLOADED_OK_VALUE", true);
		intent.putExtra("DOWNLOADED_OBJECT", getCommitValue());
		send(intent);
	}

	void manageException(Exception e) {
		Intent intent = new Intent("ACTION_DATA_DOWNLOADED");
		intent.putExtra("DOWNLOADED_OK_VALUE", false);
		intent.putExtra("ACTION_CONNECTION_ERROR_VALUE", (CharSequence) e.getMessage());
		send(intent);
	}

	private void send(final Intent intent) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				context.sendBroadcast(intent);
			}
		});
	}

	/**
	 * Returns the body of a GET, or "" when the request fails. A gzip body is decompressed.
	 */
	String downloadXml(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			byte[] body = read(connection.getInputStream());
			if ("gzip".equals(connection.getContentEncoding()))
				return ThreadDownloadTime.decompress(body);
			return new String(body, "UTF-8");
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * Posts body as JSON and returns the JSON answer; a failed request throws IOException and an
	 * answer that is not JSON throws JSONException.
	 */
	JSONObject downloadJsonWithPost(String url, JSONObject body) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		return new JSONObject(new String(read(connection.getInputStream()), "UTF-8"));
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
