/*
 * Loads, expands and saves a playlist on the IntentService worker thread and reports each outcome
 * by broadcast. Each step writes its progress into SharedPreferences, so other components can
 * query it through the static helpers. The current playlist lives in a static field shared across
 * the process. A successful load or expand sets it, and expand and save read it, so an expand
 * needs an earlier load or a call to setLoadedPlaylist. Cancel requests are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks after each
 * step.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio241917_PlaylistManager extends IntentService
{
	public static final String ACTION_CANCEL =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.action.CANCEL";

	public static final String ACTION_EXPAND =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.action.EXPAND";

	public static final String ACTION_LOAD =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.action.LOAD";

	public static final String ACTION_SAVE =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.ERROR";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_FILENAME =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_PLAYLIST_ID =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_STATUS =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS";

	public static final String EXTRA_TITLES_RES_ID =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREF_PLAYLIST_STATUS = "STATUS";

	private static final String PREFS_NAME =
			"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, well below the int limit of about 2.1 billion; it is
	 * the load age limit when the intent carries no max-age extra.
	 */
	private static final int TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;

	/**
	 * Static so the result outlives this service instance; broadcasts carry only a filename or id,
	 * and receivers fetch the playlist itself through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Reads the status name last written by setStatus, falling back to UNKNOWN when the key is
	 * absent; a stored string that is not an enum constant name makes valueOf throw
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences(
				PREFS_NAME, MODE_PRIVATE);
		if (null != settings && settings.contains(PREF_PLAYLIST_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(
					PREF_PLAYLIST_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return PlaylistStatus.EXPANDING == getStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.LOADING == status ||
				PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return PlaylistStatus.SAVING == status ||
				PlaylistStatus.EXPANDING == status;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it, so every later load or expand handled by this instance takes its
	 * cancelled path.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, read by broadcastError, the not-loaded broadcast and
	 * onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reused for both loading and saving, so onDestroy checks status to tell which job it belongs
	 * to.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio241917_PlaylistManager()
	{
		super("Audio241917_PlaylistManager");
	}

	/**
	 * The current status goes into every error broadcast, so receivers can tell which kind of
	 * failure or cancellation occurred.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * Returns a playlist only if it loaded and is fresh; otherwise it returns null. The status
	 * becomes FRESH, STALE, NOT_FOUND or ERROR_LOADING. If the loader reports failed, it becomes
	 * ERROR_LOADING; if cancelled, the status stays as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxMillisecsOld)
	{
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (null != playlistFile)
		{
			try
			{
				// Taken before load so the time spent reading the file does not add to the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long playlistMillisecsOld = now - playlistFile.timestamp;
					// A limit of zero or less turns the age check off, and a negative age
					// (timestamp in the future) counts as stale; for example, with the 86,400,000
					// ms default, a file stamped 90,000,000 ms ago is STALE and null is returned.
					if (maxMillisecsOld > 0 &&
							(playlistMillisecsOld < 0 ||
							playlistMillisecsOld > maxMillisecsOld))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// The playlist is read only on the fresh path; a stale file is left
						// unread.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistFile.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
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

		return playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is left to finish, while a running load is marked cancelled.
		if (PlaylistStatus.SAVING != status &&
				null != playlistFile &&
				(playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}

		if (null != playlistExpander &&
				(playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxMillisecsOld =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
								TWENTY_FOUR_HOURS);

				// A null or empty filename gives ERROR_LOADING without touching storage.
				if (null != filename && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxMillisecsOld);

					// A cancel can arrive while loadPlaylist runs, so the flags are checked after
					// it returns; playlistExpander may still hold an expander from an earlier
					// expand in this instance.
					if (!cancelled &&
							(null == playlistFile ||
							!playlistFile.isCancelled()) &&
							(null == playlistExpander ||
							!playlistExpander.isCancelled()))
					{
						if (null != playlist)
						{
							if (null != playlist)
							{
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast so a receiver calling
								// getLoadedPlaylist sees the new playlist.
								loadedPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
						else
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever status loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing loaded.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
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
				final Playlist currentPlaylist = getLoadedPlaylist();

				if (null != currentPlaylist)
				{
					Playlist expandedPlaylist = null;

					// Kept so error broadcasts can still name the playlist being expanded.
					final String savedPlaylistId = currentPlaylist.id;

					// Each resource id defaults to 0, which is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it, so callers must
					// supply all four ids.
					final int filenamesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveExpandedPlaylist = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (null != currentPlaylist)
					{
						Resources resources = getResources();
						if (null != resources)
						{
							// The expander takes the current id and title, and the lines below
							// copy base URL, language, media format and artwork from the loaded
							// playlist.
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id, currentPlaylist.title);
							if (null != playlistExpander)
							{
								final String[] filenames = resources.getStringArray(
										filenamesResId);
								final String[] titles = resources.getStringArray(
										titlesResId);
								final String[] descriptions = resources.getStringArray(
										descriptionsResId);
								final String[] trackTypes = resources.getStringArray(
										trackTypesId);
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.baseUrl = currentPlaylist.baseUrl;
								expander.language = currentPlaylist.language;
								expander.mediaFormat = currentPlaylist.mediaFormat;
								expander.artwork = currentPlaylist.artwork;
								expandedPlaylist = expander.addTracks(filenames,
										titles, descriptions,
										trackTypes).build();
							}
						}
					}

					if (!cancelled && (null == playlistExpander ||
							!playlistExpander.isCancelled()))
					{
						if (null != expandedPlaylist)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (null != expandedPlaylist)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one before the
								// broadcast, so receivers and a later ACTION_SAVE see it.
								loadedPlaylist = expandedPlaylist;
								expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								sendBroadcast(expandedIntent);
							}

							if (saveExpandedPlaylist)
							{
								// Runs synchronously on the same worker thread after the EXPANDED
								// broadcast, and its SAVED or ERROR_SAVING status replaces
								// EXPANDED.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, savedPlaylistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is currently held; with none held, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getLoadedPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * This method (synchronously) saves the Playlist passed in under the
	 * filename specified and broadcasts the result.
	 *
	 * @param playlist - The Playlist to save.
	 * @param filename - The filename the Playlist is to be saved as.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Becomes true only once save returns without an exception; every other path falls through
		// to ERROR_SAVING.
		boolean success = false;
		if (null != playlist &&
				null != filename &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile lets onStartCommand reach this save as well.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (null != playlistFile)
			{
				try
				{
					playlistFile.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind queued work; the cancel intent is still queued
		// by super and does nothing in onHandleIntent.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (null != playlistFile)
			{
				playlistFile.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}

			if (null != playlistExpander)
			{
				playlistExpander.cancel();
			}
			// Stops the service once the current intent finishes, and onDestroy then cancels any
			// expander still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method stores the PlaylistStatus for this IntentService in
	 * the Android Shared Preferences of the application.
	 *
	 * @param newStatus - The new status to store for this service.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first for in-process readers; commit writes synchronously, so a
		// getStatus call made right after this returns sees the new value.
		status = newStatus;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (null != settings)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (null != editor)
			{
				editor.putString(PREF_PLAYLIST_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

}
