package com.priratra.djtiktok.offline;

/**
 * Outcome of one download: whether it succeeded and, if so, the local file.
 */
final class DownloadResult {
    final boolean success;
    final String path;

    DownloadResult(boolean success, String path) {
        this.success = success;
        this.path = path;
    }
}
