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
 * Service that loads, expands and saves playlists.
 */
public class Audioplayer_1613146686_2af3bb1f9a_PlaylistManager extends IntentService {
	
	/** The action prefix, also used as the name of the shared preferences. */
	private static String ACTION_PREFIX = "com.teldano.Audioplayer_1613146686_2af3bb1f9a.PlaylistManager";
	
	/** The prefix of the extra keys. */
	private static final String EXTRA_PREFIX = "com.teldano.PlaylistManager";
	
	/** The action for loading playlists. */
	public static String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	
	/** The action for expanding playlists. */
	public static String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	
	/** The action for saving playlists. */
	public static String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	
	/** The action for cancelling loading or expanding. */
	public static String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/** The broadcast playlist not loaded. */
	protected static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	
	/** The broadcast error. */
	protected static String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
	
	/** The broadcast playlist loaded. */
	protected static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	
	/** The broadcast expanded. */
	protected static String BROADCAST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	
	/** The broadcast playlist saved. */
	protected static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";

	/** The name of this service for debugging purposes. */
	private static final String NAME = Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.class.getSimpleName();
	
	/** The key for the playlist ID extra. */
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/** The key for the playlist filename extra. */
	protected static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	
	/** The key for the resource ID of an array of audio file URLs. */
	protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	
	/** The key for the resource ID of an array of track titles. */
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	
	/** The key for the resource ID of an array of group names or track descriptions. */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	
	/** The key for the resource ID of an array of track type strings. */
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	
	/** The key for the maximum age in milliseconds of a playlist stored in a file. */
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	
	/** The key for a status code extra. */
	protected static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	
	/** The key for a flag that indicates whether a playlist should be saved after it has been expanded. */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	
	/** The key for the status value. */
	protected static final String STATUS = "STATUS";
	
	/**
	 * The status of this service.
	 * @see com.teldano.PlaylistStatus
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The local broadcast manager. */
	private LocalBroadcastManager broadcaster;
	
	/** The playlist loader, used for loading and saving. */
	private volatile Playlist.PlaylistLoader loader;
	
	/** The playlist expander. */
	private volatile Playlist.PlaylistExpander expander;
	
	/** The cancelled flag. */
	private volatile boolean cancelled;
	
