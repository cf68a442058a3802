// SKELETON: replaced by the playlist helper.
package com.miletia.saxophone.sounds;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
	public enum Type {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public static class Builder {
		public String file;
		public String title;
		public String description;
		public Type type = Type.FILE;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = file;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}

	public String uri;
	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public Type type = Type.FILE;

	public static AudioItem empty() {
		return new AudioItem();
	}

	public static String normalizeUri(String uri) {
		return uri;
	}

	public static boolean same(AudioItem a, AudioItem b) {
		return a == b;
	}

	public boolean isAsset() {
		return true;
	}

	public boolean isRemote() {
		return false;
	}

	public boolean isDownloadable() {
		return false;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(type.name());
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
