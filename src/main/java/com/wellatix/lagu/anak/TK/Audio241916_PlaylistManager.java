/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a new playlist from the current one plus string-array resources, and SAVE writes
 * the current playlist to a file. The single static current playlist links these steps, because
 * LOAD and EXPAND replace it and EXPAND and SAVE read it. Progress goes into both an in-memory
 * field and SharedPreferences, so other components can poll it through the static is* helpers, and
 * each outcome is also sent as a broadcast. A CANCEL intent is handled early in onStartCommand on
 * the main thread, and it flags the loader or expander that the worker thread is using.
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

public class Audio241916_PlaylistManager extends IntentService {
    /**
     * In-memory copy of the last status written by writeStatus; onDestroy and broadcastError read
     * this copy rather than the stored preference.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader used by the current load or save. It is volatile because onStartCommand and onDestroy
     * reach it from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand and never reset, so once set it holds for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; holds the last playlist that was loaded or
     * expanded.
     */
    private static Playlist currentPlaylist;
    
    public Audio241916_PlaylistManager() {
        super("Audio241916_PlaylistManager");
    }

    /**
     * Reads the status that writeStatus stored under "STATUS"; when no status has been stored yet
     * the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        prefs = contextWrapper.getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a caller that checks
     * either helper waits while an expand runs.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio241916_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio241916_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio241916_PlaylistManager.readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
        currentPlaylist = newCurrentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /* Cancel any running operation, but let a save in progress finish. */
        if (Audio241916_PlaylistManager.this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning()) ) {
            // Marks the loader cancelled by setting its state field directly; the loader is
            // expected to see that state and stop.
            this.playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning()) ) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Sets the in-memory field first so that a broadcastError call right after this one reports
     * the new status. commit() writes synchronously, so readStatus in another component sees the
     * value as soon as this returns.
     */
    private void writeStatus(PlaylistStatus aStatus) {
        Audio241916_PlaylistManager.this.status = aStatus;
        SharedPreferences prefs;
        prefs = this.getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager", Context.MODE_PRIVATE); 
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor;
            prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", aStatus.name());
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * A save goes ahead only with a non-null playlist and a non-empty file name. Success
     * broadcasts PLAYLIST_SAVED and returns early, and every other path falls through to
     * ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String actualFileName) {
            if (playlistToSave != null && actualFileName != null && !"".equals(actualFileName)) {
                this.writeStatus(PlaylistStatus.SAVING);
                Audio241916_PlaylistManager.this.playlistStore = new Playlist.PlaylistLoader(playlistToSave);
                if (Audio241916_PlaylistManager.this.playlistStore != null) {
                    try {
                        this.playlistStore.save(this,actualFileName);
                        this.writeStatus(PlaylistStatus.SAVED);
                        Intent playlistSavedIntent = new Intent();
                        playlistSavedIntent.setAction("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistSavedIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", actualFileName);
                        this.sendBroadcast(playlistSavedIntent);
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
        }
        this.writeStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(actualFileName, null);
    }
    /**
     * Returns null when the load was cancelled, failed, is stale, was not found or hit an
     * IOException. A cancelled load that throws nothing leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeInMillis) {
        Playlist result = null;
        Audio241916_PlaylistManager.this.playlistStore = new Playlist.PlaylistLoader();
        if (Audio241916_PlaylistManager.this.playlistStore != null) {
            try {
                // The time is taken before the load, so the age is measured from when this load
                // began, not from when it finished.
                long currentTime = System.currentTimeMillis(); 
                this.playlistStore.load(this,filename);
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long ageInMillis = currentTime - this.playlistStore.timestamp;
                    // A max age of zero or less turns the check off. Example: with the default
                    // 86400000 ms (one day) and a stored timestamp 90000000 ms before currentTime,
                    // the age is 90000000 > 86400000, so the status is STALE and null is returned;
                    // a timestamp later than currentTime gives a negative age and is also stale.
                    if (maxPlaylistAgeInMillis > 0 && (ageInMillis < 0 || ageInMillis > maxPlaylistAgeInMillis)) {
                        this.writeStatus(PlaylistStatus.STALE);
                    } else {
                        result = this.playlistStore.readPlaylist(this);
                        this.writeStatus(PlaylistStatus.FRESH);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                this.writeStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.writeStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(result);
    }

    /**
     * The STATUS extra comes from the in-memory status, so callers write the failing status before
     * calling this; the file name and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String actualFileName, String playlistID) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", this.status.name());
        if (actualFileName != null) {
            playlistErrorIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",actualFileName);
        }
        if (playlistID != null) {
            playlistErrorIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID",playlistID);
        }
        this.sendBroadcast(playlistErrorIntent);
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.action.LOAD".equals(action)) {
                this.writeStatus(PlaylistStatus.LOADING);
                final String actualFileName = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                // Default maximum age is 86400000 ms, which is 24 hours.
                final long maxPlaylistAge = intent.getLongExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                if (actualFileName == null || "".equals(actualFileName)) {
                    /* Need a filename parameter to load */
                    this.writeStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(actualFileName, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(actualFileName, maxPlaylistAge);
                    
                    // Cancellation is checked after the load returns, so a cancelled load reports
                    // CANCELLED_LOADING even if loadPlaylist wrote no status.
                    if (this.cancelled || (Audio241916_PlaylistManager.this.playlistStore != null && Audio241916_PlaylistManager.this.playlistStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        /* Cancelled while loading */
                        this.writeStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(actualFileName, null);
                    } else if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast goes out, so
                            // receivers can fetch it with getCurrentPlaylist.
                            Audio241916_PlaylistManager.currentPlaylist = loadedPlaylist;
                            playlistLoadedIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", actualFileName);
                            this.sendBroadcast(playlistLoadedIntent);
                        }
                    } else {
                        Intent playlistErrorIntent = new Intent();
                        playlistErrorIntent.setAction("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is the one loadPlaylist wrote, so receivers can
                        // tell STALE from NOT_FOUND or ERROR_LOADING.
                        playlistErrorIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", Audio241916_PlaylistManager.this.status.name());
                        playlistErrorIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", actualFileName);
                        this.sendBroadcast(playlistErrorIntent);
                    }
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.action.EXPAND".equals(action)) {
                this.writeStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // EXPAND works on the static current playlist, so a LOAD or setCurrentPlaylist has
                // to supply it first; when it is null the job ends in ERROR_EXPANDING.
                final Playlist playlistToExpand = Audio241916_PlaylistManager.getCurrentPlaylist();
                String playlistID = null;

                if (playlistToExpand != null) {
                    // Going to expand it
                    playlistID = playlistToExpand.id;
                    int sourcesStringArrayID = 0;
                    int titlesStringArrayID = 0;
                    int descriptionsStringArrayID = 0;
                    int mediaTypesStringArrayID = 0;
                    String destFileName = "";
                    boolean saveExpandedPlaylist = false;
                    sourcesStringArrayID = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesStringArrayID = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsStringArrayID = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    mediaTypesStringArrayID = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    destFileName = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                    // A null destFileName still passes the non-empty test, since "".equals(null)
                    // is false. With the flag true, savePlaylist then rejects the null name and
                    // reports ERROR_SAVING.
                    saveExpandedPlaylist = (!"".equals(destFileName) && 
                        (intent.getBooleanExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)==true) );
                    
                    // A cancel that arrived before the expander is built ends the job here, before
                    // any resources are read.
                    if (this.cancelled) {
                        /* Cancelled before expanding. */
                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) { 
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander takes the playlist's id, title and metadata, so the
                            // expanded playlist keeps them.
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.title);
                            if (this.expander != null) {
                                // The four resource ids name string arrays, and addTracks takes
                                // them in this order: sources, titles, descriptions, media types.
                                final String[] sources = resources.getStringArray(sourcesStringArrayID);
                                final String[] titles = resources.getStringArray(titlesStringArrayID);
                                final String[] descriptions = resources.getStringArray(descriptionsStringArrayID);
                                final String[] mediaTypes = resources.getStringArray(mediaTypesStringArrayID);

                                this.expander.title = playlistToExpand.title;
                                this.expander.author = playlistToExpand.author;
                                this.expander.description = playlistToExpand.description;
                                this.expander.artwork = playlistToExpand.artwork;

                                expandedPlaylist = this.expander.addTracks(sources,titles,descriptions,mediaTypes).build();
                            }
                        }
                    }
                    
                    // This second check catches a cancel that arrived while addTracks or build was
                    // running.
                    if ( this.cancelled || this.expander != null && this.expander.isCancelled()) {
                        this.writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null,playlistID);
                    } else if (expandedPlaylist != null) {
                        this.writeStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a later SAVE
                            // writes the expanded version.
                            Audio241916_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID",expandedPlaylist.id);
                            this.sendBroadcast(playlistExpandedIntent);
                        }
                        // The save runs after the EXPANDED broadcast on the same worker thread, so
                        // the status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            this.savePlaylist(expandedPlaylist,destFileName);
                        }
                    } else {
                        this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null,playlistID);
                    }
                } else {
                    /* Can't expand a null playlist */
                    this.writeStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null,null);
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.action.SAVE".equals(action)) {
                this.writeStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current when this job runs, not when the intent was
                // sent; a null playlist leads to ERROR_SAVING.
                final Playlist playlistToSave = Audio241916_PlaylistManager.currentPlaylist;
                final String actualFileName = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlistToSave,actualFileName);
            } else if ("com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a CANCEL can flag
        // the job the worker thread is running now. The CANCEL intent is still passed to super and
        // queued, and onHandleIntent does nothing with it.
        if (intent != null && "com.wellatix.lagu.anak.TK.Audio241916.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
            this.cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf lets onDestroy run once the queue is empty, and onDestroy cancels the
            // loader or expander again unless a save is in progress.
            this.stopSelf();
        }

        return (super.onStartCommand(intent, flags, startId));
    }
}
