package com.wellatix.lagu.anak.TK;

/**
 * A live stream's server status, as its SHOUTcast status page gives it.
 */
public class LoadResult {
    private static final LoadResult EMPTY = new LoadResult();

    /** Stream status: nonzero when the source is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /** The song title; AudioLoader sets it. */
    String description = "";

    /** The song title, "" when there is none. */
    public String getDescription() {
        return description != null ? description : "";
    }

    /** The one result that stands for "no status"; compare it with ==. */
    public static LoadResult empty() {
        return EMPTY;
    }
}
