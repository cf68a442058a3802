// SKELETON: replaced by the track info helper.
package com.miletia.saxophone.sounds;

public class StreamMetadataTask extends MetadataTask<String> {
	public StreamMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		return StreamMetadata.empty();
	}
}
