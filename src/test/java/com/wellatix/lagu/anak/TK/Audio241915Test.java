package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio241915 opened from the launcher, and the track info steps its helpers take. */
@RunWith(RobolectricTestRunner.class)
public class Audio241915Test {
    private final Host host = new Host();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    private Audio241915 open() {
        return host.open(Audio241915.class).get();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        Audio241915 activity = open();
        assertEquals("Naik ke Puncak Gunung", Host.text(Host.row(activity, 2), R.id.row_title));
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals("Tik Tik Tik Bunyi Hujan", Host.text(activity, R.id.track_title));
    }

    /** TrackInfoReceiver: the asset file's tags fill the dialog. */
    @Test
    public void anAssetTracksTagsFillTheDialog() throws Exception {
        TrackSteps.tagAsset(host, "lagu1.ogg", "Ani", "Alam", "2021");
        Audio241915 activity = open();
        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Pelangi", Host.dialogText(R.id.title_text));
        assertEquals("Ani", Host.dialogText(R.id.artist_text));
        assertEquals("Alam", Host.dialogText(R.id.album_text));
        assertEquals("2021", Host.dialogText(R.id.year_text));
        assertEquals("Lagu tentang pelangi", Host.dialogText(R.id.description_text));
    }

    /** ShowTrackInfoRunnable: an asset that cannot be opened shows its title and description. */
    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        Audio241915 activity = open();
        host.handPlaylist(activity, Audio241915_PlaylistManager.class,
                new AudioItem("hilang.ogg", "Lagu Hilang", "Berkasnya tidak ada", AudioItem.Source.ASSET));
        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Lagu Hilang", Host.dialogText(R.id.title_text));
        assertEquals("Berkasnya tidak ada", Host.dialogText(R.id.description_text));
        assertEquals("", activity.trackInfoArtist);
    }

    /** TrackLoadListener: a status page that cannot be read is remembered as bad. */
    @Test
    public void anUnreadableStatusPageIsRememberedAsBad() throws Exception {
        server = TrackSteps.statusPage("<html><body>Server is busy</body></html>");
        Audio241915 activity = open();
        host.handPlaylist(activity, Audio241915_PlaylistManager.class,
                new AudioItem(TrackSteps.stream(server), "Radio Anak", "Siaran langsung", AudioItem.Source.STREAM));
        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals(TrackSteps.stream(server), activity.lastBadHtml);
        assertEquals("Radio Anak", Host.dialogText(R.id.title_text));
    }

    /** TrackInfoErrorRunnable: a progress dialog with no track to look up ends with a toast. */
    @Test
    public void aLookupWithoutATrackEndsWithAToast() {
        Audio241915 activity = open();
        activity.showDialog(3);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
