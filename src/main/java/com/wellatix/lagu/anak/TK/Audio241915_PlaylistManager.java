/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a broadcast, and the current status is recorded in private shared
 * preferences so other components can query it through the static status helpers. A successful
 * load or expansion is kept in a static field shared with the rest of the app, and expansion
 * builds on whatever that field holds. A cancel intent takes effect in onStartCommand on the
 * calling thread, where it flags and stops work running on the worker thread; when it later
 * reaches onHandleIntent it does nothing.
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
 * Encapsulates a single threaded queue that uses
 * {@link Playlist.PlaylistLoader} to manage playlists.
 */
public class Audio241915_PlaylistManager extends IntentService {
    // ---Constants---
    public static final String BROADCAST_PLAYLIST_LOADED =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.ERROR";
    
    public static final String ACTION_LOAD =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.action.CANCEL";
    
    public static final String EXTRA_FILES_RES_ID =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS =
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    private static final String PREF_NAME =
        "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, which still fits in int arithmetic. It is used
     * when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
    
    // ---Data members---
    private static Playlist loadedPlaylist;
    
    /**
     * Mirrors the status last written to preferences. It is volatile because the worker thread
     * writes it while onDestroy, on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds whichever loader ran last, either for loading or for saving, so cancellation reaches
     * the current job.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. Only this class can
     * set it and nothing here clears it, so it stays true for the rest of this service instance's
     * life.
     */
    private volatile boolean cancelRequested;
    
    /**
     * Creates IntentService.
     */
    public Audio241915_PlaylistManager() {
        super("Audio241915_PlaylistManager");
    }
    
