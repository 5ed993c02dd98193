/*
 * Each load request runs on the IntentService worker thread. read turns the private JSON file into
 * a fresh AudioCacheMap with the default size and no delete listener. onHandleIntent then
 * registers that map and answers with a local broadcast. Because the reply copies every extra of
 * the request, a receiver can tell which request and which file it answers. AudioCacheUpdater also
 * calls read directly when no map is registered for a file.
 */
package com.teldano;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the private file FILENAME written by AudioCacheSaver into a new map, registers it with
 * AudioCacheService.putCache and broadcasts LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. The broadcasts carry the request's extras, so
 * MERGE_AND_DELETE is echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Throws FileNotFoundException when the file does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The whole file is buffered before parsing, since JSONArray needs the complete text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        // Items are put in file order, least recently used first, so access order survives a save
        // and a load. If the file holds more items than the default size, the oldest are evicted
        // while loading and their files are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException for an unknown state name, and a missing
            // field throws JSONException; onHandleIntent reports both as ERROR, and then no map is
            // registered.
            item.state = CacheItem.State.valueOf(json.getString("state"));
            item.persisted = json.getBoolean("persisted");
            item.size = json.getInt("size");
            item.filePath = json.getString("filePath");
            item.tempPath = json.getString("tempPath");
            map.putItem(json.getString("key"), item);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
        String action;
        try {
            AudioCacheMap map = read(this, filename);
            // Registered before LOADED, which the service answers by looking the map up
            AudioCacheService.putCache(filename, map);
            action = "com.teldano.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.teldano.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            action = "com.teldano.AudioCacheLoader.broadcast.ERROR";
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
