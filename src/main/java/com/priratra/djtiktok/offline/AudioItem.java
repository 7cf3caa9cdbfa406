package com.priratra.djtiktok.offline;

/**
 * One track of a playlist: its title, remote url, description and type, and the local file once
 * it has been downloaded.
 */
public class AudioItem {
    String name;
    String url;
    String description;
    String type;
    String path;

    AudioItem(String name, String url, String description, String type) {
        this.name = name;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
