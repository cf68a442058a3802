// SKELETON: replaced by the track info helper.
package com.miletia.saxophone.sounds;

public class UrlMetadataTask extends MetadataTask<String> {
	public UrlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(String... params) {
		return StreamMetadata.empty();
	}
}
