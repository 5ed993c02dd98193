/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in
 * a field and in private shared preferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can query it from any context without a service instance. A load reads a
 * file through a PlaylistLoader after an age check. An expand builds a new playlist from the
 * static current playlist and four string-array resources, and can then save it. A successful load
 * or expand replaces the static current playlist before its broadcast, and cancel requests are
 * caught early in onStartCommand.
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

public class Audioplayer_1613146688_de0c2f4ade_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
	 * broadcastError and the not-loaded broadcast copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by each load or save, and read by onStartCommand and onDestroy to cancel it from
	 * another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any one service instance; set by setCurrentPlaylist or by a
	 * successful load or expand, and read as the source for expand and save.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1613146688_de0c2f4ade_PlaylistManager() {
		super(Audioplayer_1613146688_de0c2f4ade_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Sets the max age to 0, which turns off the staleness check, so a load started this way never
	 * ends as STALE.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1613146688_de0c2f4ade_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null for a stale, missing or unreadable file. If open leaves the loader
	 * cancelled or failed, it returns null without changing status.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time open spends is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				if (loader.isCancelled() || loader.isFailed()) {
					return null;
				}
				// Example: with maxAgeMillis 500 and a timestamp 1000 ms before now, age is 1000
				// and the result is STALE; a timestamp later than now gives a negative age and is
				// also STALE.
				long age = now - loader.timestamp;
				// A max age of zero or less disables the staleness check
				if ((maxAgeMillis > 0L) && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent publishes BROADCAST_PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that persistStatus wrote with name(), so valueOf maps it back to the same
	 * constant; with no stored key the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = contextWrapper.getSharedPreferences("com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager", Context.MODE_PRIVATE);
		if ((pref != null) && pref.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		// A null or empty file name still reaches broadcastError, which then leaves EXTRA_FILENAME
		// out only when it is null.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist to write it, and is kept in the field so that onDestroy
		// can see a save in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		} catch (IOException ie) {
			ie.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal; callers
	 * must set the status before broadcastError, since that reads the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences("com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after a status
				// change already sees the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent is the field's current value, so it reflects the last setStatus call
		// made before this broadcast.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so an in-progress write is not cut short when the
		// service is destroyed.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before any checks, so the isLoadingOrExpanding helpers report
				// the load as soon as it is taken off the queue.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms default applies only when the extra is absent; createLoadIntent
				// always sets 0.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked first, so a load cancelled from onStartCommand
					// reports CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sending, so a receiver
							// calling getCurrentPlaylist gets the one named by EXTRA_PLAYLIST_ID.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING; if the loader ended cancelled or failed without a status
						// change, LOADING is sent.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					// Each resource id defaults to 0 when its extra is missing, and all four
					// arrays are passed together to addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes the empty-string test, so save may be true with no
					// name; savePlaylist then reports ERROR_SAVING.
					boolean save = (!("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is kept in the field before building, so a cancel
							// arriving during addTracks or build reaches it.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = original.description;
								expander.author = original.author;
								expander.copyright = original.copyright;
								expander.artwork = original.artwork;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the original playlist, and this happens before the
						// static playlist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (save) {
							// Saving happens after the expanded broadcast, so status moves from
							// EXPANDED through SAVING to SAVED or ERROR_SAVING.
							savePlaylist(playlist, fileName);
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
				// savePlaylist sets SAVING again itself, but on a null playlist or name it
				// switches straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {

			}
		}
	}

	// Cancel requests are handled here, because queued intents reach onHandleIntent only after the current work
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Besides setting the flag, it marks the live loader and expander, so work running on the
		// worker thread sees the cancel without waiting.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Key for the persisted status in the preferences file shared by persistStatus and readStatus.
	 */
	private static final String KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.teldano.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.teldano.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldano.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.teldano.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.teldano.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.teldano.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.teldano.Audioplayer_1613146688_de0c2f4ade.PlaylistManager.broadcast.ERROR";

}
