/*
 * Runs a music-player screen that lists one playlist's tracks, mirrors a bound playback service,
 * and offers per-track commands for setting system sounds, sharing, showing track details and
 * managing a download cache. The playlist is either built at once from the track resource arrays
 * or, when expandable, loaded or expanded by a separate playlist-manager service that answers
 * through broadcasts handled in PlaylistManagerReceiver. onStart binds the audio and cache
 * services and registers four receivers, and onStop undoes each of these, so the service
 * references and receivers are live only between those two callbacks. The playlist field is shared
 * with the list adapter and often with the service; most commands first compare it with the
 * service's playlist using matches before sending play, pause, seek or step intents. Shuffle and
 * repeat modes are stored in a shared preferences file and read back through loadShuffleMode and
 * loadRepeatMode whenever an indicator or menu is drawn.
 */
package com.wellatix.lagu.anak.TK;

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
import android.support.v4.content.ContextCompat;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the transport buttons and as the list adapter's item-click
 * and track-menu listener, so list taps arrive in onItemClick and per-track menus are built in
 * onCreateTrackMenu.
 */
public class Audio241919 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();
    /**
     * Set from the toolbar swatch in onToolbarSwatchReady and applied to the inflated controls
     * layout.
     */
    private int controlsBackgroundColor;
    /**
     * Holds the last text passed to setTrackTitle, so the title survives a recreation through the
     * instance state and the receivers can compare it with the no_track string.
     */
    private String statusText;
    /**
     * Assigned when the audio service connects and cleared in onDestroy; because binding is
     * asynchronous, nearly every use first checks it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * This pair tracks the cache-service binding; onStop unbinds when either is true and then
     * resets both.
     */
    private boolean boundCacheService;
    private boolean bindingCacheService;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one sync runs at a time: AudioCacheServiceReceiver starts a new task only when this
     * is null or finished, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
     * to fill sections and read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description in dialog 2; saved across recreation and reset to
     * 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while dialog 3 spins; it is saved as a parcelable
     * so a recreated screen can resume the lookup.
     */
    AudioItem trackInfoItem;
    /**
     * The running details lookup; cancelling dialog 3 or destroying the screen cancels it with
     * interruption.
     */
    TrackInfoTask metadataTask;
    /**
     * Volatile so reads from other threads see the latest value; it is compared with a live
     * stream's uri to decide whether its metadata is fetched again.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays describe a playlist that must be expanded by the playlist
     * manager; it gates saving in onStop and reloading in onRestart.
     */
    private boolean expandable;
    /**
     * When true, the next service connection or playlist refresh starts track 0 and then clears
     * the flag so it happens once.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Found in onCreateOptionsMenu only when the refresh action is kept; null means the animation
     * cannot run yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts it once refreshMenuItem is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether the refresh action stays in the options menu; it is true for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show details; onPrepareDialog fills the dialog only when it is
     * set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen; it may be the very object the service plays after the connection
     * callback adopts a matching service playlist.
     */
    private Playlist playlist;
    /**
     * The cache service seen through its loader interface, handed to the adapter on each cache
     * broadcast; null while the cache service is disconnected.
     */
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate looks up the app name resource; the share commands use it when no track
     * text is available.
     */
    int appNameResId = -1;
    /**
     * Request code and track index of a sound-setting request waiting on a permission: 1 ringtone,
     * 2 notification, 3 alarm; -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Read from podcast preferences on every onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * One Toast reused for mode prompts, created on first use.
     */
    private Toast toast = null;
    /**
     * applyColorScheme overwrites both colours; controlColor tints active controls and indicators,
     * indicatorColor tints inactive indicators.
     */
    private int controlColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * bindingToService is set when a bind is requested and boundToService when it connects;
     * onStart binds only when both are false.
     */
    private boolean boundToService = false;
    private boolean bindingToService = false;

    /**
     * Whether to show ringtone commands.
     */
    private boolean showRingtoneCommand = true;

    /**
     * Whether to show notification commands.
     */
    private boolean showNotificationCommand = true;

    /**
     * Whether to show alarm commands.
     */
    private boolean showAlarmCommand = true;

    /**
     * Whether to show the share command in the track menu.
     */
    private boolean showShareCommand = true;

    /**
     * Whether to show the share action in the options menu.
     */
    private boolean showShareAction = true;
    /**
     * The visibility the next blink tick applies to the current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so Runnables posted to it touch views and
     * dialogs safely from background callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * The connection callback reconciles playlists: a non-empty service playlist that matches ours
     * replaces ours so both refer to one object, a missing or empty one receives ours, and a
     * different non-empty one is left alone. In the first two cases autoplay is switched off and
     * the start index reset; a pending autoplay then starts track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service itself, so calls below go straight to
            // the service object rather than through intents.
            Audio241919.this.audioService = (AudioService) ((ServiceBinder) binder).service.get();
            Audio241919.this.boundToService = true;

            // bindSeekBar reads audioService, so it must run after the field is assigned.
            bindSeekBar();

            // If our initial state is "paused", start blinking the progress bar
            if (Audio241919.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Make sure that our playlist information is up to date
            if (Audio241919.this.playlist != null && Audio241919.this.audioService != null) {
                Playlist servicePlaylist = Audio241919.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the current service playlist matches our playlist, adopt it.
                    if (Audio241919.this.playlist.matches(servicePlaylist)) {
                        // Adopting the service's object means later mode changes and index moves
                        // made here are seen by the service too.
                        Audio241919.this.playlist = servicePlaylist;
                        Audio241919.this.audioService.startIndex = 0;
                        Audio241919.this.audioService.setAutoPlay(false);

                        final AudioListAdapter adapter =
                                (AudioListAdapter) Audio241919.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so hand it ours.
                    Audio241919.this.audioService.setPlaylist(Audio241919.this.playlist);
                    Audio241919.this.audioService.startIndex = 0;
                    Audio241919.this.audioService.setAutoPlay(false);
                }

                // If the pending playlist has been flagged for an immediate start
                if (Audio241919.this.autoPlayPending) {
                    // playTrackAt reads the item through the adapter, so this only plays once the
                    // list adapter exists.
                    playTrackAt(0);

                    // Don't do it again
                    Audio241919.this.autoPlayPending = false;
                }
            }

            // Indicators are redrawn because the stored modes may now be read from the service
            // when no preferences are available.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; the audioService reference stays as it was.
            Audio241919.this.boundToService = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio241919.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            Audio241919.this.cacheLoader = Audio241919.this.audioCacheService;
            Audio241919.this.boundCacheService = true;
            // Selects the cache data file named for this screen as soon as the service is
            // available, before any cache queries from here.
            Audio241919.this.audioCacheService.switchCache("Audio241919_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio241919.this.boundCacheService = false;
            // The adapter receives this null on the next cache broadcast.
            Audio241919.this.cacheLoader = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies the pending visibility and then flips it, so successive ticks
            // alternate between shown and hidden text.
            if (Audio241919.this.currentTimeView != null) {
                if (Audio241919.this.blinkVisible) {
                    Audio241919.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio241919.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio241919.this.blinkVisible = !Audio241919.this.blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The updater reposts itself every 1000 ms only while the service reports playing;
            // once playback stops the loop ends, and bindSeekBar posts it again when playing
            // resumes.
            if (Audio241919.this.audioService != null) {
                if (Audio241919.this.seekBar != null) {
                    final int position = Audio241919.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00.
                    if (position != -1) {
                        Audio241919.this.seekBar.setProgress(position);
                        Audio241919.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio241919.this.seekBar.setProgress(position);
                        Audio241919.this.setCurrentTimeText("0:00");
                    }

                    // Keep updating once per second, as long as we're still playing
                    if (Audio241919.this.audioService.isPlaying()) {
                        Audio241919.this.seekBar.postDelayed(Audio241919.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * This builds the text that is shared for the given track.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "1999" and a remote uri u give "Song
        // (A, 1999) u", then wrapped in the listening_to format. A missing title falls back to the
        // uri alone, with no details in brackets.
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The bracketed part appears only when at least one of artist, album or year is
                // non-empty, and commas go only between fields actually present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // Remote items append their uri so the shared text links to the stream or file.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // Without a title the uri is used as-is, whether or not the item is remote.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        // An empty text gives "", so the callers fall back to the app name.
        return text.length() == 0 ? "" : getString(R.string.listening_to, text);
    }

    /**
     * This sets the track as a sound, asking for storage permission first if needed.
     */
    private void setAsSoundWithPermission(int requestCode, int itemIndex) {
        // The pending pair is stored first so the permission callbacks, which receive only the
        // request code, can find the track index later.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown when the system says the user has already refused
            // once; requesting with the same code sends the answer to onRequestPermissionsResult
            // under 1, 2 or 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Any outcome other than OK clears the pending pair so a later
                                // grant cannot act on a stale request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Audio241919.this.pendingRequestCode = -1;
                                        Audio241919.this.pendingItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio241919.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio241919.this.pendingRequestCode);
                                        break;
                                    default:
                                        Audio241919.this.pendingRequestCode = -1;
                                        Audio241919.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio241919.this.pendingRequestCode = -1;
                                Audio241919.this.pendingItemIndex = -1;
                            }
                        });
            } else {
                // Without a rationale the system prompt appears directly, and
                // onRequestPermissionsResult finishes the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission already held: codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION
            // and TYPE_ALARM; any other code does nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    private void loadPlaylistWithMaxAge(long maxAge) {
        // Asks the playlist manager to load the saved JSON playlist, passing maxAge in
        // milliseconds as the allowed age; the answer arrives as PLAYLIST_LOADED, or
        // PLAYLIST_NOT_LOADED, which makes this screen expand the playlist instead.
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.action.LOAD", null,
                this, Audio241919_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241919_playlist.json");
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * This fills in the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        // A null or the shared empty result yields just the title and no stream section;
        // comparison is by identity with LoadResult.empty().
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                // Example: title "Radio" with description "Live set" becomes "Radio", a blank
                // line, then "Live set".
                this.trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
            } else {
                this.trackInfoTitle = item.title;
            }
            // This builds five lines: online or offline status (any non-zero online counts
            // as online), current and unique listeners, peak listeners, max listeners, and
            // bitrate.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }
        // Stream lookups fill no artist, album or year, so onPrepareDialog hides those sections of
        // dialog 2.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * This shows a dialog containing information about the specified track.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The pending lookup is cleared at once, but the dialog swap is posted to the handler
        // because callers may run off the UI thread. setTrackInfo must run before showDialog(2),
        // whose preparation reads the fields it sets.
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing dialog 3 rather than dismissing it makes the next request build a
                    // fresh progress dialog.
                    Audio241919.this.removeDialog(3);
                    Audio241919.this.setTrackInfo(item, result);
                    Audio241919.this.trackInfoScrollY = 0;

                    // Show the newly refreshed dialog
                    Audio241919.this.showingTrackInfo = true;
                    Audio241919.this.showDialog(2);
                    Audio241919.this.isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // Drops the pending lookup: its task and item.
    void clearTrackInfo() {
        this.metadataTask = null;
        this.trackInfoItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
    void prepareTrackInfoDialog() {
    }

    /**
     * This sets the shuffle mode indicator.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // Sequential shows the shuffle icon in indicatorColor; shuffle keeps the current drawable
        // and tints it controlColor, so the brighter tint marks the active mode.
        final ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode, persists it and optionally shows a prompt.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String prompt) {
        // Our playlist is reshuffled only when shuffle is turned on; turning it off writes only
        // the mode field.
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled separately only when hasSameItems says it is not
            // our playlist. This avoids shuffling a shared playlist twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !servicePlaylist.hasSameItems(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        // Persist
        final SharedPreferences preferences =
                getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        // Stored by enum name under PLAYLIST_MODE; loadShuffleMode parses it with valueOf, so a
        // renamed constant would no longer parse. commit writes synchronously before returning.
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so only the indicator button shows a toast.
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    /**
     * This sets the repeat mode indicator.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon in indicatorColor; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the plain icon, both in controlColor.
        final ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * This sets the repeat mode, persists it and optionally shows a prompt.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String prompt) {
        // The mode goes to the service when bound and to our playlist, so both agree even when
        // they are different objects; the indicator and the stored preference follow.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        // Persist
        final SharedPreferences preferences =
                getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE and parsed back with valueOf in
                // loadRepeatMode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument;
        // back presses and outside taps go to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * This shows either the play or the pause button.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while the service plays our playlist; if it plays some other
        // list, this screen still offers play. Example: playing true but a different playlist
        // gives isPlaying false, so play is visible.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        // Views are looked up lazily and cached; onStop does not clear these two, so the first
        // lookup is reused.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound and a file exists at the path it maps the uri
        // to; CacheSyncTask uses this to find complete entries whose file has gone.
        return this.audioCacheService != null && uri != null && uri.length() > 0
                && new File(this.audioCacheService.getPath(uri)).exists();
    }

    private boolean isDifferentFromLastHtml(String uri) {
        // A null uri counts as not different; any non-null uri differs while lastBadHtml is null.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * This asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // OK opens the system screen for modifying system settings for this package with request
        // code 50; onActivityResult then resumes the stored request if the permission was granted.
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio241919.this.pendingRequestCode = -1;
                                Audio241919.this.pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
                                Audio241919.this.startActivityForResult(intent, 50);
                                break;
                            }
                            default:
                                Audio241919.this.pendingRequestCode = -1;
                                Audio241919.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio241919.this.pendingRequestCode = -1;
                        Audio241919.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * This hands the newly loaded playlist to the service, keeping the current track if possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service already holds another playlist object, the new one replaces it only if
        // matches says they list the same tracks, and it then inherits the service's current track
        // so playback keeps its place. Example: the service plays index 4 of an older copy; that
        // item is found at index 4 of newPlaylist, which becomes current.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Ids are reset before the isSameObject and matches comparisons below, so they
                // compare playlists built at different times on equal terms.
                Playlist.reset();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A different list stays with the service untouched; nothing is sent.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();

                    // If there is no current index, or it points to something unexpected,
                    // look up the service's current item in the new playlist.
                    if (currentIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(currentIndex),
                            this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            // Fall back to the URI-only lookup
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // isValidIndex rejects -1, so a track not found leaves the new playlist's own
                    // current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the list can show it for the new
                // playlist object.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null text is ignored; otherwise the single Toast's text is replaced and shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * This applies the color scheme retrieved from the swatch.
     *
     * @param baseColor The base color, or -1 to use the toolbar theme
     */
    private void applyColorScheme(int baseColor) {
        // -1 derives controlColor from the primary text colour of the toolbar theme; if that theme
        // attribute is missing, the previous controlColor is kept.
        if (baseColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, theme));
            }
        } else {
            this.controlColor = baseColor;
        }
        // indicatorColor starts as controlColor and is replaced by the theme's style colour when a
        // toolbar theme exists.
        this.indicatorColor = this.controlColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.indicatorColor = ThemeUtils.getStyleColorOr(ThemeUtils.getThemeById(this, theme), this.controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // updateModeIndicators runs after the plain tints because it retints each indicator for
        // its current mode, overriding the indicatorColor just applied.
        updateModeIndicators();

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.controlColor);
        }
    }

    /**
     * This asks the ringtone service to set the given track as a sound.
     *
     * @param itemIndex The index of the track
     * @param soundType 1 for ringtone, 2 for notification, 4 for alarm
     */
    private void setAsSound(int itemIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist loaded, valid index, not a live
        // stream, and a phone present for ringtones; the first failure shows a long toast. Only
        // then is SetRingtoneService started with the item, the playlist folder and the sound
        // type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * This starts (or restarts) the song.
     *
     * @param itemIndex The index of the song.
     */
    private void playTrackAt(final int itemIndex) {
        // Select the one that we want to go to.
        if (this.playlist != null) {
            // The current index moves before the service check, so the selection changes even when
            // nothing can be played yet.
            this.playlist.setCurrentIndex(itemIndex);
        }

        // recyclerView is set in onCreate, and the item is read through the adapter, so the
        // adapter must exist for playback to start.
        final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;
        if (item != null && this.audioService != null) {
            // Send the current playlist first.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);

            final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null,
                    this, this.audioService.getClass());
            serviceIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", itemIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes the next bindSeekBar reload the title from the
            // service for the new track.
            this.trackTitleView = null;

            // but if we haven't bound then bind now
            if (!this.boundToService) {
                this.bindingToService = true;
                // Binding with the play intent itself lets the connection callback attach the seek
                // bar once the service is up.
                bindService(serviceIntent, this.audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                bindSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int soundType) {
        String name;
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    private void setTrackTitle(String text) {
        // Save for later in case something clobbers us and we need to restore it
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * This asks the playlist manager to expand the playlist from the track resources.
     */
    private void expandPlaylist() {
        // Seeds the manager with a playlist built from an expander that carries the stored modes,
        // then sends the track resource array ids so the manager expands it and saves it to the
        // JSON file. The result arrives as PLAYLIST_EXPANDED; the refresh animation started here
        // stops on that broadcast or on ERROR_EXPANDING.
        final Intent intent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio241919_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // onCreate builds its non-expandable playlist under the same cache key.
        expander.cacheKey = "Audio241919/playlist_722780_613285_241919";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio241919_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio241919_track_files);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio241919_track_titles);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio241919_track_descriptions);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio241919_track_types);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241919_playlist.json");
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // The adapter is created once; later calls only hand it the current playlist.
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
                        R.layout.audio_list_row_audio241919));
            } else {
                final AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Scroll to the previous position
            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final int index = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // The pending autoplay starts track 0 if the service is stopped, or paused on a
            // playlist that does not match ours; a service paused on this playlist stays paused.
            // The flag clears only when a playlist and service both exist.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences =
                getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // A stored name must match a RepeatMode constant, since valueOf throws
            // IllegalArgumentException otherwise.
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        // Reached only when no preferences object was returned; the playlist, then the service,
        // then OFF supply the mode in that order.
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences =
                getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            // The stored name must match a ShuffleMode constant; the fallbacks below mirror
            // loadRepeatMode and end at SEQUENTIAL.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * This saves the list position, the player state and the current track.
     */
    private void savePlaybackState() {
        // Saves into this activity's own preferences, not the shared mode file;
        // refreshPlaylistView scrolls back to listIndex.
        if (this.layoutManager != null) {
            int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, -1 is replaced by 0.
            if (itemIndex == -1) {
                itemIndex = 0;
            }

            final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * @return True if our playlist is the one the service is playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        // This gate keeps seeking, stepping and service broadcasts from acting while the service
        // plays a playlist that does not match ours.
        return this.audioService != null && this.playlist != null
                && this.playlist.matches(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 writing system settings needs no runtime grant, so this is true there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private void stopBlinking() {
        // Visibility is restored because the blinker may stop during a hidden phase.
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE returns false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * This starts animating the refresh button, or defers it until the menu item exists.
     */
    private void startRefreshAnimation() {
        // The menu may not exist yet, as when called from onCreate; the flag then lets
        // onCreateOptionsMenu start the animation once refreshMenuItem is found, and it is saved
        // across recreation.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Stops the refresh animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag keeps a later menu creation from restarting a finished animation.
        this.startProgressWhenActionReady = false;
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * This keeps the seek bar in sync with the service.
     */
    private void bindSeekBar() {
        // The view is looked up every time because onStop drops the seekBar reference. The bar is
        // enabled only while the service plays our playlist; otherwise it is disabled and left as
        // it is.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The maximum uses the service's duration, in the same units as getPosition
                    // and seekTo, so progress values can be passed straight through.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is reloaded only after playTrackAt or onStop cleared the cached
                    // title view.
                    if (this.trackTitleView == null) {
                        setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second updater, which keeps itself going while
                        // playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the updater and receivers
                        // report fromUser false and so never send a seek back.
                        if (fromUser && Audio241919.this.audioService != null) {
                            if (Audio241919.this.isPlayingCurrentPlaylist()) {
                                // Seeking requires our playlist to still be playing, but the label
                                // follows the drag either way.
                                Audio241919.this.audioService.seekTo(progress);
                            }
                            Audio241919.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * This saves the playlist through the playlist manager.
     */
    private void savePlaylist() {
        // Hands the current playlist to the manager and asks it to write the JSON file;
        // PLAYLIST_SAVED is the reply.
        final Intent intent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.action.SAVE", null,
                this, Audio241919_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241919_playlist.json");
        Audio241919_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    @Override
    public final void onItemClick(int itemIndex) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (itemIndex >= 0) {
            playTrackAt(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        // Group ids encode the command and item ids the track index; onContextItemSelected
        // switches on the group and reads the index back from getItemId. An invalid index gets no
        // entries at all.
        if (this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
            final AudioItem item = this.playlist.getItem(itemIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens the details lookup; it is offered only when the item exists.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // ...ringtone
            if (this.showRingtoneCommand && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            // ...notification sound
            if (this.showNotificationCommand) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            // ...alarm sound
            if (this.showAlarmCommand) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            // ...share
            if (this.showShareCommand) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // ...download cache, for remote files only
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
                menu.add(11, itemIndex, 0, R.string.cache_menu_download_and_play);
                menu.add(12, itemIndex, 0, R.string.cache_menu_download);
                menu.add(13, itemIndex, 0, R.string.cache_menu_cancel);
                menu.add(14, itemIndex, 0, R.string.cache_menu_go_to_track);
                menu.add(15, itemIndex, 0, R.string.cache_menu_play);
                menu.add(16, itemIndex, 0, R.string.cache_menu_pause);
                menu.add(17, itemIndex, 0, R.string.cache_menu_stop);
                menu.add(18, itemIndex, 0, R.string.cache_menu_reset);
                menu.add(19, itemIndex, 0, R.string.cache_menu_delete);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio241919_activity_title);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code for the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Resumes through setAsSoundWithPermission, which may still have to ask for
                // storage permission.
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                // Declined: the stored request is dropped.
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands our playlist to the service and starts its play action at the
                // playlist's current index, or 0 with no playlist; PLAYER_TYPE 0 matches the
                // intent used when binding in onStart.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays our list it steps itself; otherwise only the local
                // current index moves and the list redraws, so the next play starts from there.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPrevAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // MANUAL marks this as a user step rather than an end-of-track advance.
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes: a stored SEQUENTIAL turns shuffle on,
                // anything else turns it off.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index
        int itemIndex = item.getItemId();
        boolean handled;
        // Item id -1 goes to the base class unhandled.
        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                // Setting a sound needs two grants in turn: writing system settings, checked here,
                // and then storage inside setAsSoundWithPermission. The request code equals the
                // group id, so 1, 2 and 3 keep their meaning through both steps.
                case 1:
                    if (this.showRingtoneCommand) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                    break;
                case 2:
                    if (this.showNotificationCommand) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                    break;
                case 3:
                    if (this.showAlarmCommand) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, itemIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                    break;
                case 4:
                    if (this.showShareCommand) {
                        Intent intent;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String body = buildNowPlayingText(selectedItem);
                                // An item with neither title nor uri shares a listening_to text
                                // built from the app name.
                                String text = body.length() == 0
                                        ? getString(R.string.listening_to,
                                        DeviceInfo.getAppName(this, this.appNameResId)) : body;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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
                case 6:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            selectedItem.source.isLive();
                            // onPrepareDialog for dialog 3 reads trackInfoItem to choose and start
                            // the lookup, so it must be set before showDialog.
                            this.trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            // Groups 11 and 12 differ only in the last requestDownload argument
                            // and the AUTOPLAY extra, true here and false there; without a bound
                            // cache service an intent starts it instead.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(selectedItem.uri, false, false);
                                break;
                            }
                            Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            this.audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both start the track from the list.
                case 14:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when this row is the current track of the playlist
                    // the service is playing.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.matches(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(itemIndex)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this,
                                this.audioService.getClass()));
                    }
                    break;
                case 18:
                    // For the playing track this rewinds playback to 0 and zeroes its cached
                    // progress; for any other track only the cached progress is zeroed, which
                    // needs the cache service. The list redraws only if something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated;
                        if (this.playlist.matches(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
                            }
                            updated = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemIndex), 0);
                            updated = true;
                        } else {
                            updated = false;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(selectedItem.uri);
                                break;
                            }
                            Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class, and its answer is returned as-is.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, and
        // recyclerView is set before any refreshPlaylistView call.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio241919_activity_title);

        // Set up the controls
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its layout, which
            // onToolbarSwatchReady looks up as music_controls.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of itself when items change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.appNameResId == -1) {
            this.appNameResId = DeviceInfo.getAppNameResId(this);
        }

        boolean restoringTrackInfo;
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            boolean wasShowingTrackInfo = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was pending or dialog 2 was showing.
            restoringTrackInfo = this.trackInfoItem != null ? true : wasShowingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        this.autoPlayPending = false;

        // When the manager is idle for this screen a new load or build starts; when it is busy its
        // broadcast will deliver the playlist, so only flags and the animation are restored.
        if (!Audio241919_PlaylistManager.isLoadingOrExpanding(this)) {
            this.expandable = Playlist.isExpandable(this,
                    R.array.Audio241919_track_types,
                    R.array.Audio241919_track_files);

            if (this.expandable) {
                this.needRefreshAction = true;
                // Accept a cached playlist up to one day old, unless track info is being restored
                loadPlaylistWithMaxAge(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays
                // without the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio241919/playlist_722780_613285_241919";
                final Playlist.PlaylistExpander tracksExpander = expander.withTracks(this,
                        R.array.Audio241919_track_files,
                        R.array.Audio241919_track_titles,
                        R.array.Audio241919_track_descriptions,
                        R.array.Audio241919_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = loadShuffleMode();
                tracksExpander.repeatMode = loadRepeatMode();
                tracksExpander.className = getClass().getName();
                this.playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // The chained assignment sets needRefreshAction and expandable to the same value.
                this.needRefreshAction = this.expandable = Playlist.isExpandable(this,
                        R.array.Audio241919_track_types,
                        R.array.Audio241919_track_files);
            }

            if (Audio241919_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyColorScheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 shows the details and dialog 3 the loading spinner; both are managed dialogs,
        // so onPrepareDialog runs before every showing.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag keeps a recreated screen from reopening the
                                // dialog.
                                Audio241919.this.showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio241919.this.showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the pending operation
                        if (Audio241919.this.metadataTask != null) {
                            Audio241919.this.metadataTask.cancel(true);
                            Audio241919.this.metadataTask = null;
                            Audio241919.this.trackInfoItem = null;
                            Audio241919.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // showShareAction decides whether the share action is pinned to the toolbar or removed.
        if (this.showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // needRefreshAction is true for expandable playlists, which the refresh action re-expands.
        if (this.needRefreshAction) {
            // Find item for animation later
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // The animation may have been deferred until the refresh item existed
            if (this.startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;

            // Remove the option to refresh
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling with interruption keeps an AsyncTask's onPostExecute from running, so a
        // finished lookup cannot show dialogs on this destroyed screen.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String body = "";
                // When the service has a track, its title and current item are used; otherwise the
                // playlist's current item is described with buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    // Prefer the service track information, which is more up-to-date
                    String nowPlayingText = this.audioService.getTrackTitle();
                    // The no_track placeholder is not worth sharing, so it leaves the body empty.
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, nowPlayingText);
                    }

                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (body.length() > 0) {
                            body = body + " ";
                        }
                        body = body + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    body = buildNowPlayingText(this.playlist.getCurrentItem());
                }

                // An empty body falls back to a listening_to text built from the app name.
                String text = body.length() == 0
                        ? getString(R.string.listening_to, DeviceInfo.getAppName(this, this.appNameResId))
                        : body;

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // Expand the episode list
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                // Shuffle menu items return false, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat commands are handled only when a playlist exists; otherwise the base
                // class gets the item.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items, and those reported as unhandled above, go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored scroll position current for the next
        // refreshPlaylistView.
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Each section follows one pattern: heading, divider line and text are shown
                // together when the text is non-empty and hidden together otherwise; a missing
                // title shows track_has_no_title instead.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView;

                    // Set title
                    textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            textView.setText(this.trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Set artist
                    View header = this.trackInfoView.findViewById(R.id.artist_heading);
                    View line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set album
                    header = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set year
                    header = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set Shoutcast-specific information, if we have it
                    header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Set description
                    header = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore scroll position
                            final ScrollView scrollView =
                                    (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted because the new text has not been laid out
                                // yet when the dialog is prepared.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio241919.this.trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    // For live streams, the metadata is fetched again only when the URI differs
                    // from lastBadHtml. Otherwise the info dialog opens with an empty result.
                    if (item.source.isLive()) {
                        // Only retrieve new stream metadata if the URI has changed
                        if (isDifferentFromLastHtml(item.uri)) {
                            this.trackInfoItem = item;
                            final AudioLoader remoteTask = new AudioLoader(new LoadResultListener(this, item));
                            this.metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        final TrackInfoCallback listener = new TrackInfoCallback(this, item);
                        // Asset paths are prefixed with the playlist folder. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // the uri as given.
                        if (item.isAsset()) {
                            final AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            this.metadataTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.metadataTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Other non-live items are read by uri with LocalMetadataTask; both
                            // tasks report to the same TrackInfoCallback.
                            final LocalMetadataTask localTask = new LocalMetadataTask(listener);
                            this.metadataTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (this.handler != null) {
                    // Nothing is being loaded, so the progress dialog is removed and a long
                    // unable_to_get_track_info toast is shown. This is posted because it cannot be
                    // done while the dialog is still being prepared.
                    this.handler.post(new TrackInfoErrorTask(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked entry in each submenu is taken from the stored modes, so the menu matches
        // the indicators.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int checkedId;
                switch (repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                final MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults may be empty when the prompt was interrupted, which counts as not granted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every request code, including unrelated ones passed to
        // the base class.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return: status EXPANDED starts a new
        // expansion and SAVED reloads the file, accepting one up to 86400000 ms, a day, old.
        if (this.expandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio241919_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is written only when a lookup is running, so onCreate reads null
        // otherwise.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.expandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The play mode is reread each time the screen becomes visible, so preference changes made
        // elsewhere apply.
        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        // If we're not already bound to the service, be sure to do so - there may be an extant
        // instance with a running playlist
        if (!this.boundToService && !this.bindingToService) {
            this.bindingToService = true;

            final Intent intent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null,
                    this, AudioService.class);
            // PLAYER_TYPE 0 matches the play intent sent by the play button.
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
            bindService(intent, this.audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever not yet bound, even if a bind is already pending.
        if (!this.boundCacheService) {
            this.bindingCacheService = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registrations stay paired.
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        if (this.audioCacheServiceReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DELETED");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.LOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(this.audioCacheServiceReceiver, filter);
        }

        // Reattaches the seek bar right away with whatever service reference is held; the
        // connection callback attaches it again once the service connects.
        bindSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Persist an expandable playlist unless the manager is already saving or expanding it
        if (this.expandable && !Audio241919_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The running sync is cancelled; its loops check isCancelled and stop early.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService is called once a bind was requested, even before it connects. The flags
        // are reset so onStart binds again.
        if (this.boundToService || this.bindingToService) {
            unbindService(this.audioServiceConnection);
            this.boundToService = false;
            this.bindingToService = false;
        }
        if (this.boundCacheService || this.bindingCacheService) {
            unbindService(this.cacheServiceConnection);
            this.boundCacheService = false;
            this.bindingCacheService = false;
        }

        // Receivers are unregistered here so no broadcast reaches the screen while it is stopped.
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        if (this.audioCacheServiceReceiver != null) {
            unregisterReceiver(this.audioCacheServiceReceiver);
            this.audioCacheServiceReceiver = null;
        }

        // Dropping these references makes bindSeekBar look them up again and reload the title
        // after restart.
        this.trackTitleView = null;
        this.seekBar = null;

        // Stop any animation, just in case we rebind.
        stopRefreshAnimation();
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A backgroundColor of -1 leaves the controls background unchanged; the foreground colour,
        // -1 included, goes to applyColorScheme.
        if (backgroundColor != -1) {
            this.controlsBackgroundColor = backgroundColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        applyColorScheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This broadcast receiver receives intents from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This broadcast receiver receives intents from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED follow the same steps: keep the stored modes, adopt the
            // manager's playlist, sync it into the service, then redraw. updateService is decided
            // before our playlist is replaced; it is false when unbound, or when the service holds
            // a playlist that does not match our previous one, so a different list keeps playing
            // untouched.
            boolean updateService = true;
            final String action = intent.getAction();
            if ("com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (Audio241919.this.audioService == null
                        || Audio241919.this.audioService.getPlaylist() != null
                        && !Audio241919.this.audioService.getPlaylist().matches(Audio241919.this.playlist)) {
                    updateService = false;
                }

                // Save existing modes
                final Playlist.RepeatMode repeatMode = Audio241919.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio241919.this.loadShuffleMode();

                final Playlist loadedPlaylist = Audio241919_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio241919.this.playlist = loadedPlaylist;
                    Audio241919.this.playlist.repeatMode = repeatMode;
                    Audio241919.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list redraw so the inherited current
                    // index shows at once.
                    Audio241919.this.syncServicePlaylist(Audio241919.this.playlist);

                    // Refresh list
                    Audio241919.this.refreshPlaylistView();
                    Audio241919.this.updateModeIndicators();
                    // A loaded playlist is written straight back, now carrying the current modes
                    // and index.
                    Audio241919.this.savePlaylist();

                    if (updateService) {
                        // updateService is true only with a bound service, so audioService is
                        // non-null here.
                        Audio241919.this.audioService.setPlaylist(Audio241919.this.playlist);
                        Audio241919.this.audioService.startIndex = 0;
                    }

                    // Bind to service to get current progress, if it's already playing
                    Audio241919.this.bindSeekBar();

                    // Progress should blink while paused
                    if (Audio241919.this.audioService != null && Audio241919.this.isPlayingCurrentPlaylist()
                            && Audio241919.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio241919.this.startBlinking();
                    }
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the track resources.
                Audio241919.this.expandPlaylist();
            } else if ("com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Audio241919.this.audioService == null
                        || Audio241919.this.audioService.getPlaylist() != null
                        && !Audio241919.this.audioService.getPlaylist().matches(Audio241919.this.playlist)) {
                    updateService = false;
                }

                // Save existing modes
                final Playlist.RepeatMode repeatMode = Audio241919.this.loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio241919.this.loadShuffleMode();

                final Playlist expandedPlaylist = Audio241919_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio241919.this.playlist = expandedPlaylist;
                    Audio241919.this.playlist.repeatMode = repeatMode;
                    Audio241919.this.playlist.shuffleMode = shuffleMode;
                    Audio241919.this.syncServicePlaylist(Audio241919.this.playlist);
                    Audio241919.this.refreshPlaylistView();
                    Audio241919.this.updateModeIndicators();

                    if (updateService) {
                        Audio241919.this.audioService.setPlaylist(Audio241919.this.playlist);
                        Audio241919.this.audioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager returned no playlist.
                Audio241919.this.stopRefreshAnimation();
            } else if (!"com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.wellatix.lagu.anak.TK.Audio241919.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get error code
                final String statusName =
                        intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio241919.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * This broadcast receiver receives intents from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache change is reconciled with the playlist and shown in the list.
            final AudioListAdapter adapter = (AudioListAdapter) Audio241919.this.recyclerView.getAdapter();
            if (adapter != null) {
                // The adapter gets the current loader each time, null while the cache service is
                // disconnected.
                adapter.setCacheLoader(Audio241919.this.cacheLoader);
            }
            // Broadcasts that arrive while a sync is running are dropped rather than queued; the
            // running sync reads the latest cache state as it goes.
            if (Audio241919.this.cacheSyncTask == null
                    || Audio241919.this.cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                Audio241919.this.cacheSyncTask = new CacheSyncTask();
                Audio241919.this.cacheSyncTask.activity = Audio241919.this;
                Audio241919.this.cacheSyncTask.execute();
            }
        }
    }

    /**
     * This broadcast receiver receives intents from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only handle events for the playlist that the service is playing
            if (Audio241919.this.isPlayingCurrentPlaylist()) {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // zeroes the progress before duration and position are known.
                        case Preparing:
                            // Get new track title
                            if (Audio241919.this.audioService != null) {
                                Audio241919.this.setTrackTitle(Audio241919.this.audioService.getTrackTitle());
                            }
                            Audio241919.this.updatePlayPauseButtons(true);
                            Audio241919.this.stopBlinking();

                            // Set elapsed time text and seek bar to zero
                            if (Audio241919.this.seekBar != null) {
                                Audio241919.this.seekBar.setProgress(0);
                            }
                            Audio241919.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            Audio241919.this.resetProgress();
                            Audio241919.this.updatePlayPauseButtons(false);
                            Audio241919.this.stopBlinking();
                            // Stopped clears a real track title but keeps the no_track text.
                            if (Audio241919.this.statusText != null
                                    && !Audio241919.this.statusText.equals(Audio241919.this.getString(R.string.no_track))) {
                                Audio241919.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing calls bindSeekBar, which sets the new duration as maximum
                            // and restarts the once-a-second updater.
                            Audio241919.this.bindSeekBar();
                            Audio241919.this.updatePlayPauseButtons(true);
                            Audio241919.this.stopBlinking();
                            break;
                        case Paused:
                            Audio241919.this.updatePlayPauseButtons(false);
                            Audio241919.this.startBlinking();
                            break;
                        default:
                            break;
                    }

                    // Redraw list
                    final RecyclerView.Adapter adapter = Audio241919.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio241919.this.seekBar != null) {
                        final int position =
                                intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
                        Audio241919.this.seekBar.setProgress(position);
                        Audio241919.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText =
                            intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; a real text arriving while the service is
                    // stopped with a title already set is blanked instead.
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (Audio241919.this.audioService != null
                                && Audio241919.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && Audio241919.this.statusText != null
                                && !Audio241919.this.statusText.equals(Audio241919.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = Audio241919.this.getString(R.string.no_track);
                    }
                    Audio241919.this.setTrackTitle(nowPlayingText);
                } else if (!"com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action)
                        && "com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action)) {
                    final String errorMessage =
                            intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio241919.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * This synchronizes the cache state of the playlist items with the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by AudioCacheServiceReceiver before execute, since the task reads the playlist and
         * both services through it.
         */
        Audio241919 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updatedCache;
            // The playlist is captured once, so the loop keeps using it even if a broadcast
            // replaces the field meanwhile.
            final Playlist syncPlaylist = activity.playlist;
            if (syncPlaylist != null && activity.audioCacheService != null) {
                // Example trace: the service streams item 2 of our list; item 2 becomes STREAMING,
                // while any other entry still marked PLAYING or STREAMING is set to STOPPED.
                final boolean cacheEnabled = CacheSettings.isCleanupEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    final boolean isPlayingPlaylist = syncPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item.
                    final AudioItem currentItem =
                            isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = syncPlaylist.size();
                    updatedCache = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        final AudioItem item = syncPlaylist.getItem(index);
                        if (item != null) {
                            final String itemUri = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(itemUri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A complete entry is marked incomplete when caching is off or
                                // its file is gone from disk.
                                if (cacheItem.complete && !(cacheEnabled && activity.isCachedFileAvailable(itemUri))) {
                                    activity.audioCacheService.setComplete(itemUri, false);
                                    updatedCache = true;
                                }

                                // Synchronize state
                                final CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, queued downloadable entries that are not
                                // live are requested; this alone does not mark the list as
                                // changed.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrentItem)) {
                                    // Clear invalid playing status
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    updatedCache = true;
                                }
                            }

                            // Only the service's current item of our playlist gets its playing,
                            // streaming or paused state copied into the cache.
                            if (isPlayingPlaylist && isCurrentItem) {
                                // Sync playing status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                        updatedCache = true;
                                    } else {
                                        activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                        updatedCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updatedCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service, only the completeness check runs.
                    final int playlistSize = syncPlaylist.size();
                    updatedCache = false;
                    for (int index = 0; index < playlistSize && !isCancelled(); index++) {
                        final AudioItem item = syncPlaylist.getItem(index);
                        if (item != null) {
                            final String itemUri = item.uri;
                            if (activity.audioCacheService.contains(itemUri)
                                    && activity.audioCacheService.getItem(itemUri).complete
                                    && !(cacheEnabled && activity.isCachedFileAvailable(itemUri))) {
                                activity.audioCacheService.setComplete(itemUri, false);
                                updatedCache = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                updatedCache = false;
            }
            // The Boolean tells onPostExecute whether any cache entry changed.
            return new Boolean(updatedCache);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean updatedCache = (Boolean) result;
            // The list redraws only when the task finished uncancelled and changed something.
            if (!isCancelled() && updatedCache && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the track info fields from the item and the read tags, then shows dialog 2.
     */
    static final class TrackInfoCallback implements TrackInfoListener {

        final Audio241919 audio;
        final AudioItem item;

        TrackInfoCallback(Audio241919 audio, final AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Order matters: the spinner goes, the pending lookup clears, the fields are filled,
            // and showDialog(2) comes last because its preparation reads those fields.
            audio.removeDialog(3);
            audio.clearTrackInfo();
            audio.trackInfoTitle = item.title;
            // A null result means no tags were read, so artist, album and year are emptied and
            // their sections hidden.
            if (trackInfo != null) {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoYear = trackInfo.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;
            audio.refreshTrackInfoViews();
            // The flag must be set before showDialog, or onPrepareDialog leaves dialog 2 unfilled.
            audio.showingTrackInfo = true;
            audio.prepareTrackInfoDialog();
            audio.showDialog(2);
        }

    }
}
