package com.wellatix.lagu.anak.TK;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What a user does on an audio screen's tracks, for the screens' tests. */
final class TrackSteps {
    private TrackSteps() {
    }

    /** Long-presses the track at position and chooses the context menu item of that title. */
    static void choose(Activity screen, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.TrackMenuListener) screen).onCreateTrackMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (screen.getString(title).equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No menu item " + screen.getString(title));
    }

    /** Hands screen Audio2419NN (number NN) a playlist of these tracks through its playlist manager. */
    static void handPlaylist(Host host, int number, AudioItem... tracks) throws IOException {
        String screen = "Audio2419" + number;
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(tracks)));
        playlist.id = screen + "/playlist_722780_613285_2419" + number;
        new Playlist.PlaylistLoader(playlist).save(host.app, screen + "_playlist.json");
        host.app.startService(new Intent("com.wellatix.lagu.anak.TK." + screen + ".PlaylistManager.action.LOAD")
                .setClassName(host.app, "com.wellatix.lagu.anak.TK." + screen + "_PlaylistManager")
                .putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", screen + "_playlist.json"));
    }

    /** Gives a shipped asset file these tags, as the device's metadata retriever reads them. */
    static void tagAsset(Host host, String asset, String artist, String album, String year) throws IOException {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor file = host.app.getAssets().openFd(asset);
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** A server on this machine whose /7.html answers with page; the stream uri is its /stream. */
    static HttpServer statusPage(String page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String stream(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** The text of view id in the dialog on screen. */
    static String shown(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return Host.text(dialog.getWindow().getDecorView(), id);
    }
}
