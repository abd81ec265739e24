package com.velrano.bdounIka3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a local file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from, as the playlist's track type strings name it. */
    public enum StreamType {
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The kind a track type string names ("asset", "file", "remote", "live"); unknown strings are assets. */
        public static StreamType parse(String type) {
            if (type != null) {
                for (StreamType value : values()) {
                    if (value.name().equalsIgnoreCase(type.trim())) {
                        return value;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.ASSET);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public StreamType stream;

    public AudioItem(String title, String uri, String description, StreamType stream) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.stream = stream;
    }

    protected AudioItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), StreamType.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return stream == StreamType.ASSET;
    }

    /** Whether the track is fetched over the network: a remote file or a live stream. */
    public boolean isRemote() {
        return stream == StreamType.REMOTE || stream == StreamType.LIVE;
    }

    /** Whether the track's uri can be downloaded into the cache (callers still leave live streams out). */
    public boolean isCacheable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && stream == other.stream && equal(uri, other.uri) && equal(title, other.title);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(stream.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
