package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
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

    /** Chooses "Track info" in the context menu of the track at position. */
    private static void trackInfo(Audio241914 activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(R.string.audio_context_menu_track_info).equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
            }
        }
    }

    /** Hands the screen a playlist of one live stream through its playlist manager. */
    private Audio241914 openWithStream() throws Exception {
        Audio241914 activity = host.open(Audio241914.class).get();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem(stream, "Radio Anak", "Siaran langsung", AudioItem.Source.STREAM))));
        playlist.id = "Audio241914/playlist_722780_613285_241914";
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio241914_playlist.json");
        host.app.startService(new Intent("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.LOAD",
                null, host.app, Audio241914_PlaylistManager.class)
                .putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241914_playlist.json"));
        host.await(() -> Host.text(Host.row(activity, 0), R.id.row_title).equals("Radio Anak"));
        return activity;
    }

    private static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return Host.text(dialog.getWindow().getDecorView(), id);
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

        trackInfo(activity, 1);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Bangun Tidur", shown(R.id.title_text));
        assertEquals("Ani", shown(R.id.artist_text));
        assertEquals("Pagi", shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        assertEquals("Lagu saat bangun tidur", shown(R.id.description_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatusPage() throws Exception {
        statusPage = "<html><body>7,1,12,100,5,128,Lagu Pelangi</body></html>";
        Audio241914 activity = openWithStream();

        trackInfo(activity, 0);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Radio Anak\n\nLagu Pelangi", shown(R.id.title_text));
        assertTrue(shown(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (5 unique)\n"));
        assertTrue(shown(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
    }

    @Test
    public void aPageThatCantBeReadIsNotFetchedAgain() throws Exception {
        statusPage = "<html><body>Server is busy</body></html>";
        Audio241914 activity = openWithStream();

        trackInfo(activity, 0);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Radio Anak", shown(R.id.title_text));
        assertEquals("", activity.trackInfoArtist);
        assertEquals("", activity.trackInfoShoutcast);

        activity.showingTrackInfo = false;
        trackInfo(activity, 0);
        host.await(() -> activity.showingTrackInfo);
        assertEquals(1, pageRequests.get());
    }
}
