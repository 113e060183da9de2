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

import com.wellatix.lagu.anak.TK.AudioService.PlaybackState;
import com.wellatix.lagu.anak.TK.CacheItem.CacheState;
import com.wellatix.lagu.anak.TK.Playlist.ExpandMode;
import com.wellatix.lagu.anak.TK.Playlist.PlaylistExpander;
import com.wellatix.lagu.anak.TK.Playlist.RepeatMode;
import com.wellatix.lagu.anak.TK.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio241926 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.AudioItemClickListener, AudioListAdapter.TrackMenuListener
{
	/**
	 * Background pass over the playlist that corrects cache entries: complete entries whose file
	 * check fails are reset, queued entries may be downloaded, and playing, streaming, paused or
	 * stopped states are made to follow the service. The result is a Boolean that tells
	 * onPostExecute whether to redraw the list. The activity field must be set before execute, as
	 * AudioCacheServiceReceiver does, because doInBackground reads it with no null check.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Owning activity, assigned by the caller after construction; its playlist, cacheService
		 * and audioService fields are read from the background thread.
		 */
		Audio241926 activity;
		@Override
		protected final Object doInBackground(final Object[] params)
		{
			// Decides whether onPostExecute refreshes the list. It turns true on any setComplete
			// or setStatus call, which includes the playing, streaming or paused status written
			// for the active track on every pass.
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				// When cleanup is off, fileOk below stays false, so every entry marked complete is
				// set back to incomplete. When it is on, only entries whose cached file is missing
				// are reset.
				boolean keepComplete = CacheSettings.isCleanupEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// If the service plays another list, the active track is the empty item, and
					// no row here is treated as the active one.
					boolean playingCurrentPlaylist = playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					String itemUri;
					// isCancelled is checked on each step so that onStop, which cancels the task,
					// ends the loop early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							itemUri = item.uri;
							boolean isActiveTrack = item.isSameAs(currentTrack);
							if (activity.cacheService.contains(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								// The file check needs cleanup on, a bound cache service and a
								// non-empty uri. If any of these fails, fileOk stays false and the
								// entry loses its complete flag.
								if (cacheItem.complete)
								{
									boolean fileOk = false;
									if (keepComplete && activity.cacheService != null && itemUri != null)
									{
										if (itemUri.length() > 0)
										{
											File file = new File(activity.cacheService.getPath(itemUri));
											fileOk = file.exists();
										}
									}
									if (!fileOk)
									{
										activity.cacheService.setComplete(itemUri, false);
										changed = true;
									}
								}
								// state comes from the CacheItem fetched before setComplete ran,
								// so it is the state the entry had when the pass reached it.
								CacheState state = cacheItem.state;
								// With auto download on, a queued downloadable item that is not a
								// live stream is requested with the same two false flags the
								// queue-download menu uses.
								if (autoDownload && state == CacheState.QUEUED)
								{
									if (item.isDownloadable())
									{
										if (!item.source.isLive())
											activity.cacheService.requestDownload(item.uri, false, false);
									}
								}
								else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
								{
									// set to stopped if necessary
									if (!playingCurrentPlaylist || !isActiveTrack)
									{
										// For example, after the service moves from track 2 to
										// track 3, the entry for track 2 still reads PLAYING and
										// is set to STOPPED here.
										activity.cacheService.setStatus(itemUri, CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// set playing or paused if necessary
							if (playingCurrentPlaylist && isActiveTrack)
							{
								// This runs whether or not the cache holds the uri. The service
								// decides between STREAMING and PLAYING; a paused service gives
								// PAUSED, and any other state writes nothing.
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(itemUri, CacheState.STREAMING);
										changed = true;
									}
									else
									{
										activity.cacheService.setStatus(itemUri, CacheState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(itemUri, CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file check runs; playback states are
					// left as they are.
					String itemUri;
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if (item != null)
						{
							itemUri = item.uri;
							if (activity.cacheService.contains(itemUri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(itemUri);
								if (cacheItem.complete)
								{
									boolean fileOk = false;
									if (keepComplete && activity.cacheService != null && itemUri != null)
									{
										if (itemUri.length() > 0)
										{
											File file = new File(activity.cacheService.getPath(itemUri));
											fileOk = file.exists();
										}
									}
									if (!fileOk)
									{
										activity.cacheService.setComplete(itemUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask type passes results as Object; onPostExecute casts
			// it back.
			return Boolean.valueOf(changed);
		}
		@Override
		protected final void onCancelled()
		{
		}
		@Override
		protected final void onPostExecute(final Object result)
		{
			Boolean changed = (Boolean)result;
			// A task cancelled by onStop does not touch the list, even if it had already changed
			// entries.
			if (!isCancelled() && changed)
			{
				if (activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Keeps the controls in step with AudioService broadcasts. Every broadcast is ignored unless
	 * the service is bound and plays a list matching this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if (isPlayingCurrentPlaylist())
			{
				if ("com.wellatix.lagu.anak.TK.broadcast.STATE_CHANGED".equals(action))
				{
					final String stateName = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.STATE");
					@SuppressWarnings("unused")
					final int playerType = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold the exact name of a PlaybackState constant; a
					// missing or unknown name makes valueOf throw instead of reaching the default
					// case.
					final PlaybackState state = PlaybackState.valueOf(stateName);
					switch (state)
					{
						case Stopped:
							// onStop clears seekBar, so a Stopped broadcast that arrives before
							// updateSeekBar runs looks the view up again.
							if (seekBar == null)
							{
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							// The blinker is stopped for Stopped, Preparing and Playing, and
							// started only for Paused. The time view is made visible right after
							// stop so it is never left hidden.
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// The title is cleared unless it shows the no_track text, which stays
							// so the bar does not go blank.
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
									setTrackTitle("");
							}
							break;
						// A new track is loading: its title is shown at once, the pause button
						// appears, and the time restarts from 0:00.
						case Preparing:
							if (audioService != null)
								setTrackTitle(audioService.getTrackTitle());
							updatePlayPauseButtons(true);
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTime("0:00");
							break;
						// updateSeekBar sets the maximum and starts the once-a-second
						// progressUpdater loop again.
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null)
							{
								if (currentTimeView != null)
								{
									blinker.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						// Only Paused starts the blinker, which flips the current time view
						// between visible and invisible.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null)
								blinker.start();
							break;
						default:
							break;
					}
					// Every state change redraws the rows so their playing, paused or stopped
					// marks follow the service.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.wellatix.lagu.anak.TK.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is used both as seek bar progress and, through
						// TimeFormatter, as the time text; a missing extra gives 0.
						int position = intent.getIntExtra("com.wellatix.lagu.anak.TK.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				}
				else if ("com.wellatix.lagu.anak.TK.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlaying = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.NOW_PLAYING_TEXT");
					// An empty or missing text shows the no_track string. If the service is
					// stopped, a real title is replaced by "" unless the bar already shows
					// no_track.
					if (nowPlaying == null || nowPlaying.length() == 0)
					{
						nowPlaying = getString(R.string.no_track);
					}
					else if (audioService != null)
					{
						if (audioService.getPlaybackState() == PlaybackState.Stopped)
						{
							if (statusText != null)
							{
								if (!statusText.equals(getString(R.string.no_track)))
									nowPlaying = "";
							}
						}
					}
					setTrackTitle(nowPlaying);
				}
				else if (!"com.wellatix.lagu.anak.TK.broadcast.TRACK_CHANGED".equals(action)
					&& "com.wellatix.lagu.anak.TK.broadcast.ERROR".equals(action))
				{
					// Only ERROR reaches here; TRACK_CHANGED broadcasts have no effect. A missing
					// error message leaves the title unchanged.
					final String errorMsg = intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.ERROR_MESSAGE");
					if (errorMsg != null)
					{
						setTrackTitle(errorMsg);
					}
				}
			}
		}
	}
	/**
	 * Reacts to cache service status broadcasts (downloading, downloaded, deleted and so on)
	 * registered in onStart.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Each cache change is reconciled with the playlist and shown in the list.
			AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
			// The loader is null while the cache service is unbound, and the adapter receives that
			// null too.
			if (adapter != null)
				adapter.setCacheLoader(cacheLoader);
			// At most one CacheStatusTask runs at a time; broadcasts that arrive while one is
			// running start no new task and are not queued.
			if (cacheStatusTask == null || cacheStatusTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				cacheStatusTask = new CacheStatusTask();
				cacheStatusTask.activity = Audio241926.this;
				cacheStatusTask.execute();
			}
		}
	}
	/**
	 * Registered for the ringtone service's success and error broadcasts; both actions currently
	 * leave the screen unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	/**
	 * Applies the results of the playlist manager service: a loaded or expanded list replaces the
	 * current one, a failed load starts an expansion, and an expansion error stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			boolean shouldStartPlaying = false;
			if ("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Checked before the playlist field is replaced, so it asks whether the service
				// had no list or held the old one; only then is the new list handed over below.
				shouldStartPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Shuffle and repeat come from preferences and override whatever modes the loaded
				// list carried.
				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio241926_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded list becomes the activity's list first, because syncPlaylist
					// compares the service's list against this field.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager; the expanded branch
					// below skips this because its request already asked to save after expanding.
					savePlaylist();
					if (shouldStartPlaying)
					{
						// startIndex 0 is set each time a list is handed to the service, as
						// everywhere else in this class.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if (audioService != null)
					{
						// If the service was already paused on this list, the time display resumes
						// blinking.
						if (isPlayingCurrentPlaylist())
						{
							if (audioService.getPlaybackState() == PlaybackState.Paused)
								if (blinker != null)
									blinker.start();
						}
					}
				}
			}
			else if ("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be used, so the list is rebuilt from the resource arrays;
				// the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as the loaded branch, without savePlaylist and the blink restart, and
				// ending with the spinner collapsed.
				shouldStartPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				final RepeatMode repeatMode = getRepeatMode();
				final ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio241926_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (shouldStartPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				collapseRefreshAction(); // collapse progress spinner
			}
			else if ("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String presetStatus = intent.getStringExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.STATUS");
				if (presetStatus != null)
				{
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(presetStatus);
					switch (status)
					{
						case ERROR_EXPANDING:
							collapseRefreshAction(); // collapse progress spinner
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Builds the share text for a track. The title comes first, then the present parts of artist,
	 * album and year in parentheses, then the uri for remote items, all placed in the listening_to
	 * string. For example, title "T" with no artist, album "B" and year "Y" gives "T (B, Y)". A
	 * track with no title gives its uri alone, with no metadata and no second uri.
	 */
	private String describeTrack(AudioItem item)
	{
		String result = "";
		if (item != null)
		{
			result = item.title;
			if (result != null && result.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					result = result + " (";
					if (hasArtist)
					{
						result = result + artist;
						if (hasAlbum)
							result += ", " + album;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasAlbum)
					{
						result += album;
						if (hasYear)
							result += ", " + year;
					}
					else if (hasYear)
					{
						result += year;
					}
					result = result + ")";
				}
				// The uri is added only after a non-empty title, so a remote track with no title
				// does not show its uri twice.
				if (item.isRemote())
				{
					if (result.length() > 0)
						result += " ";
					result += item.uri;
				}
			}
			else
			{
				// With no title, the uri alone is used, or "" when it is empty too.
				String uri = item.uri;
				if (uri == null || uri.length() <= 0)
					result = "";
				else
					result = item.uri;
			}
		}
		// An empty result stays "", so the callers fall back to the app name.
		result = result.length() == 0 ? "" : getString(R.string.listening_to, result);
		return result;
	}
	/**
	 * Second step of setting a sound, after write-settings access is known. It records the request
	 * in pendingType and pendingIndex, then either asks for storage permission (with a rationale
	 * dialog when the system asks for one) or, when already granted, sets the sound at once.
	 * requestCode doubles as the permission request code, so onRequestPermissionsResult must keep
	 * matching cases for codes 1 to 3.
	 */
	private void ensureStorageAndSet(int requestCode, int trackIndex)
	{
		pendingType = requestCode;
		pendingIndex = trackIndex;
		// When permission is granted the sound is set here; otherwise the answer arrives later in
		// onRequestPermissionsResult, which reads pendingIndex.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The same listener serves both buttons: OK sends the permission request with the
				// stored type, while Cancel, another button or dismissing the dialog clears the
				// pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									android.support.v4.app.ActivityCompat.requestPermissions(Audio241926.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingType = -1;
									pendingIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dialog)
						{
							pendingType = -1;
							pendingIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				android.support.v4.app.ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			// A requestCode outside 1 to 3 sets nothing, but the pending request is still cleared.
			switch (requestCode)
			{
				case REQUEST_SET_RINGTONE:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending request is used up once the sound has been handed off.
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * Request codes 1 to 3 serve as pendingType values, permission request codes and the selector
	 * in ensureStorageAndSet; 50 marks the return from the write-settings screen.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_OPEN_SETTINGS = 50;

	// Context menu groups
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	/**
	 * Each group id names a context menu action; onCreateTrackMenu adds items with these ids and
	 * onContextItemSelected switches on them, so the two must stay in step.
	 */
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_CACHE_TRACK = 11;
	private static final int CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	/**
	 * PLAY and PLAY_SELECTED are handled alike: both start the long-pressed track.
	 */
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY_SELECTED = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_PLAYING_TRACK = 18;
	private static final int CONTEXT_MENU_GROUP_REMOVE_TRACK = 19;

	// Dialog ids
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * 24 × 60 × 60 × 1000 ms; the maximum age passed when loading the saved playlist on a fresh
	 * start or after onRestart.
	 */
	private static final long MILLISECONDS_IN_DAY = 86400000L;

	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * True while the track info dialog is on screen; it is saved across recreation and cleared by
	 * the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;
	/**
	 * List shown in the RecyclerView. It can be replaced by the manager broadcasts or by the
	 * service's own list in onServiceConnected, so code keeps no other long-lived reference to it.
	 */
	private Playlist playlist;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * One Toast is reused so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	/**
	 * Cleared in onStop and looked up again by updateSeekBar or the Stopped broadcast.
	 */
	private SeekBar seekBar;

	// Constants for storing preferences
	private static final String PREFERENCES_NAME = "com.wellatix.lagu.anak.TK.AudioActivity";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Name of the saved playlist JSON passed to the manager on load, save and expand.
	 */
	protected static final String mainJsonFileName = "Audio241926_playlist.json";

	/**
	 * bindingRequested is set as soon as bindService is called, before the connection arrives, so
	 * onStop unbinds even if the connection never completed.
	 */
	private boolean serviceBound = false;
	private boolean bindingRequested = false;
	private TextView trackTitleView;
	private AudioCacheService cacheService;
	/**
	 * Stays -1 until onCreate looks it up; the share actions use it for the fallback text.
	 */
	int appNameResId = -1;
	/**
	 * A set-sound request waiting on a permission or the settings screen; -1 in either field means
	 * nothing is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private boolean cacheBound;
	private boolean cacheBindingRequested;
	private PlayerType playerType = PlayerType.STREAM;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private int iconColor = 0xDFFFFFFF; // white, 87% alpha
	private int accentColor = 0xDFFFFFFF; // white, 87% alpha

	/**
	 * These flags gate both the context menu entries and their handlers; a disabled entry still
	 * counts as handled.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private static boolean firstRun = true;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string.
	 */
	private String statusText;
	/**
	 * Stream uri for which isNewHtml returns false, which makes the track info dialog skip the
	 * stream lookup; it survives recreation under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	private Audio241926.CacheStatusTask cacheStatusTask;
	/**
	 * True when the track types need the playlist manager service; it controls loading in
	 * onCreate, reloading in onRestart, saving in onStop and whether the refresh action appears.
	 */
	private boolean playlistExpandable;
	private int rotation = -1;
	private boolean retainingConfig;

	private int toolbarColor;
	/**
	 * Toggled on each blinker tick, so the time view flips between visible and invisible on
	 * alternate ticks.
	 */
	private boolean blinkOn = false;
	/**
	 * BlinkController runs this runnable repeatedly between start and stop; it is started for
	 * Paused and stopped for every other state and in onStop.
	 */
	private BlinkController blinker = new BlinkController(
		new Runnable() {
			@Override
			public final void run()
			{
				if (currentTimeView != null)
				{
					if (blinkOn)
						currentTimeView.setVisibility(View.VISIBLE);
					else
						currentTimeView.setVisibility(View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
	/**
	 * Created with the activity on the main thread; task callbacks post dialog work through it so
	 * that work runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Moves the seek bar and time text to the service position, then re-posts itself after 1000 ms
	 * while the service is playing, so the loop ends on its own once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// A position of -1 means the service has none; the bar is given -1 and the
					// text shows 0:00.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTime("0:00");
					}
					// Posting through the seek bar ties each tick to that view's message queue.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
	/**
	 * Receives the AudioService binding requested in onStart or playTrackAt, then brings the seek
	 * bar, blinker, playlist and mode indicators in line with the service.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@SuppressWarnings("unchecked")
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder must be a ServiceBinder from this app; service.get() gives the
			// AudioService, and the reference is kept until onDestroy, not cleared on disconnect.
			audioService = (AudioService)((ServiceBinder)binder).service.get();
			serviceBound = true;

			// Update the seekbar and listener using the active service
			updateSeekBar();

			if (audioService.getPlaybackState() == PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			// If the service already holds a non-empty list with the same tracks, the activity
			// adopts that object so both share one current index and state. If the service has
			// none or an empty one, it is given this list. A different non-empty list in the
			// service is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist activePlaylist = audioService.getPlaylist();
				// Both branches set startIndex 0 and turn auto-play off, so binding never starts
				// playback by itself.
				if (activePlaylist != null && activePlaylist.size() != 0)
				{
					// keep using the service's playlist when it holds the same tracks
					if (playlist.matches(activePlaylist))
					{
						playlist = activePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(activePlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A pending refresh plays the first track once both the list and the service
				// exist.
				if (pendingRefresh)
				{
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Only the bound flag is cleared; audioService keeps its reference, so later null checks
		// on it still pass.
		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};
	/**
	 * Binding to the download cache; while bound, the same object serves as cacheService and as
	 * the adapter's cacheLoader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).service.get();
			cacheLoader = cacheService;
			cacheBound = true;
			// Selects the cache data file for this screen's tracks.
			cacheService.switchCache("Audio241926_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};
	/**
	 * Same object as cacheService while bound and null after disconnect; AudioCacheServiceReceiver
	 * passes it to the adapter.
	 */
	private CacheLoader cacheLoader;
	protected static final String PARENT_KEY = "material";
	/**
	 * needRefreshAction keeps the refresh menu item; startProgressWhenReady records a spinner
	 * request made before that item existed.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * When true, the first track is played as soon as both the list and the service are ready, and
	 * the flag is cleared.
	 */
	private boolean pendingRefresh;
	private boolean startProgressWhenReady;
	private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

	/**
	 * Lookup running for the info dialog; it is cancelled when the progress dialog is cancelled or
	 * the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose info is being fetched; it is saved as a Parcelable so a recreated activity can
	 * resume the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * Values shown in the info dialog, filled by showTrackInfo and saved across recreation.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoTitle;
	String trackInfoYear;

	/**
	 * Null until the player connection arrives and again after onDestroy.
	 */
	private AudioService audioService;

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio241926_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON list, passing maxAgeMS as its age
	 * limit; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMS)
	{
		Intent playlistManagerIntent = new Intent("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.action.LOAD", null, this, Audio241926_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", Audio241926.mainJsonFileName);
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
		startService(playlistManagerIntent);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, PARENT_KEY);
	}

	/**
	 * Handles the return from the write-settings screen. The result code is ignored and access is
	 * checked again: if it was granted and a request is pending, the storage step follows;
	 * otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent)
	{
		switch (requestCode)
		{
			case REQUEST_OPEN_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingType != -1 && pendingIndex != -1)
					{
						ensureStorageAndSet(pendingType, pendingIndex);
					}
				}
				else
				{
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Handles the control bar buttons by view id.
	 */
	@Override
	public void onClick(final View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands this activity's list to the service and starts the track at the
					// list's current index, or 0 when the list is null.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					//Start analytics tracking
					@SuppressWarnings("unused")
					String eventName = getEventName();
					@SuppressWarnings("unused")
					String title = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When the service plays this list, previous and next go to the service; otherwise
				// only the local index moves and the list is redrawn, with no sound.
				if (isPlayingCurrentPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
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
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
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
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new
				// state.
				if (getShuffleMode() == ShuffleMode.SEQUENTIAL)
				{
					String toastText = getString(R.string.audio_shuffle_is_on);
					setShuffleMode(ShuffleMode.SHUFFLE, toastText);
				}
				else
				{
					String toastText = getString(R.string.audio_shuffle_is_off);
					setShuffleMode(ShuffleMode.SEQUENTIAL, toastText);
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at each step.
				RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						{
							String toastText = getString(R.string.repeating_current_song);
							setRepeatMode(RepeatMode.ONE_TRACK, toastText);
						}
						break;
					case ONE_TRACK:
						{
							String toastText = getString(R.string.repeating_all_songs);
							setRepeatMode(RepeatMode.ALL_TRACKS, toastText);
						}
						break;
					case ALL_TRACKS:
						{
							String toastText = getString(R.string.repeat_is_off);
							setRepeatMode(RepeatMode.OFF, toastText);
						}
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean result = false;
		// The menu item id carries the playlist index of the long-pressed row and the group id
		// carries the action. onCreateTrackMenu builds items that way. An id of -1 skips every
		// action and falls through to the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			String action;
			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Setting a sound needs write-settings access first (API 23 and later) and then
				// storage permission; either step may open a dialog and finish later through the
				// pending fields.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageAndSet(REQUEST_SET_RINGTONE, trackIndex);
						}
						else
						{
							// Ask to open the system settings; setting the sound is retried when it returns.
							requestWriteSettings(REQUEST_SET_RINGTONE, trackIndex);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageAndSet(REQUEST_SET_NOTIFICATION, trackIndex);
						}
						else
						{
							// Ask to open the system settings; setting the sound is retried when it returns.
							requestWriteSettings(REQUEST_SET_NOTIFICATION, trackIndex);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							ensureStorageAndSet(REQUEST_SET_ALARM, trackIndex);
						}
						else
						{
							// Ask to open the system settings; setting the sound is retried when it returns.
							requestWriteSettings(REQUEST_SET_ALARM, trackIndex);
						}
					}
					result = true;
					break;
				// A track that gives no description falls back to the app name in the listening_to
				// string.
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String shareString = describeTrack(audioItem);
								if (shareString.length() == 0)
									shareString = getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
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
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_PLAY:
					{
						playTrackAt(trackIndex);
						//Start analytics tracking
						@SuppressWarnings("unused")
						String eventName = getEventName();
						@SuppressWarnings("unused")
						String title = getActivityTitleForAnalytics();
						result = true;
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY_SELECTED:
					{
						playTrackAt(trackIndex);
						//Start analytics tracking
						@SuppressWarnings("unused")
						String eventName = getEventName();
						@SuppressWarnings("unused")
						String title = getActivityTitleForAnalytics();
						result = true;
					}
					break;
				// Pause and stop act only when the long-pressed row is the current track of the
				// list the service is playing; otherwise the item is used up with no effect.
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null)
					{
						boolean paused = false;
						// Both the playlist match and the current-index check must hold, so
						// pausing another row of the playing list does nothing.
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							paused = true;
						}
						if (paused)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							action = audioService.getPauseAction();
							Intent pauseIntent = new Intent(action, null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					result = true;
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null)
					{
						boolean stopped = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							stopped = true;
						}
						if (stopped)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							action = audioService.getStopAction();
							Intent stopIntent = new Intent(action, null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					result = true;
					break;
				// Reset: the playing row is sought back to 0 and its cached progress cleared; any
				// other row only has its cached progress cleared, and only while the cache service
				// is bound.
				case CONTEXT_MENU_GROUP_PLAYING_TRACK:
					if (audioService != null && playlist != null)
					{
						boolean needsUpdate = false;
						boolean playing = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							playing = true;
						}
						if (playing)
						{
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setProgress(playlist.getUri(trackIndex), 0);
							needsUpdate = true;
						}
						else if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
							needsUpdate = true;
						}
						if (needsUpdate)
						{
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					result = true;
					break;
				// Deletes the cached file, directly through the bound cache service or, when
				// unbound, by a DELETE intent that starts the service.
				case CONTEXT_MENU_GROUP_REMOVE_TRACK:
					if (playlist != null)
					{
						AudioItem deleteItem = playlist.getItem(trackIndex);
						if (deleteItem != null)
						{
							// The uri travels in the FROM_URI extra when the service has to be
							// started.
							if (cacheService != null)
							{
								cacheService.deleteCachedFile(deleteItem.uri);
							}
							else
							{
								final Intent deleteFileIntent =
									new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteFileIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", deleteItem.uri);
								startService(deleteFileIntent);
							}
						}
					}
					result = true;
					break;
				// Download and play: the bound call passes true as its third argument, and the
				// unbound fallback sets AUTOPLAY to true. Live streams are skipped.
				case CONTEXT_MENU_GROUP_CACHE_TRACK:
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(trackIndex);
						if (downloadItem != null)
						{
							boolean isDownloadable = downloadItem.isDownloadable();
							if (isDownloadable && !downloadItem.source.isLive())
							{
								if (cacheService != null)
								{
									// The queue-download case below makes the same call with false
									// as the third argument.
									cacheService.requestDownload(downloadItem.uri, false, true);
								}
								else
								{
									final Intent downloadIntent =
										new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", downloadItem.uri);
									downloadIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", true);
									startService(downloadIntent);
								}
								//Start analytics tracking
								@SuppressWarnings("unused")
								String eventName = getEventName();
								@SuppressWarnings("unused")
								String title = getActivityTitleForAnalytics();
							}
						}
					}
					result = true;
					break;
				// Queue download: as above, but with auto-play off in both paths.
				case CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem downloadItem = playlist.getItem(trackIndex);
						if (downloadItem != null)
						{
							boolean isDownloadable = downloadItem.isDownloadable();
							if (isDownloadable && !downloadItem.source.isLive())
							{
								if (cacheService != null)
								{
									cacheService.requestDownload(downloadItem.uri, false, false);
								}
								else
								{
									final Intent downloadIntent =
										new Intent("com.wellatix.lagu.anak.TK.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.wellatix.lagu.anak.TK.extra.FROM_URI", downloadItem.uri);
									downloadIntent.putExtra("com.wellatix.lagu.anak.TK.extra.AUTOPLAY", false);
									startService(downloadIntent);
								}
							}
						}
					}
					result = true;
					break;
				// Cancelling needs the bound cache service; when unbound, the item is used up with
				// no effect.
				case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
					if (playlist != null)
					{
						AudioItem cancelItem = playlist.getItem(trackIndex);
						if (cancelItem != null && cacheService != null)
						{
							cacheService.cancelDownload(cancelItem.uri);
						}
					}
					result = true;
					break;
				// Only pendingTrack is stored here; showDialog calls onPrepareDialog, which starts
				// the actual lookup.
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null)
					{
						AudioItem infoItem = playlist.getItem(trackIndex);
						if (infoItem != null)
						{
							boolean isLive = infoItem.source.isLive();
							pendingTrack = infoItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					result = true;
					break;
			}
		}
		// Group ids with no case here go to the superclass.
		if (!result)
		result = super.onContextItemSelected(item);
		return result;
	}

	/**
	 * True for any non-null uri other than lastBadHtml; a null uri gives false.
	 */
	private boolean isNewHtml(String uri)
	{
		return (uri != null && !uri.equals(lastBadHtml));
	}

	/**
	 * Sets up the view, restores saved dialog and menu state, then builds the playlist in place or
	 * asks the manager service for it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio241926_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = DeviceInfo.getAppNameResId(this);

		// True when the info dialog was showing or a track lookup was pending before recreation.
		boolean isShowingInfo = false;
		if (savedInstanceState != null)
		{
			// The keys read here must match those written in onSaveInstanceState.
			isShowingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
				isShowingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingRefresh = false;
		// When the manager is not busy, an expandable list is loaded from the saved JSON and any
		// other list is built at once from the resource arrays. When it is busy, its broadcast
		// will deliver the list.
		if (!Audio241926_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio241926_track_types, R.array.Audio241926_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A fresh start gives one day (86400000 ms); recreation while track info was
				// showing or being fetched gives 0.
				long maxAgeMS = (!showingTrackInfo && !isShowingInfo) ? MILLISECONDS_IN_DAY : 0L;
				loadPlaylist(maxAgeMS);
			}
			else
			{
				// Built synchronously from the files, titles, descriptions and types arrays, with
				// modes from preferences.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same key, so the two builders share one cache entry.
				expander.cacheKey = "Audio241926/playlist_722780_613285_241926";
				expander = expander.withTracks(this, R.array.Audio241926_track_files, R.array.Audio241926_track_titles,
					R.array.Audio241926_track_descriptions, R.array.Audio241926_track_types);
				expander.expandMode = ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.className = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// if activity is being created immediately after it was reclaimed, always check playlistExpandable
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio241926_track_types, R.array.Audio241926_track_files);
			if (Audio241926_PlaylistManager.isExpanding(this))
			{
				expandRefreshAction();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.load(this, adLayout);

		// determine display rotation now
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// -1 selects the colors from the toolbar theme until onToolbarSwatchReady supplies a text
		// color.
		applyTheme(-1);
	}

	/**
	 * Used to hide and refuse the ringtone action. Devices with no telephony service count as
	 * phones; PHONE_TYPE_NONE counts as not a phone.
	 */
	private boolean isOnPhoneNetwork()
	{
		boolean result = true;
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		{
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Display the progress spinner of the refresh action button.
	 */
	private void expandRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// The menu may not exist yet; onCreateOptionsMenu calls this again when the flag is
			// set.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Display the refresh action button as a normal button.
	 */
	private void collapseRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The flag is cleared even without a menu item, so a menu created later does not start the
		// spinner.
		startProgressWhenReady = false;
	}

	/**
	 * Dialog 2 shows the track info and dialog 3 is the indeterminate progress shown while it is
	 * fetched; both are created once and refilled in onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			// Both OK and cancel clear showingTrackInfo, so the dialog is not shown again after
			// recreation.
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);
				result =
					new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}
					)
					.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
					.create();
				break;
			// Cancelling stops the lookup and removes the dialog, so the next showDialog(3) builds
			// a fresh one and runs onPrepareDialog again.
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog infoDialog = new ProgressDialog(this);
				result = infoDialog;
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// With no running task, cancelling only dismisses the dialog and
							// pendingTrack is kept.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrack = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
				break;
			default:
				result = super.onCreateDialog(id);
				break;
		}
		return result;
	}

	/**
	 * Builds the toolbar menu: share is kept or removed by shareMenuEnabled, and refresh is kept
	 * only for lists the manager can expand.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// refreshMenuItem is the handle that the expand and collapse methods use; it is null when
		// the item is removed.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				expandRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops a running lookup and drops the service reference; unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
	}

	/**
	 * Handles toolbar items; any item left with result false goes on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		String action = "";
		boolean result = true;
		switch (item.getItemId())
		{
			// Share text comes from the service's current track when it has one, adding the uri
			// for remote items, otherwise from the playlist's current item; with neither, the app
			// name is used.
			case R.id.share:
				{
					String shareString = "";
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getTrackTitle();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							shareString = getString(R.string.listening_to, title);
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.isRemote())
						{
							if (shareString.length() > 0)
								shareString += " ";
							shareString += audioItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						shareString = describeTrack(playlist.getCurrentItem());
					}
					if (shareString.length() == 0)
						shareString = getString(R.string.listening_to, DeviceInfo.getAppName(this, appNameResId));
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
					startActivity(shareIntent);
				}
				break;
			// Stop is sent only when the service is bound.
			case R.id.stop:
				if (audioService != null)
				{
					action = audioService.getStopAction();
					Intent stopIntent = new Intent(action, null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// The scroll position is saved before the list is rebuilt, so the rebuilt list reopens
			// at the same row.
			case R.id.refresh:
				{
					savePosition();
					expandPlaylist();
					//Start analytics tracking
					@SuppressWarnings("unused")
					String eventName = getEventName();
					@SuppressWarnings("unused")
					String title = getActivityTitleForAnalytics();
				}
				break;
			// Shuffle items set the mode but return false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			// Repeat items are handled only when a playlist exists; otherwise they go to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null)
					setRepeatMode(RepeatMode.OFF, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				else
					result = false;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else
					result = false;
				break;
			// This item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				result = false;
				break;
		}
		if (!result)
			result = super.onOptionsItemSelected(item);
		return result;
	}

	/**
	 * Saves the scroll row and the current track each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2 it fills the info view from the trackInfo fields. For dialog 3 it starts the
	 * lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each section below (artist, album, year, stream status, description) is hidden with
			// its heading and divider line when its text is null or empty.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
							textView.setText(getString(R.string.track_has_no_title));
						else
							textView.setText(trackInfoTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					else
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The saved scroll offset is applied only when a description is shown.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the dialog has laid out its
								// content.
								scrollView.post(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// A null pendingTrack has nothing to look up. The dialog is removed, with a toast, from
			// a posted runnable, after onPrepareDialog returns.
			if (pendingTrack != null)
			{
				// Non-live tracks are read for their metadata; live streams are queried as streams
				// unless their uri is lastBadHtml.
				final AudioItem item = pendingTrack;
				if (!item.source.isLive())
				{
					// non-streamed item
					pendingTrack = item;
					Audio241926TrackInfoListener listener = new Audio241926TrackInfoListener(this, item);
					// Asset tracks are opened through a file descriptor; other tracks are passed
					// to LocalMetadataTask by uri.
					if (item.isAsset())
					{
						AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
						trackInfoTask = metadataTask;
						try
						{
							String fileName = item.uri;
							final String remoteFolder = playlist != null ? playlist.folder : null;
							// For example, folder "music" and uri "a.mp3" open the asset
							// "music/a.mp3".
							if (remoteFolder != null && !"".equals(remoteFolder))
							{
								fileName = remoteFolder + "/" + fileName;
							}
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							metadataTask.execute(fd);
						}
						catch (IOException e)
						{
							// If the asset cannot be opened, the lookup state is cleared and a
							// fallback runnable is posted for the item.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
							if (handler != null)
								handler.post(new Audio241926TrackInfoFallback(this, item));
						}
					}
					else
					{
						LocalMetadataTask trackInfoLoader = new LocalMetadataTask(listener);
						trackInfoTask = trackInfoLoader;
						trackInfoLoader.execute(item.uri);
					}
				}
				else
				{
					// streamed track url
					if (isNewHtml(item.uri))
					{
						// The stream lookup runs as an AudioLoader, with the listener receiving
						// the result.
						pendingTrack = item;
						final Audio241926StreamInfoListener listener = new Audio241926StreamInfoListener(this, item);
						AudioLoader streamInfoLoader = new AudioLoader(listener);
						trackInfoTask = streamInfoLoader;
						streamInfoLoader.execute(item.uri);
					}
					else
					{
						// A uri equal to lastBadHtml skips the lookup and shows the empty result
						// at once.
						showTrackInfo(item, LoadResult.empty());
					}
				}
			}
			else
			{
				// With no pending track the lookup cannot start; the error runnable is posted to
				// the handler.
				if (handler != null)
					handler.post(new Audio241926TrackInfoError(this));
			}
		}
	}

	/**
	 * Ends a lookup: it clears the task and pending item, then on the UI thread removes the
	 * progress dialog, fills the info fields from the item and the stream result, and opens dialog
	 * 2 scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			// Posting keeps the dialog work on the main thread even when this is called from a
			// task callback.
			handler.post(
				new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						String smallBreak = System.getProperty("line.separator");
						String bigBreak = smallBreak + smallBreak;
						// A null or empty result shows the title alone with no stream section.
						if (result == null || result == LoadResult.empty())
						{
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						else
						{
							// A non-empty stream description follows the title after a blank line.
							if (result.getDescription().length() > 0)
							{
								trackInfoTitle = item.title + bigBreak + result.getDescription();
							}
							else
							{
								trackInfoTitle = item.title;
							}
							final String noShoutcast = getString(R.string.metadata_status_offline);
							final String shoutcasted = getString(R.string.metadata_status_online);
							// The stream section has five lines: online or offline status, current
							// and unique listeners, peak listeners, max listeners and bitrate. A
							// nonzero online value means online.
							trackInfoShoutcast =
								(result.online != 0 ? shoutcasted : noShoutcast)
								+ smallBreak + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
									Integer.valueOf(result.uniqueListeners))
								+ smallBreak + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
								+ smallBreak + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
								+ smallBreak + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
						}
						// Artist, album and year are always blank in this path, so those sections
						// stay hidden.
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(item.uri);
					}
				});
		}
	}

	// Drops the pending lookup: its task and item.
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrack = null;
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

	/**
	 * Sets the mode on this activity's list and on the service's list, updates the indicator,
	 * saves the mode name to preferences and shows the optional toast.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist activePlaylist = null;
		if (audioService != null)
			activePlaylist = audioService.getPlaylist();
		// The service's list is reshuffled only when hasSameItems reports that it differs from
		// this list.
		if (activePlaylist != null)
		{
			activePlaylist.shuffleMode = mode;
			boolean shouldShuffle = mode == ShuffleMode.SHUFFLE;
			if (shouldShuffle)
			{
				if (playlist != null)
					shouldShuffle = !activePlaylist.hasSameItems(playlist);
				if (shouldShuffle)
					activePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so getShuffleMode sees the new value right away.
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Shuffle on is tinted with iconColor; off shows the shuffle drawable tinted with accentColor.
	 */
	private void updateShuffleIndicator(ShuffleMode mode)
	{
		ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					imageButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK shows the repeat-one drawable and the other modes the repeat drawable; ALL_TRACKS
	 * and ONE_TRACK end tinted with iconColor, OFF with accentColor.
	 */
	private void updateRepeatIndicator(RepeatMode mode)
	{
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated first, then the local list, the indicator and the saved preference.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Checks, in order, that external storage is mounted, that the list exists, that the index is
	 * valid and the item present, that the item is not a live stream and, for ringtones only, that
	 * the device has a phone radio. Each failed check shows its own toast. On success
	 * SetRingtoneService receives the item, the playlist folder and the sound type.
	 */
	private void setTrackAsSound(int index, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index))
					audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					if (!audioItem.source.isLive())
					{
						// Notification and alarm sounds skip the phone check, so devices without a
						// phone radio can still set them.
						if (isOnPhoneNetwork() || type != RingtoneManager.TYPE_RINGTONE)
						{
							Intent msetRingtoneIntent = new Intent(this, SetRingtoneService.class);
							msetRingtoneIntent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_ITEM", audioItem);
							msetRingtoneIntent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							msetRingtoneIntent.putExtra("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_TYPE", type);
							startService(msetRingtoneIntent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the manager service to write the current list to the JSON file.
	 */
	private void savePlaylist()
	{
		final Intent playlistManagerIntent =
			new Intent("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.action.SAVE", null, this, Audio241926_PlaylistManager.class);
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", Audio241926.mainJsonFileName);
		// The list is passed through the manager's static slot, which must be filled before
		// startService sends the save request.
		Audio241926_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManagerIntent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible; refreshPlaylistView
	 * scrolls back to it.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			// For example, with row 7 cut off at the top and row 8 fully visible, 8 is saved.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			int newIndex = listIndex == RecyclerView.NO_POSITION ? 0 : listIndex;
			SharedPreferences songPrefs = getPreferences(MODE_PRIVATE);
			if (songPrefs != null)
			{
				SharedPreferences.Editor songEdit = songPrefs.edit();
				if (songEdit != null)
				{
					songEdit.putInt(PREFS_LIST_INDEX, newIndex);
					if (playlist != null)
					{
						songEdit.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
						songEdit.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					songEdit.commit();
				}
			}
		}
	}

	/**
	 * Ticks the shuffle and repeat submenu entries that match the saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		SubMenu submenu = null;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				int itemId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = submenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			submenu = item.getSubMenu();
			if (submenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = submenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Modifies the list data so that it matches the playlist status.
	 */
	private void syncPlaylist(final Playlist list)
	{
		// Hands a newly loaded list to the service. When the service already has a list, the new
		// list first takes over the service's current track and playback state.
		if (audioService != null && list != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				// Reset runs whenever the service has a list, before the comparisons below.
				Playlist.reset();
				// Only when the active playlist is not the stored playlist
				if (!activePlaylist.isSameObject(this.playlist))
				{
					// The active playlist and the new playlist should be the same track list
					if (!activePlaylist.matches(list))
						return;
					// When the service's list is a different object, it must hold the same tracks
					// as the new list, or the method returns without handing the list over.
					int index = activePlaylist.getCurrentIndex();
					// If the service's index no longer points at its current item, the item is
					// searched for in the new list, first as an item and then by uri. For example,
					// with index 3 holding another track, indexOf finds the playing track at, say,
					// 5.
					if (index == -1 || !AudioItem.isSame(activePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = list.indexOf(currentItem);
							if (index == -1)
								index = list.indexOf(currentItem.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's current index as it
					// was.
					if (list.isValidIndex(index))
						list.setCurrentIndex(index);
				}
				// The playback state is copied whenever the service has a list.
				list.playbackState = audioService.getPlaybackState();
			}
			// The service receives the new list even when it had none before.
			audioService.setPlaylist(list);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Updates the seekbar. Should be done whenever playback state changes.
	 */
	private void updateSeekBar()
	{
		// Looked up again on every call, because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The bar can be used only while the service plays this activity's list; otherwise it
			// is disabled and left where it was.
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				boolean hasTrack = audioService.hasTrack();
				if (hasTrack)
				{
					// The maximum is the track duration, so progress values and seeks share the
					// service's position units.
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null)
						setTrackTitle(audioService.getTrackTitle());
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.format(progress));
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
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000L);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only drags by the user seek, and only while the service still plays this list;
				// the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
						{
							if (fromUser)
							{
								if (audioService != null)
								{
									if (isPlayingCurrentPlaylist())
										audioService.seekTo(progress);
									setCurrentTime(TimeFormatter.format(progress));
								}
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar)
						{
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					});
				if (audioService != null)
				{
					updatePlayPauseButtons(audioService.isPlaying());
				}
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Reads the saved mode, defaulting to SEQUENTIAL when none is stored; the playlist and service
	 * fallbacks are reached only if preferences are unavailable.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString(PREFS_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name());
			// A stored name that is not a ShuffleMode constant makes valueOf throw.
			result = ShuffleMode.valueOf(modeName);
		}
		if (result == null)
		{
			if (playlist != null)
				result = playlist.shuffleMode;
			else if (audioService != null)
				result = audioService.getShuffleMode();
			else
				result = ShuffleMode.SEQUENTIAL;
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String modeName = prefs.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name());
			result = RepeatMode.valueOf(modeName);
		}
		if (result == null)
		{
			if (playlist != null)
				result = playlist.repeatMode;
			else if (audioService != null)
				result = audioService.getRepeatMode();
			else
				result = RepeatMode.OFF;
		}
		return result;
	}

	/**
	 * Asks the manager service to rebuild the list from the resource arrays and save it
	 * afterwards; the result arrives as PLAYLIST_EXPANDED and the spinner shows meanwhile.
	 */
	private void expandPlaylist()
	{
		Intent playlistManagerIntent =
			new Intent("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio241926_PlaylistManager.class);
		PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio241926/playlist_722780_613285_241926";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.className = getClass().getName();
		// A builder with no tracks is placed in the manager's static slot before the service
		// starts; it carries the cache key, modes and class name for the expansion.
		Audio241926_PlaylistManager.setCurrentPlaylist(expander.build());
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILES_RES_ID", R.array.Audio241926_track_files);
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio241926_track_titles);
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio241926_track_descriptions);
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio241926_track_types);
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", Audio241926.mainJsonFileName);
		// Because of this flag, the PLAYLIST_EXPANDED handler does not save the list again.
		playlistManagerIntent.putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true); // save playlist after
		startService(playlistManagerIntent);
		expandRefreshAction();
	}

	/**
	 * False when the service is unbound or there is no playlist.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		boolean result = false;
		if (audioService != null && playlist != null)
		{
			result = playlist.matches(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Names the sound type inside error toasts.
	 */
	private String getSoundTypeName(int soundType)
	{
		String result = null;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types used by setTrackAsSound are accepted.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the row index as its item id, which
	 * onContextItemSelected reads back; an invalid index leaves the menu empty.
	 */
	@Override
	public final void onCreateTrackMenu(final ContextMenu menu, final int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem item = playlist.getItem(index);
				if (item != null)
				{
					menu.setHeaderTitle(item.title);
					// Track info needs a non-null item; a null item only gets the generic header.
					menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry appears only on devices with a phone radio, as
				// setTrackAsSound requires.
				if (ringtoneEnabled && isOnPhoneNetwork())
					menu.add(CONTEXT_MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				if (notificationEnabled)
					menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				if (alarmEnabled)
					menu.add(CONTEXT_MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				if (shareEnabled)
					menu.add(CONTEXT_MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
				// Remote files can be kept in the download cache.
				if (item != null && item.isDownloadable() && !item.source.isLive())
				{
					menu.add(CONTEXT_MENU_GROUP_CACHE_TRACK, index, Menu.NONE, R.string.cache_menu_download_and_play);
					menu.add(CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD, index, Menu.NONE, R.string.cache_menu_download);
					menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD, index, Menu.NONE, R.string.cache_menu_cancel);
					menu.add(CONTEXT_MENU_GROUP_PLAY, index, Menu.NONE, R.string.cache_menu_go_to_track);
					menu.add(CONTEXT_MENU_GROUP_PLAY_SELECTED, index, Menu.NONE, R.string.cache_menu_play);
					menu.add(CONTEXT_MENU_GROUP_PAUSE, index, Menu.NONE, R.string.cache_menu_pause);
					menu.add(CONTEXT_MENU_GROUP_STOP, index, Menu.NONE, R.string.cache_menu_stop);
					menu.add(CONTEXT_MENU_GROUP_PLAYING_TRACK, index, Menu.NONE, R.string.cache_menu_reset);
					menu.add(CONTEXT_MENU_GROUP_REMOVE_TRACK, index, Menu.NONE, R.string.cache_menu_delete);
				}
			}
		}
	}

	/**
	 * Completes a storage-permission request from ensureStorageAndSet, using the stored
	 * pendingIndex. A denial or empty result sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is cleared after every result, including codes passed to the
		// superclass.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * The same listener serves OK and Cancel, so it must switch on the button it receives;
	 * dismissing the dialog calls cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, confirmListener)
		.setNegativeButton(android.R.string.cancel, confirmListener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * For expandable lists, returning to the screen rebuilds the list if it was expanded or
	 * reloads it if it was saved; any other status leaves it as is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdManager.refresh();
			// The status is read from the manager each time, not kept in a field.
			PlaylistStatus status = Audio241926_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(MILLISECONDS_IN_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys onCreate reads back: the pending lookup, dialog state and text, menu flags
	 * and the last title.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrack != null)
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog only while it is showing; otherwise the
		// field keeps its last value, and only the offset read here is saved.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View root = trackInfoView.findViewById(R.id.scrollview);
				if (root != null)
				{
					trackInfoScrollY = root.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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

	/**
	 * Binds both services and registers the receivers; the null checks keep a second onStart from
	 * registering twice.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The default play mode is read from podcast preferences on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to Service
		if (!serviceBound && !bindingRequested)
		{
			// Set before bindService so a second onStart in the same session does not bind again.
			bindingRequested = true;
			Intent startService = new Intent("com.wellatix.lagu.anak.TK.audio.action.START", null, this, AudioService.class);
			startService.putExtra("com.wellatix.lagu.anak.TK.extra.PLAYER_TYPE", 0);
			bindService(startService, playerConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			// Binding creates the cache service if needed; its connection selects the cache file.
			cacheBindingRequested = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created only when none is registered; onStop nulls them again.
		if (audioServiceReceiver == null)
		{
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
			IntentFilter ringtoneFilter = new IntentFilter("com.wellatix.lagu.anak.TK.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.wellatix.lagu.anak.TK.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.wellatix.lagu.anak.TK.Audio241926.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, playlistFilter);
		}
		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.STATUS_CHANGE");
			// Each short name gets the broadcast prefix, for example "DOWNLOADED" becomes
			// "...AudioCache.broadcast.DOWNLOADED".
			for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR"})
				cacheFilter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast." + action);
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, cacheFilter);
		}
		updateSeekBar();
	}

	/**
	 * Releases everything onStart acquired. It saves an expandable list unless the manager is
	 * already saving, cancels the cache task, unbinds both services and unregisters the four
	 * receivers.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		// Skipping the save while the manager is saving avoids a second save request.
		if (playlistExpandable && !Audio241926_PlaylistManager.isSaving(this))
			savePlaylist();
		// Cancelling also stops the pending list refresh in onPostExecute.
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		// Unbinding also covers a binding that was requested but never connected.
		if (serviceBound || bindingRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (cacheBound || cacheBindingRequested)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindingRequested = false;
		}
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
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		collapseRefreshAction();
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called with the toolbar swatch; a color of -1 means none and leaves the music controls
	 * background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// The swatch color also becomes the music controls background.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}
		applyTheme(textColor);
	}

	/**
	 * Chooses iconColor (the given text color, or the toolbar theme's primary text color when -1),
	 * derives accentColor from the toolbar style, and tints every control. The indicators are
	 * refreshed last so the mode-specific tints override the plain accent.
	 */
	private void applyTheme(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeById(this, toolbarTheme));
		}
		else
		{
			iconColor = textColor;
		}
		// accentColor equals iconColor unless the toolbar theme supplies a style color.
		accentColor = iconColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			accentColor = ThemeUtils.getStyleColorOr(ThemeUtils.getThemeById(this, toolbarTheme), iconColor);
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(iconColor);
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(iconColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		// These calls repaint the shuffle and repeat buttons for the current modes after the
		// general tint above.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(iconColor);
	}

	/**
	 * Shows exactly one of play and pause.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause appears only when playback is running on this activity's list; playback of another
		// list still shows play.
		final boolean showPause = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Negative indexes, such as a missing position, are ignored.
	 */
	@Override
	public final void onItemClick(final int index)
	{
		if (index >= 0)
		{
			playTrackAt(index);
			//Start analytics tracking
			@SuppressWarnings("unused")
			String eventName = getEventName();
			@SuppressWarnings("unused")
			String title = getActivityTitleForAnalytics();
		}
	}

	/**
	 * Always "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_" + "event";
	}

	/**
	 * Starts the track at index: the list's current index moves first, the service gets this list
	 * and a play intent with the index, and the seek bar updates or the service is bound again.
	 */
	private void playTrackAt(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		// The item comes from the adapter; without an adapter or a valid row nothing is sent,
		// although the list index has already moved.
		AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.wellatix.lagu.anak.TK.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing the cached title view makes updateSeekBar set the title from the
				// service again.
				trackTitleView = null;
				// If the binding was lost, binding again with the play intent lets
				// onServiceConnected update the screen.
				if (!serviceBound)
				{
					bindingRequested = true;
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * The view is looked up lazily and cached; nothing is shown if it is missing.
	 */
	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * statusText records the text even when the title view is missing, so it can be saved and
	 * shown again.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Below API 23 writing settings needs no extra access and this returns true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * First step of setting a sound when write-settings access is missing: it stores the request
	 * and offers to open the system screen, whose return reaches onActivityResult with code 50.
	 */
	private void requestWriteSettings(int settingType, int index)
	{
		pendingType = settingType;
		pendingIndex = index;
		String permissionRequest = getString(R.string.write_settings_permission_request);
		showConfirmDialog(permissionRequest,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dialog, final int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							// The screen opens for this app's own package uri.
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.wellatix.lagu.anak.TK"));
							startActivityForResult(intent, REQUEST_OPEN_SETTINGS);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingType = -1;
					pendingIndex = -1;
				}
			});
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Shows the current playlist: the adapter is created once and later given the new list, the
	 * saved scroll row is restored, and a pending refresh may start the first track.
	 */
	private void refreshPlaylistView()
	{
		if (playlistView != null)
		{
			// The activity serves as the adapter's click and menu listener.
			if (playlistView.getAdapter() == null)
				playlistView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio241926));
			else
			{
				AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// The row saved by savePosition, or 0 when none was saved.
				int index = prefs.getInt(PREFS_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(index);
			}
			// A pending refresh plays track 0 only when the service is stopped or is paused on
			// another list; the flag is cleared either way.
			if (pendingRefresh && playlist != null && audioService != null)
			{
				boolean playingCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist))
					playTrackAt(0);
				pendingRefresh = false;
			}
		}
	}
}
