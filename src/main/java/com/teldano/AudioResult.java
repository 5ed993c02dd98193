/*
 * An immutable answer. path is the local file AudioService plays, and alreadyCached tells the
 * activity whether it must start playback itself.
 */
package com.teldano;

/**
 * What a Downloader answers for a track: its local file, and whether it was already in the cache
 * (then nothing was downloaded) or has just been downloaded.
 */
public class AudioResult {
    public final String path;
    public final boolean alreadyCached;

    public AudioResult(String path, boolean alreadyCached) {
        this.path = path;
        this.alreadyCached = alreadyCached;
    }
}
