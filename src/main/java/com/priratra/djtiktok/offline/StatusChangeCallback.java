package com.priratra.djtiktok.offline;

import com.priratra.djtiktok.offline.CacheItem.CacheItemStatus;

/**
 * Told when the status of a cache item changes.
 */
public interface StatusChangeCallback {

    // status of the item of uri changed
    void onStatusChanged(String uri, CacheItemStatus status);
}
