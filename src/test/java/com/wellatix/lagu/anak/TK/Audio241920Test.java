package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio241920 from the launcher, and the track info helpers it creates. */
@RunWith(RobolectricTestRunner.class)
public class Audio241920Test {
    private Host host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Server is busy</body></html>".getBytes("UTF-8");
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

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        Audio241920 activity = host.open(Audio241920.class).get();
        assertEquals("Ayam Berkokok", Host.text(Host.row(activity, 2), R.id.row_title));
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals("Bebek Berenang", Host.text(activity, R.id.track_title));
    }

    /** Audio241920$17: the tags that the asset's file holds. */
    @Test
    public void theTagsOfAnAssetFillTheDialog() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd("lagu2.ogg");
        DataSource file = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sari");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Binatang");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        Audio241920 activity = host.open(Audio241920.class).get();

        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Kucing Kecil", Host.dialogText(R.id.title_text));
        assertEquals("Sari", Host.dialogText(R.id.artist_text));
        assertEquals("Binatang", Host.dialogText(R.id.album_text));
        assertEquals("2020", Host.dialogText(R.id.year_text));
        assertEquals("Lagu tentang kucing", Host.dialogText(R.id.description_text));
    }

    /** Audio241920$18: an asset that can't be opened shows its title and description only. */
    @Test
    public void anAssetThatCantBeOpenedShowsItsTitleAndDescription() throws Exception {
        Audio241920 activity = host.open(Audio241920.class).get();
        host.handPlaylist(activity, Audio241920_PlaylistManager.class,
                new AudioItem("hilang.ogg", "Lagu Hilang", "Tidak ada", AudioItem.Source.ASSET));

        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals("Lagu Hilang", Host.dialogText(R.id.title_text));
        assertEquals("Tidak ada", Host.dialogText(R.id.description_text));
        for (int id : new int[] {R.id.artist_text, R.id.album_text, R.id.year_text}) {
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(id).getVisibility());
        }
    }

    /** Audio241920$16: a live stream whose status page can't be read is remembered. */
    @Test
    public void anUnreadableStatusPageIsRemembered() throws Exception {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Audio241920 activity = host.open(Audio241920.class).get();
        host.handPlaylist(activity, Audio241920_PlaylistManager.class,
                new AudioItem(stream, "Radio Anak", "", AudioItem.Source.STREAM));

        host.choose(activity, 0, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        assertEquals(stream, activity.lastBadHtml);
    }

    /** Audio241920$19: the progress dialog without a track to look up (as a restore brings it back). */
    @Test
    public void theProgressDialogWithoutATrackTellsTheUser() {
        Audio241920 activity = host.open(Audio241920.class).get();
        activity.showDialog(3);
        host.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
