/*
 * Checks rules of AudioCacheService directly, with no screen: an HTML answer is refused, and a
 * record marked downloaded whose file has gone is fetched again. Host supplies the service
 * instance; the loopback server logs each requested path, which the last test counts. Both tests
 * call requestDownload with its two flags false.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;
import com.wellatix.lagu.anak.TK.CacheItem.CacheState;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of AudioCacheService that the screens' cache menus rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  /**
   * Synchronized because server threads add to the list while the test thread reads it.
   */
  private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
  private Host host;
  private HttpServer server;
  private AudioCacheService cache;

  @Before
  public void setUp() throws Exception {
    host = new Host();
    // Loopback server: /page.mp3 answers with an HTML page, any other path with audio bytes.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requested.add(path);
      boolean page = path.equals("/page.mp3");
      // Any path but /page.mp3 gets a body naming that path, e.g. "audio /song.mp3".
      byte[] bytes = (page ? "<html>Not found</html>" : "audio " + path).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    cache = host.service(AudioCacheService.class);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  @Test
  public void htmlAnswerIsRefused() throws Exception {
    String uri = url("/page.mp3");
    cache.requestDownload(uri, false, false);

    // The download ends in ERROR, and neither a downloaded record nor a file is kept.
    host.await(() -> cache.getStatus(uri) == CacheState.ERROR);
    assertFalse(cache.isDownloaded(uri));
    assertFalse(new File(cache.getPath(uri)).exists());
  }

  @Test
  public void downloadedRecordWhoseFileIsGoneIsDownloadedAgain() throws Exception {
    String uri = url("/song.mp3");
    cache.requestDownload(uri, false, false);
    host.await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);

    // While the file is there, a request finds it in the cache.
    assertTrue(cache.requestDownload(uri, false, false));
    assertEquals(CacheState.READY, cache.getStatus(uri));
    // With the file on disk, the request returns true, leaves the state READY and starts no
    // service.
    assertNull(shadowOf(host.app).getNextStartedService());

    File file = new File(cache.getPath(uri));
    assertTrue(file.delete());
    // Deleting the file leaves the record saying downloaded; the next request still returns true
    // but queues a fresh download.
    assertTrue(cache.isDownloaded(uri));
    assertTrue(cache.requestDownload(uri, false, false));
    assertEquals(CacheState.QUEUED, cache.getStatus(uri));
    host.await(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
    assertTrue(file.exists());
    // One request for the first download and one for the refetch.
    assertEquals(2, Collections.frequency(requested, "/song.mp3"));
  }
}
