/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND rebuilds the loaded playlist with tracks from four
 * string-array resources and may then save it. SAVE writes the loaded playlist to a file. The
 * result lives in the static loadedPlaylist, which actions share with each other and with callers
 * of the static getter and setter. Status changes after construction go through setStatus, which
 * persists them so the static checks can read them from any context. Each outcome is sent as a
 * default-category broadcast, and a CANCEL intent sets flags on the main thread that the worker
 * checks between steps.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a playlist from storage, or expands the loaded playlist and optionally saves it, in the background.
 * Sends broadcasts when a playlist has been loaded, expanded or saved, or when an operation failed or was cancelled.
 */
public class Audio241921_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load and each save, and marked CANCELLED from the main thread by a CANCEL
	 * intent or by onDestroy.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so later intents handled by the same
	 * instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * Shared by all instances. LOAD and EXPAND replace it, while EXPAND and SAVE read it as their
	 * input.
	 */
	private static Playlist loadedPlaylist;

	public Audio241921_PlaylistManager()
	{
		super("Audio241921_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns a playlist only when it loads and is fresh. Otherwise it returns null with status
	 * STALE, NOT_FOUND or ERROR_LOADING, or leaves the status unchanged if the loader reports
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Store current time to compare with the time recorded in the loaded file.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Check loaded file is not stale.
					long age = now - loader.timestamp;
					// A maxAgeMillis of 0 or less turns the check off. Example: with a max of
					// 86400000 and a timestamp 90000000 ms before now, age is 90000000, which
					// exceeds the max, so the result is STALE. A timestamp later than now gives a
					// negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// Must come before the IOException catch because it is a subclass; otherwise a
				// missing file would be reported as ERROR_LOADING.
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

	/**
	 * Reads the value that setStatus writes to the same preferences file, and gives UNKNOWN if
	 * nothing was stored yet. valueOf throws IllegalArgumentException if the stored text is not a
	 * PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager", MODE_PRIVATE);

		if ((prefs != null) && (prefs.contains("STATUS")))
		{
			myStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return myStatus;
	}

	/**
	 * Replaces the playlist that the next EXPAND or SAVE will read.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING is set before the loader is replaced, so an onDestroy in between already sees
			// SAVING and leaves this save running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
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

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Write status to persistent storage in case we are killed and restarted later.
		SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The current status name is sent as the reason, so callers set the status first. The filename
	 * and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcast.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcast);
	}

	/**
	 * Uses the persisted status.
	 * @return Whether a PlaylistManager is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Uses the persisted status.
	 * @return Whether a PlaylistManager is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Uses the persisted status.
	 * @return Whether a PlaylistManager is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A running save is not interrupted.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}

		// The expander is cancelled whatever the status is, unlike the loader above.
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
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

			if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.action.LOAD".equals(action))
			{
				// Persisted before reading starts, so isLoadingOrExpanding reports true while the
				// file loads.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");

				// Without the extra, the maximum age is 86400000 ms. Passing 0 or less disables
				// the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes priority over the result. The flag, a cancelled loader,
					// or a cancelled expander left by an earlier EXPAND all turn even a loaded
					// playlist into CANCELLED_LOADING.
					if (!(cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced before the broadcast goes out,
								// so receivers calling getLoadedPlaylist get the new one.
								loadedPlaylist = playlist;
								broadcast.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcast);
							}
						}
						else
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcast);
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
					// A null or empty filename skips loading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// The static field is read once, so a setLoadedPlaylist call during expansion does
				// not change the input.
				final Playlist inPlaylist = loadedPlaylist;
				Playlist outPlaylist = null;
				String outPlaylistId = null;

				if (inPlaylist != null)
				{
					// Error broadcasts below carry this id, so they name the input even when no
					// output was built.
					outPlaylistId = inPlaylist.id;
					// Resource ids of the string arrays used to expand the playlist.
					int filesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so save can be true; savePlaylist
					// then reports ERROR_SAVING.
					boolean save = ((!"".equals(filename)) && (intent.getBooleanExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

					// A cancel that arrived earlier stops the work here, before any resources are
					// read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inPlaylist.id);
						return;
					}
					else if (inPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// The output copies these fields and the id and title from the
								// input, and gets tracks added from the four arrays.
								expander.timestamp = inPlaylist.timestamp;
								expander.author = inPlaylist.author;
								expander.description = inPlaylist.description;
								expander.version = inPlaylist.version;

								outPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Checked again after building, because a cancel can arrive while the arrays
					// are read or tracks are added. A cancel discards the built playlist.
					if (cancelled || (expander != null) && (expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, outPlaylistId);
					}
					else if (outPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (outPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = outPlaylist;
							broadcast.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID", outPlaylist.id);
							sendBroadcast(broadcast);
						}
						// Saving comes after the EXPANDED broadcast, so receivers get
						// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (save)
						{
							savePlaylist(outPlaylist, filename);
						}
					}
					else
					{
						// Reached when no playlist was built, for example when getResources
						// returned null or build returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, outPlaylistId);
					}
				}
				else
				{
					// No playlist was loaded, so outPlaylistId is still null and the broadcast
					// carries no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, outPlaylistId);
				}
			}
			else if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Takes whatever the latest LOAD, EXPAND or setLoadedPlaylist left behind. If that
				// is null, savePlaylist reports ERROR_SAVING.
				final Playlist inPlaylist = loadedPlaylist;
				String inFilename = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");

				savePlaylist(inPlaylist, inFilename);
			}
			else if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.action.CANCEL".equals(action)) // Cancelling is handled in onStartCommand().
			{
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) // Runs on the main thread, so a cancel takes effect while onHandleIntent() is busy.
	{
		if ((intent != null) && ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.action.CANCEL".equals(intent.getAction())))
		{
			// The flags are set before stopSelf so the worker sees the cancel after its current
			// step.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by IntentService, so it later reaches the empty CANCEL
		// branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
