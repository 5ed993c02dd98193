/*
 * Keeps one in-memory AudioCacheMap, the working map, for the current cache file. Around it, the
 * service starts downloads, loads, saves and cross-file updates in the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, and handles their replies
 * through four inner local-broadcast receivers, which resend the results as AudioCache broadcasts.
 * A static registry maps file names to maps, because the other services are handed only a file
 * name. Shared state on the instance tracks which file is current, loading or saving, and which
 * downloads are in flight. Each started download holds the service in the foreground until it
 * ends, and when the count of held downloads reaches zero the map is saved if it changed. onCreate
 * must run first, because it sets up the broadcast manager and registers the receivers.
 */
package com.teldano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public methods forward to the working map and fall back to an empty result when it is null,
 * which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheListener {

    // Caches by file name
    private static Map<String, AudioCacheMap> caches;

    /**
     * Capacity given to every AudioCacheMap this service creates, whether in the field
     * initializer, in switchCache or in onCreate.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Null or empty names are ignored. A null map removes the entry for that name, and putting a
     * map under a name that is already registered replaces the old map.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <=0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (caches == null) {
            return;
        }
        if (cache != null) {
            caches.put(filename, cache);
        } else {
            caches.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before the first putCache, or when nothing is registered
     * under the name. switchCache relies on that null to decide whether a load is needed.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <=0) {
            return null;
        }
        if (caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Name of the file the working map belongs to, and empty until the first switch. New downloads
     * are tagged with this name, and downloader events carrying the same tag are always handled as
     * this service's own.
     */
    private String currentFilename = "";
    /**
     * Name handed to the loader that has not yet reported back. loadFile uses it to skip a second
     * load of the same name, and loader results for other names are ignored. onCreate sets it to
     * empty.
     */
    private String loadingFilename;
    /**
     * Name of the save in flight. startSaving refuses to start a save for this same name, and only
     * saver events for this name are acted on.
     */
    private String savingFilename;
    /**
     * Wall-clock time at which the current save started. It becomes lastSaveTime only when that
     * save reports SAVED.
     */
    private long savingStartTime;
    /**
     * A load that waits for the running save to finish. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it once its load starts.
     */
    private String pendingFilename = "";
    /**
     * Both times start at zero, so isChangedSinceSave is false until the first status change or
     * merge.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Number of started downloads still holding the service in the foreground. Each of our
     * downloads that finishes, is cancelled or fails lowers it by one, and at zero the map is
     * saved if it changed and the foreground is left. It is clamped at zero so extra completions
     * cannot push it negative.
     */
    private int foregroundCount;
    /**
     * URIs of downloads in flight that this service tracks. The set is null when empty: addPending
     * creates it, and it is set back to null when its last entry is removed.
     */
    private Set<String> pendingDownloads;

    /**
     * Receives every status change after the STATUS_CHANGE broadcast has been sent. When it is
     * null, nothing is forwarded.
     */
    private CacheListener.StatusListener listener;

    /**
     * Set in onCreate. Every broadcast method and every receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Used to update the progress notification in place, under the same id that startForeground
     * uses.
     */
    private NotificationManager notificationManager;
    /**
     * Built lazily and then reused, so progress updates change one notification rather than
     * posting new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * onCreate creates and registers each of the four receivers only if it is null, and onDestroy
     * unregisters each one and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every map this service creates or adopts. It turns the map's delete reports into
     * DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                // The error text is a string resource formatted with the path of the file that
                // could not be deleted.
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The working map for currentFilename. It is created here with only the delete listener
     * attached: onCreate attaches statusListener, and onDestroy detaches both listeners and sets
     * the field to null.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Records in the service's private preferences that a file should not be merged again.
     * loadAndMerge reads the same notfound_ key and skips any name that is marked. apply() writes
     * in the background without blocking the caller.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * A request for the name already being saved is dropped, not queued. The map is registered
     * under the name before the saver starts, because the intent carries only the name. The saver
     * is started as a foreground service.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0
                || cache == null || filename.equals(savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.teldano.extra.FILENAME", filename);
        savingFilename = filename;
        // The start time is taken when the save begins, not when it ends. For example, a status
        // change at 105 during a save begun at 100 gives lastChangeTime 105, which is greater than
        // lastSaveTime 100, so the next check saves again.
        savingStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map, a fresh empty one (when merging, the working cache itself) is
     * registered and a load is started for it; the loaded data arrives later through
     * AudioCacheLoaderReceiver. With an existing map, its listeners are moved over to this service.
     */
    private void switchCache(String filename, boolean merge) {
        // Looks up the registry first. A null result means no map is known for the file yet.
        AudioCacheMap map = getCache(filename);
        if (map == null) {
            // Without merge, a fresh empty map replaces the working map; switchToFile has already
            // registered the old map and started its save. With merge, the working map itself
            // becomes the new file's map, so its items are kept.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            // New maps get only the delete listener from their constructor, so the status listener
            // must be attached here.
            cache.statusListener = statusListener;
            putCache(filename, cache);
            // Does nothing if the same name is already loading.
            loadFile(filename);
        } else {
            // Rebinding both listeners makes the deletions and status changes of a map that was
            // already registered report through this service.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // Skipped when the registered map already is the working map, which would otherwise be
            // merged into itself.
            if (merge && cache != null && map != cache) {
                // Merge the current cache into the one being switched to
                map.mergeFrom(cache);
            }
            cache = map;
        }
        // Set even while a load is still running, so that the LOADED event for this name passes
        // the current-file check in AudioCacheLoaderReceiver.
        currentFilename = filename;
    }

    /**
     * Called when the last foreground download ends and from onDestroy. If nothing changed since
     * the last completed save, nothing is written.
     */
    private void saveCurrentIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * download sends this instead of starting a transfer when the file already exists on disk.
     */
    private void broadcastAlreadyInCache(String fromURI, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldano.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldano.extra.FROM_URI", fromURI);
        intent.putExtra("com.teldano.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Change and save times are wall-clock milliseconds. lastChangeTime is set on every status
     * change and merge, and lastSaveTime, when the saver reports SAVED, to the time that save began.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * The channel id audio_cache matches the channel that onCreate creates on API 26 and later.
     * setOnlyAlertOnce keeps progress updates from alerting again, and setOngoing stops the user
     * from dismissing the notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The counter rises once per call, so the service leaves the foreground only when every
     * download that called this has ended. All calls use the same notification id, so
     * startForeground replaces the notification instead of adding another.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Always saves the working map, under whatever name it is given.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Only the name goes to AudioCacheLoader. The result comes back as a broadcast, and
     * AudioCacheLoaderReceiver clears loadingFilename when it handles it.
     */
    final void loadFile(String filename) {
        // Only do non-empty distinct filenames
        if (filename == null || filename.length() <= 0
                || filename.equals(loadingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.teldano.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        // Loading has started, so it is no longer pending
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * This setter and the three that follow forward to the working map and do nothing once
     * onDestroy has set it to null.
     */
    @Override
    public final void setItemState(String key, CacheItem.State state) {
        if (cache != null) {
            cache.setState(key, state);
        }
    }

    public final void setItemPersisted(String key, boolean persisted) {
        if (cache != null) {
            cache.setPersisted(key, persisted);
        }
    }

    public final void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    // Convenience
    public final void setItemSizeAndState(String key, int size, CacheItem.State state) {
        if (cache != null) {
            cache.setSizeAndState(key, size, state);
        }
    }

    /**
     * Returns CacheItem.empty() instead of null when there is no working map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * hasItem asks whether the map holds the key at all. isCached uses the map's own cached test,
     * which download checks before it looks for the file on disk.
     */
    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    /**
     * Sent both for a plain load of the current file and for a merge-and-delete load of another
     * file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldano.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldano.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.teldano.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldano.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra and no message. broadcastErrorMessage is used
     * instead when the key and the text are known.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.teldano.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldano.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.teldano.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldano.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.teldano.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles five downloader events. An event counts as ours when its tag equals currentFilename
     * or when the working map already holds its URI, and events that are neither are dropped. A
     * DOWNLOADED event for another cache file is still passed to AudioCacheUpdater so that it can
     * be recorded in that file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Events are handled when they belong to the current cache file
            //  or to an item the current cache contains
            String causedByFilename = intent.getStringExtra("com.teldano.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so an untagged event is handled only when the map holds
            // its URI.
            boolean isForCurrentFilename =
                    (causedByFilename != null && causedByFilename.equals(currentFilename));

            if ("com.teldano.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldano.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0
                        || (!isForCurrentFilename && !cache.contains(fromURI))) {
                    return;
                }
                String localPath = intent.getStringExtra("com.teldano.extra.TO_PATH");
                cache.setState(fromURI, CacheItem.State.DOWNLOADING);
                // The URI is added to pendingDownloads but foregroundCount is not raised. If the
                // download was not started by download(), the clamp at zero in the completion
                // paths keeps the count from going below zero.
                addPending(fromURI);

                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.teldano.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.teldano.extra.FROM_URI", fromURI);
                downloadingIntent.putExtra("com.teldano.extra.TO_PATH", localPath);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.teldano.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldano.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0) {
                    return;
                }
                // The map is updated only when the event is ours. The cross-file update further
                // down runs independently, so a URI held by the map but tagged with another file
                // updates both.
                if (isForCurrentFilename || cache.contains(fromURI)) {
                    String localPath = intent.getStringExtra("com.teldano.extra.TO_PATH");
                    cache.setPersisted(fromURI, true);
                    cache.setState(fromURI, CacheItem.State.DOWNLOADED);
                    // The autoplay intent fires after the map is updated. If the PendingIntent has
                    // been cancelled, the exception is swallowed so the rest of the handling still
                    // runs.
                    boolean autoplay = intent.getBooleanExtra("com.teldano.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.teldano.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignored
                            }
                        }
                    }
                    // Read before the URI is removed from the pending set just below, because
                    // after the removal isPending would return false.
                    boolean isPending = (isForCurrentFilename || isPending(fromURI));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromURI, localPath);
                    // Only our downloads lower the count. For example, two downloads give a count
                    // of 2: the first DOWNLOADED lowers it to 1 and the notification stays, and
                    // the second lowers it to 0, saves if the map changed and calls
                    // stopForeground(true), which also removes the notification.
                    if (isPending) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // If this is a different causedByFilename, save it back to its own file
                if (!isForCurrentFilename) {
                    String filepath = intent.getStringExtra("com.teldano.extra.TO_PATH");
                    // All three values must be non-empty, otherwise the updater is not started and
                    // the download is not recorded in the other file.
                    if (causedByFilename != null && causedByFilename.length() > 0
                            && fromURI != null && fromURI.length() > 0
                            && filepath != null && filepath.length() > 0) {
                        Intent updateIntent = new Intent("com.teldano.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // All of the downloader's extras are copied first, including AUTOPLAY
                            // and AUTOPLAY_INTENT. The three puts that follow then set the file
                            // name, key and path, overwriting any copied extras with the same
                            // names.
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.teldano.extra.AUDIO_CACHE_FILENAME", causedByFilename);
                        updateIntent.putExtra("com.teldano.extra.KEY", fromURI);
                        updateIntent.putExtra("com.teldano.extra.PATH", filepath);
                        // Started as a foreground service. Its reply comes back through
                        // AudioCacheUpdaterReceiver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
                return;
            }
            if ("com.teldano.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldano.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0
                        || (!isForCurrentFilename && !cache.contains(fromURI))) {
                    return;
                }
                // Both counts default to 0 when the extra is missing. They are narrowed to int for
                // setProgress.
                long progressBytes = intent.getLongExtra("com.teldano.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.teldano.extra.TOTAL_BYTES", 0L);
                String filepath = intent.getStringExtra("com.teldano.extra.TO_PATH");

                // Show only the file name, not the whole path
                String filename = "";
                if (filepath != null) {
                    filename = filepath;
                    int index = filename.lastIndexOf('/');
                    // The backslash is looked for only when no forward slash is found. For
                    // example, a/b/c.ogg shows as c.ogg, and a name with no separator is shown
                    // whole.
                    if (index < 0) {
                        index = filename.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        filename = filename.substring(index + 1);
                    }
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(filename)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the same id as startForeground, so the foreground notification itself shows
                // the progress.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.teldano.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldano.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0
                        || (!isForCurrentFilename && !cache.contains(fromURI))) {
                    return;
                }
                // The state changes for any URI the map holds, even one that is not pending here.
                // The foreground bookkeeping below applies only to ours.
                cache.setState(fromURI, CacheItem.State.CANCELLED);
                // Only drop the pending download and decrement foreground if it's ours
                boolean isPending = (isForCurrentFilename || isPending(fromURI));
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.teldano.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.teldano.extra.FROM_URI");
                if (fromURI == null || fromURI.length() <= 0
                        || (!isForCurrentFilename && !cache.contains(fromURI))) {
                    return;
                }
                cache.setState(fromURI, CacheItem.State.ERROR);
                String errorMessage = intent.getStringExtra("com.teldano.extra.ERROR_MESSAGE");
                // A message from the downloader is passed on with the URI as FILE. Otherwise a
                // generic error with no file is sent.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.teldano.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.teldano.extra.ERROR_MESSAGE", errorMessage);
                    errorIntent.putExtra("com.teldano.extra.FILE", fromURI);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }
                // Only drop the pending download and decrement foreground if it's ours
                boolean isPending = (isForCurrentFilename || isPending(fromURI));
                if (isPending) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }   // onReceive()
    }   // FileDownloaderReceiver

    /**
     * Returns false when there is no pending set or the URI is null.
     */
    final boolean isPending(String fromURI) {
        return (pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI));
    }

    /**
     * ArraySet ignores duplicates, so a URI added by download() and again by the DOWNLOADING event
     * is stored once.
     */
    private void addPending(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * Sent for downloads that finish here and for downloads that AudioCacheUpdater records in
     * another file.
     */
    final void broadcastDownloaded(String fromURI, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldano.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldano.extra.FROM_URI", fromURI);
        intent.putExtra("com.teldano.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from the map's delete listener and from the callback in deleteCachedFile.
     */
    final void broadcastDeleted(String fromURI, String localPath) {
        Intent intent = new Intent();
        intent.setAction("com.teldano.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.teldano.extra.FROM_URI", fromURI);
        intent.putExtra("com.teldano.extra.TO_PATH", localPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Acts only on the save in flight and ignores events for any other name. Each of the three
     * outcomes clears savingFilename, so the same file can be saved again, and then starts any
     * load that was waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldano.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A change made while the saver ran may be missing from the file
                    lastSaveTime = savingStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.teldano.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.teldano.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    // Cleared after the broadcast, so startSaving accepts this name again.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            // A cancelled or failed save leaves lastSaveTime unchanged, so isChangedSinceSave
            // still reports the changes as unsaved and a later save will write them.
            if ("com.teldano.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
            if ("com.teldano.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Applies loader results. A merge-and-delete load folds another cache file into the working
     * map and then removes that file. A plain load adopts the loaded map for the current file.
     * Errors from merge loads are not broadcast, and errors from plain loads are broadcast only
     * for the load in flight.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldano.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // The flag is set by loadAndMerge. It marks a load whose data is to be folded into
                // the working map and whose file is then removed.
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.teldano.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // The current file is never merged into itself.
                    if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
                        return;
                    }
                    // Looks up the map registered under the merged file's name. If there is none,
                    // nothing is merged, deleted or broadcast.
                    AudioCacheMap map = getCache(filename);
                    if (map != null) {
                        if (map != null) {
                            map.deleteListener = deleteListener;
                            map.statusListener = statusListener;
                            // The working map's items are merged into the loaded map, which then
                            // becomes the working map and is registered under currentFilename, so
                            // the merged data is saved with the current file.
                            if (map != cache && cache != null) {
                                // Merge the current cache into the loaded one
                                map.mergeFrom(cache);
                            }
                            cache = map;
                            putCache(currentFilename, cache);
                        }

                        // Clean up
                        File file = AudioCacheService.this.getFileStreamPath(filename);
                        // The merged file's data now lives in the current cache. So its file in
                        // the app's files directory is deleted in the background, its name is
                        // marked not found so loadAndMerge skips it from now on, and its registry
                        // entry is dropped.
                        String filePath = file.getAbsolutePath();
                        if (file.exists()) {
                            AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {

                                }
                            });
                            deleter.execute(filePath);
                        }
                        markNotFound(AudioCacheService.this, filename);
                        if (filename != null && filename.length() > 0 && caches != null) {
                            caches.remove(filename);
                        }
                        // Counts as a change, so the merged data is written at the next save.
                        // loadingFilename is not touched, because loadAndMerge never sets it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // A plain load only applies if the file is still current. A load for a file the
                // user has already switched away from is ignored here, and stops counting as loading.
                if (!filename.equals(currentFilename)) {
                    if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                    return;
                }

                // Items gathered in the working map while the load ran are merged into the loaded
                // map, which becomes the working map. loadingFilename is cleared only afterwards,
                // so if no map is registered, switchCache's own loadFile call sees the name still
                // loading and does not start the loader again.
                switchCache(filename, true);
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                loadingFilename = "";
                return;
            }
            if ("com.teldano.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
                // A cancel is broadcast only for the load in flight.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.teldano.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.teldano.extra.MERGE_AND_DELETE", false);
                // For a merge load, a missing file is marked not found so loadAndMerge skips it
                // next time. For a plain load, an error is broadcast, but only for the load in
                // flight.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.teldano.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
                boolean mergeAndDelete =
                        intent.getBooleanExtra("com.teldano.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without marking the name, so a later
                // loadAndMerge tries that file again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * The filename must not be null, because its length is read first. The load is
     * fire-and-forget: the result arrives in AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
     */
    public final void loadAndMerge(String filename) {
        // Skip empty names, names marked as not found and the current file
        boolean notfound;
        if (filename.length() <= 0) {
            notfound = true;
        } else {
            notfound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // A missing flag reads as false, so names that were never marked are loaded.
                    notfound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
        }
        if (!notfound && !filename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.teldano.extra.FILENAME", filename);
            intent.putExtra("com.teldano.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records a download in a cache file other than
     * the current one. A key pending here ends its foreground download just as a local DOWNLOADED
     * would. For any other key, SAVED only broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.teldano.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.teldano.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.teldano.extra.PATH");
                    // The autoplay intent copied from the downloader's extras fires here when
                    // present, and a cancelled PendingIntent is ignored.
                    boolean autoplay = intent.getBooleanExtra("com.teldano.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.teldano.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                                // Ignored
                            }
                        }
                    }
                    // SAVED always broadcasts DOWNLOADED, pending or not. Only the pending branch
                    // lowers the foreground count and may save the working map.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // CANCELLED and ERROR broadcast nothing. They only undo the pending and foreground
            // bookkeeping for a key that is pending here.
            if ("com.teldano.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.teldano.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.teldano.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.teldano.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Attached to every map this service adopts. Each status change stamps lastChangeTime, which
     * is what makes isChangedSinceSave true, then broadcasts STATUS_CHANGE with the state's enum
     * name and forwards the change to listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.State state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.teldano.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent as its enum name, so receivers can rebuild it with
            // CacheItem.State.valueOf.
            intent.putExtra("com.teldano.extra.STATUS", state.name());
            intent.putExtra("com.teldano.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * The filename must not be null. Switching to the current file does nothing. On the first
     * switch, when there is no current file, the working map is merged into the new file's map so
     * that items added before any file was chosen are kept.
     */
    public final void switchToFile(String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFilename)) {
                return;
            }
            if (currentFilename == null || currentFilename.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // Register and save the current cache before switching away from it
            putCache(currentFilename, cache);
            saveCache(currentFilename);
        }
        // Later switches start without merge, from the new file's registered map or from a fresh
        // one. This line is also reached when the working map is null after onDestroy, and
        // switchCache then creates a fresh map.
        switchCache(filename, false);
    }

    /**
     * A plain download: an existing file is kept, there is no autoplay and no callback.
     */
    public final boolean downloadFile(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Returns true when the download is already pending, the file is already on disk, or a new
     * download was started. Returns false for an empty URI, no working map, or no network. True
     * means the request was accepted, not that the file has arrived.
     */
    public final boolean download(
            String fromURI, boolean overwriteIfExisting,
            boolean autoplay, PendingIntent onDownload) {

        // Checked before the null and map checks. A null URI is never pending, so it falls through
        // to them.
        if (isPending(fromURI)) {
            return true;
        }
        if (cache != null) {
            if (fromURI == null || fromURI.length() <= 0) {
                return false;
            }

            // With overwrite off, a cached item whose file still exists goes back to READY and is
            // announced as already in the cache. A cached item whose file is gone is downloaded
            // again.
            if (!overwriteIfExisting) {
                if (cache.isCached(fromURI)) {
                    String localPath = cache.getFilePath(fromURI);
                    File file = new File(localPath);
                    if (file.exists()) {
                        cache.setState(fromURI, CacheItem.State.READY);
                        broadcastAlreadyInCache(fromURI, localPath);
                        return true;
                    }
                }
            }

            // Without a connection nothing is queued and false is returned. With one, the service
            // enters the foreground once for each started download, and the DOWNLOADED, CANCELLED
            // or ERROR handlers later lower the count again.
            if (NetworkChecker.isConnected()) {
                // Service is now in foreground
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cache.setState(fromURI, CacheItem.State.QUEUED);

                // mkdirs also creates missing parent directories, and it simply returns false when
                // the directory already exists.
                new File(cache.getDirectory()).mkdirs();

                // The temp path is only recorded in the map. The downloader is given the final
                // file path as TO_PATH.
                String tempPath = cache.allocateTempPath(fromURI);
                cache.setTempPath(fromURI, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.teldano.extra.FROM_URI",
                        fromURI);
                intent.putExtra("com.teldano.extra.TO_PATH",
                        cache.getFilePath(fromURI));
                intent.putExtra("com.teldano.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("com.teldano.extra.AUTOPLAY",
                        autoplay);
                // Keep track of the cache file this download was started for
                intent.putExtra("com.teldano.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.teldano.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (onDownload != null) {
                    intent.putExtra("com.teldano.extra.AUTOPLAY_INTENT",
                            onDownload);
                }
                // Sent so the downloader knows whether to replace an existing file at TO_PATH.
                intent.putExtra("com.teldano.extra.OVERWRITE", overwriteIfExisting);

                ArrayList<String> mimes = new ArrayList<>();
                // Reject HTML responses
                mimes.add("text/html");
                intent.putStringArrayListExtra("com.teldano.extra.UNACCEPTABLE_MIME_TYPES",
                        mimes);

                // The downloader reports back through the FileDownloader broadcasts handled in
                // FileDownloaderReceiver.
                startService(intent);
                addPending(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * The state is not changed here. It becomes CANCELLED only when FileDownloaderReceiver handles
     * the CANCELLED event.
     */
    public final void cancelDownload(String fromURI) {
        if (cache != null) {
            if (fromURI == null || fromURI.length() <= 0) {
                return;
            }
            CacheItem.State state = cache.getState(fromURI);
            // Only a QUEUED or DOWNLOADING item gets a cancel request, and any other state is
            // ignored.
            if (state == CacheItem.State.QUEUED || state == CacheItem.State.DOWNLOADING) {
                final Intent intent = new Intent("com.teldano.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.teldano.extra.FROM_URI", fromURI);
                intent.putExtra("com.teldano.extra.TIMESTAMP",
                        System.currentTimeMillis());
                // Tagged with the current file, like the download request, so the resulting event
                // counts as ours.
                intent.putExtra("com.teldano.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true when the request was handled, including an empty path or a file that is already
     * missing. Returns false for an empty URI, no working map, no connection, or an item that is
     * not cached. The delete itself runs in the background, and its outcome is reported by
     * broadcast rather than by the return value.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        if (cache != null) {
            if (fromURI == null || fromURI.length() <= 0) {
                return false;
            }
            if (NetworkChecker.isConnected() && cache.isCached(fromURI)) {
                final String filepath = cache.getFilePath(fromURI);
                if (filepath == null || filepath.length() <= 0) {
                    return true;
                }
                File fileToDelete = new File(filepath);
                // A file that is already gone is treated as deleted: the item is reset but no
                // DELETED broadcast is sent.
                if (!fileToDelete.exists()) {
                    cache.setPersisted(fromURI, false);
                    cache.setState(fromURI, CacheItem.State.READY);
                    return true;
                }

                (new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // The map is updated only after the file is really gone, so a failed
                        // delete leaves the item persisted and broadcasts the error text instead.
                        if (success) {
                            cache.setPersisted(fromURI, false);
                            cache.setState(fromURI, CacheItem.State.READY);

                            broadcastDeleted(fromURI, filepath);
                        } else {
                            broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filepath));
                        }
                    }
                })).execute(filepath);
                return true;
            }
        }
        return false;
    }

    /**
     * This getter and the two that follow return an empty string rather than null once the working
     * map is gone.
     */
    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(String key) {
        if (cache != null) {
            return cache.getTempPath(key);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and the four receivers. No other
     * method may send or receive broadcasts before this has run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkChecker.init(this);
        // The static call sets the directory for all maps, under the app's cache directory, which
        // the system may clear when storage runs low.
        AudioCacheMap.setDirectory(new File(getCacheDir(), "audio").getAbsolutePath());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, and no badge, lights or vibration, so the
            // download notification stays quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Ensures the working map is the service's own instance and not the shared EMPTY_CACHE
        // before a listener is attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter =
                    new IntentFilter("com.teldano.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.teldano.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.teldano.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.teldano.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.teldano.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.teldano.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.teldano.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.teldano.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Empty means no save is in flight when the receiver starts listening.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.teldano.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.teldano.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.teldano.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.teldano.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.teldano.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.teldano.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.teldano.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late event touches the map while it is being
     * detached.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save still starts, because savingFilename was just cleared and startSaving registers
        // the map statically before the saver runs. Its SAVED reply is no longer received here.
        saveCurrentIfChanged();

        // Both listeners refer to this service, and the map may stay reachable through the static
        // registry after this instance is gone, so they are detached.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null; // don't retain memory

        super.onDestroy();
    }

    /**
     * Nothing is freed here beyond the default handling.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both the intent and its action must be non-null, since they are dereferenced directly.
        // Every branch ends with START_NOT_STICKY.
        final String action = intent.getAction();

        if (action.equals("com.teldano.AudioCache.action.START")) {
            return START_NOT_STICKY; // don't restart!

        } else if (action.equals("com.teldano.AudioCache.action.SAVE_CACHE")) {
            // Falls back to currentFilename when no name is given. If both are empty, startSaving
            // ignores the request.
            String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.teldano.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless something changed after the last
            // completed save began.
            if (!onlyIfChanged || isChangedSinceSave()) {
                // Whatever name is used, it is the working map that gets saved.
                saveCache(filename);
            }
        } else if (action.equals("com.teldano.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback as SAVE_CACHE. loadFile ignores an empty name or a name that
            // is already loading.
            String filename = intent.getStringExtra("com.teldano.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if (action.equals("com.teldano.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.teldano.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped, so callers learn the outcome only through broadcasts.
            download(
                    intent.getStringExtra("com.teldano.extra.FROM_URI"),
                    intent.getBooleanExtra("com.teldano.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.teldano.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.teldano.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.teldano.AudioCache.action.DELETE")) {
            // As with DOWNLOAD, the result is dropped and the outcome arrives by broadcast.
            deleteCachedFile(intent.getStringExtra("com.teldano.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Only the default handling runs, so nothing is saved or stopped when the task is removed.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all of them
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}   // AudioCacheService
