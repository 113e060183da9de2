package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track info dialog of Audio241914 for an asset track and for live streams. */
@RunWith(RobolectricTestRunner.class)
public class Audio241914TrackInfoTest {
    private Host host;
    private HttpServer server;
    private String statusPage;
    private final AtomicInteger pageRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            pageRequests.incrementAndGet();
            byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
        DataSource.reset();
    }

    /** Hands the screen a playlist of one live stream through its playlist manager. */
    private Audio241914 openWithStream() throws Exception {
        Audio241914 activity = host.open(Audio241914.class).get();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        host.handPlaylist(activity, Audio241914_PlaylistManager.class,
                new AudioItem(stream, "Radio Anak", "Siaran langsung", AudioItem.Source.STREAM));
        return activity;
    }

    @Test
    public void anAssetTrackShowsTheTagsOfItsFile() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("lagu2.ogg");
        DataSource file = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ani");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Pagi");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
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
        statusPage = "<html><body>7,1,12,100,5,128,Lagu Pelangi</body></html>";
        Audio241914 activity = openWithStream();

        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Radio Anak\n\nLagu Pelangi", Host.dialogText(R.id.title_text));
        assertTrue(Host.dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (5 unique)\n"));
        assertTrue(Host.dialogText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void aPageThatCantBeReadIsNotFetchedAgain() throws Exception {
        statusPage = "<html><body>Server is busy</body></html>";
        Audio241914 activity = openWithStream();

        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Radio Anak", Host.dialogText(R.id.title_text));
        assertEquals("", activity.trackInfoArtist);
        assertEquals("", activity.trackInfoShoutcast);

        activity.showingTrackInfo = false;
        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals(1, pageRequests.get());
    }
}
