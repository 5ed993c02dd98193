/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, while a cancel intent is caught earlier in onStartCommand and sets shared volatile
 * fields that the running job checks. Each job records its progress through setStatus, which keeps
 * the value in memory and also persists it to private shared preferences so that the static
 * helpers such as isLoadingOrExpanding can read it from any component. Results go out as local
 * broadcasts carrying the file name, playlist id or status name. A successful load or expand
 * stores its playlist in the static currentPlaylist, which the expand and save jobs then read.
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

public class Audioplayer_1613146685_8ae69ed66d_PlaylistManager extends IntentService
{
	/**
	 * Shared across service instances and with callers of setCurrentPlaylist and
	 * getCurrentPlaylist; a load or expand replaces it only on success.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel intent and never reset, so every later job handled by the same service
	 * instance also sees itself as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private static final String PACKAGE_PREFIX = "com.teldano.Audioplayer_1613146685_8ae69ed66d.PlaylistManager.";
	private static final String PREFERENCES_NAME = "com.teldano.Audioplayer_1613146685_8ae69ed66d.PlaylistManager";

	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILES_RES_ID = "com.teldano.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.teldano.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.teldano.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILENAME = "com.teldano.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.teldano.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.teldano.PlaylistManager.extra.STATUS";
	private static final String STATUS = "STATUS";
	/**
	 * 86,400,000 ms, used only as the default maximum age when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long MILLISECS_PER_DAY = 1000L*60L*60L*24L;

	public Audioplayer_1613146685_8ae69ed66d_PlaylistManager()
	{
		super("Audioplayer_1613146685_8ae69ed66d_PlaylistManager");
	}

	/**
	 * Builds an explicit load intent whose maximum age of 0 makes loadPlaylist skip the staleness
	 * check, so any file that opens is accepted whatever its timestamp.
	 */
	static Intent buildLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD);
		intent.setClass(context, Audioplayer_1613146685_8ae69ed66d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// During a save, playlistLoader holds the save job, so it is only marked cancelled when
		// the status is not SAVING; the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) 
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning()) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning()) playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;

		String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A value of 0 or less disables the age check in loadPlaylist.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
			
			Playlist playlist = null;

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else
			{
				playlist = loadPlaylist(filename, maxAgeMillis);

				// A cancel that arrived during loading wins over the result: even a loaded
				// playlist is dropped and not stored as current.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// The status here is whatever loadPlaylist last set, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
						// loaded.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
		}
		else
		if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion starts from whatever the last load, expand or setCurrentPlaylist stored,
			// and fails at once when nothing is stored.
			Playlist loadedPlaylist = currentPlaylist;
			Playlist expandedPlaylist = null;
			
			if (loadedPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else
			{
				String id = loadedPlaylist.id;
				
				// Each id names a string-array resource, and the four arrays are passed together
				// to addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String destFilename = intent.getStringExtra(EXTRA_FILENAME);
	
				// Saving is only requested together with a non-empty file name
				boolean saveAfterExpanding = !("".equals(destFilename));
			
				if (saveAfterExpanding)
				{
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
	
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
				}
				else
				{
					if (loadedPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Storing the expander in the volatile field lets a cancel intent or
							// onDestroy reach it while addTracks runs; it starts from the loaded
							// playlist's id and title and then copies its other metadata.
							playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
	
								playlistExpander.author = loadedPlaylist.author;
								playlistExpander.artwork = loadedPlaylist.artwork;
								playlistExpander.description = loadedPlaylist.description;
								playlistExpander.copyright = loadedPlaylist.copyright;
	
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
	
				// A cancelled expander ends the job here, before any EXPANDED broadcast or save
				// and without replacing currentPlaylist.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
	
				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(loadedPlaylist);
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
	
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the loaded one only here, so a failed or
					// cancelled expansion leaves the loaded playlist current.
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
	
				// Saving runs after the EXPANDED broadcast, so receivers get EXPANDED first and
				// then SAVED or ERROR.
				if (saveAfterExpanding && expandedPlaylist != null)
				{
					savePlaylist(expandedPlaylist, destFilename);
				}
			}
		}
		else
		if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else
		if (ACTION_CANCEL.equals(action))
		{
			// Handled in onStartCommand()
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches a job that
	 * onHandleIntent is still executing; the cancel intent itself is still passed to super and
	 * later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null) return super.onStartCommand(intent, flags, startId);

		String action = intent.getAction();

		if (ACTION_CANCEL.equals(action))
		{
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

        // Kept in the field so cancel requests and onDestroy act on this load.
        playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) return playlist;

		try
		{
			// Taken before open, so the age is measured from the moment the load started.
			long now = System.currentTimeMillis();
			
			playlistLoader.open(this, filename);
			
			if (playlistLoader.isCancelled() || playlistLoader.isFailed())
			{
				// Handled in callers after noticing return value of null.
			}
			else
			{
				// Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the
				// status becomes STALE and null is returned; a negative age, from a timestamp
				// ahead of the clock, also counts as stale.
				long age = (now - playlistLoader.timestamp);

				if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					playlist = playlistLoader.load(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException fex)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException iex)
		{
			iex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a loader wrapping it; success sets SAVED and broadcasts the file
	 * name, while a null playlist, a null or empty file name, or an IOException all fall through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistLoader where onDestroy can see it, and onDestroy leaves it alone
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) return;

			try
			{
				playlistLoader.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				// Returning here means the error path below runs only on failure.
				return;
			}
			catch (IOException iex)
			{
				iex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the in-memory value and the persisted one stay
	 * equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS, status);
	}

	/**
	 * Reads the persisted value, so the result outlives the service instance; UNKNOWN when nothing
	 * was written yet. putStatus stores enum names, so valueOf maps them back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

		if (settings != null && settings.contains(STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	public static String getPackagePrefix()
	{
		return PACKAGE_PREFIX;
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, so receivers can tell CANCELLED_LOADING
		// from ERROR_LOADING, for example.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These checks use the persisted status, so they report the last phase written, not whether
	 * the service is running now.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusValue = readStatus(context);
		return (statusValue == PlaylistStatus.LOADING || statusValue == PlaylistStatus.EXPANDING); 
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus statusValue = Audioplayer_1613146685_8ae69ed66d_PlaylistManager.readStatus(context);
		return (statusValue == PlaylistStatus.SAVING || statusValue == PlaylistStatus.EXPANDING); 
	}
}
