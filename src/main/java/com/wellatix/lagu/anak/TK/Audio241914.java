/*
 * Runs an audio player screen: it lists a playlist in a RecyclerView and drives AudioService with
 * play, pause, stop, next and previous intents, while broadcasts from the player, the playlist
 * manager, the ringtone service and the cache service update the controls and rows. The shared
 * state is the playlist field plus the two service references, playerService and cacheService,
 * which stay null until their connection callbacks run after onStart binds them. A playlist either
 * comes from Audio241914_PlaylistManager (a load or an expand, whose result arrives as a
 * broadcast) or is built straight from track resources in onCreate. onStop undoes what onStart
 * sets up: it unbinds both services and unregisters all four receivers, so each start binds and
 * registers afresh. Each row's context menu can set a system sound through a permission flow,
 * share the track, show track info through two legacy dialogs, or act on the download cache.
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
 * The activity is its own click listener for the transport buttons, and also the adapter's
 * row-click and row-menu listener, so refreshTrackList builds AudioListAdapter with this instance
 * in all three roles.
 */
public class Audio241914 extends AndromoActivity
                         implements 
                                 View.OnClickListener,
                                 AudioListAdapter.AudioItemClickListener,
                                 AudioListAdapter.TrackMenuListener {
    
    
    //
    // BEGIN CUSTOMIZABLE CONTENT DECLARATIONS
    //
    
    
	
    /**
     * Whether to show the "Set as ringtone" item
     * in the track context menu.
     */
    private boolean ringtoneMenuEnabled = true;
    
    /**
     * Whether to show the "Set as notification sound" item
     * in the track context menu.
     */
    private boolean notificationMenuEnabled = true;
    
    /**
     * Whether to show the "Set as alarm sound" item
     * in the track context menu.
     */
    private boolean alarmMenuEnabled = true;
    
    /**
     * Whether to show the "Share" item
     * in the track context menu.
     */
    private boolean shareMenuEnabled = true;
    
    /**
     * Whether to show a "Share" button in the action bar. 
     */
    private boolean shareButtonEnabled = true;
    
    
    //
    // END CUSTOMIZABLE CONTENT DECLARATIONS
    //
    
    
    
	public class AudioServiceReceiver extends BroadcastReceiver {
	    /**
	     * Every broadcast from the player service is dropped unless this screen's playlist matches
	     * the one the service is playing. A service busy with another list's tracks therefore
	     * never moves these controls.
	     */
	    @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingCurrentPlaylist()) {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
                    // The state arrives as an enum constant name. Enum.valueOf throws
                    // IllegalArgumentException for a name that PlaybackState does not define, and
                    // NullPointerException if the extra is missing.
                    String stateName = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // While a track is being prepared, the title comes from the service and
                        // Pause is shown. Blinking stops, and the bar and elapsed time drop to
                        // zero before any duration is known.
                        case Preparing:
                        {
                            if (playerService != null) {
                                setTrackTitle(playerService.getTrackTitle());
                            }
                            // Passing true shows Pause here, because isPlayingCurrentPlaylist
                            // already held for the surrounding check.
                            updatePlayPauseButtons(true);
                            refreshBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        // A stop blanks the title unless the title already shows the no_track
                        // text, so that placeholder survives a stop.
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
                        // updateSeekBar reads duration and position from the service, and it
                        // schedules seekUpdater while the service is playing.
                        case Playing:
                        {
                            isStateTraceEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            refreshBlinker();
                            break;
                        }
                        // A paused track keeps Play visible, and its elapsed time blinks until the
                        // next state change stops the blinker.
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
                    // After any state change the whole list is redrawn so each row can show the
                    // new state. recycler is assigned in onCreate, which runs before onStart
                    // registers this receiver.
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action)) {
	                // Position updates move the bar and the elapsed-time text together. If the bar
	                // has not been looked up yet, the update is dropped.
	                if (seekBar != null) {
	                    int seekPosition = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(seekPosition);
	                    setCurrentTimeText(getSpecificTimeText(seekPosition));
	                }
	                else {
	                    isSeekTraceEnabled();
	                }
	            }
                else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isTextTraceEnabled();
                    String nowPlayingText = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
                    // A missing or empty text becomes the no_track placeholder. A non-empty text
                    // is blanked while the service is stopped, unless the placeholder is already
                    // showing, which matches how the Stopped case treats the title.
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
                    // An error message replaces the title; an error without a message leaves the
                    // title as it was.
                    String nowPlayingText = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                    if (nowPlayingText != null) {
                        setTrackTitle(nowPlayingText);
                    }
                }
            }
        }
	}
	
	
	
    /**
     * Receives the load, expand, save and error results that Audio241914_PlaylistManager produces
     * for this screen. Loaded and expanded playlists are fetched from the manager's static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // retainCurrentService becomes false when there is no service, or when the service's
            // playlist does not match the one shown here. It stays true when the service has no
            // playlist at all.
            boolean retainCurrentService = true;
            if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The serviced playlist is kept only if it matches the old playlist.
                if (playerService == null || (playerService.getPlaylist() != null
                        && playerService.getPlaylist().matches(playlist) == false)) {
                    retainCurrentService = false;
                }
                // Get old settings in old playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Swap old playlist with an updated loaded playlist.
                Playlist loadedPlaylist = Audio241914_PlaylistManager.getCurrentPlaylist();
                // A null playlist from the manager leaves the old list and every control as they
                // were.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
	                // The stored modes are written over whatever modes the loaded list carried, so
	                // a reload never changes the user's shuffle or repeat choice.
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
                    // syncPlaylist runs before the adapter redraws. It copies the service's
                    // current index and playback state into the loaded list and, unless the two
                    // lists differ, hands that list to the service.
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    // Only the load branch saves here. The expand request already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    // When the service was already on this list, it is switched to the new
                    // instance, so the service and the list view work on one object.
                    if (retainCurrentService == true) {
                        playerService.setPlaylist(playlist);
                        // Every setPlaylist call in this class is followed by startIndex = 0.
                        playerService.startIndex = 0;
                    }
                    isStateTraceEnabled();
                    updateSeekBar();
                    isSeekTraceEnabled();
                    // If the service is paused on this list, the time starts blinking again after
                    // the refresh redrew the controls.
                    if (playerService != null && isPlayingCurrentPlaylist()
                            && playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        pauseBlinker();
                    }
                    isCacheTraceEnabled();
                }
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist will be expanded instead.
                expandPlaylist();
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The serviced playlist is kept only if it matches the old playlist.
                if (playerService == null || (playerService.getPlaylist() != null
                        && playerService.getPlaylist().matches(playlist) == false)) {
                    // Same matching rule as the load branch: the service keeps its list only if
                    // that list matches the one being replaced.
                    retainCurrentService = false;
                }
                // Get old settings in old playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Replace old playlist with expanded and updated playlist.
                Playlist loadedPlaylist = Audio241914_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
	                playlist.repeatMode = repeatMode;
	                playlist.shuffleMode = shuffleMode;
                    // The expanded list goes through the same sync, refresh and mode steps as a
                    // loaded one, but it is not saved from here.
                    syncPlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();
                    if (retainCurrentService == true) {
                        playerService.setPlaylist(playlist);
                        playerService.startIndex = 0;
                    }
                    isCacheTraceEnabled();
                }
                // The spinner stops whether or not a playlist came back, since the expansion has
                // ended either way.
                stopRefreshAnimation();
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error stops the spinner; any other status leaves it running.
                // valueOf throws if the status name is not a PlaylistStatus constant.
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
     * Receives the two broadcasts SetRingtoneService sends, under the filter that onStart
     * registers for them.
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
     * Each cache status broadcast hands the adapter the current cacheLoader and starts a
     * PlaylistCacheSyncTask. At most one task runs at a time: a broadcast that arrives while a
     * task is pending or running starts none.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheTraceEnabled();
            // Each cache change is reconciled with the playlist and shown in the list.
            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setCacheLoader(cacheLoader);
            }
            if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
                cacheTask = new PlaylistCacheSyncTask();
                // The task reads everything through this field, so it must be set before execute
                // is called.
                cacheTask.activity = Audio241914.this;
                cacheTask.execute();
            }
        }
    }
    
    

    /**
     * Checks, on a background thread, each playlist item's cache record against the service and
     * the disk. It resets completion flags, requests queued downloads, and moves the PLAYING,
     * STREAMING and PAUSED statuses onto the track the service is on. It returns whether any
     * record changed, and onPostExecute redraws the list only in that case.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        
        Audio241914 activity;
        
        @Override 
		protected final void onPostExecute(Object result) {
			// The result is the Boolean built in doInBackground. A cancelled task, which is what
			// onStop leaves behind, never redraws.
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
        
        @Override 
		protected final Object doInBackground(Object[] args) {
			boolean changed = false;
			// The playlist is read into a local once, so a swap on the main thread partway through
			// cannot mix two lists within one pass.
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
			    // Both cache settings are read once per pass, not once per item.
			    boolean isAutoDelete = CacheSettings.isCleanupEnabled();
			    boolean isAutoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
			    if (activity.playerService != null) {
                    // isServicing means the service plays a list matching this one. Otherwise
                    // AudioItem.empty() is compared in place of the service's item, so no row is
                    // taken as the current track.
                    boolean isServicing = playlist.matches(activity.playerService.getPlaylist());
                    AudioItem currentItem;
                    if (isServicing) {
                        currentItem = activity.playerService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
		            int size = playlist.size();
		            // isCancelled is checked on each step, so a cancel from onStop ends the pass
		            // early.
		            for (int index = 0; index < size && isCancelled() == false; ++index) {
		                AudioItem item = playlist.getItem(index);
		                if (item != null) {
	                        String uri = item.uri;
	                        boolean isCurrent = item.isSameAs(currentItem);
	    			        if (activity.cacheService.contains(uri) == true) {
	    			            CacheItem cacheItem = activity.cacheService.getItem(uri);
	    			            // A complete record stays complete only when cleanup is enabled
	    			            // and its file still exists in the cache. In every other case it
	    			            // is marked incomplete and the list counts as changed.
	    			            if (cacheItem.complete == true
	    			                    && (isAutoDelete && activity.isCachedFile(uri)) == false) {
	    			                activity.cacheService.setComplete(uri, false);
	    			                changed = true;
	    			            }
	    			            CacheItem.CacheState state = cacheItem.state;
	    			            // Queued items are requested only when auto-download is on and the
	    			            // item is downloadable and not live. Both flags are false here,
	    			            // while the download-and-play menu passes true as the last
	    			            // argument.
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
	    			        // The service's current track takes STREAMING, PLAYING or PAUSED from
	    			        // the service's own state. Each of these marks the list changed even
	    			        // when the status was already the same, so every pass while playing
	    			        // redraws the list.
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
		            // The service isn't running yet.
		            int size = playlist.size();
		            // Without a bound player service only the completion check runs; statuses and
		            // queued downloads are left alone.
		            for (int index = 0; index < size && isCancelled() == false; ++index) {
                        AudioItem item = playlist.getItem(index);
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
			else {
			    if (activity.playlist != null) {
			        AudioCacheService cacheService = activity.cacheService;
			    }
			    // Without a playlist or a cache service nothing is checked, and the list is not
			    // redrawn.
			    changed = false;
			}
			return new Boolean(changed);
		}

    }

    
    
    /**
     * Feeds SETTINGS_NAME, the analytics type and getEventName, which yields "audio_event".
     */
    private static final String MEDIA_TYPE = "Audio"; 
    
    /**
     * Resolves to "com.wellatix.lagu.anak.TK.AudioActivity". This store holds the
     * shuffle and repeat modes, while the list position and player state go to getPreferences(0).
     */
    private static final String SETTINGS_NAME = "com.wellatix.lagu.anak.TK." + MEDIA_TYPE + "Activity";

    /**
     * File name passed to AudioCacheService.switchCache each time the cache service connects.
     */
    private static final String CACHE_FILENAME = "Audio241914_cache.dat";
    
    /**
     * File the playlist manager loads from and saves to; the expand request names it too, as the
     * save target after expanding.
     */
    private static final String PLAYLIST_FILENAME = "Audio241914_playlist.json";
    /**
     * Cache key given to every PlaylistExpander this class builds.
     */
    private static final String PLAYLIST_KEY = "Audio241914/playlist_722780_613285_241914";

    /**
     * Keys in the SETTINGS_NAME store. The values are enum constant names, read back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; each key written in one is read back
     * in the other.
     */
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
    /**
     * Holds the item whose info was being fetched, as a Parcelable. Finding it after recreation
     * makes onCreate ask for a fresh playlist instead of a saved copy.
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
     * Keys in getPreferences(0). refreshTrackList reads the list index back to restore the scroll
     * position.
     */
    private static final String PREF_CURRENT_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK_INDEX = "currentTrack";
    
    /**
     * Request codes that also serve as the pending sound-type codes. onRequestPermissionsResult
     * maps each one back to a RingtoneManager type.
     */
    private static final int REQUEST_PERMISSION_SET_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_PERMISSION_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    
    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog path.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    
    // Track context menu group identifiers:
    private static final int MENU_CALLBACK_SET_RINGTONE = 1;
    /**
     * As an entry's group id in onCreateTrackMenu, each value picks the branch in
     * onContextItemSelected, while the entry's item id carries the track position.
     */
    private static final int MENU_CALLBACK_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_CALLBACK_SET_ALARM_SOUND = 3;
    private static final int MENU_CALLBACK_SHARE = 4;
    private static final int MENU_CALLBACK_TRACK_INFO = 6;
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
     * Used by both share paths for the listening_to text with the app name when there is no track
     * label.
     */
    int appNameResId = -1;
    
    /**
     * trackTitleView and seekBar are cleared in onStop and looked up again on next use. The other
     * views stay cached once a setter has found them.
     */
    private TextView currentTimeView;
 	private TextView totalTimeView;
 	private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * These two fields keep a sound request alive across the permission and write-settings
     * prompts; -1 in either means nothing is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    
 	/**
 	 * Set to the cache service when it connects and cleared when it disconnects. Each cache
 	 * broadcast hands it to the adapter.
 	 */
 	private CacheLoader cacheLoader;
    
    /**
     * Content of the track-info dialog. It is filled before DIALOG_TRACK_INFO is shown and saved
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Uri of the last live stream whose info page failed with code -3 or -1. It is volatile, so a
     * write from any thread is seen by the next read; hasNewBadHtml checks it.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched. It is set before DIALOG_TRACK_INFO_PROGRESS is shown and
     * cleared when the info arrives or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled from the progress dialog's cancel listener and from
     * onDestroy.
     */
    TrackInfoTask infoTask;
    
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * True while the info dialog is meant to be shown. It is saved across recreation, and while it
     * is set onCreate loads a fresh playlist rather than a saved copy.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    
    /**
     * Muted toolbar color, applied to the control bar background once the swatch is ready.
     */
    private int toolbarColor;

    private static boolean firstRun = true;
    /**
     * Static, so a single checker serves every instance of this screen; isParentReachable calls
     * it.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Cleared in onCreate. refreshTrackList and onServiceConnected check it, and each plays track
     * 0 and clears it when it is set.
     */
    private boolean pendingRefresh;
    /**
     * Whether the track resources describe a playlist the manager must expand. It decides between
     * loading and a static build, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. It is replaced when the manager reports a load or expand, and by the
     * service's own instance when the service already plays a matching list.
     */
    private Playlist playlist;
    
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast and reused for every later message.
     */
    private Toast toast = null;
    
    /**
     * Copy of the title text, kept by setTrackTitle. The Stopped handling uses it to tell whether
     * the no_track placeholder is showing, and it is restored after recreation.
     */
    private String statusText;
    /**
     * Set when the spinner was asked to start before the refresh item existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * The refresh menu item whose action view acts as the spinner; null when the menu has no
     * refresh item.
     */
    private MenuItem refreshItem;

	/**
	 * The last cache sync task started. onStop cancels it and clears the field.
	 */
	private PlaylistCacheSyncTask cacheTask;
    
    /**
     * Tints for active and inactive control icons. Both start as 0xDFFFFFFF and are recomputed by
     * applyThemeColors.
     */
    private int selectedTint = 0xDFFFFFFF;
    private int unselectedTint = 0xDFFFFFFF;
    
    
    
    private static String getEventName() {
        return MEDIA_TYPE.toLowerCase() + "_event";
    }
    
    
    
    // Always returns true.
    private static boolean isStateTraceEnabled() {
        return true;
    }
    
    
    
    // Always returns false.
    private static boolean isSeekTraceEnabled() {
        return false;
    }
    
    
    
    // Always returns true.
    private static boolean isTextTraceEnabled() {
        return true;
    }
    
    
    
    // Always returns false.
    private static boolean isCacheTraceEnabled() {
        return false;
    }
    
    
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    
    
    /**
     * True for any non-null uri other than lastBadHtml, so a stream's info page is fetched again
     * unless that stream was the last to fail. A null uri gives false.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && uri.equals(lastBadHtml) == false;
    }
    
    
    
    /**
     * Formats a position with TimeFormatter, the same formatting updateSeekBar and seekUpdater
     * use.
     */
    private static String getSpecificTimeText(int position) {
        return TimeFormatter.format(position);
    }
    
    
    
    /**
     * Most UI reactions hinge on this: it is true only with a bound service, a playlist here, and
     * a match between the two as Playlist.matches decides.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (playerService != null && playlist != null && playlist.matches(playerService.getPlaylist()));
    }
    
    
    
    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned there; from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    
    
    /**
     * True when there is no TelephonyManager, or when its phone type is anything other than
     * PHONE_TYPE_NONE. The ringtone menu entry and the ringtone case of setSystemSound depend on
     * it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    
    
    /**
     * Maps a RingtoneManager type to its display name for the error toasts. Any other value throws
     * IllegalArgumentException.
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
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored with the instance state.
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

    
    
    /**
     * Finds the view once and keeps it; without the view this does nothing.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    
    
    /**
     * Same lazy lookup as setTotalTimeText. The view found here is also the one the blinker
     * toggles.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }
    
    
    
    /**
     * Shows exactly one of Play and Pause. Pause appears only when the caller asks for the playing
     * look and the service plays this screen's list; a playing service on another list still shows
     * Play.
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
     * SHUFFLE keeps the current drawable and gives it the selected tint. SEQUENTIAL, and any other
     * mode, reload the shuffle drawable with the unselected tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = null;
        shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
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
     * OFF shows the repeat icon in the unselected tint, ALL_TRACKS shows the same icon in the
     * selected tint, and ONE_TRACK shows the repeat-one icon in the selected tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = null;
        repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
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
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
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
    
    
    
    /**
     * Reads both modes from the settings store and redraws their indicators. It runs after
     * playlist swaps, after the service connects, and after theme colors change.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }
    
    
    
	/**
	 * Applies the mode to this screen's list and the service's list, stores it, and shows the
	 * optional toast. Turning shuffle on reshuffles this screen's list. The service's list is
	 * reshuffled only when there is no local list, or when hasSameItems says it holds different
	 * items.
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
        // The mode is stored by enum name; getShuffleMode reads it back with valueOf.
        SharedPreferences settings = getSharedPreferences(Audio241914.SETTINGS_NAME, MODE_PRIVATE);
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
     * Unlike shuffle, the service is told through its setRepeatMode call, not by writing to its
     * playlist.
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
        SharedPreferences settings = getSharedPreferences(Audio241914.SETTINGS_NAME, MODE_PRIVATE);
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
     * The settings store wins: a missing entry defaults to SEQUENTIAL, so the playlist and service
     * fallbacks below run only if getSharedPreferences returned null. A stored name that is not a
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(Audio241914.SETTINGS_NAME, MODE_PRIVATE);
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
     * Same order as getShuffleMode: the stored name first (defaulting to OFF), then the playlist,
     * the service and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(Audio241914.SETTINGS_NAME, MODE_PRIVATE);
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
     * Publishes a playlist built from the current modes and this class name through the manager's
     * static setter, then asks the manager to expand the four track resources and save the result.
     * The expanded list returns with the PLAYLIST_EXPANDED broadcast. The spinner starts at once,
     * or as soon as the menu exists.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.EXPAND", 
                null, 
                this.getApplicationContext(), 
                Audio241914_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = PLAYLIST_KEY;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();
        Audio241914_PlaylistManager.setCurrentPlaylist(playlist);
        
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241914_track_files);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241914_track_titles);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241914_track_descriptions);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241914_track_types);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        
        // Start the progress spinner:
        startRefreshAnimation();
    }
    
    
    
    /**
     * Asks the manager to load PLAYLIST_FILENAME, passing cacheMaxAgeMillis as the maximum age.
     * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes the receiver
     * start an expand.
     */
    private void loadPlaylist(long cacheMaxAgeMillis) {
        Intent intent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.LOAD", 
                null, 
                this, 
                Audio241914_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAgeMillis);
        this.startService(intent);
    }

    
    
    /**
     * With -1, the selected tint becomes the toolbar theme's primary text color, or keeps its old
     * value when there is no toolbar theme; any other value is used directly. The unselected tint
     * then comes from the toolbar theme's style color, falling back to the selected tint, and both
     * are applied to every control.
     */
    private void applyThemeColors(int swatchColor) {
        // A swatch color of -1 means the toolbar theme color is used.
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
        unselectedTint = selectedTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            unselectedTint = ThemeUtils.getStyleColorOr(
                    ThemeUtils.getThemeById(this, themeId), 
                    selectedTint);
        }
        // Set each icon's color:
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
            TextView totalTimeView = (TextView) findViewById(R.id.time_total);
            if (totalTimeView != null) {
                totalTimeView.setTextColor(selectedTint);
            }
        }
    }
    
    
    
    /**
     * Creates the adapter on the first call and later hands it the new playlist, then restores the
     * saved scroll index. If a refresh is pending and a service is bound, track 0 starts when the
     * service is stopped or is paused on another list.
     */
    private void refreshTrackList() {
        if (recycler != null) {
	        if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(
                        this, 
                        this, 
                        this, 
                        playlist, 
                        R.layout.audio_list_row_audio241914));
	        }
	        else {
	            AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
            	if (adapter != null) {
                    adapter.setPlaylist(playlist);
            	}
	        }
            // getPreferences(0) is this activity's private store, separate from the SETTINGS_NAME
            // store that holds the modes.
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                int listIndex = settings.getInt(Audio241914.PREF_CURRENT_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
	        if (pendingRefresh && playlist != null && playerService != null) {
	            boolean isCurrentPlaylist = 
	                    playlist.matches(playerService.getPlaylist());
	            // For example, a service paused on this same list keeps its track, while a service
	            // paused on another list is switched to track 0 here.
	            if (playerService.isStopped() || (playerService.isPaused() && isCurrentPlaylist == false)) {
	                playTrackAt(0);
	            }
	            pendingRefresh = false;
	        }
        }
    }
    
    
    
    /**
     * Also clears startProgressPending, so a later menu creation does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }
    
    
    
    /**
     * The spinner is the refresh item's expanded action view. Without the item the request is only
     * remembered, and onCreateOptionsMenu carries it out.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
	 		MenuItemCompat.expandActionView(refreshItem);
	 		startProgressPending = false;
		}
	 	else {
	 		// The refresh item isn't ready.
	 		startProgressPending = true;
	 	}
    }
    
    
    
    /**
     * Stores the first fully visible row, or 0 when none is fully visible (the layout manager
     * reports -1), together with the playlist's state and current index. It runs in onPause and
     * before a manual refresh.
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
                	editor.putInt(Audio241914.PREF_CURRENT_LIST_INDEX, firstVisibleItemPosition);
                	if (playlist != null) {
                        editor.putString(Audio241914.PREF_PLAYER_STATE, playlist.playbackState.name());
                		editor.putInt(Audio241914.PREF_CURRENT_TRACK_INDEX, playlist.getCurrentIndex());
                	}
                    editor.commit();
                }
            }
	    }
    }
    
    
    
    /**
     * Finds the bar if needed and puts both the bar and the elapsed time back to zero.
     */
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
     * Unlike the other setters, this always looks the bar up again. When this list is playing, the
     * bar is enabled and set from the service's duration and position, and seekUpdater is
     * scheduled while the service plays; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (playerService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());
                    // The title is copied from the service only when the view has not been looked
                    // up yet, as after playTrackAt or onStop clears it.
                    if (trackTitleView == null) {
                        setTrackTitle(playerService.getTrackTitle());
                    }
                    int currentPosition = playerService.getPosition();
                    // A position or duration of -1 shows 0:00.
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
                // A new listener is attached on each call. Only user drags seek, and only while
                // this list is playing, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // When the user moves the slider, seek to the new location.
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
     * Records the request first so the permission callbacks can finish it. With storage write
     * already granted, the sound is set now and the request cleared. Otherwise a rationale dialog
     * or the system prompt follows, with the sound type as request code so
     * onRequestPermissionsResult knows which type to set.
     */
    private void setSoundWithPermission(int soundType, int menuItemIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = menuItemIndex;
        int result = ContextCompat.checkSelfPermission(Audio241914.this, 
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
                        // Ignore
                        break;
                }
                pendingSoundType = -1;
                pendingTrackIndex = -1;
                break;
            }
            default:
            {
                // Permission is not granted
                if (ActivityCompat.shouldShowRequestPermissionRationale(Audio241914.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Explain why this is needed, then prompt the user.
                    showConfirmDialog(getString(R.string.file_save_permission_request), 
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    switch (id) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // pendingSoundType is read when OK is pressed; it
                                            // still holds the soundType stored above unless
                                            // another request replaced it.
                                            ActivityCompat.requestPermissions(
                                                    Audio241914.this,
                                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingSoundType);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            // Ignore the request.
                                            pendingSoundType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Ignore the request.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                }
                else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            soundType);
                    // The callback method gets the result of the request.
                }
            }
        }
    }
    
    
    
    /**
     * Opens the system screen for this package's write-settings access on OK, and onActivityResult
     * then retries the stored request. Cancel, or dismissing the dialog, drops the request.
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
                                // Ignore the request.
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
                        // Ignore the request.
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    
    
    
    /**
     * One listener serves both buttons and tells them apart by button id; dismissing with back
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    
    
    /**
     * Creates one Toast lazily and reuses it for each message; a null or empty message shows
     * nothing.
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
     * Checks run in order: mounted external storage, a playlist, a valid index, then not a live
     * stream, then telephony for ringtones. Each failure shows a long toast. On success,
     * SetRingtoneService receives the item, the playlist folder and the sound type.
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
     * Sets the local index, then gives the service this playlist and sends a play intent with the
     * position. The item comes from the adapter, so nothing is sent without an adapter or for a
     * position it has no item for. An unbound service is bound with the same intent; otherwise the
     * bar is refreshed at once.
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
            // Clearing the title view makes updateSeekBar copy the new title from the service.
            trackTitleView = null;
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
     * Publishes the current playlist through the manager's static setter, then asks the manager to
     * save it to PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.SAVE", 
                null, 
                this, 
                Audio241914_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio241914_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }
    
    
    
    // Brings the loaded playlist in line with the playlist the service is playing.
    private void syncPlaylist(Playlist loadedPlaylist) {
        if (playerService != null && loadedPlaylist != null) {
            Playlist servicedPlaylist = playerService.getPlaylist();
            if (servicedPlaylist != null) {
                Playlist.reset();
                // When the service holds a different object, the lists must match, or the method
                // returns and the service keeps its own list. The serviced index is kept if its
                // item is the service's current item. Otherwise that item is looked up in the
                // loaded list, first as an item and then by uri; for example, a current item found
                // at loaded index 5 selects 5.
                if (servicedPlaylist.isSameObject(playlist) == false) {
                    if (servicedPlaylist.matches(loadedPlaylist) == false) {
                        return;
                    }
                    int loadedIndex = servicedPlaylist.getCurrentIndex();
                    if (loadedIndex == -1 || AudioItem.isSame(servicedPlaylist.getItem(loadedIndex), 
                            playerService.getCurrentItem()) == false) {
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
                    if (loadedPlaylist.isValidIndex(loadedIndex)) {
                        loadedPlaylist.setCurrentIndex(loadedIndex);
                    }
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it is the same object.
                loadedPlaylist.playbackState = playerService.getPlaybackState();
            }
            // Also reached when the service had no playlist, which then receives the loaded one.
            playerService.setPlaylist(loadedPlaylist);
            playerService.startIndex = 0;
        }
    }
    
    
    
    /*
     * OnClickListener methods
     */
    
    
    
    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and starts it. Pause and stop send only the
        // matching action. Prev and next go through the service only when it plays this list;
        // otherwise they move the local index and redraw. The two indicators cycle their modes.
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
                    // The index is the local current one, so after offline prev or next Play
                    // starts from the track they chose; without a playlist it is 0.
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", 
                            playlist != null ? playlist.getCurrentIndex() : 0);
	                intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
	                startService(intent);
	                getEventName();
	                getActivityTitleForAnalytics();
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
	            // Without a service playing this list, previous only moves the local selection,
	            // and nothing plays until Play or a row is chosen.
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
	            // This button only toggles shuffle.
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
	        	// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
	        	// naming the new mode.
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
     * Without a title, the uri alone is used, and an empty uri gives an empty label. Otherwise the
     * present artist, album and year follow in parentheses, separated by commas: title "Hush",
     * artist "Ann", album "Live" and no year give "Hush (Ann, Live)". Remote items get their uri
     * appended after a space. The result is wrapped in the listening_to string, and an empty label
     * gives an empty string.
     */
    private String buildTrackLabel(AudioItem item) {
        // Starts empty, so a null item gives an empty string, not a listening_to label.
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
                // The uri of a remote item follows the title and any details, so shared text
                // carries the stream or file address.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackLabel = title;
            }
        }
        return trackLabel.length() == 0 ? "" : getString(R.string.listening_to, trackLabel);
    }
    
    
    
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    
    
	@Override
	public String[] getParentClassNamesArray() {
	    return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	
	
    /**
     * Only the write-settings request is handled here. The grant is checked again rather than read
     * from resultCode, and a stored request is retried through setSoundWithPermission, which then
     * checks storage permission.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Retry the sound setting.
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else {
                // Permission was not granted; drop the pending request.
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
    	super.onActivityResult(requestCode, resultCode, intent);
	}

    
	
	@Override
	protected String getActivityTitleForAnalytics() {
	    return getString(R.string.Audio241914_activity_title);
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


        
	@Override 
    public void onBackPressed() {
        super.onBackPressed();
    }

    
    
	/**
	 * Wires the controls, restores saved dialog and refresh state, then gets a playlist. If the
	 * manager is idle, an expandable playlist is loaded and a static one is built from the track
	 * resources. If the manager is busy, its result is awaited and only the spinner state is
	 * restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setToolbarTitle(R.string.Audio241914_activity_title);
        
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With -1 the inflated root keeps the id given in its own layout.
            controls.setInflatedId(-1);
            View inflatedView = controls.inflate();
            if (inflatedView == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // Get the play button in the UI.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        // Get the pause button in the UI.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        // Get the prev button in the UI.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        // Get the next button in the UI.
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
        // Initialize the RecyclerView.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        // -1 marks the app name resource id as not yet resolved.
        if (appNameResId == -1) {
        	appNameResId = DeviceInfo.getAppNameResId(this);
        }
        // Get the restored view state.
        boolean hasLastTrackInfo = false;
        if (savedInstanceState != null) {
        	// Restored dialog state also decides below whether the playlist may come from a saved
        	// copy.
        	showingTrackInfo = savedInstanceState.getBoolean(Audio241914.KEY_SHOWING_TRACK_INFO);
	        lastBadHtml = savedInstanceState.getString(Audio241914.KEY_LAST_BAD_HTML);
	        pendingItem = savedInstanceState.getParcelable(Audio241914.KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                hasLastTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(Audio241914.KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(Audio241914.KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(Audio241914.KEY_TRACK_INFO_ARTIST);
        	trackInfoYear = savedInstanceState.getString(Audio241914.KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(Audio241914.KEY_TRACK_INFO_SHOUTCAST);
        	trackInfoDescription = savedInstanceState.getString(Audio241914.KEY_TRACK_INFO_DESCRIPTION);
        	trackInfoScrollY = savedInstanceState.getInt(Audio241914.KEY_TRACK_INFO_SCROLL_Y_POS, 0);
        	statusText = savedInstanceState.getString(Audio241914.KEY_STATUS_TEXT);
        	if (statusText != null) {
        	    setTrackTitle(statusText);
        	}
            // Restored refresh states.
        	startProgressPending = savedInstanceState.getBoolean(Audio241914.KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(Audio241914.KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(Audio241914.KEY_PLAYLIST_EXPANDABLE);
        }
        pendingRefresh = false;
        // If the playlist manager is busy, do not start another load.
        if (Audio241914_PlaylistManager.isLoadingOrExpanding(this) == false) {
        	playlistExpandable = Playlist.isExpandable(this, 
        	        R.array.Audio241914_track_types, 
        	        R.array.Audio241914_track_files);
        	if (playlistExpandable) {
        	    needRefresh = true;
        	    boolean mayUseCache = showingTrackInfo == false && hasLastTrackInfo == false;
                // 86400000 milliseconds is 24 hours; 0 is passed when info was showing or being
                // fetched.
                loadPlaylist(mayUseCache ? 86400000L : 0L);
        	}
        	else {
        		// This playlist is static:
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = PLAYLIST_KEY;
                // withTracks returns the expander that reads the four track arrays, and the modes
                // and class name are set on that one.
                Playlist.PlaylistExpander resourceExpander = expander.withTracks(
                        this,
                        R.array.Audio241914_track_files,
                        R.array.Audio241914_track_titles,
                        R.array.Audio241914_track_descriptions,
                        R.array.Audio241914_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshTrackList();
        	}
        }
        else {
            // After recreation the saved flags are kept. On a fresh start they are recomputed, and
            // needRefresh follows playlistExpandable so the refresh item appears.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, 
                        R.array.Audio241914_track_types, 
                        R.array.Audio241914_track_files);
        	    needRefresh = playlistExpandable;
            }
            // The spinner resumes only for an expansion in progress, not for a load.
            if (Audio241914_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Remember the current rotation.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Set visual elements to the theme color.
        applyThemeColors(-1);
	}
   
    
    
    /**
     * The info dialog inflates its view once and keeps it in trackInfoView for onPrepareDialog;
     * both OK and cancel clear showingTrackInfo. Cancelling the progress dialog cancels a running
     * info task and removes the dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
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
                ProgressDialog progressDialog = new ProgressDialog(Audio241914.this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override 
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio241914.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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
     * Shows share as an action when enabled and removes it otherwise. The refresh item is kept
     * only when needRefresh is set, and a spinner requested before the menu existed starts here.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.audio_list_options_menu, menu);
	    if (shareButtonEnabled == true) {
		    MenuItem shareItem = menu.findItem(R.id.share);
		    if (shareItem != null) {
			    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	if (shareItem != null) {
	                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	                shareItem.setIcon(R.drawable.ic_share_black_24dp);
	            }
		    }
        }
        else {
            menu.removeItem(R.id.share);
        }
	    // refreshItem is set only on this path, so startRefreshAnimation can expand it only after
	    // this menu is built.
	    if (needRefresh) {
	        refreshItem = menu.findItem(R.id.refresh);
	        if (startProgressPending) {
	            // The progress indicator is pending.
	            startRefreshAnimation();
	        }
        }
        else {
            refreshItem = null;    // Online playlist not used.
            menu.removeItem(R.id.refresh);
        }
	    return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
    
    
    /**
     * Cancels a running info fetch and drops the pending item and the service reference after the
     * superclass has finished.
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
        // Shuffle choices leave isCallbackHandled false, so the superclass also gets them; repeat
        // choices count as handled only when a playlist exists.
        boolean isCallbackHandled = false;
        switch (item.getItemId()) {
            // The share text is chosen in this order: the serviced track's title unless it is the
            // no_track placeholder, plus the uri for remote items; otherwise the label of the local
            // current item; otherwise a fallback listening_to string.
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
                    trackName = buildTrackLabel(playlist.getCurrentItem());
                }
                // An empty track name falls back to listening_to with the app name.
                String message = trackName.length() == 0
                        ? getString(R.string.listening_to, 
                                DeviceInfo.getAppName(Audio241914.this, appNameResId))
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
                            Audio241914.this, 
                            playerService.getClass());
                    startService(intent);
                }
                isCallbackHandled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshTrackList can restore it once the
                // expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                isCallbackHandled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
	 * Saving the scroll position here keeps it even if the activity is not resumed again.
	 */
	@Override 
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
		retainedInstance = false;
	}


	
    /**
     * Runs each time a dialog is shown. For the info dialog it fills the title and shows each of
     * artist, album, year, stream info and description, with its heading and divider, only when
     * the value is non-empty. For the progress dialog it starts fetching info for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless showingTrackInfo is set, as every path that shows this
                // dialog sets it.
                if (showingTrackInfo && trackInfoView != null) {
                    {
                        TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                trackText.setText(trackInfoTitle);
                            }
                            else {
                                trackText.setText(getString(R.string.track_has_no_title));
                            }
                        }
                    }
                    {
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (titleView != null) {
                                titleView.setText(trackInfoArtist);
                                titleView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View headerView = trackInfoView.findViewById(R.id.album_heading);
                        View lineView = trackInfoView.findViewById(R.id.album_line);
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (titleView != null) {
                                titleView.setText(trackInfoAlbum);
                                titleView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View headerView = trackInfoView.findViewById(R.id.year_heading);
                        View lineView = trackInfoView.findViewById(R.id.year_line);
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (titleView != null) {
                                titleView.setText(trackInfoYear);
                                titleView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (titleView != null) {
                                titleView.setText(trackInfoShoutcast);
                                titleView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                        }
                    }
                    {
                        View headerView = trackInfoView.findViewById(R.id.description_heading);
                        View lineView = trackInfoView.findViewById(R.id.description_line);
                        TextView titleView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (titleView != null) {
                                titleView.setText(trackInfoDescription);
                                titleView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the text has been laid
                                // out; trackInfoScrollY is 0 for new info and the saved offset
                                // after recreation.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (titleView != null) {
                                titleView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                // pendingItem is copied into a final local so the callbacks below keep the item
                // even after the field is cleared.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.source.isLive()) {
                        // A stream whose info page was the last to fail skips the network and
                        // shows only the item's own text.
                        if (hasNewBadHtml(item.uri)) {
                            pendingItem = item;
                            AudioLoader loader = new AudioLoader(new AudioLoader.ResultListener() {
                                @Override
                                public void onResult(LoadResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onError(String uri, int code) {
                                    // Codes -3 and -1 mark the page as unusable, so it is not
                                    // fetched again.
                                    if (code == -3 || code == -1) {
                                        lastBadHtml = uri;
                                    }
                                }
                            });
                            infoTask = loader;
                            loader.execute(item.uri);
                        }
                        else {
                            // The page for this stream was already found to be unusable.
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;
                        // Missing metadata leaves artist, album and year blank, and the
                        // stream-info section is always empty for files.
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                Audio241914.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                trackInfoTitle = item.title;
                                // Without info, artist, album and year are blank.
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                Audio241914.this.showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            infoTask = assetTask;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder prefixes the asset path: folder
                                // "songs" and uri "a.mp3" open "songs/a.mp3".
                                String path = folder != null && "".equals(folder) == false ? folder + "/" + uri : uri;
                                assetTask.execute(this.getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // The dialog switch is posted to the handler, so it runs after
                                    // this method returns and still shows the item's title and
                                    // description.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Show what is known without the file's metadata.
                                            Audio241914.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            trackInfoTitle = item.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            Audio241914.this.showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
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
                    // With no pending item, the progress dialog is removed and an error toast is
                    // shown instead.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio241914.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                Toast.makeText(Audio241914.this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    
    
    
    @Override 
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    
	
	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unexpected
	 * repeat mode checks the off entry.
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
	 * The request code is the sound type stored by setSoundWithPermission. An empty result array
	 * means the request was interrupted, and a grant sets the sound for pendingTrackIndex. The
	 * pending request is cleared afterwards in every case.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, 
    		String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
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
    
    
    
    @Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists reload here: an EXPANDED status triggers a new expand, a SAVED
		// status a load accepting a copy up to 24 hours old, and any other status starts nothing.
		if (playlistExpandable) {
			// Refresh the advertisements:
			AdManager.refresh();
			// Refresh the playlist, as requested:
			PlaylistStatus playlistStatus = 
			        Audio241914_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
    
	
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }


    
    @Override
    protected void onResume() {
    	super.onResume();
    }


    
    @Override 
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
		// The pending item is saved only while a fetch is outstanding, so onCreate can tell
		// whether one was interrupted.
		if (pendingItem != null) {
		    savedInstanceState.putParcelable(Audio241914.KEY_GETTING_TRACK_INFO, pendingItem);
		}
		savedInstanceState.putString(Audio241914.KEY_LAST_BAD_HTML, lastBadHtml);
		savedInstanceState.putBoolean(Audio241914.KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is absent and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(Audio241914.KEY_TRACK_INFO_SCROLL_Y_POS, trackInfoScrollY);
            }
		}
		savedInstanceState.putString(Audio241914.KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(Audio241914.KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(Audio241914.KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(Audio241914.KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(Audio241914.KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(Audio241914.KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		// Save refresh states.
		savedInstanceState.putBoolean(Audio241914.KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressPending);
        savedInstanceState.putBoolean(Audio241914.KEY_NEED_REFRESH_ACTION, needRefresh);
        savedInstanceState.putBoolean(Audio241914.KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
	    savedInstanceState.putString(Audio241914.KEY_STATUS_TEXT, statusText);
    }

    
 	
 	/**
 	 * Binds the player and cache services unless already bound or requested, registers the four
 	 * receivers, and refreshes the bar. playerService and cacheService arrive later in the
 	 * connection callbacks, so anything that runs before them sees null.
 	 */
 	@Override 
 	protected void onStart() {
 	    super.onStart();
 	    // Get preference values.
 	    playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Start and bind to the service
        if (serviceBound == false && serviceStartRequested == false) {
            serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service for this binding; the START action and player
            // type travel in the bind intent.
            Intent intent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheBound == false) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Create the IntentFilters and Receivers.
 	    if (audioReceiver == null) {
 	        IntentFilter audioFilter = new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
 	        audioFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
 	        audioFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
 	        audioReceiver = new AudioServiceReceiver();
	        if (audioReceiver != null) {
	            this.registerReceiver(audioReceiver, audioFilter);
	        }
	    }
 	    if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
 	    if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
            // The cache receiver hears STATUS_CHANGE plus six more actions built from the same
            // prefix.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
                cacheFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
            }
            cacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            this.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Update the UI.
        updateSeekBar();
 	}

    
    
 	/**
 	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
 	 * cache task, unbinds both services and unregisters every receiver. This mirrors onStart, so
 	 * the next start binds and registers again.
 	 */
 	@Override 
 	protected void onStop() {
 	    super.onStop();
 	    if (playlistExpandable) {
	 	    if (Audio241914_PlaylistManager.isSavingOrExpanding(this) == false) {
	 	        savePlaylist();
	 	    }
	 	}
        // Cancel any outstanding tasks.
 	    if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Un-bind the service.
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
        // Unregister the Receivers.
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
	    // Clearing these views makes the next use look them up again.
	    trackTitleView = null;
		seekBar = null;
        // Stop the toolbar refresh animation in case it's still running.
        stopRefreshAnimation();
        // Stops any blinking and leaves the elapsed time visible.
        refreshBlinker();
 	}

 	

	@Override 
    protected void onToolbarSwatchReady(int mutedDefaultColor, int contrastingDefaultColor) {
        // A muted color of -1 keeps the control bar's background. The contrasting color, -1
        // included, goes to applyThemeColors, where -1 selects the toolbar theme color.
        if (mutedDefaultColor != -1) {
            toolbarColor = mutedDefaultColor;
            // Set the control's background color:
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrastingDefaultColor);
        updateModeIndicators();
    }
	
    
    
    @Override 
    protected void onUserLeaveHint() {
    }

    
    
    @Override 
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    
    
    
    /*
     * Track context menu methods
     */
    
    
    
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu. Every entry uses the position as its item
        // id, and onContextItemSelected reads it back as the track. The info entry needs an item,
        // the ringtone entry also needs telephony, and cache entries appear only for downloadable
        // items that are not live.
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
            // Remote files can be kept in the download cache.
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
    


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handled groups return true; unknown groups and items whose id is -1 go to the
        // superclass.
        boolean isSelectHandled;
        int trackPosition = item.getItemId();
        // trackPosition == -1 for submenu items.
        if (trackPosition != -1) {
	        switch (item.getGroupId()) {
	            case MENU_CALLBACK_SET_RINGTONE: 
	            {
	                if (ringtoneMenuEnabled == true) {
                        // Write-settings access is checked first and storage permission inside
                        // setSoundWithPermission; a missing grant at either step keeps the request
                        // in the pending fields.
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
                                // The share text is the track label, or listening_to with the app
                                // name when the label is empty.
                                String message = trackName.length() == 0
                                        ? getString(R.string.listening_to, 
                                                DeviceInfo.getAppName(Audio241914.this, appNameResId))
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
                            track.source.isLive();
                            // onPrepareDialog for the progress dialog reads pendingItem to start
                            // the fetch.
                            pendingItem = track;
                            Audio241914.this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
	                }
	                break;
	            }
                case MENU_CALLBACK_RECACHE_AND_PLAY: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);
	                    if (track != null && track.isDownloadable() && track.source.isLive() == false) {
	                        // A bound cache service is called directly. Otherwise the same request
	                        // goes to AudioCacheService as a DOWNLOAD intent with autoplay on.
	                        if (cacheService != null) {
	                            cacheService.requestDownload(track.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", 
                                        null, 
                                        Audio241914.this.getApplicationContext(), 
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                                Audio241914.this.startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
	                    }
                    }
                    break;
	            }
                case MENU_CALLBACK_RECACHE:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null && track.isDownloadable() && track.source.isLive() == false) {
                            // Same as download-and-play, but with autoplay off in both the direct
                            // call and the intent.
                            if (cacheService != null) {
                                cacheService.requestDownload(track.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent(
                                        "com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", 
                                        null, 
                                        Audio241914.this.getApplicationContext(), 
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                                Audio241914.this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_CANCEL_CACHE_REQUEST:
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(trackPosition);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_CACHE_GOTO_TRACK: {
                    playTrackAt(trackPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_CALLBACK_CACHE_PLAY: {
                    playTrackAt(trackPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case MENU_CALLBACK_CACHE_PAUSE: {
                    // Pause, stop and reset act on the service only when this list is the one it
                    // plays and the chosen row is its current track.
                    if (playerService != null && playlist != null
                            && playlist.matches(playerService.getPlaylist())
                            && playlist.isCurrentIndex(trackPosition)) {
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        Intent intent = new Intent(
                                playerService.getPauseAction(), 
                                null, 
                                Audio241914.this, 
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
                                Audio241914.this, 
                                playerService.getClass());
                        startService(intent);
	                }
                    break;
                }
                case MENU_CALLBACK_CACHE_RESET: {
                    // Resetting the current track seeks to 0 and clears its cache progress. Any
                    // other track only has its cache progress cleared, which needs the cache
                    // service; without it nothing changes and no redraw follows.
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
                                // Refresh the "playing" indicator.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case MENU_CALLBACK_CACHE_DELETE:
                {
                    // A bound cache service deletes the file directly; otherwise a DELETE intent
                    // for the uri goes to AudioCacheService.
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
                                        Audio241914.this.getApplicationContext(), 
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                Audio241914.this.startService(intent);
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
	
    
	
    /*
     * Service support logic
     */
    
    
    
    // Handles connect/disconnect events to the playerService.
    private boolean serviceBound = false;
    /**
     * Set when a bind is issued and cleared in onStop; with serviceBound it keeps onStart and
     * playTrackAt from binding twice.
     */
    private boolean serviceStartRequested = false;
	
    /**
     * On connect, takes the AudioService from the binder, refreshes the bar and reconciles
     * playlists. A matching non-empty serviced list replaces this screen's own, an empty or
     * missing one receives this screen's list, and a non-matching one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                    IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            playerService = (AudioService) binder.service.get();
            serviceBound = true;
	        updateSeekBar();
	        isSeekTraceEnabled();
            // A paused service makes the time blink as soon as the connection is made.
            if (playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                pauseBlinker();
            }
            // Copy the current playlist state to the newly opened activity.
            if (playlist != null && playerService != null) {
                Playlist servicedPlaylist = playerService.getPlaylist();
                if (servicedPlaylist != null && servicedPlaylist.size() != 0) {
                    if (playlist.matches(servicedPlaylist) == true) {
                        // Both use the same playlist; take over the serviced one.
                        playlist = servicedPlaylist;
                        playerService.startIndex = 0;
                        playerService.setAutoPlay(false);
                        isCacheTraceEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicedPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet; give it this one.
                    playerService.setPlaylist(playlist);
                    playerService.startIndex = 0;
                    playerService.setAutoPlay(false);
                }
                isCacheTraceEnabled();
                // A refresh requested before the service connected starts track 0 now.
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
     * Switches the cache service to this screen's cache file on every connect; the adapter gets
     * the loader on the next cache broadcast.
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
            isCacheTraceEnabled();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
            isCacheTraceEnabled();
        }
    };
    
    /**
     * cacheBound and cacheBindRequested keep onStart from binding the cache service twice, and
     * onStop clears both after unbinding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested = false;
    
    /**
     * Both service references stay null until their connection callbacks run, and onDestroy clears
     * playerService.
     */
    private AudioCacheService cacheService;
    private AudioService playerService;
    
    
    
    /*
     * Time logic
     */

    
    
    private final Handler handler = new Handler();
    
    
    
    // Updates the seekbar's position every second.
    private Runnable seekUpdater = new Runnable() {
        @Override 
        public void run() {
            // Reposts itself every 1000 ms while the service is playing, so the loop ends on its
            // own after a pause or stop. With no bar it also stops.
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
                else {
                    isSeekTraceEnabled();
                }
            }
        }
    };
    
    
    
    /**
     * Blinks the current time text.
     */
    private boolean blinkOn = false;
    
    /**
     * Each run flips currentTimeView between visible and invisible; BlinkController decides how
     * often the runs happen.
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
    
    
    
    private void refreshBlinker() {
        // Stops blinking and shows the time at once. Nothing happens until setCurrentTimeText has
        // found currentTimeView.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    
    
    private void pauseBlinker() {
        // A paused track's time blinks.
        if (blinker != null) {
            blinker.start();
        }
    }
    
    
    
	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
    
    
    
    /*
     * Track Info methods
     */
    
    
    
	private boolean isCachedFile(String uri) {
	    // True only with a bound cache service and a non-empty uri whose cache path exists on
	    // disk.
	    return cacheService != null && uri != null && uri.length() > 0
	            && new File(cacheService.getPath(uri)).exists();
	}
	
	
	
	/**
	 * A non-empty result adds its description to the title after a blank line and builds the
	 * stream text with status, listeners, peak, maximum and bitrate on separate lines. Artist,
	 * album and year are always cleared, and the description comes from the item.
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
	 * Clears the task and pending item at once, then posts the dialog switch to the handler
	 * created with the activity, so callers on other threads still show the dialog on the main
	 * thread.
	 */
	private void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override 
                public void run() { 
                	Audio241914.this.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                	setTrackInfo(item, result);
	                trackInfoScrollY = 0;
	                showingTrackInfo = true;
	                Audio241914.this.showDialog(DIALOG_TRACK_INFO);
	            	hasNewBadHtml(item.uri);
                }
            });
        }
	}
    
}
