package com.wellatix.lagu.anak.TK;

/**
 * One entry of the cache map: where the file of a uri is kept, how far its download got, whether
 * the file is complete and the entry's current state.
 */
public class CacheItem {
    public boolean complete;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int progress;

    /** A new entry with nothing cached, returned for a uri the map does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * The states of an entry. AudioCacheService uses NONE to ERROR; the screens also use
     * STREAMING to PAUSED for the track being played.
     */
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        STREAMING,
        PLAYING,
        STOPPED,
        PAUSED
    }
}