    /**
     * Returns the loaded playlist, if any.
     * 
     * @return the loaded playlist, if any
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Sets playlist to given playlist.
     * 
     * @param playlist a playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Returns true if expanding a playlist; returns false otherwise.
     * 
     * @param ctxt a context
     * 
     * @return true if expanding a playlist; returns false otherwise
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        // Reads the persisted status rather than the instance field, so it works from any
        // component without a reference to the running service.
        PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if loading or expanding a playlist;
     * returns false otherwise.
     * 
     * @param ctxt a context
     * 
     * @return true if loading or expanding a playlist;
     * returns false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns true if saving or expanding a playlist;
     * returns false otherwise.
     * 
     * @param ctxt a context
     * 
     * @return true if saving or expanding a playlist;
     * returns false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        PlaylistStatus status = getStatus(ctxt);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Returns playlist status.
     * 
     * @param ctxt a context
     * 
     * @return playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper ctxt) {
        // Falls back to UNKNOWN when there are no preferences or no stored key, for example before
        // the first request ever ran.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = ctxt.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(PREF_STATUS)) {
                // The round trip works because setStatus stores status.name(), so valueOf gets
                // back a constant name.
                status = PlaylistStatus.valueOf(sp.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Skips the loader during a save, because savePlaylist reuses playlistLoader for the save,
        // and a save in progress should not be marked cancelled on destroy.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) {
                // The loader is cancelled by setting its state field directly, while the expander
                // below uses its cancel method.
                playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (playlistExpander != null &&
           (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // ---load playlist---
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMilliSecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename never reaches the loader and ends as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked before the null test because a cancelled load also returns null.
                    // Without this check a cancel would be reported as not-loaded. The expander
                    // check can also see an expander left over from an earlier expand.
                    if (cancelRequested
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        // A non-null playlist means loadPlaylist found it fresh and set FRESH.
                        if (playlist != null) {
                            if (playlist != null) {
                                // ---send playlist-loaded broadcast---
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so receivers calling
                                // getLoadedPlaylist see the new playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // ---send not-loaded broadcast---
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the reason loadPlaylist recorded, such as STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
                else { // no filename given
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // ---expand playlist---
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once; all later steps use this local, so a concurrent
                // setLoadedPlaylist does not switch playlists mid-expansion.
                Playlist oldPlaylist = loadedPlaylist;
                Playlist newPlaylist = null;
                String oldPlaylistId = null;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // Missing resource ids default to 0, and all four are passed straight to
                    // getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String newPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename forces no save. A null filename keeps the extra's value,
                    // and savePlaylist then rejects the null name with ERROR_SAVING.
                    boolean saveAfterExpanding = (
                        "".equals(newPlaylistFilename) ? false :
                        intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));
                        
                    // An early cancel returns before any resources are read or a new expander is
                    // created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else {
                        if (oldPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander takes the old id and title, and the lines below copy
                                // author, timestamps and version, so the expanded playlist keeps
                                // the old identity.
                                playlistExpander = new Playlist.PlaylistExpander(
                                    oldPlaylist.id, oldPlaylist.title);
                                if (playlistExpander != null) {
                                    String[] media = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(typesResId);
                                    playlistExpander.author = oldPlaylist.author;
                                    playlistExpander.timestamp = oldPlaylist.timestamp;
                                    playlistExpander.created = oldPlaylist.created;
                                    playlistExpander.version = oldPlaylist.version;
                                    newPlaylist = playlistExpander
                                        .addTracks(media, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked again after building, because a cancel can arrive during addTracks
                    // or build. Because && binds tighter than ||, this reads as cancelRequested or
                    // (expander present and cancelled).
                    if (cancelRequested || playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (newPlaylist != null) {
                         // ---send broadcast that playlist has been expanded---
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the static playlist before broadcasting, so receivers get
                            // the expanded one by its id.
                            loadedPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                     // ---save expanded playlist, if requested---
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, and savePlaylist then moves the
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, newPlaylistFilename);
                        }
                    }
                    else { // newPlaylist == null and not cancelled
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                }
                else { // no loaded playlist to expand
                    // With nothing loaded, the error broadcast carries neither a filename nor an
                    // id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // ---save playlist---
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds; a null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                savePlaylist(loadedPlaylist, filename);
            }
            // ---cancel queue---
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs on a single worker thread, and a queued
            // cancel would only run after the job it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping triggers onDestroy, which also cancels any pending loader or expander.
                stopSelf();
            }
        }
        // The super call still queues the intent, which is why onHandleIntent keeps an empty
        // branch for ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns a Playlist object loaded from the filename.
     * 
     * @param filename filename of playlist
     * @param maxAgeMilliSecs maximum age of a playlist in milliseconds
     * 
     * @return a Playlist object loaded from the filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age is measured against when the
                // request started.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled loader that has not failed leaves the status at LOADING;
                // onHandleIntent's cancel check then reports it.
                if (playlistLoader.isCancelled() ||
                    playlistLoader.hasFailed()) {
                    playlist = null;
                    if (playlistLoader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
             // ---don't load stale playlists---
                else {
                    // Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
                    // before now is STALE. A timestamp in the future gives a negative age, which
                    // is also STALE. A limit of 0 or less turns the check off.
                    long age =
                        now - playlistLoader.timestamp;
                    if (maxAgeMilliSecs <= 0 ||
                        (age >= 0 && age <= maxAgeMilliSecs)) {
                        // The playlist body is read only after the age test passes, so stale files
                        // are never parsed.
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay ahead of the IOException catch, since FileNotFoundException
                // is a subclass of IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    /**
     * Saves playlist to filename.
     * 
     * @param playlist a playlist
     * @param filename a filename
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Becomes true only after both the save and the broadcast succeed. A null playlist, a null
        // or empty filename, or an IOException all fall through to ERROR_SAVING.
        boolean okay = false;
        if (playlist != null) {
            if (filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces playlistLoader, so ACTION_CANCEL now targets this saver, while
                // onDestroy leaves it alone because the status is SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if (playlistLoader != null) {
                    try {
                        playlistLoader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcast =
                            new Intent();
                        broadcast.setAction(
                            BROADCAST_PLAYLIST_SAVED);
                        broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                        okay = true;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        if (!okay) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Stores playlist status.
     * 
     * @param status a playlist status
     */
    private void setStatus(PlaylistStatus status) {
        // The field and the preference are updated together. commit writes synchronously, so the
        // status is persisted before this returns.
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Broadcasts error broadcast.
     * 
     * @param filename filename
     * @param playlistId playlist ID
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field, so the broadcast carries the error or cancel status set just before the
        // call.
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(error);
    }
}
