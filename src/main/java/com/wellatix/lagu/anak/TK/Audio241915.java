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

public class Audio241915 extends AndromoActivity
    implements View.OnClickListener,
        AudioListAdapter.AudioItemClickListener,
        AudioListAdapter.TrackMenuListener {

    private static boolean sActive = true;
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the TRACK_INFO_* keys
     * for the other dialog fields are declared near the end of the class.
     */
    private static final String GETTING_TRACK_INFO_RESTORE_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML_RESTORE_KEY = "LastBad7Html";
    private static final String ACTIVITY_TYPE_FOR_ANALYTICS = "Audio";

    private static final String SHOWING_TRACK_INFO_RESTORE_KEY = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY_RESTORE_KEY =
            "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_RESTORE_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_RESTORE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_RESTORE_KEY = "StatusText";
    private static final String TRACK_INFO_SCROLL_Y_RESTORE_KEY = "TrackInfoScrollY";

    /**
     * listIndex lives in the activity-private getPreferences(0) file, while the repeat and shuffle
     * keys below live in the PREFERENCES_NAME file, so the two sets are read from different
     * SharedPreferences.
     */
    private static final String LIST_INDEX_PREFERENCE_KEY = "listIndex";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Text shown by track info dialog 2: showTrackInfo fills it, onPrepareDialog shows each
     * non-empty field in its own section, and the bundle keeps it across recreation. showTrackInfo
     * sets artist, album and year to "", so those sections only show when restored values are
     * non-empty.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it once, and the
     * share fallbacks pass it to DeviceInfo.getAppName.
     */
    int appNameResId = -1;

    /**
     * Track whose info is being looked up. It is set before showDialog(3), read by onPrepareDialog
     * to start the lookup, and cleared when the result is shown or the progress dialog is
     * cancelled. It is saved in the bundle so a recreated activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;

    /**
     * The running lookup, kept so that cancelling progress dialog 3 or onDestroy can cancel it; it
     * is nulled as soon as a result is shown.
     */
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    /**
     * hasNewHtml compares a live track's uri against this; when they are equal, onPrepareDialog
     * skips the stream lookup and shows an empty result.
     */
    volatile String lastBadHtml; // Archived to bundle

    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;

    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu sees it
     * and shows the refresh progress once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Request to play the first track once possible; onServiceConnected and refreshList each clear
     * it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * True when the track resources describe a playlist that needs the PlaylistManager to load or
     * expand it; it also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Pending sound request, with -1 meaning none. Type 1, 2 and 3 stand for ringtone,
     * notification and alarm and are also used as the runtime permission request code; position is
     * the playlist index.
     */
    private int pendingRequestType = -1;
    private int pendingRequestPosition = -1;

    /**
     * The activity's playlist. It may be replaced by the service's own instance when they match
     * (onServiceConnected) or by the PlaylistManager's result (PlaylistManagerReceiver).
     */
    private Playlist playlist;
    private CacheLoader cacheLoader;
    private PlayerType playMode = PlayerType.STREAM;

    /**
     * Last background color from onToolbarSwatchReady, painted onto the music panel.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view, saved in the bundle and compared with the no_track string
     * before it is blanked on stop.
     */
    private String statusText;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;

    /**
     * Tints for the panel icons and texts; they keep these defaults until applyToolbarColors sets
     * them from the theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * serviceStarted marks that a bind was requested, before the connection arrives; serviceBound
     * is set once it arrives. onStop unbinds when either is set, so a bind still in flight is
     * undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Same pairing for the cache service: cacheBindRequested is set when bindService is called,
     * cacheBound on connection.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Each flag gates both adding its context or options menu entry and acting on it when
     * selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Phase of the blink: each tick of blinkToggler shows or hides the current time view and then
     * flips this flag.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so its posts run on the main thread; track info results are
     * posted through it to touch dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each receiver is non-null only while registered: onStart registers it when null, onStop
     * unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * At most one CacheSyncTask runs at a time; AudioCacheServiceReceiver starts a new one only
     * when this is null or FINISHED, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * Builds the share text for one track. Example: title "Song", artist "Ann", no album and year
     * "1999" give "Song (Ann, 1999)"; with isRemote, the uri follows after a space. A track with
     * no title falls back to its uri alone, with no metadata. A nonempty result goes through the
     * listening_to string; an empty one is returned as "".
     */
    private String buildTrackTitle(AudioItem trackItem) {
        String title = "";

        if (trackItem != null) {
            title = trackItem.title;

            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                // A part counts only when non-null and non-empty, so an empty artist string is
                // treated like a missing one.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                if (trackItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }

                    title += trackItem.uri;
                }
            }
            else {
                String url = trackItem.uri;

                if (url != null && url.length() > 0) {
                    title = trackItem.uri;
                }
                else {
                    title = "";
                }
            }
        }

        return title.length() == 0 ? "" : getString(R.string.listening_to, title);
    }

    /**
     * Records the request first so the permission callbacks can finish it. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, after a rationale dialog if the platform wants one,
     * using the type as request code so onRequestPermissionsResult can resume. With the permission
     * it calls setAsSound at once; types other than 1 to 3 do nothing.
     */
    private void setAudioWithPermission(int type, int adapterPosition) {
        pendingRequestType = type;
        pendingRequestPosition = adapterPosition;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType, not the type parameter, is read here
                                        // because the click arrives later; it still holds the same
                                        // value unless cleared meanwhile.
                                        ActivityCompat.requestPermissions(Audio241915.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    // showPermissionDialog gives both buttons this same listener,
                                    // so Cancel lands here and drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestPosition = -1;

                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or an outside touch closes the dialog without a button, which
                            // also drops the request.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            switch (type) {
                case 1:
                    setAsSound(adapterPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(adapterPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(adapterPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after direct use so a later onActivityResult(50) does not replay a request
            // that is already done.
            pendingRequestType = -1;
            pendingRequestPosition = -1;
        }
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist; the answer comes as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver, and NOT_LOADED leads to
     * expandPlaylist. The callers pass 0 or 86400000 ms (24 × 60 × 60 × 1000, one day) as the max
     * age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.action.LOAD",
                null,
                this,
                Audio241915_PlaylistManager.class);

        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241915_playlist.json");
        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Turns a lookup result into dialog text and swaps progress dialog 3 for info dialog 2. Task
     * and pending item are cleared at once, so the progress dialog's cancel listener finds nothing
     * to cancel; the view work is posted to uiHandler so it runs on the main thread whatever
     * thread delivers the result.
     */
    void showTrackInfo(final AudioItem trackItem, final LoadResult trackInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result or the shared LoadResult.empty() gives only the title, with no
                    // stream section.
                    if ((trackInfo != null) && (trackInfo != LoadResult.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: title "Song" and description "Live show" give "Song", a blank
                        // line, then "Live show", using the platform line separator.
                        if (trackInfo.getDescription().length() > 0) {
                            trackInfoTitle = trackItem.title +
                                    lineSeparator + lineSeparator +
                                    trackInfo.getDescription();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }

                        // Any non-zero online value counts as online.
                        String status = (trackInfo.online != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);

                        String currentListeners = getString(
                                R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners);

                        String peakListeners = getString(
                                R.string.metadata_peak_listeners,
                                trackInfo.peakListeners);

                        String maxListeners = getString(
                                R.string.metadata_max_listeners,
                                trackInfo.maxListeners);

                        String bitrate = getString(
                                R.string.metadata_bitrate,
                                trackInfo.bitrate);

                        // The stream section is five lines: status, current/unique listeners,
                        // peak, max and bitrate.
                        trackInfoShoutcast = status +
                                lineSeparator +
                                currentListeners + lineSeparator +
                                peakListeners + lineSeparator + maxListeners +
                                lineSeparator + bitrate;
                    }
                    else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }

                    // The description comes from the track item, not the lookup; artist, album and
                    // year are cleared, so their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be true before showDialog(2), because onPrepareDialog
                    // fills the views only when it is set.
                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    // Ends the pending lookup, as showTrackInfo does first; called by the track info helpers.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // The new dialog opens at the top; called by the track info helpers.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Nothing to prepare: onPrepareDialog fills the dialog when showDialog(2) runs.
    void prepareTrackInfoDialog() {
    }

    /**
     * SHUFFLE only changes the tint to accentColor; every other mode restores the shuffle icon and
     * uses indicatorColor. The two look the same when applyToolbarColors made both colors equal.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // Sequential
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
     * for SHUFFLE. The service's copy is reshuffled only when hasSameItems reports false, so a
     * matching list is not given a second order. The mode name is then stored with commit, and a
     * non-empty message shows a toast; the options menu passes null, the panel button a text.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist playlistCopy = (audioService != null) ? audioService.getPlaylist() : null;

        if (playlistCopy != null) {
            playlistCopy.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !playlistCopy.hasSameItems(playlist)) {
                    playlistCopy.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the plain repeat icon in indicatorColor; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS keeps the plain icon, both in accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first so playback follows it, then the local playlist, the
     * indicator and the stored preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton; the cancel
     * listener covers closing without a button.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener okListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder alertBuilder =
                new AlertDialog.Builder(this);

        alertBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and its playlist matches this
     * activity's; if the service plays another playlist, the play button shows. The buttons are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        }
        else {
            playing = false;
        }
        if (this.playButton == null) this.playButton = (ImageButton) findViewById(R.id.play);
        if (this.playButton != null) this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (this.pauseButton == null) this.pauseButton = (ImageButton) findViewById(R.id.pause);
        if (this.pauseButton != null) this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the visible text instead of
     * queuing a toast per message.
     */
    private void showToast(String message) {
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
     * Stores the request and explains why WRITE_SETTINGS is needed; OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult then
     * resumes the request. Cancel or back drops it.
     */
    private void requestWriteSettingsPermission(int type, int adapterPosition) {
        pendingRequestType = type;
        pendingRequestPosition = adapterPosition;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
                                startActivityForResult(intent, 50);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingRequestPosition = -1;

                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestPosition = -1;
                    }
                }
        );
    }

    /**
     * Looks up and caches the total-time view on first use; a layout without it just skips the
     * text.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * swatchColor -1 means no swatch: the accent comes from the primary text color of the toolbar
     * theme if one is set, or stays as it was. indicatorColor is the theme's style color, falling
     * back to the accent. The shuffle and repeat indicators are re-tinted at the end for their
     * current modes, overriding the plain tint set just before.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, theme));
            }
        }
        else
        {
            accentColor = swatchColor;
        }

        indicatorColor = accentColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            indicatorColor = ThemeUtils.getStyleColorOr(ThemeUtils.getThemeById(this, theme), accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) titleText.setTextColor(accentColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(accentColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null) prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null) nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) totalTime.setTextColor(accentColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for ringtones; each failure shows its own toast. Otherwise SetRingtoneService gets
     * the item, the playlist folder and the sound type, and answers with broadcasts to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int adapterPosition, int ringtone) {
        String externalState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(adapterPosition) ?
                        playlist.getItem(adapterPosition) :
                        null;

                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtone)),
                            Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (ringtone == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                            this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE",
                                ringtone);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtone)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Looks up and caches the current-time view on first use.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Marks position as current, then gives the playlist to the service with startIndex 0 and
     * autoplay off, and sends a play intent carrying TRACK_INDEX. The item is read from the
     * adapter, so the adapter's positions must equal playlist indexes; without an item or a
     * service nothing is sent.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? ((AudioItem)adapter.getItem(position)) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Nulling the cached title view makes updateSeekBar take the new track title from the
            // service.
            trackTitleView = null;

            // When not bound, a new bind is made and onServiceConnected refreshes the seek bar;
            // when bound, it is refreshed now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returns "audio_event", built from the activity type for analytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Parent activity classes come from the activity_000_classes string array.
     */
    @Override
    public String getParentClassNamesArray()[]
    {
        return getResources().getStringArray(R.array.activity_000_classes);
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
     * Records the text in statusText before showing it, so it is saved and can be compared even
     * when the view is missing.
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
     * Looks up the seek bar again on each call and enables it only when the service plays this
     * playlist. With a track, max is the duration and progress the position; a position or
     * duration of -1 shows "0:00". While playing it posts progressUpdater after 1000 ms, which
     * keeps rescheduling itself; the title is taken from the service only when the cached title
     * view was cleared.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    this.seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        this.seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }

                // Seeking happens only for a user drag while this playlist is playing; the time
                // text follows the drag in any case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stops the blink and leaves the current time visible, so the time never stays hidden after a
     * pause ends.
     */
    private void blinkAndShowTitle() {
        if ((blinkToggler != null) && (currentTimeView != null)) {
            blinkToggler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the
     * service's playback state, and returns Boolean true when any entry changed. The caller must
     * set activity before execute, as AudioCacheServiceReceiver does; onPostExecute then redraws
     * the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio241915 activity;
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;
            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.cacheService != null)) {
                boolean isCleanupEnabled =
                        CacheSettings.isCleanupEnabled();

                boolean isPreloadEnabled =
                        CacheSettings.isAutoDownloadEnabled();

                // The current item is compared only when the service plays this playlist;
                // otherwise AudioItem.empty() is the comparison item.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                            playlist.matches(activity.audioService.getPlaylist());

                    AudioItem currentItem = isCurrentPlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();

                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked before each item so onStop's cancel(true) ends the loop early.
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean isComplete = cacheItem.complete;

                                // A complete entry is set back to incomplete when the fileOkay
                                // check fails, and the change is reported.
                                if (isComplete) {
                                    boolean fileOkay =
                                            isCleanupEnabled &&
                                            (activity.cacheService != null) &&
                                            (uri != null) &&
                                            (uri.length() > 0) &&
                                            (new File(activity.cacheService.getPath(uri)).exists());

                                    if (!fileOkay) {
                                        activity.cacheService.setComplete(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With preload on, a QUEUED entry that is downloadable and not
                                // live is requested for download. Otherwise an entry marked
                                // PLAYING or STREAMING that is not the service's current track is
                                // set STOPPED.
                                if (isPreloadEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        activity.cacheService.requestDownload(audioItem.uri, false, false);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!isCurrentPlaylist || !isCurrentItem)) {

                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current track's state follows the service: playing and streaming
                            // gives STREAMING, playing gives PLAYING, paused gives PAUSED; a
                            // stopped service leaves the state as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the completeness check runs, since there is no
                    // playback state to compare.
                    int count = playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem audioItem = playlist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                boolean isComplete = cacheItem.complete;

                                if (isComplete) {
                                    boolean fileOkay =
                                            isCleanupEnabled &&
                                            (activity.cacheService != null) &&
                                            (uri != null) &&
                                            (uri.length() > 0) &&
                                            (new File(activity.cacheService.getPath(uri)).exists());

                                    if (!fileOkay) {
                                        activity.cacheService.setComplete(uri, false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object boolObject)
        {
            Boolean result = (Boolean)boolObject;

            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Blinks the current time while playback is paused
    private BlinkController blinkToggler = new BlinkController(
        new Runnable() {
            // blinkOn true makes the time visible and false hides it, and each tick flips it, so
            // the view alternates once per tick.
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkOn = !blinkOn;
                }
            }
        }
    );

    /**
     * Polls the service position and reschedules itself every 1000 ms only while playing, so it
     * stops on its own once playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connection it stores the service, refreshes the seek bar and starts blinking if paused.
     * It then reconciles playlists: a service with none or an empty one gets ours; a matching one
     * replaces ours, so both share one object and the adapter shows the service's state. A pending
     * autoplay then plays track 0.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService =
                (AudioService)((ServiceBinder)binder).service.get();

            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkToggler != null) blinkToggler.start();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((AudioListAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * cacheLoader is the same object as cacheService and is handed to the adapter by
     * AudioCacheServiceReceiver; switchCache selects this activity's cache file as soon as the
     * service connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService =
                (AudioCacheService)((ServiceBinder)binder).service.get();
            cacheLoader = cacheService;

            cacheBound = true;
            cacheService.switchCache("Audio241915_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Inflates the music panel and wires its buttons to onClick, sets up the list, restores bundle
     * state, then chooses the playlist source before the ads, rotation and colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio241915_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);

        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated panel keeps the id set in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View musicPanel = musicControls.inflate();

            if (musicPanel == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevTrackButton = (ImageButton)findViewById(R.id.prev);

        if (prevTrackButton != null) {
            prevTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton)findViewById(R.id.next);

        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; later code uses recyclerView without a null check.
        recyclerView =
                (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = DeviceInfo.getAppNameResId(this);
        }

        boolean dontAutoLoad = false;

        // A showing info dialog or a pending lookup sets dontAutoLoad, which makes loadPlaylist
        // use a max age of 0 instead of one day.
        if (savedInstanceState != null) {
            dontAutoLoad = showingTrackInfo =
                    savedInstanceState.getBoolean(SHOWING_TRACK_INFO_RESTORE_KEY);

            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_RESTORE_KEY);

            pendingTrackItem =
                savedInstanceState.getParcelable(GETTING_TRACK_INFO_RESTORE_KEY);

            if (pendingTrackItem != null) {
                dontAutoLoad = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_RESTORE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_RESTORE_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_RESTORE_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_RESTORE_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_RESTORE_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_RESTORE_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_RESTORE_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_RESTORE_KEY);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_RESTORE_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_RESTORE_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_RESTORE_KEY);
        }

        pendingAutoPlay = false;

        // When the manager is idle: an expandable playlist is loaded from its saved file, and any
        // other is built here from the track arrays and shown right away. When it is busy, its
        // broadcast will deliver the playlist, so only the flags are set on a fresh start and the
        // refresh progress shows while it expands.
        if (!Audio241915_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                Playlist.isExpandable(this,
                    R.array.Audio241915_track_types,
                    R.array.Audio241915_track_files);

            if (playlistExpandable) {
                needRefreshAction = true; // iff playlist is expandable
                loadPlaylist(showingTrackInfo || dontAutoLoad ? 0L : 86400000L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same cache key as in expandPlaylist; the two must match.
                expander.cacheKey = "Audio241915/playlist_722780_613285_241915";

                Playlist.PlaylistExpander expanderBuilder = expander.withTracks(
                        this,
                        R.array.Audio241915_track_files,
                        R.array.Audio241915_track_titles,
                        R.array.Audio241915_track_descriptions,
                        R.array.Audio241915_track_types);

                expanderBuilder.expandMode =
                    Playlist.ExpandMode.AUTOMATIC;

                // The stored modes are applied at build time, so the list opens in the last chosen
                // shuffle and repeat state.
                expanderBuilder.shuffleMode = loadShuffleMode();
                expanderBuilder.repeatMode = loadRepeatMode();
                expanderBuilder.className = getClass().getName();
                playlist = expanderBuilder.build();

                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio241915_track_types,
                        R.array.Audio241915_track_files);

                needRefreshAction = playlistExpandable; // iff playlist is expandable
            }

            if (Audio241915_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.load(this, adLayout);

        // Rotation at creation, stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // First coloring from the theme; onToolbarSwatchReady colors again once a swatch exists.
        applyToolbarColors(-1);
    }

    /**
     * bkColor -1 leaves the panel background as it is; textColor, which may also be -1, goes to
     * applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int bkColor, int textColor) {
        if (bkColor != -1) {
            toolbarColor = bkColor;

            LinearLayout musicPanel = (LinearLayout) findViewById(R.id.music_controls);

            if (musicPanel != null) {
                musicPanel.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE_FOR_ANALYTICS;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio241915_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Dialog 2 inflates its view once and keeps it in trackInfoView for onPrepareDialog and for
     * saving its scroll. Dialog 3 is an indeterminate progress dialog whose cancel also cancels
     * the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info dialog
                trackInfoView =
                    LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.audio_context_menu_track_info)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK and cancel both clear showingTrackInfo, so the dialog
                                        // is not reopened after recreation.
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

            case 3: // Track info progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // The progress dialog is removed, not just dismissed, so it is not
                            // restored after recreation.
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

    /**
     * Runs on every showDialog. For 2 it fills the views from the trackInfo* fields; for 3 it
     * starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (this.showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider line and text are VISIBLE only when its string
                // is non-empty, else GONE, so empty fields leave no gap; album, year, stream and
                // description below follow the same rule.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Posted so the scroll applies after layout; trackInfoScrollY is 0 for
                            // new info and the saved offset after recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem trackItem = this.pendingTrackItem;

            if (trackItem != null) {
                // Live tracks get stream stats from AudioLoader, unless their uri equals
                // lastBadHtml, in which case an empty result is shown directly. Other tracks get
                // metadata: assets through AssetMetadataTask, everything else through
                // LocalMetadataTask on the uri.
                if (trackItem.source.isLive()) {
                    if (hasNewHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;

                        TrackLoadListener streamInfoListener = new TrackLoadListener(this, trackItem);

                        AudioLoader streamTask = new AudioLoader(streamInfoListener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    this.pendingTrackItem = trackItem;

                    TrackInfoReceiver metadataListener = new TrackInfoReceiver(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;

                        try {
                            String uri = trackItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String assetPath = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            this.pendingTrackItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        LocalMetadataTask uriTask = new LocalMetadataTask(metadataListener);
                        trackInfoTask = uriTask;
                        uriTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                // There is nothing to look up, so the progress dialog is closed again and a toast
                // says so. The removal is posted so it runs after showDialog has finished showing
                // the dialog.
                uiHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * True only when the service is set, there is a playlist, and the service's playlist matches
     * it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * Below API 23 (M) WRITE_SETTINGS needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) :
            true;
    }

    /**
     * Without a TelephonyManager the device is taken to have telephony; PHONE_TYPE_NONE hides the
     * ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return tm != null ? (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) : true;
    }

    /**
     * Request 50 comes back from the system write-settings screen. The permission is checked again
     * rather than trusting resultCode; if it is granted, the stored request resumes through
     * setAudioWithPermission, which may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestPosition != -1)) {
                    setAudioWithPermission(pendingRequestType, pendingRequestPosition);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * progressWhenReady so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady so a menu built later does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Gives a newly loaded playlist to the service while keeping its current track. If the service
     * holds a different object that does not match the new list, it returns early and leaves the
     * service alone. Otherwise, when the service's index no longer points at its current item, the
     * item is found in the new list by item and then by uri. Example: service at index 3, and item
     * 3 is the current one, so index 3 is kept.
     */
    private void updateAudioServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.reset();

                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    AudioItem audioItem;

                    if ((index == -1) ||
                        !AudioItem.isSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);

                            if (index == -1)
                                index = newPlaylist.indexOf(audioItem.uri);
                        }
                        else index = -1;
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so the new list shows what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds a default playlist from the stored modes and hands it over through the static
     * setLoadedPlaylist before sending EXPAND with the track array ids. The manager saves the
     * result afterwards (SAVE_AFTER_EXPANDING) and broadcasts PLAYLIST_EXPANDED; the refresh
     * progress shows until that or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
            "com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio241915_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio241915/playlist_722780_613285_241915";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio241915_PlaylistManager.setLoadedPlaylist(expander.build());

        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio241915_track_files);
        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio241915_track_titles);
        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio241915_track_descriptions);
        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio241915_track_types);
        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241915_playlist.json");
        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id carries the action and the item id the playlist position, and
     * onContextItemSelected decodes both. The track info entry needs an item, and the ringtone
     * entry needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);

            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                        1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(
                        2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(
                        4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }

            // Remote files can be kept in the download cache.
            if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.source.isLive()) {
                menu.add(11, position, Menu.NONE, R.string.cache_menu_download_and_play);
                menu.add(12, position, Menu.NONE, R.string.cache_menu_download);
                menu.add(13, position, Menu.NONE, R.string.cache_menu_cancel);
                menu.add(14, position, Menu.NONE, R.string.cache_menu_go_to_track);
                menu.add(15, position, Menu.NONE, R.string.cache_menu_play);
                menu.add(16, position, Menu.NONE, R.string.cache_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.cache_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.cache_menu_reset);
                menu.add(19, position, Menu.NONE, R.string.cache_menu_delete);
            }
        }
    }

    /**
     * Item id -1 carries no position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();

        if (index == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // Sound entries check WRITE_SETTINGS first, then storage. Example on API 23 or higher
            // without the setting: dialog, system screen, onActivityResult(50),
            // setAudioWithPermission(1, position), storage check, setAsSound.
            case 1: // Ringtone
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }

                return true;

            case 2: // Notification sound
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }

                return true;

            case 3: // Alarm sound
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }

                return true;

            case 4: // Share
                if (this.shareMenuEnabled) {
                    Intent i = null;

                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);

                        if (track != null) {
                            String itemTitle = buildTrackTitle(track);

                            // An empty title falls back to the listening text with the app's
                            // name.
                            if (itemTitle.length() == 0) {
                                itemTitle = getString(
                                        R.string.listening_to,
                                    DeviceInfo.getAppName(this, appNameResId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        }
                        else {
                            Toast.makeText(
                                this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }

                return true;

            // Opening dialog 3 makes onPrepareDialog start the lookup for pendingTrackItem.
            case 6: // Show track info
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        boolean trackIsStream = track.source.isLive();

                        pendingTrackItem = track;
                        showDialog(3);
                    }
                }

                return true;

            // With the cache service bound the download is requested directly with autoplay;
            // otherwise an intent starts the service with FROM_URI and AUTOPLAY true. Download
            // (12) does the same with autoplay false.
            case 11: // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if ((track != null) && track.isDownloadable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(track.uri, false, true);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            case 12: // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if ((track != null) && track.isDownloadable() && !track.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.requestDownload(track.uri, false, false);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }

                return true;

            // Cancelling needs the bound service; no intent fallback is sent.
            case 13: // Cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }

                return true;

            // Both entries play the track at this index through playTrackAt.
            case 14: // Play
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            case 15:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();

                return true;

            // Pause and Stop act only when the service plays this playlist and index is its
            // current track.
            case 16: // Pause
                if (((audioService != null) && (playlist != null)) &&
                    ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;

            case 17: // Stop
                if (((audioService != null) && (playlist != null)) &&
                    ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)))) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                return true;

            // For the service's current track it seeks to 0 and zeroes the cached progress; for
            // any other track only the cached progress is zeroed. The list is redrawn when
            // something changed.
            case 18: // Start over
                if ((audioService != null) && (playlist != null)) {
                    boolean doNotify;

                    if ((playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }

                        doNotify = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        doNotify = true;
                    }
                    else {
                        doNotify = false;
                    }

                    if (doNotify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                return true;

            // Deletes through the bound cache service, or by a DELETE intent when it is not bound.
            case 19: // Delete
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);

                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        }
                        else {
                            Intent serviceIntent = new Intent(
                                    "com.wellatix.lagu.anak.TK.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            serviceIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", track.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * When enabled, share is always shown as an action with its icon; otherwise it is removed. The
     * refresh item is kept only when needRefreshAction is set, and a deferred progress request is
     * replayed then.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference after the platform teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    /**
     * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored; valueOf throws
     * IllegalArgumentException for a name that is not a mode. The playlist, service and SEQUENTIAL
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode result = null;

        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            String state =
                settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());

            result = Playlist.ShuffleMode.valueOf(state);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same lookup for repeat, defaulting to OFF when none is stored.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;

        SharedPreferences settings =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (settings != null) {
            String state =
                settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());

            result = Playlist.RepeatMode.valueOf(state);
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION, e.g. an empty
     * list), along with the playback state and current index; refreshList scrolls back to that
     * row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(0);

            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREFERENCE_KEY, listIndex);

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
     * Creates the adapter once, with the activity as context and both listeners, or swaps its
     * playlist. It then scrolls to the saved row, and a pending autoplay plays track 0 only if the
     * service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

            if (adapter == null) {
                adapter = new AudioListAdapter(
                        this,
                        this,
                        this,
                        this.playlist,
                        R.layout.audio_list_row_audio241915);

                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = this.recyclerView.getAdapter();

                if (adapter != null) {
                    ((AudioListAdapter) adapter).setPlaylist(this.playlist);
                }
            }

            SharedPreferences settings = getPreferences(0);

            if (settings != null) {
                int listIndex = settings.getInt(LIST_INDEX_PREFERENCE_KEY, 0);

                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingAutoPlay && (playlist != null) && (audioService != null)) {
                boolean isSameAsService =
                        playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSameAsService)) {
                    playTrackAt(0);
                }

                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Unhandled items and the shuffle entries, which leave status false, also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;

        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";

                // Share text prefers what the service is playing, skips the no_track placeholder,
                // and appends the uri for items that show it. Without a track it uses the
                // playlist's current item. With nothing at all it falls back to the app's
                // name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();

                    if ((trackTitle != null) && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildTrackTitle(playlist.getCurrentItem());
                }

                String sharedText = (shareText.length() == 0) ?
                        getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId)) :
                        shareText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(shareIntent);
                status = true;

                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                status = true;

                break;

            // The list position is saved before expanding so the rebuilt list opens at the same
            // row.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                status = true;

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            // Repeat entries act only with a playlist; without one the item falls through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    status = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    status = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    status = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                status = true;

                break;

            default:
                break;
        }

        return status || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry for each stored mode; an unknown repeat mode falls into the OFF
     * case.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        MenuItem shuffleItem;

        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                int menuItemId =
                    (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                shuffleItem =
                    shuffleSubMenu.findItem(menuItemId);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        SubMenu repeatSubMenu;
        MenuItem item;

        if (repeatMenuItem != null) {
            repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int state;

                switch (repeatMode) {
                    default:
                    case OFF:
                        state = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        state = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        state = R.id.repeat_mode_all;
                        break;
                }

                item = repeatSubMenu.findItem(state);

                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainedInstance = false;
    }

    /**
     * For an expandable playlist it refreshes ads and reloads by manager status: EXPANDED expands
     * again, SAVED loads with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio241915_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The pending item is saved only while a lookup runs. The scroll offset is read from the live
     * view only while the dialog shows; otherwise it is not written, and restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_RESTORE_KEY, pendingTrackItem);
        }

        outState.putString(LAST_BAD_7_HTML_RESTORE_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_RESTORE_KEY, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_RESTORE_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_RESTORE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_RESTORE_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_RESTORE_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_RESTORE_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_RESTORE_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_RESTORE_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_RESTORE_KEY, progressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_RESTORE_KEY, this.needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_RESTORE_KEY, this.playlistExpandable);

        outState.putString(STATUS_TEXT_RESTORE_KEY, statusText);
    }

    /**
     * Binds the audio service with the START action unless already bound or requested, binds the
     * cache service, and registers the receivers. updateSeekBar at the end leaves the bar disabled
     * until the service connects and calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent serviceIntent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START",
                    null, this, AudioService.class);

            serviceIntent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter =
                new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");

            // The cache receiver listens to STATUS_CHANGE plus these six actions under the same
            // prefix.
            for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"}) {
                intentFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache pass, unbinds,
     * unregisters, clears cached views, hides refresh progress and stops the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio241915_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // unbindService throws IllegalArgumentException for a connection that was never bound, so
        // the flags guard the call.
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

        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // The seek bar and title views are dropped so they are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();

        blinkAndShowTitle();
    }

    /**
     * Zeroes the seek bar and the time text.
     */
    private void resetSeekBarViews() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The playlist goes through the static setLoadedPlaylist before SAVE is sent, so the manager
     * writes this exact object to the JSON file.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.action.SAVE",
                null, this, Audio241915_PlaylistManager.class);

        serviceIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME",
                "Audio241915_playlist.json");

        Audio241915_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Play gives the service this playlist and the current index. Previous and next go to the
     * service when it plays this playlist; otherwise they only move the local selection and
     * redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX",
                            ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prevIntent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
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
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat) {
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

    /**
     * Codes 1 to 3 are the types used as request codes in setAudioWithPermission; when granted,
     * setAsSound runs for the stored position. The pending request is cleared afterwards for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2: // Notification
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3: // Alarm
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingRequestPosition, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingRequestPosition = -1;
    }

    /**
     * Preferences file holding the shuffle and repeat mode names.
     */
    private static final String PREFERENCES_NAME = "com.wellatix.lagu.anak.TK.AudioActivity";
    private static final String TRACK_INFO_TITLE_RESTORE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_RESTORE_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_RESTORE_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_RESTORE_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_RESTORE_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_RESTORE_KEY = "TrackInfoDescription";

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles PlaylistManager results. Load and expand adopt the loaded playlist, apply the stored
     * modes over whatever it carried, update the service and the list, and re-hand it to the
     * service when the service held none or a matching list. Only load saves again, since expand
     * already saved; expand and ERROR_EXPANDING hide the refresh progress; NOT_LOADED starts an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isSame is computed before playlist is replaced, so it compares the service with
                // the old list.
                boolean isSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist result = Audio241915_PlaylistManager.getLoadedPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    savePlaylist();

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkToggler != null) blinkToggler.start();
                        }
                    }
                }
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist result = Audio241915_PlaylistManager.getLoadedPlaylist();

                if (result != null) {
                    playlist = result;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateAudioServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("com.wellatix.lagu.anak.TK.Audio241915.PlaylistManager.broadcast.ERROR".equals(action)) {
                String rawStatus = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");

                if (rawStatus != null) {
                    // The status string is turned back into a PlaylistStatus by name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(rawStatus);

                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache change is reconciled with the playlist and shown in the list.
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCacheLoader(cacheLoader);
            }

            // While a pass is still running, a new event does not start a second one.
            if ((cacheTask == null) || (cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio241915.this;
                cacheTask.execute();
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. State changes
     * update buttons, seek bar, blink and title and then redraw the list; position changes move
     * the bar; text changes set the title; errors show their message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent statusIntent) {
            String action = statusIntent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
                    String rawState = statusIntent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
                    statusIntent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
                    // The state travels as the enum's name and is turned back with valueOf.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(rawState);

                    switch (playbackState) {
                        case Stopped:
                            resetSeekBarViews();
                            updatePlayPauseButtons(false);
                            blinkAndShowTitle();

                            // On stop the title is blanked unless it already shows the no_track
                            // text.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) setTrackTitle("");

                            break;

                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getTrackTitle());
                            updatePlayPauseButtons(true);
                            blinkAndShowTitle();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            blinkAndShowTitle();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkToggler != null) blinkToggler.start();
                            break;

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = statusIntent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = statusIntent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes no_track; when the service is stopped and the title shows
                    // something other than no_track, the new text is blanked instead.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Stopped ? ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) : false) {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);

                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                }
                else if ("com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action)) {
                    String message = statusIntent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");

                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }
}
