package com.wellatix.lagu.anak.TK;

import com.wellatix.lagu.anak.TK.CacheItem.CacheState;

/**
 * Told by a cache map when the state of one of its entries changes.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheState status);
}
