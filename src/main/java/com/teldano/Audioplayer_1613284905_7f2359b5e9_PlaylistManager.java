package com.teldano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles background tasks for managing {@link Playlist}s, namely loading,
 * expanding and saving them. Instructions are sent to this
 * {@link IntentService} via {@link android.content.Intent}s that it picks up
 * and processes one by one. The result is not returned to the caller
 * immediately; it is reported back by means of local broadcasts.
 */
public class Audioplayer_1613284905_7f2359b5e9_PlaylistManager extends IntentService {

    // common prefixes for the action names as well as BroadcastReceiver IntentFilters
    private static final String ACTION_PREFIX = "com.teldano.Audioplayer_1613284905_7f2359b5e9.PlaylistManager.";

    // the actions that this IntentService accepts
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand, on the main thread, so it can reach work that
     * onHandleIntent is still running. When it later reaches onHandleIntent, it does nothing.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // the Intent extras that this IntentService uses
    // extras for actions
    public final static String EXTRA_FILENAME = "com.teldano.PlaylistManager.extra.FILENAME";
    /**
     * A long value. Zero or negative accepts a file of any age. A load intent without this extra
     * gets a 24-hour limit (24 * 3600 * 1000 = 86,400,000 ms).
     */
    public final static String EXTRA_MAX_AGE_MILLISECS = "com.teldano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back into a status with
     * PlaylistStatus.valueOf.
     */
    public final static String EXTRA_STATUS = "com.teldano.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of string arrays, read with getIntExtra and a default of 0. Each one is passed
     * straight to Resources.getStringArray.
     */
    public final static String EXTRA_FILES_RES_ID = "com.teldano.PlaylistManager.extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = "com.teldano.PlaylistManager.extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.teldano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = "com.teldano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only has an effect when EXTRA_FILENAME is not the empty string.
     */
    public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.teldano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // extras for broadcasts
    public final static String EXTRA_PLAYLIST_ID = "com.teldano.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Receivers can filter on this prefix to catch every broadcast this service sends.
     */
    public final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    // the messages that this IntentService broadcasts
    public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /**
     * Sent when a load finished without a playlist and without being cancelled. EXTRA_STATUS gives
     * the reason, e.g. STALE, NOT_FOUND or ERROR_LOADING.
     */
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /**
     * Always carries EXTRA_STATUS, plus the filename or playlist id where known.
     */
    public final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * {@link android.content.Intent Intent} factory method to create
     * the Intent that will allow the
     * {@link Audioplayer_1613284905_7f2359b5e9_PlaylistManager} service
     * to act on loading a {@link Playlist} from a file. The maximum age is
     * set to 0, so the file is accepted however old it is.
     *
     * @param context the {@link android.content.Context Context} in which
     *                to call {@link android.content.Context#startService(Intent) Context.startService()}.
     * @param filename the filename of the {@link Playlist} to be loaded.
     * @return An {@link android.content.Intent Intent} object to be
     * sent to the {@link Audioplayer_1613284905_7f2359b5e9_PlaylistManager}
     * service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1613284905_7f2359b5e9_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist. Leaving the extra out would apply the
        // 24-hour default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Gets the current playlist, i.e. the one last loaded, expanded or set.
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Held in a static field, so it outlives any one service instance for the life of the
        // process.
        return currentPlaylist;
    }

