package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screen written from its helpers: opened from the launcher, and each helper's step. */
@RunWith(RobolectricTestRunner.class)
public class Audio241922Test {
    private final Host host = new Host();

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        Audio241922 activity = host.open(Audio241922.class).get();
        assertEquals("Naik Sepeda", Host.text(Host.row(activity, 0), R.id.row_title));
        assertEquals("Lagu saat bermain petak umpet", Host.text(Host.row(activity, 2), R.id.row_description));
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals("Main Bola", Host.text(activity, R.id.track_title));
    }

    /** AudioTrackInfoListener: an asset's tags fill the track info dialog. */
    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String source;
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("lagu2.ogg")) {
            source = "asset@" + fd.getStartOffset();
        }
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Kasur");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");
        Audio241922 activity = host.open(Audio241922.class).get();
        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Main Bola", Host.dialogText(R.id.title_text));
        assertEquals("Pak Kasur", Host.dialogText(R.id.artist_text));
        assertEquals("1970", Host.dialogText(R.id.year_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals("Lagu saat main bola", Host.dialogText(R.id.description_text));
    }

    /** AudioShowTrackInfoRunnable: an asset that can't be opened shows its title and description only. */
    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception {
        Audio241922 activity = host.open(Audio241922.class).get();
        host.handPlaylist(activity, Audio241922_PlaylistManager.class,
                new AudioItem("tiada.ogg", "Lagu Hilang", "Tidak ada berkasnya", AudioItem.Source.ASSET));
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Lagu Hilang", Host.dialogText(R.id.title_text));
        assertEquals("Tidak ada berkasnya", Host.dialogText(R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    /** AudioTrackInfoErrorRunnable: the progress dialog without a track to look up says so. */
    @Test
    public void trackInfoWithoutATrackSaysItCannot() {
        Audio241922 activity = host.open(Audio241922.class).get();
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    /** AudioPlaylistListener: a stream whose status page is unusable is kept in lastBadHtml. */
    @Test
    public void anUnusableStatusPageIsRemembered() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>not a status page</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            Audio241922 activity = host.open(Audio241922.class).get();
            host.handPlaylist(activity, Audio241922_PlaylistManager.class,
                    new AudioItem(stream, "Radio Anak", "Siaran lagu anak", AudioItem.Source.STREAM));
            Dialog dialog = trackInfo(activity, 0);
            assertEquals(stream, activity.lastBadHtml);
            assertEquals("Radio Anak", Host.dialogText(R.id.title_text));
        } finally {
            server.stop(0);
        }
    }

    /** Picks "Track info" in the track's context menu and waits for the info dialog. */
    private Dialog trackInfo(Audio241922 activity, int position) {
        host.choose(activity, position, R.string.audio_context_menu_track_info);
        host.await(() -> activity.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }
}
