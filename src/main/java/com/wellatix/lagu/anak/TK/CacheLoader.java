package com.wellatix.lagu.anak.TK;

import com.wellatix.lagu.anak.TK.CacheItem.CacheState;

/**
 * Access to the cache entries, one per uri. AudioCacheMap holds them; AudioCacheService passes the
 * calls through to its current map.
 */
public interface CacheLoader {
    /** The entry of the uri, or an empty one when the uri is unknown. */
    CacheItem getItem(String uri);

    /** The folder the cached files are written to. */
    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheState status);

    void setStatus(String uri, CacheState status);

    void setPath(String uri, String path);

    void setComplete(String uri, boolean complete);

    boolean contains(String uri);

    /** True when the entry of the uri is marked complete. */
    boolean isDownloaded(String uri);

    CacheState getStatus(String uri);

    /** The path of the cached file, or "" when none was set. */
    String getPath(String uri);

    /** The path a download is written to before it is complete. */
    String getTempPath(String uri);

    /** A new path in the cache folder for the file of the uri. */
    String generatePath(String uri);
}
