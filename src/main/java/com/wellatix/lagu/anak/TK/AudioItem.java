package com.wellatix.lagu.anak.TK;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is found and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The track type words of the playlist arrays ("asset", "file",
     * "url", "stream") name these.
     */
    public enum Source {
        ASSET, FILE, URL, STREAM;

        /**
         * A live stream has no end and no file that could be kept or set as a sound.
         */
        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public Source source = Source.URL;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem() {
    }

    /**
     * An item that matches no track, used where no track is current.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * A remote file, which the cache can download.
     */
    public boolean isDownloadable() {
        return source == Source.URL;
    }

    /**
     * A track on the web, whose uri is worth sharing.
     */
    public boolean isRemote() {
        return source == Source.URL || source == Source.STREAM;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * The same track: the same source at the same uri.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && source == other.source && uri.equals(other.uri);
    }

    /**
     * Null-safe isSameAs; two nulls are the same.
     */
    public static boolean isSame(AudioItem first, AudioItem second) {
        return first == null ? second == null : first.isSameAs(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
