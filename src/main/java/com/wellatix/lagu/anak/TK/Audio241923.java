/*
 * Shows a list of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls, and sends those commands to a bound AudioService through intents and direct calls. The
 * track list is either built at once from resource arrays or loaded and expanded in the background
 * by Audio241923_PlaylistManager. That manager's broadcasts replace the playlist field, sync it
 * with the service and refresh the RecyclerView. A second bound AudioCacheService handles
 * downloads, and its broadcasts start a CacheStateUpdater that reconciles each track's cache
 * state. Service bindings and the four broadcast receivers are set up in onStart and released in
 * onStop, and per-track context menus set ringtones after permission checks, share text or open a
 * metadata dialog.
 */
package com.wellatix.lagu.anak.TK;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.wellatix.lagu.anak.TK.AudioService.PlaybackState;
import com.wellatix.lagu.anak.TK.CacheItem.CacheState;
import com.wellatix.lagu.anak.TK.Playlist.AdvanceMode;
import com.wellatix.lagu.anak.TK.Playlist.ExpandMode;
import com.wellatix.lagu.anak.TK.Playlist.RepeatMode;
import com.wellatix.lagu.anak.TK.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons, the adapter's row click
 * listener and the builder of each row's context menu. All three interfaces route back into
 * playTrackAt, onCreateTrackMenu and onContextItemSelected in this class.
 */
