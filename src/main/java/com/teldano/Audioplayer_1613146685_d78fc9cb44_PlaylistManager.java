/*
 * Runs playlist loading, expanding and saving as queued requests on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both
 * to a volatile field and to private SharedPreferences, so the static query methods can read the
 * last status from any context. A load fills the static loadedPlaylist cache. An expand reads that
 * cache, builds a larger playlist from four string-array resources, replaces the cache and can
 * save it. A save writes whatever the cache holds, so expand and save depend on an earlier
 * successful load. A cancel request is acted on in onStartCommand, on the main thread, by flagging
 * and cancelling the current loader or expander, which the worker checks after its steps.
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

public class Audioplayer_1613146685_d78fc9cb44_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * also supplies EXTRA_STATUS in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader of the latest load or save, so the main thread can mark it CANCELLED while
	 * the worker is using it.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel request and never cleared, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Name of the SharedPreferences file that holds the persisted status under STATUS_KEY.
	 */
	private static final String PREFS_KEY = "com.teldano.Audioplayer_1613146685_d78fc9cb44.PlaylistManager";
	private static final String ACTION_PREFIX = "com.teldano.Audioplayer_1613146685_d78fc9cb44.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX = "com.teldano.PlaylistManager.extra.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * A preference key, not an intent extra; broadcasts carry the status under EXTRA_STATUS
	 * instead.
	 */
	public static final String STATUS_KEY = "STATUS";
	
	/**
	 * Computed in int arithmetic: 1000*60*60*24 = 86,400,000, which is below 2^31, so it does not
	 * overflow before widening to long.
	 */
	private static final long FILE_MAX_VALID_DURATION = 1000 * 60 * 60 * 24; // 24 hours
	/**
	 * Static, so it outlives a stopped service instance while the process lives, and is shared
	 * with callers through getLoadedPlaylist and setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist; //cache
	
	public Audioplayer_1613146685_d78fc9cb44_PlaylistManager()
	{
		super("Audioplayer_1613146685_d78fc9cb44_PlaylistManager");
	}

	// Builds a load request that accepts the saved file regardless of its age.
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context,
			Audioplayer_1613146685_d78fc9cb44_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check, because loadPlaylist compares ages only when the
		// maximum is positive.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Reads the persisted status rather than the instance field, so callers need no running
	 * service or binding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus currentStatus = readStatus(c);
		return currentStatus == PlaylistStatus.LOADING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus currentStatus = readStatus(c);
		return currentStatus == PlaylistStatus.SAVING
			|| currentStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{		
		// The intent can be null when the system restarts the service. A cancel is handled here
		// because onHandleIntent would queue it behind the request already running.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (fileLoader != null)
				{
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// After stopSelf, onDestroy cancels any loader or expander still pending or
				// running. The cancel intent is still passed to super and reaches onHandleIntent,
				// which ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a save in progress can finish even
		// as the service is destroyed.
		if (status != PlaylistStatus.SAVING && fileLoader != null
			&& (fileLoader.isPending() || fileLoader.isRunning()))
		{
			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null
			&& (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Written first, so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, files older than 24 hours count as stale; newLoadIntent
				// sends 0 to accept any age.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, FILE_MAX_VALID_DURATION);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked before the result, so a cancelled load reports an
					// error even if a playlist was read.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled())
						|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent opInformIntent = new Intent();
						opInformIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						opInformIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The cache is replaced only on a successful, uncancelled load.
						loadedPlaylist = playlist;
						opInformIntent.putExtra(EXTRA_FILENAME, filename);
						opInformIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);						
						broadcastManager.sendBroadcast(opInformIntent);
					}
					else
					{
						// Here the status is whatever loadPlaylist left. For example, a file 30
						// hours old under the default limit gives STALE. It can also be NOT_FOUND
						// or ERROR_LOADING, or still LOADING when open marked the loader failed
						// without throwing.
						Intent opInformIntent = new Intent();
						opInformIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						opInformIntent.addCategory(Intent.CATEGORY_DEFAULT);
						opInformIntent.putExtra(EXTRA_STATUS, status.name());
						opInformIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(opInformIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copied into a local, so a later setLoadedPlaylist does not change the base in
				// the middle of the expansion.
				Playlist original = loadedPlaylist;
				if (original != null)
				{
					String playlistId = original.id;
					// All four ids must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an unknown id, such as the default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the extra is true, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expanded = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					}
					else if (original != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{			
							// Stored in the field, so a cancel or onDestroy on the main thread can
							// stop it during addTracks or build.
							expander = new Playlist.PlaylistExpander(original.id, original.title);
							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The id and title pass through the constructor; the remaining
								// metadata is copied from the original.
								expander.description = original.description;
								expander.author = original.author;
								expander.artwork = original.artwork;
								expander.copyright = original.copyright;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expander may have been cancelled while it was running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the playlist as it was before expansion, and is
						// told before the cache is replaced below.
						AudioService.onPlaylistExpanded(original);

						if (expanded != null)
						{
							Intent opInformIntent = new Intent();
							opInformIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							opInformIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = expanded;
							opInformIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);						
							broadcastManager.sendBroadcast(opInformIntent);
						}
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the cache as it is; a null cache or a missing filename ends in
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				//already cancelled in onStartCommand
			}
		}
	}

	/**
	 * Replaces fileLoader with a save loader, which onDestroy leaves running while the status is
	 * SAVING. Only IOException from save is caught.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave == null
			|| filename == null
			|| "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlistToSave);
			if (fileLoader != null)
			{								
				try
				{
					fileLoader.save(this, filename);							
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}								
			}
		}
	}

	// Reads the playlist from the given file; with a positive max age, older files are reported as stale.
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null)
		{
			try
			{	
				// Taken before open, so the age is measured from when loading began.
				long loadStartMillis = System.currentTimeMillis();
				fileLoader.open(this, filename);			
				if (!fileLoader.isCancelled() && !fileLoader.isFailed())
				{	
					// For example, with the default 86,400,000 limit, a timestamp 90,000,000 ms
					// before the start is stale. A timestamp after the start gives a negative age,
					// which also counts as stale.
					long actualAgeMillis = loadStartMillis - fileLoader.timestamp;
					if (maxAgeMillis > 0 && (actualAgeMillis < 0 || actualAgeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else 
					{
						playlist = fileLoader.load(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null unless the file was fresh enough and loaded; callers tell the cases apart by the
		// status.
		return playlist;
	}

	private void setStatus(PlaylistStatus status)
	{
		// The field and the preference are written together, so broadcasts and readStatus agree.
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_KEY))
			{
				// valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus name.
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{						
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}		
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent opInformIntent = new Intent();
		opInformIntent.setAction(BROADCAST_ERROR);
		opInformIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which operation failed and how, for example
		// CANCELLED_EXPANDING or ERROR_SAVING.
		opInformIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			opInformIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			opInformIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(opInformIntent);		
	}
	
	private void broadcastSaved(String filename)
	{
		Intent opInformIntent = new Intent();
		opInformIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		opInformIntent.addCategory(Intent.CATEGORY_DEFAULT);
		opInformIntent.putExtra(EXTRA_FILENAME, filename);		
		broadcastManager.sendBroadcast(opInformIntent);
	}	
	/**
	 * Returns null until a load succeeds or setLoadedPlaylist supplies one.
	 */
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Replaces the cache that later expand and save requests work on.
	 */
	static void setLoadedPlaylist(Playlist p)
	{
		loadedPlaylist = p;
	}

}
