/*
 * Drives the track menu of Audio241914 against a loopback HTTP server to check downloading,
 * playing from the cache, cancelling, deleting and reloading cached tracks. Each test opens the
 * screen through Host, hands it three remote tracks, picks menu items with Host.choose and then
 * waits with Host.await until a row's state text or the cache service reaches the expected value.
 * The server answers each path with the same short audio body, but it holds /slow.ogg until the
 * latch opens, so a download of the second track keeps running while the third waits behind it.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
    /**
     * Built anew in setUp, so each test gets its own service instances and bind registrations.
     */
    private Host host;
    private HttpServer server;
    /**
     * Only tearDown counts this down, so within a test a request for /slow.ogg never gets its
     * answer.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Kept so a test can pause, stop and destroy the screen it opened.
     */
    private ActivityController<Audio241914> screen;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Port 0 lets the system pick a free port, which url reads back from getAddress, so no
        // test depends on a fixed port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().equals("/slow.ogg")) {
                try {
                    // Blocks this exchange's thread until tearDown; if it is interrupted, the flag
                    // is set again and the body is still sent.
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = "OggS audio".getBytes(StandardCharsets.UTF_8);
            // An audio content type lets the download through; CacheTest shows that an HTML answer
            // is refused.
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Each exchange gets a thread of its own, so the held /slow.ogg request does not stop the
        // other paths from being answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        // Opening the latch first lets a blocked handler thread finish before the server stops
        // without waiting.
        hold.countDown();
        server.stop(0);
    }

    private String url(String path) {
        // The same string is the key the tests pass to getPath and isDownloaded, so it must match
        // the track's URI exactly.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Opens the screen and hands it three remote tracks through its playlist manager. */
    private Audio241914 open() throws Exception {
        screen = host.open(Audio241914.class);
        Audio241914 activity = screen.get();
        // Rows 0, 1 and 2 hold /lagu.ogg, /slow.ogg and /nanti.ogg; handPlaylist returns only once
        // row 0 shows the first title.
        host.handPlaylist(activity, Audio241914_PlaylistManager.class,
                new AudioItem(url("/lagu.ogg"), "Lagu Unduh", "", AudioItem.Source.URL),
                new AudioItem(url("/slow.ogg"), "Lagu Lambat", "", AudioItem.Source.URL),
                new AudioItem(url("/nanti.ogg"), "Lagu Nanti", "", AudioItem.Source.URL));
        return activity;
    }

    private void awaitState(Audio241914 activity, int position, String state) {
        // Host.await retries up to 250 times with 20 ms sleeps, so a state that never comes fails
        // after about five seconds.
        host.await(() -> state.equals(Host.text(Host.row(activity, position), R.id.row_state)));
    }

    private AudioCacheService cache() {
        // Host keeps one instance per service class, so this is the instance that receives the
        // screen's starts until Host.destroy drops it.
        return host.service(AudioCacheService.class);
    }

    @Test
    public void aTrackIsDownloadedPlayedFromTheCacheAndDeleted() throws Exception {
        Audio241914 activity = open();
        host.choose(activity, 0, R.string.cache_menu_download);
        awaitState(activity, 0, "DOWNLOADED");
        File file = new File(cache().getPath(url("/lagu.ogg")));
        assertTrue(file.exists());
        // A plain download must not start playback.
        assertFalse(host.service(AudioService.class).isPlaying());

        // A second download of a track whose file is on disk is not fetched again; the row shows
        // READY instead.
        host.choose(activity, 0, R.string.cache_menu_download);
        awaitState(activity, 0, "READY");

        host.choose(activity, 0, R.string.cache_menu_play);
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getPlaybackState());
        // Not streaming shows the player read the cached file rather than the remote URL.
        assertFalse(player.isStreaming());

        host.choose(activity, 0, R.string.cache_menu_stop);
        host.choose(activity, 0, R.string.cache_menu_delete);
        // The delete completes asynchronously, so the test waits for the record before checking
        // that the file is gone.
        host.await(() -> !cache().isDownloaded(url("/lagu.ogg")));
        assertFalse(file.exists());
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() throws Exception {
        Audio241914 activity = open();
        host.choose(activity, 2, R.string.cache_menu_download_and_play);
        AudioService player = host.service(AudioService.class);
        // Playback starts only once the download ends, so the test polls; the current item keeps
        // its remote URI even though nothing streams.
        host.await(player::isPlaying);
        assertEquals(url("/nanti.ogg"), player.getCurrentItem().uri);
        assertFalse(player.isStreaming());
    }

    @Test
    public void runningAndQueuedDownloadsAreCancelled() throws Exception {
        Audio241914 activity = open();
        // Row 1 asks for /slow.ogg, which the server holds, so its download stays running and row
        // 2's request waits QUEUED behind it.
        host.choose(activity, 1, R.string.cache_menu_download);
        host.choose(activity, 2, R.string.cache_menu_download);
        awaitState(activity, 1, "DOWNLOADING");
        assertEquals("QUEUED", Host.text(Host.row(activity, 2), R.id.row_state));

        // The queued download is cancelled first, then the running one; the held request never
        // completes, so no file for it may exist.
        host.choose(activity, 2, R.string.cache_menu_cancel);
        awaitState(activity, 2, "CANCELLED");
        host.choose(activity, 1, R.string.cache_menu_cancel);
        awaitState(activity, 1, "CANCELLED");
        assertFalse(new File(cache().getPath(url("/slow.ogg"))).exists());
    }

    @Test
    public void theCacheIsSavedAndLoadedWhenTheScreenOpensAnew() throws Exception {
        Audio241914 activity = open();
        host.choose(activity, 0, R.string.cache_menu_download);
        awaitState(activity, 0, "DOWNLOADED");
        screen.pause().stop().destroy();
        // Destroying the cache service as well makes the next open bind a new instance, so
        // DOWNLOADED in the new screen has to come from saved state.
        host.destroy(AudioCacheService.class);

        Audio241914 again = open();
        awaitState(again, 0, "DOWNLOADED");
        assertTrue(cache().isDownloaded(url("/lagu.ogg")));
    }

    /** The screen's sync task marks a downloaded track whose file has gone as incomplete. */
    @Test
    public void aDownloadWhoseFileIsGoneIsMarkedIncomplete() throws Exception {
        Audio241914 activity = open();
        host.choose(activity, 0, R.string.cache_menu_download);
        awaitState(activity, 0, "DOWNLOADED");
        // The file is removed behind the cache's back while its record still says downloaded.
        assertTrue(new File(cache().getPath(url("/lagu.ogg"))).delete());

        // The download of row 2 only sets things moving; the wait checks the record of row 0.
        host.choose(activity, 2, R.string.cache_menu_download);
        host.await(() -> !cache().isDownloaded(url("/lagu.ogg")));
    }
}
