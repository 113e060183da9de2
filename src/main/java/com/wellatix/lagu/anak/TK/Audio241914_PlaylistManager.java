/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast in the default category. The playlist being worked on
 * lives in a static field, so other components read it through getCurrentPlaylist and later
 * requests build on it: EXPAND and SAVE both use whatever the last successful LOAD or EXPAND
 * stored. Each step records a PlaylistStatus both in a field and in private SharedPreferences, and
 * the static is* queries read the persisted copy. CANCEL is acted on in onStartCommand on the main
 * thread, so it can reach a loader or expander that the worker thread is still running.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio241914_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives one service instance. It is replaced only after a successful load or
     * expand, and a SAVE request writes whatever it holds at that moment.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These three are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status, used for the STATUS extra of broadcasts; setStatus keeps
     * it and the persisted value equal.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Gives UNKNOWN when the key is absent; otherwise it parses the stored enum name, e.g. a
     * stored "SAVED" gives SAVED.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expand may end by saving to a file.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Audio241914_PlaylistManager() {
        super("Audio241914_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write is not marked cancelled, while a
        // pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING
                && loader != null && (loader.isPending() || loader.isRunning()) ) {
            loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent joins the worker queue, so CANCEL takes
        // effect during an earlier request rather than after it. The flag is never cleared, so any
        // later LOAD or EXPAND handled by this instance ends as cancelled.
        if (intent != null) {
            String action = intent.getAction();

            if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                // one day by default
                final long maxAgeMillis =
                        intent.getLongExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);

                // A null filename sends the error broadcast without a FILENAME extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets the status itself, to FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING, and returns null for every outcome but FRESH.
                final Playlist loadedPlaylist =
                        loadPlaylist(filename, maxAgeMillis);

                // A set cancel flag, a cancelled loader, or a cancelled expander all end the
                // load as CANCELLED_LOADING, with no loaded or not-loaded broadcast.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // On success the status stays FRESH. On failure the NOT_LOADED broadcast carries
                // the status that loadPlaylist set.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent result = new Intent();
                        result.setAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = loadedPlaylist;
                        result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(result);
                    }
                } else {
                    Intent result = new Intent();
                    result.setAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", status.name());
                    result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(result);
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the stored playlist, so a LOAD must have succeeded, or
                // setCurrentPlaylist been called, beforehand.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // The id is taken now so that the error broadcasts sent after expander work still
                // carry it.
                final String playlistId = basePlaylist.id;

                // A missing resource-id extra gives 0, which is not a valid resource id, so
                // getStringArray would throw Resources.NotFoundException. Callers must pass all
                // four.
                final int filesResId =
                        intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId =
                        intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId =
                        intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId =
                        intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra(
                        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                // This is true only when the flag extra is set and the filename is not the empty
                // string. A null filename passes this check, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    expandedPlaylist = null;
                    return;
                } else if (basePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The new expander is stored in the field before its work starts, so a
                        // CANCEL on the main thread can reach it.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);
                        if (expander != null) {
                            // All four arrays are read before any track is added, and they are
                            // handed to addTracks together.
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypeStrings =
                                    res.getStringArray(trackTypesResId);
                            // Timestamp, version and title come from the base playlist, and the
                            // expander's checksum is set from its source field.
                            expander.timestamp = basePlaylist.timestamp;
                            expander.version = basePlaylist.version;
                            expander.title = basePlaylist.title;
                            expander.checksum = basePlaylist.source;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, trackTypeStrings).build();
                        }
                    }
                }

                // Checked again after build, because expander.cancel() may have been called from
                // the main thread while addTracks was running.
                if (cancelled || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is set before the broadcast. An optional save afterwards moves the
                    // status on to SAVING, then to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent result = new Intent();
                        result.setAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        sendBroadcast(result);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the stored playlist; if none is stored, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // The loader is stored in the field so that onStartCommand and onDestroy can cancel it.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Age is measured from the request time, taken before the load. Example: with the
                // one-day default of 86400000 ms and a file stamped 25 hours earlier, age is
                // 90000000, which is over the limit, so the status is STALE and null is returned.
                // A timestamp in the future, where age is below 0, is also STALE, and a
                // maxAgeMillis of 0 or less turns the check off.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled or failed, playlist stays null; a cancel leaves the
                // status set by the caller unchanged.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAgeMillis > 0
                            && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only once it is known to be fresh.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // Each rejected precondition and each IOException falls through to ERROR_SAVING and an
        // error broadcast; only a successful save returns early.
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field now wraps the playlist to save, and the status is SAVING, so
            // onDestroy will not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(result);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns the new
     * value. This blocks the calling thread, which is the worker thread on every path shown.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences preferences =
                getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager",
                        MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS holds the status at the moment of the call. FILENAME and PLAYLIST_ID are added only
     * when non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                filename);
        }
        if (playlistId != null) {
            error.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(error);
    }
}
