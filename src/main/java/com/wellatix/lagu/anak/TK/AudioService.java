/*
 * Plays the current playlist's tracks one MediaPlayer at a time and follows a small state machine:
 * play moves to Preparing, onPrepared to Playing, the pause action toggles Paused, and stop or
 * failure returns to Stopped. Each change goes through setState, which mirrors the state into the
 * playlist and broadcasts it along with the player type and current item. Start commands carry the
 * action strings, and bound screens call the setters and getters directly. At the end of a track,
 * onCompletion asks the playlist for the next index. The cache receiver starts a downloaded track
 * when its broadcast asks for auto-play.
 */
package com.wellatix.lagu.anak.TK;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist that a screen hands it with the framework's MediaPlayer. Screens bind to it,
 * send it the actions that its get*Action methods name, and follow it through its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time between prepareAsync and onPrepared, when the player's duration
     * and position cannot yet be read.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * onStartCommand matches these strings exactly; an unknown or missing action does nothing.
     */
    private static final String ACTION_PLAY = "com.wellatix.lagu.anak.TK.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.wellatix.lagu.anak.TK.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.wellatix.lagu.anak.TK.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.wellatix.lagu.anak.TK.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.wellatix.lagu.anak.TK.audio.action.NEXT";

    /**
     * Extra keys and broadcast actions are a prefix plus a name, e.g. BROADCAST_PREFIX +
     * "STATE_CHANGED".
     */
    private static final String EXTRA_PREFIX = "com.wellatix.lagu.anak.TK.extra.";
    private static final String BROADCAST_PREFIX = "com.wellatix.lagu.anak.TK.broadcast.";

    /** The track that a play request without a TRACK_INDEX starts at. */
    public int startIndex;

    private boolean autoPlay;
    /**
     * Kept from the last play request that carried PLAYER_TYPE and echoed in every STATE_CHANGED
     * broadcast.
     */
    private int playerType;
    private Playlist playlist;
    /**
     * Null after stop, failure or destroy; play builds a new one for every track.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set only when the track plays from its own remote uri, not from an asset or a cached file.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;

    /** Plays a track that the cache service reports downloaded for "download and play". */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts flagged AUTOPLAY play a track, and only when their FROM_URI is in
            // the current playlist (indexOf gives -1 otherwise).
            if (intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false) && playlist != null) {
                int index = playlist.indexOf(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
                if (index != -1) {
                    play(index);
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered for the service's whole life and removed in onDestroy.
        IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(cacheReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built around this service, so screens can call it directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // When the extras are missing, the previous player type is kept and the track falls
            // back to startIndex.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", startIndex);
            // Resumes instead of restarting only when paused on that same index and the playlist
            // still holds the same item there; after setPlaylist swaps the list, the item differs
            // and play prepares the track from the start.
            if (state == PlaybackState.Paused && playlist != null && index == playlist.getCurrentIndex()
                    && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause while preparing, stopped or already paused is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            play(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // When advance returns false there is no track to go to, and the current one keeps
            // playing.
            if (playlist.advance(Playlist.AdvanceMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not restart the service after killing it until
        // the next start request.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(cacheReceiver);
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist that play requests index into. The playing track goes on; with
     * auto-play on, a stopped service starts the new playlist at startIndex.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Auto-play only starts from Stopped, so setting a playlist never cuts off a playing or
        // paused track.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null) {
            play(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // The mode is stored on the playlist; with no playlist the call is dropped, and
            // getRepeatMode reports OFF.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The track being played or paused, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The now-playing text: the current track's title, or its uri when it has none. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing straight from the web, not from the cache or the device. */
    public boolean isStreaming() {
        // The streaming flag stays set after a stop, so the state check hides it.
        return streaming && state != PlaybackState.Stopped;
    }

    /** A prepared track, whose duration and position are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public int getDuration() {
        // Gives -1 while preparing or stopped, because the player is not prepared or does not
        // exist.
        return hasTrack() ? player.getDuration() : -1;
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // POSITION_CHANGED is broadcast as soon as the seek is asked for, carrying the
            // requested position.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    /**
     * Prepares the track at index: an asset from the playlist's assets folder, a file that the
     * cache holds for a remote track, or the track's own uri.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // An index of -1 starts at the first track. If getCurrentItem then returns null, play
        // returns before releasing anything, so the old player keeps going.
        playlist.setCurrentIndex(index == -1 ? 0 : index);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The old player is released before the new one is built, so at most one MediaPlayer is
        // alive.
        releasePlayer();
        currentItem = item;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets live under the playlist folder, e.g. folder "songs" and uri "a.mp3" open
                // "songs/a.mp3"; a null or empty folder uses the uri alone.
                AssetFileDescriptor asset = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // setDataSource lets the caller close the descriptor as soon as it returns.
                asset.close();
            } else if (item.isDownloadable() && new File(AudioCacheMap.EMPTY.generatePath(item.uri)).exists()) {
                player.setDataSource(AudioCacheMap.EMPTY.generatePath(item.uri));
            } else {
                player.setDataSource(item.uri);
                streaming = item.isRemote();
            }
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        // The state and track broadcasts go out before prepareAsync; onPrepared or onError follows
        // later on its own.
        setState(PlaybackState.Preparing);
        Intent nowPlaying = broadcast("NOW_PLAYING_TEXT_CHANGED");
        nowPlaying.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getTrackTitle());
        sendBroadcast(nowPlaying);
        sendBroadcast(broadcast("TRACK_CHANGED"));
        player.prepareAsync();
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service, but screens that are still bound keep it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = broadcast("ERROR");
        // currentItem still names the failed track, so the message shows its title or uri.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.unable_to_play, getTrackTitle()));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track the playlist's repeat and shuffle modes choose the next one; with none
     * left, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // AUTOMATIC lets the playlist's repeat and shuffle modes pick the next index or report
        // that none is left.
        if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copied into the playlist so anything holding the playlist sees the same state as the
        // broadcasts.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        // The current item is null until the first play.
        intent.putExtra(EXTRA_PREFIX + "CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        // The DEFAULT category matches receivers whose filters add it, as the cache filter in
        // onCreate does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
