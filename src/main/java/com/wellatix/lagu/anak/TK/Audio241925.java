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
 * Serves as click listener for the control bar buttons and as both item-click and context-menu
 * listener for the track list, which is why setupRecyclerView passes this same activity to the
 * adapter three times.
 */
public class Audio241925 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.AudioItemClickListener, AudioListAdapter.TrackMenuListener {
    /**
     * Runs on each cache broadcast registered in onStart: it points the adapter at the current
     * cache loader and starts a CacheStateTask only when none is pending or running, so a burst of
     * broadcasts leads to one reconciliation pass rather than several at once.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoRefreshEnabled();
            // Each cache change is reconciled with the playlist and shown in the list.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // cacheLoader is set to null when the cache service disconnects, so the adapter
                // can receive null here and must cope with having no loader.
                adapter.setCacheLoader(cacheLoader);
            }
            // A task still pending or running is left alone; a new instance is made only when none
            // exists or the last one has finished, because an AsyncTask instance can be executed
            // only once.
            if (cacheStateTask == null || cacheStateTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheStateTask = new CacheStateTask();
                // The owner link must be set before execute, because doInBackground reads the
                // playlist and both services through it as soon as it starts.
                cacheStateTask.owner = Audio241925.this;
                cacheStateTask.execute();
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the control bar, but only while
     * isPlayingThisPlaylist holds; every broadcast received while the service plays some other
     * playlist is ignored as a whole.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    // The state extra must be the name of a PlaybackState constant, which valueOf
                    // maps back to the enum before the switch picks the UI update.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // A new track is starting: show its title, show pause instead of play, end
                        // any pause blink with the time label left visible, and reset the seek bar
                        // and current time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop clears the seekBar field, so a Stopped broadcast after a
                            // restart looks the view up again before resetting it to zero.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when it is not already the no-track
                            // placeholder, so a stopped player that shows that placeholder keeps
                            // it.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar reads duration, position and title from the service
                            // and restarts the once-per-second progress updater, so playing
                            // resumes the moving seek bar.
                            isPlaybackUiEnabled();
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // While paused the blinker toggles the current-time label on and off
                            // so the paused position flashes; each of the other states stops it
                            // again.
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws the whole list so the row indicators follow the
                    // new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // The position extra is written to the seek bar on the same scale as its
                    // maximum, which updateSeekBar sets from getDuration, and the label shows it
                    // formatted by TimeFormatter.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        isProgressLoggingEnabled();
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    isNowPlayingEnabled();
                    String nowPlaying = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
                    // A null or empty text becomes the no-track placeholder; a non-empty text is
                    // blanked instead when the service reports Stopped and the title shown is not
                    // already that placeholder.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if (!"com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(intentAction)
                        && "com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(intentAction)) {
                    // TRACK_CHANGED is registered in onStart but takes no action here; an ERROR
                    // broadcast replaces the title with its message when the extra is present.
                    String errorMessage = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; onReceive
     * reads the action but changes no field or view.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (!"com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the field,
     * keeps the shuffle and repeat modes from preferences, goes to the service and rebinds the
     * list; a not-loaded result starts a fresh expansion; an ERROR whose status is ERROR_EXPANDING
     * ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            PlaylistStatus playlistStatus;
            String intentAction = intent.getAction();
            boolean playlistChanged;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // True when the service is bound and either holds no playlist or holds one that
                // matches the playlist about to be replaced; in that case the new list is also set
                // on the service directly below.
                playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio241925.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot, read once per
                // broadcast; a null slot leaves the playlist, list and icons unchanged.
                newPlaylist = Audio241925_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio241925.this.playlist = newPlaylist;
                    // The loaded list's mode fields are overwritten with the stored preferences,
                    // so reloading never changes the shuffle or repeat choice the user made.
                    Audio241925.this.playlist.repeatMode = repeatMode;
                    Audio241925.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio241925.this.playlist);
                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves here; the expanded branch does not, because
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (playlistChanged) {
                        // audioService cannot be null here, since playlistChanged is false
                        // whenever it is null.
                        audioService.setPlaylist(Audio241925.this.playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackUiEnabled();
                    updateSeekBar();
                    isProgressLoggingEnabled();
                    // If this playlist is paused when it reloads, the current-time label starts
                    // blinking again, as it does on a Paused broadcast.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    isAutoRefreshEnabled();
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays
                // through the EXPAND action, whose result arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                playlistChanged = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(Audio241925.this.playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio241925_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio241925.this.playlist = newPlaylist;
                    Audio241925.this.playlist.repeatMode = repeatMode;
                    Audio241925.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio241925.this.playlist);
                    setupRecyclerView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (playlistChanged) {
                        audioService.setPlaylist(Audio241925.this.playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoRefreshEnabled();
                }
                // The refresh animation stops whether or not the manager's slot held a playlist.
                stopRefreshAnimation();
            } else if (!"com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                // PLAYLIST_SAVED needs no reaction; for ERROR the status extra must be a
                // PlaylistStatus name, and only ERROR_EXPANDING stops the refresh animation.
                String statusName = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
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
     * Walks the playlist off the main thread and brings each cached item's complete flag and state
     * in line with the file on disk and with the service, returning whether any entry was changed
     * so the list is redrawn only then.
     */
    final class CacheStateTask extends AsyncTask {
        Audio241925 owner;

