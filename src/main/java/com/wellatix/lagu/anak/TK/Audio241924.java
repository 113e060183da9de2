/*
 * Shows a fixed audio playlist in a RecyclerView and drives a bound AudioService from footer
 * controls: play, pause, previous, next, a seek bar, and shuffle and repeat toggles. The playlist
 * is either built at once from resource arrays or fetched from a playlist manager service. That
 * service answers with broadcasts, which PlaylistManagerReceiver turns into the activity's
 * playlist and list adapter. Shuffle and repeat choices are kept in shared preferences, so
 * getShuffleMode and getRepeatMode read them back for the menu, the indicators and new playlists.
 * onStart binds the playback and cache services and registers four receivers, and onStop undoes
 * all of it, so every service call must allow for a null service. A long press on a row offers
 * track info, setting the track as a phone sound through a two-step permission flow, sharing, and
 * cache downloads, which CacheUpdateTask reconciles with the list.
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
import android.graphics.Color;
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
 * Implements the footer button listener and the adapter's item-click and track-menu callbacks, so
 * the adapter calls back into onItemClick and onCreateTrackMenu with row indexes.
 */
public class Audio241924 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.TrackMenuListener
{
    /**
     * Static, so every instance of the screen shares one helper; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper(); // Used to determine whether the parent activity is reachable
    private static boolean autoPlayEnabled = true;

    /**
     * Each receiver below is created and registered in onStart only while its field is null, and
     * unregistered and nulled in onStop, so at most one registration of each exists per start/stop
     * cycle.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio241924.PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private boolean serviceBound; // True if the Service is currently bound to this Activity
    /**
     * The sound code (1–3) of a request waiting for permission, or -1 when none is waiting;
     * pendingTrackIndex holds its track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set in cacheConnection.onServiceConnected and cleared on disconnect or in onStop; onStart
     * binds the cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called, so onStop unbinds even when the connection has not
     * completed yet.
     */
    private boolean cacheBindRequested;
    /**
     * The same object as cacheService once connected, but nulled on disconnect; the cache receiver
     * hands it to the adapter on every cache broadcast.
     */
    private CacheLoader cacheSession;

    /**
     * Both are created in onCreate; savePlaylistPosition reads the first fully visible row from
     * layoutManager, and setupRecyclerAdapter scrolls back to that row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Reads the REPEAT_MODE key that setRepeatMode writes, in a preference file shared with
     * setShuffleMode. With nothing stored, the name OFF is parsed. Enum.valueOf throws
     * IllegalArgumentException for an unknown name, so the stored string must be an exact constant
     * name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        // Fallback order when no mode was read: the activity's playlist first, then the service,
        // then OFF.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Mirror of getRepeatMode for the PLAYLIST_MODE key that setShuffleMode writes; SEQUENTIAL is
     * the default name when nothing is stored.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        // Same fallback order as the repeat mode: playlist, then service, then SEQUENTIAL.
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Writes to the activity's own preferences from getPreferences, not to the shared mode file.
     * listIndex is read back by setupRecyclerAdapter. playerState and currentTrack are written
     * only when a playlist exists. Nothing is saved before onCreate has made the layout manager.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // RecyclerView reports -1 when no row is fully visible, for example with an empty list
            // or a row taller than the screen, so the top row is saved instead.
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause or
                    // the refresh action continues.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Requires a bound service, a loaded playlist and a service playlist that matches it by
     * content. The seek bar, previous and next, the pause button and both service receivers use
     * this test to decide whether they may act on the service.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23; older versions need no runtime grant to
     * change system settings, so true is returned there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    /**
     * Only PHONE_TYPE_NONE counts as a device without a phone; a missing TelephonyManager is
     * treated as a phone. setRingtoneOfType and the track menu use this to refuse ringtones on
     * such devices.
     */
    private boolean isCellularDevice()
    {
        boolean isCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            isCellular = false;

        return isCellular;
    }

