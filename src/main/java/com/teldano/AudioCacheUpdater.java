/*
 * Records a finished download in a cache file even when no cache is active for it. It starts from
 * the registered map, else the file's contents, else a new empty map. It then adds a persisted
 * DOWNLOADED item and writes the whole map back through AudioCacheSaver.write. Because write is
 * static synchronized, an update and a save of the same file run one after the other.
 */
package com.teldano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME (its
 * registered map if there is one, else the file's contents) and saves that file, then broadcasts
 * SAVED, or ERROR when it cannot. The broadcasts carry the request's extras: KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT. Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped without any broadcast, so a caller waiting for SAVED or ERROR
        // hears nothing.
        if (!"com.teldano.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.teldano.extra.AUDIO_CACHE_FILENAME");
        String action = "com.teldano.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    // A map read here is not registered, so the next request reads the file again.
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts a new cache file that holds only this item.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // The new item replaces any earlier one for KEY and carries no size or tempPath. Its
            // filePath is PATH as given, not derived from the key. On a registered map this also
            // changes the live map.
            CacheItem item = new CacheItem();
            item.state = CacheItem.State.DOWNLOADED;
            item.persisted = true;
            item.filePath = intent.getStringExtra("com.teldano.extra.PATH");
            map.putItem(intent.getStringExtra("com.teldano.extra.KEY"), item);
            AudioCacheSaver.write(this, filename, map);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.teldano.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