    /**
     * Whether the {@link Audioplayer_1613284905_7f2359b5e9_PlaylistManager}
     * is currently expanding or not.
     *
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, because callers hold no
        // reference to the running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the {@link Audioplayer_1613284905_7f2359b5e9_PlaylistManager}
     * is currently loading or expanding.
     *
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Whether the {@link Audioplayer_1613284905_7f2359b5e9_PlaylistManager}
     * is currently saving or expanding.
     *
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    // the playlist last loaded, expanded or set, shared with the rest of the app
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never reset in this class, so later intents handled by the
     * same instance also see it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates the PlaylistManager IntentService with a named worker thread.
     */
    public Audioplayer_1613284905_7f2359b5e9_PlaylistManager() {
        super("Audioplayer_1613284905_7f2359b5e9_PlaylistManager");
        // UNKNOWN until the first setStatus call. This initial value is not persisted.
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this process. Receivers must register through
        // LocalBroadcastManager, not Context.registerReceiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing a save is left running, so an interrupted destroy does not mark
        // a save as cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist loaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the file's age is measured against when reading
                // started.
                long currentTime = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled or failed read sets no status here. The status stays LOADING and
                // null is returned.
                if (!loader.isCancelled()) {
                    if (!loader.isFailed()) {
                        // Age of the file's timestamp: now 10,000 and timestamp 4,000 give diff
                        // 6,000 ms.
                        long diff = currentTime - loader.timestamp;
                        // With a limit of zero or less, any age passes, even a future timestamp.
                        // Otherwise diff must be in [0, limit]; e.g. 6,000 passes a limit of
                        // 86,400,000.
                        if (max_age_millisecs <= 0 || (diff >= 0 && diff <= max_age_millisecs)) {
                            loaded = loader.load(this);
                            setStatus(PlaylistStatus.FRESH);

                            // The audio service is told before onHandleIntent sends the LOADED
                            // broadcast.
                            AudioService.onPlaylistLoaded(loaded);
                        } else {
                            // if the time at which we last loaded
                            // this file is either in the future
                            // (diff < 0) or more than max_age_millisecs
                            // millisecs ago, then we consider it "stale".
                            // Note that 'loaded' will be null at the end of
                            // this method call and the current playlist will not
                            // have changed in any way
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is an IOException, so it must be caught first to be
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loaded;
    }

    /**
     * Convenience method for reading the {@link PlaylistStatus} from the
     * applications {@link SharedPreferences}.
     *
     * @param contextWrapper the {@link Context} in which to perform the reading
     *                       of status.
     * @return the {@link PlaylistStatus} of this {@code PlaylistManager},
     * as saved in the applications preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // The preferences name must match the one in writeStatus, or reads fall back to UNKNOWN.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.teldano.Audioplayer_1613284905_7f2359b5e9.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                String statusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant.
                playlistStatus = PlaylistStatus.valueOf(statusName);
            }
        }
        return playlistStatus;
    }

    /**
     * Convenience method for getting the prefix for all actions for this
     * service and its broadcasts. This is often needed when writing code that
     * listens in on the BroadcastReceiver's associated with
     * {@link Audioplayer_1613284905_7f2359b5e9_PlaylistManager}.
     *
     * @return the prefix used for all actions and broadcasts of
     * {@link Audioplayer_1613284905_7f2359b5e9_PlaylistManager}.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // also persist the status in the application's SharedPreferences so
        // that the static status queries can read it back
        writeStatus("STATUS", status);
    }

    /**
     * Convenience method for writing the {@link PlaylistStatus} to the
     * applications {@link SharedPreferences}.
     *
     * @param key the key for this status record.
     * @param playlistStatus the {@link PlaylistStatus} to be written into
     *                       the applications preferences.
     */
    private void writeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences("com.teldano.Audioplayer_1613284905_7f2359b5e9.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously, so a static status query made after any broadcast
                // already sees this value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist without changing the status or sending a broadcast.
        currentPlaylist = playlist;
    }

    /**
     * Convenience method for broadcasting the current status as an error,
     * along with the filename and playlist id where they are given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        // The broadcast uses the current status, so callers must set the error status before
        // calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Don't use this directly. Use startService for this IntentService instead.
     *
     * @param intent the Intent sent to this IntentService.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action) == true) {
                // Each branch sets its status first, so the static isLoading... queries report the
                // work while it runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 3600 * 1000));
                // A null or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && (!"".equals(filename))) {
                    Playlist loaded = loadPlaylist(filename, max_age_millisecs);
                    // Cancellation is checked after the read. A playlist that was read in full is
                    // still dropped if a cancel arrived meanwhile.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loaded != null) {
                            // publish the loaded playlist and announce it
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on success, and before listeners
                            // are notified.
                            currentPlaylist = loaded;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING or still LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action) == true) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistID = null;
                Playlist expanded = null;
                // Captured once, so the expansion works on the playlist that was current when the
                // intent started.
                Playlist source = currentPlaylist;
                if (source != null) {
                    playlistID = source.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) == false;
                    saveAfterExpanding = saveAfterExpanding && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled == false) {
                        if (source != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(source.id, source.title);
                                if (expander != null) {
                                    String[] filenames = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descResId);
                                    String[] types = res.getStringArray(typesResId);
                                    expander.description = source.description;
                                    expander.author = source.author;
                                    expander.copyright = source.copyright;
                                    expander.artwork = source.artwork;
                                    // Track data comes only from the four resource arrays. The
                                    // source playlist supplies the id, the title and the fields
                                    // copied above.
                                    expanded = expander.addTracks(filenames, titles, descriptions, types).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        expanded = null;
                    }
                    // Catches a cancel that arrived during addTracks or build. The expanded result
                    // is then discarded.
                    if (expander == null || !expander.isCancelled()) {
                        if (expanded != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives the playlist as it was before expansion,
                            // before currentPlaylist is replaced.
                            AudioService.onPlaylistExpanded(source);

                            // publish the expanded playlist and announce it
                            if (expanded != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }

                            if (saveAfterExpanding) {
                                // Runs on the same worker thread after the EXPANDED broadcast,
                                // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(expanded, filename);
                            }
                        } else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    // currentPlaylist has not been loaded yet
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistID);
                }
            } else if (ACTION_SAVE.equals(action) == true) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist is current when this intent is dequeued, not when it
                // was sent.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action) == true) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING.
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // wrap the playlist in a loader to write it to the file
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        // Returning here skips the error report below. Every other path ends in
                        // ERROR_SAVING.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Don't use this directly. Use startService for this IntentService instead.
     * A CANCEL intent is acted on here right away, stopping any running
     * loader or expander and the service itself.
     *
     * @param intent the Intent sent to this IntentService.
     * @param flags
     * @param startId
     * @return
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action) == true) {
                // Runs on the main thread before the intent is queued, so it reaches a load or
                // expansion that is already running.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // IntentService quits its looper when destroyed, so intents still in the queue are
                // dropped.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass, which is why onHandleIntent ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
