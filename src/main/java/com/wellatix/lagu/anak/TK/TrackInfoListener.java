package com.wellatix.lagu.anak.TK;

/**
 * Receives the tags of a file on the main thread.
 */
public interface TrackInfoListener {
    /** info is null when nothing could be read. */
    void onTrackInfo(TrackInfo info);
}
