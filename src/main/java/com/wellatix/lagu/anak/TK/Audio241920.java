/*
 * Shows a list of audio tracks with play, pause, previous and next controls, a seek bar with time
 * texts, shuffle and repeat indicators, and a per-track context menu for ringtones, sharing, track
 * info and a download cache. onStart binds AudioService and AudioCacheService and registers four
 * broadcast receivers, and onStop unbinds and unregisters them again. The playlist is either built
 * straight from resource arrays in onCreate or loaded and expanded by Audio241920_PlaylistManager,
 * whose broadcasts replace the playlist field and pass it to the service through syncPlaylist.
 * Shuffle and repeat modes live in shared preferences and are read back whenever an indicator or
 * menu is drawn. Ringtone requests carry pendingRequestCode and pendingItemIndex across permission
 * and settings callbacks, and track info uses showDialog: dialog 3 starts a metadata task, and
 * dialog 2 renders the trackInfo fields that showTrackInfo fills.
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
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio241920 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.AudioItemClickListener,
        AudioListAdapter.TrackMenuListener {

    /**
     * Preference file for PLAYLIST_MODE and REPEAT_MODE. The list scroll position, player state
     * and current track go to getPreferences instead, which is a separate per-activity file.
     */
    private static final String SHARED_PREFS_NAME = "com.wellatix.lagu.anak.TK.AudioActivity";
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills the dialog for each id.
     */
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Progress dialog id; preparing it starts the metadata lookup for pendingTrackItem.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Maximum playlist age handed to loadPlaylist on a normal start and on restart; onCreate
     * passes 0 instead while track info is being restored.
     */
    private static final long day = DateUtils.DAY_IN_MILLIS;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentHelper navigationHelper = new AndromoActivity.ParentHelper();
    private int toolbarColor;
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding;
     * nearly every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once the cache service connects; cacheServiceBinding is set as soon as bindService is
     * called, and onStop unbinds when either is true.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * Direct handle used for in-process cache calls; when it is null, download and delete requests
     * go out as service intents instead.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * At most one CacheSyncTask is started at a time: the cache receiver starts a new one only
     * when this is null or finished, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog; saved from the scroll view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo text fields are filled by showTrackInfo or restored in onCreate, rendered by
     * onPrepareDialog, and written back in onSaveInstanceState; an empty or null field hides its
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value is saved with the instance state so the
     * lookup can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task; cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream uri by isNewErrorHtml; a live item whose uri equals it skips the
     * network lookup and gets an empty result.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays need expansion by the playlist manager; decides between loading
     * through the manager and building the list in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first of onServiceConnected or setupList to run plays track 0 and clears it;
     * onCreate sets it false.
     */
    private boolean pendingTrackSeek;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction request made before the options menu existed, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; without it the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open; OK or cancel clears it, and it is saved so the
     * dialog can be reopened after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been looked up; onCreate fills it once.
     */
    int appNameResId = -1;
    /**
     * -1 in both pending fields means no ringtone request is waiting for a permission or settings
     * result.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType storedMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarColors, which onCreate calls and
     * onToolbarSwatchReady calls again.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped on every blink tick; the tick shows the time text when it is true and hides it when
     * false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it; showTrackInfo and
     * onPrepareDialog post dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder carries the service instance, and the cast ties this connection to
            // AudioService.
            audioService = (AudioService) binder.service.get();
            audioServiceBound = true;
            // updateSeekBar reads audioService, so it has to run after the field is set.
            updateSeekBar();
            // A service that is already paused starts the blinking time text at once.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            Playlist svcPlaylist;
            if (playlist != null && audioService != null) {
                svcPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's list, starting at index 0 with
                // auto play off, so nothing plays by itself.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(svcPlaylist);
                }
                // A play request that waited for the service runs here now that the service is
                // known.
                if (pendingTrackSeek) {
                    playTrack(0);
                    pendingTrackSeek = false;
                }
            }
            // Indicators come from the saved preferences, not from the service, so they match the
            // menu check marks.
            updateShuffleIndicator(Audio241920.this.getSavedShuffleMode());
            updateRepeatIndicator(Audio241920.this.getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old instance until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            // The same object serves as the adapter's cache loader, which the cache receiver
            // passes to the adapter on each broadcast.
            cacheSession = audioCacheService;
            cacheServiceBound = true;
            // Each activity keeps its own cache index file, so switching happens on every connect.
            audioCacheService.switchCache("Audio241920_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The adapter keeps whatever loader it was given until the next cache broadcast sets
            // it again.
            cacheSession = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily, so early ticks do nothing until
            // setCurrentTimeText has found it.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the update makes visibility alternate on each tick of the
                // controller.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once, then posts itself again after 1000 ms only while
     * the service is playing, so the loop ends on its own when playback stops or seekBar is
     * dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposting on the seek bar ties the loop to the view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text. It holds the title, then artist, album and year in brackets as far as
     * they exist, then the uri for remote items, all inside R.string.listening_to. For example,
     * title "Song", artist "Ann", no album, year "2001" and a remote uri u give "Song (Ann, 2001)
     * u". With no title, only the uri is used, with no details and no second copy of it. A null
     * item, or one with neither title nor uri, gives "" so the callers fall back to the app name.
     */
    private String describeTrack(AudioItem item) {
        String trackDescription = "";
        String trackTitle, trackArtist, trackAlbum, trackYear;
        boolean hasArtist, hasAlbum, hasYear;
        if (item != null) {
            trackTitle = item.title;
            // An untitled item uses its uri alone: no details are added and the remote uri is not
            // appended again.
            if (trackTitle == null || trackTitle.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackDescription = item.uri;
                }
            } else {
                trackDescription = trackTitle;
                trackArtist = item.artist;
                trackAlbum = item.album;
                trackYear = item.year;
                hasArtist = (trackArtist != null && trackArtist.length() > 0);
                hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                hasYear = (trackYear != null && trackYear.length() > 0);
                // Separators go only between parts that exist. For example, no artist, album
                // "Best" and year "1999" give "Song (Best, 1999)", and only a year gives "Song
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    trackDescription += " (";
                    if (hasArtist) {
                        trackDescription += trackArtist;
                        if (hasAlbum) {
                            trackDescription += (", " + trackAlbum);
                        }
                        if (hasYear) {
                            trackDescription += (", " + trackYear);
                        }
                    } else if (hasAlbum) {
                        trackDescription += trackAlbum;
                        if (hasYear) {
                            trackDescription += (", " + trackYear);
                        }
                    } else if (hasYear) {
                        trackDescription += trackYear;
                    }
                    trackDescription += ")";
                }
                // The uri is added after the brackets, with a space, only for remote items, so
                // local files never expose their path.
                if (item.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += item.uri;
                }
            }
        }
        // Returning "" rather than the formatted string lets callers test length to pick the
        // app-name fallback.
        return trackDescription.length() == 0 ? "" : getString(R.string.listening_to, trackDescription);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The title string doubles as the analytics title and the toolbar title set in onCreate.
        return getString(R.string.Audio241920_activity_title);
    }

    /**
     * Type 1, 2 and 3 stand for ringtone, notification and alarm sound, and reach setRingtone with
     * the matching RingtoneManager type. Both pending fields are stored first so the permission
     * result can finish the request.
     */
    private void setTrackAsSound(int type, int itemIndex) {
        String rationale;
        this.pendingRequestCode = type;
        this.pendingItemIndex = itemIndex;
        // Without external storage write permission the request waits for
        // onRequestPermissionsResult, which uses the request code as the type and pendingItemIndex
        // as the track.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button asks for the permission with pendingRequestCode as
            // the request code, so the type survives the round trip.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                rationale = getString(R.string.file_save_permission_request);
                showConfirmDialog(rationale,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio241920.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel and any other button drop the pending request so
                                        // a later result does not act on it.
                                        Audio241920.this.pendingRequestCode = -1;
                                        Audio241920.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Audio241920.this.pendingRequestCode = -1;
                                Audio241920.this.pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // With no rationale to show, the type itself is the request code, keeping request
                // codes 1 to 3 equal to the types.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Permission already present, so the sound is set at once and the pending fields
                // are cleared afterwards.
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is younger than
     * maxAgeMillisecs; the PlaylistManagerReceiver registered in onStart handles the
     * PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts that follow.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.action.LOAD", null,
                Audio241920.this, Audio241920_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241920_playlist.json");
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Clears the pending lookup at once, then posts the dialog work to the handler: it removes the
     * progress dialog, fills the trackInfo fields from item and result, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The platform line separator joins the title, description and stream lines.
                String nl = System.getProperty("line.separator");
                // removeDialog discards the progress dialog, so the next showDialog for it builds
                // a fresh one.
                Audio241920.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // A null result, or the very object LoadResult.empty() returns (compared with ==),
                // shows only the item title and hides the stream section.
                if (result == null || result == LoadResult.empty()) {
                    Audio241920.this.trackInfoTitle = item.title;
                    Audio241920.this.trackInfoShoutcast = "";
                } else {
                    if (result.getDescription().length() > 0) {
                        // The description follows after two line breaks, for example title "Song"
                        // and description "Live set" give "Song", a blank line, then "Live set".
                        Audio241920.this.trackInfoTitle = item.title + nl + nl + result.getDescription();
                    } else {
                        Audio241920.this.trackInfoTitle = item.title;
                    }
                    // An online value of 0 shows as offline, and any other value as online.
                    Audio241920.this.trackInfoShoutcast =
                            (result.online == 0 ?
                                    getString(R.string.metadata_status_offline) :
                                    getString(R.string.metadata_status_online)) +
                                    nl +
                                    getString(R.string.metadata_current_listeners,
                                            result.currentListeners, result.uniqueListeners) +
                                    nl +
                                    getString(R.string.metadata_peak_listeners,
                                            result.peakListeners) +
                                    nl +
                                    getString(R.string.metadata_max_listeners,
                                            result.maxListeners) +
                                    nl +
                                    getString(R.string.metadata_bitrate,
                                            result.bitrate);
                }
                // Artist, album and year are always cleared here, so those sections stay hidden in
                // onPrepareDialog for this path.
                Audio241920.this.trackInfoArtist = "";
                Audio241920.this.trackInfoAlbum = "";
                Audio241920.this.trackInfoYear = "";
                Audio241920.this.trackInfoDescription = item.description;
                // New info always opens scrolled to the top.
                Audio241920.this.trackInfoScrollY = 0;
                Audio241920.this.showingTrackInfo = true;
                // showDialog builds dialog 2 through onCreateDialog the first time, and
                // onPrepareDialog refills it from the fields on every show.
                Audio241920.this.showDialog(DIALOG_TRACK_INFO);
                Audio241920.this.isNewErrorHtml(item.uri);
            }
        });
    }

    // Drops the pending lookup: its task and item.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
    void prepareTrackInfoDialog() {
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or a tap
     * outside reaches cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only while the service plays and holds a list matching this
     * activity's; in every other case the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && this.isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and given the activity so CacheSyncTask can call it from its background thread. It is
     * false with no cache service or an empty name, otherwise it reports whether the file at the
     * service's cache path exists.
     */
    private static boolean isFileCached(Audio241920 actv, String filename) {
        boolean result = false;
        if (actv.audioCacheService != null) {
            if (filename != null && filename.length() > 0) {
                String cachePath = actv.audioCacheService.getPath(filename);
                File cacheFile = new File(cachePath);
                result = cacheFile.exists();
            }
        }
        return result;
    }

    /**
     * True for any non-null value that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewErrorHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package;
     * onActivityResult with request code 50 resumes the ringtone request if the right was granted.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        String message;
        this.pendingRequestCode = type;
        this.pendingItemIndex = itemIndex;
        message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        String uri;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri makes the settings screen open on this app.
                                uri = "package:com.wellatix.lagu.anak.TK";
                                intent.setData(Uri.parse(uri));
                                // Request code 50 is the one onActivityResult checks.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio241920.this.pendingRequestCode = -1;
                                Audio241920.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Audio241920.this.pendingRequestCode = -1;
                        Audio241920.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands pl to the service while keeping the service's place in it. If the service holds the
     * activity's current playlist object, no index is copied, only the playback state. If it holds
     * a different list with other tracks (matches false), the method returns and nothing is handed
     * over. If it holds the same tracks, the current index is carried across: the service list's
     * own index is kept while it still points at the service's current item; otherwise that item
     * is looked up in pl, first as an item and then by uri. An index that is not valid for pl
     * leaves pl's index as it was. When the service has no playlist yet, pl is handed over with no
     * index or state copied.
     */
    private void syncPlaylist(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.reset();
                if (!currentPlaylist.isSameObject(playlist)) {
                    if (!currentPlaylist.matches(pl)) {
                        return;
                    }
                    int idx = currentPlaylist.getCurrentIndex();
                    // The service list's own index is trusted only while it still points at the
                    // service's current item. For example, if its index is 3 but the playing item
                    // now sits at 5 in pl, idx becomes 5.
                    if (idx == -1 || !AudioItem.isSame(currentPlaylist.getItem(idx), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Lookup by item first, then by uri, so a rebuilt item object with the
                            // same uri still matches.
                            idx = pl.indexOf(currentItem);
                            if (idx == -1) {
                                idx = pl.indexOf(currentItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (pl.isValidIndex(idx)) {
                        pl.setCurrentIndex(idx);
                    }
                }
                pl.playbackState = audioService.getPlaybackState();
            }
            // Every setPlaylist call in this class is followed by startIndex = 0; keep the two
            // together.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast object is reused, and its text is replaced before each show.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sets the shuffle mode on the activity list and on the service list, saves it under
     * PLAYLIST_MODE and optionally shows statusText. Shuffle reorders the activity list, and the
     * service list is reordered only when playlist is null or hasSameItems is false.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String statusText) {
        Playlist pl;
        SharedPreferences.Editor editor;
        SharedPreferences sharedPrefs;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !pl.hasSameItems(playlist))) {
                pl.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            if (editor != null) {
                // Stored by enum name, which getSavedShuffleMode turns back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the indicator and menu read the new mode right
                // away.
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * OFF and any other mode show the plain repeat icon in the inactive color, ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView modeIndicator;
        modeIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (modeIndicator != null) {
            switch (mode) {
                case OFF:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    modeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    modeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the activity list, redraws the indicator, saves
     * REPEAT_MODE and optionally shows statusText.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        SharedPreferences.Editor editor;
        SharedPreferences sharedPrefs;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable; SEQUENTIAL and any other mode
     * reset the icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton modeIndicator;
        modeIndicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (modeIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    modeIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    modeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null TelephonyManager counts as telephony present; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The setters below look their view up on first use and keep it; onStop and playTrack null
     * some of them so the next call looks again.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is absent, and is saved and restored with the
        // instance state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * A color of -1 means none was given: the active color then comes from the toolbar theme, or
     * stays as it was when there is no theme. The inactive color falls back to the active one. The
     * transport buttons and time texts take the active color, and the mode indicators are redrawn
     * for the saved modes.
     */
    private void applyToolbarColors(int color) {
        int toolbarThemeId;
        ImageView btn;
        ImageView btnPlay;
        ImageView btnPause;
        TextView title;
        if (color != -1) {
            activeColor = color;
        } else {
            toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, toolbarThemeId));
            }
        }

        // The inactive color starts as the active one and is replaced only when a toolbar theme
        // exists.
        inactiveColor = activeColor;

        toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            // The theme's style color wins, with the active color as fallback.
            inactiveColor = ThemeUtils.getStyleColorOr(ThemeUtils.getThemeById(this, toolbarThemeId), activeColor);
        }

        btnPlay = (ImageView) findViewById(R.id.play);
        if (btnPlay != null) {
            btnPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        btnPause = (ImageView) findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView vwBtn = (ImageView) findViewById(R.id.prev);
        if (vwBtn != null) {
            vwBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        vwBtn = (ImageView) findViewById(R.id.next);
        if (vwBtn != null) {
            vwBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        vwBtn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (vwBtn != null) {
            vwBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        btn = (ImageView) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Redrawing the indicators after the tint above lets each mode apply its own color and
        // icon.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());

        title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        title = (TextView) findViewById(R.id.time_current);
        if (title != null) {
            title.setTextColor(activeColor);
        }

        title = (TextView) findViewById(R.id.time_total);
        if (title != null) {
            title.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and a ringtone needs hasTelephony. Only then does SetRingtoneService get the
     * item, the playlist folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            AudioItem item;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An index outside the list gives a null item and the error toast rather than an
                // exception.
                item = (playlist.isValidIndex(itemIndex) ?
                        playlist.getItem(itemIndex) :
                        null
                );
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else if (item.source.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // The service gets the item, the playlist folder to find its file, and the
                    // RingtoneManager type.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label and throws IllegalArgumentException for any other
     * value; the callers here pass only the three ringtone types.
     */
    private String getTypeLabel(int ringtoneType) {
        String label;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Moves the list's current index, then, when the adapter has an item there and the service is
     * known, hands the list to the service and starts the play action for that index. recyclerView
     * must already be set, which onCreate does.
     */
    private void playTrack(int itemIndex) {
        AudioListAdapter adapter;
        AudioItem item;
        if (playlist != null) playlist.setCurrentIndex(itemIndex);
        adapter = (AudioListAdapter) recyclerView.getAdapter();
        item = (adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The play intent names the service class and its play action, with the track index as
            // an extra.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", itemIndex);
            startService(playIntent);

            // Dropping titleView makes updateSeekBar fetch the new title from the service.
            titleView = null;
            // Binding with the play intent covers the case where the service was never bound;
            // otherwise the seek bar is refreshed at once.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Always returns "audio_event"; the callers here ignore the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Publishes an empty expander playlist as the manager's current one, then asks the manager to
     * expand the resource arrays and save the result. The refresh spinner shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio241920_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio241920/playlist_722780_613285_241920";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        // The current playlist is set before startService so the manager sees it when the intent
        // arrives.
        Audio241920_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio241920_track_files);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio241920_track_titles);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio241920_track_descriptions);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio241920_track_types);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241920_playlist.json");
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * listIndex that savePosition stored.
     */
    private void setupList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio241920));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                int listIndex = sharedPrefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingTrackSeek && playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so this plays track 0 when the service is stopped, or
                // when it is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
                // The pending request is dropped here even when no track was started.
                pendingTrackSeek = false;
            }
        }
    }

    /**
     * Looks the seek bar up again on every call and enables it only while the service plays this
     * activity's list. Max, progress and both time texts come from the service, and the progress
     * loop starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only after titleView was nulled, as playTrack and
                    // onStop do.
                    if (titleView == null) {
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
                    // A duration of -1 shows 0:00 as the total.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call; only user drags seek the service, and
                // only while this list is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes this activity's list as the manager's current one, then asks the manager to write
     * it to the playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.action.SAVE", null,
                this, Audio241920_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241920_playlist.json");
        Audio241920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; before that the request is
     * stored and replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also stops a stored request from being replayed later.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Does nothing until both the blinker and the time view exist; otherwise it stops the blinking
     * and leaves the time visible.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative positions, as a recycler view reports for items without a position, are
        // ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean gettingInfo = false;
        Display display;
        ViewStub stubber;

        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio241920_activity_title);

        // The stub is replaced by the music controls layout; an inflated id of -1 lets the
        // inflated root keep the id from its own layout.
        stubber = (ViewStub) findViewById(R.id.music_controls);
        if (stubber != null) {
            stubber.setLayoutResource(R.layout.music_controls);
            stubber.setInflatedId(-1);
            View inflated = stubber.inflate();
            if (inflated == null) {
                stubber.setVisibility(View.GONE);
            }
        }

        // All transport and mode buttons route to onClick, which tells them apart by view id.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // recyclerView must exist in the layout, as it is used here without a null check and later
        // by playTrack and the receivers.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) appNameResId = DeviceInfo.getAppNameResId(this);
        // Restores track-info and refresh state; gettingInfo is true when a lookup was pending or
        // the info dialog was open.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // gettingInfo later makes loadPlaylist accept only a fresh playlist.
            gettingInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back on the title view at once.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingTrackSeek = false;
        // While the manager is still loading, the playlist will come by broadcast, so only the
        // refresh state is set up here.
        if (Audio241920_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                // Computed only on a first creation, because a restored state already carries both
                // flags.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this,
                        R.array.Audio241920_track_types,
                        R.array.Audio241920_track_files);
            }
            // An expansion in progress shows the spinner again after recreation.
            if (Audio241920_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio241920_track_types,
                    R.array.Audio241920_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // For example, with the info dialog restored the age is 0, otherwise one day.
                loadPlaylist((showingTrackInfo || gettingInfo ? 0 : day));
            } else {
                // Plain track arrays are built straight into a playlist with the saved modes, so
                // no manager round trip is needed.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio241920/playlist_722780_613285_241920";
                Playlist.PlaylistExpander tracks = expander
                        .withTracks(this,
                                R.array.Audio241920_track_files,
                                R.array.Audio241920_track_titles,
                                R.array.Audio241920_track_descriptions,
                                R.array.Audio241920_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedShuffleMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.className = this.getClass().getName();
                playlist = tracks.build();
                setupList();
            }
        }

        // Hardware volume keys then adjust music volume while this activity is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 lets applyToolbarColors take the active color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The menu item id carries the track index and the group id carries the action, as set in
        // onCreateTrackMenu.
        int itemIndex = menuItem.getItemId();
        boolean result = false;
        // Items without an index go to the base class.
        if (itemIndex != -1) {
            result = true;
            switch (menuItem.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // On API 23 and later the write-settings right is asked for first;
                        // onActivityResult then resumes through setTrackAsSound.
                        if (!canWriteSettings()) {
                            requestWriteSettings(1, itemIndex);
                        } else {
                            setTrackAsSound(1, itemIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(2, itemIndex);
                        } else {
                            setTrackAsSound(2, itemIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (!canWriteSettings()) {
                            requestWriteSettings(3, itemIndex);
                        } else {
                            setTrackAsSound(3, itemIndex);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        AudioItem item;
                        if (playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The share text comes from describeTrack, with the app-name text as
                            // the fallback.
                            item = playlist.getItem(itemIndex);
                            if (item == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            } else {
                                String trackDescription = describeTrack(item);
                                // A text left empty falls back to the listening text built with
                                // the app name.
                                if (trackDescription.length() == 0) {
                                    trackDescription = getString(R.string.listening_to,
                                            DeviceInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // The item is stored before showDialog so onPrepareDialog for dialog 3
                            // finds it and starts the lookup.
                            pendingTrackItem = item;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        // Download and play: only downloadable, non-live items. A bound cache
                        // service is called directly; otherwise a DOWNLOAD intent with AUTOPLAY
                        // true starts it.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        // Download without playing: the same checks, with AUTOPLAY false.
                        if (item != null && item.isDownloadable() && !item.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(item.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; with none bound the choice does
                    // nothing.
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(itemIndex);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                    }
                    break;
                case 14:
                    // Go to track and play both start the chosen track.
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        // Pause, stop and rewind act on the service only when it holds this list
                        // and the item is its current one.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            // The service is told to start at index 0 with auto play off before
                            // the pause action.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // Stop follows the same rule as pause.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // Reset rewinds the service and clears the cached progress for the current
                        // item; for any other item only the cached progress is cleared, and only
                        // when the cache service is bound.
                        boolean modified = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            modified = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                modified = true;
                            }
                        }
                        // The list is redrawn only when something changed, so progress bars show
                        // the reset.
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            // Deleting goes straight to a bound cache service, or through a DELETE
                            // intent otherwise.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs built here are kept by the activity and reused until removeDialog discards them.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The info view is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag so a recreated activity does
                                // not reopen it.
                                Audio241920.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio241920.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and discards the dialog;
                // with no task running it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (Audio241920.this.trackInfoTask != null) {
                            Audio241920.this.trackInfoTask.cancel(true);
                            Audio241920.this.trackInfoTask = null;
                            Audio241920.this.pendingTrackItem = null;
                            Audio241920.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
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
        // The share item is forced into the toolbar with its icon, or removed when sharing is off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only while a refresh action is needed, and a spinner request
        // made earlier is replayed now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A lookup still running is cancelled so its result does not try to show a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // The service reference is dropped here even though binding ended in onStop.
        audioService = null;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 50 comes from the write-settings screen; a pending request resumes only
            // if the right is now held, otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    // Then execute pending set-sound request
                    if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                        setTrackAsSound(pendingRequestCode, pendingItemIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        // The base class always sees the result too.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The share text prefers the service's now-playing text, skips the no-track placeholder, and
     * adds the uri for remote items. Without a service track it falls back to the list's current
     * item, and then to the app-name text.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        int id = menuItem.getItemId();
        if (id == R.id.share) {
            result = true;
            String trackDescription = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getTrackTitle();
                if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                    trackDescription = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                trackDescription = describeTrack(playlist.getCurrentItem());
            }
            if (trackDescription.length() == 0) {
                trackDescription = getString(R.string.listening_to,
                        DeviceInfo.getAppName(this, appNameResId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
            startActivity(shareIntent);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before expanding so setupList can restore it when the
            // expanded list arrives.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            result = true;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            // Repeat choices act only with a playlist; otherwise result stays false and the base
            // class gets the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                result = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                result = true;
            }
        } else if (id == R.id.goto_current_track) {
            // Go to current track only shows the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            result = true;
        }
        if (!result) {
            result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Reads REPEAT_MODE by name with OFF as default. valueOf either returns a constant or throws
     * for an unknown name, so the fallbacks below apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences sharedPrefs;
        sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.repeatMode;
            } else if (audioService != null) {
                savedMode = audioService.getRepeatMode();
            } else {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }
        return savedMode;
    }

    /**
     * Reads PLAYLIST_MODE the same way, with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences sharedPrefs;
        sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (savedMode == null) {
            if (playlist != null) {
                savedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                savedMode = audioService.getShuffleMode();
            } else {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return savedMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's
     * playback state and current index when a list exists. setupList reads back listIndex.
     */
    private void savePosition() {
        SharedPreferences sharedPrefs;
        int topPosition;
        if (layoutManager != null) {
            topPosition = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (topPosition == -1) {
                topPosition = 0;
            }
            sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topPosition);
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
     * True only when the service and the list exist and the service holds a list matching this
     * one; receivers and controls use it to ignore playback of other lists.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before API 23 system settings need no runtime grant, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on pause keeps the scroll position for the next start or a refresh.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Each section hides its heading, divider and text together when its field is empty,
            // and shows all three otherwise.
            if (this.showingTrackInfo && trackInfoView != null) {
                View heading;
                View line;
                TextView textView;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to the no-title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleView.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleView.setText(trackInfoTitle);
                    }
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll is applied after layout through post, and only when a
                        // description section is shown.
                        final ScrollView sv = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, Audio241920.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // For a live stream, metadata is fetched only when the uri differs from
                // lastBadHtml. Otherwise the dialog opens with an empty result.
                if (item.source.isLive()) {
                    if (isNewErrorHtml(item.uri)) {
                        this.pendingTrackItem = item;
                        // The stream listener and loader fetch stream metadata for the uri in the
                        // background.
                        Audio241920StreamInfoListener loadListener = new Audio241920StreamInfoListener(this, item);
                        AudioLoader loader = new AudioLoader(loadListener);
                        this.trackInfoTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoListener trackInfoListener = new Audio241920TrackInfoListener(this, item);
                    // Assets are opened by descriptor from the playlist folder, for example folder
                    // "music" and uri "a.mp3" give "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask task =
                                new AssetMetadataTask(trackInfoListener);
                        this.trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // On failure the pending lookup is cleared and a fallback runnable is
                            // posted for the item.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio241920TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        // Any other item is read as a local file by its uri.
                        LocalMetadataTask task =
                                new LocalMetadataTask(trackInfoListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // No item: the progress dialog is removed and a long unable_to_get_track_info
                // toast is shown.
                handler.post(new Audio241920TrackInfoError(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeItem;
        SubMenu subMenu;
        MenuItem item = null;
        // Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
        // agrees with the indicators.
        modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int repeatModeId;
                // Unknown modes are checked as off.
                switch (getSavedRepeatMode()) {
                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(repeatModeId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request codes 1 to 3 are the types from setTrackAsSound, each mapped to its
            // RingtoneManager type with the stored index.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending fields are cleared after every result, including codes passed to the base class.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed: an EXPANDED status re-expands, a SAVED
        // status reloads with a one-day limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio241920_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(day);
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
        // Marks that the activity is being kept across a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when a lookup is running, so onCreate reads null
        // otherwise.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // The key must match the one onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv;
            sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshed on each start from the podcast preferences.
        storedMode = PodcastPreferences.getDefaultPlayMode(this);

        // Both flags guard against a second bind while a bind is in flight or done.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null, this, AudioService.class);
            // Player type 0 goes with the start action.
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache bind checks only the bound flag.
        if (!cacheServiceBound) {
            cacheServiceBinding = true;
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null; onStop unregisters and nulls it, so
        // registrations stay paired.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                this.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                this.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // Binding is asynchronous, so the service may still be null here and the bar stays
        // disabled until onServiceConnected calls this again.
        this.updateSeekBar();
    }

    // Brings the cache state of each playlist item in line with the player and the cached files.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The owning activity; it must be set before execute, as the cache receiver does.
         */
        Audio241920 activity;

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs off the main thread and reads the activity's playlist and services. Returns true
         * when any cache entry was changed, so onPostExecute knows to redraw.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean didSomething;
            Playlist pl;
            AudioItem currentItem;
            boolean isCurrentPlaylist;
            boolean isCacheCleanupEnabled;
            boolean isPreloadEnabled;
            didSomething = false;
            pl = this.activity.playlist;
            if (pl != null && this.activity.audioCacheService != null) {
                // Cleanup and auto-download settings are read once per run.
                isCacheCleanupEnabled = CacheSettings.isCleanupEnabled();
                isPreloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    isCurrentPlaylist = pl.matches(this.activity.audioService.getPlaylist());
                    // Items of a different list are compared with AudioItem.empty() instead of the
                    // service's current item.
                    currentItem = (isCurrentPlaylist ?
                            this.activity.audioService.getCurrentItem() :
                            AudioItem.empty());
                    for (int j = 0, sz = pl.size(); j < sz; ++j) {
                        // Cancellation is checked per item, so onStop stops the loop between
                        // items.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = pl.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A complete entry stays complete only when cleanup is on and its
                                // file exists. For example, cleanup on with the file present keeps
                                // it, cleanup on with no file clears it, and cleanup off clears
                                // it.
                                if (cacheItem.complete && !(isCacheCleanupEnabled && isFileCached(activity, uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    didSomething = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued downloadable, non-live items are
                                // requested without auto play.
                                if (isPreloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrent) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        didSomething = true;
                                    }
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        didSomething = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        didSomething = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the complete flags are checked, by the same rule as
                    // above.
                    for (int j = 0, sz = pl.size(); j < sz; ++j) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = pl.getItem(j);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.contains(uri)
                                    && this.activity.audioCacheService.getItem(uri).complete
                                    && !(isCacheCleanupEnabled && isFileCached(activity, uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                didSomething = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed and read back as a Boolean in onPostExecute.
            return didSomething;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            RecyclerView.Adapter adapter;
            // A cancelled run or one with no changes leaves the list alone.
            if (!isCancelled() && (result) &&
                    this.activity.recyclerView != null) {
                adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
                adapter.setCacheLoader(cacheSession);
            }
            // A new sync starts only when none is running, so bursts of broadcasts do not stack
            // tasks.
            if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio241920.this;
                cacheTask.execute();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist pl;
            String action = intent.getAction();
            String error;
            PlaylistStatus status;
            boolean isCurrentPlaylist;
            Playlist.RepeatMode plRepeatMode;
            Playlist.ShuffleMode plShuffleMode;
            if ("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the field is replaced, so it compares the service list
                // with the old playlist; a service with no list counts as current.
                isCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                // The saved modes override whatever modes the loaded list carries.
                plRepeatMode = getSavedRepeatMode();
                plShuffleMode = getSavedShuffleMode();
                pl = Audio241920_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = plRepeatMode;
                    playlist.shuffleMode = plShuffleMode;
                    // syncPlaylist runs before setupList, so the adapter receives the list with
                    // the service's index already copied.
                    syncPlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(Audio241920.this.getSavedShuffleMode());
                    updateRepeatIndicator(Audio241920.this.getSavedRepeatMode());
                    // A loaded list is saved back through the manager.
                    savePlaylist();
                    // A service that was playing the old list is switched to the new object.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service on this list starts the blinking time again.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist the tracks are expanded afresh.
                expandPlaylist();
            } else if ("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isCurrentPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().matches(playlist)));
                plRepeatMode = getSavedRepeatMode();
                plShuffleMode = getSavedShuffleMode();
                pl = Audio241920_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = plRepeatMode;
                    playlist.shuffleMode = plShuffleMode;
                    syncPlaylist(playlist);
                    setupList();
                    updateShuffleIndicator(Audio241920.this.getSavedShuffleMode());
                    updateRepeatIndicator(Audio241920.this.getSavedRepeatMode());
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not an expanded list was available.
                hideRefreshAction();
            } else if ("com.wellatix.lagu.anak.TK.Audio241920.PlaylistManager.broadcast.ERROR".equals(action)) {
                error = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // valueOf throws for a status name that PlaylistStatus does not define.
                    status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expanded lists are saved on stop unless the manager is already saving.
        if (playlistExpandable && !Audio241920_PlaylistManager.isSaving(this)) savePlaylist();
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also when only binding is under way matches the bindService call already made.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            this.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            this.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            this.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropping these views makes the next updateSeekBar and setTrackTitle look them up again.
        titleView = null;
        seekBar = null;
        this.hideRefreshAction();
        stopBlinking();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent is reachable is decided by the shared helper with the "material"
        // argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message;
            int position;

            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's list.
            if (isPlayingPlaylist()) {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    // valueOf throws when the state extra is absent or names no PlaybackState.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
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
                            stopBlinking();
                            // Stopped clears the title unless it already shows the no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Paused shows the play button and blinks the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the list so row state matches the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A position without the extra falls back to 0.
                        position = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String trackName = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes the no-track string; a real text is blanked when the
                    // service is stopped and the title does not already show the no-track text.
                    if (trackName != null && trackName.length() != 0) {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    } else {
                        trackName = getString(R.string.no_track);
                    }
                    setTrackTitle(trackName);
                } else if ("com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action)) {
                    // Error messages replace the track title.
                    message = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarBackgroundColor, int toolbarForegroundColor) {
        // A background of -1 leaves the controls' color as it was; the foreground is passed on,
        // where -1 means the theme color.
        if (toolbarBackgroundColor != -1) {
            toolbarColor = toolbarBackgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarColors(toolbarForegroundColor);
    }

    // Ringtone results need no handling here.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int itemIndex) {
        AudioItem item;
        // An invalid index adds no entries at all; a null item gets a plain header and no
        // track-info entry.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            item = playlist.getItem(itemIndex);
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                // Group ids set here select the action in onContextItemSelected, and the item id
                // carries the track index.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            }

            // The ringtone entry needs telephony, matching the check in setRingtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
            // The download cache keeps remote files only.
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
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current list to the service and plays its current index, or 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list; otherwise they
                // move the list's own cursor and redraw, or toast when there is no list.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes, reading the saved mode as the
                // current one.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each.
                switch (getSavedRepeatMode()) {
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
}
