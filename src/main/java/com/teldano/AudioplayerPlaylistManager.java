/*
 * Background IntentService that loads a playlist from a file, expands the current playlist with
 * tracks listed in string-array resources, and saves it back to a file, handling queued intents
 * one at a time on its worker thread. Each step records a PlaylistStatus both in the volatile
 * status field and in private SharedPreferences, so static helpers such as isLoadingOrExpanding
 * can query it from any ContextWrapper. Results are announced through LocalBroadcastManager as
 * loaded, not-loaded, expanded, saved or error broadcasts. The playlist itself lives in the static
 * currentPlaylist, which load writes, expand replaces and save reads. A CANCEL intent is caught in
 * onStartCommand on the main thread, which sets the cancelled flag and cancels the active loader
 * or expander.
 */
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

public class AudioplayerPlaylistManager extends IntentService {
    /**
     * Actions dispatched in onHandleIntent; CANCEL is acted on in onStartCommand so that it takes
     * effect while the worker thread is still busy with an earlier intent.
     */
    private static final String ACTION_LOAD = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions, all sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR carry the
     * status name in EXTRA_STATUS so that receivers can tell why.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by request intents and result broadcasts; EXTRA_FILENAME is used in both
     * directions.
     */
    private static final String EXTRA_FILENAME = "com.teldano.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.teldano.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.teldano.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Ids of the string-array resources read for ACTION_EXPAND: files, titles, descriptions and
     * track types, passed to addTracks in that order.
     */
    private static final String EXTRA_FILES_RES_ID = "com.teldano.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.teldano.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file that holds the last status under KEY_STATUS as the enum constant's
     * name.
     */
    private static final String PREFERENCES_NAME = "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It is used only when a LOAD intent lacks
     * EXTRA_MAX_AGE_MILLISECS; intents from createLoadIntent put 0 and so skip the age check.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it is kept across service instances for the life of the process and can be read
     * by other components through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander that onHandleIntent creates on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the persisted value, and
     * broadcastError reads it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never reset here, so any LOAD or EXPAND handled later by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public AudioplayerPlaylistManager() {
        // The name passed to super names the IntentService worker thread.
        super("Audioplayer_1613284404_ec21a69e9d_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness test in
     * loadPlaylist, so a readable file is loaded whatever its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Opens the file with a new PlaylistLoader, kept in the field so that CANCEL can reach it.
     * Returns the playlist, or null when the load is stale, cancelled or failed, or the file is
     * missing or unreadable. A cancelled or failed open leaves the status as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        //启动 PlaylistLoader
        loader = new Playlist.PlaylistLoader();
        if (null == loader) {
            return null;
        }

        Playlist playlist = null;
        try {
            // The time is taken before opening, so the age is measured from when loading began
            // rather than after the open.
            final long beforeLoadTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);

            //未取消且未失败
            if (!loader.isCancelled() && !loader.isFailed()) {
                // For a file stamped one hour before loading began, this is 3,600,000 ms.
                final long playlistAgeMillis = beforeLoadTimeMillis - loader.timestamp;

                // With maxAgeMillis 86,400,000, a two-day-old playlist (172,800,000 ms) is STALE
                // and not loaded. A negative age, meaning a timestamp in the future, also counts
                // as stale, and a maxAgeMillis of 0 or less skips the test.
                if (maxAgeMillis > 0
                        && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    //从loader获取Playlist对象
                    playlist = loader.load(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from other components and after the service has
     * stopped; it returns UNKNOWN when nothing is stored. valueOf needs the stored string to be a
     * constant name, as saveStatus writes it.
     */
    static PlaylistStatus loadStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            final String name = settings.getString(KEY_STATUS, status.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    /**
     * Returns the prefix shared by every ACTION_ and BROADCAST_ constant.
     */
    public static String getActionPrefix() {
        return "com.teldano.Audioplayer_1613284404_ec21a69e9d.PlaylistManager.";
    }

    /**
     * EXPAND and SAVE intents act on whatever playlist is set here at the moment they are handled.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapped around it and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or an IOException ends in
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field, but onDestroy leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (null == loader) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the field and the copy read by loadStatus stay in
     * step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        // persist status
        saveStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously; every caller of setStatus runs on the worker thread, so the
     * UI thread does not wait on it.
     */
    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn from EXTRA_STATUS which step failed or was cancelled; the filename and
     * playlist id are added only when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer without a running service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = loadStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every branch of onHandleIntent may broadcast, so the manager has to be ready before the
        // first intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A running or pending loader is marked cancelled unless the status is SAVING; a running or
     * pending expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel requests in progress
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null
                && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the worker thread for one intent at a time; a null intent or an unknown action does
     * nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loading, so a CANCEL that arrives mid-load
                    // discards whatever was read and reports CANCELLED_LOADING.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        /*
                         * Notify that a fresh playlist has now been loaded.
                         */
                        if (playlist != null) {
                            final Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            //将静态的currentPlaylist设置为新加载的Playlist对象
                            currentPlaylist = playlist;
                            intentLoaded.putExtra(EXTRA_FILENAME, filename);
                            intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            // The broadcast goes out after currentPlaylist is set, so a receiver
                            // calling getCurrentPlaylist sees this playlist.
                            broadcastManager.sendBroadcast(intentLoaded);
                        }
                    } else {
                        // notify that playlist was not loaded
                        final Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set by loadPlaylist explains the failure: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING when the loader reported a failure
                        // without throwing.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                // Expansion needs a current playlist; without one it fails at once with
                // ERROR_EXPANDING and an error broadcast without an id.
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // get from Intent extra
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    //扩展后是否保存
                    final boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && !"".equals(filename);

                    Playlist expandedPlaylist;
                    // A CANCEL already received skips building anything; its status and broadcast
                    // are sent here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the arrays are read, so
                            // onStartCommand and onDestroy can cancel it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // copy the playlist's own fields before adding the tracks
                            final Playlist.PlaylistExpander playlistExpander = expander;
                            playlistExpander.description = playlist.description;
                            playlistExpander.copyright = playlist.copyright;
                            playlistExpander.author = playlist.author;
                            playlistExpander.artwork = playlist.artwork;
                            // The original playlist stays in currentPlaylist until the expanded
                            // one replaces it below.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    }

                    // A cancel that reached the expander during addTracks or build wins over any
                    // playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            /*
                             * Notify that a playlist has now been expanded.
                             */
                            final Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is replaced before the broadcast, so receivers reading
                            // getCurrentPlaylist get the expanded one.
                            currentPlaylist = expandedPlaylist;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentExpanded);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment, whether a loaded or an
                // expanded playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Need to check here - onHandleIntent() is called from a worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            // cancel requests in progress
            if (loader != null) {
                // Only the loader's state is changed; the worker sees it through isCancelled in
                // loadPlaylist and onHandleIntent.
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() asks the system to stop the service, after which onDestroy runs its own
            // cancel checks.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startid);
    }
}
