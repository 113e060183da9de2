/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued LOAD, EXPAND
 * or SAVE intent at a time. Progress is written as a status name to private SharedPreferences, so
 * the static getStatus helpers can read it from other components. Outcomes go out as broadcasts. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then
 * read, so EXPAND needs a prior successful LOAD or setCurrentPlaylist. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging the instance and cancelling whichever store or
 * expander is in use.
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

public class Audio241923_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because the worker thread writes them and onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader store;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status;

    /**
     * This field is shared across the process. It is replaced only by a successful LOAD or EXPAND,
     * or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the last status persisted by setStatus. It returns UNKNOWN when the key has never been
     * written.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving also counts it as saving, because an
        // expand can end with a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio241923_PlaylistManager() {
        super("Audio241923_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While this instance is saving, its store is not marked cancelled, so a save in progress
        // is allowed to finish. A pending expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The queued intents run one after another on the worker thread, so a CANCEL that went
            // through onHandleIntent would wait behind the job it is meant to stop. For that
            // reason it is handled here instead.
            if ("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and it later reaches the empty branch
        // in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFile = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                // When no max age is supplied, the default is 86400000 ms, which is 24 hours.
                final long maxAge = intent.getLongExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename sets ERROR_LOADING and broadcasts an error carrying
                // that null or empty name.
                if (playlistFile == null || "".equals(playlistFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(playlistFile, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFile, maxAge);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(playlistFile, null);
                    } else if (playlist == null) {
                        Intent i = new Intent();
                        i.setAction("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", playlistFile);
                        sendBroadcast(i);
                    } else if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // After success the status stays FRESH, as set by loadPlaylist.
                        currentPlaylist = playlist;
                        i.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", playlistFile);
                        sendBroadcast(i);
                    }
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean shouldBeSaved = false;
                Playlist playlist = null;
                // A snapshot of the static field is taken, so a later change to currentPlaylist
                // does not affect this expansion.
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String oldPlaylistId = oldPlaylist.id;
                    int trackFilesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", 0);
                    int trackTitlesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionsResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so shouldBeSaved can be true with no name.
                    // In that case savePlaylist reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        shouldBeSaved = intent.getBooleanExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before the build starts returns without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // The new playlist keeps the old id and title. Author, info,
                            // annotation and artwork are copied from the old playlist below, and
                            // the tracks come from the four resource string arrays.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] trackFiles = r.getStringArray(trackFilesResId);
                                String[] trackTitles = r.getStringArray(trackTitlesResId);
                                String[] trackDescriptions = r.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.author = oldPlaylist.author;
                                expander.info = oldPlaylist.info;
                                expander.annotation = oldPlaylist.annotation;
                                expander.artwork = oldPlaylist.artwork;
                                playlist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked again after the build, so a cancel during expansion
                    // wins over a built playlist.
                    if (cancelled || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        // EXPANDED is set before the broadcast. A requested save then moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            i.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(i);
                        }
                        if (shouldBeSaved) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist validates its arguments, so a null currentPlaylist or a missing
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME"));
            } else if ("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.action.CANCEL".equals(action)) {
                // no-op, handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String uri, long maxAge) {
        Playlist result = null;
        // The new loader is assigned to the field so that CANCEL and onDestroy can mark it
        // cancelled while load runs.
        store = new Playlist.PlaylistLoader();
        if (store != null) {
            try {
                // The time is taken before load, so time spent loading does not count toward the
                // age.
                long now = System.currentTimeMillis();
                store.load(this, uri);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms before now, the
                    // age is 90000000, so the result is STALE and the playlist is not read. A
                    // negative age, from a timestamp after now, is also stale. A maxAge of 0 or
                    // less turns the check off.
                    long age = (now - store.timestamp);
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(Playlist playlist, String uri) {
        // A null playlist, or a null or empty uri, skips the save and reports ERROR_SAVING.
        if (playlist != null && uri != null && !"".equals(uri)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces store with a saving loader. Because status is SAVING, onDestroy leaves
            // it alone, but CANCEL still marks it cancelled.
            store = new Playlist.PlaylistLoader(playlist);
            if (store != null) {
                try {
                    store.save(this, uri);
                    setStatus(PlaylistStatus.SAVED);
                    Intent i = new Intent();
                    i.setAction("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", uri);
                    sendBroadcast(i);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(uri, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(uri, null);
        }
    }

    /**
     * The status is kept both in the field, for this instance and broadcasts, and in
     * SharedPreferences, for the static getters. commit writes synchronously, so a reader sees the
     * new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell the cause apart, for
     * example NOT_FOUND, CANCELLED_EXPANDING or ERROR_SAVING. Filename and playlist id are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            i.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(i);
    }
}