public class Audio241923 extends AndromoActivity implements View.OnClickListener,
    AudioListAdapter.AudioItemClickListener, AudioListAdapter.TrackMenuListener {

  // Instance members

  private static boolean initialFlag = true;
  /**
   * Set up in onCreate with a LinearLayoutManager. The manager's first fully visible position is
   * saved as listIndex by saveListState and scrolled back to in refreshList.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 means the app name resource is not yet resolved; onCreate fills it once from DeviceInfo,
   * and share text falls back to the app name it selects when a track gives no text.
   */
  int appNameResId = -1;
  /**
   * Scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it from the
   * live view, and onPrepareDialog reapplies it after the description is set, so a recreation
   * keeps the reading position; new info resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings hold the text of dialog 2. showTrackInfo fills them, onPrepareDialog
   * shows each optional one with its heading and rule only when it is non-empty, and all are saved
   * and restored across recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched for dialog 3; non-null means a lookup is pending. It is
   * saved as GettingTrackInfo, and when onCreate finds it restored the expandable playlist is
   * loaded with a max age of 0.
   */
  AudioItem trackInfoItem;
  /**
   * Compared with a live track's URI by isNewBadHtml; a URI equal to it skips the stream lookup
   * and gets empty info. It is kept across recreation under the key LastBad7Html, and volatile
   * makes writes visible to other threads.
   */
  volatile String lastBadHtml;
  /**
   * Static, so one helper is shared by every instance of this activity; isParentReachable asks it
   * whether the material parent can be reached.
   */
  private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
  /**
   * Set when a non-configuration instance is retained and cleared again in onPause.
   */
  private boolean retainingInstance;
  /**
   * True when the playlist is expandable; onCreateOptionsMenu then keeps the refresh item and
   * otherwise removes it. Saved as NeedRefreshAction so the menu matches after recreation.
   */
  private boolean needRefreshAction;
  /**
   * When true, the next service connection or list refresh starts playback and then clears it.
   * onCreate sets it to false, so only code that sets it later makes it act.
   */
  private boolean awaitingPlaylistLoad;
  /**
   * Ringtone-type code (1 ringtone, 2 notification, 3 alarm) and playlist index held while a
   * permission prompt or the settings screen is open. -1 in both means nothing is pending; every
   * answer path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * The activity's own track list. It is replaced on every load or expand broadcast, can be handed
   * to the service as its playlist, and can in turn be replaced by the service's matching list
   * when the connection arrives.
   */
  private Playlist playlist;
  /**
   * Overwritten from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * Created once by showToast and then only given new text, so a later message replaces the one on
   * screen instead of queueing another toast.
   */
  private Toast toast = null;
  /**
   * Null until the options menu is built, and null again when the refresh item is removed;
   * expandRefreshAction and collapseRefreshAction act on it only when it exists.
   */
  private MenuItem refreshMenuItem;
  /**
   * The same object as cacheService while the cache is bound; it is passed to the adapter on each
   * cache broadcast and cleared on disconnect.
   */
  private CacheLoader cacheMonitor;
  /**
   * Whether the track resources need expanding through the playlist manager. It decides between
   * loading JSON and building from resources in onCreate, and whether onStop saves and onRestart
   * reloads.
   */
  private boolean playlistExpandable;
  /**
   * Records a request to expand the refresh action made before refreshMenuItem existed.
   * onCreateOptionsMenu acts on it, it is saved as StartProgressWhenActionReady, and both expand
   * and collapse clear it.
   */
  private boolean progressWhenReady;
  /**
   * Defaults until applyToolbarTheme replaces them. The accent colours the play, pause, previous
   * and next buttons, the title and both time texts, and active indicators; the tint colours
   * inactive shuffle and repeat indicators.
   */
  private int accentColor = 0xdfffffff;
  private int tintColor = 0xdfffffff;
  /**
   * Background colour of the music control bar, set from onToolbarSwatchReady when it is not -1.
   */
  private int toolbarColor;
  /**
   * Marks a bindService call whose connection may not have arrived yet. onStart checks it to avoid
   * binding twice, and onStop uses it to decide whether to unbind.
   */
  private boolean serviceBindRequested = false;
  /**
   * These view references are looked up lazily on first use. onStop clears the title view and seek
   * bar so they are looked up again, and playTrackAt clears the title view so updateSeekBar
   * fetches the new title from the service.
   */
  private TextView trackTitleView;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Last text given to setTrackTitle, saved as StatusText so the title survives recreation. The
   * stop handling compares it with the no_track string to decide whether to blank the title.
   */
  private String statusText;

  /**
   * All five are true as declared. Each gates one context menu entry or the toolbar share button,
   * and the ringtone entry also needs hasPhone to be true.
   */
  private boolean ringtoneMenuEnabled = true;
  private boolean notificationMenuEnabled = true;
  private boolean alarmMenuEnabled = true;
  private boolean shareMenuEnabled = true;
  private boolean shareButtonEnabled = true;

  // Transient UI state

  boolean showingTrackInfo;
  /**
   * Flipped on each blink tick. When it was true the current time view is shown, and when false it
   * is hidden, so successive ticks alternate the two.
   */
  private boolean blinkOn = false;
  /**
   * Created during construction, so it uses the activity thread's looper; runnables posted by
   * showTrackInfo and the track info fallbacks run there.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation read in onCreate.
   */
  private int lastRotation = -1;

  /**
   * Inflated in onCreateDialog for dialog 2 and filled on each showing in onPrepareDialog;
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Metadata task currently loading track info. It is cancelled when the progress dialog is
   * cancelled or the activity is destroyed, and showTrackInfo clears it once results arrive.
   */
  TrackInfoTask trackInfoLoaderTask;

  // Service connections

  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is cast to ServiceBinder and the service is taken from its service reference;
      // the cast assumes the bound service returns that binder type.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      updateSeekBar();
      // A service that is already paused starts the blinking of the current time at once, just as
      // a later Paused broadcast would.
      if (audioService.getPlaybackState() == PlaybackState.Paused) {
        if (blinkRunner != null) {
          blinkRunner.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist track = audioService.getPlaylist();
        // An empty service gets this playlist without autoplay. A service list that matches
        // replaces the activity's own, so both share one object, and the adapter is pointed at it.
        // A different non-empty service list is left untouched.
        if (track == null || track.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        } else if (playlist.matches(track)) {
          playlist = track;
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(track);
          }
        }
        // A pending load start plays track 0 once the service exists and then clears the flag, so
        // it happens only one time.
        if (awaitingPlaylistLoad) {
          int startTrack = 0;
          playTrackAt(startTrack);
          awaitingPlaylistLoad = false;
        }
      }
      // The indicators are redrawn from the stored modes now that the service reference is set.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference until onDestroy sets
      // it to null.
      serviceBound = false;
    }
  };
  private boolean serviceBound = false;
  private AudioService audioService;

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
      cacheMonitor = cacheService;
      cacheBound = true;
      // Selects this activity's cache file by name before any cache request is made through the
      // bound service.
      cacheService.switchCache("Audio241923_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheMonitor = null;
    }
  };
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;
  /**
   * Each tick toggles the current time view. It is started for a paused state and stopped for
   * Preparing, Playing, Stopped and in onStop; each stop also sets the view visible so it is never
   * left hidden.
   */
  private BlinkController blinkRunner = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });
  /**
   * Each receiver is created and registered in onStart only while its field is null, and
   * unregistered and nulled in onStop, so a null field means that receiver is not registered.
   */
  private AudioServiceReceiver serviceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * At most one CacheStateUpdater runs at a time: a new one starts only when none exists or the
   * last has finished, and onStop cancels it.
   */
  private CacheStateUpdater cacheTask;

  // Handlers and callbacks

  private Runnable seekRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // -1 means the service has no position; the time then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekRunnable, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds share text as title and then a bracket of artist, album and year, keeping only the
   * parts present. For example, title T with artist A and year Y gives "T (A, Y)", and title T
   * with only album B gives "T (B)". The URL follows after a space when isRemote() is true.
   * Without a title, the URL alone is used, or "".
   */
  private String describeItem(AudioItem item) {
    String description = "";
    if (item != null) {
      description = item.title;
      if (description != null && description.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          description += " (";
          if (hasArtist) {
            description += artist;
            if (hasAlbum) {
              description += ", " + album;
            }
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasAlbum) {
            description += album;
            if (hasYear) {
              description += ", " + year;
            }
          } else if (hasYear) {
            description += year;
          }
          description += ")";
        }
        // The URI is appended only for remote items, so a local track shares just its title part,
        // while a remote one adds its URI after a space.
        if (item.isRemote()) {
          if (description.length() > 0) {
            description += " ";
          }
          description += item.uri;
        }
      } else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          description = item.uri;
        } else {
          description = "";
        }
      }
    }
    // An empty description gives "", so the callers fall back to the app name.
    return description.length() == 0 ? "" : getString(R.string.listening_to, description);
  }

  /**
   * The values of requestCode are 1 for ringtone, 2 for notification sound and 3 for alarm. The
   * same value is also used as the permission request code, so onRequestPermissionsResult can
   * route the answer. The track index is held in pendingTrackIndex until the permission answer
   * arrives.
   */
  private void requestTrackSave(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // If the user refused before, a rationale dialog asks first. OK requests permission with the
      // stored code, and Cancel, any other button or dismissal clears the pending pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    Audio241923.this.pendingRequestCode = -1;
                    Audio241923.this.pendingTrackIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio241923.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        Audio241923.this.pendingRequestCode);
                    break;
                  default:
                    Audio241923.this.pendingRequestCode = -1;
                    Audio241923.this.pendingTrackIndex = -1;
                    break;
                }
              }
            }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                Audio241923.this.pendingRequestCode = -1;
                Audio241923.this.pendingTrackIndex = -1;
              }
            });
      } else {
        // No rationale is needed, so the system prompt opens directly, and its answer reaches
        // onRequestPermissionsResult under the same request code.
        ActivityCompat
            .requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
    } else {
      // Permission(s) previously granted
      switch (requestCode) {
        case 1:
          setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
   * milliseconds. onCreate passes 0 when track info is pending and 86400000 (one day) otherwise.
   * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
   * triggers a full expand.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent(
        "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.action.LOAD", null, this,
        Audio241923_PlaylistManager.class);
    intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
        "Audio241923_playlist.json");
    intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  /**
   * Called by the metadata listeners with the loaded info. The work is posted to the handler so it
   * runs on the handler's thread: it drops the pending lookup, removes progress dialog 3, fills
   * the trackInfo fields and shows dialog 2.
   */
  void showTrackInfo(final AudioItem item, final LoadResult info) {
    trackInfoLoaderTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String lineSeparator = System.getProperty("line.separator");

          // Display track metadata

          if (info == null || info == LoadResult.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            if (info.getDescription().length() > 0) {
              trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getDescription();
            } else {
              trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                (info.online != 0 ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline)) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners) + lineSeparator + getString(
                    R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + getString(
                    R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + getString(
                    R.string.metadata_bitrate, info.bitrate);
          }
          // Artist, album and year are always blanked here, so those rows stay hidden in the
          // dialog.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";

          // Description already available in track

          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          // Dialog 2 is filled from these fields in onPrepareDialog, so they must all be set
          // before showDialog is called.
          showDialog(2);
          isNewBadHtml(item.uri);
        }
      });
    }
  }

  // Drops the pending lookup: its task and item.
  void clearTrackInfo() {
    trackInfoLoaderTask = null;
    trackInfoItem = null;
  }

  // New track info is shown from the top.
  void refreshTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
  void prepareTrackInfoDialog() {
  }

  /**
   * SHUFFLE keeps the current icon and only switches to the accent colour; SEQUENTIAL and any
   * other mode reset the shuffle icon and use the tint colour.
   */
  private void updateShuffleIndicator(ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to both the activity's and the service's playlist, shuffling when the mode is
   * SHUFFLE, then redraws the indicator, stores the mode name under PLAYLIST_MODE and shows the
   * message if there is one. commit writes synchronously, so the next getShuffleMode call sees the
   * new value.
   */
  private void setPlaylistMode(ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The activity's playlist was shuffled above already
      if (mode == ShuffleMode.SHUFFLE
          && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs =
        getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the plain repeat icon, both finally in the
   * accent colour; OFF and any other mode use the plain icon in the tint colour.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      switch (mode) {
        case OFF:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Pushes the mode to the service and the playlist, redraws the indicator, and stores the mode
   * name under REPEAT_MODE in the same preferences file as the shuffle mode, where getRepeatMode
   * reads it back.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs =
        getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * True only while the cache is bound and a file exists at the path the cache service maps this
   * URL to. CacheStateUpdater uses it to decide whether a complete entry keeps its complete mark.
   */
  private boolean isCachedFileAvailable(String url) {
    return cacheService != null && url != null && url.length() > 0
        && new File(cacheService.getPath(url)).exists();
  }

  /**
   * True for a non-null value that differs from lastBadHtml; null input gives false.
   */
  private boolean isNewBadHtml(String html) {
    return html != null && !html.equals(this.lastBadHtml);
  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; back or an
   * outside touch goes to the cancel listener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing and the service plays
   * this activity's playlist, so playback of another list shows play here.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean showPause = playing && isPlayingCurrentPlaylist();

    // Update play button visibility

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    // Update pause button visibility

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Carries the current track over before the service gets newPlaylist. When the service's list is
   * another object that still matches newPlaylist, its current index is reused if it points at the
   * playing item; otherwise the playing item is searched in newPlaylist. A non-matching service
   * list makes the method return with no changes.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.reset();
        if (!servicePlaylist.isSameObject(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int audioIndex = servicePlaylist.getCurrentIndex();
          // Example: the service is at index 4, but item 4 is no longer the playing track. The
          // playing track is looked up in newPlaylist, first as an item and then by its URI; if
          // found at 2, index 2 becomes current.
          if (audioIndex == -1 || !AudioItem
              .isSame(servicePlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
            AudioItem mediaItem = audioService.getCurrentItem();
            if (mediaItem != null) {
              audioIndex = newPlaylist.indexOf(mediaItem);
              if (audioIndex == -1) {
                audioIndex = newPlaylist.indexOf(mediaItem.uri);
              }
            } else {
              audioIndex = -1;
            }
          }
          // -1 or an out-of-range index leaves newPlaylist's current index unchanged.
          if (newPlaylist.isValidIndex(audioIndex)) {
            newPlaylist.setCurrentIndex(audioIndex);
          }
        }
        // The service's playback state is copied so the new list shows whether it is playing or
        // paused.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      // This is reached when the service had no playlist or its list matched. In both cases
      // startIndex is reset to 0.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Null or empty messages are ignored, so callers can pass null for a silent change.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Used when the app cannot write system settings. After confirmation it opens the system screen
   * for this package with request code 50, and onActivityResult retries requestTrackSave with the
   * stored pair if the right was granted. Cancel or dismissal clears the pair.
   */
  private void requestWriteSettings(final int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_NEGATIVE:
                Audio241923.this.pendingRequestCode = -1;
                Audio241923.this.pendingTrackIndex = -1;
                break;
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
                Audio241923.this.startActivityForResult(intent, 50);
                break;
              default:
                Audio241923.this.pendingRequestCode = -1;
                Audio241923.this.pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio241923.this.pendingRequestCode = -1;
            Audio241923.this.pendingTrackIndex = -1;
          }
        });
  }

  // Set color theme of various screen items

  private void applyToolbarTheme(int themeColor) {
    // -1 means no theme colour is given: the accent is taken from the primary text colour of the
    // toolbar theme attribute, and it keeps its old value if that attribute is absent. tintColor
    // starts as the accent and is then replaced by the theme's style colour, falling back to the
    // accent.
    int theme;
    if (themeColor == -1) {
      theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, theme));
      }
    } else {
      accentColor = themeColor;
    }
    tintColor = accentColor;
    theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      tintColor = ThemeUtils.getStyleColorOr(ThemeUtils.getThemeById(this, theme), accentColor);
    }
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView text = (TextView) findViewById(R.id.track_title);
    if (text != null) {
      text.setTextColor(accentColor);
    }
    text = (TextView) findViewById(R.id.time_current);
    if (text != null) {
      text.setTextColor(accentColor);
    }
    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    // The indicators are redrawn after their base filter is set, so the active shuffle or repeat
    // mode ends up in the accent colour.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
    text = (TextView) findViewById(R.id.time_total);
    if (text != null) {
      text.setTextColor(accentColor);
    }
  }

  /**
   * trackIndex is used as a playlist index here. Live streams cannot be used, a ringtone needs a
   * telephony device, and external storage must be mounted.
   */
  private void setRingtone(int trackIndex, final int ringtoneType) {
    // The checks run in order: storage mounted, playlist present, valid index, not a live stream,
    // and a phone present for ringtones. The first check that fails shows its own toast and
    // nothing is set.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      final Playlist tracks = this.playlist;
      if (tracks != null) {
        AudioItem track = null;
        if (tracks.isValidIndex(trackIndex)) {
          track = tracks.getItem(trackIndex);
        }
        if (track != null) {
          if (track.source.isLive()) {

            // Cannot set a live stream as a device ringtone

            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
          } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {

            // No point setting a ringtone on a non-telephony device

            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                .show();
          } else {

            // Let the ringtone service copy the file and set it

            Intent intent = new Intent(this, SetRingtoneService.class);
            // The item, the playlist's folder and the type are all the service receives; its
            // outcome comes back as a RINGTONE_SET or ERROR broadcast.
            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM",
                track);
            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER",
                tracks.folder);
            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE",
                ringtoneType);
            startService(intent);
          }
        } else {
          Toast
              .makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
          getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up once and keeps it; nothing is shown while the layout has no such view.
   */
  private void setTotalTimeText(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Marks the position current, gives the whole playlist to the service with autoplay off, and
   * sends the play action with TRACK_INDEX set to the position. The item is read from the adapter,
   * so a missing adapter or item means nothing plays.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;
    if (track != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoPlay(false);
      Intent intent =
          new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", position);
      startService(intent);
      // Cleared so updateSeekBar looks the view up again and sets the title from the service's new
      // track.
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindRequested = true;
        // Binding with the same play intent delivers the connection, whose callback calls
        // updateSeekBar; when already bound the seek bar is refreshed directly instead.
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updateSeekBar();
      }
    }
  }

  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Always returns audio_event.
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  // Utility methods

  private String getRingtoneTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return name;
  }

  /**
   * The text is kept in statusText even when the view is missing, so it can be saved and restored
   * later.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Builds a playlist from a builder given the cache key, the current modes and this class name,
   * and publishes it to the manager. It then asks the manager service to expand the track resource
   * arrays and save the result to the JSON file. The refresh action stays expanded until
   * PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio241923_PlaylistManager.class);
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    builder.cacheKey = "Audio241923/playlist_722780_613285_241923";
    builder.expandMode = ExpandMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    Playlist playlist = builder.build();
    Audio241923_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio241923_track_files);
    intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio241923_track_titles);
    intent.putExtra(
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio241923_track_descriptions);
    intent.putExtra(
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio241923_track_types);
    intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
        "Audio241923_playlist.json");
    intent.putExtra(
        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    expandRefreshAction();
  }

  /**
   * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls to
   * the saved listIndex, which is 0 when nothing was saved.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
            R.layout.audio_list_row_audio241923));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Show last visible position in list

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        int savedItem = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(savedItem);
        }
      }

      // Start the requested song

      if (awaitingPlaylistLoad && playlist != null && audioService != null) {
        boolean matched = playlist.matches(audioService.getPlaylist());
        // && binds tighter than ||, so a stopped service always starts track 0, while a paused one
        // starts it only when its playlist does not match; awaitingPlaylistLoad is cleared in both
        // cases.
        if (audioService.isStopped() || audioService.isPaused() && !matched) {
          playTrackAt(0);
        }
        awaitingPlaylistLoad = false;
      }
    }
  }

  /**
   * The stored preference decides; OFF is the default when nothing is stored. valueOf throws for a
   * stored name that is not a RepeatMode constant.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences prefs =
        getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Stores the top fully visible row, or 0 when no row is fully visible. With a playlist it also
   * stores the playback state name and the current index, all in the activity's private
   * preferences.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (topIndex == -1) {
        topIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", topIndex);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * SEQUENTIAL is the default when nothing is stored under PLAYLIST_MODE, and valueOf throws for
   * an unknown name.
   */
  private ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences prefs =
        getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
    if (prefs != null) {
      mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Tells whether the service plays this list. It gates seeking, pause button visibility, service
   * broadcast handling and whether previous and next go to the service.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist
        .matches(audioService.getPlaylist());
  }

  /**
   * Below API 23 the right needs no runtime grant, so true is returned.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System
        .canWrite(this) : true;
  }

  // A missing telephony service counts as a phone
  private boolean hasPhone() {
    TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null
        || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expands the refresh action view when the menu item exists. Before the menu is built, it only
   * sets progressWhenReady so onCreateOptionsMenu does it later.
   */
  private void expandRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      progressWhenReady = false;
    } else {

      // Wait until action menu items are created

      progressWhenReady = true;
    }
  }

  /**
   * progressWhenReady is cleared even without a menu item, so a pending expand is dropped too.
   */
  private void collapseRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressWhenReady = false;
  }

  /**
   * Looks the bar up again on each call. It is disabled unless the service plays this playlist;
   * with a track it gets the duration as its maximum, the position (0 when -1), both time texts,
   * and starts the once-per-second poll while playing.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
      } else {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is set only when no view is cached, as after playTrackAt or onStop cleared
          // it.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          position = audioService.getDuration();
          if (position != -1) {
            setTotalTimeText(TimeFormatter.format(position));
          } else {
            setTotalTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A fresh listener is set on each call. It seeks only for user moves while the current
        // playlist plays, and the time text follows the thumb in every case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress,
              boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * The current playlist is published to the manager before the save starts, since the intent
   * carries only the file name.
   */
  private void savePlaylist() {
    Intent intent = new Intent(
        "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.action.SAVE", null, this,
        Audio241923_PlaylistManager.class);
    intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
        "Audio241923_playlist.json");
    Audio241923_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Activity callback overrides

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if (position >= 0) {
      playTrackAt(position);
      @SuppressWarnings("unused")
      String eventName = getEventName();
      @SuppressWarnings("unused")
      String activityTitle = getActivityTitleForAnalytics();
    }
  }

  /**
   * Each entry's group id is the action code read by onContextItemSelected, and its item id is the
   * row position, which is how the track index travels back. A null item still gets the ringtone,
   * sound and share entries under a generic title.
   */
  @Override
  public final void onCreateTrackMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem track = playlist.getItem(position);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        menu.add(6, position, 0,
            R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneMenuEnabled && hasPhone()) {
        menu.add(1, position, 0,
            R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        menu.add(2, position, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        menu.add(3, position, 0,
            R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        menu.add(4, position, 0,
            R.string.audio_context_menu_share);
      }
      // Remote files can be kept in the download cache.
      if (track != null && track.isDownloadable() && !track.source.isLive()) {
        // Codes 11 to 19 are the cache actions, and all nine are added together for a downloadable
        // track that is not a live stream.
        menu.add(11, position, 0, R.string.cache_menu_download_and_play);
        menu.add(12, position, 0, R.string.cache_menu_download);
        menu.add(13, position, 0, R.string.cache_menu_cancel);
        menu.add(14, position, 0, R.string.cache_menu_go_to_track);
        menu.add(15, position, 0, R.string.cache_menu_play);
        menu.add(16, position, 0, R.string.cache_menu_pause);
        menu.add(17, position, 0, R.string.cache_menu_stop);
        menu.add(18, position, 0, R.string.cache_menu_reset);
        menu.add(19, position, 0, R.string.cache_menu_delete);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio241923_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Code 50 comes back from the write-settings screen. If the right is now granted and a request
   * is pending, requestTrackSave continues it and may still ask for storage permission; otherwise
   * the pending pair is cleared.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode,
      Intent data) {
    switch (requestCode) {
      case 50:
        if (canWriteSettings()) {
          if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
            requestTrackSave(this.pendingRequestCode, this.pendingTrackIndex);
          }
        } else {

          // User chose to deny permission

          this.pendingRequestCode = -1;
          this.pendingTrackIndex = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and plays from the playlist's current index, or 0
   * without a playlist. Previous and next go to the service when it plays this list; otherwise
   * they only move the local current index and redraw the list.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          Intent intent =
              new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX",
              playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
          startService(intent);
          @SuppressWarnings("unused")
          String eventName = getEventName();
          @SuppressWarnings("unused")
          String activityTitle = getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          startService(
              new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else if (id == R.id.prev) {
        if (isPlayingCurrentPlaylist()) {
          startService(
              new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(
              new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two modes, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS
        // and back to OFF, each with a toast.
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setPlaylistMode(ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        RepeatMode mode = getRepeatMode();
        switch (mode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * The item id carries the row position and the group id the action. Ringtone, notification and
   * alarm first check the write-settings right, then storage permission, then set the sound.
   * Unknown groups or an item id of -1 go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = false;
    int trackIndex = item.getItemId();
    if (trackIndex != -1) {
      result = true;
      switch (item.getGroupId()) {
        case 1: // ringtone
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              requestTrackSave(1, trackIndex);
            } else {
              requestWriteSettings(1, trackIndex);
            }
          }
          break;
        case 2: // notification sound
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              requestTrackSave(2, trackIndex);
            } else {
              requestWriteSettings(2, trackIndex);
            }
          }
          break;
        case 3: // alarm sound
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              requestTrackSave(3, trackIndex);
            } else {
              requestWriteSettings(3, trackIndex);
            }
          }
          break;
        case 4: // share
          if (shareMenuEnabled) {
            Playlist tracks = playlist;
            String text;
            Intent intent;
            if (tracks != null) {
              AudioItem selectedItem = tracks.getItem(trackIndex);
              if (selectedItem != null) {
                // describeItem gives empty text for an item with neither title nor URI; the app
                // name is used then, so the share always has text.
                text = describeItem(selectedItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                      DeviceInfo.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
                intent = null;
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              intent = null;
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Track info only stores the item and opens progress dialog 3; onPrepareDialog starts the
        // lookup that dialog waits for.
        case 6: // track info
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              track.source.isLive();
              trackInfoItem = track;
              showDialog(3);
            }
          }
          break;
        case 11: // download and play
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isDownloadable() && !track.source.isLive()) {
              // While bound, the cache service is called directly; otherwise a DOWNLOAD intent
              // with the URI and AUTOPLAY true starts the service.
              if (cacheService != null) {
                cacheService.requestDownload(track.uri, false, true);
              } else {
                Intent intent = new Intent(
                    "com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                startService(intent);
              }
              @SuppressWarnings("unused")
              String eventName = getEventName();
              @SuppressWarnings("unused")
              String activityTitle = getActivityTitleForAnalytics();
            }
          }
          break;
        case 12: // download only
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null && track.isDownloadable() && !track.source.isLive()) {
              // The same two paths as above, with AUTOPLAY false in the intent, so the file is
              // only downloaded.
              if (cacheService != null) {
                cacheService.requestDownload(track.uri, false, false);
              } else {
                Intent intent = new Intent(
                    "com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        case 13: // cancel download
          // Cancelling needs the bound service; without it nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              cacheService.cancelDownload(track.uri);
            }
          }
          break;
        case 14: // play
          playTrackAt(trackIndex);
          @SuppressWarnings("unused")
          String eventName = getEventName();
          @SuppressWarnings("unused")
          String activityTitle = getActivityTitleForAnalytics();
          break;
        case 15: // resume
          playTrackAt(trackIndex);
          @SuppressWarnings("unused")
          String eventName2 = getEventName();
          @SuppressWarnings("unused")
          String activityTitle2 = getActivityTitleForAnalytics();
          break;
        case 16: // pause
          // Pause and stop act only when the row is the current track of the playlist the service
          // plays; other rows are ignored.
          if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass()));
            }
          }
          break;
        case 17: // stop
          if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              startService(new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass()));
            }
          }
          break;
        case 18: // play from the beginning
          // For the current track the service seeks to 0. For any other row only its cached
          // progress is reset, and only while bound. The list is redrawn whenever something
          // changed.
          if (audioService != null && playlist != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            boolean changed;
            if (samePlaylist && playlist.isCurrentIndex(trackIndex)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
              }
              changed = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(trackIndex), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case 19: // delete downloaded file
          // While bound the file is deleted directly; otherwise a DELETE intent carries the URI to
          // the cache service.
          if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(track.uri);
              } else {
                Intent intent = new Intent(
                    "com.wellatix.lagu.anak.TK.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                startService(intent);
              }
            }
          }
          break;
        default:
          result = super.onContextItemSelected(item);
          break;
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  /**
   * Inflates the control stub, wires the buttons, restores dialog and title state, then gets the
   * playlist. If the manager is not loading, an expandable playlist is loaded from JSON and a
   * fixed one is built from the resource arrays at once. If it is loading, only the flags are set
   * and a broadcast delivers the list.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio241923_activity_title);
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflatedView = stub.inflate();
      if (inflatedView == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton control = (ImageButton) findViewById(R.id.prev);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = (ImageButton) findViewById(R.id.next);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (control != null) {
      control.setOnClickListener(this);
    }
    control = (ImageButton) findViewById(R.id.indicator_repeat);
    if (control != null) {
      control.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean gettingTrackInfo = false;
    if (appNameResId == -1) {
      appNameResId = DeviceInfo.getAppNameResId(this);
    }
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        gettingTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    awaitingPlaylistLoad = false;
    if (!Audio241923_PlaylistManager.isLoading(this)) {
      this.playlistExpandable =
          Playlist.isExpandable(this, R.array.Audio241923_track_types,
              R.array.Audio241923_track_files);
      if (this.playlistExpandable) {
        this.needRefreshAction = true;
        // Max age is 0 while track info is shown or pending, and one day (86400000 ms) otherwise.
        loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
      } else {

        // Playlist needs no expanding, build it from the resources now

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio241923/playlist_722780_613285_241923";
        Playlist.PlaylistExpander loaded = builder.withTracks(
            this,
            R.array.Audio241923_track_files,
            R.array.Audio241923_track_titles,
            R.array.Audio241923_track_descriptions,
            R.array.Audio241923_track_types);
        loaded.expandMode = ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.className = getClass().getName();
        playlist = loaded.build();
        refreshList();
      }
    } else {
      // On a first start while a load runs, the flags come from the resources; after recreation
      // they were already restored from the saved state.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(this, R.array.Audio241923_track_types,
                R.array.Audio241923_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio241923_PlaylistManager.isExpanding(this)) {
        expandRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display =
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 selects the theme-derived colours until onToolbarSwatchReady supplies a colour.
    applyToolbarTheme(-1);
  }

  /**
   * Dialog 3 is an indeterminate progress dialog; cancelling it stops the loader task and removes
   * the dialog, so it is rebuilt next time. Dialog 2 holds the inflated info view, and OK or
   * cancel clear showingTrackInfo, which is saved with the state.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    ProgressDialog progressDialog;
    switch (id) {
      case 3: // getting track info
        progressDialog = new android.app.ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            if (trackInfoLoaderTask != null) {
              trackInfoLoaderTask.cancel(true);
              trackInfoLoaderTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        dialog = progressDialog;
        break;
      case 2: // showing track info
        trackInfoView =
            LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int id) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing enabled, the share item is forced into the toolbar with its icon; otherwise it
    // is removed from the menu.
    if (shareButtonEnabled) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when needRefreshAction is set, and a deferred expand is
    // carried out now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        expandRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancelling the metadata task here keeps a late result from reaching a destroyed activity's
    // dialogs.
    if (trackInfoLoaderTask != null) {
      trackInfoLoaderTask.cancel(true);
      trackInfoLoaderTask = null;
    }
    trackInfoItem = null;
    audioService = null;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = false;
    int id = item.getItemId();
    // Share prefers the service's track title and, for a remote item, its URI. Example: title T
    // with remote URI U gives listening_to(T) followed by a space and U. A title equal to no_track
    // is skipped, and empty text falls back to the app name, so a share intent always starts.
    if (id == R.id.share) {
      result = true;
      String text = "";
      if (audioService != null && audioService.hasTrack()) {
        String trackName = audioService.getTrackTitle();
        if (trackName != null && trackName.length() > 0
            && !trackName.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, trackName);
        }
        AudioItem media = audioService.getCurrentItem();
        if (media != null &&
            media.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += media.uri;
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        AudioItem media = playlist.getCurrentItem();
        text = describeItem(media);
      }
      if (text.length() == 0) {
        text = getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(intent);
    } else if (id == R.id.stop) {
      result = true;
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    } else if (id == R.id.refresh) {
      result = true;
      // The scroll position is saved before expanding, so refreshList scrolls the new list back to
      // it.
      saveListState();
      expandPlaylist();
      @SuppressWarnings("unused")
      String eventName = getEventName();
      @SuppressWarnings("unused")
      String activityTitle = getActivityTitleForAnalytics();
    } else if (id == R.id.shuffle_mode_on) {
      // These shuffle items leave result false, so the superclass also receives them.
      setPlaylistMode(ShuffleMode.SHUFFLE, null);
    } else if (id == R.id.shuffle_mode_off) {
      setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
    } else if (id == R.id.repeat_mode_off) {
      // Repeat items need a playlist; without one they are passed to the superclass.
      if (playlist != null) {
        result = true;
        setRepeatMode(RepeatMode.OFF, null);
      }
    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        result = true;
        setRepeatMode(RepeatMode.ONE_TRACK, null);
      }
    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        result = true;
        setRepeatMode(RepeatMode.ALL_TRACKS, null);
      }
    } else if (id == R.id.goto_current_track) {
      result = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }
    if (!result) {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The list position and current track are saved on every pause, so a return to the screen
    // restores them.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Runs each time a managed dialog is shown. For dialog 2, each value fills its view. For dialog
   * 3 a loader is chosen by source: live streams use AudioLoader unless the URI equals
   * lastBadHtml, assets use AssetMetadataTask, and other items use LocalMetadataTask.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView element = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (element != null) {
          // An empty title shows the track_has_no_title text instead of hiding the row, unlike the
          // optional rows below.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            element.setText(trackInfoTitle);
          } else {
            element.setText(getString(R.string.track_has_no_title));
          }
        }
        View line1 = trackInfoView.findViewById(R.id.artist_heading);
        View line2 = trackInfoView.findViewById(R.id.artist_line);
        element = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }
          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }
          if (element != null) {
            element.setText(trackInfoArtist);
            element.setVisibility(View.VISIBLE);
          }
        } else {
          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }
          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }
          if (element != null) {
            element.setVisibility(View.GONE);
          }
        }
        line1 = trackInfoView.findViewById(R.id.album_heading);
        line2 = trackInfoView.findViewById(R.id.album_line);
        element = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }
          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }
          if (element != null) {
            element.setText(trackInfoAlbum);
            element.setVisibility(View.VISIBLE);
          }
        } else {
          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }
          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }
          if (element != null) {
            element.setVisibility(View.GONE);
          }
        }
        line1 = trackInfoView.findViewById(R.id.year_heading);
        line2 = trackInfoView.findViewById(R.id.year_line);
        element = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }
          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }
          if (element != null) {
            element.setText(trackInfoYear);
            element.setVisibility(View.VISIBLE);
          }
        } else {
          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }
          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }
          if (element != null) {
            element.setVisibility(View.GONE);
          }
        }
        line1 = trackInfoView.findViewById(R.id.shoutcast_heading);
        line2 = trackInfoView.findViewById(R.id.shoutcast_line);
        element = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }
          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }
          if (element != null) {
            element.setText(trackInfoShoutcast);
            element.setVisibility(View.VISIBLE);
          }
        } else {
          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }
          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }
          if (element != null) {
            element.setVisibility(View.GONE);
          }
        }
        line1 = trackInfoView.findViewById(R.id.description_heading);
        line2 = trackInfoView.findViewById(R.id.description_line);
        element = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (line1 != null) {
            line1.setVisibility(View.VISIBLE);
          }
          if (line2 != null) {
            line2.setVisibility(View.VISIBLE);
          }
          if (element != null) {
            element.setText(trackInfoDescription);
            element.setVisibility(View.VISIBLE);
            // The scroll is posted so it runs after the new text has been laid out, when the saved
            // offset can take effect.
            final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (line1 != null) {
            line1.setVisibility(View.GONE);
          }
          if (line2 != null) {
            line2.setVisibility(View.GONE);
          }
          if (element != null) {
            element.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      final AudioItem item = this.trackInfoItem;
      if (item != null) {
        if (item.source.isLive()) {
          if (isNewBadHtml(item.uri)) {
            this.trackInfoItem = item;
            Audio241923StreamInfoListener callback = new Audio241923StreamInfoListener(this, item);
            AudioLoader infoTask = new AudioLoader(callback);
            trackInfoLoaderTask = infoTask;
            infoTask.execute(new String[]{item.uri});
          } else {
            // A repeat of the URI in lastBadHtml shows empty info at once without a lookup.
            showTrackInfo(item, LoadResult.empty());
          }
        } else {
          this.trackInfoItem = item;
          Audio241923TrackInfoListener callback = new Audio241923TrackInfoListener(this, item);
          if (item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
            this.trackInfoLoaderTask = assetTask;
            try {
              String path = item.uri;
              String folder = this.playlist != null ? this.playlist.folder : null;
              // Asset paths are prefixed with the playlist folder when one is set; for example
              // folder songs and URI x.mp3 open songs/x.mp3.
              if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
              }
              AssetFileDescriptor assetFd = getAssets().openFd(path);
              assetTask.execute(new AssetFileDescriptor[]{assetFd});
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoLoaderTask = null;
              trackInfoItem = null;
              if (handler != null) {
                handler.post(new Audio241923TrackInfoFallback(this, item));
              }
            }
          } else {
            LocalMetadataTask fileInfo = new LocalMetadataTask(callback);
            trackInfoLoaderTask = fileInfo;
            fileInfo.execute(new String[]{item.uri});
          }
        }
      } else {
        // With no pending item the error runnable is posted instead of a lookup.
        if (handler != null) {
          handler.post(new Audio241923TrackInfoError(this));
        }
      }
    }
  }

  /**
   * Checks the submenu item that matches the stored shuffle and repeat modes each time the menu is
   * prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        int shuffleId;
        MenuItem item;
        if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
          shuffleId = R.id.shuffle_mode_off;
        } else {
          shuffleId = R.id.shuffle_mode_on;
        }
        item = shuffleMenu.findItem(shuffleId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        int repeatId;
        MenuItem item;
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            repeatId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
          default:
            repeatId = R.id.repeat_mode_off;
            break;
        }
        item = repeatMenu.findItem(repeatId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 set the matching sound type for pendingTrackIndex only when the first result is
   * granted, and an empty result array does nothing. The pending pair is cleared afterwards in all
   * cases.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * For an expandable playlist the manager's status decides what happens on return: EXPANDED runs
   * the expand again, and SAVED reloads with one day's max age.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio241923_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Recorded so the retained-instance state is known until onPause clears it.
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog scroll is read from the live view only while the dialog shows; otherwise no offset
   * is written and onCreate restores it as 0.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        this.trackInfoScrollY = view.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the audio service with a START action and to the cache service, unless bound or
   * pending, then registers the four receivers. updateSeekBar runs now with whatever service
   * reference is held, and again when the connection arrives.
   */
  @Override
  protected void onStart() {
    super.onStart();
    this.playerType = PodcastPreferences.getDefaultPlayMode(this);
    if (!serviceBound && !serviceBindRequested) {
      serviceBindRequested = true;
      Intent intent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null,
          this, AudioService.class);
      intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      cacheBindRequested = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection,
          Context.BIND_AUTO_CREATE);
    }
    if (serviceReceiver == null) {
      IntentFilter filter =
          new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
      filter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
      filter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
      filter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      serviceReceiver = new AudioServiceReceiver();
      if (serviceReceiver != null) {
        registerReceiver(serviceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction(
          "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(
          "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction(
          "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction(
          "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, filter);
      }
    }
    if (cacheReceiver == null) {
      IntentFilter filter = new IntentFilter(
          "com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
      // Adds the six cache actions under the shared broadcast prefix, alongside STATUS_CHANGE.
      for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED",
          "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
        filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
      }
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      registerReceiver(cacheReceiver, filter);
    }
    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache task, unbinds
   * both services when a bind was made or requested, unregisters the receivers, drops cached views
   * and ends the blink with the time view visible.
   */
  @Override
  protected void onStop() {
    super.onStop();
    if (this.playlistExpandable && !Audio241923_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
    }
    if (serviceReceiver != null) {
      unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    if (cacheReceiver != null) {
      unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    collapseRefreshAction();
    if (blinkRunner != null && currentTimeView != null) {
      blinkRunner.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * -1 for toolbarColor leaves the control bar background unchanged; the theme colour is passed to
   * applyToolbarTheme either way, where -1 means derive it from the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    if (toolbarColor != -1) {
      this.toolbarColor = toolbarColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(themeColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if (!"com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Loaded and expanded lists both replace the activity's playlist with the manager's current one,
   * reapply the stored modes, sync the service and redraw the list and indicators. A load also
   * saves the list and refreshes the seek bar and blink, and an expand collapses the refresh
   * action. NOT_LOADED falls back to a full expand.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      String action = intent.getAction();
      if ("com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Evaluated against the old playlist before it is replaced. The service follows when it
        // has no playlist or its playlist matches the old one, and a missing service never
        // follows.
        boolean serviceFollows = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().matches(Audio241923.this.playlist)) {
          serviceFollows = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio241923_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio241923.this.playlist = playlist;
          Audio241923.this.playlist.repeatMode = repeatMode;
          Audio241923.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio241923.this.playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          savePlaylist();
          if (serviceFollows) {
            audioService.setPlaylist(Audio241923.this.playlist);
            audioService.startIndex = 0;
          }
          updateSeekBar();
          if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getPlaybackState() == PlaybackState.Paused) {
            if (blinkRunner != null) {
              blinkRunner.start();
            }
          }
        }
      } else if (
          "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
        expandPlaylist();
      } else if (
          "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
        boolean serviceFollows = true;
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().matches(Audio241923.this.playlist)) {
          serviceFollows = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist playlist = Audio241923_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
          Audio241923.this.playlist = playlist;
          Audio241923.this.playlist.repeatMode = repeatMode;
          Audio241923.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio241923.this.playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (serviceFollows) {
            audioService.setPlaylist(Audio241923.this.playlist);
            audioService.startIndex = 0;
          }
        }
        collapseRefreshAction();
      } else if (
          !"com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)
              && "com.wellatix.lagu.anak.TK.Audio241923.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
        String playlistStatus = intent
            .getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
        if (playlistStatus != null) {
          // valueOf throws for a status string that is not a PlaylistStatus name; only
          // ERROR_EXPANDING changes anything.
          PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
          switch (status) {
            case ERROR_EXPANDING:
              collapseRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // Each cache change is reconciled with the playlist and shown in the list.
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheLoader(cacheMonitor);
      }
      // A broadcast that arrives while an update runs starts no new task; the running one reads
      // the cache as it finds it at each track.
      if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
        cacheTask = new CacheStateUpdater();
        cacheTask.activity = Audio241923.this;
        cacheTask.execute();
      }
    }
  }

  /**
   * Broadcasts are ignored unless the service plays this activity's playlist, so playback of
   * another list leaves these controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist()) {
        if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
          String playbackState =
              intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
          intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
          // A missing or unknown STATE extra makes valueOf throw.
          switch (PlaybackState.valueOf(playbackState)) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getTrackTitle());
              }
              updatePlayPauseButtons(true);
              if (blinkRunner != null && currentTimeView != null) {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              break;
            case Stopped:
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }
              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              if (blinkRunner != null && currentTimeView != null) {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              // When stopped, a title other than no_track is blanked, while no_track itself is
              // kept.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updateSeekBar();
              updatePlayPauseButtons(true);
              if (blinkRunner != null && currentTimeView != null) {
                blinkRunner.stop();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkRunner != null) {
                blinkRunner.start();
              }
              break;
            default:
              break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED"
            .equals(action)) {
          if (seekBar != null) {
            int position = intent
                .getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
        } else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED"
            .equals(action)) {
          String nowPlayingText = intent
              .getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. Non-empty text is blanked while the service is stopped and
          // the current title is not no_track.
          if (nowPlayingText == null || nowPlayingText.length() == 0) {
            nowPlayingText = getString(R.string.no_track);
          } else {
            if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
          setTrackTitle(nowPlayingText);
        } else if (!"com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action)
            && "com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action)) {
          final String errorMessage = intent
              .getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Walks the playlist on a worker thread and corrects the cache service's record of each track. A
   * complete entry loses its complete mark unless cleanup is on and its file exists. A PLAYING or
   * STREAMING entry the service is not playing becomes STOPPED. The playing track gets STREAMING,
   * PLAYING or PAUSED to match the service, and the result says whether anything changed.
   */
  final class CacheStateUpdater extends AsyncTask {

    /**
     * Set before execute; the task reads the activity's playlist and services from its worker
     * thread.
     */
    Audio241923 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean result;
      Playlist tracks = activity.playlist;
      if (tracks != null && activity.cacheService != null) {
        boolean clear = CacheSettings.isCleanupEnabled();
        boolean auto = CacheSettings.isAutoDownloadEnabled();
        AudioCacheService service = activity.cacheService;
        if (activity.audioService != null) {
          boolean currentPlaylist =
              tracks.matches(activity.audioService.getPlaylist());
          // When the service plays another list, the current item is taken as AudioItem.empty()
          // for the comparison below.
          AudioItem mediaItem =
              currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int size = tracks.size();
          result = false;
          // The loop checks isCancelled on every step, so the cancel in onStop ends it between
          // tracks.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = tracks.getItem(i);
            if (track != null) {
              String audioUrl = track.uri;
              boolean playing = track.isSameAs(mediaItem);
              if (service.contains(audioUrl)) {
                CacheItem audioItem = service.getItem(audioUrl);
                if (audioItem.complete
                    && !(clear && activity.isCachedFileAvailable(audioUrl))) {
                  service.setComplete(audioUrl, false);
                  result = true;
                }
                CacheState state = audioItem.state;
                // With auto download on, a QUEUED downloadable track that is not a live stream is
                // requested as a download-only fetch.
                if (auto && state == CacheState.QUEUED) {
                  if (track.isDownloadable() && !track.source.isLive()) {
                    service.requestDownload(track.uri, false, false);
                  }
                } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                    && (!currentPlaylist || !playing)) {
                  service.setStatus(audioUrl, CacheState.STOPPED);
                  result = true;
                }
              }
              if (currentPlaylist && playing) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service.setStatus(audioUrl, CacheState.STREAMING);
                    result = true;
                  } else {
                    service.setStatus(audioUrl, CacheState.PLAYING);
                    result = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  service.setStatus(audioUrl, CacheState.PAUSED);
                  result = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the completeness check runs for each cached track.
          int size = tracks.size();
          result = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem track = tracks.getItem(i);
            if (track != null) {
              String audioUrl = track.uri;
              if (service.contains(audioUrl) && service.getItem(audioUrl).complete
                  && !(clear && activity.isCachedFileAvailable(audioUrl))) {
                service.setComplete(audioUrl, false);
                result = true;
              }
            }
          }
        }
      } else {
        if (tracks != null) {
          AudioCacheService service = activity.cacheService;
        }
        result = false;
      }
      return new Boolean(result);
    }

    @Override
    protected final void onCancelled() {
    }

    /**
     * Redraws the list only when a change was reported and the task was not cancelled.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean bool = (Boolean) result;
      if (!isCancelled() && bool && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
