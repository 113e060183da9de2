/*
 * Shows a track list in a RecyclerView and drives playback, downloads and ringtone installs
 * through bound and started services. The playlist is either built directly from resource arrays
 * or handed over by Audio241917_PlaylistManager, which loads a saved JSON file or expands the
 * resources and answers with broadcasts that PlaylistManagerReceiver applies. onStart binds
 * AudioService and AudioCacheService and registers four receivers, and onStop undoes each of
 * these, so the two calls must stay paired. The playlist field, the bound service references and
 * the shuffle and repeat modes kept in SharedPreferences are shared by the click handlers, the
 * receivers and the background TrackCacheSyncTask. Ringtone requests and track-info lookups cross
 * asynchronous dialogs and permission results, so their progress is carried in fields and in the
 * saved instance state.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio241917 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.TrackMenuListener {
    private static boolean firstRunFlag = true;

    /**
     * One helper shared by every instance of this activity; isParentReachable asks it whether the
     * parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Last swatch colour received in onToolbarSwatchReady; it is painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is saved under "StatusText" and shown again in
     * onCreate, and the receivers compare it with the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    /**
     * Set when audioConnection connects and cleared in onDestroy. Almost every playback path
     * checks it for null first, because clicks and broadcasts can arrive before the binding
     * completes.
     */
    private AudioService audioService;
    private Audio241917.AudioServiceReceiver audioReceiver;
    /**
     * True only once cacheConnection has connected. cacheBindRequested becomes true as soon as
     * bindService is called, so onStop unbinds even when the connection has not arrived yet.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private Audio241917.SetRingtoneReceiver ringtoneReceiver;
    private Audio241917.PlaylistManagerReceiver playlistReceiver;
    private Audio241917.AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one sync task runs at a time. The cache receiver replaces it only when it is null or
     * finished, and onStop cancels it.
     */
    private Audio241917.TrackCacheSyncTask cacheSyncTask;
    /**
     * Inflated when managed dialog 2 is created. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is saved and restored across recreation,
     * applied after layout, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed dialog 2. A null or empty value hides that row's heading,
     * separator and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as the
     * parcelable "GettingTrackInfo", so after recreation onPrepareDialog can start the fetch
     * again; it is cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task for pendingItem. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    TrackInfoTask infoAsyncTask;
    /**
     * Uri that isNewHtml compares against. A live item with this uri skips the network fetch and
     * shows an empty stream result at once. Declared volatile, so a write made on any thread is
     * seen by the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that must be expanded. Loading, saving and
     * refreshing then go through the playlist manager service, and the refresh action is kept in
     * the menu.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView starts track 0 and then clears
     * the flag.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action, or null before the options menu exists or when the item was removed.
     * startRefreshAnimation falls back to startProgress while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh-animation request made before the menu item existed; onCreateOptionsMenu
     * replays it. Saved as "StartProgressWhenActionReady".
     */
    private boolean startProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be showing. OK or cancel clears it. onPrepareDialog fills the
     * dialog only while it is set, and onCreate loads the saved playlist with no age allowance
     * when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. After a service connection or a reconcile it may be the very
     * object the service plays, so changes to its index or modes reach the service too.
     */
    private Playlist playlist;
    /**
     * Same object as audioCacheService, typed as CacheLoader for the list adapter. It becomes null
     * on disconnect so the adapter stops using a dead service.
     */
    private CacheLoader cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not computed yet; onCreate fills it once from DeviceInfo.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex, this holds a ringtone request (1 ringtone, 2 notification,
     * 3 alarm) across the write-settings screen, the rationale dialog and the permission result;
     * -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick mode changes replace the text instead of queueing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * themeColor tints the play, pause, previous and next buttons and the time texts; accentColor
     * tints the inactive shuffle and repeat indicators. applyThemeColors recomputes both.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /**
     * serviceStarted is set as soon as a bind is requested and serviceBound only once the
     * connection arrives; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Each flag enables one context-menu entry or the toolbar share action. onContextItemSelected
     * checks the flag again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility to apply on the next blink tick; every tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Metadata listeners post dialog work through
     * it so dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it shares one playlist between the activity and the
     * service without starting playback, then syncs the controls.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service instance; it is read once and kept in audioService.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.service.get();
            serviceBound = true;

            // Now that the service is known, pull its duration, position and title so a track
            // already playing shows correctly.
            updateSeekBar();

            // Start the time label blinking if the service was already paused when the binding
            // completed.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty or missing service playlist counts as "no playlist", so this activity's
                // list is handed over in the else branch.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service playlist matches ours, so use the service's copy.
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object means the current index and playback state
                        // are the same on both sides. startIndex 0 and autoplay off keep the
                        // binding itself from starting a track.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet; give it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was waiting for the service now starts the first track.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            // Shuffle and repeat icons may depend on the service, so they are refreshed last.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It keeps the service in two fields and points it at this
     * list's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.service.get();
            cacheService = audioCacheService;
            cacheBound = true;

            // Each audio list uses its own cache data file, so download states of other lists are
            // not mixed in.
            audioCacheService.switchCache("Audio241917_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Blinks the current-time label: each run flips its visibility. The service receiver starts it
     * on Paused and stops it on Preparing, Stopped and Playing, forcing the label visible again.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar once a second. It reschedules itself only while the service reports
     * playing, so a pause or stop ends the loop, and it does nothing once onStop has cleared
     * seekBar. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // Remote files can be kept in the download cache.
            if (item != null && item.isDownloadable() && !item.source.isLive()) {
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

    /**
     * Second step of a ringtone request, after write-settings access is granted. It stores the
     * request, and if storage access is already granted it installs the sound at once and clears
     * the request. Otherwise it asks, through a rationale dialog when the system wants one, and
     * onRequestPermissionsResult finishes the job using the same request code.
     */
    private void ensureStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(Audio241917.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio241917.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // showConfirmDialog routes both buttons here: only OK goes on to the
                            // system request, and anything else drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRequestCode is used rather than the parameter,
                                    // because the dialog answers later and the field may have been
                                    // cleared by then.
                                    ActivityCompat.requestPermissions(Audio241917.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(Audio241917.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Storage access is already granted: codes 1 to 3 map to the three RingtoneManager
            // types, and any other code does nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio241917_activity_title);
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
        // The parent counts as reachable when the shared helper finds it for the "material" style.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, so the layout from setContentView() is in place before any
        // view is looked up.
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio241917_activity_title);
        // The music controls sit in a ViewStub and are inflated here. With NO_ID the inflated root
        // keeps its own layout id, and the stub is hidden when nothing was inflated.
        ViewStub controlContainer = (ViewStub)findViewById(R.id.music_controls);
        if (controlContainer != null) {
            controlContainer.setLayoutResource(R.layout.music_controls);
            controlContainer.setInflatedId(View.NO_ID);
            View controlView = controlContainer.inflate();
            if (controlView == null) {
                controlContainer.setVisibility(View.GONE);
            }
        }

        // Every transport button is routed to onClick, which dispatches by view id; a button
        // missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check here: the layout must contain the recycler, and later code uses it
        // unchecked.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name resource id as not yet computed.
        if (appNameResId == -1) {
            appNameResId = DeviceInfo.getAppNameResId(this);
        }
        // Becomes true when a track-info fetch was in progress before recreation; such a restart
        // loads the saved playlist with no age allowance.
        boolean haveSavedTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; each key read here has a matching put
            // there.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                haveSavedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown again before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Set default value
        pendingRefresh = false;

        // If the playlist manager is already loading or expanding, its receiver will refresh the view.
        if (!Audio241917_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio241917_track_types,
                    R.array.Audio241917_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load the saved playlist. The load receiver will expand the playlist resources.
                loadPlaylist(!showingTrackInfo && !haveSavedTrackInfo ? 24*60*60 * 1000L : 0L);
            }
            else {
                // Build the playlist directly from the resources and update the display.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio241917/playlist_722780_613285_241917";
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(this,
                    R.array.Audio241917_track_files,
                    R.array.Audio241917_track_titles,
                    R.array.Audio241917_track_descriptions,
                    R.array.Audio241917_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // On a fresh start while the manager is busy, still decide whether the refresh action
            // is needed; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio241917_track_types,
                        R.array.Audio241917_track_files);
            }

            // Start animation on refresh button if playlist is currently being expanded.
            if (Audio241917_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks for the theme's default text colour until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Write settings permission granted. Try operation again.
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onStart() {
        // Each binding and receiver is guarded, so a second onStart without onStop neither binds
        // twice nor registers a receiver twice.
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The service is bound, not started; BIND_AUTO_CREATE creates it if needed, and
        // serviceStarted marks the pending bind for onStop.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // cacheBindRequested is set before the bind so onStop unbinds even if the connection never
        // arrives.
        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Player broadcasts: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
            // Adds six cache actions built from a common prefix, e.g.
            // "…AudioCache.broadcast.DOWNLOADED", next to STATUS_CHANGE.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
                filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, filter);
        }

        // Re-reads the seek bar, since onStop cleared it.
        updateSeekBar();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list's scroll row, player state and current track on every pause.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change restart; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the saved shuffle mode; anything other than
        // SEQUENTIAL checks "on".
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = submenu.findItem(
                    getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off
                    : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // An unknown repeat mode checks "off".
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem subItem = null;
                switch (mode) {
                    case OFF:
                        subItem = submenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        subItem = submenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        subItem = submenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        subItem = submenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    // Stopping goes through a service start with the service's own stop action, so
                    // the service handles it like any other command.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.share: {
                // Share text is built in order: the service's title wrapped in listening_to plus
                // the uri for a remote item; else the playlist's current item label; else
                // listening_to with the app name. Example: title "Song", remote uri U gives
                // "listening_to(Song) U".
                String title = "";
                if (audioService != null && audioService.hasTrack()) {
                    // If the audio service has a current track, get it.
                    String nowPlaying = audioService.getTrackTitle();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, nowPlaying);
                    }

                    // If the current item is remote, append its link.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildTrackLabel(playlist.getCurrentItem());
                }
                String text = title.length() == 0
                    ? getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId))
                    : title;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.refresh:
                // The list position is stored before the playlist is replaced, so
                // refreshPlaylistView can scroll back to it.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case com.wellatix.lagu.anak.TK.R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.wellatix.lagu.anak.TK.R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.wellatix.lagu.anak.TK.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.wellatix.lagu.anak.TK.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.wellatix.lagu.anak.TK.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.wellatix.lagu.anak.TK.R.id.goto_current_track:
                // This entry only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and sends the play action with the current
        // index, or 0 when there is no playlist. Pause and stop send only the matching service
        // action.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.wellatix.lagu.anak.TK.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == com.wellatix.lagu.anak.TK.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == com.wellatix.lagu.anak.TK.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == com.wellatix.lagu.anak.TK.R.id.prev) {
                // If the service plays this list, the service moves to the other track; otherwise
                // only the list's own index moves and the rows are redrawn to show it.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == com.wellatix.lagu.anak.TK.R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == com.wellatix.lagu.anak.TK.R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new state.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(com.wellatix.lagu.anak.TK.R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.wellatix.lagu.anak.TK.R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == com.wellatix.lagu.anak.TK.R.id.indicator_repeat) {
                final Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message for
                // each step.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.wellatix.lagu.anak.TK.R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.wellatix.lagu.anak.TK.R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.wellatix.lagu.anak.TK.R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // The item id is the row the menu was built for. -1 means an entry not built by
        // onCreateTrackMenu, which goes to the base class, as do unknown groups.
        int position = item.getItemId();

        if (position != -1) {
            int group = item.getGroupId();
            switch (group) {
                // Track info
                case 6: {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.source.isLive();
                            // The item is kept for onPrepareDialog, which starts the fetch when
                            // progress dialog 3 appears.
                            pendingItem = trackItem;
                            Audio241917.this.showDialog(3);
                        }
                    }
                    break;
                }

                // Ringtone
                case 1:
                    // Ringtone, notification and alarm share one path: write-settings access
                    // first, then storage access, then SetRingtoneService.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                // Notification sound
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                // Alarm sound
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Share
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String title = buildTrackLabel(trackItem);
                                String text = title.length() == 0
                                    ? getString(com.wellatix.lagu.anak.TK.R.string.listening_to, DeviceInfo.getAppName(this, appNameResId))
                                    : title;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }

                // Download and play
                case 11: {
                    // Download and play: a direct call when the cache service is bound, otherwise
                    // a DOWNLOAD intent with AUTOPLAY true that starts the service.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(trackItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }

                // Download only
                case 12: {
                    // Download only: same as above with autoplay false.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(trackItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Stop download
                case 13: {
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }

                // Delete cached file
                case 19: {
                    // Deleting calls the bound service, or sends a DELETE intent when it is not
                    // bound.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(trackItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Start
                case 14:
                    // Both the start and the play entries play the chosen row.
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Play or pause
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause
                case 16: {
                    // Pausing acts only when the service plays this list and the row is its
                    // current track, so another list's playback is never paused from here.
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Stop
                case 17: {
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Restart from the beginning
                case 18: {
                    // Reset: the current track is also sought to 0. Its cache progress is zeroed
                    // when the cache service is bound, and rows are redrawn only when something
                    // changed.
                    if (audioService != null && playlist != null) {
                        boolean needsItemChange;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            needsItemChange = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            needsItemChange = true;
                        }
                        else {
                            needsItemChange = false;
                        }

                        if (needsItemChange) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio241917_PlaylistManager.getStatus(Audio241917.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24*60*60*1000L);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Track info
            case 2:
                LayoutInflater factory = LayoutInflater.from(Audio241917.this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Audio241917.this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            // Getting track info
            case 3:
                ProgressDialog progress = new ProgressDialog(Audio241917.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the fetch and removes dialog 3,
                        // so the next request creates it again.
                        if (infoAsyncTask != null) {
                            infoAsyncTask.cancel(true);
                            infoAsyncTask = null;
                            pendingItem = null;
                            Audio241917.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id)  {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (tv != null) {
                            // A missing title shows a placeholder instead of hiding the row.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                tv.setText(trackInfoTitle);
                            }
                            else {
                                tv.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        View subHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View subLineView = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.GONE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        subHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        subLineView = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.GONE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        subHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        subLineView = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.GONE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        subHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        subLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.GONE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        subHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        subLineView = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);

                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so the scroll is applied after the text has been laid
                                    // out; before that the view has no height to scroll.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (subHeadingView != null) {
                                subHeadingView.setVisibility(View.GONE);
                            }
                            if (subLineView != null) {
                                subLineView.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case 3:
                // Starting dialog 3 starts the fetch. Live streams use AudioLoader unless the uri
                // equals lastBadHtml, in which case an empty result is shown at once. Assets open
                // a file descriptor for AssetMetadataTask, and other uris go to LocalMetadataTask.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    if (item.source.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Audio241917StreamInfoListener listener = new Audio241917StreamInfoListener(this, item);
                            AudioLoader task = new AudioLoader(listener);
                            infoAsyncTask = task;
                            task.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        Audio241917TrackInfoListener listener = new Audio241917TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            infoAsyncTask = task;
                            try {
                                String link = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a
                                // null or empty folder leaves the uri as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + link : link;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                                infoAsyncTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio241917TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else {
                            LocalMetadataTask task = new LocalMetadataTask(listener);
                            infoAsyncTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Dialog 3 reshown without a pending item, for example after the fetch ended,
                    // posts the error runnable.
                    if (handler != null) {
                        handler.post(new Audio241917TrackInfoError(this));
                    }
                }
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key onCreate reads back. The scroll offset is read from the dialog only
        // while it is showing; otherwise the last known value is written.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onStop() {
        // Order matters: the playlist is saved while the services are still known, the sync task
        // is cancelled before the cache service is unbound, and the views are cleared last.
        super.onStop();

        // Save the playlist unless the playlist manager is saving or expanding it.
        if (playlistExpandable && !Audio241917_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when either flag is set, because a bind may still be pending.
        if (serviceBound || serviceStarted) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Clearing seekBar stops the progress loop and position updates, and clearing titleView
        // makes the next title be looked up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled so its result is not delivered to a destroyed
        // activity.
        if (infoAsyncTask != null) {
            infoAsyncTask.cancel(true);
            infoAsyncTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
        updateModeIndicators();
    }

    /**
     * With -1 the theme's primary text colour is used when the toolbar theme attribute resolves;
     * otherwise the given colour. accentColor comes from the theme's style colour, with themeColor
     * as the fallback. Transport buttons and time texts get themeColor, shuffle and repeat get
     * accentColor.
     */
    private void applyThemeColors(int titleColor) {
        // If no title color set, use themed default color.
        if (titleColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, com.wellatix.lagu.anak.TK.R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, themeId));
            }
        }
        else {
            themeColor = titleColor;
        }
        accentColor = themeColor;

        // If the current theme is available, blend the accent color with it.
        int themeId = ThemeUtils.getAttrResourceId(this, com.wellatix.lagu.anak.TK.R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getStyleColorOr(ThemeUtils.getThemeById(this, themeId), themeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
    }

    /**
     * Stores the first fully visible row (0 if none), plus the playlist's playback state name and
     * current index, in this activity's preferences. commit writes synchronously.
     */
    private void savePlaylistState() {
        // If the recycler view hasn't been set up, there's nothing to save.
        if (layoutManager == null) {
            return;
        }

        // Get current position of playlist recycler view, if available.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        // Save the recycler view position and current player state.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putInt("listIndex", position);
                if (playlist != null) {
                    editPrefs.putString("playerState", playlist.playbackState.name());
                    editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editPrefs.commit();
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * row. A pending refresh starts track 0 only when the service is stopped, or paused on a
     * different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                    new AudioListAdapter(this, this, this,
                        playlist,
                        R.layout.audio_list_row_audio241917
                    )
                );
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The manager expands the resource arrays named in the intent into a playlist, seeded with the
     * current modes and cache key. SAVE_AFTER_EXPANDING writes it to the JSON file, and
     * PLAYLIST_EXPANDED then delivers it to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio241917_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio241917/playlist_722780_613285_241917";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The seed is passed through the manager's static slot, since the intent carries only
        // resource ids and names.
        Audio241917_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241917_track_files);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241917_track_titles);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241917_track_descriptions);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241917_track_types);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241917_playlist.json");
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the refresh action spin animation.
        startRefreshAnimation();
    }

    /**
     * Asks the manager to read the saved JSON playlist, accepting it only within maxAge
     * milliseconds. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.action.LOAD", null, this, Audio241917_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241917_playlist.json");
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.action.SAVE", null, this, Audio241917_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241917_playlist.json");

        // The playlist goes through the manager's static slot, since the SAVE intent carries only
        // the file name.
        Audio241917_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Spins the refresh action, or records the request in startProgress until the menu item
     * exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        else {
            startProgress = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * Ensure the UI is updated to reflect the current playlist and
     * service state.
     *
     * The seek bar progress updates are also triggered by this method.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this list; otherwise seeking
            // would move another list's track.
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is pulled from the service only when the view was reset, for
                    // example by playTrackAt or onStop.
                    if (titleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)  {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second progress loop while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks only when this list is active, but the time text follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            // Always show current time text even if we haven't started playing the audio yet.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds share text. Example: title "A", artist "B" and year "Y" give "A (B, Y)"; a remote
     * item adds " " and its uri. With no title the uri is used alone. A non-empty result is
     * wrapped in listening_to, an empty one stays "".
     */
    private String buildTrackLabel(AudioItem item) {
        String title;

        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    // Append the available artist, album and year in parentheses,
                    // separated by commas.
                    String text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                // If the track item has a link, append it to the title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                // If the track item doesn't have a title, use the link.
                title = item.uri;
            }
            else {
                title = "";
            }
        }
        else {
            title = "";
        }

        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * A real result puts the result's description under the title after two line separators and
     * builds five stream lines: online or offline, current and unique listeners, peak, maximum and
     * bitrate. Without a result the stream block is empty. Artist, album and year are always
     * blanked, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        // LoadResult.empty() is compared by reference.
        if (result != null && result != LoadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
            }
            else {
                trackInfoTitle = item.title;
            }
            // An online value of 0 shows offline; any other value shows online.
            trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Ends the fetch state at once on the caller's thread, then posts the dialog work to the
     * handler: remove progress dialog 3, fill the fields, scroll to the top and show dialog 2.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoAsyncTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio241917.this.removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio241917.this.showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // Ends the pending fetch, as showTrackInfo does first; called by Audio241917TrackInfoListener and $18.
    void clearTrackInfo() {
        infoAsyncTask = null;
        pendingItem = null;
    }

    // The new dialog opens at the top; called by Audio241917TrackInfoListener and $18.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing to prepare: onPrepareDialog fills the dialog when showDialog(2) runs.
    void prepareTrackInfoDialog() {
    }

    /**
     * SHUFFLE is tinted themeColor; SEQUENTIAL and any other mode get the plain icon in
     * accentColor, so the active state stands out.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon. ONE_TRACK and ALL_TRACKS end tinted themeColor, while
     * OFF and unknown modes use accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to this list and to the service's list, shuffling each at most once, then
     * stores it under "PLAYLIST_MODE", where getShuffleMode reads it. A toast appears only for a
     * non-empty message; menu choices pass null.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Shuffle the service playlist too, unless it's the same list already shuffled above.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameItems(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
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
     * Applies the mode to the service and to the list, then stores it under "REPEAT_MODE". The
     * toast rule is the same as for shuffle.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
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
     * The stored name wins, with OFF as its default. valueOf never returns null and throws on an
     * unknown name, so the fallback chain runs only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same as getRepeatMode, using "PLAYLIST_MODE" with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing this list; any other case shows play, so exactly one of
        // the two is visible.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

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

    private boolean cachedFileExists(String uri) {
        // True only with a bound cache service, a non-empty uri and an existing file at the cache
        // path.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    // Reconciles the audio service's playlist and current track with the given playlist.
    private void reconcileServicePlaylist(Playlist loadedPlaylist) {
        // A service playlist that is a different object and doesn't match the loaded list is left
        // alone. If it matches, the service's current track is located in the loaded list and its
        // playback state copied, and finally the loaded list is handed to the service.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                if (!servicePlaylist.isSameObject(this.playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // When the service list's own index is -1 or points at an item other than the
                    // one playing, the playing item is searched for in the loaded list: first by
                    // item, then by uri. Example: the service plays uri U, which is at index 5 of
                    // the loaded list, so 5 becomes current.
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = loadedPlaylist.indexOf(serviceItem);
                            // If the track isn't found by reference, look for it by its uri.
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Preserve the audio service player state.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private static String getEventName() {
        // "Audio" lower-cased plus "_event" gives "audio_event".
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(com.wellatix.lagu.anak.TK.R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(com.wellatix.lagu.anak.TK.R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(com.wellatix.lagu.anak.TK.R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Makes the row current, then plays it through the service if both the adapter item and the
     * service exist. The intent also binds when no connection exists yet, and otherwise the seek
     * bar is refreshed at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", position);
            startService(intent);

            // Reset so updateSeekBar reads the new track's title.
            titleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The text is recorded before the view is touched, so it is saved even when the controls are
     * missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Both time setters look their view up once and reuse it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /*
     * AudioService event receiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts when the audio service is playing this activity's playlist.
            if (isPlaylistActive()) {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);

                    // The STATE extra must name a PlaybackState constant; valueOf throws
                    // otherwise.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // The time label blinks only while paused, and holds still while preparing,
                        // stopped or playing.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // Clear the status text unless it is the no-track message.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Rows are redrawn after every state change, so each row can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates stop once onStop has cleared seekBar.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; while stopped any other text is blanked, unless
                    // the title already shows no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            // While stopped, clear the text unless it is the no-track message.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action)
                        && "com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action)) {
                    String errorMsg = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                    if (errorMsg != null) {
                        setTrackTitle(errorMsg);
                    }
                }
            }
        }
    }

    /*
     * AudioCacheService event receiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache change is reconciled with the playlist and shown in the list.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLoader(cacheService);
            }

            if (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheSyncTask = new TrackCacheSyncTask();
                cacheSyncTask.activity = Audio241917.this;
                cacheSyncTask.execute();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the old playlist before it is replaced: true when the service
                // has no playlist or its playlist matches the old one, false when the service is
                // not bound.
                boolean matchesAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    matchesAudioService = false;
                }

                // Keep the current shuffle and repeat settings for the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager leaves its result in the static slot read here.
                Playlist loadedPlaylist = Audio241917_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Replace the current playlist with the newly loaded one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcileServicePlaylist(playlist);

                    // Reflect the playlist settings in the UI.
                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list, now with the current modes, is written back through the
                    // manager.
                    savePlaylist();

                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // A paused track blinks its time label.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            else if ("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist exists. Expand the default playlist resources into a playlist.
                expandPlaylist();
            }

            else if ("com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as for a loaded list, without the save step; the manager was asked
                // to save after expanding.
                boolean matchesAudioService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    matchesAudioService = false;
                }

                // Keep the current shuffle and repeat settings for the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio241917_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Replace the current playlist with the newly expanded one.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    reconcileServicePlaylist(playlist);

                    // Reflect the playlist settings in the UI.
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (matchesAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spin stops whether or not a playlist arrived.
                stopRefreshAnimation();
            }

            else if (!"com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.wellatix.lagu.anak.TK.Audio241917.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on a background thread and compares cache entries with files on disk and with what the
     * service is playing, reading the activity's fields directly. It returns whether anything
     * changed, so the list is redrawn only when needed.
     */
    final class TrackCacheSyncTask extends AsyncTask {
        Audio241917 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                // With cleanup disabled, the file check is skipped and every complete entry is
                // marked incomplete: complete && !(false && …) is true.
                final boolean keepCache = CacheSettings.isCleanupEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // If we have an audio service, check to see if its active playlist matches
                // the activity's playlist.
                if (activity.audioService != null) {
                    boolean playlistIsActive = playlist.matches(activity.audioService.getPlaylist());
                    // When this list isn't active, items are compared with AudioItem.empty()
                    // instead of the service's item.
                    AudioItem activeItem = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isActiveItem = item.isSameAs(activeItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Mark a completed entry incomplete if its file is missing.
                                if (cacheItem.complete && !(keepCache && activity.cachedFileExists(uri))) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries are requested again if
                                // they can still be downloaded.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Re-queue downloadable tracks.
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistIsActive || !isActiveItem)) {
                                    // The item is marked as playing but isn't the active item.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // If the audio service is playing this track, update the cache status.
                            if (playlistIsActive && isActiveItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                // Audio service isn't loaded yet; only check file existence for completed cache entries.
                else {
                    // Without a service only the file check runs, the same rule as above.
                    final int itemCount = playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)
                                    && activity.audioCacheService.getItem(uri).complete
                                    && !(keepCache && activity.cachedFileExists(uri))) {
                                activity.audioCacheService.setComplete(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Redraws only when the pass finished uncancelled, changed something, and the recycler
            // still exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() { }
    }

    /**
     * True when the service is bound and its playlist matches this one; most controls use it to
     * decide between commanding the service and acting locally.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Determine if the specified uri differs from the last one whose
     * metadata page could not be read.
     *
     * @param dataUri of the audio media
     *
     * @return true if the uri is not null and differs from the last bad one.
     */
    private boolean isNewHtml(String dataUri) {
        return dataUri != null && !dataUri.equals(lastBadHtml);
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package. The screen returns with code 50 to onActivityResult, which resumes with
     * ensureStoragePermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
                            startActivityForResult(intent, 50);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void showConfirmDialog(
        String message,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener)
    {
        // The same click listener serves OK and Cancel and tells them apart by the button id.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        // Below API 23 no runtime grant exists, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        // Only a present manager reporting PHONE_TYPE_NONE means no phone; a null manager counts
        // as having one.
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        else {
            return true;
        }
    }

    private void setRingtoneFromItem(int position, int type) {
        // Needs mounted external storage, a valid non-live item, and a phone for the ringtone
        // type. SetRingtoneService receives the item, the playlist folder and the type. Each
        // failure shows its own long toast instead.
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExternalStorage) {
            String toastMessage = "";
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {

                    if (!item.source.isLive()) {
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {

                            // Installing the sound is the responsibility of the SetRingtoneService.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            toastMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        }
                    }
                    else {
                        toastMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    }
                }
                else {
                    toastMessage = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else {
                toastMessage = getString(R.string.error_no_playlist);
            }
            if (toastMessage.length() > 0) {
                Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG
            ).show();
        }
    }
}
