// SKELETON: replaced by the track info helper.
package com.miletia.saxophone.sounds;

public class AssetMetadataTask extends MetadataTask<android.content.res.AssetFileDescriptor> {
	public AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected StreamMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
		return StreamMetadata.empty();
	}
}
