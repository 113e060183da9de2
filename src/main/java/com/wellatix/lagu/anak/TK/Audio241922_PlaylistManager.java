/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a stored playlist file, EXPAND
 * builds a full playlist from the current one plus string-array resources, and SAVE writes the
 * current playlist to a file. Each outcome is reported as a broadcast with the default category.
 * Progress goes through updateStatus into private shared preferences, so the static helpers such
 * as readStatus and isLoading can query it without a service instance. The result is kept in a
 * static field, so EXPAND and SAVE act on whatever the last successful LOAD, EXPAND or
 * setCurrentPlaylist left there. CANCEL is handled in onStartCommand on the main thread, where it
 * sets a flag and cancels the loader or expander in use.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio241922_PlaylistManager extends IntentService {
    /**
     * Actions are matched with equals, so senders must use these exact strings; the broadcasts
     * below are what receivers must filter on.
     */
    private static final String ACTION_CANCEL = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.action.EXPAND";

    private static final String ACTION_LOAD = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.action.LOAD";

    private static final String ACTION_SAVE = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.action.SAVE";

    private static final String BROADCAST_ERROR = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.ERROR";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, so they cannot be built
     * from the action prefix and must be copied as written.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_FILENAME = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME";

    private static final String EXTRA_FILES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS";

    private static final String EXTRA_TITLES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String PREF_NAME = "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; it is written on the worker thread.
     */
    private static Playlist currentPlaylist;

    /**
     * These three fields are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader storage;

    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status written; broadcasts report this value, not the persisted
     * one.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio241922_PlaylistManager() {
        super("Audio241922_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is cancelled, failed, stale, missing or unreadable. On cancel the
     * status is left as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new loader per call, stored in the field so a CANCEL arriving during load can mark
        // this exact loader as cancelled.
        this.storage = new Playlist.PlaylistLoader();

        if (this.storage != null) {
            try {
                // The clock is read before loading so the age is measured against the moment the
                // request was handled.
                long instant = System.currentTimeMillis();
                this.storage.load(this, filename);
                boolean isLoadCancelled = this.storage.isCancelled() || this.storage.hasFailed();

                if (!isLoadCancelled) {
                    long playlistAge = instant - this.storage.timestamp;
                    // Staleness check is skipped when maxAgeMillisecs is zero or negative.
                    // Example: max age 86400000 and a file stamped 90000000 ms ago gives age
                    // 90000000, which is stale; a timestamp in the future gives a negative age and
                    // is also stale.
                    boolean isPlaylistStale = (maxAgeMillisecs > 0L) && ((playlistAge < 0L) || (playlistAge > maxAgeMillisecs));

                    if (isPlaylistStale) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        // If readPlaylist throws, the catch below sets ERROR_LOADING and FRESH is
                        // never written.
                        playlist = this.storage.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.storage.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fileNotFound) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the last job even after the service has gone; a
     * process killed mid-job leaves LOADING, EXPANDING or SAVING stored until the next update.
     * Enum.valueOf throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename skips to ERROR_SAVING plus an error
        // broadcast, which carries the filename only if it is non-null.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Held in the field while status is SAVING, which onDestroy checks so it does not
            // cancel this save.
            this.storage = new Playlist.PlaylistLoader(playlist);

            if (this.storage != null) {
                try {
                    this.storage.save(this, filename);
                    // SAVED is stored before the broadcast so a receiver calling readStatus sees
                    // the finished state.
                    updateStatus(PlaylistStatus.SAVED);
                    Intent playlistSaved = new Intent();
                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(playlistSaved);
                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
            return;
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows;
     * every call therefore does a disk write on the calling thread.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Takes its status from the field, so callers must call updateStatus before this, as every
     * call site does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, this.status.name());

        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorBroadcast);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, so a caller waiting on isLoading also waits through
     * expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is cancelled only when not saving, leaving a save in progress to finish; a
        // running or pending expander is cancelled either way.
        if ((this.status != PlaylistStatus.SAVING) && (this.storage != null) && ((this.storage.isRunning()) || (this.storage.isPending()))) {
            this.storage.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Playlist playlist;
            Intent playlistLoaded;
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename check, so a bad request passes through
                // LOADING before ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 86400000 ms is 24 × 60 × 60 × 1000, one day; a sender can pass 0
                // to accept any age.
                long extraMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, extraMaxAge);
                    // The expander field can still hold the expander from an earlier EXPAND on
                    // this instance, so its cancelled state also counts as a cancelled load.
                    final boolean cancelledLoad = this.cancelled || ((this.storage != null) && (this.storage.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled()));
                    if (cancelledLoad) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistLoaded.putExtra(EXTRA_STATUS, this.status.name());
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistLoaded);
                    } else if (playlist != null) {
                        playlistLoaded = new Intent();
                        playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success and before the
                        // broadcast, so receivers calling getCurrentPlaylist get the new one.
                        currentPlaylist = playlist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(playlistLoaded);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist loadedPlaylist = currentPlaylist;
                String playlistId = null;
                if (loadedPlaylist != null) {
                    playlistId = loadedPlaylist.id;

                    // All four ids must be supplied: the default 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A missing filename still requests saving; saving then reports the error.
                    boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    playlist = null;
                    // Checking the flag before building avoids reading resources once a cancel has
                    // already arrived.
                    boolean isCancelled = this.cancelled;

                    if (isCancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title, takes
                            // its other metadata, then adds tracks from the four resource arrays;
                            // build produces the new playlist.
                            this.expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] names = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.description = loadedPlaylist.description;
                                this.expander.author = loadedPlaylist.author;
                                this.expander.category = loadedPlaylist.category;
                                this.expander.artwork = loadedPlaylist.artwork;

                                playlist = this.expander.addTracks(files, names, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked again after building, so a cancel that arrives mid-build discards
                    // the result even if one was built.
                    boolean cancelledExpand = this.cancelled || (this.expander != null) && (this.expander.isCancelled());
                    if (cancelledExpand) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent playlistExpanded = new Intent();
                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so receivers of the expanded broadcast read the
                            // expanded playlist.
                            currentPlaylist = playlist;
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(playlistExpanded);
                        }
                        // Saving runs after the expanded broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then either PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so the error broadcast
                    // carries neither filename nor id.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist writes SAVING again or replaces it with ERROR_SAVING when the
                // playlist or filename is unusable.
                updateStatus(PlaylistStatus.SAVING);
                playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL reaches a
        // job already running on the worker. The flag is never reset, so this instance treats
        // every later job as cancelled.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.storage != null) {
                this.storage.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
