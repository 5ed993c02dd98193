/*
 * Turns the service's broadcast replies into exactly one Callback call per request. get registers
 * a RequestReceiver filtered to three actions and then asks the service to download. The receiver
 * matches each reply to its own URL and unregisters on the first final outcome. A download the
 * service refuses is answered synchronously, with an offline or a failed error chosen through
 * NetworkChecker. Each request owns its own receiver, so requests for different URLs run side by
 * side and each ignores replies meant for another URL.
 */
package com.teldano;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

/**
 * Gets a track through the bound AudioCacheService. A track already in the cache is answered at
 * once (ALREADY_IN_CACHE); another is downloaded and answered once it is DOWNLOADED. With the
 * autoplay setting on, the service plays a finished download through the AUTOPLAY PendingIntent
 * made here (AudioService PLAY with the track's cache file).
 */
public class Downloader {
    static final int ERROR_FAILED = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_OFFLINE = -3;

    /**
     * These action and extra names must equal the ones the service broadcasts; if they differ, the
     * receiver waits forever and the callback is never called.
     */
    private static final String BROADCAST_ALREADY_IN_CACHE = "com.teldano.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String BROADCAST_DOWNLOADED = "com.teldano.AudioCache.broadcast.DOWNLOADED";
    private static final String BROADCAST_STATUS_CHANGE = "com.teldano.AudioCache.broadcast.STATUS_CHANGE";
    private static final String EXTRA_FROM_URI = "com.teldano.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.teldano.extra.TO_PATH";
    private static final String EXTRA_FILE = "com.teldano.extra.FILE";
    private static final String EXTRA_STATUS = "com.teldano.extra.STATUS";

    /**
     * Answers one request, on the main thread: exactly one of the two is called.
     */
    public interface Callback {
        void onResult(AudioResult result);

        /**
         * @param code ERROR_FAILED (-1), ERROR_CANCELLED (-2) or ERROR_OFFLINE (-3)
         */
        void onError(String message, int code);
    }

    private final Context context;
    private final AudioCacheService service;
    private final LocalBroadcastManager broadcastManager;

    Downloader(Context context, AudioCacheService service) {
        this.context = context;
        this.service = service;
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    void get(AudioItem item, Callback callback) {
        String url = item.url;
        // The setting is read on every call, so a change applies to the next request; a missing
        // key counts as on.
        boolean autoplay = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(SettingsActivity.KEY_AUTOPLAY, true);
        // Without autoplay the service is given null instead of a PendingIntent.
        PendingIntent onDownload = (autoplay ? createPlayIntent(url) : null);

        // Registered first: the service answers through broadcasts delivered after download()
        IntentFilter filter = new IntentFilter(BROADCAST_ALREADY_IN_CACHE);
        filter.addAction(BROADCAST_DOWNLOADED);
        filter.addAction(BROADCAST_STATUS_CHANGE);
        // A broadcast carrying CATEGORY_DEFAULT matches only if the filter lists that category
        // too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RequestReceiver receiver = new RequestReceiver(url, callback);
        broadcastManager.registerReceiver(receiver, filter);

        // A false result means no broadcast will follow for this request, so the receiver is
        // removed here; otherwise it would stay registered.
        if (!service.download(url, false, autoplay, onDownload)) {
            broadcastManager.unregisterReceiver(receiver);
            // Example: with no active network the caller gets ERROR_OFFLINE (-3). NetworkChecker
            // also reports offline before its init has run.
            if (NetworkChecker.isConnected()) {
                callback.onError(context.getString(R.string.track_download_failed, url), ERROR_FAILED);
            } else {
                callback.onError(context.getString(R.string.offline), ERROR_OFFLINE);
            }
        } else if (autoplay) {
            // A URL new to the cache has its file path only now: this updates the same
            // PendingIntent that the service holds
            createPlayIntent(url);
        }
    }

    /**
     * The AUTOPLAY PendingIntent: AudioService PLAY with the track's file in the cache.
     */
    private PendingIntent createPlayIntent(String url) {
        Intent play = new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class);
        // The file path is taken at the moment of the call, so the extra holds whatever path the
        // service knows then.
        play.putExtra(AudioService.EXTRA_PATH, service.getFilePath(url));
        // One request code per URL, so each download keeps its own path
        return PendingIntent.getService(context, url.hashCode(), play,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Waits for the outcome of one URL, then unregisters itself.
     */
    private final class RequestReceiver extends BroadcastReceiver {
        private final String url;
        private final Callback callback;

        RequestReceiver(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_STATUS_CHANGE.equals(action)) {
                if (!url.equals(intent.getStringExtra(EXTRA_FILE))) {
                    return;
                }
                String status = intent.getStringExtra(EXTRA_STATUS);
                if (CacheItem.State.ERROR.name().equals(status)) {
                    // The receiver unregisters before calling back, so a later broadcast for the
                    // same URL cannot reach the callback a second time.
                    broadcastManager.unregisterReceiver(this);
                    callback.onError(context.getString(R.string.track_download_failed, url), ERROR_FAILED);
                } else if (CacheItem.State.CANCELLED.name().equals(status)) {
                    broadcastManager.unregisterReceiver(this);
                    callback.onError(context.getString(R.string.track_download_cancelled, url), ERROR_CANCELLED);
                }
            } else if (url.equals(intent.getStringExtra(EXTRA_FROM_URI))) {
                // ALREADY_IN_CACHE and DOWNLOADED both arrive here, matched on EXTRA_FROM_URI. The
                // AudioResult flag tells them apart and is true only for the cache hit.
                broadcastManager.unregisterReceiver(this);
                callback.onResult(new AudioResult(intent.getStringExtra(EXTRA_TO_PATH),
                        BROADCAST_ALREADY_IN_CACHE.equals(action)));
            }
        }
    }
}
