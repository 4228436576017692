package com.obnenix.general;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A multipart/form-data POST: each parameter is sent as a part, a bitmap as a JPEG file part.
 */
public class ClientHttpRequest {
	private HttpURLConnection connection;
	private OutputStream out;
	private String boundary = "---------------------------" + Long.toString(System.currentTimeMillis(), 36);

	public ClientHttpRequest(String url) throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	private void write(String s) throws IOException {
		if (out == null) {
			out = connection.getOutputStream();
		}
		out.write(s.getBytes("UTF-8"));
	}

	public void setParameter(String name, String filename, Bitmap bitmap) throws IOException {
		write("--" + boundary + "\r\n");
		write("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n");
		write("Content-Type: image/jpeg\r\n\r\n");
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		write("\r\n");
	}

	public InputStream post() throws IOException {
		write("--" + boundary + "--\r\n");
		out.close();
		return connection.getInputStream();
	}
}
