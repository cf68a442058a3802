package com.miletia.saxophone.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with the request's extras. A failed or
 * cancelled download keeps no file.
 */
public class FileDownloader extends IntentService {

	private static final String EXTRA = "com.miletia.saxophone.sounds.extra.";
	private static final String CANCEL = "com.miletia.saxophone.sounds.FileDownloader.action.CANCEL";
	/** PROGRESS is broadcast after each this many bytes, and at the end. */
	private static final int PROGRESS_STEP = 64 * 1024;

	/** URLs whose CANCEL has come; their download stops, or never starts. */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private LocalBroadcastManager broadcaster;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/** A CANCEL comes here on the main thread while the worker thread downloads. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && CANCEL.equals(intent.getAction()) && intent.getStringExtra(EXTRA + "FROM_URI") != null) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra(EXTRA + "FROM_URI");
		if (url == null) {
			return;
		}
		if (CANCEL.equals(intent.getAction())) {
			// Requests are handled in order, so the download this CANCEL aimed at is over.
			cancelled.remove(url);
			return;
		}
		if (cancelled.remove(url)) {
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
		String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
		String error = null;
		boolean stopped = false;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			if (code < 200 || code > 299) {
				error = "HTTP " + code + " " + url;
			} else if (unacceptable != null && unacceptable.contains(mime)) {
				error = "Unacceptable type " + mime + " " + url;
			} else {
				long total = connection.getContentLength();
				long bytes = 0;
				long reported = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[16 * 1024];
					for (int n; !stopped && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						bytes += n;
						if (bytes - reported >= PROGRESS_STEP) {
							reported = bytes;
							progress(intent, bytes, total);
						}
						stopped = cancelled.remove(url);
					}
				} catch (IOException e) {
					file.delete();
					throw e;
				}
				if (stopped) {
					file.delete();
				} else {
					progress(intent, bytes, total);
				}
			}
		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (error != null) {
			Intent broadcast = event("ERROR", intent);
			broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
			broadcaster.sendBroadcast(broadcast);
		} else {
			broadcast(stopped ? "CANCELLED" : "DOWNLOADED", intent);
		}
	}

	private void progress(Intent request, long bytes, long total) {
		Intent broadcast = event("PROGRESS", request);
		broadcast.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
		broadcast.putExtra(EXTRA + "TOTAL_BYTES", total);
		broadcaster.sendBroadcast(broadcast);
	}

	private void broadcast(String name, Intent request) {
		broadcaster.sendBroadcast(event(name, request));
	}

	/** The broadcast carries all extras of the request: FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, ... */
	private static Intent event(String name, Intent request) {
		Intent broadcast = new Intent("com.miletia.saxophone.sounds.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request.getExtras());
		return broadcast;
	}
}
