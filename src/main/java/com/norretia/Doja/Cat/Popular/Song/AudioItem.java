/*
 * Describes one playable track and where it comes from, and is passed between components as a
 * Parcelable. Source.forType picks the source from a playlist type and the uri. isRemote and
 * isCacheable follow from the uri's scheme and the source. isSameAs and isSame judge identity by
 * source, uri and title only.
 */
package com.norretia.Doja.Cat.Popular.Song;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from: the track types of R.array.*_track_types, and files by path.
     */
    public enum Source {
        ASSET,
        FILE,
        URL,
        STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The source of a track of the given type ("asset", "url", "stream") and uri.
         */
        public static Source forType(String type, String uri) {
            if ("stream".equals(type)) {
                return STREAM;
            }
            if ("url".equals(type) || isNetworkUri(uri)) {
                return URL;
            }
            if ("asset".equals(type)) {
                return ASSET;
            }
            return FILE;
        }
    }

    /**
     * One shared instance with assignable public fields, so a change made through empty() is seen
     * by every caller.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String title = "";
    public String uri = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        // This is true for the same reference, including two nulls. A null a with a non-null b
        // gives false, and isSameAs handles a null b.
        return a == b || (a != null && a.isSameAs(b));
    }

    static boolean isNetworkUri(String uri) {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Whether the track's uri is on the network, so that sharing includes it.
     */
    public boolean isRemote() {
        return isNetworkUri(uri);
    }

    /**
     * Whether the track can be downloaded into the audio cache: remote, and not a live stream.
     */
    public boolean isCacheable() {
        // A STREAM source is never cacheable even with an http uri, and an item whose uri is not
        // http(s) is never cacheable whatever its source.
        return isRemote() && !source.isLiveStream();
    }

    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are left out, so items that differ only in tags
        // count as the same track.
        return other != null && source == other.source &&
                TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Fields go out in a fixed order that createFromParcel reads back in the same order, with
        // the source as its enum name.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.uri = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // valueOf throws for a name that is not a Source constant, so writer and reader must
            // agree on the enum names.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
