/*
 * An immutable track record whose URI serves as its identity and whose other texts are never null
 * after construction. isSame and matches compare by URI only, while equals and hashCode use every
 * field, so two items with the same URI but different titles match without being equal. isRemote
 * and isDownloadable classify an item by its URI scheme and type, and writeToParcel and the Parcel
 * constructor must keep the same seven-string order.
 */
package com.quaredex.lagunikeardila;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. It travels in intents and bundles (SetRingtoneService, the saved
 * track-info state), so it is Parcelable; it is deliberately not Serializable, which would make
 * putExtra(String, AudioItem) ambiguous. The URI is the key everywhere: the cache, the share text
 * and the playlist lookups. Asset URIs are relative to the playlist's folder. The class is public
 * because Parcel reads CREATOR by reflection from outside this package.
 */
public final class AudioItem implements Parcelable {

    /**
     * Every text is empty and the type is FILE, so it is neither remote nor downloadable.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE, "", "", "");

    private final String uri;
    private final String title;
    private final String description;
    private final StreamType type;
    private final String artist;
    private final String album;
    private final String genre;

    /**
     * Null texts are kept as empty strings; a null type counts as FILE.
     */
    AudioItem(String uri, String title, String description, StreamType type, String artist,
            String album, String genre) {
        // Only the URI is stored as given and may be null; isRemote, matches and equals allow for
        // that.
        this.uri = uri;
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.type = type != null ? type : StreamType.FILE;
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.genre = genre != null ? genre : "";
    }

    private AudioItem(Parcel in) {
        // Java evaluates the arguments left to right, so the reads follow writeToParcel's order;
        // StreamType.valueOf throws for a name StreamType lacks.
        this(in.readString(), in.readString(), in.readString(), StreamType.valueOf(in.readString()),
                in.readString(), in.readString(), in.readString());
    }

    /**
     * The shared item with an empty URI, used where "no item" must still be an object.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null or both have the same URI.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls count as the same, one null as different.
            return a == b;
        }
        return a.matches(b);
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getGenre() {
        return genre;
    }

    StreamType getType() {
        return type;
    }

    boolean isAsset() {
        return type == StreamType.ASSET;
    }

    /**
     * True for http:// and https:// URIs.
     */
    boolean isRemote() {
        if (uri == null) {
            return false;
        }
        final String lower = uri.toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Only remote files can go to the cache; a live stream never ends, so it is not downloadable.
     */
    boolean isDownloadable() {
        // isRemote is checked first, so a local item is never downloadable whatever its type.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Same URI (a null item or URI never matches).
     */
    boolean matches(AudioItem other) {
        // Two items with null URIs don't match, though equals treats null URIs as equal.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * Equal when every field is equal; Playlist.indexOf relies on this before it falls back to a
     * URI lookup.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        // Objects.equals only for the URI, the one field that may be null; the constructor makes
        // the rest non-null.
        return java.util.Objects.equals(uri, other.uri) && title.equals(other.title)
                && description.equals(other.description) && type == other.type
                && artist.equals(other.artist) && album.equals(other.album)
                && genre.equals(other.genre);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal items have equal hashes.
        return java.util.Objects.hash(uri, title, description, type, artist, album, genre);
    }

    @Override
    public String toString() {
        return "AudioItem[" + type + " " + uri + "]";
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(genre);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
