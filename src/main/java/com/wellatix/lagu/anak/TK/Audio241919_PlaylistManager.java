package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each result only through broadcasts. The status is also stored in shared preferences so other
 * components can query it with the static helpers.
 */
public class Audio241919_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.wellatix.lagu.anak.TK";

	public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.broadcast.ERROR";

	public static final String ACTION_EXPAND = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = PACKAGE_NAME
			+ ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * The status is kept in this private preferences file under PREF_STATUS, so it outlives this
	 * service instance.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME
			+ ".Audio241919.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * Shared by every instance in the process. It is replaced only by a successful load or
	 * expansion, or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Broadcast the result of loading a playlist; on success update
	 * currentPlaylist.
	 * 
	 * @param status
	 *            The status reported when no playlist was loaded
	 * @param filename
	 *            The file the playlist was loaded from
	 * @param playlist
	 *            The loaded playlist, or null if loading failed
	 */
	private void playlistLoadingComplete(PlaylistStatus status,
			String filename, Playlist playlist) {
		if (playlist != null) {
			// Create an intent to broadcast this event
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before the broadcast so receivers calling getCurrentPlaylist already see the new
			// playlist.
			currentPlaylist = playlist;

			// Include the filename as an extra for this broadcast event
			intent.putExtra(EXTRA_FILENAME, filename);

			sendBroadcast(intent);
		} else {
			// Playlist loading was not successful--notify interested users of
			// the failed operation
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Include the status as an extra
			intent.putExtra(EXTRA_STATUS, status.name());

			// Include the filename as an extra
			intent.putExtra(EXTRA_FILENAME, filename);

			sendBroadcast(intent);
		}
	}

	/**
	 * Load a playlist from the given file. If the playlist being loaded is
	 * older than maxAgeMillisecs, the playlist will not be loaded.
	 * 
	 * @param filename
	 *            The filename to use for playlist loading
	 * @param maxAgeMillisecs
	 *            The maximum age of the playlist file to load
	 * @return The playlist object that was loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		storeTask = new Playlist.PlaylistLoader();
		if (storeTask != null) {
			try {
				// Taken before loading, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				storeTask.load(this, filename);

				// A cancelled loader sets no status here; the caller's LOADING status
				// stays and null is returned.
				if (!storeTask.isCancelled() && !storeTask.hasFailed()) {
					long age = now - storeTask.timestamp;
					// A maxAgeMillisecs of zero or less disables the age check. Otherwise the file
					// must be between 0 and maxAgeMillisecs old. With the default of one day, a
					// file 2 h old is FRESH and one 25 h old is STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					if (maxAgeMillisecs <= 0 || age >= 0
							&& age <= maxAgeMillisecs) {
						playlist = storeTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (storeTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Playlist file not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// Error loading playlist due to other exception
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the status for the current playlist from the shared preferences.
	 * 
	 * @return the status of the current playlist
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// UNKNOWN is returned when no status has ever been stored.
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_STATUS)) {
			// The stored string must be a PlaylistStatus name, as written by setStatus.
			readStatus = PlaylistStatus.valueOf(settings.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return readStatus;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	/**
	 * Any path that does not reach the return after the broadcast ends in ERROR_SAVING and an
	 * error broadcast without a playlist ID.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Check that this was specified correctly
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			storeTask = new Playlist.PlaylistLoader(playlist);
			if (storeTask != null) {
				try {
					storeTask.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					// Create an intent to broadcast this event
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILENAME, filename);

					// Notify any interested users
					sendBroadcast(intent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the status for the current playlist and store it in the shared
	 * preferences.
	 * 
	 * @param status
	 *            The new status for the current playlist
	 */
	private void setStatus(PlaylistStatus status) {
		// Also kept in the field because broadcastError reads it for EXTRA_STATUS.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Send a broadcast event indicating an error has occurred.
	 * 
	 * @param filename
	 * @param playlistID
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the most recent status set, so callers set the error status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	/*
	 * True if playlist is either loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}

	/*
	 * True if playlist is either saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storeTask;

	private volatile Playlist.PlaylistExpander builderTask;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// If the store task is still active and not saving, mark it as
		// cancelled
		if (status != PlaylistStatus.SAVING && storeTask != null
				&& (storeTask.isRunning() || storeTask.isPending())) {
			// The loader also performs saves, so a save in progress is not marked cancelled.
			storeTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		}

		// If the build task is not complete, cancel the expansion task
		if (builderTask != null && (builderTask.isRunning() || builderTask.isPending())) {
			builderTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Playlist management service handler.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before validation so that isLoadingOrExpanding reports true for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);
				// Get action parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist p = loadPlaylist(filename, maxAgeMillisecs);

				// Check whether the task has been cancelled
				if (cancelled
						|| storeTask != null && storeTask.isCancelled()
						|| builderTask != null && builderTask.isCancelled()) {
					// A cancel can arrive from onStartCommand while loadPlaylist blocks, so the
					// flag and both tasks are checked after it returns.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (p != null) {
					playlistLoadingComplete(status, filename, p);
				} else {
					playlistLoadingComplete(status, filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist;
				if (p != null) {
					// Kept before expansion so error broadcasts still name the source playlist.
					String playlistID = p.id;
					// Get action parameters
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename still passes here and
					// then ends in ERROR_SAVING inside savePlaylist.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					Playlist newPlaylist = null;
					// Check whether the task has been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// Create the playlist builder using the
							// minimal playlist as input.
							builderTask = new Playlist.PlaylistExpander(
									p.id, p.title);
							if (builderTask != null) {
								// All four resource IDs must be supplied; the default of 0 is not
								// a valid resource ID.
								String[] files = r.getStringArray(filesResID);
								String[] titles = r.getStringArray(titlesResID);
								String[] descriptions = r.getStringArray(descsResID);
								String[] types = r.getStringArray(typesResID);

								builderTask.description = p.description;
								builderTask.location = p.location;
								builderTask.author = p.author;
								builderTask.artwork = p.artwork;
								newPlaylist = builderTask.addTracks(files, titles,
										descriptions, types).build();
							}
						}
					}

					// Check again whether the task has been cancelled
					if (cancelled || builderTask != null && builderTask.isCancelled()) {
						// A cancel that arrives during the build takes priority over a built
						// playlist.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Create an intent to broadcast this event
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);

						// Replaced before the broadcast so receivers see the expanded playlist.
						currentPlaylist = newPlaylist;

						if (newPlaylist != null) {
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
						}

						sendBroadcast(expandedIntent);

						// Save the playlist if requested
						if (saveAfterExpanding) {
							// The EXPANDED broadcast is sent before saving, so a save failure does
							// not undo the expansion.
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// Nothing has been loaded, so the error carries neither a filename nor a
					// playlist ID.
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Get action parameters
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current; if nothing was loaded this is null and gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/*
	 * Handle "cancel" requests here; they should be able to interrupt the
	 * blocking playlist loading and expansion operations.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// onStartCommand runs on the main thread as soon as the intent arrives, whereas
				// onHandleIntent would only see CANCEL after the blocking request finishes. The
				// flag is never cleared, so it stays set for the rest of this instance.
				this.cancelled = true;

				if (storeTask != null) {
					storeTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				}

				if (builderTask != null) {
					builderTask.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	public Audio241919_PlaylistManager() {
		// Names the worker thread.
		super("Audio241919_PlaylistManager");
	}
}
