package com.miletia.saxophone.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through MediaMetadataRetriever, and closes the descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(AssetFileDescriptor... afds) {
		AssetFileDescriptor afd = afds[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return read(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read.
			return StreamMetadata.empty();
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException ignored) {
			}
		}
	}
}
