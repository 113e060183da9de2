/*
 * A background IntentService that loads, saves and expands one shared playlist, handling one
 * queued request at a time and reporting each outcome by broadcast. Loading reads a file through
 * PlaylistLoader and rejects it if it is too old. Expanding builds a new playlist from the loaded
 * one plus four string-array resources, and can save it afterwards. Saving writes the loaded
 * playlist to a file. Each phase is kept in the volatile status field and in private
 * SharedPreferences, so the static helpers can report it without a service instance. The loaded
 * playlist sits in a static field shared with callers, and CANCEL is caught in onStartCommand
 * before it reaches the queue.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio241925_PlaylistManager extends IntentService {

    /**
     * Actions read by onHandleIntent; CANCEL is acted on in onStartCommand, and onHandleIntent
     * does nothing with it.
     */
    public static final String ACTION_LOAD =
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE=
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND=
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL=
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts, all sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus the
     * filename or playlist id when one is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED=
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED=
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED=
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED=
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR=
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.ERROR";

    /**
     * Name of the private SharedPreferences file that holds PREF_STATUS.
     */
    public static final String PREFERENCES =
            "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager";

    public static final String EXTRA_FILENAME =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_TITLES_RES_ID =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Long value in milliseconds; zero or below turns the age check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID";

    public static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the IntentService worker thread, and both sides read and write these fields.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and read by the worker after each long step.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist outlives this service instance; SAVE and EXPAND both start from it,
     * and LOAD and EXPAND replace it.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public Audio241925_PlaylistManager() {
        super("Audio241925_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when there are no preferences or no stored key; otherwise it parses the enum
     * name written by updateStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper c) {
        PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the field first, so a following broadcastError reports this status; commit writes
     * synchronously, so readStatus sees the new value at once.
     */
    private void updateStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, s.name());
                editor.commit();
            }
        }

    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, and the status field records
     * which. Example: with the default max age of 86,400,000 ms and a stored timestamp two days
     * old, timediff is 172,800,000, so the status becomes STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time the load takes does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader leaves the status at LOADING; onHandleIntent then turns it
                // into CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timediff = now - loader.timestamp;
                    if (max_age_milliseconds > 0 && (timediff < 0 || timediff > max_age_milliseconds)) {
                        //a negative timediff means the stored time lies in the future
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                } else if (loader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
     * error broadcast; only a successful save sends SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !filename.equals("")) {
            updateStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                updateStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Skips the error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reports whatever status is current, so callers must call updateStatus before this.
     */
    private void broadcastError(String filename, String playlist_id) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is writing out a finished playlist is left alone; cancellation only flips
        // its state flag.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            //only cancel if this is not saving the completed playlist
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000*60*60*24 = 86,400,000 ms, one day.
                final long max_age = intent.getLongExtra(EXTRA_MAX_AGE, 1000*60*60*24);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, max_age);
                // Checked after the load returns, so a cancel wins even over a successfully read
                // playlist, which is then not published.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // NOT_LOADED carries the status so receivers can tell stale, missing and failed
                // loads apart.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast goes out, so receivers calling
                        // getLoadedPlaylist get the new playlist.
                        setLoadedPlaylist(playlist);
                        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast_intent);
                    }
                } else {
                    Intent broadcast_intent = new Intent();
                    broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast_intent.putExtra(EXTRA_STATUS, status.name());
                    broadcast_intent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast_intent);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; with no loaded playlist it reports
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);

                savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a loaded base playlist; without one the error broadcast carries
                // neither a filename nor an id.
                Playlist base_playlist = getLoadedPlaylist();
                String playlist_id = null;
                if (base_playlist != null) {
                    playlist_id = base_playlist.id;
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final int files_res_id, titles_res_id, desc_res_id, types_res_id;
                // All four extras must hold valid string-array ids, because getStringArray is
                // called on each of them.
                files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                desc_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the flag is true and the filename is not empty; a null filename
                // passes this test, but savePlaylist then reports ERROR_SAVING.
                final boolean save_playlist_after_expanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, base_playlist.id);
                    return;
                } else if (base_playlist != null) { //we have a basic playlist and did not cancel this operation in the meanwhile
                    Resources r = getResources();
                    if (r != null) {
                        // The expander keeps the base id, title, description, created, author and
                        // artwork, and takes its tracks from the four parallel resource arrays.
                        expander = new Playlist.PlaylistExpander(base_playlist.id, base_playlist.title);
                        if (expander != null) {
                            final String[] files, titles, descriptions, track_types;
                            files = r.getStringArray(files_res_id);
                            titles = r.getStringArray(titles_res_id);
                            descriptions = r.getStringArray(desc_res_id);
                            track_types = r.getStringArray(types_res_id);
                            expander.description = base_playlist.description;
                            expander.created = base_playlist.created;
                            expander.author = base_playlist.author;
                            expander.artwork = base_playlist.artwork;
                            playlist = expander.addTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                }

                // Cancellation is checked again after building, because a CANCEL can arrive while
                // the tracks are being added.
                if (cancelled || expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist_id);
                } else if (playlist != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one before the broadcast, and
                        // it is this playlist that is saved below.
                        setLoadedPlaylist(playlist);
                        broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast_intent);
                    }

                    // Receivers therefore get EXPANDED first, then SAVED or ERROR.
                    if (save_playlist_after_expanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist_id);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, so the flags reach the work
        // already in progress rather than waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
