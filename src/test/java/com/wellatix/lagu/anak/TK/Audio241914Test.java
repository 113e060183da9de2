/*
 * Exercises Audio241914 as a user reaches it from the launcher: its track list, the playback
 * controls, shuffle and repeat kept across a reopening, sharing, Up navigation and what happens at
 * a track's end. Taps and menu choices go through the views or onOptionsItemSelected; host.run
 * then drains the main looper and delivers the started service intents to the one AudioService
 * instance that player() returns. Host makes each track last three seconds, so idling the main
 * looper for TRACK_MILLIS plays a track to its end. The last test checks TimeFormatter on its own.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/** The first screen, opened from the launcher as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio241914Test {
    private Host host;
    /**
     * Kept so a test can take the screen through pause, stop and destroy.
     */
    private ActivityController<Audio241914> screen;

    @Before
    public void setUp() {
        host = new Host();
    }

    private Audio241914 open() {
        screen = host.open(Audio241914.class);
        return screen.get();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void click(Audio241914 activity, int id) {
        activity.findViewById(id).performClick();
        // The click reaches the player through a started service intent, so the host is run before
        // anything is checked.
        host.run();
    }

    @Test
    public void opensFromTheLauncherWithItsTracks() {
        Audio241914 activity = open();
        // These titles come from the screen's own list, with no playlist handed in.
        assertEquals("Selamat Pagi", Host.text(Host.row(activity, 0), R.id.row_title));
        assertEquals("Mandi Pagi", Host.text(Host.row(activity, 2), R.id.row_title));
        assertEquals("Lagu saat mandi", Host.text(Host.row(activity, 2), R.id.row_description));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollow() {
        Audio241914 activity = open();
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals("Bangun Tidur", Host.text(activity, R.id.track_title));
        // Host's 3000 ms track length formats as "0:03".
        assertEquals("0:03", Host.text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        click(activity, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity, R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        click(activity, R.id.next);
        assertEquals("Mandi Pagi", player().getTrackTitle());
        // From row 1, Bangun Tidur, next reaches Mandi Pagi at index 2; the first prev returns to
        // index 1 and the second to Selamat Pagi at index 0.
        click(activity, R.id.prev);
        click(activity, R.id.prev);
        assertEquals("Selamat Pagi", Host.text(activity, R.id.track_title));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 2000 ms
        // shows as "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", Host.text(activity, R.id.time_current));

        // Stop lives in the options menu, not in a view, so it goes through onOptionsItemSelected.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
    }

    @Test
    public void shuffleAndRepeatAreKeptWhenTheScreenOpensAgain() {
        Audio241914 activity = open();
        click(activity, R.id.indicator_shuffle);
        click(activity, R.id.indicator_repeat);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        // Both choices are made before the screen is destroyed; the reopened screen must show them
        // checked and hand them to the player.
        screen.pause().stop().destroy();
        host.run();

        activity = open();
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // onPrepareOptionsMenu is called by hand so the toolbar menu gets its checked states.
        activity.onPrepareOptionsMenu(toolbar.getMenu());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        // The modes reach the player only with playback, so a track is tapped before they are
        // checked.
        Host.row(activity, 0).performClick();
        host.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    }

    @Test
    public void shareSendsTheTrackThatPlays() {
        Audio241914 activity = open();
        Host.row(activity, 2).performClick();
        host.run();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is built from the title of the track that plays.
        assertEquals("Listening to Mandi Pagi", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upReturnsToTheLauncher() {
        Audio241914 activity = open();
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Up starts the launcher and finishes this screen.
        assertTrue(activity.isFinishing());
    }

    /** At a track's end the repeat mode picks the next track, in the shuffled order when on. */
    @Test
    public void theEndOfATrackFollowsRepeatAndShuffle() {
        Audio241914 activity = open();
        Host.row(activity, 2).performClick();
        host.run();
        Playlist playlist = player().getPlaylist();
        // Row 2 is the last track; with the repeat mode the screen opens with, its end stops
        // playback instead of wrapping.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());

        // The mode is set on the player's own playlist object, so the next track end sees it
        // without a menu choice.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        Host.row(activity, 2).performClick();
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        assertEquals("Mandi Pagi", player().getTrackTitle());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Repeating all tracks wraps from the last track, index 2, to the first, Selamat Pagi.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
        assertEquals("Selamat Pagi", player().getTrackTitle());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, three track ends in a row must give three different titles, so the
        // shuffled order visits each of the three tracks once.
        playlist.shuffle();
        java.util.Set<String> heard = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS));
            heard.add(player().getTrackTitle());
        }
        assertEquals(3, heard.size());
    }

    @Test
    public void positionsShowAsMinutesAndSeconds() {
        // -1 is clamped to 0; 59999 ms drops to 59 s; 3661000 ms is 3661 s, which shows as 61
        // minutes and 1 second because minutes are not split into hours.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("61:01", TimeFormatter.format(3661000));
    }
}
