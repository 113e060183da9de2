/*
 * Runs playlist jobs in the background: loading a saved playlist file, expanding the cached
 * playlist into tracks from string-array resources, saving it, and cancelling whatever is running.
 * Each request arrives as an Intent with one of the ACTION_* values, and the outcome goes back to
 * the app as a broadcast carrying EXTRA_FILENAME, EXTRA_STATUS or EXTRA_LOADED_PLAYLIST_ID. The
 * last status is written to SharedPreferences so other components can poll it through readStatus
 * and the is* helpers. The static currentPlaylist is shared state: load and expand write it, and
 * expand and save read it, so an expand or save needs an earlier successful load or expand.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Work intents run one at a time on the IntentService worker thread, while onStartCommand runs on
 * the main thread first, so a cancel can reach a job that is already running.
 */
public class Audio241926_PlaylistManager extends IntentService {

	public Audio241926_PlaylistManager() {
		super("Audio241926_PlaylistManager");
	}

	public static final String ACTION_LOAD = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.action.CANCEL";

	public static final String ACTION_PLAYLIST_LOADED = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_ERROR = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_STATUS = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCS_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TYPES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_LOADED_PLAYLIST_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MS = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private static Playlist currentPlaylist;
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; the stored text must be a PlaylistStatus
	 * constant name, since Enum.valueOf throws IllegalArgumentException on any other text.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrap) {
		 PlaylistStatus status = PlaylistStatus.UNKNOWN;
		 SharedPreferences prefs = ctxWrap.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		 if (prefs != null && prefs.contains(PREFS_STATUS)) {
			 String statusText = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			 status = PlaylistStatus.valueOf(statusText);
		 }
		 return status;
	}
	
	/**
	 * In-memory cache of the most recent loaded or expanded playlist; it is static so callers
	 * outside the service can read it, and it is not written to disk.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoading(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here and as loading in isLoading, so both report busy while
	 * an expand is running.
	 */
	static boolean isSaving(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist only when the file was read, not cancelled and not too old, and in
	 * every other case returns null with the reason left in status for the caller's broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The clock is read before load, so the file's age is measured from when loading
				// started.
				long timeNow = System.currentTimeMillis();
				playlistStore.load(this, filename);
				// On a cancelled read, the status stays LOADING and the playlist stays null.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long fileAge = timeNow - playlistStore.timestamp;
					// A maxAgeMs of zero or less turns off the age check. A negative age, where
					// timestamp is later than now, counts as stale. With the default of 86,400,000
					// ms, a file saved 25 hours ago is STALE and gives no playlist.
					if (maxAgeMs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMs)) {
						playlist = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
						setStatus(PlaylistStatus.STALE);
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
 				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast, and no
	 * file is touched.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
		// The field is reassigned so onStartCommand and onDestroy reach the loader that is writing
		// now.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
                // notify that the playlist was saved
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
			}
		}
	}
	
	/**
	 * Updates the in-memory status that broadcastError and onDestroy read, then persists it;
	 * commit writes synchronously, so the new value is stored before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
	        	editor.putString(PREFS_STATUS, status.name());
                editor.commit();
	        }
		}
	}

	/**
	 * The broadcast reports whatever status is current, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// we may have these if we were partially successful
		if (fileName != null)
			intent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			intent.putExtra(EXTRA_LOADED_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared in this class.
     */
    private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistBuilder;
	
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A loader is not cancelled while status is SAVING, so a write in progress is not cut off; the
     * expander is cancelled in any case.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isRunning() || playlistStore.isPending()))
    		playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
        	playlistBuilder.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // check for a max age, default to one day
                long maxAgeMs = DateUtils.DAY_IN_MILLIS;
                // A value of zero or less turns off the age check in loadPlaylist; for example,
                // 3,600,000 accepts only files saved within the last hour.
                if (intent.hasExtra(EXTRA_MAX_AGE_MS))
                	maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MS, maxAgeMs);
                // if no filename, then fail
                if (fileName == null || "".equals(fileName)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(fileName, null);
                } else {
                	// The cancellation test comes before the result check, so a cancelled load
                	// always reports CANCELLED_LOADING even if a playlist came back.
                	Playlist playlist = loadPlaylist(fileName, maxAgeMs);
                	// report a cancellation instead of the result if loading was cancelled
                	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                    	// add Playlist to the cache
                    	if (playlist != null) {
			                Intent notifyIntent = new Intent();
			                notifyIntent.setAction(ACTION_PLAYLIST_LOADED);
			                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                Audio241926_PlaylistManager.setCurrentPlaylist(playlist);
			                notifyIntent.putExtra(EXTRA_FILENAME, fileName);
			                sendBroadcast(notifyIntent);
                    	}
                    } else {
                        // Here status holds the reason for the missing playlist set in
                        // loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING.
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(EXTRA_STATUS, status.name());
                        notifyIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(notifyIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	Playlist playlist = null;
            	setStatus(PlaylistStatus.EXPANDING);
                // The cached playlist is read once into a local, so a later change to the cache
                // does not affect this job.
                final Playlist playlistTemplate = currentPlaylist;
                if (playlistTemplate != null) {
                    // The id is kept apart from the built playlist, so the error broadcasts below
                    // can still name it when building fails.
                    final String playlistId = playlistTemplate.id;
                	// Each of the four extras must name a string-array resource; a missing one
                	// reads as 0, which getStringArray rejects by throwing
                	// Resources.NotFoundException.
                	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
                	final int typesResId = intent.getIntExtra(EXTRA_TYPES_RES_ID, 0);
                	final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename still gives true here when the flag is set, because
                	// "".equals(null) is false; savePlaylist then ends with ERROR_SAVING and an
                	// error broadcast.
                	final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistTemplate.id);
                        return;
                    } else if (playlistTemplate != null) {
                    	Resources res = getResources();
                    	if (res != null) {
                    		// The expander starts from the template's id and title, and the lines
                    		// below copy its summary, description, author and artwork before the
                    		// tracks are added.
                    		playlistBuilder = new Playlist.PlaylistExpander(playlistTemplate.id, playlistTemplate.title);
                    		if (playlistBuilder != null) {
                    			String[] files = res.getStringArray(filesResId);
                    			String[] titles = res.getStringArray(titlesResId);
                    			String[] descs = res.getStringArray(descsResId);
                    			String[] types = res.getStringArray(typesResId);
                    			playlistBuilder.summary = playlistTemplate.summary;
                    			playlistBuilder.description = playlistTemplate.description;
                    			playlistBuilder.author = playlistTemplate.author;
                    			playlistBuilder.artwork = playlistTemplate.artwork;
                    			playlist = playlistBuilder.addTracks(files, titles, descs, types).build();
                    		}
                    	}
                    }
                    // The cancel flag is checked again after building, because a cancel can arrive
                    // on the main thread while the tracks are being added.
                    if (cancelled || playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else {
                    	setStatus(PlaylistStatus.EXPANDED);
                        // add playlist to the cache
                        if (playlist != null) {
	                        Intent notifyIntent = new Intent();
	        				notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        Audio241926_PlaylistManager.setCurrentPlaylist(playlist);
	                        notifyIntent.putExtra(EXTRA_LOADED_PLAYLIST_ID, playlist.id);
	        				sendBroadcast(notifyIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so listeners first see
                        // EXPANDED and then a SAVED or error broadcast, and the stored status ends
                        // as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        	savePlaylist(playlist, fileName);
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                // Saves whatever is cached; with no cached playlist, savePlaylist ends with
                // ERROR_SAVING.
                final Playlist playlistTemplate = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistTemplate, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
    			cancelled = true;
                if (playlistStore != null)
                	playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
    			if (playlistBuilder != null)
    				playlistBuilder.cancel();
            	stopSelf();
            }
        }
        
        // The super call still queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
	}
	
}