    /**
     * Expanding the refresh item's action view serves as the progress indicator while the playlist
     * manager expands; hideRefreshAction collapses it again.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true; // Will be applied in onCreateOptionsMenu() when the menu creates the menu item
        }
    }

    /**
     * Also clears refreshPending when no menu item exists, so a show request waiting for the menu
     * is dropped as well.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshPending = false;
    }

    /**
     * Looks the seek bar up on every call because onStop nulls it. The bar stays disabled unless
     * the service is playing this playlist. With a track loaded, the bar's maximum is the
     * duration, a position or duration of -1 shows 0:00, and progressUpdater is posted while
     * playing. The change listener is set again on each call and replaces the previous one.
     */
    private void updatePlaybackControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only after the cached view was dropped, which
                    // playTrackAt and onStop do, so a track change shows the new title without
                    // overwriting a status message otherwise.
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getTrackTitle());

                    int currentPos = audioService.getPosition();
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // progressUpdater reposts itself while playback continues, so this single post
                    // starts the one-second refresh loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser filters out the setProgress calls made by this class, so only
                        // drags seek. The seek reaches the service only when it holds this
                        // playlist, but the time label follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the manager has it when the intent arrives. The manager's PLAYLIST_SAVED
     * broadcast needs no handling here.
     */
    private void savePlaylistToFile()
    {
        // Save the playlist to a file
        Intent saveIntent = new Intent("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.action.SAVE", null, this, Audio241924_PlaylistManager.class);
        saveIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241924_playlist.json");
        Audio241924_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Looks the view up once and keeps it; a layout without time_total just skips the update.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Reacts to selection of an options menu item.
     *
     * @param item  The menu item that was selected.
     *
     * @return True if the menu item was handled here, false if not.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for unknown ids, for both shuffle items and for repeat items without
        // a playlist, so those also reach the superclass.
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId())
        {
            default:
                break;

            // Stop is sent as an intent with the service's own stop action rather than as a direct
            // call.
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // The scroll position is saved first, so the adapter rebuilt after the
            // PLAYLIST_EXPANDED broadcast scrolls back to the same row.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle items change and save the mode without a toast, then fall through to the
            // superclass because handled is left false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items do nothing until a playlist exists, which leaves them to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Always shows the no-current-track toast, whatever is playing.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
            {
                // Starts empty, so a track with neither title nor URL falls through to the
                // app-name text below.
                String desc = "";

                // Return a string describing the current track
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTrackTitle();
                    // The no_track placeholder is never shared as if it were a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        desc = getString(R.string.listening_to, title);

                    // Add the URL, if there is one
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items add a space and their URI after the listening text; a local
                    // item is shared by title alone.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (desc.length() > 0)
                            desc += " ";

                        desc += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a loaded track in the service, the playlist's own current item is
                    // described through describeItem.
                    AudioItem track = playlist.getCurrentItem();
                    desc = describeItem(track);
                }

                // describeItem returns an empty string rather than null, so empty is the case that
                // leads to sharing the app name instead.
                if (desc == null || desc.length() == 0)
                    desc = getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, desc);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Prepares the menu displayed when the menu button is pressed.
     *
     * @param menu  The options menu as created by onCreateOptionsMenu().
     *
     * @return True.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the item for the current shuffle mode
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null)
        {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int id;
                // The checked item comes from getShuffleMode, which reads the preference, so the
                // menu shows the last saved choice even before a playlist exists.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        // Check the item for the current repeat mode
        modeMenuItem = menu.findItem(R.id.repeat_mode);
        if (modeMenuItem != null)
        {
            SubMenu subMenu = modeMenuItem.getSubMenu();
            if (subMenu != null)
            {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                // Any other mode falls back to checking the off item.
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null)
                    subMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Looks both buttons up on first use and keeps them in fields, the same views onCreate
     * attaches click listeners to.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // If the correct playlist is playing, hide the play button and show the pause button.
        // If the correct playlist is not playing, show the play button and hide the pause button.
        boolean controllingThisPlaylist = false;
        // Example: playing is true but the service plays a different playlist, so
        // controllingThisPlaylist stays false and the play button remains visible here.
        if (playing && isPlayingCurrentPlaylist())
            controllingThisPlaylist = true;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (controllingThisPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (controllingThisPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts to a click on an item in the audio item list.
     *
     * @param index  The index of the item that was clicked.
     */
    @Override
    public void onItemClick(int index)
    {
        // Make sure the item index is valid
        if (index >= 0)
        {
            // Only non-negative indexes are played; the analytics getters are evaluated after the
            // play request.
            playTrackAt(index);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The item is read from the adapter rather than the playlist, so nothing plays until
     * setupRecyclerAdapter has set the adapter. The service gets this playlist with autoplay off
     * and the index in a play intent. If the service is not bound yet, binding starts with the
     * same intent and the controls refresh when the connection arrives.
     */
    private void playTrackAt(int index)
    {
        // Indicate in the playlist that the selected item is now current
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // Reads recyclerView without a null check, so this relies on onCreate having found
        // R.id.recycler.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start to buffer the item
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackControls fetch the new
            // track's title from the service.
            trackTitleView = null;

            // bindRequested is set before binding, so onStart does not bind a second time while
            // this request is pending.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio241924_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the manager's
     * current playlist, apply the saved modes, keep the service's track position where possible
     * and rebuild the list; only LOADED saves the result back and refreshes the footer. NOT_LOADED
     * falls back to expanding, and an ERROR_EXPANDING status stops the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * When the service holds a matching playlist in another object, its current index is
         * carried into the new playlist, found first by the stored index, then by item, then by
         * URI. The service's playback state is copied too, and the service then takes the new
         * playlist. A service playlist with different content returns early and is left untouched.
         */
        private void restorePosition(Playlist newPlaylist)
        {
            if (audioService != null && newPlaylist != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null)
                {
                    Playlist.reset();

                    // When the service already holds the activity's own playlist object, the index
                    // needs no lookup and only the playback state is copied.
                    if (!audioServicePlaylist.isSameObject(playlist))
                    {
                        // Only restore the position if the service holds the same playlist
                        if (!audioServicePlaylist.matches(newPlaylist))
                            return;

                        // Example: the service's stored index is 3 but the item at 3 is no longer
                        // the one it is playing, so 3 is discarded and the playing item is
                        // searched for in the new playlist instead.
                        int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                        AudioItem audioServiceCurrentItem = null;

                        if (currentTrackIndex == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(currentTrackIndex), audioService.getCurrentItem()))
                        {
                            currentTrackIndex = -1;

                            // First, try to get the track by item
                            audioServiceCurrentItem = audioService.getCurrentItem();
                            if (audioServiceCurrentItem != null)
                            {
                                currentTrackIndex = newPlaylist.indexOf(audioServiceCurrentItem);
                                if (currentTrackIndex == -1)
                                {
                                    // If that didn't work, try to get the track by URL
                                    currentTrackIndex = newPlaylist.indexOf(audioServiceCurrentItem.uri);
                                }
                            }
                        }

                        // A lookup that found nothing gives -1, which fails isValidIndex and
                        // leaves the new playlist's own current index.
                        if (newPlaylist.isValidIndex(currentTrackIndex))
                            newPlaylist.setCurrentIndex(currentTrackIndex);
                    }

                    // Copied so the list and controls can show paused or playing for the restored
                    // track.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }

                // Give the audio service the new playlist
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Computed before the playlist field is replaced below, so it compares the service
            // with the old playlist; a service without a playlist counts as playing this one.
            boolean playingThisPlaylist = false;
            if (audioService != null)
                if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))
                    playingThisPlaylist = true;

            String action = intent.getAction();

            // Read once up front and applied to whichever playlist arrives in this broadcast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The saved playlist was loaded
            if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist newPlaylist = Audio241924_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePosition(playlist);

                    setupRecyclerAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist, with its modes and restored position, is written back
                    // to the same JSON file it came from.
                    savePlaylistToFile();

                    // When the service had no playlist or a matching one, it is pointed at the new
                    // object; playingThisPlaylist is true only with a non-null service.
                    if (playingThisPlaylist)
                    {
                        // Give the audio service the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackControls();

                    // A paused service playing this playlist restarts the time blink, as it does
                    // on connection.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Start expanding the playlist
                expandPlaylist();
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist newPlaylist = Audio241924_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restorePosition(playlist);

                    setupRecyclerAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playingThisPlaylist)
                    {
                        // Give the audio service the new playlist
                        if (audioService != null)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                    }
                }

                // Hidden whether or not a playlist arrived, so the progress indicator never stays
                // after an expand attempt.
                hideRefreshAction();
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do once the playlist is saved
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status is parsed with valueOf, so it must name a PlaylistStatus constant;
                // only ERROR_EXPANDING changes anything here.
                String error = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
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

    // Tint the music control views with the toolbar's colors
    private void applyToolbarTheme(int defaultColor)
    {
        // White is the no-swatch value: the icon color then comes from the toolbar theme's primary
        // text color, or keeps its field default when no toolbar theme is set.
        if (defaultColor == Color.WHITE)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(Audio241924.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context toolbarContext = ThemeUtils.getThemeById(this, toolbarTheme);
                iconColor = ThemeUtils.getPrimaryTextColor(toolbarContext);
            }
        }
        else
        {
            iconColor = defaultColor;
        }

        // The inactive color starts as the icon color and is replaced by the toolbar theme's style
        // color when a theme exists; the shuffle and repeat indicators use it for their off state.
        inactiveColor = iconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context toolbarContext = ThemeUtils.getThemeById(this, toolbarTheme);
            inactiveColor = ThemeUtils.getStyleColorOr(toolbarContext, iconColor);
        }

        ImageView playImageButton = (ImageView) findViewById(R.id.play);
        if (playImageButton != null)
            playImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
        if (pauseImageButton != null)
            pauseImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(iconColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(iconColor);

        ImageView prevImageButton = (ImageView) findViewById(R.id.prev);
        if (prevImageButton != null)
            prevImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageButton = (ImageView) findViewById(R.id.next);
        if (nextImageButton != null)
            nextImageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Run after the blanket inactive tint above, so an active shuffle or repeat mode gets
        // iconColor again.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(iconColor);
    }

    /**
     * soundType is a 1–3 code, 1 ringtone, 2 notification and 3 alarm, that doubles as the
     * permission request code so onRequestPermissionsResult can map the answer back. The pending
     * fields are set first so the dialog and the permission callback can finish the request. With
     * storage permission already granted the sound is set at once and the pending request cleared.
     */
    private void setRingtoneWithPermission(int soundType, int index)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed, then request it if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending code rather than soundType, so the answer maps
                                // back to whatever request is still waiting when OK is pressed.
                                ActivityCompat.requestPermissions(Audio241924.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The negative button and any other button abandon the request,
                                // like a cancel.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // Maps the 1–3 code to a RingtoneManager type; any other code sets nothing but still
            // clears the pending request below.
            switch (soundType)
            {
                case 1:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. On OK the system write-settings screen opens for this
     * package with REQUEST_WRITE_SETTINGS, and onActivityResult checks the grant and continues
     * through setRingtoneWithPermission with the saved code and index. Declining or cancelling
     * drops the request.
     */
    private void requestWriteSettingsPermission(int soundType, int index)
    {
        pendingRequestCode = soundType;
        pendingTrackIndex = index;

        // Ask the user to allow changing system settings, which is needed to set sounds
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // The package URI makes the settings screen open for this app rather than
                        // showing a list of apps.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the button constant it receives;
     * the cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * statusText is updated even when the view is missing, because onSaveInstanceState stores it
     * and the service receiver compares it with no_track.
     */
    private void setTrackTitle(String titleText)
    {
        this.statusText = titleText;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Starts the playlist manager service to expand the playlist.
     */
    private void expandPlaylist()
    {
        // Start the manager service to expand the playlist so its items can be played
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio241924_PlaylistManager.class);

        // The expander builds a playlist carrying the cache key, this class name and the saved
        // modes; the manager receives it through the static setter and the track resource arrays
        // through the extras, and later broadcasts EXPANDED or ERROR.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio241924/playlist_722780_613285_241924";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Playlist newPlaylist = expander.build();
        Audio241924_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241924_track_files);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241924_track_titles);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241924_track_descriptions);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241924_track_types);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241924_playlist.json");
        // Makes the manager save the expanded playlist to the same JSON file name that
        // loadPlaylistFromCache and savePlaylistToFile use.
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows progress until the receiver hides it on EXPANDED or on an expand error.
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, so the callbacks wired into
     * the first adapter keep reaching this activity. Then scrolls to the row saved by
     * savePlaylistPosition, or 0 when none was saved. When needsPlaybackSync is set and both
     * playlist and service exist, track 0 is started and the flag cleared after that one check.
     */
    private void setupRecyclerAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio241924));
            }
            else
            {
                AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to the previously saved list position, if any
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                // Uses the activity's own preferences, the same ones savePlaylistPosition writes.
                int topIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(topIndex);
            }

            // Start playing the first track if the service is not busy with this playlist
            if (needsPlaybackSync && playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.matches(audioServicePlaylist);
                // Example: the service is paused on a different playlist, so samePlaylist is false
                // and track 0 starts; paused on this playlist leaves playback as it is.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    // Start buffering the item
                    playTrackAt(0);
                }

                needsPlaybackSync = false;
            }
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio241924_activity_title);

        // The stub is inflated with NO_ID so the inflated layout keeps the id from its own layout
        // file; onToolbarSwatchReady later looks up music_controls to color it.
        ViewStub stubIndicators = (ViewStub) findViewById(R.id.music_controls);
        if (stubIndicators != null)
        {
            stubIndicators.setLayoutResource(R.layout.music_controls);
            stubIndicators.setInflatedId(View.NO_ID);
            if (stubIndicators.inflate() == null)
                stubIndicators.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null)
            shuffleModeButton.setOnClickListener(this);

        ImageButton repeatModeButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatModeButton != null)
            repeatModeButton.setOnClickListener(this);

        // The recycler is used without null checks in many methods, so the content layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip
        // relayout of the container.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // White marks "not set yet", so the app name's resource id is looked up.
        // applyToolbarTheme uses the same convention for its colour.
        if (appNameResId == Color.WHITE)
            appNameResId = DeviceInfo.getAppNameResId(this);

        // Restore the previous instance state, if any
        boolean wasShowingTrackInfo = false;
        // The keys read here are the ones onSaveInstanceState writes; a fresh start leaves every
        // field at its default.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState exactly, including its
            // spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending track info request counts as showing the track info
            wasShowingTrackInfo = (pendingInfoItem != null) ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restoring these flags lets a recreated activity show the refresh progress and keep
            // the refresh action without asking the manager again.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Nothing starts playing automatically on creation; setupRecyclerAdapter and the service
        // connection check this flag.
        needsPlaybackSync = false;

        // If the playlist needs to be expanded, do it
        if (!Audio241924_PlaylistManager.isLoading(this))
        {
            // When the manager is idle this start chooses the source: an expandable playlist is
            // loaded from the JSON cache, any other is built straight from the resource arrays.
            // When the manager is busy its broadcast will deliver the playlist, so the else branch
            // only restores flags and progress.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio241924_track_types, R.array.Audio241924_track_files);
            if (playlistExpandable)
            {
                // Load the playlist from the cache file if it is less than a day old,
                // or always when the track info was being shown
                needRefresh = true;
                // Example: a fresh start with no track info shown passes 86400000 ms, one day; a
                // recreation while the info dialog was up or its lookup was pending passes 0.
                long maxAgeMilliSecs = (!showingTrackInfo && !wasShowingTrackInfo) ? 86400000L : 0L;
                loadPlaylistFromCache(maxAgeMilliSecs);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio241924/playlist_722780_613285_241924";
                expander = expander.withTracks(this, R.array.Audio241924_track_files, R.array.Audio241924_track_titles, R.array.Audio241924_track_descriptions, R.array.Audio241924_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                // Built synchronously, so the adapter can be set straight away without waiting for
                // a broadcast.
                playlist = expander.build();

                setupRecyclerAdapter();
            }
        }
        else
        {
            // After a recreation these flags already came from the bundle, so only a fresh start
            // computes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio241924_track_types, R.array.Audio241924_track_files);
                if (playlistExpandable)
                    needRefresh = true;
            }

            // A recreation during an expand shows the progress again; it is hidden when the
            // EXPANDED or error broadcast arrives.
            if (Audio241924_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Set the audio stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add ad
        AdManager.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current display orientation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager != null)
        {
            Display display = windowManager.getDefaultDisplay();
            if (display != null)
                displayRotation = display.getRotation();
        }

        // Starts with the white marker, so icon colors come from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyToolbarTheme(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Save the item whose track info is being fetched, so the request can be restarted
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the dialog only while it is showing; otherwise no offset
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // The keys written here must match the ones onCreate reads, including the refresh and
        // expandable flags.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Example: title "Song", artist "A" and year "2001" give "Song (A, 2001)", and album "Al"
     * alone gives "Song (Al)". A remote item then gets a space and its URI. With no title, only
     * the URI is used. An empty description gives "", so the callers share the app name
     * instead.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        // Return a string describing the current track
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // An empty string counts as missing, the same as null, for artist, album and year.
                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                description = title;

                // If there is an artist, album, and/or year, add them to the title
                if (hasArtist || hasAlbum || hasYear)
                {
                    description = title + " (";
                    if (hasArtist)
                    {
                        description += artist;
                        if (hasAlbum)
                            description += ", " + album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        description += album;
                        if (hasYear)
                            description += ", " + year;
                    }
                    else if (hasYear)
                        description += year;

                    description += ")";
                }

                // Only remote items get the URI appended; a local item is described by its title
                // part alone.
                if (item.isRemote())
                {
                    if (description.length() > 0)
                        description += " ";

                    description += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    description = item.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to format string; callers supply the app-name
        // fallback for the empty case.
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
     * Called when one of the music control buttons is clicked.
     *
     * @param v  The view that was clicked.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            // Play always hands this playlist to the service, even when another playlist was
            // playing, and starts at the playlist's current index, or 0 with no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index is sent as an extra rather than set on the service, so the service
                    // picks the track when it handles the intent.
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", index);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this playlist the service moves to the previous track;
                // otherwise only the playlist's current index moves and the list redraws, without
                // playing anything.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Only the highlighted row changes; the next play press starts from this new
                    // current index.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggle the shuffle mode, and refresh the shuffle icon
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the current mode
                // from preferences and toasting the new one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The result code is not used; the grant is checked directly with canWriteSettings after
        // returning from the system screen.
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            // Continue with the pending request once settings may be written
            if (canWriteSettings())
            {
                // Both pending values must still be set; re-entering setRingtoneWithPermission
                // then checks the storage permission as the second step.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1–3 are the sound codes from setRingtoneWithPermission; a denied grant or
        // an empty result array, as after an interrupted request, sets nothing.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared in every case, including codes passed to the superclass, so no stale request
        // survives a permission answer.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag stays true until the next onPause clears it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saving on every pause lets the next visit, or the rebuilt adapter, scroll back to the
        // same row.
        savePlaylistPosition();

        retainingConfig = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // If the Service is not bound, bind it
        if (!serviceBound && !bindRequested)
        {
            // bindRequested also blocks a second bind while a request from playTrackAt is still
            // pending.
            bindRequested = true;
            Intent intent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // onStop clears both cache flags, so each start binds the cache service once.
        if (!cacheServiceBound)
        {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter lists the service's state, text, position, track and error broadcasts; all of
        // them go to AudioServiceReceiver.
        if (audioServiceReceiver == null)
        {
            // Set up a receiver for getting updates from the AudioService
            IntentFilter audioServiceFilter = new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null)
        {
            // Set up a receiver for getting updates from the SetRingtoneService
            IntentFilter saveFilter = new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
            saveFilter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, saveFilter);
        }

        if (playlistReceiver == null)
        {
            // Set up a receiver for getting updates from the playlist manager
            IntentFilter expandFilter = new IntentFilter("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_LOADED");
            expandFilter.addAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            expandFilter.addAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_SAVED");
            expandFilter.addAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandFilter.addAction("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.broadcast.ERROR");
            expandFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, expandFilter);
        }

        if (cacheReceiver == null)
        {
            // Set up a receiver for getting updates from the AudioCacheService
            IntentFilter cacheFilter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
            // Adds one action per status name, for example
            // "com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADED", alongside the
            // STATUS_CHANGE action given to the constructor.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"})
                cacheFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, cacheFilter);
        }

        // Runs before the binding completes on a first start, so the seek bar stays disabled until
        // playbackConnection refreshes the controls.
        updatePlaybackControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the playlist if possible
        if (playlistExpandable && !Audio241924_PlaylistManager.isSaving(this))
            savePlaylistToFile();

        // Cancelling stops the task's loop at the next isCancelled check, and AsyncTask then calls
        // onCancelled instead of onPostExecute, so no refresh follows.
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A completed or pending binding is undone. Clearing both flags lets the next onStart bind
        // again.
        if (serviceBound || bindRequested)
        {
            // Unbind the service from this activity
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheServiceBound || cacheBindRequested)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
        }

        // Receivers are unregistered in the same order they were registered, and each field is
        // nulled so onStart registers a new one.
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (cacheReceiver != null)
        {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // The cached views are dropped so the title and seek bar are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        // A stopped blink could leave the time hidden mid-cycle, so it is made visible explicitly.
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Cancelling the lookup and clearing its item keeps a late result from being recorded
        // against a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingInfoItem = null;

        audioService = null;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled the share item always shows in the toolbar with the share icon;
        // otherwise it is removed from the menu.
        if (shareButtonEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // needRefresh is set in onCreate only for expandable playlists; refreshItem is kept so
        // showRefreshAction and hideRefreshAction can expand or collapse it.
        if (needRefresh)
        {
            // Keep the refresh action for a playlist that can be expanded
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                // The refresh action was requested before the menu existed
                showRefreshAction();
            }
        }
        else
        {
            // Remove the refresh action when the playlist cannot be expanded
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to a stopped screen with an expandable playlist asks the manager for its last
        // status: EXPANDED expands again, SAVED reloads the cache file if it is under a day old,
        // and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();

            // Read before deciding, so an expand or load still running when the user returns is
            // not started a second time.
            PlaylistStatus status = Audio241924_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist again
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Load the playlist from the cache file if it is less than a day old
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // -1 means no background color was found, and the controls keep their layout background.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }

        // The text color is applied even without a background; white makes applyToolbarTheme fall
        // back to the toolbar theme's text color.
        applyToolbarTheme(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            // The info view is inflated on each creation and kept in trackInfoView, so
            // onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
            case TRACK_INFO_DIALOG_ID:
            {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                // Closing with OK clears the flag, so a later save and restore
                                // does not count the dialog as still shown.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Back and outside taps clear the flag the same way as the OK
                                // button.
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Removal runs only when a lookup is running; removing the dialog makes
                        // the next showDialog create a fresh one, so its prepare step starts a new
                        // lookup.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = progDialog;
                break;
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            default:
                break;

            case TRACK_INFO_DIALOG_ID:
            {
                // Filled from the trackInfo fields that showTrackInfo sets or onCreate restores.
                // Each optional section, artist, album, year, shoutcast and description, shows its
                // heading, line and text only for a non-empty value, and otherwise hides all three
                // with GONE.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextTextView != null)
                    {
                        String titleName = trackInfoTitle;
                        // A missing or empty title shows the track_has_no_title text rather than a
                        // blank line.
                        if (titleName != null && titleName.length() > 0)
                            titleTextTextView.setText(titleName);
                        else
                            titleTextTextView.setText(getString(R.string.track_has_no_title));
                    }

                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    String artistName = trackInfoArtist;
                    if (artistName != null && artistName.length() > 0)
                    {
                        if (artistHeaderView != null)
                            artistHeaderView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextTextView != null)
                        {
                            artistTextTextView.setText(artistName);
                            artistTextTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeaderView != null)
                            artistHeaderView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextTextView != null)
                            artistTextTextView.setVisibility(View.GONE);
                    }

                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    String albumName = trackInfoAlbum;
                    if (albumName != null && albumName.length() > 0)
                    {
                        if (albumHeaderView != null)
                            albumHeaderView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextTextView != null)
                        {
                            albumTextTextView.setText(albumName);
                            albumTextTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeaderView != null)
                            albumHeaderView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextTextView != null)
                            albumTextTextView.setVisibility(View.GONE);
                    }

                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    String yearName = trackInfoYear;
                    if (yearName != null && yearName.length() > 0)
                    {
                        if (yearHeaderView != null)
                            yearHeaderView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextTextView != null)
                        {
                            yearTextTextView.setText(yearName);
                            yearTextTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeaderView != null)
                            yearHeaderView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextTextView != null)
                            yearTextTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    String shoutcastName = trackInfoShoutcast;
                    if (shoutcastName != null && shoutcastName.length() > 0)
                    {
                        if (shoutcastHeaderView != null)
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextTextView != null)
                        {
                            shoutcastTextTextView.setText(shoutcastName);
                            shoutcastTextTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeaderView != null)
                            shoutcastHeaderView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextTextView != null)
                            shoutcastTextTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    String descriptionName = trackInfoDescription;
                    if (descriptionName != null && descriptionName.length() > 0)
                    {
                        if (descriptionHeaderView != null)
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextTextView != null)
                        {
                            descriptionTextTextView.setText(descriptionName);
                            descriptionTextTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog lays out the new
                                // text; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeaderView != null)
                            descriptionHeaderView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextTextView != null)
                            descriptionTextTextView.setVisibility(View.GONE);
                    }
                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG_ID:
            {
                // Start fetching the track info for the pending item, if any
                final AudioItem item = pendingInfoItem;

                // Every prepare of the progress dialog starts a lookup for pendingInfoItem. Live
                // items read the stream's status page unless their URI matches lastBadHtml, in
                // which case an empty result is shown at once. Other items read metadata from an
                // asset file descriptor or from their URI.
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        // hasNewHtml is false for the URI stored in lastBadHtml, so that stream
                        // skips the network read and shows an empty result.
                        if (hasNewHtml(item.uri))
                        {
                            pendingInfoItem = item;

                            // Read the stream's shoutcast status page
                            Audio241924StreamInfoListener loadedListener = new Audio241924StreamInfoListener(this, item);

                            AudioLoader audioLoader = new AudioLoader(loadedListener);
                            // Stored before execute so a cancel on the progress dialog can reach
                            // the running task.
                            trackInfoTask = audioLoader;
                            audioLoader.execute(item.uri);
                        }
                        else
                        {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else
                    {
                        pendingInfoItem = item;

                        Audio241924TrackInfoListener loadedListener = new Audio241924TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(loadedListener);
                            trackInfoTask = metadataTask;

                            try
                            {
                                String uri = item.uri;
                                // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3" directly.
                                String folder = playlist != null ? playlist.folder : null;

                                String fileName;
                                if (folder == null || "".equals(folder))
                                    fileName = uri;
                                else
                                    fileName = folder + "/" + uri;

                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                metadataTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // An asset that cannot be opened clears the pending lookup and
                                // posts a fallback runnable instead of starting the metadata task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;

                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Audio241924TrackInfoFallback(this, item));
                                }
                            }
                        }
                        else
                        {
                            LocalMetadataTask metadataTask = new LocalMetadataTask(loadedListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // With no pending item the progress dialog is removed and a toast tells why.
                    // The removal is posted, so it runs after this prepare call returns.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Audio241924TrackInfoError(this));
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int index)
    {
        // Item ids carry the row index and group ids carry the action, so onContextItemSelected
        // recovers both from the chosen item. An invalid index or a missing playlist leaves the
        // menu empty.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(GROUP_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // Only the ringtone entry depends on the device having a phone; notification and
                // alarm entries do not.
                if (ringtoneMenuEnabled && isCellularDevice())
                    menu.add(GROUP_RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);

                if (notificationMenuEnabled)
                    menu.add(GROUP_NOTIFICATION_MENU, index, 0, R.string.audio_context_menu_notification_sound);

                if (alarmMenuEnabled)
                    menu.add(GROUP_ALARM_MENU, index, 0, R.string.audio_context_menu_alarm_sound);

                if (shareMenuEnabled)
                    menu.add(GROUP_SHARE_MENU, index, 0, R.string.audio_context_menu_share);

                // Remote files can be kept in the download cache.
                if (item != null && item.isDownloadable() && !item.source.isLive())
                {
                    menu.add(GROUP_SAVE_AND_PLAY, index, 0, R.string.cache_menu_download_and_play);
                    menu.add(GROUP_SAVE_TO_LIBRARY, index, 0, R.string.cache_menu_download);
                    menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.cache_menu_cancel);
                    menu.add(GROUP_STREAM_AND_PLAY, index, 0, R.string.cache_menu_go_to_track);
                    menu.add(GROUP_STREAM, index, 0, R.string.cache_menu_play);
                    menu.add(GROUP_PAUSE, index, 0, R.string.cache_menu_pause);
                    menu.add(GROUP_STOP, index, 0, R.string.cache_menu_stop);
                    menu.add(GROUP_RESET_POSITION, index, 0, R.string.cache_menu_reset);
                    menu.add(GROUP_DELETE_FROM_LIBRARY, index, 0, R.string.cache_menu_delete);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row index set in onCreateTrackMenu; -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        boolean handled = false;
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                default:
                    handled = super.onContextItemSelected(item);
                    break;

                case GROUP_INFO_MENU:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.source.isLive();
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // lookup for this pending item.
                            pendingInfoItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }

                    handled = true;
                    break;

                case GROUP_RINGTONE_MENU:
                    if (ringtoneMenuEnabled)
                    {
                        // Each sound entry first obtains the write-settings grant when needed,
                        // then the storage permission inside setRingtoneWithPermission; the codes
                        // 1, 2 and 3 equal the group constants of these entries.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }

                    handled = true;
                    break;

                case GROUP_NOTIFICATION_MENU:
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }

                    handled = true;
                    break;

                case GROUP_ALARM_MENU:
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }

                    handled = true;
                    break;

                case GROUP_SHARE_MENU:
                    if (shareMenuEnabled)
                    {
                        // Share a description of the item
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem track = playlist.getItem(index);
                            if (track != null)
                            {
                                String desc = describeItem(track);
                                if (desc == null || desc.length() == 0)
                                    desc = getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");

                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                case GROUP_SAVE_TO_LIBRARY:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.source.isLive())
                        {
                            // With the cache service bound the download is requested directly;
                            // otherwise an intent starts the service with the URI and an autoplay
                            // flag. The third requestDownload argument differs from save-and-play
                            // only by being false, as the AUTOPLAY extra does in the intent path.
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(track.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent fallback, and the
                    // entry is still reported as handled.
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                            cacheService.cancelDownload(track.uri);
                    }

                    handled = true;
                    break;

                case GROUP_DELETE_FROM_LIBRARY:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            // Deleting uses the bound service when there is one, and otherwise a
                            // DELETE intent that starts the service with the URI.
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                case GROUP_SAVE_AND_PLAY:
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.source.isLive())
                        {
                            if (cacheService != null)
                            {
                                cacheService.requestDownload(track.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    handled = true;
                    break;

                case GROUP_STREAM_AND_PLAY:
                case GROUP_STREAM:
                    // Both streaming entries play the row exactly as a tap on it would.
                    playTrackAt(index);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case GROUP_RESET_POSITION:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // Only the current track of the service's own playlist is rewound in the
                        // player; any other row only has the cache's stored progress reset to 0.
                        // Without a cache service a non-current row changes nothing.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                        {
                            // Rewind the current track
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);

                            changed = true;
                        }
                        else if (cacheService != null)
                        {
                            // The list redraws only when something changed, so rows can show the
                            // reset progress.
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }

                    handled = true;
                    break;
                }

                case GROUP_PAUSE:
                    if (audioService != null && playlist != null)
                    {
                        // Acts only when the chosen row is the current track of the service's
                        // playlist; other rows are ignored but still reported as handled.
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                case GROUP_STOP:
                    if (audioService != null && playlist != null)
                    {
                        // Same rule as pause: only the current track of the matching playlist is
                        // stopped, through the service's stop action.
                        if (playlist.matches(audioService.getPlaylist()))
                        {
                            if (playlist.isCurrentIndex(index))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    void showTrackInfo(final AudioItem item, final LoadResult result)
    {
        // The pending lookup is cleared at once on the calling thread; the dialog work is posted
        // to the main thread.
        trackInfoTask = null;
        pendingInfoItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed first, so the next lookup creates a new one.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);

                    // An empty result, such as the one shown for a repeated stream URI, gives just
                    // the track title and an empty status block.
                    if (result != null && result != LoadResult.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // Append the stream's current song title, if any
                        String title = result.getDescription();
                        // getDescription is used without a null check, so it must return a string,
                        // empty when there is no song.
                        if (title.length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + title;
                        else
                            trackInfoTitle = item.title;

                        // Any non-zero online value counts as online.
                        boolean onlineListeners = (result.online != 0) ? true : false;

                        trackInfoShoutcast = getString(onlineListeners ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so only the title, status block
                    // and description sections can show after this.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog fills the views instead of leaving
                    // them empty.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Drops the pending lookup: its task and item.
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    // New track info is shown from the top.
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    // Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
    void prepareTrackInfoDialog()
    {
    }

    private boolean hasNewHtml(String newHtml)
    {
        // True only for a non-null URI that differs from lastBadHtml; a null URI counts as not
        // new.
        boolean isNew = false;
        if (newHtml != null && !newHtml.equals(lastBadHtml))
            isNew = true;

        return isNew;
    }

    // True if the cached file for the given URL exists
    private boolean isCacheFilePresent(String url)
    {
        // Requires a bound cache service and a non-empty URL; the check is whether a file exists
        // at the path the service gives for that URL.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Both actions are matched so the filter in onStart and this receiver list the same
            // two results.
            String action = intent.getAction();

            // Neither result needs handling here
            if ("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist, so another
            // playlist's playback never changes this footer.
            boolean controllingThisPlaylist = isPlayingCurrentPlaylist();

            if (controllingThisPlaylist)
            {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);

                    // The state extra is parsed with valueOf, so it must name an
                    // AudioService.PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Preparing shows the new title and the pause button and resets the bar
                        // and time to zero, stopping any blink.
                        case Preparing:
                        {
                            if (audioService != null)
                                setTrackTitle(audioService.getTrackTitle());

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            if (seekBar != null)
                                seekBar.setProgress(0);

                            setCurrentTime("0:00");

                            break;
                        }

                        // Paused starts the time blink; Preparing, Playing and Stopped stop it and
                        // leave the time visible.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                                blinkTimer.start();

                            break;
                        }

                        // Playing refreshes the whole footer, which also restarts the one-second
                        // progress loop.
                        case Playing:
                        {
                            updatePlaybackControls();

                            updatePlayPauseButtons(true);

                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            break;
                        }

                        case Stopped:
                        {
                            if (seekBar == null)
                                seekBar = (SeekBar) findViewById(R.id.seekbar);

                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkTimer != null)
                            {
                                if (currentTimeView != null)
                                {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }

                            // Stopped clears the title unless it already shows no_track, which
                            // stays in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }

                    // The list redraws after every state change so rows can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Positions are applied only when the seek bar is known; onStop nulls it until
                    // updatePlaybackControls looks it up again.
                    if (seekBar != null)
                    {
                        int seekPos = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    }
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String statusTitle = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
                    if (statusTitle == null || statusTitle.length() == 0)
                    {
                        // An empty text shows the no_track placeholder instead of a blank title.
                        statusTitle = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null)
                        {
                            // Don't let the notification text overwrite the error text if the AudioService is stopped
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                                statusTitle = "";
                        }
                    }

                    setTrackTitle(statusTitle);
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action))
                {
                    // Nothing to do when the track changes
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                        setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Each cache change is reconciled with the playlist and shown in the list.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            // The adapter receives the cache session on every broadcast, so it uses the latest
            // connection or null after a disconnect.
            if (adapter != null)
                adapter.setCacheLoader(cacheSession);

            // A new task starts only when none exists or the last one finished; broadcasts
            // arriving while one runs are not queued.
            if (cacheUpdateTask == null || cacheUpdateTask.getStatus() == AsyncTask.Status.FINISHED)
            {
                cacheUpdateTask = new CacheUpdateTask();
                cacheUpdateTask.activity = Audio241924.this;
                cacheUpdateTask.execute();
            }
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder must be a ServiceBinder holding the service. A disconnect clears only
            // cacheSession and the flag; cacheService keeps its last reference.
            cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheSession = cacheService;
            cacheServiceBound = true;

            // Load the cache data for this playlist into the cache service
            cacheService.switchCache("Audio241924_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // The adapter picks up the null session on the next cache broadcast.
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Binding completes here: the footer refreshes, a paused service restarts the time
            // blink, and the two playlists are reconciled. The shuffle and repeat indicators are
            // redrawn from preferences last.
            audioService = (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            updatePlaybackControls();

            // Blink the current time if playback is paused
            if (audioService != null)
            {
                // Blinks for any paused service, before checking whether it holds this playlist.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    if (blinkTimer != null)
                        blinkTimer.start();
            }

            // Give the AudioService this playlist if it has none, or take over the
            // service's copy if it holds the same playlist.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    // A service with no playlist or an empty one gets this playlist with autoplay
                    // off, so binding never starts playback by itself.
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        // Use the service's copy of the playlist if it is the same playlist
                        if (playlist.matches(audioServicePlaylist))
                        {
                            // A service holding the same content wins, and its object replaces the
                            // activity's, so both share one current index and playback state.
                            playlist = audioServicePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }

                // needsPlaybackSync starts track 0 once and is cleared, so later reconnections do
                // not start playback again.
                if (needsPlaybackSync)
                {
                    playTrackAt(0);

                    needsPlaybackSync = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Tint the shuffle indicator to show whether shuffle mode is active
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            // SHUFFLE keeps whatever drawable is set and only tints it with iconColor; SEQUENTIAL
            // and any other mode reset the shuffle icon and use the inactive tint.
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the repeat indicator icon and tint for the given repeat mode
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            // OFF and unknown modes show the plain icon in the inactive tint, ONE_TRACK switches
            // to the repeat-one icon, and ALL_TRACKS shows the plain icon; both active modes end
            // with an iconColor tint.
            switch (mode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    int selectedColor = ThemeUtils.getAttrColor(Audio241924.this, R.attr.colorPrimary);
                    repeatView.setColorFilter(selectedColor);
                    repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // Set the shuffle mode on this playlist and the service's playlist, and save it
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            // Shuffling reorders this playlist at once; switching back to SEQUENTIAL only sets the
            // mode here.
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null)
            audioServicePlaylist = audioService.getPlaylist();

        // The service's playlist gets the same mode, so the next track chosen by the service
        // follows the new setting.
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;

            // Shuffle the service's playlist unless it already has this playlist's order
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServicePlaylist.hasSameItems(playlist)))
                audioServicePlaylist.shuffle();
        }

        // Apply the change to the icon
        updateShuffleIndicator(mode);

        // Save to the preferences so it persists
        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", Context.MODE_PRIVATE);
        // Stored under PLAYLIST_MODE, the key getShuffleMode reads, so the choice also applies to
        // playlists built later.
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Only the footer button passes a message, so menu changes happen without a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so each new message replaces the previous one's text.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Set the repeat mode throughout the app, and show a toast
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service's mode is set through its own setter, while the shuffle mode is set on the
        // service's playlist object.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private boolean playlistExpandable; // True if the playlist is expanded and saved by the playlist manager
    private boolean needsPlaybackSync; // True if the first track should start once the playlist and service are ready
    private boolean retainingConfig; // True if onRetainCustomNonConfigurationInstance() has been called
    private boolean refreshPending; // True if the refresh action should be shown once its menu item exists
    private MenuItem refreshItem; // The refresh button, if there is one
    private boolean needRefresh; // True if this is an Activity that displays a playlist with a refresh button

    // Background color of the music controls, from the toolbar swatch
    private int toolbarColor;

    /**
     * Holds the app name's resource id once looked up in onCreate; describeItem's callers pass it
     * to DeviceInfo.getAppName for the share fallback.
     */
    int appNameResId = Color.WHITE;

    /**
     * Ids for showDialog: 3 is the progress dialog shown while a lookup runs, 2 the dialog showing
     * its result.
     */
    static final int TRACK_INFO_DIALOG_ID = 2;
    static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Request code for the system write-settings screen; it stays apart from the 1–3 codes used
     * for storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids; groups 1, 2 and 3 equal the sound codes passed to
     * setRingtoneWithPermission for the same entries.
     */
    private final static int GROUP_INFO_MENU = 6;
    private final static int GROUP_RINGTONE_MENU = 1;
    private final static int GROUP_NOTIFICATION_MENU = 2;
    private final static int GROUP_ALARM_MENU = 3;
    private final static int GROUP_SHARE_MENU = 4;
    private final static int GROUP_SAVE_AND_PLAY = 11;
    private final static int GROUP_SAVE_TO_LIBRARY = 12;
    private final static int GROUP_CANCEL_DOWNLOAD = 13;
    private final static int GROUP_STREAM_AND_PLAY = 14;
    private final static int GROUP_STREAM = 15;
    private final static int GROUP_PAUSE = 16;
    private final static int GROUP_STOP = 17;
    private final static int GROUP_RESET_POSITION = 18;
    private final static int GROUP_DELETE_FROM_LIBRARY = 19;

    // Task that syncs the cache states with the playlist
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Runs off the main thread over every playlist row. It clears an entry's complete flag unless
     * keepCachedFiles is true and the file exists, queues downloads for QUEUED entries when
     * auto-download is on, sets stale PLAYING or STREAMING rows to STOPPED, and marks the
     * service's current item as STREAMING, PLAYING or PAUSED. It returns whether anything changed,
     * and onPostExecute redraws the list only then.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        Audio241924 activity;

        @Override
        protected Object doInBackground(Object[] parms)
        {
            boolean changed;
            // Reads the activity's fields directly, so the activity field must be set before
            // execute, as the cache receiver does.
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null)
            {
                // Both settings are read once per run, so a change during the loop applies from
                // the next run.
                boolean keepCachedFiles = CacheSettings.isCleanupEnabled();
                boolean downloadRecentMediaFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // With a different playlist in the service an empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int listViewItemCount = playlist.size();
                    changed = false;
                    // isCancelled is checked on every row, so onStop's cancel ends the loop early.
                    for (int whichItem = 0; whichItem < listViewItemCount && !isCancelled(); whichItem++)
                    {
                        AudioItem item = playlist.getItem(whichItem);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Example: a complete entry with keepCachedFiles true and the file
                            // present stays complete; with the file gone, or keepCachedFiles
                            // false, its flag is cleared.
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // Drop the downloaded flag unless cached files are kept and the file still exists
                                if (cacheItem.complete && !(keepCachedFiles && activity.isCacheFilePresent(url)))
                                {
                                    activity.cacheService.setComplete(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry only starts downloading when auto-download is on
                                // and the item is downloadable and not live.
                                if (downloadRecentMediaFiles && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.source.isLive())
                                        activity.cacheService.requestDownload(item.uri, false, false);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's state follows the player: streaming, playing from
                            // a file, or paused; a stopped player leaves it as set above.
                            if (samePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound player only the complete flags are reconciled; playback
                    // states are left alone.
                    int listViewItemCount = playlist.size();
                    changed = false;
                    for (int whichItem = 0; whichItem < listViewItemCount && !isCancelled(); whichItem++)
                    {
                        AudioItem item = playlist.getItem(whichItem);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) && activity.cacheService.getItem(url).complete && !(keepCachedFiles && activity.isCacheFilePresent(url)))
                            {
                                activity.cacheService.setComplete(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else
            {
                if (playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }

                changed = false;
            }

            // The result is boxed because the task is declared with raw types and returns Object.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object resultObject)
        {
            Boolean result = (Boolean) resultObject;

            // A cancelled task never refreshes the list, even if it changed cache states.
            if (!isCancelled() && result)
            {
                // If changes were made, refresh the view.
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private void loadPlaylistFromCache(long maxCacheAgeMilliSecs)
    {
        // The manager loads the JSON file only if it is younger than the given age and answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the second of which starts an expand.
        Intent restoreIntent = new Intent("com.wellatix.lagu.anak.TK.Audio241924.PlaylistManager.action.LOAD", null, this, Audio241924_PlaylistManager.class);
        restoreIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241924_playlist.json");
        restoreIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAgeMilliSecs);
        startService(restoreIntent);
    }

    private void setCurrentTime(String timeText)
    {
        // Looks the view up once and keeps it; the blink timer toggles this same view's
        // visibility.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Takes the track index first and the RingtoneManager type second, the reverse of
     * setRingtoneWithPermission(soundType, index). Callers pass a RingtoneManager constant here,
     * not the 1–3 sound code. Nothing is set when external storage is not mounted, the playlist is
     * missing, the index is invalid or the item is a live stream; each of those cases shows a
     * toast instead.
     */
    private void setRingtoneOfType(int index, int soundType)
    {
        // See if the external storage is mounted
        String storageState = Environment.getExternalStorageState();
        // The storage check comes first, so the no-storage toast wins over playlist and item
        // errors.
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(index))
                    item = playlist.getItem(index);

                if (item != null)
                {
                    // getRingtoneTypeName is called only for the three RingtoneManager types, the
                    // only values it accepts.
                    if (item.source.isLive())
                    {
                        // A live stream cannot be saved as a sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones can only be set on devices with a phone
                        boolean isCellular = isCellularDevice();
                        // Only TYPE_RINGTONE is refused on a device without a phone; notification
                        // and alarm sounds still go through.
                        if (!isCellular && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Get set ringtone service
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item itself travels in the intent, so AudioItem must be
                            // Parcelable or Serializable for putExtra to accept it.
                            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", item);

                            // Pass the playlist's folder so the service can find the file
                            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            // The service receives the RingtoneManager type, not the 1–3 sound
                            // code.
                            intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int soundType)
    {
        String typeName;
        // Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM; any other value throws
        // IllegalArgumentException.
        switch (soundType)
        {
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
        }

        return typeName;
    }

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Starting tints for the controls; applyToolbarTheme replaces both, and the indicators use
     * inactiveColor for their off state.
     */
    private int iconColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    // Footer controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Set whenever bindService is called for playback and cleared only in onStop, so it also
     * covers the bind made by playTrackAt.
     */
    private boolean bindRequested;

    /**
     * Flags gating the context menu entries and the toolbar share action; no method here changes
     * them after construction.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Set from the binder in playbackConnection and nulled in onDestroy; every use checks it for
     * null because the connection arrives after onStart.
     */
    private AudioService audioService;
    private Playlist playlist;

    private AudioCacheService cacheService;

    // Whether the current time is shown on the next blink
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    // The track info dialog's content view
    private View trackInfoView;

    /**
     * Each tick flips the current time between visible and invisible; callers that stop it force
     * the time visible because a stop can leave it hidden.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms while the service is playing, so the loop ends once playback
     * stops and is restarted by updatePlaybackControls.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPos = audioService.getPosition();
                    // A position of -1 shows 0:00 in the time label.
                    if (currentPos != -1)
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormatter.format(currentPos));
                    }
                    else
                    {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    // Checked after the update, so the last tick before a pause still shows the
                    // final position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Track info dialog state, saved and restored across recreation; showingTrackInfo is true
     * while the result dialog is up.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose lookup is pending; onCreate also counts a restored pending item as the info
     * dialog being shown.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml; a stream URI equal to it shows an empty result without a network
     * read.
     */
    volatile String lastBadHtml;
    /**
     * The last title text set, saved across recreation and compared with no_track by the service
     * receiver.
     */
    private String statusText;
}
