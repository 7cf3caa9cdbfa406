package com.priratra.djtiktok.offline;

/**
 * Receives the result of a track info lookup; info is null when the file has no tags.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
