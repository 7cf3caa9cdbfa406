package com.priratra.djtiktok.offline;

/**
 * State of one url in an AudioCacheMap: its download status and progress, whether its file has
 * been downloaded, and the local file path.
 */
public class CacheItem {

    // download status of a cache item
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // current status
    CacheItemStatus status = CacheItemStatus.READY;

    // download progress
    int progress;

    // file is downloaded
    boolean downloaded;

    // local file path
    String filePath = "";

    // item of a url that is not in the cache
    static CacheItem empty() {
        return new CacheItem();
    }
}
