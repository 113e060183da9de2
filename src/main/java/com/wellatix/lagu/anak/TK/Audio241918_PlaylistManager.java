/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread. Each phase is recorded as a PlaylistStatus, both in a field and in a private
 * SharedPreferences entry "STATUS", so other components can poll it through readStatus and the
 * is... helpers. Outcomes are reported by broadcasts whose actions are INTENT_SELECTOR plus
 * "broadcast." and a suffix, all in the default category. The loaded or expanded playlist goes
 * into the static currentPlaylist, which expansion and saving read, so a load or
 * setCurrentPlaylist must come first. Cancel requests are caught in onStartCommand on the calling
 * thread, so they reach a handler that is already running.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio241918_PlaylistManager extends IntentService {
	/**
	 * Prefix shared by every action and broadcast name, so receivers must match full strings such
	 * as this prefix followed by "broadcast.ERROR".
	 */
	private static final String INTENT_SELECTOR = "com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.";

	public static final String ACTION_LOAD_PLAYLIST = INTENT_SELECTOR
			+ "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = INTENT_SELECTOR
			+ "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = INTENT_SELECTOR
			+ "action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_ACTION = INTENT_SELECTOR
			+ "action.CANCEL";

	/**
	 * Written on the worker thread and read from onDestroy and onStartCommand on the main thread,
	 * hence volatile; onDestroy uses it to spare a running save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true in the code shown, so once a cancel arrives, later requests handled by
	 * this same service instance end in cancelled states.
	 */
	private volatile boolean cancelRequested = false;

	/**
	 * Static, so the playlist survives this service stopping once its queue is empty and is shared
	 * with whatever calls getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio241918_PlaylistManager() {
		super("Audio241918_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the stored playlist only when it is fresh; otherwise it returns null and leaves the
	 * reason in status. The clock is read before load, so the age counts from the start of the
	 * request. With the default one-day limit, a playlist stored 2 hours earlier is FRESH, one
	 * stored 25 hours earlier is STALE, and a timestamp in the future gives a negative age, which
	 * is also STALE. A cancelled load that did not fail sets no status here.
	 */
	private Playlist loadPlaylist(String file, long expireTimeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, file);
				if (!(loader.isCancelled() || loader.hasFailed())) {

					// a non-positive max age accepts the stored playlist regardless of its age
					long modifiedAge = currentTimeMillis - loader.timestamp;
					if (expireTimeMillis <= 0
							|| (modifiedAge >= 0 && modifiedAge <= expireTimeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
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

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.LOADING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return readStatus == PlaylistStatus.SAVING
				|| readStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the same preferences file that setStatus writes and falls back to UNKNOWN when nothing
	 * has been stored yet; valueOf throws if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			String status = PlaylistStatus.UNKNOWN.name();
			if (prefs.contains("STATUS")) {
				status = prefs.getString("STATUS", status);
				readStatus = PlaylistStatus.valueOf(status);
			}
		}

		return readStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is still pending or running is cancelled unless a save is in progress, so
		// a save is not cut short; a running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted before anything else so that isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				String file = intent
						.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
				// The default 86400000 ms equals 24 hours.
				long expireTimeMillis = intent
						.getLongExtra(
								"com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000);
				Playlist playlist = null;
				Intent broadcastIntent;

				if (file != null && !"".equals(file)) {
					playlist = loadPlaylist(file, expireTimeMillis);
					// Cancellation is checked only after load returns, because the cancel flag and
					// the loader state are set from another thread while load runs.
					if (!cancelRequested
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(INTENT_SELECTOR
										+ "broadcast.PLAYLIST_LOADED");
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before sending so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;

								broadcastIntent
										.putExtra(
												"com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
												file);
								sendBroadcast(broadcastIntent);
							}
						} else {
							// Reached for STALE, NOT_FOUND or ERROR_LOADING; the status extra
							// tells receivers which one.
							broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_SELECTOR
									+ "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent
									.putExtra(
											"com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS",
											status.name());
							broadcastIntent
									.putExtra(
											"com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
											file);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(file, null);
					}
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(file, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion builds on whatever playlist is current; when none is set, the request
				// ends in ERROR_EXPANDING with neither a file name nor an id in the broadcast.
				Playlist expandFrom = currentPlaylist;
				boolean expandCurrent = false;
				String playlistId = null;
				Playlist newPlaylist = null;
				if (expandFrom != null) {
					playlistId = expandFrom.id;
					// These ids go straight to getStringArray, so the intent must carry ids of
					// existing string-array resources.
					int filesResId = intent
							.getIntExtra(
									"com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID",
									0);
					int titlesResId = intent
							.getIntExtra(
									"com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID",
									0);
					int descrResId = intent
							.getIntExtra(
									"com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
									0);
					int trackTypesResResId = intent
							.getIntExtra(
									"com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
									0);
					String filename = intent
							.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
					// A null file name passes this test, so saving after expansion can then be
					// requested with a null path, which savePlaylist turns into ERROR_SAVING.
					if (!"".equals(filename)) {
						expandCurrent = intent
								.getBooleanExtra(
										"com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false);
					}

					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandFrom.id);
						return;
					} else {
						if (expandFrom != null) {
							Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										expandFrom.id,
										expandFrom.title);
								if (expander != null) {
									String[] files = resources
											.getStringArray(filesResId);
									String [] titles = resources
											.getStringArray(titlesResId);
									String[] descriptions = resources
											.getStringArray(descrResId);
									String [] types =  resources
											.getStringArray(trackTypesResResId);

									// Metadata is copied from the source so the expanded playlist
									// keeps its timestamp, description, title and version.
									expander.timestamp = expandFrom.timestamp;
									expander.description = expandFrom.description;
									expander.title = expandFrom.title;
									expander.version = expandFrom.version;
									// The four arrays are passed together, in parallel.
									newPlaylist = expander.addTracks(files, titles, descriptions, types).build();
								}
							}
						}
					}
					
					// A cancel arriving through onStartCommand during addTracks wins over any
					// result.
					if (cancelRequested || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(INTENT_SELECTOR
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent
									.putExtra(
											"com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID",
											newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers get that first
						// and then either PLAYLIST_SAVED or ERROR.
						if (expandCurrent) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME"));
			} else if (ACTION_CANCEL_PLAYLIST_ACTION.equals(action)) {

			}
		}
	}

	/**
	 * On success it returns early after broadcasting. A null playlist, a null or empty path, or an
	 * IOException each fall through to ERROR_SAVING and an error broadcast carrying destPath. The
	 * loader field is replaced so that cancel and onDestroy act on this save.
	 */
	private void savePlaylist(Playlist playlist, String destPath) {
		IOException ex = null;

		if (playlist != null && destPath != null && !"".equals(destPath)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, destPath);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(INTENT_SELECTOR
							+ "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent
							.putExtra(
									"com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
									destPath);
					sendBroadcast(broadcastIntent);

					return;
				} catch (IOException e) {
					ex = e;
				}
			}
		}

		if (ex != null) {
			ex.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(destPath, null);
	}

	/**
	 * commit writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the one set just before this call; the file name and id extras are added
	 * only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(INTENT_SELECTOR + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(
				"com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			broadcastIntent
					.putExtra(
							"com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
							filename);
		if (playlistId != null)
			broadcastIntent
					.putExtra(
							"com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID",
							playlistId);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_ACTION.equals(action)) {
				cancelRequested = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
