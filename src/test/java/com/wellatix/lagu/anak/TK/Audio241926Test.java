package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio241926 opened from the launcher, and the step of each helper it creates. */
@RunWith(RobolectricTestRunner.class)
public class Audio241926Test {
    private final Host host = new Host();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        Audio241926 activity = host.open(Audio241926.class).get();
        assertEquals("Dua Mata Saya", Host.text(Host.row(activity, 0), R.id.row_title));
        assertEquals("Lagu sambil bertepuk tangan", Host.text(Host.row(activity, 2), R.id.row_description));
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals("Kepala Pundak Lutut Kaki", Host.text(activity, R.id.track_title));
    }

    /** Audio241926$17: an asset's tags fill the track info dialog. */
    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        TrackSteps.tagAsset(host, "lagu3.ogg", "Bu Sud", "Tubuhku", "1979");
        Audio241926 activity = host.open(Audio241926.class).get();
        trackInfo(activity, 2);
        assertEquals("Tepuk Tangan", Host.dialogText(R.id.title_text));
        assertEquals("Bu Sud", Host.dialogText(R.id.artist_text));
        assertEquals("Tubuhku", Host.dialogText(R.id.album_text));
        assertEquals("1979", Host.dialogText(R.id.year_text));
        assertEquals("Lagu sambil bertepuk tangan", Host.dialogText(R.id.description_text));
    }

    /** Audio241926$18: an asset that can't be opened shows its title and description only. */
    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescription() {
        Audio241926 activity = host.open(Audio241926.class).get();
        host.handPlaylist(activity, Audio241926_PlaylistManager.class,
                new AudioItem("tiada.ogg", "Lagu Hilang", "Tidak ada berkasnya", AudioItem.Source.ASSET));
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Lagu Hilang", Host.dialogText(R.id.title_text));
        assertEquals("Tidak ada berkasnya", Host.dialogText(R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    /** Audio241926$19: the progress dialog without a track to look up says so. */
    @Test
    public void trackInfoWithoutATrackSaysItCannot() {
        Audio241926 activity = host.open(Audio241926.class).get();
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /** Audio241926$16: a stream whose status page is unusable is kept in lastBadHtml. */
    @Test
    public void anUnusableStatusPageIsRemembered() throws Exception {
        server = TrackSteps.statusPage("<html><body>not a status page</body></html>");
        Audio241926 activity = host.open(Audio241926.class).get();
        host.handPlaylist(activity, Audio241926_PlaylistManager.class,
                new AudioItem(TrackSteps.stream(server), "Radio Tubuhku", "Siaran lagu anak", AudioItem.Source.STREAM));
        trackInfo(activity, 0);
        assertEquals(TrackSteps.stream(server), activity.lastBadHtml);
        assertEquals("Radio Tubuhku", Host.dialogText(R.id.title_text));
    }

    /** Picks "Track info" in the track's context menu and waits for the info dialog. */
    private Dialog trackInfo(Audio241926 activity, int position) {
        host.choose(activity, position, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
