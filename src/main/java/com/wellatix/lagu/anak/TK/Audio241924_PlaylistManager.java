/*
 * Background service that loads, expands and saves one shared playlist, handling LOAD, EXPAND and
 * SAVE intents one at a time on its worker thread. CANCEL is caught earlier, in onStartCommand on
 * the main thread: it sets a flag and cancels the active loader or expander, and the worker checks
 * for this after each long step. Results live in the static currentPlaylist, which other
 * components read through getCurrentPlaylist. Every status change is committed to shared
 * preferences, so getStatus and the is* helpers work without a bound service. Each outcome is sent
 * as a broadcast in CATEGORY_DEFAULT, with errors going out as a single ERROR action carrying the
 * status name.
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

// Loads, expands and saves the current Playlist in the background and reports
// each outcome through a broadcast Intent.
public class Audio241924_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance and is shared with callers. It stays null until
     * a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read these fields on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, so it always points at the most recent store operation,
     * which cancellation and onDestroy act on.
     */
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistExpander expandTask;
    /**
     * Set only by CANCEL and never cleared on this instance, so any LOAD or EXPAND that this
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;


    public Audio241924_PlaylistManager()
    {
        super("Audio241924_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

    }

    /**
     * onStartCommand runs before the intent is queued. Handling CANCEL here lets it reach a task
     * that is busy in onHandleIntent, which would otherwise see the CANCEL only after the current
     * intent finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // check for task's cancellation request
        if (intent != null)
        {
            if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.action.CANCEL".equals(intent.getAction()))
            {
                cancelled = true;

                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;

                if (expandTask != null)
                    expandTask.cancel();

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass and later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onDestroy()
    {
        // a running save is left to finish
        if (status != PlaylistStatus.SAVING)
        {
            if (loadTask != null)
            {
                if (loadTask.isPending() || loadTask.isRunning())
                    loadTask.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, unlike the loader.
        if (expandTask != null)
        {
            if (expandTask.isRunning() || expandTask.isPending())
                expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Actions are matched by exact string, so a null intent or an unknown action has no
            // effect.
            final String action = intent.getAction();

            if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // a cancel request may have arrived while the cache file was being read
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent result = new Intent();

                            result.setAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);

                            // The shared playlist is replaced before the broadcast, so receivers
                            // that call getCurrentPlaylist see the new one. Status stays FRESH
                            // here.
                            Audio241924_PlaylistManager.setCurrentPlaylist(playlist);

                            sendBroadcast(result);
                        }
                    }
                    // nothing was loaded, so we leave currentPlaylist as-is
                    else
                    {
                        Intent result = new Intent();

                        result.setAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or FRESH when readPlaylist returned null.
                        result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);

                        sendBroadcast(result);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;

                if (playlist != null)
                {
                    // Each missing resource id defaults to 0, which getStringArray cannot resolve,
                    // so callers must send all four ids.
                    final int allFilesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int allTitlesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int allDescrResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int allTrackTypesResId = intent.getIntExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String cacheFilename = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(cacheFilename) && intent.getBooleanExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Resources resources = null;
                    String[] allFilesArray = null, allTitlesArray = null, allDescrArray = null, allTrackTypesArray = null;
                    Playlist expandedPlaylist = null;

                    // skip the expansion if a cancel request has already arrived
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null && (resources = getResources()) != null)
                    {
                        // The expander starts from the current playlist's id and title. addTracks
                        // receives the files, titles, descriptions and track types arrays in that
                        // order, and build returns the expanded playlist.
                        expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                        if (expandTask != null)
                        {
                            allFilesArray = resources.getStringArray(allFilesResId);
                            allTitlesArray = resources.getStringArray(allTitlesResId);
                            allDescrArray = resources.getStringArray(allDescrResId);
                            allTrackTypesArray = resources.getStringArray(allTrackTypesResId);

                            // The expander only receives id and title, so the metadata is
                            // copied across for the expanded version to keep.
                            expandTask.created = playlist.created;
                            expandTask.title = playlist.title;
                            expandTask.description = playlist.description;
                            expandTask.timestamp = playlist.timestamp;

                            expandedPlaylist = expandTask.addTracks(allFilesArray, allTitlesArray, allDescrArray, allTrackTypesArray).build();
                        }
                    }

                    // A CANCEL may arrive on the main thread while addTracks is running, so
                    // cancellation is checked again before the result is published.
                    if (cancelled || expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // EXPANDED is recorded first. If a save follows, savePlaylist moves the
                        // status on to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        playlist = expandedPlaylist;

                        if (playlist != null)
                        {
                            Intent result = new Intent();

                            result.setAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            Audio241924_PlaylistManager.setCurrentPlaylist(playlist);

                            sendBroadcast(result);
                        }

                        if (saveAfterExpanding)
                        {
                            // A failed save broadcasts ERROR, but the expanded playlist stays
                            // current because it was already set above.
                            savePlaylist(playlist, cacheFilename);
                        }
                    }
                    // the current playlist is left as-is and an error is broadcast
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor a playlist id.
                    broadcastError(null, null);
                }
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME");

                // Saves whatever is current, which may be null if nothing was loaded, and that
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.action.CANCEL".equals(action))
            {
                // already done in onStartCommand
            }
        }
    }


    /**
     * Called both for SAVE and after EXPAND. It sets SAVING itself because the EXPAND path arrives
     * here with status EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            setStatus(PlaylistStatus.SAVING);
            // Storing the saver in loadTask matters here: while status is SAVING, onDestroy leaves
            // it running instead of marking it cancelled.
            loadTask = new Playlist.PlaylistLoader(playlist);

            if (loadTask != null)
            {
                try
                {
                    loadTask.save(this, filename);

                    // SAVED is set only after save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);

                    Intent result = new Intent();

                    result.setAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(result);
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


    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;

        // A new loader is created for each load and kept in the field, so CANCEL and onDestroy can
        // mark it CANCELLED.
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null)
        {
            try
            {
                // determine if the file exists and whether it's in a valid format before reading it
                long utcFileTimestamp = System.currentTimeMillis();
                // The current time is taken before load runs, so the file's age is measured from
                // the start of the load.
                loadTask.load(this, filename);

                // read only if the loader was neither cancelled nor failed
                if (!loadTask.isCancelled() && !loadTask.hasFailed())
                {
                    // check if the file is older than we want it to be
                    long fileAgeMillisecs = utcFileTimestamp - loadTask.timestamp;

                    // For example, with maxAge 86,400,000 and a file written 3 hours ago, the age
                    // is 10,800,000, which is in range, so the file is read. A maxAge of 0 or less
                    // turns the check off. A timestamp in the future gives a negative age and
                    // counts as STALE.
                    if (maxAgeMillisecs <= 0 || (fileAgeMillisecs >= 0 && fileAgeMillisecs <= maxAgeMillisecs))
                    {
                        playlist = loadTask.readPlaylist(this);
                        // FRESH is set even when readPlaylist returns null.
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (loadTask.hasFailed())
                {
                    // A loader that was cancelled but did not fail changes no status here.
                    // onHandleIntent then detects the cancellation through isCancelled.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to map to NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // The result is null in every case except a fresh read that returned a playlist.
        return playlist;
    }


    // keeps the status in memory and persists it in the shared preferences
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        // commit writes synchronously, so the status is stored before any broadcast that follows,
        // and other components calling getStatus see it.
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }


    private void broadcastError(String filename, String playlistId)
    {
        // The STATUS extra uses the current status, which is why every caller calls setStatus
        // before broadcastError.
        Intent result = new Intent();

        result.setAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
            result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            result.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(result);
    }


    static PlaylistStatus getStatus(ContextWrapper context)
    {
        // Returns UNKNOWN when nothing has been stored yet. Stored values come only from setStatus
        // through name(), so valueOf can match them.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // Expanding counts as loading too.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);

        // EXPANDING is also reported as saving, since an expansion can end with a save.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    static Playlist getCurrentPlaylist()
    {
        // Reads the static field shared by all instances of the service.
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
