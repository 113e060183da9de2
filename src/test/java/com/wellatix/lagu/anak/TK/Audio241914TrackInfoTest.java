/*
 * Checks the track info dialog of Audio241914: the tags read from an asset track's file, and for a
 * live stream the status page its server answers with. TrackSteps tags an asset, serves a status
 * page and counts its requests; each test waits on the screen's showingTrackInfo flag before it
 * reads the views of the last dialog. tearDown stops any server and resets Robolectric's
 * DataSource, so data set up for one test does not reach the next.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog of Audio241914 for an asset track and for live streams. */
@RunWith(RobolectricTestRunner.class)
public class Audio241914TrackInfoTest {
    private final Host host = new Host();
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /** Hands the screen a playlist of one live stream, whose server answers with statusPage. */
    private Audio241914 openWithStream(String statusPage) throws Exception {
        // The server is kept in the field so tearDown can stop it.
        server = TrackSteps.statusPage(statusPage);
        Audio241914 activity = host.open(Audio241914.class).get();
        host.handPlaylist(activity, Audio241914_PlaylistManager.class,
                new AudioItem(TrackSteps.stream(server), "Radio Anak", "Siaran langsung", AudioItem.Source.STREAM));
        return activity;
    }

    @Test
    public void anAssetTrackShowsTheTagsOfItsFile() throws Exception {
        // The tags set on lagu2.ogg show up for row 1, Bangun Tidur.
        TrackSteps.tagAsset(host, "lagu2.ogg", "Ani", "Pagi", "2020");
        Audio241914 activity = host.open(Audio241914.class).get();

        host.choose(activity, 1, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Bangun Tidur", Host.dialogText(R.id.title_text));
        assertEquals("Ani", Host.dialogText(R.id.artist_text));
        assertEquals("Pagi", Host.dialogText(R.id.album_text));
        assertEquals("2020", Host.dialogText(R.id.year_text));
        assertEquals("Lagu saat bangun tidur", Host.dialogText(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatusPage() throws Exception {
        // The assertions read 7 as listeners, 5 as unique listeners, 128 as the bitrate and the
        // last field as the song title, which follows the station name.
        Audio241914 activity = openWithStream("<html><body>7,1,12,100,5,128,Lagu Pelangi</body></html>");

        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Radio Anak\n\nLagu Pelangi", Host.dialogText(R.id.title_text));
        assertTrue(Host.dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (5 unique)\n"));
        assertTrue(Host.dialogText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void aPageThatCantBeReadIsNotFetchedAgain() throws Exception {
        // A body without the comma fields leaves the artist and status texts as empty strings.
        Audio241914 activity = openWithStream("<html><body>Server is busy</body></html>");

        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Radio Anak", Host.dialogText(R.id.title_text));
        assertEquals("", activity.trackInfoArtist);
        assertEquals("", activity.trackInfoShoutcast);

        // Clearing the flag makes the second wait depend on a new showing; the page is requested
        // once in all, so the failed result is kept.
        activity.showingTrackInfo = false;
        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals(1, TrackSteps.requests(server));
    }
}
