package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellatix.lagu.anak.TK.CacheItem.CacheState;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());
  private final List<String> heard = new ArrayList<>();
  private final Map<String, ServiceController<?>> services = new HashMap<>();
  private final CountDownLatch hold = new CountDownLatch(1);
  private HttpServer server;
  private AudioCacheService cache;
  private int startId;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Loopback server: /page.mp3 answers with an HTML page, /slow.mp3 waits for hold, any other
    // path answers with audio bytes.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requested.add(path);
      if (path.equals("/page.mp3")) {
        answer(exchange, "text/html; charset=utf-8", "<html>Not found</html>");
        return;
      }
      if (path.equals("/slow.mp3")) {
        try {
          hold.await();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      answer(exchange, "audio/mpeg", "audio " + path);
    });
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();

    IntentFilter filter = new IntentFilter("com.wellatix.lagu.anak.TK.AudioCache.broadcast.SAVED");
    filter.addAction("com.wellatix.lagu.anak.TK.AudioCache.broadcast.LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        heard.add(action.substring(action.lastIndexOf('.') + 1) + " "
            + intent.getStringExtra("com.wellatix.lagu.anak.TK.extra.FILENAME"));
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);

    cache = Robolectric.buildService(AudioCacheService.class).create().get();
  }

  @After
  public void tearDown() {
    hold.countDown();
    server.stop(0);
  }

  private static void answer(HttpExchange exchange, String type, String body) throws java.io.IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  /** Runs a started service as the system would: one instance per class, each start a command. */
  private <T extends Service> void run(Intent intent) throws Exception {
    String name = intent.getComponent().getClassName();
    @SuppressWarnings("unchecked")
    ServiceController<T> service = (ServiceController<T>) services.get(name);
    if (service == null) {
      @SuppressWarnings("unchecked")
      Class<T> type = (Class<T>) Class.forName(name);
      service = Robolectric.buildService(type, intent).create();
      services.put(name, service);
    }
    service.withIntent(intent).startCommand(0, ++startId);
  }

  /** Runs the services started meanwhile and the main looper until done holds (at most 10 s). */
  private void runUntil(BooleanSupplier done) throws Exception {
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Intent started;
      while ((started = shadowOf(app).getNextStartedService()) != null) {
        run(started);
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }

  @Test
  public void downloadEndsDownloadedWithTheFileAtItsPath() throws Exception {
    String uri = url("/song.mp3");
    assertTrue(cache.requestDownload(uri, false, false));
    assertEquals(CacheState.QUEUED, cache.getStatus(uri));

    runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
    File file = new File(cache.getPath(uri));
    assertTrue(file.getName().endsWith(".mp3"));
    assertEquals("audio /song.mp3", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    assertFalse(new File(cache.getTempPath(uri)).exists());
    assertTrue(cache.getItem(uri).complete);
  }

  @Test
  public void htmlAnswerIsRefused() throws Exception {
    String uri = url("/page.mp3");
    cache.requestDownload(uri, false, false);

    runUntil(() -> cache.getStatus(uri) == CacheState.ERROR);
    assertFalse(cache.isDownloaded(uri));
    assertFalse(new File(cache.getPath(uri)).exists());
  }

  @Test
  public void downloadedRecordWhoseFileIsGoneIsDownloadedAgain() throws Exception {
    String uri = url("/song.mp3");
    cache.requestDownload(uri, false, false);
    runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);

    // While the file is there, a request finds it in the cache.
    assertTrue(cache.requestDownload(uri, false, false));
    assertEquals(CacheState.READY, cache.getStatus(uri));
    assertNull(shadowOf(app).getNextStartedService());

    File file = new File(cache.getPath(uri));
    assertTrue(file.delete());
    assertTrue(cache.isDownloaded(uri));
    assertTrue(cache.requestDownload(uri, false, false));
    assertEquals(CacheState.QUEUED, cache.getStatus(uri));
    runUntil(() -> cache.getStatus(uri) == CacheState.DOWNLOADED);
    assertTrue(file.exists());
    assertEquals(2, Collections.frequency(requested, "/song.mp3"));
  }

  @Test
  public void cancelOfAQueuedDownloadReachesTheDownloader() throws Exception {
    String slow = url("/slow.mp3");
    String queued = url("/song.mp3");
    cache.requestDownload(slow, false, false);
    cache.requestDownload(queued, false, false);
    // The slow download runs and holds the downloader; the other one waits in its queue.
    runUntil(() -> cache.getStatus(slow) == CacheState.DOWNLOADING);
    assertEquals(CacheState.QUEUED, cache.getStatus(queued));

    cache.cancelDownload(queued);
    runUntil(() -> cache.getStatus(queued) == CacheState.CANCELLED);

    hold.countDown();
    runUntil(() -> cache.getStatus(slow) == CacheState.DOWNLOADED);
    assertFalse(requested.contains("/song.mp3"));
    assertFalse(cache.isDownloaded(queued));
    assertFalse(new File(cache.getPath(queued)).exists());
  }

  @Test
  public void mapSavedBySwitchCacheIsLoadedBackWithItsEntries() throws Exception {
    cache.switchCache("a.dat");
    runUntil(() -> heard.contains("LOADED a.dat"));
    String uri = url("/song.mp3");
    cache.setPath(uri, "/cache/song.mp3");
    cache.setComplete(uri, true);
    cache.setStatus(uri, CacheState.DOWNLOADED);

    // Switching saves a.dat first, then loads b.dat, which does not exist yet: a new empty map.
    cache.switchCache("b.dat");
    runUntil(() -> heard.contains("LOADED b.dat"));
    assertTrue(heard.contains("SAVED a.dat"));
    assertFalse(cache.contains(uri));

    cache.switchCache("a.dat");
    runUntil(() -> Collections.frequency(heard, "LOADED a.dat") == 2);
    assertTrue(cache.isDownloaded(uri));
    assertEquals("/cache/song.mp3", cache.getPath(uri));
    assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
  }
}
