package com.wellatix.lagu.anak.TK;

/**
 * The tags read from an audio file; a missing tag is null.
 */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
