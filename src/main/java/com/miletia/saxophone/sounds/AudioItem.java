package com.miletia.saxophone.sounds;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * A track of a Playlist: an asset file (a path relative to the app's assets or the playlist
 * folder), a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The names that R.array.Audio453467_track_types holds.
	 */
	public enum Type {
		FILE, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public Type type = Type.FILE;

	/**
	 * @return true for a path into the app's assets (a URI without a scheme).
	 */
	public boolean isAsset() {
		return (uri != null) && (Uri.parse(uri).getScheme() == null);
	}

	/**
	 * @return true for an http(s) URI.
	 */
	public boolean isRemote() {
		String scheme = (uri == null) ? null : Uri.parse(uri).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	/**
	 * @return true if the file can be fetched into the audio cache (a remote one).
	 */
	public boolean isDownloadable() {
		return isRemote();
	}

	/**
	 * @return a new item with no URI.
	 */
	public static AudioItem empty() {
		return new AudioItem();
	}

	/**
	 * @return the URI trimmed, decoded and without a trailing slash, so that two ways of
	 *         writing it compare equal; "" for null.
	 */
	public static String normalizeUri(String uri) {
		if (uri == null)
			return "";
		String s = Uri.decode(uri.trim());
		return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
	}

	/**
	 * @return true if both are null or have the same normalized URI (ignoring case).
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		if ((a == null) || (b == null))
			return a == b;
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
				&& (type == other.type);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[]{uri, title, album, artist, year, description, type});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(description);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * Builder: Makes an AudioItem from a track's file, title, description and type.
	 */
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
}
