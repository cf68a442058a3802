package com.miletia.saxophone.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file by URL through MediaMetadataRetriever.
 */
public class UrlMetadataTask extends MetadataTask<String> {

	public UrlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return read(retriever);
		} catch (RuntimeException e) {
			// Unreachable, or not a file the retriever can read.
			return StreamMetadata.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}
}
