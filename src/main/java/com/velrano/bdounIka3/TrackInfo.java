package com.velrano.bdounIka3;

/**
 * The tags of a track that is not a live stream, as MediaMetadataRetriever reads them; a tag the
 * track lacks is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    /** MediaMetadataRetriever reads no comment tag, so this stays null. */
    public String comment;
}
