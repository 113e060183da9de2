/*
 * Plays a list of audio tracks through a bound playback service and keeps the screen's controls,
 * seek bar and track title in step with that service through its broadcasts. The playlist is built
 * directly from resource arrays, or loaded, expanded and saved by a separate playlist manager
 * service that reports back by broadcast. A second bound service keeps downloaded copies of
 * tracks, and a background task reconciles each track's cached state with what the player is
 * doing. Per-track context menus can set a track as ringtone, notification or alarm sound once
 * write-settings and storage permissions are granted, share it, show its metadata in a dialog, or
 * control its download. Services are bound and receivers registered in onStart and released in
 * onStop, while the shuffle and repeat modes persist in shared preferences across both.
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

/**
 * Audio feature - plays a playlist of tracks and shows track information.
 */
public class Audio241918 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.AudioItemClickListener,
        AudioListAdapter.TrackMenuListener {

    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentHelper parentRef = new AndromoActivity.ParentHelper();

    /**
     * Lowercasing the literal always yields "audio", so the result is always "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio241918_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentRef.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Lays out the screen from audio_main; the controls stub, buttons and recycler that
        // onCreate looks up all come from this layout.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Holds -1 until onCreate asks DeviceInfo for the app name resource; both share paths use it
     * to name the app when a track yields no text of its own.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex this carries a set-as-sound request across a system prompt:
     * mode 1 is ringtone, 2 notification and 3 alarm, and -1 means nothing is pending. Every path
     * that finishes or abandons the request sets both fields back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The activity's own playlist, null until one is built. It is built from resources in
     * onCreate, replaced by the playlist manager's copy on load or expand, or replaced by the
     * service's instance when the two match on connection.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the text last given to setTrackTitle, even when the title view is missing, so it can
     * be saved in the instance state and compared against the no_track string.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * At most one refresh runs at a time: the cache receiver starts a new task only when this is
     * null or finished, and onStop cancels it and clears the field.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Refers to the same object as cacheService while the cache service is bound and is null after
     * it disconnects; the cache receiver hands it to the list adapter.
     */
    private CacheLoader cacheLoader;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed from the menu; both spinner helpers check it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start asked for before the menu existed, so onCreateOptionsMenu can replay
     * it; it is saved and restored across recreation.
     */
    private boolean refreshSpinnerPending;
    /**
     * Decides whether the refresh item stays in the options menu; it is set whenever the playlist
     * can be expanded from resources.
     */
    private boolean needRefreshAction;

    /**
     * A single Toast is kept so each new message replaces the text of the one already showing
     * instead of stacking another.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * ARGB white with alpha 0xdf, used until applyThemeColors derives the real colours; the active
     * colour tints the controls and an enabled mode, the inactive one a mode that is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * True only between onServiceConnected and a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before any connection arrives, so onStart does not
     * bind twice and onStop still unbinds a binding that has not connected yet.
     */
    private boolean serviceBindRequested = false;

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * Plays the same role as serviceBindRequested for the cache service, so onStop unbinds it even
     * before it connects.
     */
    private boolean cacheServiceBindRequested = false;

    /**
     * All five flags gate menu entries and are true here; each set-as-sound and share branch in
     * onContextItemSelected checks its flag again when the item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * True when Playlist.isExpandable accepts the track resources; the playlist then comes from
     * the playlist manager, is reloaded or re-expanded in onRestart and saved in onStop. It is
     * saved and restored with the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once the service connects or the list is refreshed;
     * onCreate sets it false and both consumers clear it after use.
     */
    private boolean progressStartPending;
    /**
     * Set when the platform asks to retain a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Holds -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;

    /**
     * Found lazily by id and cached; a lookup that finds nothing leaves the field null, so the
     * next call tries again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Broadcast Receivers
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each receiver field is null while unregistered: onStart creates and registers one only when
     * its field is null, and onStop unregisters it and sets the field back to null, so none is
     * registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    /**
     * Both pending values are stored before the dialog because the answer comes back later through
     * onActivityResult. OK opens the system screen that grants this app write-settings access;
     * Cancel, any other button or dismissing the dialog clears both values.
     */
    private void requestWriteSettingsPermission(int mode, int position) {
        permissionRequestCode = mode;
        pendingTrackIndex = position;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme names this application so the settings
                                // screen opens on its own entry.
                                intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
                                // Request code 50 is the one onActivityResult looks for to resume
                                // the pending request.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * If storage permission is missing, it either explains first, when the platform says a
     * rationale should be shown, or asks at once; either way onRequestPermissionsResult finishes
     * the job with the stored values. If the permission is already held, the sound is set
     * immediately and the pending values are cleared.
     */
    private void setAsSoundWithPermission(int mode, int position) {
        permissionRequestCode = mode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the mode itself, so
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio241918.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale is needed, so the system prompt is shown directly, again with the
                // mode as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        mode);
            }
        } else {
            // permission was granted in the past, or we are below Api 23
            switch (mode) {
                // Modes and ringtone types are numbered differently: mode 3 maps to TYPE_ALARM,
                // whose value is 4. Any other mode sets nothing but still clears the pending
                // values below.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared so a later settings result cannot replay a request that has already been
            // carried out.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /*
     * Respond to request for permission to write to the shared music collection.
     * This permission is required in order to support saving as a ringtone,
     * notification sound or alarm tone.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The request code is the mode (1, 2 or 3) that was handed to requestPermissions.
        // pendingTrackIndex carries the track position stored before the prompt. Each mode
        // converts to its ringtone type as in setAsSoundWithPermission, and a denied or empty
        // result sets nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Codes other than the three modes belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, including codes handed to the superclass.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. With access granted and both pending values still
        // set, the request restarts in setAsSoundWithPermission, which then checks storage
        // permission; without access the request is dropped. The superclass still sees every
        // result, whatever the code.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves OK and Cancel, so it must switch on the button value;
     * dismissing the dialog with back or an outside touch reaches only the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the text for sharing a track. For example, title "Song", artist "Ann", year "1999"
     * and no album give "Song (Ann, 1999)", and a remote track then gets a space and its uri.
     * Without a title the uri alone is used; with neither, an empty string is returned so the
     * callers fall back to the app name.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        String title = null;
        boolean haveTitle = ((item != null)
                             && ((title = item.title) != null)
                             && (title.length() > 0));
        if (haveTitle) {
            String artist = item.artist;
            boolean haveArtist = (artist != null) && (artist.length() > 0);

            String album = item.album;
            boolean haveAlbum = (album != null) && (album.length() > 0);

            String year = item.year;
            boolean haveYear = (year != null) && (year.length() > 0);

            String info = "";
            // Artist, album and year join with ", " inside parentheses in that order, skipping
            // absent ones; for example title "Song" with only album "Hits" gives "Song (Hits)".
            // With none of the three the title stands alone.
            if (haveArtist || haveAlbum || haveYear) {
                info += title;
                info += " (";
                if (haveArtist) {
                    info += artist;

                    if (haveAlbum) {
                        info += ", " + album;
                    }

                    if (haveYear) {
                        info += ", " + year;
                    }
                } else if (haveAlbum) {
                    info += album;

                    if (haveYear) {
                        info += ", " + year;
                    }
                } else if (haveYear) {
                    info += year;
                }
                info += ")";
            } else {
                info = title;
            }

            // A remote track also carries its uri after a space; info is never empty at this point
            // because the title is non-empty.
            if (item.isRemote()) {
                if (info.length() > 0) {
                    info += " ";
                }
                info += item.uri;
            }

            message = info;
        } else {
            // Without a title the uri alone is used; a null item, or one with neither title nor
            // uri, leaves the message empty.
            String uri;
            boolean haveUri = ((item != null)
                               && ((uri = item.uri) != null)
                               && (uri.length() > 0));
            if (haveUri) {
                message = item.uri;
            }
        }

        // Non-empty text is wrapped in the listening_to format string; empty text stays empty so
        // callers can detect it and fall back to the app name.
        return (message.length() == 0) ? "" : getString(R.string.listening_to, message);
    }

    private void setTrackTitle(String title) {
        // statusText is set before the view lookup so it stays current even when the title view is
        // not in the layout yet.
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible when both exist. Pause shows only when the
        // caller reports playing and the service's playlist matches this one; for example, while
        // the service plays another screen's playlist, the play button stays visible here.
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Selects the track in our playlist, then asks the service to play it, passing the index in
     * the TRACK_INDEX extra. Nothing plays when the adapter has no item at that index or the
     * service has not connected yet. It needs recyclerView, which onCreate sets.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // try to get a reference to the underlying data item - should point
        // to the new current track
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }

        if (item != null) {
            // Now play it
            if (audioService != null) {
                // set the playlist on the service, then start playback
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio241918.this, audioService.getClass());
                intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar reload the title from the
                // service, because it only sets the title when this field is null.
                trackTitleView = null;
                // Not yet bound: bind with the same intent, and onServiceConnected refreshes the
                // seek bar on arrival; if already bound, refresh now.
                if (!serviceBound) {
                    // bind to the service
                    serviceBindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }


    /**
     * The seek bar is found again on each call because onStop drops it. It is enabled only while
     * the service plays this playlist; its maximum is then the track duration, its progress the
     * current position, and both time labels follow. A position or duration of -1 shows "0:00".
     * While playing, progressUpdater is scheduled to tick every second.
     */
    private void updateSeekBar() {

        // Get the seekbar and set the selected track's duration
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when no title view is cached, for
                    // example right after playTrackAt cleared it.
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
                        // Update progress indicator
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // No track loaded yet: the bar is reset to the start but stays enabled.
                    seekBar.setProgress(0);
                }

                // Jump to selected location on user's drag action
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    // A user drag seeks only when this playlist is the one playing, but the
                    // current time label follows the thumb either way; progress changes made by
                    // code are ignored.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disabled when there is no service yet or it is playing some other playlist.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * isPlayingCurrentPlaylist
     *
     * @return  true if current player is playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Uses Playlist.matches rather than identity, so a separate copy of the same playlist
        // still counts; false when either the service or our playlist is missing.
        boolean playingCurrentPlaylist = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            playingCurrentPlaylist = playlist.matches(currentPlaylist);
        }
        return playingCurrentPlaylist;
    }

    private void setTotalTimeText(String text) {
        // Like the other labels, the view is looked up once and cached; when it is missing the
        // call does nothing.
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The blink runnable flips this flag on each run, so while paused the current time alternates
     * between visible and invisible; every place that stops the blink makes the label visible
     * again.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (Audio241918.this.currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private SeekBar seekBar;

    /**
     * Created with the activity on the main thread, so runnables posted to it from the track info
     * lookups run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the bar and the current time once a second. It reposts itself only while the
     * service is still playing, so the loop ends on pause or stop and is started again by
     * updateSeekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // based on how far we are through the current
                    // song, update the play indicator
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Connection to the playback service, used to reflect its playback state.
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is reached through the binder. Its state is mirrored first, then the
            // playlists are reconciled: a non-empty matching playlist held by the service replaces
            // ours so both share one instance, an empty or missing one is seeded with ours, and a
            // non-empty playlist that does not match is left alone.
            audioService = (AudioService)((ServiceBinder)binder).service.get();
            serviceBound = true;

            // Reflect player state.
            updateSeekBar();
            // A service that is already paused makes the time label blink straight away.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist service_playlist = audioService.getPlaylist();
                if ((service_playlist != null) && (service_playlist.size() != 0)) {
                    if (playlist.matches(service_playlist)) {
                        // Use the service's instance of the matching playlist.
                        playlist = service_playlist;

                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        // The list is pointed at the shared instance so its rows reflect the
                        // service's current track.
                        if (adapter != null) {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    // Seed the service with our playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A start requested before the connection is carried out now, from the first
                // track.
                if (progressStartPending) {
                    playTrackAt(0);

                    progressStartPending = false;
                }
            }

            // The icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService field keeps its reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache file name is set as soon as the service connects; a disconnect also drops
            // cacheLoader.
            cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheLoader = cacheService;
            cacheServiceBound = true;
            // Selects the cache file named after this activity.
            cacheService.switchCache("Audio241918_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Receives playback state changes broadcast by the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is playing this playlist, so playback
            // started from other screens does not change these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold the name of a PlaybackState constant; valueOf
                    // throws on any other string and on null.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // A new track is loading: show its title and the pause button, stop the
                        // blink and zero the position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTrackTitle());
                            }

                            updatePlayPauseButtons(true);

                            // reset the timer display
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The bar is looked up again because onStop sets the field to null.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            // stop and reset the blinking timer display
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // clear the now playing text view unless it shows "no track"
                            if (statusText != null) {
                                if (!statusText.equals(
                                        getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // Playing: updateSeekBar restarts the once-a-second updates, and the blink
                        // stops with the label visible.
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);

                            // reset the timer display
                            if ((blinkTimer != null) && (currentTimeView != null)) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused: show play and make the time label blink until a later state
                        // stops it.
                        case Paused:
                            updatePlayPauseButtons(false);

                            // make the timer display blink
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // The list is redrawn after every state change so its rows reflect the new
                    // playback state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int seekPosition = intent.getIntExtra(
                                "com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra(
                            "com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
                    // For example, while stopped with the title showing a track name, incoming
                    // text is replaced by an empty string; null or empty text always shows the
                    // no_track text.
                    if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                        // while stopped, keep the display empty unless it shows "no track"
                        if ((audioService != null)
                                && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                                && (statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action)) {
                    // An error message, when present, replaces the title line; an ERROR broadcast
                    // without one changes nothing.
                    String errorMessage = intent.getStringExtra(
                            "com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // share this with the user via Now Playing text
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Respond to completion state notifications broadcast by the Set Ringtone Service.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache change is reconciled with the playlist and shown in the list.
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheLoader(cacheLoader);
            }
            // A broadcast that arrives while a task is still running starts nothing new; the
            // running task finishes with the state it reads.
            if ((cacheTask == null) || (cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheRefreshTask();
                cacheTask.activity = Audio241918.this;
                cacheTask.execute();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String statusString;

            String action = intent.getAction();
            if ("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // Computed before the field is replaced, so it compares the service's playlist
                // with the old one: true when the service holds none or a matching one, meaning
                // the service should follow the new copy.
                boolean playlistUpdatingPlayer = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(playlist));

                // The user's stored modes are read first and written onto the loaded playlist,
                // replacing whatever modes it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio241918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A null loaded playlist leaves the screen and the service as they were.
                    playlist = loadedPlaylist;

                    // Store settings that have not been applied to this playlist yet.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Called after the field is replaced, so inside it the playlist field already
                    // refers to the new copy.
                    updatePlaylistFromManager(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // save a copy to local storage.
                    savePlaylist();

                    // The service is handed the playlist again here because
                    // updatePlaylistFromManager returns early, handing nothing over, when the
                    // service's playlist does not match.
                    if (playlistUpdatingPlayer) {
                        // keep the service in sync with our new copy
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // The controls are re-synced, and a paused matching playlist starts blinking
                    // again.
                    updateSeekBar();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved copy could be loaded, so the playlist is rebuilt from resources;
                // expandPlaylist also starts the spinner.
                expandPlaylist();
            } else if ("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Handled like PLAYLIST_LOADED, except nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding, and the seek bar and
                // blink are not refreshed.
                boolean playlistUpdatingPlayer = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                            || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio241918_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Store settings that have not been applied to this playlist yet.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updatePlaylistFromManager(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistUpdatingPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                stopRefreshSpinner();
            } else if ("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING has an
                // effect, which is to stop the spinner.
                statusString = intent.getStringExtra(
                        "com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // at least shut off the spinner
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hand a newly loaded playlist to the service, keeping the current track
    // selected when the service was already playing a matching playlist.
    private void updatePlaylistFromManager(Playlist newPlaylist) {
        // When the service holds no playlist, the new one is simply handed over with startIndex
        // reset.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Callers assign the playlist field before calling, so this compares the service's
                // playlist with the new copy itself. Only when they are different objects is the
                // current track carried over, and a non-matching service playlist makes the method
                // return without handing anything to the service.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when the item there is still the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by uri. For example, a current item now at
                    // position 5 of the new list gives index 5; an item not found gives -1, which
                    // isValidIndex rejects.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || !AudioItem.isSame(servicePlaylist.getItem(index),
                                                       audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service held one.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // get the repeat mode, preferring the stored preference, then the playlist,
    // then the service, or as a fail-safe, OFF.
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        // The mode is stored by enum name under REPEAT_MODE, defaulting to the name of OFF; a
        // stored string that is not a RepeatMode constant makes valueOf throw
        // IllegalArgumentException.
        final SharedPreferences prefs = getSharedPreferences(
                CACHE_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    // get the shuffle mode, preferring the stored preference, then the playlist,
    // then the service, or as a fail-safe, SEQUENTIAL.
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        // Stored by enum name under PLAYLIST_MODE, defaulting to SEQUENTIAL; a string that is not
        // a ShuffleMode constant makes valueOf throw IllegalArgumentException.
        final SharedPreferences prefs = getSharedPreferences(
                CACHE_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode
                    .valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the shared Toast is created with empty text on first
        // use and reused after that.
        if ((message != null) && (message.length() > 0)) {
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
     * applyThemeColors
     * UI is ready - color the audio controls.
     *
     * @param color Color to apply, or -1 to look one up.
     */
    private void applyThemeColors(int color) {
        // With -1 the active colour becomes the primary text colour of the toolbar theme; when the
        // theme attribute resolves to 0, the previous active colour is kept.
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, toolbarThemeId));
            }
        } else {
            activeColor = color;
        }

        // inactive color is based on active color
        inactiveColor = activeColor;
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                inactiveColor = ThemeUtils.getStyleColorOr(
                        ThemeUtils.getThemeById(this, toolbarThemeId),
                        activeColor);
            }
        }

        // Play, pause, title, both times, previous and next take the active colour; shuffle and
        // repeat start with the inactive one.
        final ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(activeColor);
        }
        final ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode icons are then re-tinted from the stored modes, so an enabled mode ends up in
        // the active colour.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
        final TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(activeColor);
        }
    }

    // type: 1 = ringtone, 2 = notification sound, 4 = alarm sound
    private String getTypeName(int type) {
        String typeString;
        // Any other value throws IllegalArgumentException, so callers must pass a RingtoneManager
        // type, not a menu mode such as 3.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony; only a device that reports
        // PHONE_TYPE_NONE returns false, which hides the ringtone menu entry and blocks setting a
        // ringtone.
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings;
        // Below API level 23 there is no runtime check for this access, so it is treated as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Requires mounted external storage, a valid index, a non-live source and, for a ringtone, a
     * device with telephony; each failure shows a long toast, naming the sound type where it fits.
     * On success SetRingtoneService is started with the item, the playlist folder and the type,
     * and does the actual work.
     */
    private void setAsRingtone(int position, int type) {
        String storageState = Environment.getExternalStorageState();
        boolean mediaIsReady = Environment.MEDIA_MOUNTED.equals(storageState);
        if (mediaIsReady) {
            AudioItem trackData = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    trackData = playlist.getItem(position);
                }

                if (trackData != null) {
                    if (trackData.source.isLive()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                          getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service; the selected type is passed within the intent.
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM",
                                        trackData);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE",
                                        type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message =
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        // Group ids carry the action and item ids carry the track position, which
        // onContextItemSelected reads back: 6 is track info, 1 to 4 ringtone, notification, alarm
        // and share, and 11 to 19 the download-cache actions. An invalid position adds nothing at
        // all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise a generic header is
                // shown.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, as reported by hasTelephony.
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
            if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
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
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service first and uses its current index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist; otherwise
                // they just move our own selection and redraw the list, and without a playlist a
                // toast says so.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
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
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode, with a
                // toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio241918_activity_title);

        // The music controls are inflated from their own layout into the stub; the stub is hidden
        // when inflation returns nothing.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view with the id it has in its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Clicks on all six controls go to onClick; a control missing from the layout is skipped.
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

        // recyclerView must be set here because playTrackAt, the receivers and the cache task all
        // read its adapter.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = DeviceInfo.getAppNameResId(this);
        }

        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // After recreation the track info state returns: a saved pending item means a lookup
            // was in flight, and either that or a showing dialog makes track info pending.
            boolean wasShowingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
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
            // Spinner, refresh-action and expandable flags are restored too, so the options menu
            // can be rebuilt as it was.
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        progressStartPending = false;
        // When the playlist manager is idle, expandable resources are loaded through it; otherwise
        // the playlist is built here from the four resource arrays and shown at once.
        if (!Audio241918_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio241918_track_types,
                    R.array.Audio241918_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // reload a saved playlist up to a day old, unless track info is being restored
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Fixed resources need no manager: the expander builds the playlist synchronously
                // with automatic expansion and the stored modes.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = "Audio241918/playlist_722780_613285_241918";
                Playlist.PlaylistExpander resourceBuilder = builder.withTracks(this,
                        R.array.Audio241918_track_files,
                        R.array.Audio241918_track_titles,
                        R.array.Audio241918_track_descriptions,
                        R.array.Audio241918_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is loading or expanding, expandability is recomputed only on a
            // fresh start; after recreation the restored flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio241918_track_types, R.array.Audio241918_track_files);
            }
            // A running expansion shows the spinner, or queues it until the menu exists.
            if (Audio241918_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // The controls take colours from the toolbar theme now; onToolbarSwatchReady may recolour
        // them later.
        applyThemeColors(-1);
    }

    /**
     * Track info dialog state. trackInfoView is inflated by onCreateDialog for dialog 2, and the
     * text fields are saved in onSaveInstanceState and restored in onCreate.
     */
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, or null; it is set before showDialog(3), whose
     * preparation starts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup, kept so cancelling the wait dialog or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live track's uri to decide whether to fetch; volatile makes a write from one
     * thread visible to others.
     */
    volatile String lastBadHtml;

    // Dialog ids: 2 = track info, 3 = waiting for track info
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Both ways of closing the info dialog clear showingTrackInfo, so onPrepareDialog and
            // a recreated activity no longer treat it as showing.
            case 2:
                //  Inflate and set the layout for the dialog
                //  Pass null as the parent view because we are constructing a dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Cancelling the wait dialog stops a running lookup, allowing interruption, and
                // clears it; removeDialog drops the dialog so the next showDialog(3) builds and
                // prepares it again.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    // user cancelled out of the progress dialog.
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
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

    private boolean isDifferentFromLastHtml(String html) {
        // A null uri returns false, so a live item without a uri shows its basic info without a
        // fetch.
        return (html != null) && !html.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            } else {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional section, here artist and then album, year, stream info and
                // description, shows its heading, divider and text only when the value is
                // non-empty, and hides all three otherwise.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Starts the lookup for the pending item: a live source fetches stream metadata with
            // AudioLoader, an asset is read through an AssetFileDescriptor, and anything else is
            // read by uri with LocalMetadataTask. Each task reports back through its listener.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                if (item.source.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        // Fetch the Shoutcast metadata in an asynctask.
                        pendingTrackInfoItem = item;
                        TrackPlaylistListener resultListener = new TrackPlaylistListener(this, item);

                        AudioLoader loader = new AudioLoader(resultListener);
                        trackInfoTask = loader;
                        loader.execute(new String[] { item.uri });
                    } else {
                        // Known bad url: show the basic info without fetching.
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback metadataListener = new TrackInfoCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(metadataListener);

                        trackInfoTask = assetMetadataTask;
                        try {
                            AssetFileDescriptor afd;
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Assets sit under the playlist's folder when it has one; for example
                            // folder "songs" and uri "a.mp3" open "songs/a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            afd = getAssets().openFd(uri);
                            assetMetadataTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();

                            // When the asset cannot be opened, the lookup is cleared and the basic
                            // info without metadata is posted to the UI thread.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                // show the basic info that needs no metadata
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        LocalMetadataTask streamInfoTask = new LocalMetadataTask(metadataListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    // Nothing to fetch; dismiss the wait dialog from the UI thread and say so.
                    handler.post(new TrackInfoErrorToast(this));
                }
            }
        }
    }

    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Lookup state is cleared at once; the dialog work is posted to the handler so it runs on
        // the UI thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog goes first, then the fields are filled and the scroll reset
                    // before dialog 2 opens, which runs onPrepareDialog.
                    removeDialog(3);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // Ends the pending lookup, as showTrackInfo does first; called by the track info helpers.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // The new dialog opens at the top; called by the track info helpers.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing to prepare: onPrepareDialog fills the dialog when showDialog(2) runs.
    void prepareTrackInfoDialog() {
    }

    private void setTrackInfo(AudioItem item, LoadResult loadResult) {
        // A null result or the empty result shows just the title and no stream info; the
        // comparison with LoadResult.empty() is by reference.
        if ((loadResult == null) || (loadResult == LoadResult.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            // Otherwise a non-empty description follows the title after a blank line, and the
            // stream info is five lines: online or offline, current and unique listeners, peak,
            // maximum and bitrate.
            String newline = System.getProperty("line.separator");

            if (loadResult.getDescription().length() > 0) {
                trackInfoTitle = item.title + newline + newline + loadResult.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            // build and set the shoutcast info text
            trackInfoShoutcast =
            ((loadResult.online != 0) ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline))
                + newline
                + (getString(
                R.string.metadata_current_listeners,
                loadResult.currentListeners,
                loadResult.uniqueListeners))
                + newline
                + getString(
                R.string.metadata_peak_listeners,
                loadResult.peakListeners)
                + newline
                + getString(
                R.string.metadata_max_listeners,
                loadResult.maxListeners)
                + newline
                + getString(
                R.string.metadata_bitrate,
                loadResult.bitrate);
        }

        // Artist, album and year are always cleared here; the description comes from the item
        // itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled;

        // Item ids hold the track index set in onCreateTrackMenu. An id of -1 and any
        // unknown group are left to the superclass; every handled group reports true.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm first check write-settings access; without it
                // the user is sent to grant it and the request resumes in onActivityResult.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        // The share text comes from describeTrack and falls back to the app name
                        // when empty; a missing item or playlist shows an error toast and shares
                        // nothing.
                        Intent intent = null;
                        if (playlist != null) {
                            final AudioItem trackData = playlist.getItem(trackIndex);
                            if (trackData != null) {
                                String text = describeTrack(trackData);

                                // If the description is empty, at least share our play message
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            DeviceInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Only the pending item is stored here; preparing dialog 3 in onPrepareDialog
                    // starts the lookup.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            item.source.isLive();
                            // Show the progress dialog, then get track information on
                            // another thread.
                            pendingTrackInfoItem = item;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                            // A bound cache service is asked directly; otherwise the service is
                            // started with a DOWNLOAD intent carrying the uri and the autoplay
                            // flag, true here.
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, true);
                            } else {
                                // start the service and tell it the file to download,
                                // then activate playback once it is downloaded and ready.
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", item.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        // Same as download-and-play, with autoplay off.
                        if ((item != null) && item.isDownloadable() && !item.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(item.uri, false, false);
                            } else {
                                // start the service and tell it the file to download
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", item.uri);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;

                case 14:
                    // Go-to-track and play both start the chosen track through playTrackAt.
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause acts only when the row is the current track of a service playlist that
                    // matches ours.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist())
                            && (playlist.isCurrentIndex(trackIndex));
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null,
                                    Audio241918.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop follows the same rule as pause.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist())
                            && (playlist.isCurrentIndex(trackIndex));
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    Audio241918.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // The current track is rewound to 0 and, with a bound cache, its cached
                    // progress zeroed; any other track only gets its cached progress zeroed, which
                    // needs the cache. The list redraws whenever something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack =
                                playlist.matches(audioService.getPlaylist())
                                && (playlist.isCurrentIndex(trackIndex));
                        boolean updatedView = false;
                        if (isCurrentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updatedView = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updatedView = true;
                        }

                        if (updatedView) {
                            // refresh the list entry whose data was changed
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            // Deletion goes to the bound service, or to a started one through a
                            // DELETE intent carrying the uri.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return the superclass's answer directly without setting
                    // handled.
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * The file the playlist manager loads from and saves to; the preferences name below holds the
     * stored shuffle and repeat modes.
     */
    private static final String PLAYLIST_FILENAME =
            "Audio241918_playlist.json";
    private static final String CACHE_SHARED_PREFS_NAME =
            "com.wellatix.lagu.anak.TK.AudioActivity";

    /**
     * Asks the playlist manager to load the saved playlist no older than maxAgeMillis; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.action.LOAD",
                null, this, Audio241918_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The empty playlist is set on the manager before the service is started, so it is in
        // place when the EXPAND request is handled; the resource ids, the file name and a
        // save-after-expanding flag travel in the intent. The result arrives as PLAYLIST_EXPANDED
        // or ERROR.
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio241918_PlaylistManager.class);

        // Set up the playlist, then register it with the PlaylistManager
        // so that it can populate it from the resources.
        Playlist.PlaylistExpander builder
                = new Playlist.PlaylistExpander(this);
        builder.cacheKey = "Audio241918/playlist_722780_613285_241918";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio241918_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio241918_track_files);
        intent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio241918_track_titles);
        intent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio241918_track_descriptions);
        intent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio241918_track_types);
        intent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra(
                "com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // get our service started
        startService(intent);
        startRefreshSpinner();
    }

    private void refreshList() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as context and as both
            // listeners; later calls only swap in the current playlist.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio241918));
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // These are the activity's own preferences, where savePlaylistState keeps listIndex,
            // not the shared mode preferences.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // Set the scroll position saved from our last onPause()
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending start plays the first track when the service is stopped, or paused on a
            // different playlist; the flag is cleared either way once checked.
            if (progressStartPending
                    && (playlist != null)
                    && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
                progressStartPending = false;
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar; the refresh item stays only when the playlist can be
        // refreshed, and a spinner queued earlier starts now that the item exists.
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // This superclass overload also takes the inflater and a boolean.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Respond to the user's selection of an option from the Options menu.
     *
     * @param item The selected menu item.
     * @return boolean - false to allow normal menu processing to proceed,
     *         true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                // With a track loaded in the service, the text comes from its title unless that is
                // empty or the no_track text, and a remote track adds a space and its uri; for
                // example title "Song" gives the listening_to text for "Song" followed by the uri.
                String text = "";
                if ((audioService != null)
                        && (audioService.hasTrack())
                ) {
                    String currentTitle = audioService.getTrackTitle();
                    boolean currentStatusAvailable = (currentTitle != null
                            && (currentTitle.length() > 0)
                            && !currentTitle.equals(
                                getString(R.string.no_track)));
                    if (currentStatusAvailable) {
                        text = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if ((track != null) && track.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += track.uri;
                    }
                }
                // if no playing track, share the selected track:
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeTrack(playlist.getCurrentItem());
                }

                // If there is nothing to describe, at least share our play message
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                            DeviceInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and play state are saved before the playlist is rebuilt.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle items leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audio241918.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // This always just reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        // Handled items return true without asking the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    // adjust the view on the Shuffle indicator to reflect the current mode,
    // and store the new mode into the playlist and service.
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            // Our copy is reshuffled every time SHUFFLE is chosen.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle the service's copy if it doesn't hold the same tracks as ours.
                if (playlist != null) {
                    if (!servicePlaylist.hasSameItems(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // The mode is stored by enum name and commit writes it synchronously, so getShuffleMode
        // sees the new value at once.
        SharedPreferences prefs = getSharedPreferences(
                CACHE_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            // SEQUENTIAL, and any unlisted mode, restores the shuffle drawable in the inactive
            // colour; SHUFFLE only re-tints the current drawable with the active colour.
            switch (mode) {
                default:
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // adjust the view on the repeat indicator to reflect the current repeat mode,
    // and store the new mode into the playlist and service.
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // Unlike shuffle, the service is told directly, while our playlist only gets its field
        // set.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Stored under REPEAT_MODE, which getRepeatMode reads before anything else.
        SharedPreferences prefs = getSharedPreferences(
                CACHE_SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the plain repeat
            // drawable and differ only by colour, active for ALL_TRACKS and inactive for OFF.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case OFF:
                    repeatView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu items matching the stored shuffle and repeat modes
        // are checked; an unlisted repeat mode checks Off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();

                MenuItem checkItem = shuffleMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL)
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                   checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                MenuItem checkItem;
                switch (repeatMode) {
                    case OFF:
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;

                    case ONE_TRACK:
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_single);
                        break;

                    case ALL_TRACKS:
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_all);
                        break;

                    default:
                        checkItem = repeatMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Persist the list scroll position and the playlist's play state.
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Save the *first fully-visible* index, not the first display index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // An empty list, or one with no fully visible row, yields NO_POSITION, which is stored
            // as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    // playerState and currentTrack are stored only when a playlist exists, and
                    // playbackState must be set for name() to be called.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * True while the track info dialog is meant to show; restored in onCreate and read by
     * onPrepareDialog.
     */
    boolean showingTrackInfo;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save track info state to restore dialog state on rotation changes.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate restores 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Restored under the same keys in onCreate.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cache the first completely visible list item index.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int themeColor) {

        // Apply media controls background color
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout mediaContainer =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (mediaContainer != null) {
                mediaContainer.setBackgroundColor(toolbarColor);
            }
        }
        // Color the controls based on the swatch.
        applyThemeColors(themeColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are refreshed: an EXPANDED status rebuilds from resources,
        // SAVED reloads a copy up to a day old, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio241918_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // reload a saved playlist up to a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again each time the screen starts.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and PLAYER_TYPE extra
        // travel with the binding intent.
        if (!serviceBound && !serviceBindRequested) {
            // bind a connection to the service, used to follow its playback state.
            serviceBindRequested = true;

            Intent intent =
                    new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null,
                            Audio241918.this, AudioService.class);
            intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound unless already connected; onStop resets both of its flags.
        if (!cacheServiceBound) {
            cacheServiceBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //Set up receiver for broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
            filter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Receive set-Ringtone status change events.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Receive Playlist Manager's status broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Receive the download cache's changes.
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
            // STATUS_CHANGE plus six suffixed actions, seven in all, each handled the same way by
            // AudioCacheServiceReceiver.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
                filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheServiceReceiver, filter);
        }

        // Sync UI to player state.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Store current playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio241918_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running cache refresh is cancelled; its loop checks isCancelled on each track, and
        // onPostExecute skips a cancelled result.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the media playback service.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound || cacheServiceBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBindRequested = false;
        }

        // Unregister receivers when we aren't visible.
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
        if (cacheServiceReceiver != null) {
            unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Release the views for re-acquiring on return from stopped state
        trackTitleView = null;
        seekBar = null;

        // The spinner collapses and the blink stops with the time label left visible.
        stopRefreshSpinner();
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startRefreshSpinner() {
        // With the menu built, the refresh item's action view is expanded; without it the request
        // is remembered and replayed by onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    private void stopRefreshSpinner() {
        // Collapsing needs the menu item; the pending flag is cleared either way.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    private void savePlaylist() {
        // Tell the playlist manager to save the playlist out.
        Intent intent = new Intent("com.wellatix.lagu.anak.TK.Audio241918.PlaylistManager.action.SAVE",
                null, Audio241918.this, Audio241918_PlaylistManager.class);
        intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        // Our playlist is handed to the manager before the service is started, then saved under
        // PLAYLIST_FILENAME; completion arrives as PLAYLIST_SAVED.
        Audio241918_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Runs on a background thread and reads the activity's playlist and services directly. For
     * each track with a cache entry it keeps the entry in step: completeness is checked against
     * the file, queued entries are downloaded when auto-download is on, and playing or streaming
     * marks move to the track the service is playing. It returns whether anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio241918 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changedAnything = false;
            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean autoclean = CacheSettings.isCleanupEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Are we playing the activity's playlist?
                    boolean isMatchingPlaylist =
                            playlist.matches
                                    (activity.audioService.getPlaylist());

                    // When the playlists differ, isMatchingPlaylist is false, so the current-track
                    // checks below never apply whatever isSameAs returns.
                    AudioItem audioItem = isMatchingPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked on each track so a cancel from onStop ends the loop early.
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentForAudioService =
                                    item.isSameAs(audioItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        activity.cacheService.getItem(uri);
                                // A complete entry keeps its flag only when cleanup is enabled and
                                // its cached file exists at the service's path; otherwise the flag
                                // is cleared and the change recorded.
                                if (cacheItem.complete) {
                                    boolean hasCompleteFile = activity.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && (new File(activity.cacheService.getPath(uri)).exists());
                                    if (autoclean && hasCompleteFile) {
                                        // the file is complete and available.
                                    } else {
                                        activity.cacheService.setComplete(uri, false);
                                        changedAnything = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when auto-download is on, for
                                // downloadable non-live tracks; playing or streaming entries that
                                // are not the service's current track are set to STOPPED.
                                if (cacheQueued && (state == CacheItem.CacheState.QUEUED)) {
                                    // start caching
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        activity.cacheService.requestDownload(
                                                item.uri, false, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING)
                                        || (state == CacheItem.CacheState.STREAMING))
                                        && !(isMatchingPlaylist && isCurrentForAudioService)) {
                                    activity.cacheService.setStatus(
                                                        uri, CacheItem.CacheState.STOPPED);
                                    changedAnything = true;
                                }
                            }

                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, depending on isStreaming, or PAUSED while paused.
                            if (isMatchingPlaylist && isCurrentForAudioService) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.STREAMING);
                                        changedAnything = true;
                                    } else {
                                        activity.cacheService.setStatus(
                                                uri, CacheItem.CacheState.PLAYING);
                                        changedAnything = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            uri, CacheItem.CacheState.PAUSED);
                                    changedAnything = true;
                                }
                            }
                        }
                    }
                } else {
                    // Only check for complete files that are missing on local storage.
                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) break;

                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.complete) {
                                    boolean hasCompleteFile = activity.cacheService != null
                                            && uri != null && uri.length() > 0
                                            && (new File(activity.cacheService.getPath(uri)).exists());
                                    if (autoclean && hasCompleteFile) {
                                        // the file is complete and available.
                                    } else {
                                        activity.cacheService.setComplete(uri, false);
                                        changedAnything = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(changedAnything);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                // Update row views to reflect any adjusted cache state
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A lookup still running is cancelled and both track info references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
    }

    // From TrackInfoCallback.2.java (the top-level name belongs to Audio241916).
    static final class TrackInfoCallback implements TrackInfoListener {
        final Audio241918 owner;
        final AudioItem track;

        TrackInfoCallback(Audio241918 owner, AudioItem track) {
            this.owner = owner;
            this.track = track;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.clearTrackInfo();

            owner.trackInfoTitle = track.title;

            // Artist, album and year come from trackInfo, or are empty when it is null; stream
            // info is always empty and the description is the track's own.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;

            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = track.description;
            owner.refreshTrackInfoViews();
            owner.showingTrackInfo = true;
            owner.prepareTrackInfoDialog();
            owner.showDialog(2);
        }

    }

    // From TrackInfoFallback.2.java (the top-level name belongs to Audio241916).
    static final class TrackInfoFallback implements Runnable {
        final Audio241918 caller;
        final AudioItem track;

        TrackInfoFallback(Audio241918 caller, AudioItem track) {
            this.caller = caller;
            this.track = track;
        }

        @Override
        public final void run() {
            caller.removeDialog(3);
            caller.clearTrackInfo();
            caller.prepareTrackInfoDialog();

            caller.trackInfoTitle = track.title;
            caller.trackInfoArtist = "";
            caller.trackInfoAlbum = "";
            caller.trackInfoYear = "";
            caller.trackInfoShoutcast = "";
            caller.trackInfoDescription = track.description;
            caller.refreshTrackInfoViews();
            caller.showingTrackInfo = true;
            caller.showDialog(2);
        }
    }
}
