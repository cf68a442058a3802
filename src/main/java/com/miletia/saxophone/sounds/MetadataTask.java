package com.miletia.saxophone.sounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread and hands it to a listener on the main thread. A
 * cancelled task never calls the listener (AsyncTask calls onCancelled instead of onPostExecute).
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

	public interface Listener {
		void onComplete(StreamMetadata result);
	}

	private final Listener listener;

	protected MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		listener.onComplete(result);
	}

	/**
	 * The title and bitrate tags of the retriever's data source; empty() when it has neither.
	 */
	static StreamMetadata read(MediaMetadataRetriever retriever) {
		String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
		if (title == null && bitrate == null) {
			return StreamMetadata.empty();
		}
		StreamMetadata result = new StreamMetadata();
		if (title != null) {
			result.songTitle = title;
		}
		if (bitrate != null) {
			try {
				// The tag is in bit/s; a status page gives kbit/s.
				result.bitrate = Integer.parseInt(bitrate) / 1000;
			} catch (NumberFormatException e) {
				result.bitrate = 0;
			}
		}
		return result;
	}
}
