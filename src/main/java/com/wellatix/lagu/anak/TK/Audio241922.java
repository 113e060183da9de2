/*
 * Ties a track list to the shared AudioService: onCreate builds the playlist straight from the
 * track arrays or, when Playlist.isExpandable says they need it, asks Audio241922_PlaylistManager
 * to load or expand it and waits for its broadcast. onStart binds the player and cache services
 * and registers the four receivers, and onStop unbinds and unregisters them, so service calls and
 * broadcasts only reach a started screen. User commands become intents to the player's actions,
 * and the player's broadcasts drive seek bar, title and buttons only while its playlist matches
 * this one. Shuffle and repeat live in SETTINGS_NAME preferences, which are read first.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * An audio playlist screen: the tracks of its four Audio241922_track_* arrays, played by
 * AudioService, with music controls, shuffle and repeat, a track context menu (track info, set as
 * ringtone / notification / alarm sound, share, cache actions) and a share button. It has the
 * form of its sibling screens; its track-info steps are done by AudioPlaylistListener,
 * AudioTrackInfoListener, AudioShowTrackInfoRunnable and AudioTrackInfoErrorRunnable.
 */
public class Audio241922 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.AudioItemClickListener,
        AudioListAdapter.TrackMenuListener {

    // Which items the track context menu and the action bar offer.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Acts only while isPlayingCurrentPlaylist holds, so broadcasts about a list that another
     * screen started leave this screen's controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    // valueOf needs the exact constant name; a missing or unknown state extra
                    // throws here instead of being ignored.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is starting: the title comes from the service, the pause
                        // button shows, blinking stops, and the seek bar and time label restart at
                        // zero before any position arrives.
                        case Preparing:
                        {
                            if (playerService != null) {
                                setTrackTitle(playerService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            refreshBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // Resets the position, shows Play and stops blinking. The title is blanked
                        // unless it already shows the no-track text, which is kept; a null
                        // statusText leaves the title as it is.
                        case Stopped:
                        {
                            resetSeekBar();
                            updatePlayPauseButtons(false); // Sets Play button visible
                            refreshBlinker();
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // updateSeekBar reads duration and position from the service and, while
                        // playing, starts the one-second seekUpdater loop.
                        case Playing:
                        {
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            refreshBlinker();
                            break;
                        }
                        // Paused starts the blinking of the current time; Preparing, Stopped and
                        // Playing call refreshBlinker to stop it and make the time visible again.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            pauseBlinker();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                    // Rows are redrawn after every state change so the list follows the player;
                    // recycler is set in onCreate, before onStart registers this receiver.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // One value drives both the bar and the label; a missing extra counts as
                        // 0.
                        int seekPosition = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(getSpecificTimeText(seekPosition));
                    }
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes the no-track string. Non-empty text is blanked
                    // while the service is stopped and the title shows anything but the no-track
                    // text, so a stopped player shows no track name.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else {
                        if (playerService != null && playerService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                    // A null message keeps the current title; otherwise the error text takes the
                    // title's place until the next title update.
                    if (nowPlayingText != null) {
                        setTrackTitle(nowPlayingText);
                    }
                }
            }
        }
    }

    /**
     * Takes the playlist manager's answers: LOADED and EXPANDED adopt
     * Audio241922_PlaylistManager.getCurrentPlaylist, NOT_LOADED falls back to expanding from the
     * sources, SAVED is ignored, and ERROR only stops the refresh animation when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean retainCurrentService = true;
            if ("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Compared with the playlist the screen held before this broadcast, as the field
                // is replaced below. retainCurrentService stays true only when a service exists
                // and its list is null or matches the old one; only then is the new list forced
                // onto the service after syncPlaylist.
                if (playerService == null || (playerService.getPlaylist() != null
                        && playerService.getPlaylist().matches(playlist) == false)) {
                    retainCurrentService = false;
                }
                // The stored shuffle and repeat choices are read before the swap and put onto the
                // loaded list, so a reload keeps the modes the user picked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio241922_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshTrackList, so the list is shown with its current index
                    // already moved onto the track a bound service is playing.
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Only the LOADED path saves here; the EXPANDED path relies on
                    // SAVE_AFTER_EXPANDING, which expandPlaylist puts on its request.
                    savePlaylist();
                    if (retainCurrentService == true) {
                        playerService.setPlaylist(playlist);
                        // Each setPlaylist call in this class is followed by startIndex = 0.
                        playerService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A reload rebuilds the controls, so a paused player's blinking time is
                    // started again.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseBlinker();
                    }
                }
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the list is rebuilt from its sources;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (playerService == null || (playerService.getPlaylist() != null
                        && playerService.getPlaylist().matches(playlist) == false)) {
                    retainCurrentService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio241922_PlaylistManager.getCurrentPlaylist();
                // With no list from the manager the screen keeps its old one, yet the animation
                // below is stopped in both cases.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (retainCurrentService == true) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant for valueOf; a missing
                // extra is skipped, and errors other than ERROR_EXPANDING leave the animation
                // running.
                String statusStr = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    if (status == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts; both branches are empty, so the outcome
     * does not change this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Any cache status broadcast hands the adapter the current cacheLoader, which is null while
     * the cache service is disconnected, and starts a sync pass. A new PlaylistCacheSyncTask
     * starts only when there is none or the last one finished, so a broadcast arriving while a
     * pass is pending or running starts no second one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheLoader(cacheLoader);
            }
            if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheTask = new PlaylistCacheSyncTask();
                // The task reaches the screen's playlist, services and cache checks only through
                // this field.
                cacheTask.activity = Audio241922.this;
                cacheTask.execute();
            }
        }
    }

    /**
     * Brings the cache entries in line with the playlist and the player, off the main thread.
     * activity is set before execute().
     */
    final class PlaylistCacheSyncTask extends AsyncTask {

        Audio241922 activity;

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a Boolean in every path, so the cast holds; the rows are
            // redrawn only when the pass changed an entry and was not cancelled.
            Boolean cacheChanged = (Boolean) result;
            if (isCancelled() == false && cacheChanged && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks every track of the screen's playlist against the cache service: complete flags are
         * rechecked against the file on disk, queued downloads are requested again, and playing or
         * streaming marks are moved onto the track the service is playing. Without a bound player
         * only the complete flags are checked, and without a cache service it reports no change.
         * Each loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            Playlist list = activity.playlist;
            if (list != null && activity.cacheService != null) {
                boolean isAutoDelete = CacheSettings.isCleanupEnabled();
                boolean isAutoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.playerService != null) {
                    // isServicing: the service's list is this screen's list; only then can a row
                    // be the current track.
                    boolean isServicing = list.matches(activity.playerService.getPlaylist());
                    AudioItem currentItem;
                    if (isServicing) {
                        currentItem = activity.playerService.getCurrentItem();
                    }
                    else {
                        // Outside this list the current item is AudioItem.empty(), and isCurrent
                        // is only used together with isServicing below.
                        currentItem = AudioItem.empty();
                    }
                    int size = list.size();
                    for (int index = 0; index < size && isCancelled() == false; ++index) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri) == true) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A complete entry is marked incomplete unless cleanup is enabled
                                // and its file exists. With cleanup on and the file present it
                                // stays complete; with cleanup off it is cleared whatever is on
                                // disk.
                                if (cacheItem.complete == true
                                        && (isAutoDelete && activity.isCachedFile(uri)) == false) {
                                    activity.cacheService.setComplete(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are requested again when auto download is on, but
                                // only for downloadable tracks that are not live; the two false
                                // arguments match the plain download item of the track menu.
                                if (isAutoDownloadQueued == true && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.source.isLive() == false) {
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (isServicing == false || isCurrent == false) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's state is copied from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. changed is set even when
                            // the state was already the same, so each pass over a playing list
                            // redraws the rows.
                            if (isServicing && isCurrent) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No player bound: only the complete-flag rule from above is applied.
                    int size = list.size();
                    for (int index = 0; index < size && isCancelled() == false; ++index) {
                        AudioItem item = list.getItem(index);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri) == true
                                    && activity.cacheService.getItem(uri).complete == true
                                    && (isAutoDelete && activity.isCachedFile(uri)) == false) {
                                activity.cacheService.setComplete(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

    }

    /**
     * Also returned as the analytics type and part of SETTINGS_NAME.
     */
    private static final String MEDIA_TYPE = "Audio";

    // Shuffle and repeat are kept here; the list position and player state in getPreferences(0).
    private static final String SETTINGS_NAME = "com.wellatix.lagu.anak.TK." + MEDIA_TYPE + "Activity";

    /**
     * Passed to switchCache once the cache service connects, selecting this screen's cache file.
     */
    private static final String CACHE_FILENAME = "Audio241922_cache.dat";

    /**
     * File the playlist manager saves the list to and loads it from; loadPlaylist, expandPlaylist
     * and savePlaylist all send it.
     */
    private static final String PLAYLIST_FILENAME = "Audio241922_playlist.json";
    /**
     * Cache key set on every PlaylistExpander built here.
     */
    private static final String PLAYLIST_KEY = "Audio241922/playlist_722780_613285_241922";

    /**
     * Values are enum constant names, written with name() and read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Saved instance state keys, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Holds pendingItem as a Parcelable; when present after a restore, onCreate loads the playlist
     * with a maximum age of 0 instead of a day.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y_POS = "TrackInfoScrollY";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";    // Flag for popup.
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Kept in getPreferences(0), apart from SETTINGS_NAME; savePlaylistPosition writes all three
     * and refreshTrackList reads listIndex to restore the scroll.
     */
    private static final String PREF_CURRENT_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";

    /**
     * Each id is both a pendingSoundType value and the request code of the storage permission
     * request, so onRequestPermissionsResult can tell which sound was asked for. They differ from
     * RingtoneManager's TYPE_* values and are mapped to those before setSystemSound.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code of the system write-settings screen; its return is handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // The managed dialogs: track info, and the progress while it is looked up.
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this dialog is what starts the lookup, as onPrepareDialog reads pendingItem.
     */
    static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Track context menu groups; an item's id is the track position.
    private static final int MENU_CALLBACK_SET_RINGTONE = 1;
    private static final int MENU_CALLBACK_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_CALLBACK_SET_ALARM_SOUND = 3;
    private static final int MENU_CALLBACK_SHARE = 4;
    private static final int MENU_CALLBACK_TRACK_INFO = 6;
    /**
     * The cache groups are only added for downloadable tracks that are not live.
     */
    private static final int MENU_CALLBACK_RECACHE_AND_PLAY = 11;
    private static final int MENU_CALLBACK_RECACHE = 12;
    private static final int MENU_CALLBACK_CANCEL_CACHE_REQUEST = 13;
    private static final int MENU_CALLBACK_CACHE_GOTO_TRACK = 14;
    private static final int MENU_CALLBACK_CACHE_PLAY = 15;
    private static final int MENU_CALLBACK_CACHE_PAUSE = 16;
    private static final int MENU_CALLBACK_CACHE_STOP = 17;
    private static final int MENU_CALLBACK_CACHE_RESET = 18;
    private static final int MENU_CALLBACK_CACHE_DELETE = 19;

    /**
     * -1 means not looked up yet; onCreate asks DeviceInfo once, and the share messages use it for
     * the fallback text.
     */
    int appNameResId = -1;

    /**
     * These view fields are looked up lazily; onStop and playTrackAt null some of them so the next
     * use finds the current view.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // A sound request waiting for a permission (its REQUEST_PERMISSION_* id and track), or -1.
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    /**
     * The bound cache service as a CacheLoader, or null while it is disconnected; handed to the
     * adapter on each cache broadcast.
     */
    private CacheLoader cacheLoader;

    // The track info dialog's contents and the lookup in flight; the helpers set them.
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last stream page reported as unusable; hasNewBadHtml skips lookups for it, and it
     * survives restarts in saved state. volatile makes a write from another thread visible on the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info is being looked up; set before the progress dialog is shown and cleared by
     * clearTrackInfo, by a cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Each receiver field is non-null exactly while registered: onStart registers only null ones
     * and onStop unregisters and nulls them, so none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * True while the track info dialog should be up; OK and cancel clear it, it is saved across
     * restarts, and onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * The info dialog's content view, inflated in onCreateDialog and read by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * One static helper serves every instance; ParentHelper has no state.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * When set, the next refreshTrackList or player connection plays track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Whether the tracks must go through the playlist manager; it decides loading in onCreate,
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list shown here; replaced by the manager's list on load, and by the service's own object
     * when the two match on connect, so both then share one instance.
     */
    private Playlist playlist;

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Last text given to setTrackTitle, kept even when no view exists; saved in state and compared
     * with the no-track string.
     */
    private String statusText;
    /**
     * Set when the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressPending;
    /**
     * The refresh menu item is kept only while this is set.
     */
    private boolean needRefresh;
    /**
     * The menu's refresh item, or null when the menu has none; the animation expands and collapses
     * its action view.
     */
    private MenuItem refreshItem;

    /**
     * The current cache sync pass, cancelled and dropped in onStop.
     */
    private PlaylistCacheSyncTask cacheTask;

    /**
     * Colour filters for active and inactive controls until applyThemeColors sets them from the
     * theme.
     */
    private int selectedTint = 0xDFFFFFFF;
    private int unselectedTint = 0xDFFFFFFF;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * False for a null uri and for the uri recorded in lastBadHtml, so a stream whose page already
     * failed goes straight to empty info. Example: lastBadHtml is u and the item's uri is u, so no
     * loader starts.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && uri.equals(lastBadHtml) == false;
    }

    private static String getSpecificTimeText(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * False without a bound service or a playlist; otherwise Playlist.matches decides whether the
     * service is working on this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (playerService != null && playlist != null && playlist.matches(playerService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission comes with the install, so true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE hides the ringtone item
     * and refuses ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Takes a RingtoneManager TYPE_* value, not a REQUEST_PERMISSION_* id: alarm is TYPE_ALARM (4)
     * there but 3 here, so passing the id throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundTypeId) {
        String typeName;
        switch (soundTypeId) {
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundTypeId);
            }
        }
        return typeName;
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState still keeps the
     * text.
     */
    private void setTrackTitle(String description) {
        statusText = description;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(description);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Pause shows only when playing and the service's list is this screen's; otherwise Play shows.
     * Example: with another screen's list playing, isPlaying is true but isPlayingCurrentPlaylist
     * is false, so Play is visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isCurrentPlaylist = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it selected; every other mode resets the
     * shuffle icon and tints it unselected.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffleIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffleIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and unknown modes use the plain icon with the
     * inactive tint, ALL_TRACKS the plain icon with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    repeatIndicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The mode goes onto both the screen's list and the service's list, and switching to SHUFFLE
     * reorders the screen's list. The service's list is shuffled separately only when there is no
     * screen list or hasSameItems says it differs; otherwise only its mode changes.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
            String optionalToastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicedPlaylist = null;
        if (playerService != null) {
            servicedPlaylist = playerService.getPlaylist();
        }
        if (servicedPlaylist != null) {
            servicedPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? servicedPlaylist.hasSameItems(playlist) == false : true)) {
                servicedPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so getShuffleMode returns the new mode at once; the stored
        // name is read before the playlist's own mode.
        SharedPreferences settings = getSharedPreferences(Audio241922.SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (optionalToastMessage != null && optionalToastMessage.length() > 0) {
            showToast(optionalToastMessage);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, the screen's list through its field, and it
     * is then stored like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
            String optionalToastMessage) {
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getSharedPreferences(Audio241922.SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (optionalToastMessage != null && optionalToastMessage.length() > 0) {
            showToast(optionalToastMessage);
        }
    }

    /**
     * The stored name decides, and with nothing stored it is SEQUENTIAL; the list and service are
     * only asked when no preferences object comes back. A stored name unknown to the enum makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(Audio241922.SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(
                    PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playerService != null) {
                shuffleMode = playerService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(Audio241922.SETTINGS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(
                    PREF_REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playerService != null) {
                repeatMode = playerService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Starts a full rebuild in the playlist manager: an expander-built list becomes the manager's
     * current one, and the EXPAND request names the four track arrays and the file and asks for a
     * save when done. The answer arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio241922_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // This local shadows the field; the screen's list stays as it is until the broadcast
        // arrives.
        Playlist playlist = expander.build();
        Audio241922_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241922_track_files);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241922_track_titles);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241922_track_descriptions);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241922_track_types);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);

        startRefreshAnimation();
    }

    /**
     * Asks the manager for the saved list if it is no older than cacheMaxAgeMillis. Callers pass
     * 86400000 (24 hours in milliseconds), or 0 from onCreate while a track info dialog or lookup
     * is being restored. The answer is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long cacheMaxAgeMillis) {
        Intent intent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.action.LOAD",
                null,
                this,
                Audio241922_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeMillis);
        this.startService(intent);
    }

    /**
     * -1 means the selected tint comes from the toolbar theme's primary text colour, keeping the
     * current tint when that attribute resolves to 0; any other value is used as it is. The
     * unselected tint is the theme's style colour, or the selected tint when the theme gives none.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                selectedTint = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemeById(this, themeId));
            }
        }
        else {
            selectedTint = swatchColor;
        }
        // Starts equal to selectedTint, so both match when no toolbar theme is set.
        unselectedTint = selectedTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            unselectedTint = ThemeUtils.getStyleColorOr(
                    ThemeUtils.getThemeById(this, themeId),
                    selectedTint);
        }
        {
            ImageView playButton = (ImageView) findViewById(R.id.play);
            if (playButton != null) {
                playButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView pauseButton = (ImageView) findViewById(R.id.pause);
            if (pauseButton != null) {
                pauseButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
            }
            TextView trackTitleView = (TextView) findViewById(R.id.track_title);
            if (trackTitleView != null) {
                trackTitleView.setTextColor(selectedTint);
            }
            TextView currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) {
                currentTimeView.setTextColor(selectedTint);
            }
            ImageView prevButton = (ImageView) findViewById(R.id.prev);
            if (prevButton != null) {
                prevButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView nextButton = (ImageView) findViewById(R.id.next);
            if (nextButton != null) {
                nextButton.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) {
                shuffleIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
            }
            ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) {
                repeatIndicator.setColorFilter(unselectedTint, PorterDuff.Mode.SRC_IN);
            }
            // Runs after both indicators got the unselected tint above, so an active shuffle or
            // repeat mode ends up with the selected tint.
            updateModeIndicators();
            TextView totalTimeView = (TextView) findViewById(R.id.time_total);
            if (totalTimeView != null) {
                totalTimeView.setTextColor(selectedTint);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then scrolls to the index
     * savePlaylistPosition stored.
     */
    private void refreshTrackList() {
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio241922));
            }
            else {
                AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int listIndex = settings.getInt(Audio241922.PREF_CURRENT_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && playerService != null) {
                boolean isCurrentPlaylist =
                        playlist.matches(playerService.getPlaylist());
                // Track 0 starts only when the service is stopped, or paused on another list;
                // while anything plays, or while this list is paused, nothing starts.
                if (playerService.isStopped() || (playerService.isPaused() && isCurrentPlaylist == false)) {
                    playTrackAt(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Also clears startProgressPending, so a menu created later does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * Without the menu item only the request is stored; onCreateOptionsMenu calls back here once
     * the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), together with the
     * list's playback state and current index.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(Audio241922.PREF_CURRENT_LIST_INDEX, firstVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(Audio241922.PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(Audio241922.PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always looks the bar up again, as onStop nulls it. It is enabled only while the service
     * works on this list: max is the duration, a position or duration of -1 shows 0:00, and
     * seekUpdater is posted one second ahead while playing. Otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // trackTitleView is null after onStop and playTrackAt, so the title is taken
                    // from the service only on the first update after those.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getTrackTitle());
                    }
                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalDuration = playerService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTimeText(TimeFormatter.format(totalDuration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only while it is on this list; the time label
                // follows the thumb in both cases. Changes made in code have fromUser false and
                // are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && playerService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(getSpecificTimeText(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(playerService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The request is remembered first, since a permission answer comes later through
     * onRequestPermissionsResult. With storage permission already granted, the
     * REQUEST_PERMISSION_* id is mapped to its RingtoneManager type and the sound is set at once;
     * otherwise a rationale dialog or a direct request follows, with the id as request code.
     */
    private void setSoundWithPermission(int soundType, int menuItemIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = menuItemIndex;
        int result = ContextCompat.checkSelfPermission(Audio241922.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        switch (result) {
            case PackageManager.PERMISSION_GRANTED:
            {
                switch (soundType) {
                    case REQUEST_PERMISSION_SET_RINGTONE:
                        setSystemSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                    case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
                        setSystemSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                    case REQUEST_PERMISSION_SET_ALARM_SOUND:
                        setSystemSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
                        break;
                    default:
                        break;
                }
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                break;
            }
            default:
            {
                if (ActivityCompat.shouldShowRequestPermissionRationale(Audio241922.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Explain why this is needed, then ask.
                    showConfirmDialog(getString(R.string.file_save_permission_request),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    switch (id) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The field, not the parameter, is read here because
                                            // the dialog answers after this method has returned.
                                            ActivityCompat.requestPermissions(
                                                    Audio241922.this,
                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingSoundType);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            // Declining drops the remembered request, like
                                            // cancelling the dialog.
                                            pendingSoundType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
                }
                else {
                    // No rationale is needed, so the system prompt appears directly, with the
                    // REQUEST_PERMISSION_* id as request code.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            soundType);
                }
            }
        }
    }

    /**
     * Remembers the request, then offers the system screen where the user lets this app change
     * settings; onActivityResult continues with the storage permission step.
     */
    private void showWriteSettingsPrompt(int soundType, int menuItemIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = menuItemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty messages show nothing; the single Toast is created on first use.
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
     * Needs mounted external storage and a valid track. Live streams are refused, and ringtones
     * are refused without telephony; otherwise SetRingtoneService gets the item, the list's folder
     * and the RingtoneManager type, and reports back by broadcast.
     */
    private void setSystemSound(int menuItemIndex, int soundType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(menuItemIndex)) {
                    item = playlist.getItem(menuItemIndex);
                }
                if (item != null) {
                    // Checked in this order: a live stream first, then missing telephony for a
                    // ringtone; the live-stream refusal names the sound type.
                    if (item.source.isLive() == true) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() == false && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The list's current index moves even with no service bound. The item comes from the adapter;
     * with an item and a service, the list is handed over with autoplay off and a play intent
     * carrying the position is sent. trackTitleView is dropped so the next seek bar update takes
     * the new title.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem currentItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (currentItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.startIndex = 0;
            playerService.setAutoPlay(false);
            Intent intent = new Intent(
                    playerService.getPlayAction(),
                    null,
                    this,
                    playerService.getClass());
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            // Not bound yet: bind with the same intent, and updateSeekBar then runs from
            // onServiceConnected.
            if (serviceBound == false) {
                serviceStartRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The manager saves its current list, so the screen's list is set there before the request
     * goes out.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.action.SAVE",
                null,
                this,
                Audio241922_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio241922_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Hands the loaded list to a bound service while keeping the service's current track. If the
     * service holds a different list object that does not match, nothing is handed over. The index
     * is the service's own when it still points at the playing item, else that item's position in
     * the loaded list, searched by item and then by uri. Example: the service plays the item at
     * index 4 and the loaded list has it at 6, so index 6 is set.
     */
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (playerService != null && loadedPlaylist != null) {
            Playlist servicedPlaylist = playerService.getPlaylist();
            if (servicedPlaylist != null) {
                Playlist.reset();
                if (servicedPlaylist.isSameObject(playlist) == false) {
                    if (servicedPlaylist.matches(loadedPlaylist) == false) {
                        return;
                    }
                    int loadedIndex = servicedPlaylist.getCurrentIndex();
                    if (loadedIndex == -1 || AudioItem.isSame(servicedPlaylist.getItem(loadedIndex),
                            playerService.getCurrentItem()) == false) {
                        // The service's index no longer points at its playing item, so the item is
                        // searched in the loaded list; with no playing item the index stays -1.
                        AudioItem servicedItem = playerService.getCurrentItem();
                        if (servicedItem != null) {
                            loadedIndex = loadedPlaylist.indexOf(servicedItem);
                            if (loadedIndex == -1) {
                                loadedIndex = loadedPlaylist.indexOf(servicedItem.uri);
                            }
                        }
                        else {
                            loadedIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loadedPlaylist.isValidIndex(loadedIndex)) {
                        loadedPlaylist.setCurrentIndex(loadedIndex);
                    }
                }
                // The playback state is copied from the service so the adopted list reports it.
                loadedPlaylist.playbackState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(loadedPlaylist);
            playerService.startIndex = 0;
        }
    }

    /**
     * Play hands this list to the service and plays its current index, or 0 without a list. Prev
     * and next drive the service only while it works on this list; otherwise they move the
     * screen's own cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (playerService != null) {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    Intent intent = new Intent(
                            playerService.getPlayAction(),
                            null,
                            this,
                            playerService.getClass());
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (playerService != null) {
                    Intent intent = new Intent(
                            playerService.getPauseAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (playerService != null) {
                    Intent intent = new Intent(
                            playerService.getStopAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            playerService.getPrevAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next){
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                            playerService.getNextAction(),
                            null,
                            this,
                            playerService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    // Moves the screen's own cursor; nothing starts playing.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for a track: the title with artist, album and year in brackets, empty
     * parts skipped, and for remote items the uri after it. Without a title the uri alone is used.
     * Example: title Song, no artist, album Best and no year give Song (Best).
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    trackLabel = "";
                }
                else {
                    trackLabel = item.uri;
                }
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtistInfo = (artist != null && artist.length() > 0);
                boolean hasAlbumInfo = (album != null && album.length() > 0);
                boolean hasYearInfo = (year != null && year.length() > 0);
                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    title += " (";
                    if (hasArtistInfo) {
                        title += artist;
                        if (hasAlbumInfo) {
                            title += ", " + album;
                        }
                        if (hasYearInfo) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbumInfo) {
                        title += album;
                        if (hasYearInfo) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYearInfo) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also carry their uri after the title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackLabel = title;
            }
        }
        // An empty label stays empty so callers fall back to the app name.
        return trackLabel.length() == 0 ? "" : getString(R.string.listening_to, trackLabel);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Back from the write-settings screen: if the permission was given and a request is
     * remembered, the storage step follows; without the permission the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio241922_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return MEDIA_TYPE;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Inflates the controls, then builds the playlist from the arrays (or asks the playlist
     * manager for it when it has an online feed).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio241922_activity_title);

        // The controls are inflated into the stub; -1 is View.NO_ID, so the inflated view keeps
        // the id from its own layout.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(-1);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        // Set here, before onStart registers the receivers that use it.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = DeviceInfo.getAppNameResId(this);
        }
        // hasLastTrackInfo: a lookup was under way when the state was saved.
        boolean hasLastTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(Audio241922.KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(Audio241922.KEY_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(Audio241922.KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasLastTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(Audio241922.KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Audio241922.KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Audio241922.KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(Audio241922.KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Audio241922.KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(Audio241922.KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(Audio241922.KEY_TRACK_INFO_SCROLL_Y_POS, 0);
            statusText = savedInstanceState.getString(Audio241922.KEY_STATUS_TEXT);
            // The saved title is shown again at once; later broadcasts may replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean(Audio241922.KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(Audio241922.KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Audio241922.KEY_PLAYLIST_EXPANDABLE);
        }
        // pendingRefresh starts false on every creation.
        pendingRefresh = false;
        // If the manager is not already loading, the list goes through it when the tracks need
        // expanding, or is built right here from the four arrays otherwise.
        if (Audio241922_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio241922_track_types,
                    R.array.Audio241922_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A restored track info dialog or lookup forces a fresh load with maximum age 0;
                // otherwise a saved copy up to a day old is accepted.
                boolean mayUseCache = showingTrackInfo == false && hasLastTrackInfo == false;
                loadPlaylist(mayUseCache ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = PLAYLIST_KEY;
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(
                        this,
                        R.array.Audio241922_track_files,
                        R.array.Audio241922_track_titles,
                        R.array.Audio241922_track_descriptions,
                        R.array.Audio241922_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshTrackList();
            }
        }
        else {
            // The manager is already at work, as after a rotation: the flags are recomputed only
            // on a fresh start, since a restore brought them back, and the animation resumes while
            // it expands.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio241922_track_types,
                        R.array.Audio241922_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio241922_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Colours from the theme; onPostCreate calls onToolbarSwatchReady, which applies them
        // again.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
     * refills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Each creation inflates a new content view into trackInfoView, which onPrepareDialog
            // fills.
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(Audio241922.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a lookup runs stops the task and forgets the item; removing the
                // dialog makes the next showDialog build a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio241922.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Share is shown as an action when enabled; the refresh item exists only for lists that go
     * through the manager, and a pending animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonEnabled == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;    // Online playlist not used.
            menu.removeItem(R.id.refresh);
        }
        // The base is told no extra items are wanted.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        playerService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isCallbackHandled = false;
        switch (item.getItemId()) {
            // Prefers the service's track: its title unless it is the no-track text, plus the uri
            // for remote items. Without a service track it describes the screen's current item;
            // with neither, the message names the app.
            case R.id.share: {
                String trackName = "";
                if (playerService != null && playerService.hasTrack()) {
                    String title = playerService.getTrackTitle();
                    if (title != null && title.length() > 0 &&
                            title.equals(getString(R.string.no_track)) == false) {
                        trackName = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildTrackLabel already wraps the label in listening_to.
                    trackName = buildTrackLabel(playlist.getCurrentItem());
                }
                String message = trackName.length() == 0
                        ? getString(R.string.listening_to,
                                DeviceInfo.getAppName(Audio241922.this, appNameResId))
                        : trackName;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                isCallbackHandled = true;
                break;
            }
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(
                            playerService.getStopAction(),
                            null,
                            Audio241922.this,
                            playerService.getClass());
                    startService(intent);
                }
                isCallbackHandled = true;
                break;
            // The scroll position is saved first so refreshTrackList can return to it after the
            // new list arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                isCallbackHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items count as handled only with a list; without one nothing changes and
                // the base class is asked.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isCallbackHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isCallbackHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isCallbackHandled = true;
                }
                break;
            // Always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isCallbackHandled = true;
                break;
            default:
            {
                break;
            }
        }
        return isCallbackHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll position, playback state and index each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
    }

    /**
     * Runs on every showDialog. For the info dialog it copies the trackInfo fields into the views;
     * for the progress dialog it starts the lookup, which ends in one of the helper listeners or
     * runnables.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackText.setText(trackInfoTitle);
                        }
                        else {
                            trackText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                    showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                    showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                    showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
                            trackInfoShoutcast);
                    // Only a shown description restores the saved scroll offset.
                    if (showTrackInfoSection(R.id.description_heading, R.id.description_line,
                            R.id.description_text, trackInfoDescription)) {
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the saved offset applies after the text is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // Showing the progress dialog starts the lookup for pendingItem; the helpers
                // finish it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams get their status page through AudioLoader, unless that uri
                    // already failed, in which case empty info is shown without a request.
                    if (item.source.isLive()) {
                        // A stream whose status page was found unusable is not asked again.
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            // infoTask is set before execute so cancelling the progress dialog
                            // reaches the running loader.
                            AudioLoader loader = new AudioLoader(new AudioPlaylistListener(this, item));
                            infoTask = loader;
                            loader.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        AudioTrackInfoListener listener = new AudioTrackInfoListener(this, item);
                        // Bundled assets are read from the app's assets, other tracks by uri with
                        // LocalMetadataTask; both report to the same listener.
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset path: folder/uri when the list has a non-empty folder,
                                // else the bare uri. Example: folder audio and uri a.mp3 give
                                // audio/a.mp3.
                                String path = folder != null && "".equals(folder) == false ? folder + "/" + uri : uri;
                                assetTask.execute(this.getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened drops the lookup and posts
                                // AudioShowTrackInfoRunnable for the item instead.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new AudioShowTrackInfoRunnable(this, item));
                                }
                            }
                        }
                        else {
                            LocalMetadataTask localTask = new LocalMetadataTask(listener);
                            infoTask = localTask;
                            localTask.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pendingItem to look up, the error runnable is posted.
                    if (handler != null) {
                        handler.post(new AudioTrackInfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows one section of the track info dialog, or hides its heading, line and text when the
     * value is empty. Returns whether it is shown.
     */
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        boolean shown = value != null && value.length() > 0;
        int visibility = shown ? View.VISIBLE : View.GONE;
        View headerView = trackInfoView.findViewById(headingId);
        if (headerView != null) {
            headerView.setVisibility(visibility);
        }
        View lineView = trackInfoView.findViewById(lineId);
        if (lineView != null) {
            lineView.setVisibility(visibility);
        }
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        if (textView != null) {
            // The text is only set when shown; a hidden section keeps its old text.
            if (shown) {
                textView.setText(value);
            }
            textView.setVisibility(visibility);
        }
        return shown;
    }

    /**
     * Each time the menu opens, the submenu items matching the stored modes are checked; unknown
     * repeat modes check Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleParent = (MenuItem) menu.findItem(R.id.shuffle_mode);
        if (shuffleParent != null) {
            SubMenu shuffleParentMenu = shuffleParent.getSubMenu();
            if (shuffleParentMenu != null) {
                MenuItem modeToCheck = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeToCheck = (MenuItem) shuffleParentMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    modeToCheck = (MenuItem) shuffleParentMenu.findItem(R.id.shuffle_mode_on);
                }
                if (modeToCheck != null) {
                    modeToCheck.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = (MenuItem) menu.findItem(R.id.repeat_mode);
        if (repeatParent != null) {
            SubMenu repeatParentMenu = repeatParent.getSubMenu();
            if (repeatParentMenu != null) {
                MenuItem modeToCheck = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                    {
                        modeToCheck = (MenuItem) repeatParentMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                    case ONE_TRACK:
                    {
                        modeToCheck = (MenuItem) repeatParentMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        modeToCheck = (MenuItem) repeatParentMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    default:
                    {
                        modeToCheck = (MenuItem) repeatParentMenu.findItem(R.id.repeat_mode_off);
                        break;
                    }
                }
                if (modeToCheck != null) {
                    modeToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the REQUEST_PERMISSION_* id that setSoundWithPermission passed, and a
     * grant sets that sound for pendingTrackIndex. The remembered request is cleared afterwards in
     * every case: granted, denied or another code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_PERMISSION_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(
                        requestCode,
                        permissions,
                        grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only lists that go through the manager react, and only they refresh the ad here: a status of
     * EXPANDED starts a new expansion, SAVED reloads the file accepting a copy up to a day old,
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus =
                    Audio241922_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is only written while a lookup runs; its absence on restore tells onCreate
        // none was.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(Audio241922.KEY_GETTING_TRACK_INFO, pendingItem);
        }
        savedInstanceState.putString(Audio241922.KEY_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(Audio241922.KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the key
        // is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(Audio241922.KEY_TRACK_INFO_SCROLL_Y_POS, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(Audio241922.KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(Audio241922.KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(Audio241922.KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(Audio241922.KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(Audio241922.KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(Audio241922.KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(Audio241922.KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        savedInstanceState.putBoolean(Audio241922.KEY_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(Audio241922.KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(Audio241922.KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and the cache service and registers the receivers; onStop undoes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // serviceStartRequested marks a bind already under way, so onStart and playTrackAt do not
        // bind again before onServiceConnected.
        if (serviceBound == false && serviceStartRequested == false) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBindRequested lets onStop unbind even before the connection has been made.
        if (cacheBound == false) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            this.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            this.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241922.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            this.registerReceiver(playlistReceiver, playlistFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
            // Besides STATUS_CHANGE, six more cache actions reach the same receiver.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
                cacheFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
            }
            cacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(cacheReceiver, cacheFilter);
        }
        // The player may not be bound yet; onServiceConnected calls updateSeekBar again.
        updateSeekBar();
    }

    /**
     * Undoes onStart: the list is saved for lists that go through the manager, the cache pass is
     * cancelled, both services are unbound and every receiver is unregistered. View references are
     * dropped and blinking stopped, so a restart begins with plain controls.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // No save is requested while the manager is already saving or expanding.
            if (Audio241922_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind still in progress counts as bound, so it is unbound too.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }
        if (audioReceiver != null) {
            this.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            this.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Both views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        refreshBlinker();
    }

    /**
     * The swatch colour becomes the controls' background when it is not -1; the text colour picks
     * the tints, -1 meaning the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int mutedDefaultColor, int contrastingDefaultColor) {
        if (mutedDefaultColor != -1) {
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(mutedDefaultColor);
            }
        }
        applyThemeColors(contrastingDefaultColor);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Each item's group is its action and its id the track position, read back in
     * onContextItemSelected. Track info needs an item, ringtone also needs telephony, and the
     * cache actions appear only for downloadable tracks that are not live.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_CALLBACK_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled == true && hasTelephony()) {
                menu.add(MENU_CALLBACK_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled == true) {
                menu.add(MENU_CALLBACK_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled == true) {
                menu.add(MENU_CALLBACK_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled == true) {
                menu.add(MENU_CALLBACK_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isDownloadable() && item.source.isLive() == false) {
                menu.add(MENU_CALLBACK_RECACHE_AND_PLAY, position, 0, R.string.cache_menu_download_and_play);
                menu.add(MENU_CALLBACK_RECACHE, position, 0, R.string.cache_menu_download);
                menu.add(MENU_CALLBACK_CANCEL_CACHE_REQUEST, position, 0, R.string.cache_menu_cancel);
                menu.add(MENU_CALLBACK_CACHE_GOTO_TRACK, position, 0, R.string.cache_menu_go_to_track);
                menu.add(MENU_CALLBACK_CACHE_PLAY, position, 0, R.string.cache_menu_play);
                menu.add(MENU_CALLBACK_CACHE_PAUSE, position, 0, R.string.cache_menu_pause);
                menu.add(MENU_CALLBACK_CACHE_STOP, position, 0, R.string.cache_menu_stop);
                menu.add(MENU_CALLBACK_CACHE_RESET, position, 0, R.string.cache_menu_reset);
                menu.add(MENU_CALLBACK_CACHE_DELETE, position, 0, R.string.cache_menu_delete);
            }
        }
    }

    /**
     * The item id is the track position; -1 and unknown groups go to the base class. Sound items
     * pass the write-settings check, then the storage permission, before setSystemSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean isSelectHandled;
        int trackPosition = item.getItemId();
        if (trackPosition != -1) {
            switch (item.getGroupId()) {
                case MENU_CALLBACK_SET_RINGTONE:
                {
                    if (ringtoneMenuEnabled == true) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_SET_RINGTONE, trackPosition);
                        }
                        else {
                            showWriteSettingsPrompt(REQUEST_PERMISSION_SET_RINGTONE, trackPosition);
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_SET_NOTIFICATION_SOUND:
                {
                    if (notificationMenuEnabled == true) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackPosition);
                        }
                        else {
                            showWriteSettingsPrompt(REQUEST_PERMISSION_SET_NOTIFICATION_SOUND, trackPosition);
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_SET_ALARM_SOUND:
                {
                    if (alarmMenuEnabled == true) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_PERMISSION_SET_ALARM_SOUND, trackPosition);
                        }
                        else {
                            showWriteSettingsPrompt(REQUEST_PERMISSION_SET_ALARM_SOUND, trackPosition);
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_SHARE: {
                    if (shareMenuEnabled == true) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(trackPosition);
                            if (track != null) {
                                String trackName = buildTrackLabel(track);
                                String message = trackName.length() == 0
                                        ? getString(R.string.listening_to,
                                                DeviceInfo.getAppName(Audio241922.this, appNameResId))
                                        : trackName;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                case MENU_CALLBACK_TRACK_INFO:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null) {
                            // pendingItem is set before showDialog because onPrepareDialog starts
                            // the lookup from it.
                            pendingItem = track;
                            Audio241922.this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                }
                // A bound cache service gets requestDownload directly; otherwise a DOWNLOAD intent
                // with AUTOPLAY true starts it. The plain download item below differs only in
                // passing false.
                case MENU_CALLBACK_RECACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null && track.isDownloadable() && track.source.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio241922.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                                Audio241922.this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_RECACHE:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null && track.isDownloadable() && track.source.isLive() == false) {
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD",
                                        null,
                                        Audio241922.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                                Audio241922.this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_CANCEL_CACHE_REQUEST:
                {
                    // Cancelling needs the bound cache service; without it this item does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                // Go to and play both start the track through playTrackAt.
                case MENU_CALLBACK_CACHE_GOTO_TRACK: {
                    playTrackAt(trackPosition);
                    break;
                }
                case MENU_CALLBACK_CACHE_PLAY: {
                    playTrackAt(trackPosition);
                    break;
                }
                case MENU_CALLBACK_CACHE_PAUSE: {
                    // Pause and stop act only when the track is the current one of the service's
                    // list and that list is this screen's.
                    if (playerService != null && playlist != null
                            && playlist.matches(playerService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(
                                playerService.getPauseAction(),
                                null,
                                Audio241922.this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case MENU_CALLBACK_CACHE_STOP: {
                    if (playerService != null && playlist != null
                            && playlist.matches(playerService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(
                                playerService.getStopAction(),
                                null,
                                Audio241922.this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // The current track is rewound in the player and its cache progress zeroed;
                // another track only has its progress zeroed, which needs the cache service. Rows
                // are redrawn after a change.
                case MENU_CALLBACK_CACHE_RESET: {
                    if (playerService != null && playlist != null) {
                        boolean changed;
                        if (playlist.matches(playerService.getPlaylist())
                                && playlist.isCurrentIndex(trackPosition)) {
                            playerService.startIndex = 0;
                            playerService.setAutoPlay(false);
                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackPosition), 0);
                            }
                            changed = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackPosition), 0);
                            changed = true;
                        }
                        else {
                            changed = false;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_CACHE_DELETE:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.wellatix.lagu.anak.TK.AudioCache.action.DELETE",
                                        null,
                                        Audio241922.this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                Audio241922.this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            isSelectHandled = true;
        }
        else {
            isSelectHandled = super.onContextItemSelected(item);
        }
        return isSelectHandled;
    }

    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * On connect the seek bar is refreshed and a paused player blinks. A non-empty service list
     * that matches this one is adopted, so both share one object; an empty or missing service list
     * gets this one; a different non-empty list is left alone. A pending refresh then plays track
     * 0.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.service.get();
            serviceBound = true;
            updateSeekBar();
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                pauseBlinker();
            }
            if (playlist != null && playerService != null) {
                Playlist servicedPlaylist = playerService.getPlaylist();
                if (servicedPlaylist != null && servicedPlaylist.size() != 0) {
                    if (playlist.matches(servicedPlaylist) == true) {
                        playlist = servicedPlaylist;
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicedPlaylist);
                        }
                    }
                }
                else {
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connecting switches the cache service to this screen's file; a disconnect clears cacheBound
     * and cacheLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheLoader = cacheService;
            cacheBound = true;
            cacheService.switchCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    private boolean cacheBound;
    private boolean cacheBindRequested;

    private AudioCacheService cacheService;
    private AudioService playerService;

    private final Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms while the service plays; the loop ends once playback stops or
     * onStop nulls seekBar.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (seekBar != null) {
                    int currentPosition = playerService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(getSpecificTimeText(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean blinkOn = false;

    /**
     * Each run flips the current time between visible and invisible, doing nothing before the view
     * has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stops blinking and leaves the time visible; does nothing before currentTimeView has been
     * looked up.
     */
    private void refreshBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void pauseBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * True only with a bound cache service and a non-empty uri whose cache path exists on disk.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A non-empty result adds its description under the title after a blank line and fills
     * trackInfoShoutcast with five lines: online or offline, current and unique listeners, peak,
     * maximum and bitrate. An empty or null result leaves the bare title and that section blank.
     * Artist, album and year are cleared in both cases.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        if (result != null && result != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + result.getDescription();
            }
            else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(result.online != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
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
     * Shows a stream's status in the track info dialog; called by AudioPlaylistListener. The
     * dialog swap is posted, as the loader may call from its callback.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // The task and item are cleared at once; the dialog swap itself is posted to the main
        // thread's handler.
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so a later showDialog creates
                    // it anew.
                    Audio241922.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    setTrackInfo(item, result);
                    refreshTrackInfoViews();
                    showingTrackInfo = true;
                    Audio241922.this.showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    // The lookup has ended: no task runs and no item waits.
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // onPrepareDialog fills the dialog from the trackInfo fields; nothing to do before.
    void prepareTrackInfoDialog() {
    }
}
