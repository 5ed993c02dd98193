/*
 * Persists a registered cache map. onHandleIntent looks the map up by FILENAME and write
 * serializes it. onStartCommand puts the service in the foreground for each request before it is
 * queued, and onDestroy, reached once the queue has drained, removes the notification.
 * AudioCacheUpdater shares buildNotification, write and the same notification id, so both services
 * show one notification.
 */
package com.teldano;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the map registered with AudioCacheService under FILENAME to the private file of that
 * name, then broadcasts SAVED, or ERROR when there is no such map or it cannot be written.
 * Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the services started with startForegroundService, on the
     * "audio_cache" channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        // setOnlyAlertOnce keeps the repeated startForeground calls made for queued requests from
        // alerting again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Writes the map as a JSON array of its items, least recently used first, through a temporary
     * file, so the file is replaced only when it is complete. Synchronized so that saver and
     * updater do not write the same file at once.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // copyItems holds the map's lock only while copying, so the map can keep changing while
        // the JSON is built; the file holds that snapshot.
        for (Map.Entry<String, CacheItem> entry : map.copyItems().entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("key", entry.getKey());
            json.put("state", item.state.name());
            json.put("persisted", item.persisted);
            json.put("size", item.size);
            json.put("filePath", item.filePath);
            json.put("tempPath", item.tempPath);
            array.put(json);
        }
        // Example: audiocache_x is first written to audiocache_x.tmp and then renamed over. A
        // crash mid-write leaves the previous file whole for AudioCacheLoader.
        String tempName = filename + ".tmp";
        OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        // A failed rename leaves the .tmp file behind and becomes an IOException, which callers
        // report as ERROR.
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, not once, because each startForegroundService call must be
        // followed by startForeground. Reusing the same id keeps a single notification.
        startForeground(R.id.audio_download_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
        // When no map is registered under this name, the result is ERROR and the file is left
        // untouched.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String action = "com.teldano.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                action = "com.teldano.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                // Reported as ERROR
            }
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader and updater replies, only FILENAME is echoed, not the request's other
        // extras.
        reply.putExtra("com.teldano.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
