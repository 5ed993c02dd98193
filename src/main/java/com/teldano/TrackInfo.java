/*
 * Reads the artist, album and genre tags of a cached audio file through MediaMetadataRetriever and
 * keeps them as three immutable fields. read() opens the path, pulls all three tags into a new
 * TrackInfo and releases the retriever whether or not the read worked.
 */
package com.teldano;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a cached track. A tag the file lacks is null.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String genre;

    public TrackInfo(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the tags of a local file. Slow: call it off the main thread. A file that cannot be
     * read throws a RuntimeException (IllegalArgumentException from setDataSource).
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // If setDataSource fails, no tag is read and the exception leaves read() with no
            // result.
            retriever.setDataSource(path);
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
        } finally {
            // A failing release is swallowed so that it cannot replace the TrackInfo being
            // returned or the exception from setDataSource.
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is left to release
            }
        }
    }
}