        @Override
        protected final void onCancelled() {
        }

        /**
         * With the playback service bound, both the complete flag and the playback states are
         * reconciled; without it only the complete flag is. Both loops stop early once the task is
         * cancelled, which onStop does.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            Playlist playlist = owner.playlist;
            AudioService audioService = owner.audioService;
            if (playlist != null && owner.audioCacheService != null) {
                boolean shouldDelete = CacheSettings.isCleanupEnabled();
                boolean shouldDownload = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    // isCurrent is true when the service holds a playlist matching this one;
                    // otherwise AudioItem.empty() is compared as the current item, and the
                    // current-track branch further down cannot run because it also needs
                    // isCurrent.
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (owner.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                // A complete entry is unmarked unless cleanup is enabled and its
                                // file exists. Cleanup off: every complete entry is unmarked.
                                // Cleanup on, file missing: unmarked. Cleanup on, file present:
                                // kept complete.
                                if (cacheItem.complete && !(shouldDelete && owner.cachedFileExists(uri))) {
                                    owner.audioCacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, a QUEUED entry is requested for download,
                                // except live streams and items that are not downloadable; the two
                                // false flags are the same as in the plain download menu action,
                                // group 12.
                                if (shouldDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        owner.audioCacheService.requestDownload(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING state left on an entry that is not
                                    // the service's current track in this playlist is reset to
                                    // STOPPED.
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, left as is otherwise.
                            // Each such write counts as a change even if the state was already
                            // equal, so a playing track triggers a redraw on every pass.
                            if (isCurrent && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the complete flag is reconciled, by the
                    // same cleanup rule as above; no playback state is touched.
                    int playlistSize = playlist.size();
                    changed = false;
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.contains(uri) && owner.audioCacheService.getItem(uri).complete
                                    && !(shouldDelete && owner.cachedFileExists(uri))) {
                                owner.audioCacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
                // Without a playlist or a bound cache service nothing is checked, and the false
                // result keeps the list from being redrawn.
                changed = false;
            }
            return new Boolean(changed);
        }

        /**
         * Runs on the main thread after doInBackground; a cancelled task or a false result leaves
         * the list as it is.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean firstRun = true;
    /**
     * Shared by all instances; isParentReachable passes it this activity together with the
     * "material" key.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();
    private int toolbarColor;
    /**
     * Last title shown in the control bar, stored even when the title view is missing so
     * onSaveInstanceState can keep it and onCreate can show it again.
     */
    private String statusText;
    /**
     * Set when the bind completes and cleared in onDestroy; it is null before the first
     * connection, so each use is guarded.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheServiceBound tracks a live connection and cacheBindRequested a bind that was asked for;
     * onStop unbinds when either is set, so a bind still in flight is also undone.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * The running cache reconciliation, if any; the cache receiver starts a new one only when this
     * is null or finished, and onStop cancels and clears it.
     */
    private CacheStateTask cacheStateTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; set from the context menu before the progress dialog 3
     * opens, and saved with the instance state so an interrupted lookup can resume after a
     * restart.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewErrorHtml so a stream lookup is skipped for the same uri; saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays call for expansion by the playlist manager; it decides whether
     * the refresh action appears and whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list setup starts playback from track 0 and then
     * clears it; onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Records a refresh animation asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and kept
     * across restarts in the saved state.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it from DeviceInfo.getAppNameResId.
     */
    int appNameResId = -1;
    /**
     * A ringtone request kept across the settings screen and the permission prompt, as its kind
     * code and row index; -1 means none, and each path that ends the request resets both fields.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint colours for the control bar; applyThemeColors replaces both from the theme or the
     * toolbar swatch before the icons are drawn.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceStarting marks a bind that was asked for but not yet connected, so onStart and
     * playTrackAt do not bind twice; onStop clears both flags when it unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; it keeps -1 when no display is returned.
     */
    private int displayRotationValue = -1;
    /**
     * On connect it adopts the service's playlist when it matches the local one, so both refer to
     * the same object, or hands the local playlist to a service that has none; it then syncs the
     * seek bar, the pause blink and the mode icons.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service instance, cast to AudioService, so this connection
            // must only be bound to that service class.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;
            updateSeekBar();
            isProgressLoggingEnabled();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by the local one; a non-empty
                // one that does not match is left untouched and the local list keeps its own
                // object.
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.matches(serviceList)) {
                        playlist = serviceList;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoRefreshEnabled());
                        isAutoRefreshEnabled();
                        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (audioListAdapter != null) {
                            audioListAdapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoRefreshEnabled());
                }
                isAutoRefreshEnabled();
                // A refresh asked for before the service was bound starts playing the first track
                // as soon as the connection arrives.
                if (needsPlaylistRefresh) {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Each time the cache service connects it switches to this activity's cache file, and the same
     * service object becomes the adapter's cache loader; disconnecting clears the loader.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheLoader = audioCacheService;
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio241925_cache.dat");
            isAutoRefreshEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
            isAutoRefreshEnabled();
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; blinkVisible holds the
     * visibility the next tick applies. Code that stops the blink makes the label visible itself.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Copies the service position into the seek bar and time label and reposts itself after 1000
     * ms only while the service is playing, so the loop ends by itself on pause or stop; a
     * position of -1 shows 0:00.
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
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio241925.this.progressUpdater, 1000L);
                    }
                } else {
                    isProgressLoggingEnabled();
                }
            }
        }
    };

    // Fixed feature switches; callers ignore their results
    private static boolean isPlaybackUiEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isAutoRefreshEnabled() {
        return false;
    }

    private boolean cachedFileExists(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the cache path for
        // it names an existing file; every other case gives false, which CacheStateTask reads as
        // no file on disk.
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    // Hands the newly loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // When the service still holds the activity's current playlist object, only the
                // playback state is copied; otherwise the new list must match the service list, or
                // the method returns without giving anything to the service.
                Playlist.reset();
                if (!serviceList.isSameObject(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only if its item is the one the service
                    // is playing; otherwise that item is looked up in the new list, first as an
                    // item and then by uri. Example: stale index 4, playing uri found at index 2
                    // of the new list, so index 2 is used.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so both agree on it before the
                // service switches lists.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeMillis as its
     * maximum-age extra: 0 from onCreate when restoring a lookup or dialog, otherwise 86,400,000
     * ms, which is one day. PlaylistManagerReceiver handles the outcome.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.action.LOAD", null, this, Audio241925_PlaylistManager.class);
        loadIntent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241925_playlist.json"
        );
        loadIntent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(loadIntent);
    }

    /**
     * Returns true only for a non-null string that differs from lastBadHtml, so null always
     * gives false.
     */
    private boolean isNewErrorHtml(String errorHtml) {
        if (errorHtml == null || errorHtml.equals(lastBadHtml)) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Called with a finished lookup result; it clears the pending lookup at once and posts the
     * dialog work to the handler, where progress dialog 3 is removed and info dialog 2 is shown
     * from the fields.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // With no result only the title is set and the stream section is emptied;
                    // otherwise the description follows the title after a blank line, e.g. title
                    // "A" and description "B" give "A", an empty line, then "B".
                    if (result == null || result == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String crlf = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            trackInfoTitle = item.title + crlf + crlf + result.getDescription();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // online is read as a flag: any non-zero value shows the online status
                        // text, zero the offline one.
                        if (result.online != 0) {
                            sb.append(getString(R.string.metadata_status_online));
                        }
                        else {
                            sb.append(getString(R.string.metadata_status_offline));
                        }
                        sb.append(crlf);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(crlf);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(crlf);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(crlf);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // their rows for looked-up tracks.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog
                    // fills the view only while it is true.
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    // Drops the pending lookup: its task and item.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
    void prepareTrackInfoDialog() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The share item is either shown as an action with an icon or removed; the refresh item is
     * kept only when needRefreshAction is set, and an animation requested earlier starts now that
     * the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Reuses a single Toast so quick messages replace one another instead of queueing; a null or
     * empty message shows nothing.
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
     * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
     * other mode restore the shuffle drawable with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    // Save global playlist mode and update service's playlist
    private void setShuffleMode(Playlist.ShuffleMode mode, String confirmation) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local list at once; turning it off only changes the
            // mode field and keeps the current order.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        // The service list is shuffled on its own only when there is no local list or hasSameItems
        // reports that it differs from the local list.
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle;
                if (playlist == null) {
                    doShuffle = true;
                }
                else {
                    doShuffle = !serviceList.hasSameItems(playlist);
                }
                if (doShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Update global SharedPreferences
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The mode is stored by enum name, which getShuffleMode reads back with valueOf;
                // commit writes before returning.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable with the active colour, ALL_TRACKS uses the plain
     * drawable with the active colour, and OFF or any other mode uses the plain drawable with the
     * inactive colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Unlike shuffle, repeat is given to the service through setRepeatMode, while the local list
     * only takes the field; the choice is then stored by name for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String confirmation) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Update global SharedPreferences
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        String shareText = null;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.share: {
                // Share text comes from the service's track when it has one, else from the local
                // current item, and falls back to the listening text with the app name when both
                // give nothing; a remote service track's uri follows after a space.
                shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildListeningText(audioItem);
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop is sent as an intent to the service's own class with its stop action;
                    // without a bound service the item is still reported as handled.
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio241925.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the rebuilt list can return to it when
                // setupRecyclerView reads listIndex.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle menu items set the mode without a toast and leave handled false, so
                // super also receives them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items need a loaded playlist; without one they are not handled here
                // and go on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(Audio241925.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View button) {
        if (button != null) {
            int id = button.getId();
            // Play installs the local playlist on the service and starts it at the list's current
            // index, or 0 without a playlist; without a bound service nothing happens.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", index);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, prev and next go to the service; otherwise
                // only the local cursor moves and the list redraws, and with no playlist a toast
                // says so.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio241925.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio241925.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a
                // toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping the repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // with a toast for each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stores the request and asks in a dialog to open the system screen for writing settings for
     * this package; its return reaches onActivityResult under request code 50, which resumes the
     * ringtone flow. Cancel, back or any other button drops the request.
     */
    private void requestWriteSettingsThenRingtone(final int requestCode, final int trackIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Second step of setting a ringtone: with storage permission it is set at once and the request
     * cleared; without it permission is requested, after an explaining dialog when the system
     * suggests one. The request code is the ringtone kind, 1 ringtone, 2 notification, 3 alarm,
     * which onRequestPermissionsResult maps back.
     */
    private void ensureStoragePermissionThenSetRingtone(final int requestCode, final int trackIndex) {
        DialogInterface.OnClickListener buttonClickListener;
        DialogInterface.OnCancelListener cancelClickListener;
        pendingRingtoneType = requestCode;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission if the user agrees
                buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio241925.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            }
                            default: {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                cancelClickListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), buttonClickListener, cancelClickListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Permission is already held, so the kind code selects the RingtoneManager type
                // directly and the pending request is cleared right after.
                case 1: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The callback carries only the kind code, so the row comes from pendingItemIndex stored
        // before the prompt; a denied or empty result sets nothing, and the pending request is
        // cleared in every case.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing by
     * back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * plays this playlist. The buttons are looked up on first use when the fields are still null.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playVisible = true;
        if (isPlaying && isPlayingThisPlaylist()) {
            playVisible = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playVisible) {
                playButton.setVisibility(View.VISIBLE);
            }
            else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (!playVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The item id carries the track position, set in onCreateTrackMenu, and the group id
     * selects the action. An id of -1 goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index;
        boolean handled;
        index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Ringtone, notification and alarm, groups 1 to 3, go straight to the
                // storage-permission step when settings can be written, and through the
                // write-settings screen first otherwise.
                case 1: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetRingtone(1, index);
                        } else {
                            requestWriteSettingsThenRingtone(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetRingtone(2, index);
                        } else {
                            requestWriteSettingsThenRingtone(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermissionThenSetRingtone(3, index);
                        } else {
                            requestWriteSettingsThenRingtone(3, index);
                        }
                    }
                    break;
                }
                // Shares one track using buildListeningText, falling back to the app-name text
                // when the track gives nothing; a missing item or playlist shows a toast and
                // nothing is sent.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String shareText = buildListeningText(audioItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // The item is kept in pendingTrackInfoItem and progress dialog 3 is opened; its
                // onPrepareDialog starts the actual lookup.
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            track.source.isLive();
                            pendingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Delete goes straight to the bound cache service, or as a DELETE intent to the
                // cache service class when it is not bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                                break;
                            } else {
                                Intent deleteCacheIntent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                startService(deleteCacheIntent);
                                break;
                            }
                        }
                    }
                    break;
                }
                // Download and play: the true flag passed to requestDownload corresponds to
                // AUTOPLAY true in the intent used when the cache service is not bound.
                case 11: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (track.isDownloadable() && !track.source.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.requestDownload(track.uri, false, true);
                                } else {
                                    Intent downloadIntent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(track.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both start playback of the chosen row.
                case 14: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track; autoplay is turned off first.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean canPause = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (canPause) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio241925.this, audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean canStop = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (canStop) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio241925.this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Reset seeks the current track to 0 and clears its stored cache progress; for any
                // other row only the stored progress is cleared, which needs the cache service.
                // The list redraws only when something was reset.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean needUpdate = false;
                        boolean canSeekTo = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (canSeekTo) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Each listed group counts as handled, even when its guard let nothing happen; unknown
            // groups went to super above.
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Before API 23 no special grant was needed to write system settings, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream and, for a phone ringtone, the device has telephony; the
     * first failing check shows its toast, and success hands item, folder and type to
     * SetRingtoneService.
     */
    private void setRingtoneForItem(int index, int mediaType) {
        String externalStorageState;
        Intent setRingtoneIntent;
        AudioItem item;
        externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // Streams cannot be used as ringtones
                        Toast.makeText(
                                Audio241925.this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(mediaType)),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    else if (!hasTelephony() && mediaType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio241925.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        setRingtoneIntent = new Intent(Audio241925.this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE", mediaType);
                        startService(setRingtoneIntent);
                    }
                }
                else {
                    Toast.makeText(Audio241925.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio241925.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    Audio241925.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(mediaType)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by the menu are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return typeName;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info from a view kept in trackInfoView for onPrepareDialog to fill;
     * dialog 3 is an indeterminate progress dialog whose cancel aborts the lookup task. Closing
     * dialog 2 either way clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog drops the managed instance so the next showDialog(3) builds
                        // it again.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            Audio241925.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the fields into the view and
     * hides the heading, divider and text of each empty section; for 3 it starts the lookup for
     * pendingTrackInfoItem as a stream, asset or local file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scroll restoration is posted so it runs after the dialog is laid out; it
                        // is reached only when a description is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    // A stream fetch is skipped when the uri equals lastBadHtml; the dialog then
                    // opens with no stream metadata.
                    if (isNewErrorHtml(audioItem.uri)) {
                        pendingTrackInfoItem = audioItem;
                        Audio241925StreamInfoListener resultListener = new Audio241925StreamInfoListener(this, audioItem);
                        AudioLoader audioLoader = new AudioLoader(resultListener);
                        trackInfoTask = audioLoader;
                        audioLoader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {
                    // Items that are not live streams are read from app assets or from local
                    // storage; both tasks report to the same listener.
                    pendingTrackInfoItem = audioItem;
                    Audio241925TrackInfoListener metadataListener = new Audio241925TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder: folder "music"
                            // with uri "a.mp3" opens "music/a.mp3", and an empty folder opens
                            // "a.mp3". With no playlist loaded yet, the uri is opened alone.
                            String assetName = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the lookup and posts a
                            // fallback runnable for the same item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio241925TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        LocalMetadataTask localTask = new LocalMetadataTask(metadataListener);
                        trackInfoTask = localTask;
                        localTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item the progress dialog is closed again, with a toast.
                handler.post(new Audio241925TrackInfoError(this));
            }
        }
    }

    /**
     * The refresh item may not exist yet, since the menu is built after onCreate; the request is
     * then remembered and replayed by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action if the item exists and clears any request still waiting for the
     * menu.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the service reference dropped; the bind itself was
        // already released in onStop.
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio241925_activity_title);
        ViewStub toolbarStub = (ViewStub) findViewById(R.id.music_controls);
        if (toolbarStub != null) {
            toolbarStub.setLayoutResource(R.layout.music_controls);
            toolbarStub.setInflatedId(View.NO_ID);
            if (toolbarStub.inflate() == null) {
                toolbarStub.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = DeviceInfo.getAppNameResId(this);
        }
        boolean needPlaylist;
        // A pending lookup or an info dialog open at save time sets needPlaylist, which makes the
        // load below use maximum age 0 instead of 86,400,000 ms, one day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            boolean wasShowingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                needPlaylist = true;
            } else {
                needPlaylist = wasShowingTrackInfo;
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            needPlaylist = false;
        }
        needsPlaylistRefresh = false;
        // While the manager is loading or expanding, no new request is made; only the animation is
        // started if it is expanding.
        if (!Audio241925_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio241925_track_types, R.array.Audio241925_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                startPlaylistLoad(!showingTrackInfo && !needPlaylist ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built here synchronously from the resource arrays
                // with the stored modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.cacheKey = "Audio241925/playlist_722780_613285_241925";
                playlistExpander = playlistExpander.withTracks(
                        this,
                        R.array.Audio241925_track_files,
                        R.array.Audio241925_track_titles,
                        R.array.Audio241925_track_descriptions,
                        R.array.Audio241925_track_types
                );
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                playlist = playlistExpander.build();
                setupRecyclerView();
            }
        } else {
            // After a restart these flags come from the saved state; on a fresh start they are
            // derived from the resource arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio241925_track_types, R.array.Audio241925_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio241925_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
        // -1 makes applyThemeColors take the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestart() {
        // On return, an expanded playlist is rebuilt and a saved one reloaded with the one-day
        // maximum age; other statuses need nothing.
        super.onRestart();
        // Reload playlist if expandable
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio241925_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        // Binds both services and registers four receivers, each only if not already done, pairing
        // with onStop, which undoes all of it. The playback service is bound with a START action
        // intent and BIND_AUTO_CREATE.
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter componentFilter = new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            componentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, componentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter componentFilter = new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            componentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, componentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter componentFilter = new IntentFilter("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_LOADED");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_SAVED");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            componentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.broadcast.ERROR");
            componentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, componentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter componentFilter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
            // The cache filter covers the STATUS_CHANGE action plus six per-event actions built
            // from a shared prefix.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
                componentFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
            }
            componentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, componentFilter);
        }
        // Syncs the seek bar now; it stays disabled until the service is bound and playing this
        // list.
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The scroll position and a playback snapshot are saved whenever the activity leaves the
        // foreground.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager reports it is already saving or
        // expanding.
        if (playlistExpandable && !Audio241925_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling makes the task's loops stop early and keeps onPostExecute from redrawing the
        // list.
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping these views forces fresh lookups after restart; a null trackTitleView also
        // makes updateSeekBar set the title again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        View scrollView;
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise no offset is saved and onCreate restores 0.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored shuffle and repeat
        // modes are checked.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int itemToCheck = R.id.shuffle_mode_on;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemToCheck = R.id.shuffle_mode_off;
                }
                MenuItem checked = subMenu.findItem(itemToCheck);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);

        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int itemToCheck = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        itemToCheck = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        itemToCheck = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemToCheck = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem checked = subMenu.findItem(itemToCheck);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio241925_activity_title);
    }

    /**
     * Gives "audio_event"; the shown callers do not use the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1 the active colour is the toolbar theme's primary text colour; any other value is
     * used directly. The inactive colour starts equal to the active one and is replaced from the
     * toolbar theme when one is set; the mode icons are redrawn last so they keep their mode tint.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, toolbarThemeResId));
            }
        }
        else {
            activeColor = tintColor;
        }
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getStyleColorOr(ThemeUtils.getThemeById(this, toolbarThemeId), activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeColor);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                        ensureStoragePermissionThenSetRingtone(pendingRingtoneType, pendingItemIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingItemIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Creates the adapter once and afterwards only gives it the new playlist, then scrolls to the
     * saved top row; for example, a saved listIndex of 7 scrolls row 7 into view.
     */
    private void setupRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio241925
                        )
                );
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 once both the playlist and the service exist, and
            // is cleared either way.
            if (needsPlaylistRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index, as for a click with no row, is ignored.
        if (index >= 0) {
            playTrackAt(index);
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
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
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
     * Reads the stored name, defaulting to SEQUENTIAL when the key is missing; the stored text
     * must be a ShuffleMode name, as setShuffleMode writes it. The fallbacks below are used only
     * when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String modeText;

        // Get global playlist mode
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            modeText = prefs.getString("PLAYLIST_MODE", defaultMode);
            mode = Playlist.ShuffleMode.valueOf(modeText);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same as getShuffleMode for the repeat mode, with OFF as the default and setRepeatMode as the
     * writer.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        String modeText;
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            modeText = prefs.getString("REPEAT_MODE", defaultMode);
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    @Override
    protected void onToolbarSwatchReady(int bgcolor, int swatchTint) {
        if (bgcolor != -1) {
            toolbarColor = bgcolor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTint);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means the
     * device has no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Moves the local cursor, installs the playlist on the service and sends a play intent for the
     * index; if the service is not bound yet, it binds with the same intent. The item is taken
     * from the adapter, so an index with no row sends nothing.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem;
        if (audioListAdapter != null) {
            audioItem = (AudioItem) audioListAdapter.getItem(index);
        } else {
            audioItem = null;
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Clearing trackTitleView makes the next updateSeekBar refresh the title for the new
            // track.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The seek bar is enabled only while the service plays this list; then it copies duration,
     * position and total time, starts the one-second updater when playing, and installs a listener
     * that seeks only on user drags.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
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
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBarView, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by broadcasts or the updater must not
                        // be sent back to the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBarView) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBarView) {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * The label is looked up on first use and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing so the title survives into
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Gate for most playback UI updates: the service must be bound, a local playlist must exist
     * and it must match the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the brackets when all
     * three are empty. For example, title "Song" with album "Live" gives "Song (Live)". An item
     * without a title uses its uri alone, and an empty result is returned as "" so the callers
     * fall back to the app name.
     */
    private String buildListeningText(AudioItem item) {
        String shareText = "";
        String trackTitle = "";
        String trackArtist = "";
        String trackAlbum = "";
        String trackYear = "";
        boolean hasTrackTitle = false;
        boolean hasTrackArtist = false;
        boolean hasTrackAlbum = false;
        boolean hasTrackYear = false;

        if (item != null) {
            trackTitle = item.title;
            hasTrackTitle = trackTitle != null && trackTitle.length() > 0;
            if (hasTrackTitle) {
                shareText = trackTitle;

                trackArtist = item.artist;
                trackAlbum = item.album;
                trackYear = item.year;

                hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                hasTrackAlbum = trackAlbum != null && trackAlbum.length() > 0;
                hasTrackYear = trackYear != null && trackYear.length() > 0;

                if (hasTrackArtist || hasTrackAlbum || hasTrackYear) {
                    shareText += " (";
                    if (hasTrackArtist) {
                        shareText += trackArtist;
                        if (hasTrackAlbum) {
                            shareText += ", " + trackAlbum;
                        }
                        if (hasTrackYear) {
                            shareText += ", " + trackYear;
                        }

                    } else if (hasTrackAlbum) {
                        shareText += trackAlbum;
                        if (hasTrackYear) {
                            shareText += ", " + trackYear;
                        }
                    } else if (hasTrackYear) {
                        shareText += trackYear;
                    }
                    shareText += ")";
                }
                // A remote item's uri follows the text after a space, so "Song (Live)" becomes
                // "Song (Live)" plus a space and the uri.
                if (item.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                } else {
                    shareText = "";
                }
            }
        }

        return shareText.length() == 0 ? "" : getString(R.string.listening_to, shareText);
    }

    /**
     * Builds a playlist from an expander with the stored modes, places it in the manager's static
     * slot, then sends EXPAND with the resource array ids and file name and asks for a save after
     * expanding. The refresh animation runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent loadIntent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio241925_PlaylistManager.class
        );
        Playlist.PlaylistExpander expander;
        expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio241925/playlist_722780_613285_241925";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.className = getClass().getName();
        Audio241925_PlaylistManager.setLoadedPlaylist(expander.build());
        loadIntent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio241925_track_files
        );
        loadIntent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio241925_track_titles
        );
        loadIntent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio241925_track_descriptions
        );
        loadIntent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio241925_track_types
        );
        loadIntent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241925_playlist.json"
        );
        loadIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }

    /**
     * The SAVE intent carries only the file name, so the playlist to save is handed over through
     * the manager's static slot first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.wellatix.lagu.anak.TK.Audio241925.PlaylistManager.action.SAVE", null, this, Audio241925_PlaylistManager.class);
        saveIntent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241925_playlist.json"
        );
        Audio241925_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * When no row is fully visible, -1 is saved as 0; the playback state and current track are
     * saved alongside when a playlist exists, and nothing is saved without a layout manager.
     */
    private void saveListPosition() {
        int topItemIndex;
        if (layoutManager != null) {
            topItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (topItemIndex == -1) {
                topItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", topItemIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }
}
