package com.miletia.saxophone.sounds;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page. The page is the classic SHOUTcast 1 "7.html" at the
 * root of the stream's server (http://host:port/7.html, whatever path the stream URL has); its
 * body is one line "current,status,peak,max,unique,bitrate,title" inside HTML tags, where the
 * title may itself hold commas.
 */
public class StreamMetadataTask extends MetadataTask<String> {

	private static final int TIMEOUT_MILLIS = 10000;

	public StreamMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(new URL(urls[0]), "/7.html");
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// The server sends the stream itself, not the page, to a client that is not a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return StreamMetadata.empty();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1 && !isCancelled()) {
				page.write(buffer, 0, n);
			}
			in.close();
			return parse(page.toString("UTF-8"));
		} catch (IOException e) {
			return StreamMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * The fields of a 7.html page; empty() when it does not hold seven fields with numbers first.
	 */
	static StreamMetadata parse(String page) {
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7) {
			return StreamMetadata.empty();
		}
		try {
			StreamMetadata result = new StreamMetadata();
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.serverStatus = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
			result.songTitle = fields[6].trim();
			return result;
		} catch (NumberFormatException e) {
			return StreamMetadata.empty();
		}
	}
}
