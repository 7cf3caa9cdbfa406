package com.priratra.djtiktok.offline;

/**
 * Marks a service that listens to the status of cache items.
 */
public interface StatusListener {
}
