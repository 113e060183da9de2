package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The download cache from Audio241914's track menu, for remote tracks served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class Audio241914CacheTest {
    private Host host;
    private HttpServer server;
    private final CountDownLatch hold = new CountDownLatch(1);
    private ActivityController<Audio241914> screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow.ogg")) {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = "OggS audio".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        hold.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens the screen and hands it three remote tracks through its playlist manager. */
    private Audio241914 open() throws Exception {
        screen = host.open(Audio241914.class);
        Audio241914 activity = screen.get();
        Playlist playlist = new Playlist(new ArrayList<>(Arrays.asList(
                new AudioItem(url("/lagu.ogg"), "Lagu Unduh", "", AudioItem.Source.URL),
                new AudioItem(url("/slow.ogg"), "Lagu Lambat", "", AudioItem.Source.URL),
                new AudioItem(url("/nanti.ogg"), "Lagu Nanti", "", AudioItem.Source.URL))));
        playlist.id = "Audio241914/playlist_722780_613285_241914";
        new Playlist.PlaylistLoader(playlist).save(host.app, "Audio241914_playlist.json");
        host.app.startService(new Intent("com.wellatix.lagu.anak.TK.Audio241914.PlaylistManager.action.LOAD",
                null, host.app, Audio241914_PlaylistManager.class)
                .putExtra("com.wellatix.lagu.anak.TK.PlaylistManager.extra.FILENAME", "Audio241914_playlist.json"));
        host.await(() -> Host.text(Host.row(activity, 0), R.id.row_title).equals("Lagu Unduh"));
        return activity;
    }

    /** Chooses the item of that title in the track menu of the track at position. */
    private void choose(Audio241914 activity, int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateTrackMenu(menu, position);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(title).equals(item.getTitle().toString())) {
                activity.onContextItemSelected(item);
            }
        }
        host.run();
    }

    private void awaitState(Audio241914 activity, int position, String state) {
        host.await(() -> state.equals(Host.text(Host.row(activity, position), R.id.row_state)));
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    @Test
    public void aTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        Audio241914 activity = open();
        choose(activity, 0, R.string.cache_menu_download);
        awaitState(activity, 0, "DOWNLOADED");
        File file = new File(cache().getPath(url("/lagu.ogg")));
        assertTrue(file.exists());

        choose(activity, 0, R.string.cache_menu_download);
        awaitState(activity, 0, "READY");

        choose(activity, 0, R.string.cache_menu_play);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        assertFalse(player.isStreaming());

        choose(activity, 0, R.string.cache_menu_stop);
        choose(activity, 0, R.string.cache_menu_delete);
        host.await(() -> !cache().isDownloaded(url("/lagu.ogg")));
        assertFalse(file.exists());
    }

    @Test
    public void runningAndQueuedDownloadsAreCancelled() throws Exception {
        Audio241914 activity = open();
        choose(activity, 1, R.string.cache_menu_download);
        choose(activity, 2, R.string.cache_menu_download);
        awaitState(activity, 1, "DOWNLOADING");
        assertEquals("QUEUED", Host.text(Host.row(activity, 2), R.id.row_state));

        choose(activity, 2, R.string.cache_menu_cancel);
        awaitState(activity, 2, "CANCELLED");
        choose(activity, 1, R.string.cache_menu_cancel);
        awaitState(activity, 1, "CANCELLED");
        assertFalse(new File(cache().getPath(url("/slow.ogg"))).exists());
    }

    @Test
    public void theCacheIsSavedAndLoadedWhenTheScreenOpensAnew() throws Exception {
        Audio241914 activity = open();
        choose(activity, 0, R.string.cache_menu_download);
        awaitState(activity, 0, "DOWNLOADED");
        screen.pause().stop().destroy();
        host.destroy(AudioCacheService.class);

        Audio241914 again = open();
        awaitState(again, 0, "DOWNLOADED");
        assertTrue(cache().isDownloaded(url("/lagu.ogg")));
    }

    /** The screen's sync task marks a downloaded track whose file has gone as incomplete. */
    @Test
    public void aDownloadWhoseFileIsGoneIsMarkedIncomplete() throws Exception {
        Audio241914 activity = open();
        choose(activity, 0, R.string.cache_menu_download);
        awaitState(activity, 0, "DOWNLOADED");
        assertTrue(new File(cache().getPath(url("/lagu.ogg"))).delete());

        choose(activity, 2, R.string.cache_menu_download);
        host.await(() -> !cache().isDownloaded(url("/lagu.ogg")));
    }
}