	/** The currently loaded playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Instantiates a new playlist manager.
	 */
	public Audioplayer_1613146686_2af3bb1f9a_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super(NAME);
	}
	
	/**
	 * Creates an intent to load a playlist from a file.
	 * @param context the context provided by the client
	 * @param filename the name of the file
	 * @return an intent with the correct action and data
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this class; the action string only selects the branch in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// a maximum age of zero disables the age check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
	 * Returns the status of this service.
	 * @param context the context provided by the client
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the status persisted by setStatus rather than the instance field, so callers
		// without a service reference see the last written status, even after the service has
		// stopped. Returns UNKNOWN if nothing was stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS)) {
			// valueOf throws IllegalArgumentException for any string that is not a constant name.
			// Only saveStatus writes this key, always with name(), so stored values round-trip.
			status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the action prefix.
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
		// The trailing dot makes this a prefix of every action and broadcast string, e.g.
		// ACTION_PREFIX + ".action.LOAD".
		return ACTION_PREFIX + ".";
	}
	
	/**
	 * Updates the currently loaded playlist.
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// This field is static, so it outlives service instances. EXPAND and SAVE read it, which
		// means a successful LOAD or EXPAND must have set it first.
		Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Returns the currently loaded playlist.
	 * @return the playlist
	 */
	static Playlist getCurrentPlaylist() {
		return Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.currentPlaylist;
	}

	/**
	 * Returns whether a playlist is being expanded.
	 * @param context the context provided by the client
	 * @return <code>true</code> if a playlist is being expanded; <code>false</code> otherwise
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns whether a playlist is being loaded or expanded.
	 * @param context the context provided by the client
	 * @return <code>true</code> if the status is LOADING or EXPANDING; <code>false</code> otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns whether a playlist is being saved or expanded.
	 * @param context the context provided by the client
	 * @return <code>true</code> if the status is SAVING or EXPANDING; <code>false</code> otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
		
	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses broadcaster, so none of them may run before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// If the playlist is currently being loaded and not saved, stop the loading
		if(status != PlaylistStatus.SAVING) {
			// savePlaylist reuses the loader field. The SAVING check keeps an in-progress save
			// from being marked cancelled.
			if( loader != null && (loader.isPending() || loader.isRunning()) ) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// If the playlist is currently being expanded, stop the expanding
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		// Called last, after the loader and expander have been told to stop.
		super.onDestroy();
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is set before the filename is validated, so an empty filename still
				// leaves ERROR_LOADING persisted.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 86400000 ms (24 hour) default applies only when the extra is absent.
				// createLoadIntent always passes 0, which disables the age check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Returns null and sets STALE, NOT_FOUND or ERROR_LOADING on failure; on success
				// it sets FRESH.
				Playlist playlist = loadPlaylist(filename, maxAge);
				// If processing has been cancelled, return
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// A cancel from onStartCommand sets any of these flags. Each one suppresses
					// the result, even if a playlist was parsed.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Send the playlist if it was loaded, or send the name of the playlist that was not loaded
				if (playlist != null) {
				    sendPlaylistLoaded(playlist, filename);
				} else {
					// this.status carries the reason set by loadPlaylist, e.g. STALE or NOT_FOUND.
					sendPlaylistNotLoaded(this.status, filename);
				}	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Get the playlist ID
				String id = playlist.id;
				// Extract extras to identify the resources used to expand the playlist
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				// A missing extra defaults to 0.
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = this.getResources();
					if(resources != null) {
						// Instantiate a playlist expander for the playlist
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						// Expand the playlist with the playlist data and resources
						if( expander != null ) {
							// All four IDs must name string-array resources. An ID of 0 makes
							// getStringArray throw Resources.NotFoundException.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Add additional playlist data
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							expander.copyright = playlist.copyright;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// If processing has been cancelled, return
				if(expander != null && expander.isCancelled()) {
					// A cancel during expansion returns before EXPANDED and before any save. It
					// reports the ID of the source playlist.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				//Broadcast the expanded playlist
				if(expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the source playlist, read before currentPlaylist is
					// replaced below.
					AudioService.onPlaylistExpanded(playlist);
					//Broadcast the playlist ID of the expanded playlist
					if(expandedPlaylist !=  null) {
						Intent i = new Intent();
						i.setAction(BROADCAST_EXPANDED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before broadcasting, so receivers calling
						// getCurrentPlaylist get the expanded playlist.
						Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
						i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(i);
					}
					//If the playlist should be saved, save it to a file
					if (shouldSave) {
						// The save runs after the EXPANDED broadcast and moves status on to
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) { // null playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds. If it is null, the result is ERROR_SAVING
				// and an error broadcast.
				savePlaylist(Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here; cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Loads a playlist from a file.
	 * @param filename the filename
	 * @param maxAge the maximum age of the file in milliseconds, or 0 for no limit
	 * @return the playlist or <code>null</code>
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Captured before open, so the age is measured up to the start of loading.
				long now = System.currentTimeMillis(); // default is to use the current system time
				loader.open(this, filename);
				// Returns null without changing status, which stays LOADING. The caller then
				// checks the cancel flags.
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// Determine whether the file is older than the maximum age
				long elapsed = now - loader.timestamp;
				// Example: maxAge 86400000 and a file modified 90000000 ms ago gives STALE. A
				// negative elapsed value (a modification time in the future) also counts as stale,
				// and maxAge 0 skips the check.
				if(maxAge > 0L && (elapsed < 0L || elapsed > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				// Take the playlist read from the file
				playlist = loader.load(this);
				setStatus(PlaylistStatus.FRESH);
				// FRESH is persisted before AudioService is notified.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch(FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first to yield NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Saves a playlist to a file.
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader field is replaced, so onDestroy does not cancel this
		// save.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	
	/**
	 * Broadcasts notification of a playlist that has not been loaded.
	 * @param status the status
	 * @param filename the filename
	 */
	private void sendPlaylistNotLoaded(PlaylistStatus status, String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sent as the enum name; receivers can turn it back with PlaylistStatus.valueOf.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts notification of an error with the current status.
	 * @param filename the filename
	 * @param playlistId the playlist ID
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as it is at call time, so every caller calls setStatus before
		// broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts notification of a playlist that has been loaded successfully.
	 * @param playlist the playlist
	 * @param filename the filename
	 */
	private void sendPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist == null) {
			return;
		}
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before the broadcast, so receivers can fetch the playlist by
		// calling getCurrentPlaylist.
		Audioplayer_1613146686_2af3bb1f9a_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Broadcasts notification that a playlist has been saved successfully.
	 * @param filename the filename
	 */
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Sets the status and stores it in shared preferences.
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		// Setting the field and persisting it keeps this service and getStatus callers in
		// agreement.
		this.status = status;
		saveStatus(STATUS, status);
	}

	/**
	 * Saves a status in shared preferences.
	 * @param key the key
	 * @param status the status
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a status is persisted before the next step of
				// the worker runs.
				editor.commit();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent runs on the worker; cancelled
				// is volatile so the worker sees the change.
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start ID stops the service regardless of queued intents,
				// which leads to onDestroy.
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by super and reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
    
}
