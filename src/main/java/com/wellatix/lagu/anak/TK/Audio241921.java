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

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the transport buttons and receives row clicks and context menu
 * creation from AudioListAdapter, which refreshPlaylistView constructs with this activity.
 */
public class Audio241921 extends AndromoActivity implements
		View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.TrackMenuListener {
	
	/**
	 * One helper shared by every instance of the class; isParentReachable asks it about the
	 * parent, passing "material".
	 */
	private static AndromoActivity.ParentHelper parentReachability = new AndromoActivity.ParentHelper();

	// Instance fields
	int shareFallbackId = -1;
	/**
	 * Sound-type code (1 ringtone, 2 notification, 3 alarm) waiting on a permission step; -1 means
	 * nothing is pending. It is set before any dialog or settings screen opens, and reset to -1
	 * once the request is handled, refused or cancelled.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist index the pending sound request applies to; kept in step with pendingRequestCode,
	 * both -1 when idle, and read back in onActivityResult and onRequestPermissionsResult.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Last toolbar swatch colour, used as the background of the music controls.
	 */
	private int toolbarColor;
	/**
	 * Reassigned from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Text last shown as the track title; saved in the bundle and restored in onCreate, and
	 * compared with the no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	private Playlist playlist;
	/**
	 * Same object as cacheService while the cache service is bound and null after it disconnects;
	 * handed to the list adapter on every cache broadcast.
	 */
	private CacheLoader cacheLoader;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The single cache sync task; a new one starts only when this is null or finished, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast reused by showToast.
     */
    private Toast toast = null;
    /**
     * Replaced in applyToolbarColors when the toolbar theme or a swatch supplies a colour; tints
     * play, pause, prev, next, the time and title texts, and active shuffle and repeat indicators.
     */
    private int iconColor = -536870913;
    /**
     * Tint of inactive shuffle and repeat indicators; taken from the toolbar theme with iconColor
     * as fallback.
     */
    private int indicatorColor = -536870913;
	/**
	 * True when the track arrays need expansion by the playlist manager; the playlist is then
	 * loaded, saved and refreshed through that service instead of being built in place. Saved
	 * across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or audio service connection starts track 0; onCreate
	 * resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * Records a request to show refresh progress made before the refresh menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * audioServiceBound turns true only in onServiceConnected, while bindRequested is set as
	 * bindService is called, so onStop also unbinds a binding that has not connected yet. The
	 * cacheServiceBound and cacheBindRequested pair works the same way for the cache service.
	 */
	private boolean audioServiceBound = false;
	private boolean cacheServiceBound;
	private boolean cacheBindRequested = false;
	private boolean bindRequested = false;
	/**
	 * Each of these flags gates one context menu action, both when onCreateTrackMenu adds the
	 * entry and when onContextItemSelected handles it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides whether onCreateOptionsMenu keeps or removes the toolbar share action.
	 */
	private boolean shareOptionEnabled = true; 
	/**
	 * Item whose info is being fetched; non-null from the track info menu choice until the lookup
	 * ends, and parcelled into the saved state so a recreated activity can resume the lookup when
	 * dialog 3 is prepared again.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata task, cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri compared by isDifferentFromLastHtml; a live item with this uri skips the network lookup.
	 */
	volatile String lastBadHtml;
	/**
	 * True while dialog 2 is showing; its OK and cancel handlers clear it, and onPrepareDialog
	 * fills the dialog only when it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Display strings for dialog 2, filled by showTrackInfo or ShowTrackInfoRunnable; a null or
	 * empty string hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Content view of dialog 2, created in onCreateDialog and searched for its text and scroll
	 * views.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll offset of the info dialog, saved while it shows and re-applied after layout;
	 * reset to 0 for newly loaded info.
	 */
	int trackInfoScrollY;
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
	/**
	 * Each receiver field is non-null only between onStart and onStop; the null checks in onStart
	 * prevent registering twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Wires the controls and the list, restores saved state, then obtains the playlist in one of
	 * three ways: it joins a playlist manager job already running, asks the manager to load an
	 * expandable playlist, or builds a fixed playlist from the resource arrays and shows it at
	 * once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio241921_activity_title);
		// The controls layout sits behind a ViewStub; NO_ID leaves the inflated root with its own
		// id, and the stub is hidden if inflation returns nothing.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The fields may already hold the buttons; updatePlayPauseButtons later reuses or re-finds
		// them the same way.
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
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		// Adapter content changes do not resize the RecyclerView itself, so it need not relayout
		// its own bounds on each update.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Looked up only once per instance; used as the app name in fallback share texts.
		if (shareFallbackId == -1) {
			shareFallbackId = DeviceInfo.getAppNameResId(this);
		}

		boolean showCachedTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup that was running, or a dialog that was showing, at save time counts as
			// cached track info, which changes the maximum playlist age below.
			showCachedTrackInfo = gettingTrackInfo != null || showingTrackInfo;
			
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
		}
		
		// A refresh request from before recreation is dropped.
		refreshPending = false;
		
		// If the manager is already loading or expanding, its broadcast will bring the playlist,
		// so no second job is started.
		if (! Audio241921_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio241921_track_types, R.array.Audio241921_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is one day: a fresh screen accepts a saved playlist up to a day old,
				// while restoring track info passes 0 instead.
				long maxAgeMillis = (! showingTrackInfo && ! showCachedTrackInfo) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The cache key and modes must match those set in expandPlaylist so both routes
				// describe the same playlist.
				expander.cacheKey = "Audio241921/playlist_722780_613285_241921";
				Playlist.PlaylistExpander resourceExpander = expander.withTracks(
						this, 
						R.array.Audio241921_track_files, 
						R.array.Audio241921_track_titles, 
						R.array.Audio241921_track_descriptions, 
						R.array.Audio241921_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.className = getClass().getName();
				// A fixed playlist skips the manager and goes straight into the list.
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation these flags were already restored from the bundle; only a first
			// start computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio241921_track_types, R.array.Audio241921_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Shows the refresh spinner again for an expansion still running; without the menu
			// item yet, the request is deferred.
			if (Audio241921_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.load(Audio241921.this, adLayout);

		// Remember the display rotation at creation time.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 asks applyToolbarColors to take colours from the toolbar theme; onToolbarSwatchReady
		// repeats the call later with the swatch's text colour.
		applyToolbarColors(-1);
	}

	/**
	 * Trims the inflated menu to the enabled actions. The refresh item is kept in refreshMenuItem
	 * so startRefreshProgress and stopRefreshProgress can expand and collapse its action view, and
	 * a spinner request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds the managed dialogs: 2 shows the info view kept in trackInfoView, 3 is the
	 * indeterminate progress shown while metadata loads. onPrepareDialog, which runs on every
	 * showDialog, fills 2 and starts the lookup behind 3.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2 : {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
		    	dialog = new android.support.v7.app.AlertDialog.Builder(Audio241921.this)
    		    		   .setTitle(R.string.audio_context_menu_track_info)
		    			   .setView(trackInfoView)
		    			   .setPositiveButton(android.R.string.ok,
		    					   new DialogInterface.OnClickListener() {
		    						   @Override
		    						public void onClick(DialogInterface dlg, int which) {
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
			case 3 : {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the lookup and removes dialog 3 so the next
						// showDialog(3) builds a fresh dialog and starts a new lookup; with no
						// task running nothing is cleared.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
		default : {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50: returning from the write settings screen
		if (requestCode == 50) {
			// The result code is not used; canWriteSettings checks the actual grant. When granted,
			// the stored track continues to the storage permission step, otherwise the pending
			// request is dropped.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keys here must match those read in onCreate. The dialog scroll offset is read only while
	 * info is showing; otherwise it is not written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause() {
		// Saves the list position and playback state whenever the screen leaves the foreground.
		super.onPause();
		savePreferences();
		retainingInstance = false;
	}

	/**
	 * For dialog 2, each optional section (artist, album, year, stream status, description) is
	 * shown with its heading and divider only when its string is non-empty, and all three views
	 * are hidden otherwise. For dialog 3 it starts the lookup that suits the item's source.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) { // TRACK_INFO
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// A null or empty title shows the track_has_no_title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				
				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the dialog has been laid out;
							// only the description branch restores the saved offset.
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
		} else if (id == 3) { // TRACK_INFO_PROGRESS
			// Dialog 3 picks a loader by source. Live streams use AudioLoader, assets use
			// AssetMetadataTask, and other uris use LocalMetadataTask. Every path ends by removing
			// dialog 3 and showing dialog 2.
			final AudioItem item = gettingTrackInfo;
			if (item != null) {
				if (item.source.isLive()) {
					// A live stream whose uri equals lastBadHtml skips the network load and is
					// shown from an empty result.
					if (isDifferentFromLastHtml(item.uri)) {
						gettingTrackInfo = item;
						final TrackInfoLoadListener listener = new TrackInfoLoadListener(this, item);
						AudioLoader loader = new AudioLoader(listener);
						trackInfoTask = loader;
						loader.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					gettingTrackInfo = item;
					final TrackInfoResultListener listener = new TrackInfoResultListener(this, item);
					if (item.isAsset()) {
						final AssetMetadataTask task = new AssetMetadataTask(listener);
						trackInfoTask = task;
						try {
				            String assetName = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							// With a non-empty playlist folder the asset path is folder/name, e.g.
							// folder "songs" and uri "a.mp3" give "songs/a.mp3"; otherwise the uri
							// is used alone.
							String assetPath = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetName : assetName;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (final IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						final LocalMetadataTask task = new LocalMetadataTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Nothing to fetch, so the progress dialog is closed and a long
				// unable_to_get_track_info toast is shown.
				if (handler != null) {
					handler.post(new TrackInfoFailedRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the entry in each mode submenu that matches the stored mode; any shuffle mode other
	 * than SEQUENTIAL checks shuffle on, and an unlisted repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			final SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int checkItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				final MenuItem checkItem = shuffleMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			final SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkItemId;
				switch (repeatMode) {
				case ONE_TRACK :
					checkItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					checkItemId = R.id.repeat_mode_all;
					break;
				case OFF :
				default :
					checkItemId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem checkItem = repeatMenu.findItem(checkItemId);
				if (checkItem != null) {
					checkItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Returns true for handled items and hands the rest to the superclass. The shuffle entries
	 * change the mode but leave consumed false, so they reach the superclass too.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.share : {
				// Share text: with a track in the service, "listening to" plus its title (unless
				// empty or the no_track text) and, for a remote item, its uri after a space;
				// without one, the description of the playlist's current item; failing both,
				// "listening to" with the app name.
				String message = "";

				if (audioService != null && audioService.hasTrack()) {
					final String audioTitle = audioService.getTrackTitle();
					if (audioTitle != null && audioTitle.length() > 0 &&
							! audioTitle.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, audioTitle);
					}
					final AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += track.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = getItemDescription(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					message = getString(R.string.listening_to, DeviceInfo.getAppName(this, shareFallbackId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				consumed = true;
				break;
			}
			case R.id.stop : {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				consumed = true;
				break;
			}
			case R.id.refresh : {
				// Scroll position and state are saved before a new expansion replaces the
				// playlist.
				savePreferences();
				// Expand the playlist again from scratch
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			}
			case R.id.shuffle_mode_on : {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off : {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off : {
				// Repeat entries count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_all : {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			}
			case R.id.goto_current_track : {
				// This entry only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
		}

		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean consumed;
		// Context menu items carry the track index as their item id and the action as their group
		// id, matching onCreateTrackMenu. An id of -1 goes to the superclass.
		int trackIndex = item.getItemId();
    	if (trackIndex != -1) {
			switch (item.getGroupId()) {
				// Sound actions need write-settings access first; without it the settings screen
				// is requested and the flow resumes in onActivityResult, after which storage
				// permission is checked.
				case 1 : // Ringtone
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(1, trackIndex);
							break;
						}
						requestWriteSettingsPermission(1, trackIndex);
					}
					break;
				case 2 : // Notification
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(2, trackIndex);
							break;
						}
						requestWriteSettingsPermission(2, trackIndex);
					}
					break;
				case 3 : // Alarm
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionThenSet(3, trackIndex);
							break;
						}
						requestWriteSettingsPermission(3, trackIndex);
					}
					break;
				case 4 : // Share
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem trackItem = playlist.getItem(trackIndex);
							if (trackItem != null) {
								String description = getItemDescription(trackItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, DeviceInfo.getAppName(this, shareFallbackId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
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
				case 6 : // Track Info
					// Only records the item and shows dialog 3; onPrepareDialog starts the actual
					// lookup.
					if (playlist != null) {
		    			final AudioItem trackItem = playlist.getItem(trackIndex);
		    			if (trackItem != null) {
		    				trackItem.source.isLive();
		    				gettingTrackInfo = trackItem;
    						showDialog(3 /* TRACK_INFO_PROGRESS */);
		    			}
					}
					break;
				case 11 : // DOWNLOAD
					// A bound cache service is called directly, otherwise the same request goes to
					// AudioCacheService as a DOWNLOAD intent; AUTOPLAY is true here and false for
					// group 12. Live streams are never downloaded.
					if (playlist != null) {
		    			final AudioItem trackItem = playlist.getItem(trackIndex);
		    			if (trackItem != null && trackItem.isDownloadable() && ! trackItem.source.isLive()) {
	    					if (cacheService != null) {
	    						cacheService.requestDownload(trackItem.uri, false, true);
	    					} else {
		        				Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        				intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", trackItem.uri);
		        				intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
		        				startService(intent);
	    					}
		    				getAnalyticsEventName();
		    				getActivityTitleForAnalytics();
		    			}
		    		}
					break;
				case 12 : // DOWNLOAD BATCH
					if (playlist != null) {
		    			final AudioItem trackItem = playlist.getItem(trackIndex);
		    			if (trackItem != null && trackItem.isDownloadable() && ! trackItem.source.isLive()) {
	    					if (cacheService != null) {
	    						cacheService.requestDownload(trackItem.uri, false, false);
	    					} else {
		        				Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		        				intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", trackItem.uri);
		        				intent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
		        				startService(intent);
	    					}
		    			}
		    		}
					break;
				case 13 : // CANCEL
					// Cancelling needs a bound cache service; with none the choice does nothing.
					if (playlist != null && cacheService != null) {
		    			final AudioItem trackItem = playlist.getItem(trackIndex);
		    			if (trackItem != null) {
	    					cacheService.cancelDownload(trackItem.uri);
		    			}
		    		}
					break;
				case 14 :
				case 15 : // Play
					// Groups 14 and 15 both play the track at the chosen index.
					playTrackAt(trackIndex);
			        getAnalyticsEventName();
			        getActivityTitleForAnalytics();
					break;
				case 16 : // Pause
					// Pause and stop act only when the service holds this playlist and the chosen
					// track is its current one; startIndex and autoplay are reset before the
					// action intent.
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17 : // Stop
					if (audioService != null && playlist != null
							&& playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18 : // Start Over
					// For the service's current track, start over seeks to 0 and clears cached
					// progress; for any other track only cached progress is cleared, which needs
					// the cache service. The list is redrawn when either happened.
					if (audioService != null && playlist != null) {
						boolean listChanged = false;
						if (playlist.matches(audioService.getPlaylist())
								&& playlist.isCurrentIndex(trackIndex)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
		    					cacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							listChanged = true;
						} else if (cacheService != null) {
	    					cacheService.setProgress(playlist.getUri(trackIndex), 0);
	    					listChanged = true;
						}
						if (listChanged) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19 : // DELETE
					// Deletion goes to the bound cache service, or as a DELETE intent when
					// unbound.
					if (playlist != null) {
		    			final AudioItem trackItem = playlist.getItem(trackIndex);
		    			if (trackItem != null) {
		    				if (cacheService != null) {
		    					cacheService.deleteCachedFile(trackItem.uri);
		    				} else {
				    			Intent intent = new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				    			intent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", trackItem.uri);
				    			startService(intent);
		    				}
		    			}
		    		}
					break;
				default :
					// Unknown groups return the superclass result directly, skipping consumed =
					// true.
					return super.onContextItemSelected(item);
	    	}
			consumed = true;
    	} else {
    		consumed = super.onContextItemSelected(item);
    	}

		return consumed;
	}

	@Override
	protected void onDestroy() {
		// Cancels a running metadata task; the fields are cleared so late callbacks find no lookup
		// or service.
		super.onDestroy();
		
        if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
	}

	/**
	 * Request codes 1 to 3 are the sound types used by checkStoragePermissionThenSet; on a grant
	 * the pending track is set as that sound. Pending state is cleared afterwards on every path,
	 * unrelated codes included.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1: {
		        // An empty grantResults array means the request was interrupted, which is treated
		        // like a denial. pendingTrackIndex holds the track index, not a result code.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
		        }
				break;
			}
			case 2: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
				break;
			}
			case 3: {
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
				break;
			}
			default : {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed: status EXPANDED expands again, SAVED reloads
		// with a one-day maximum age, and any other status leaves the playlist alone.
		if (playlistExpandable) {
	    	AdManager.refresh();
	    	PlaylistStatus status = Audio241921_PlaylistManager.readStatus(this);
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
		// Marks that this instance is being kept across a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds both services and registers the receivers each time the screen becomes visible; onStop
	 * undoes each step. bindRequested prevents a second bind while the first is still pending.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (! audioServiceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (! cacheServiceBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null.
		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED");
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

		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DELETED");
			filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.LOADED");
			filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			registerReceiver(audioCacheServiceReceiver, filter);
		}

		// The service may not be connected yet; the seek bar then stays disabled until
		// onServiceConnected updates it.
		updateSeekBarState();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, then unbinds services and unregisters receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (! Audio241921_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// A bind that was requested but has not connected is released too, so the connection does
		// not outlive the screen.
		if (audioServiceBound || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			bindRequested = false;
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
		if (audioCacheServiceReceiver != null) {
			unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// View references are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
		// Blinking stops with the current time left visible.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int rgb, final int bodyTextRgb) {
		// rgb -1 means no swatch colour, leaving the controls background as it was; the body text
		// colour, -1 included, goes on to applyToolbarColors.
		if (rgb != -1) {
			toolbarColor = rgb;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
			    controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyTextRgb);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio241921_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Public methods

	@Override
	public final void onItemClick(int index) {
		// Negative indices from the adapter are ignored.
		if (index >= 0) {
			playTrackAt(index);
	        getAnalyticsEventName();
	        getActivityTitleForAnalytics();
		}
	}

	/**
	 * Play and pause go to the service as action intents; play first hands over the activity
	 * playlist and starts at its current index, or 0 without a playlist.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play : {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio241921.this, audioService.getClass());
						intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
						startService(intent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause : {
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null, Audio241921.this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop : {
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null, Audio241921.this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev : {
					// When the service holds this playlist, prev and next are handled by the
					// service; otherwise only the playlist's current index moves and the list is
					// redrawn.
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null, Audio241921.this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next : {
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null, Audio241921.this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceMode.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
					    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.indicator_shuffle : {
					Playlist.ShuffleMode shuffleMode = getShuffleMode();
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat : {
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
					// naming the new mode.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF :
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK :
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS :
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default :
							break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Each entry uses its action as group id and the track index as item id, the pair
	 * onContextItemSelected reads back. A missing playlist or invalid index gives an empty menu.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem trackItem = playlist.getItem(trackIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone is offered only when hasTelephony holds, the same condition setTrackAsSound
			// requires for ringtones.
			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
			// Only remote files go into the download cache.
			if (trackItem != null && trackItem.isDownloadable() && ! trackItem.source.isLive()) {
				menu.add(11, trackIndex, 0, R.string.cache_menu_download_and_play);
				menu.add(12, trackIndex, 0, R.string.cache_menu_download);
				menu.add(13, trackIndex, 0, R.string.cache_menu_cancel);
				menu.add(14, trackIndex, 0, R.string.cache_menu_go_to_track);
				menu.add(15, trackIndex, 0, R.string.cache_menu_play);
				menu.add(16, trackIndex, 0, R.string.cache_menu_pause);
				menu.add(17, trackIndex, 0, R.string.cache_menu_stop);
				menu.add(18, trackIndex, 0, R.string.cache_menu_reset);
				menu.add(19, trackIndex, 0, R.string.cache_menu_delete);
			}
		}
	}

	// Private methods

	private String getItemDescription(AudioItem item) {
		// Builds "title (artist, album, year)" leaving out empty parts, then appends a remote
		// item's uri after a space; e.g. title "A", artist "B", album "C" give "A (B, C)". Without
		// a title the uri alone is used, and a null item gives "".
		String description = "";
	    if (item != null) {
		    description = item.title;
		    if (description != null && description.length() > 0) {
		    	String artist = item.artist;
		    	String album = item.album;
		    	String year = item.year;

		    	boolean gotArtist = artist != null && artist.length() > 0;
		    	boolean gotAlbum = album != null && album.length() > 0;
		    	boolean gotYear = year != null && year.length() > 0;
		    		
			    if (gotArtist || gotAlbum || gotYear) {
			        description += " (";
			
	        	    if (gotArtist) {
		        		description += artist;
			        	if (gotAlbum) {
			        		description += ", " + album;
			        	}
			        	if (gotYear) {
			        		description += ", " + year;
			        	}
		        	} else if (gotAlbum) {
			        	description += album;
			        	if (gotYear) {
			        		description += ", " + year;
			        	}
		        	} else if (gotYear) {
			        	description += year;
		        	}
			
			        description += ")";
			    }

			    if (item.isRemote()) {
			        if (description.length() > 0) {
			        	description += " "; // Separate from previous part with a space
			        }
					description += item.uri;
			    }
		    } else {
			    description = item.uri;
			    if (description == null || description.length() == 0) {
			    	description = "";
			    }
		    }
	    }
		// An empty description gives "", so callers that test the length fall back to the app
		// name.
		return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    private boolean canWriteSettings() {
		boolean canWrite = true;

		// Before Android M write-settings access is not a runtime permission, so the result stays
		// true there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (! Settings.System.canWrite(this)) {
				canWrite = false;
			}
		}
		
		return canWrite;
	}

    // requestCode: 1 ringtone, 2 notification sound, 3 alarm sound
    private void checkStoragePermissionThenSet(int requestCode, int trackIndex) {
    	// The request is stored before any dialog so the callbacks can resume it. requestCode
    	// doubles as the permission request code, which onRequestPermissionsResult maps back to a
    	// sound type.
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
	    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	            != PackageManager.PERMISSION_GRANTED) {
	        // Permission is not granted
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
	            // Explain first, then request the permission if the user agrees.
	            showConfirmDialog(
	            		getString(R.string.file_save_permission_request),
	            		new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
											Audio241921.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
	            		new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
	        } else {
	            ActivityCompat.requestPermissions(
	            		this,
	            		new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	            		requestCode);
	        }
	    } else {
	        // Permission has already been granted
	    	switch (requestCode) {
	    		// Already granted: the sound is set at once and the pending request cleared.
	    		case 1:
	    			setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
	    			break;
	    		case 2:
	    			setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
	    			break;
	    		case 3:
	    			setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
	    			break;
	    		default:
	    			break;
            }
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
	    }
    }

	/**
	 * Asks the manager to load the playlist file; the answer arrives as PLAYLIST_LOADED, with the
	 * playlist in getLoadedPlaylist, or as PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.action.LOAD",
				null, 
				this,
				Audio241921_PlaylistManager.class);
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241921_playlist.json");
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private boolean isDifferentFromLastHtml(String uri) {
		// False for a null uri and for the uri held in lastBadHtml.
		return uri != null && !uri.equals(lastBadHtml);
	}

	// Called after receiving track metadata
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// Lookup state is cleared at once; the dialog work is posted to the handler so it runs on
		// the UI thread.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3 /* TRACK_INFO_PROGRESS */);
					// A non-empty result fills the stream status block. A non-zero online value picks
					// the online text, and the description is added below the title after a blank
					// line.
					if (result != null && result != LoadResult.empty()) {
						final String newLine = System.getProperty("line.separator");
						if (result.getDescription().length() > 0) {
							// e.g. a description "D" gives the item title, two line separators,
							// then "D".
							trackInfoTitle = item.title + newLine + newLine + result.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// Stream status lines in order: online or offline, current and unique
						// listeners, peak, maximum, bitrate, joined by line separators.
						String metadata = "";
						if (result.online != 0) {
	    					metadata += getString( R.string.metadata_status_online ) +
	    						       newLine;
						} else {
	    					metadata += getString( R.string.metadata_status_offline ) +
	    						       newLine;
						}
						metadata += getString( R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners ) +
		     			            newLine;
						metadata += getString( R.string.metadata_peak_listeners, result.peakListeners ) +
	     			                newLine;
				    	metadata += getString( R.string.metadata_max_listeners, result.maxListeners ) +
	     			                newLine;
				    	metadata += getString( R.string.metadata_bitrate, result.bitrate );
						trackInfoShoutcast = metadata;
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are blanked, so dialog 2 hides their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio241921.this.showDialog(2 /* TRACK_INFO */);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	// Drops the pending lookup: its task and item.
	void clearTrackInfo() {
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	// New track info is shown from the top.
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	// Nothing to prepare: onPrepareDialog fills dialog 2 from the fields.
	void prepareTrackInfoDialog() {
	}
	
	/**
	 * iconRgb -1 takes the primary text colour of the toolbar theme, keeping the previous
	 * iconColor when the theme attribute is absent; any other value is used as given. The
	 * indicator colour then comes from the theme with iconColor as fallback, and the shuffle and
	 * repeat indicators are redrawn because their state chooses between the two colours.
	 */
	private void applyToolbarColors(int iconRgb) {
		if (iconRgb == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, toolbarTheme));
			}
		} else {
			iconColor = iconRgb;
		}
		
		indicatorColor = iconColor;  // Default
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getStyleColorOr(
					ThemeUtils.getThemeById(this, toolbarTheme),
					iconColor);
		}

		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
		    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
		    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
		    textView.setTextColor(iconColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
		    textView.setTextColor(iconColor);
		}
		
		button = (ImageView)findViewById(R.id.prev);
		if (button != null) {
		    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.next);
		if (button != null) {
		    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.indicator_shuffle);
		if (button != null) {
		    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		
		button = (ImageView)findViewById(R.id.indicator_repeat);
		if (button != null) {
		    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
		    textView.setTextColor(iconColor);
		}
	}
	
    private boolean hasTelephony() {
    	// Without a TelephonyManager the device counts as having telephony; otherwise any phone
    	// type other than NONE does.
    	TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	if (tm != null) {
	    	final int phoneType = tm.getPhoneType();
	    	return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    	}
    	return true;
    }

	private static String getAnalyticsEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps the RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int stType) {
		String typeName = null;
		switch (stType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + stType);
		}
		return typeName;
	}

	/**
	 * Moves the playlist's current index first so adapter and service agree, then sends a play
	 * intent with the index. Nothing is sent when the adapter has no item there or the service is
	 * unbound.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final AudioListAdapter trackAdapter = (AudioListAdapter)recyclerView.getAdapter();
		AudioItem trackItem = null;
		if (trackAdapter != null) {
			trackItem = (AudioItem)trackAdapter.getItem(trackIndex);
		}
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio241921.this, audioService.getClass());
			intent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Forces the title view to be found again on the next setTrackTitle.
			trackTitleView = null;
			// If the service is not bound yet, the same intent also binds it; onServiceConnected
			// then refreshes the seek bar.
			if (! audioServiceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBarState();
			}
		}
	}

	/**
	 * Writes to this activity's private preferences: listIndex, the first fully visible row or 0
	 * when there is none, and with a playlist its playback state name and current index.
	 * refreshPlaylistView reads listIndex back.
	 */
	private void savePreferences() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * Stores an empty playlist with the same cache key and modes as onCreate in the manager, then
	 * sends EXPAND carrying the resource array ids, file name and SAVE_AFTER_EXPANDING. The
	 * refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.action.EXPAND",
				null, 
				getApplicationContext(),
				Audio241921_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio241921/playlist_722780_613285_241921";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		Audio241921_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241921_track_files);
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241921_track_titles);
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241921_track_descriptions);
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241921_track_types);
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241921_playlist.json");
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

    /**
     * Creates the adapter the first time and otherwise swaps in the current playlist, then scrolls
     * to the saved listIndex.
     */
    private void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(
			    		this,
			        	this,
			        	this,
			        	playlist,
						R.layout.audio_list_row_audio241921));
			} else {
				AudioListAdapter trackAdapter = (AudioListAdapter)recyclerView.getAdapter();
				if (trackAdapter != null) {
					trackAdapter.setPlaylist(playlist);
				}
			}
			
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			
			// A pending refresh starts track 0 when the service is stopped, or paused on a
			// different playlist; it is cleared either way.
			if (refreshPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && ! isSamePlaylist)) {
		            playTrackAt(0);
	            }
				refreshPending = false;
			}
		}
    }

	/**
	 * OK opens the system write-settings screen for this app's package with request code 50,
	 * handled in onActivityResult; cancel or back drops the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    	pendingRequestCode = requestCode;
    	pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dlg, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
			    			startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
    }

	/**
	 * The same click listener serves both buttons and tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(Audio241921.this)
				.setMessage(message)
		       	.setPositiveButton(android.R.string.ok, onClickListener)
		    	.setNegativeButton(android.R.string.cancel, onClickListener)
		    	.setOnCancelListener(onCancelListener)
		    	.create()
		    	.show();
	}

	// Hands the track to SetRingtoneService as the given RingtoneManager sound type.
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		// Checks in order: external storage mounted, playlist present, valid index, item not a
		// live stream, and for ringtones hasTelephony; each failure shows its own toast. Otherwise
		// SetRingtoneService receives the item, the playlist folder and the sound type.
		final String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			if (playlist != null) {
				AudioItem trackItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (trackItem.source.isLive()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (! hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", trackItem);
						intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
				    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Can't write file.
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// True when the service holds a playlist matching this one, whether or not audio is
		// playing.
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Playback of another playlist does not switch these buttons; exactly one of play and
		// pause is visible afterwards.
		playing = playing && isPlayingCurrentPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void showToast(String message) {
		// Reuses one Toast and replaces its text; null or empty messages show nothing.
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
	 * 
	 * @param shuffleMode
	 * @param showMessage When not null or empty, shows a message in a Toast box
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String showMessage) {
		// Sets the mode on the activity playlist, shuffling it for SHUFFLE, then on the service's
		// playlist, which is shuffled only when it does not hold the same items as the activity
		// playlist. The mode name goes to the preferences read by getShuffleMode.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || ! serviceList.hasSameItems(playlist)) {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		// SHUFFLE tints the button with iconColor and keeps its drawable; any other mode sets the
		// shuffle drawable and indicatorColor.
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (shuffleMode) {
				case SEQUENTIAL :
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE :
					button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * 
	 * @param repeatMode
	 * @param showMessage When not null or empty, shows a message in a Toast box
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showMessage) {
		// Updates the service first, then the activity playlist, then the indicator and the stored
		// preference.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (showMessage != null && showMessage.length() > 0) {
			showToast(showMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF uses indicatorColor; ONE_TRACK shows the repeat-one drawable; both ONE_TRACK and
		// ALL_TRACKS end with iconColor.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeatMode) {
				case OFF :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// The stored name wins, with SEQUENTIAL when none is stored; valueOf throws
		// IllegalArgumentException for a name that is not a constant. The playlist and service
		// fallbacks apply only when no preferences object is returned.
		SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
	
		// As in getShuffleMode, with OFF as the default name.
		SharedPreferences prefs = getSharedPreferences("com.wellatix.lagu.anak.TK.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

	private void startRefreshProgress() {
		// Expands the refresh action view when the menu item exists; otherwise records the request
		// for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		// Collapses the action view and clears any deferred request.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private boolean cacheFileExists(String uri) {
		// True only with a bound cache service, a non-empty uri and an existing file at the
		// service's path for it.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getPath(uri)).exists();
	}

	// Hands a newly loaded playlist to the service, keeping the service's current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// If the service's list is neither the activity's previous playlist object nor matching
		// the new one, the service keeps its own list. Otherwise the new playlist takes the
		// service's current track, found by item and then by uri when the list's index no longer
		// points at it, plus the service's playback state, before being handed to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.reset();
				if (! serviceList.isSameObject(playlist)) {
					if (! serviceList.matches(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || ! AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						// The service list's current index doesn't match the service's current track
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							index = newPlaylist.indexOf(serviceItem);
							if (index == -1) {
								index = newPlaylist.indexOf(serviceItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * Updates the controls from service broadcasts, ignoring every one of them unless the service
	 * holds this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (! isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action)) {
		        String stateText = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
		        intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException if the state extra is not a
				// PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the title, switches to the pause button, stops blinking and
					// resets progress to 0:00.
					case Preparing :
						if (audioService != null) {
					        setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
				        if (seekBar != null) {
					        seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
				    case Stopped :
						if (seekBar == null) {
					        seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
					        seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stopped player blanks the title unless it already shows the no_track
						// text.
						if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
						    setTrackTitle("");
				        }
				        break;
					case Playing :
				        // Playing restarts position updates through updateSeekBarState.
				        updateSeekBarState();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused :
						updatePlayPauseButtons(false);
						// Paused makes the current time blink.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default :
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
		            int seekPosition = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(seekPosition);
			        setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
		        String nowPlayingText = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
		        // Empty text shows no_track; while the service is stopped and the title is not
		        // no_track, incoming text is blanked to match the Stopped handling.
		        if (nowPlayingText == null || nowPlayingText.length() == 0) {
		        	nowPlayingText = getString(R.string.no_track);
		        } else if (audioService != null
		        		&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
		        		&& statusText != null
		        		&& ! statusText.equals(getString(R.string.no_track))) {
		        	nowPlayingText = "";
		        }
			    setTrackTitle(nowPlayingText);
			} else if ("com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			} else if ("com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action)) {
		        final String errorMessage = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
		        if (errorMessage != null) {
		            setTrackTitle(errorMessage);
		        }
		    }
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

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Receives the result broadcasts of SetRingtoneService and takes no action on either.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
		    if ("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action)) {
		    	// Nothing to do.
		    } else if ("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action)) {
		    	// Nothing to do.
		    }
		}
	}
	
	/**
	 * Applies playlists the manager loaded or expanded: the stored modes are set on them, the
	 * service is synced, the list redrawn and the indicators refreshed; a loaded playlist is also
	 * saved back.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
		    if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
		        // Decided before the playlist is replaced, so it compares the service's list with
		        // the previous activity playlist.
		        boolean useServicePlaylist = audioService != null
		        		&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
		        
		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();

		        Playlist newPlaylist = Audio241921_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
			        updateSeekBarState();
			        if (audioService != null && isPlayingCurrentPlaylist()
			        		&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
	                }
			    }
		    } else if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			    // No saved playlist could be loaded, so it is built again by expansion.
			    expandPlaylist();
		    } else if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	            boolean useServicePlaylist = audioService != null
	            		&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

		        Playlist.RepeatMode repeatMode = getRepeatMode();
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();

		        Playlist newPlaylist = Audio241921_PlaylistManager.getLoadedPlaylist();
			    if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
			        playlist.shuffleMode = shuffleMode;
			        syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
			    }
			    // The spinner stops even when no playlist arrived.
			    stopRefreshProgress();
		    } else if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			    // Nothing to do.
			} else if ("com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status extra is not a PlaylistStatus constant name.
					PlaylistStatus statusEnum = PlaylistStatus.valueOf(status);
					switch (statusEnum) {
					    case ERROR_EXPANDING:
					    	stopRefreshProgress();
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
			AudioListAdapter trackAdapter = (AudioListAdapter)recyclerView.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setCacheLoader(cacheLoader);
			}
			// At most one sync task runs; a broadcast during a running task starts none, and that
			// task's result stands.
			if (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED) {
				cacheTask = new CacheSyncTask();
				cacheTask.activity = Audio241921.this;
				cacheTask.execute();
			}
		}
	}

	/**
	 * On connect it picks up the service, refreshes the seek bar, blinks if paused, then
	 * reconciles playlists: a non-empty service list matching ours replaces the activity's
	 * playlist object, and an empty or missing one receives ours.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).service.get();
			audioServiceBound = true;

	        updateSeekBarState();
	        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
	        }

			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.matches(serviceList)) {
						// Adopt the service's copy of the same playlist.
						playlist = serviceList;
						audioService.startIndex = 0;
			            audioService.setAutoPlay(false);
						AudioListAdapter trackAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (trackAdapter != null) {
							trackAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh starts track 0 once the service is present.
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			audioServiceBound = false;
		}
	};

	/**
	 * The bound cache service also serves as the adapter's cacheLoader and is switched to this
	 * activity's cache file.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).service.get();
			cacheLoader = cacheService;
			cacheServiceBound = true;
			cacheService.switchCache("Audio241921_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheLoader = null;
		}
    };

	// Toggles the current time display on and off while playback is paused.
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Each call applies blinkVisible and then flips it, so the view alternates between
			// visible and invisible on successive ticks.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = ! blinkVisible;
			}
    	}
    });

	/**
	 * Reposts itself every 1000 ms through the seek bar while the service reports playing, and
	 * stops once playback stops or the seek bar is gone. A position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
    	@Override
        public void run() {
	    	if (audioService != null) {
			    if (seekBar != null) {
		    		int currentPosition = audioService.getPosition();
		    		if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
				        setCurrentTimeText(TimeFormatter.format(currentPosition));
		    		} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
		    		}
			        if (audioService.isPlaying()) {
			        	seekBar.postDelayed(progressUpdater, 1000L);
			        }
			    }
			}
        }
	};

	private void setTrackTitle(String title) {
		// statusText is what onSaveInstanceState stores and what the stopped-state checks compare
		// with no_track.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private void updateSeekBarState() {
		// The seek bar is looked up again on each call since onStop drops it. It is enabled only
		// while the service holds this playlist; with a track, its max is the duration, both time
		// labels are filled, and updates start if playing.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
		    if (audioService != null && isPlayingCurrentPlaylist()) {
			    seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title comes from the service only when the title view has not been found
					// since its last reset.
					if (trackTitleView == null) {
				        setTrackTitle(audioService.getTrackTitle());
					}
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
				        seekBar.setProgress(currentPosition);
				        setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
				        seekBar.setProgress(0);
				        setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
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
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only on this playlist; the time label follows
						// the drag either way.
						if (fromUser && audioService != null) {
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
		    } else {
			    seekBar.setEnabled(false);
	        }
		}
    }
    
	private void savePlaylist() {
		// The playlist travels through the manager's static setLoadedPlaylist; the SAVE intent
		// carries only the file name.
		Intent intent = new Intent(
				"com.wellatix.lagu.anak.TK.Audio241921.PlaylistManager.action.SAVE",
				null, 
				this,
				Audio241921_PlaylistManager.class);
		intent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241921_playlist.json");
		Audio241921_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
    }

	// Brings the cache service's per-track state in line with the playlist and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute; the task reads the activity's playlist and services from its
		 * background thread.
		 */
		Audio241921 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Walks the playlist until done or cancelled. An entry marked complete stays so only
			// when isCleanupEnabled() is true and its file exists. With a service, a queued entry
			// is downloaded when auto download is on, a playing or streaming entry that is not the
			// current track becomes STOPPED, and the current track gets STREAMING, PLAYING or
			// PAUSED. Returns whether any status changed.
			boolean refresh;
			Playlist playlist = activity.playlist;
			
			if (playlist != null && activity.cacheService != null) {
				final boolean keepCache = CacheSettings.isCleanupEnabled();
				final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingCurrentPlaylist = playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is AudioItem.empty(),
					// which isSameAs is then compared with.
					AudioItem currentItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					refresh = false;
					for (int i = 0; i < size && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
			    			String uri = item.uri;
			    			boolean isPlayingCurrentItem = item.isSameAs(currentItem);
			    			if (activity.cacheService.contains(uri)) {
				    			CacheItem cacheItem = activity.cacheService.getItem(uri);
					    		if (cacheItem.complete && ! (keepCache && activity.cacheFileExists(uri))) {
				    				activity.cacheService.setComplete(uri, false);
				    				refresh = true;
					    		}
					    		CacheItem.CacheState state = cacheItem.state;
    							if (autoDownload && state == CacheItem.CacheState.QUEUED) {
    			    				if (item.isDownloadable() && ! item.source.isLive()) {
    		    						activity.cacheService.requestDownload(item.uri, false, false);
    			    				}
					            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
					            		&& (! playingCurrentPlaylist || ! isPlayingCurrentItem)) {
					            	activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
					            	refresh = true;
					            }
			    			}
			    			if (playingCurrentPlaylist && isPlayingCurrentItem) {
			    				if (activity.audioService.isPlaying()) {
					    			if (activity.audioService.isStreaming()) {
					            		activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
					            		refresh = true;
					    			} else {
					            		activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
					            		refresh = true;
					        		}
					    		} else if (activity.audioService.isPaused()) {
				        			activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
					        		refresh = true;
					        	}
			                }
				        }
					}
				} else {
					int size = playlist.size();
					refresh = false;
					for (int i = 0; i < size && ! isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
			    			String uri = item.uri;
			    			if (activity.cacheService.contains(uri)
			    					&& activity.cacheService.getItem(uri).complete
			    					&& ! (keepCache && activity.cacheFileExists(uri))) {
			    				activity.cacheService.setComplete(uri, false);
			    				refresh = true;
			    			}
					    }
					}
				}
			} else {
				refresh = false;
			}
			
			return new Boolean(refresh);
		}

	    @Override
	    protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Redraws the list only for an uncancelled run that changed something.
			Boolean refreshResult = (Boolean)result;
	    	if (! isCancelled() && refreshResult && activity.recyclerView != null) {
    			RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
	    	}
		}
	}

	/*
	 * Runnable that shows the track info dialog with only the item's own title and
	 * description.
	 */
	static final class ShowTrackInfoRunnable
		implements
			Runnable {
		final Audio241921 activity;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio241921 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// Removes the progress dialog and clears the lookup, then fills the info fields from
			// the item alone with the scroll reset before showing dialog 2.
			activity.removeDialog(3);
			activity.clearTrackInfo();
			activity.prepareTrackInfoDialog();
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfoViews();
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}
}
