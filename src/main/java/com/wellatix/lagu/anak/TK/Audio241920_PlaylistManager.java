/*
 * A background service that loads a playlist from a file, expands the current playlist with tracks
 * taken from string-array resources, or saves it, handling one queued intent at a time on its
 * worker thread. onHandleIntent dispatches on the intent action: loadPlaylist and savePlaylist
 * drive a Playlist.PlaylistLoader, and expansion uses a Playlist.PlaylistExpander. Progress is
 * kept both in a volatile field and in a private SharedPreferences file, so the static helpers can
 * read it from any context. Results go out as broadcasts whose actions start with BROADCAST_BASE.
 * The static currentPlaylist is shared by all of these: load and expand replace it on success, and
 * expand and save read it, so a load or setCurrentPlaylist has to come first.
 */
package com.wellatix.lagu.anak.TK;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio241920_PlaylistManager extends IntentService {

  /**
   * Shared across the process and replaced only by a successful load, a successful expand or
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  static Playlist getCurrentPlaylist() {
    return Audio241920_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio241920_PlaylistManager.currentPlaylist = playlist;
  }

  static final String BROADCAST_BASE = "com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.";
  static final String ACTION_BASE = "com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.action.";
  
  public static final String EXTRA_STATUS = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_PLAYLIST_ID = "com.wellatix.lagu.anak.TK.PlaylistManager.extra.PLAYLIST_ID";
  
  static final String PLAYLIST_PREFS_FILE = "com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager";
  static final String KEY_STATUS = "STATUS";
  
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving, since an expand builds a new
   * playlist and may save it afterwards.
   */
  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works from any context. It
   * returns UNKNOWN when no status was ever stored, and valueOf throws IllegalArgumentException if
   * the stored string names no PlaylistStatus constant.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_FILE, MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains(KEY_STATUS)) {
        status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * The copy of the status held by this instance; every broadcast that carries EXTRA_STATUS reads
   * it, and it starts as UNKNOWN.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Sets the field first and then writes with commit, which is synchronous, so a getStatus call
   * made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_PREFS_FILE, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(KEY_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * These fields are volatile because onStartCommand runs on the main thread while onHandleIntent
   * runs on the worker thread, and a cancel request passes between them through these fields.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Once a cancel intent sets this flag, it is never cleared for this instance, so later loads and
   * expands handled by the same instance report cancellation.
   */
  private volatile boolean cancelled;

  public Audio241920_PlaylistManager() {
    super("Audio241920_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // A cancel is acted on here, before it is queued, because onHandleIntent would only reach it
      // after the current work finished. It sets the flag, marks any loader and expander as
      // cancelled, and stops the service.
      if (ACTION_CANCEL.equals(intent.getAction())) {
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
    // The cancel intent is still passed on and queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A missing or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          final Playlist loaded = loadPlaylist(filename, maxAgeMilliseconds);
          // Cancellation is checked before the result, so a playlist that was loaded just before a
          // cancel is discarded and reported as CANCELLED_LOADING.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loaded == null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.BROADCAST_BASE + "PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
          } else {
            if (loaded != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.BROADCAST_BASE + "PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // This is assigned before sending, so a receiver that calls getCurrentPlaylist gets
              // the new playlist; the status stays FRESH from loadPlaylist.
              currentPlaylist = loaded;
              broadcastIntent.putExtra(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.EXTRA_FILENAME, filename);
              sendBroadcast(broadcastIntent);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // A snapshot of the shared playlist, whose id is kept so that error broadcasts can name
        // it.
        final Playlist startingPlaylist = currentPlaylist;
        if (startingPlaylist != null) {
          final String startingPlaylistId = startingPlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this empty-string check. savePlaylist then rejects it and
          // reports ERROR_SAVING after the EXPANDED broadcast.
          final boolean shouldSave = !"".equals(saveFilename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded = null;
          // A cancel that arrived before this intent was handled ends the expand before any
          // resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, startingPlaylist.id);
            return;
          } else {
            Resources r = getResources();
            if (r != null) {
              // The expander is kept in the field so that onStartCommand and onDestroy can cancel
              // it. The new playlist takes its id, title, description, category, author and
              // version from the starting one, and gets tracks added from the four arrays.
              expander = (new Playlist.PlaylistExpander(startingPlaylist.id, startingPlaylist.title));
              if (expander != null) {
                final String[] files = r.getStringArray(filesResId);
                final String[] titles = r.getStringArray(titlesResId);
                final String[] descriptions = r.getStringArray(descriptionsResId);
                final String[] trackTypes = r.getStringArray(trackTypesResId);
                expander.description = startingPlaylist.description;
                expander.category = startingPlaylist.category;
                expander.author = startingPlaylist.author;
                expander.version = startingPlaylist.version;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation wins over a result, so a cancel during addTracks or build discards the
          // expanded playlist.
          if (cancelled || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, startingPlaylistId);
          } else if (expanded == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, startingPlaylistId);
          } else {
            // EXPANDED is set before the broadcast. If shouldSave is true, savePlaylist then moves
            // the status to SAVING and on to SAVED or ERROR_SAVING, and sends a second broadcast.
            setStatus(PlaylistStatus.EXPANDED);
            if (expanded != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.BROADCAST_BASE + "PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              broadcastIntent.putExtra(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
              sendBroadcast(broadcastIntent);
            }
            if (shouldSave) {
              savePlaylist(expanded, saveFilename);
            }
          }
        } else {
          // There was no current playlist to expand, so the error broadcast carries neither a
          // filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever currentPlaylist holds when this intent is handled; a null playlist or
        // filename ends in ERROR_SAVING.
        savePlaylist(currentPlaylist, saveFilename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns the playlist only when the stored copy is young enough, and otherwise returns null
   * with the reason in the status. Example: with the default limit of 86400000 ms and a timestamp
   * 90000000 ms old, age exceeds the limit and the status becomes STALE. A limit of 0 or less
   * turns the age check off, and a negative age, from a timestamp in the future, also counts as
   * STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    Playlist loaded = null;
    // Stored in the field so that a cancel can reach it while load runs.
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before load, so the age is measured from the moment loading started.
        final long currentTime = System.currentTimeMillis();
        loader.load(this, filename);
        if (!(loader.isCancelled() || loader.hasFailed())) {
          long age = currentTime - loader.timestamp;
          if (maxAgeMilliseconds <= 0 || (age >= 0 && age <= maxAgeMilliseconds)) {
            loaded = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return loaded;
  }

  /**
   * On success this sets SAVED, sends PLAYLIST_SAVED and returns. A null playlist, a null or empty
   * filename, or an IOException ends in ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String saveFilename) {
    if (!(playlist == null || saveFilename == null || "".equals(saveFilename))) {
      setStatus(PlaylistStatus.SAVING);
      // Replacing the loader field means a later cancel marks this save loader rather than an
      // earlier load loader.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, saveFilename);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.BROADCAST_BASE + "PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra( //
            com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.EXTRA_FILENAME, //
            saveFilename);
        sendBroadcast(broadcastIntent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(saveFilename, null);
  }

  @Override
  public void onDestroy() {
    // While the status is SAVING, the loader is left alone so that destroying the service does not
    // cancel a save. Otherwise a pending or running loader is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null) {
        if (loader.isPending() || loader.isRunning()) {
          loader.state = Playlist.PlaylistLoader.StoreState.CANCELLED;
        }
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Each error broadcast carries the current status so that receivers can tell which failure
   * happened; the filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistID) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.BROADCAST_BASE + "ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra( //
        com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.EXTRA_STATUS, //
        status.name());
    if (filename != null) {
      broadcastIntent.putExtra( //
          com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.EXTRA_FILENAME, //
          filename);
    }
    if (playlistID != null) {
      broadcastIntent.putExtra( //
          com.wellatix.lagu.anak.TK.Audio241920_PlaylistManager.EXTRA_PLAYLIST_ID, //
          playlistID);
    }
    sendBroadcast(broadcastIntent);
  }

  // intent actions
  public static final String ACTION_SAVE = ACTION_BASE + "SAVE";
  /**
   * Each action is ACTION_BASE plus a suffix, and onHandleIntent matches them with equals, so
   * senders must use these exact strings.
   */
  public static final String ACTION_LOAD = ACTION_BASE + "LOAD";
  public static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
  public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

}
