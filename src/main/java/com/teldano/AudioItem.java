/*
 * A plain holder with public mutable fields: url is the key the cache service uses for the track's
 * file, and title and description fill its row.
 */
package com.teldano;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
