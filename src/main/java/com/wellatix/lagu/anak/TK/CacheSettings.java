package com.wellatix.lagu.anak.TK;

import android.os.Environment;

/**
 * Fixed settings of the download cache.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** True when external storage, which holds the cache folder, is mounted and writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True means completed cache entries are kept while their file exists; otherwise the screens'
     * sync tasks mark them incomplete.
     */
    public static boolean isCleanupEnabled() {
        return true;
    }

    /** False means queued entries are not downloaded again by the screens' sync tasks. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
