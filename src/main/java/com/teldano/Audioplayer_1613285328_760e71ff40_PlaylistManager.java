/*
 * Runs playlist work (load, expand, save) in order on the IntentService worker thread.
 * onStartCommand sees a cancel request at once and flags the current loader and expander. Each
 * step writes its status to memory and to private preferences, so other components can poll it
 * through the static readStatus helpers. Results go out as local broadcasts. The static last
 * playlist links the steps: a load or expand stores it, and a later expand or save reads it.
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

public class Audioplayer_1613285328_760e71ff40_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives a single service instance and can also be set or read through
	 * setLastPlaylist and getLastPlaylist; EXPAND and SAVE fail with an error status while it is
	 * null.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread; it is never reset to false in this class.
	 */
	private volatile boolean cancelled; // set once a cancellation request arrives
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the current load or save so onStartCommand and onDestroy can mark it
	 * cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader fileHandler; 
	private volatile Playlist.PlaylistExpander expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * A helper method that creates an Intent to load a playlist
	 * file through this service.
	 */
	static Intent createLoadIntent(Context context,
			String accessibleFileName) {

		// No age limit: loadPlaylist accepts any file age when the max age is zero or less, unlike
		// the one-day default used when this extra is absent.
		Intent intent = new Intent(
				"com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.action.LOAD",
				null,
				context,
				Audioplayer_1613285328_760e71ff40_PlaylistManager.class);
		intent.putExtra("com.teldano.PlaylistManager.extra.FILENAME",
				accessibleFileName);
		intent.putExtra("com.teldano.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);

		return intent;
	}
	
	private Playlist loadPlaylist(String accessibleFileName, 
			long maxAgeMillisecs) {

		Playlist playlist = null;
		
		fileHandler = new Playlist.PlaylistLoader();
		if (fileHandler != null) {
			try {
				long nowMillisecs = System.currentTimeMillis();
				fileHandler.open(this, accessibleFileName);
				// A cancelled or failed open returns null without a new status, so the status
				// stays at LOADING as set by onHandleIntent.
				if (!fileHandler.isCancelled() && !fileHandler.isFailed()) {
					long ageMillisecs = nowMillisecs
						- fileHandler.timestamp;
					// Example: now 10,000 ms and file timestamp 4,000 ms gives age 6,000; with a
					// max of 5,000 the status becomes STALE and null is returned. A timestamp
					// later than now gives a negative age, which passes only when there is no
					// limit.
					if (maxAgeMillisecs <= 0
							|| (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
						playlist = fileHandler.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {

				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}

	/**
	 * Reads the last known Playlist status from
	 * private preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			final String statusKey = "STATUS";
			if (prefs.contains(statusKey)) {
				String statusName = prefs.getString(statusKey,
						PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant.
				readStatus = PlaylistStatus.valueOf(statusName);
			}
		}

		return readStatus;
	}

	/**
	 * Boilerplate class constructor
	 */
	public Audioplayer_1613285328_760e71ff40_PlaylistManager() {
		super("Audioplayer_1613285328_760e71ff40_PlaylistManager");
	}	

	/**
	 * A prefix String shared by the Intent actions of this service and
	 * the name of its private shared preferences.
	 */
	public static String getPrefix() {
		return "com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving, since an expansion may
		// save its result afterwards.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Synchronously saves a playlist to the local storage
	 * to the file at the specified location.
	 */
	private void savePlaylist(Playlist playlist, String accessibleFileName) {

		boolean ok = false;
		// A null playlist, such as a SAVE request while no playlist has been loaded, or an empty
		// file name, skips the save and ends in ERROR_SAVING with an error broadcast.
		if (playlist != null
				&& accessibleFileName != null
				&& !"".equals(accessibleFileName)) {

			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlist);
			if (fileHandler != null) {
				try {
					fileHandler.save(this, accessibleFileName);
					ok = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(accessibleFileName);
				} catch (IOException e) {
		
					e.printStackTrace();
				}
			} else {
				return;
			}
		}

		// Also reached when save throws IOException, so each failed attempt reports ERROR_SAVING
		// and broadcasts an error.
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(accessibleFileName, null);
		}
	}

	/**
	 * Stores the new status in memory and in the private preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		status = newStatus;
		// The commit is synchronous, so the static readStatus helpers see the new value as soon as
		// this returns.
		saveStatus("STATUS", status);
	}

	/**
	 * Sends a playlist saved broadcast with the file name as extra.
	 */
	private void broadcastSaved(String accessibleFileName) {

		Intent intent = new Intent();
		intent.setAction("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.teldano.PlaylistManager.extra.FILENAME",
				accessibleFileName);
		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * A helper method that saves a key-value pair to the application's
	 * private preferences.
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast to indicate an error state along with the
	 * playlist file name or the id
	 * of the playlist to which the state applies.
	 */
	private void broadcastError(String accessibleFileName, String playlistId) {

		Intent intent = new Intent();
		intent.setAction("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status before they call this
		// method.
		intent.putExtra("com.teldano.PlaylistManager.extra.STATUS", status.name());
		if (accessibleFileName != null) {
			intent.putExtra("com.teldano.PlaylistManager.extra.FILENAME",
					accessibleFileName);
		}

		if (playlistId != null) {
			intent.putExtra("com.teldano.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Initialize the LocalBroadcastManager.
	 */
	@Override
	public void onCreate() {

		super.onCreate();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);

	}

	/**
	 * Cancels a running load or expansion before shutting down.
	 * A running save is left alone.
	 */
	@Override
	public void onDestroy() {

		// A running save is left to finish; only a pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileHandler != null) {
			if (fileHandler.isPending() || fileHandler.isRunning()) {
				fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Implementation of the base class's abstract method.
	 * This is the central switch statement.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if ("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filenameExtra = 
						intent.getStringExtra(
								"com.teldano.PlaylistManager.extra.FILENAME");
				// 86,400,000 ms is 24 h, so intents from other callers that omit the extra accept
				// files up to one day old.
				final long maxAgeMillisecsExtra = intent.getLongExtra(
						"com.teldano.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if (filenameExtra == null || "".equals(filenameExtra)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filenameExtra, null);
				} else {
					Playlist playlist = loadPlaylist(filenameExtra,
							maxAgeMillisecsExtra);
					// A cancel request that arrives during loadPlaylist takes priority over its
					// result, even when a playlist was returned.
					if (cancelled
							|| (fileHandler != null && fileHandler.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filenameExtra, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent
									.setAction("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// A successfully loaded playlist becomes the input of later EXPAND and
							// SAVE requests.
							lastPlaylist = playlist;
							playlistLoadedIntent
									.putExtra(
											"com.teldano.PlaylistManager.extra.FILENAME",
											filenameExtra);
							playlistLoadedIntent
									.putExtra(
											"com.teldano.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);

							broadcastManager.sendBroadcast(
									playlistLoadedIntent);
						}
					} else {
						Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent
								.setAction("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						playlistNotLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						playlistNotLoadedIntent.putExtra(
								"com.teldano.PlaylistManager.extra.STATUS",
								status.name());
						playlistNotLoadedIntent.putExtra(
								"com.teldano.PlaylistManager.extra.FILENAME",
								filenameExtra);
						broadcastManager.sendBroadcast(
								playlistNotLoadedIntent);
					}
				}
			} else if ("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				boolean ok = false;
				Playlist originalPlaylist = null;
				String originalPlaylistId = null;
				if (lastPlaylist != null) {
					originalPlaylist = lastPlaylist;
					originalPlaylistId = originalPlaylist.id;
					ok = true;
				}

				if (!ok) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expandedPlaylist = null;

				final int filesResIdExtra = intent.getIntExtra(
						"com.teldano.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResIdExtra = intent.getIntExtra(
						"com.teldano.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descrsResIdExtra = intent.getIntExtra(
						"com.teldano.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
				final int typesResIdExtra = intent.getIntExtra(
						"com.teldano.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String saveFileName = intent.getStringExtra(
			"com.teldano.PlaylistManager.extra.FILENAME");
				// A missing file-name extra is null, so this check passes; savePlaylist then
				// rejects the null name and reports ERROR_SAVING.
				final boolean saveWhenExpanding = !"".equals(saveFileName) &&
			intent.getBooleanExtra(
			"com.teldano.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A cancel request that arrived before this point skips the expansion.
				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else if (ok) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.title
								);
						if (expander != null) {
							String[] files = resources
									.getStringArray(filesResIdExtra);
							String[] titles = resources
									.getStringArray(titlesResIdExtra);
							String[] descrs = resources
									.getStringArray(descrsResIdExtra);
							String[] types = resources
									.getStringArray(typesResIdExtra);

							// Copy the metadata that should be kept intact
							// from the original playlist. 
							expander.description = originalPlaylist.description;
							expander.artwork = originalPlaylist.artwork;
							expander.author = originalPlaylist.author; 
							expander.copyright = originalPlaylist.copyright;
							
							// The four arrays come from the resource ids in the intent extras and
							// are handed to addTracks in this order: files, titles, descriptions,
							// types.
							expandedPlaylist = expander.addTracks(files, titles,
									descrs,
									types
									)
									.build();
						}
					}
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(originalPlaylist); 

					if (expandedPlaylist != null) {
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the last playlist before the broadcast,
						// so a receiver that reads it sees the new tracks.
						lastPlaylist = expandedPlaylist;
						expandedIntent
								.putExtra(
										"com.teldano.PlaylistManager.extra.PLAYLIST_ID",
										expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					// The save runs after the EXPANDED broadcast and moves the status on to SAVED
					// or ERROR_SAVING.
					if (saveWhenExpanding) {
						savePlaylist(expandedPlaylist, saveFileName);
					}

				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}

			} else if ("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.action.SAVE".equals(action)) {
				// Setting SAVING before the call keeps onDestroy from cancelling the loader while
				// the save runs.
				setStatus(PlaylistStatus.SAVING);
				final String saveFileNameExtra = intent.getStringExtra(
			    		"com.teldano.PlaylistManager.extra.FILENAME");
				savePlaylist(lastPlaylist, saveFileNameExtra);
			} else if ("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.action.CANCEL".equals(action)) {
				// Handled in onStartCommand
			}

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so this flag
			// reaches work already running; the queued CANCEL intent then does nothing in
			// onHandleIntent.
			if ("com.teldano.Audioplayer_1613285328_760e71ff40.PlaylistManager.action.CANCEL".equals(action)) {

				// Cancellation takes effect at once instead of waiting
				// in the intent queue.
				cancelled = true;
				if (fileHandler != null) {
					fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The base call still queues every intent, CANCEL included, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

}
