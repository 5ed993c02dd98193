/*
 * Receives a TrackInfo once the tags of a cached track have been read.
 */
package com.teldano;

/**
 * Told of the tags read from a cached track.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
