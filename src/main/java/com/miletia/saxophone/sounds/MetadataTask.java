// SKELETON: replaced by the track info helper.
package com.miletia.saxophone.sounds;

import android.os.AsyncTask;

public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {
	public interface Listener {
		void onComplete(StreamMetadata result);
	}

	protected final Listener listener;

	protected MetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(StreamMetadata result) {
		listener.onComplete(result);
	}
}
