/*
 * Plays one local file at a time. Each PLAY request releases the current MediaPlayer and prepares
 * a new one synchronously on the main thread, and the service stops itself when a track ends. The
 * static playlist map belongs to the process, not to a service instance, so it outlives the
 * service.
 */
package com.teldano;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The player. PLAY plays the local file in EXTRA_PATH with a MediaPlayer.
 * It also keeps, by id, the playlists that the playlist managers tell it of.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener {
    static final String ACTION_PLAY = "com.teldano.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.teldano.extra.PATH";

    // Playlists by id
    private static final ConcurrentMap<String, Playlist> playlists = new ConcurrentHashMap<>();

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist playlist) {
        if (playlist != null && playlist.id != null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /**
     * Told of the original playlist once it has been expanded: the original is dropped.
     */
    static void onPlaylistExpanded(Playlist original) {
        if (original != null && original.id != null) {
            // The two-argument remove drops the entry only while it still maps to this exact
            // object, so a playlist registered under the same id meanwhile is kept.
            playlists.remove(original.id, original);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is tolerated. With START_NOT_STICKY the service is not recreated after
        // being killed unless requests are pending.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_PATH));
        }
        return START_NOT_STICKY;
    }

    private void play(String path) {
        if (path == null || path.length() <= 0) {
            return;
        }
        // Releasing first means a new PLAY stops the track that is already playing.
        stopPlaying();
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(path);
            // prepare blocks until the file is ready. Unchecked errors such as
            // IllegalArgumentException or IllegalStateException are logged like I/O errors, and
            // the player is released.
            player.prepare();
            player.start();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + path, e);
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a finished track stops the service; a failed play releases the player but leaves
        // the service running.
        stopPlaying();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
