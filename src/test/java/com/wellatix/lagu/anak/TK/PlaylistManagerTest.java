/*
 * Tests two playlist manager services under Robolectric by starting them with action intents and
 * checking the broadcasts they send back. A receiver registered before each test collects every
 * broadcast of both managers into one shared list. next() takes broadcasts off that list one at a
 * time, idling the main looper while it waits, so each test checks them in the order they were
 * sent. start() builds a new service instance per request and keeps its controller so the teardown
 * can destroy it. The feed tests run a local HTTP server whose handler uses two latches, so a test
 * can catch the expander in the middle of a read and release the handler later.
 */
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
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The playlist managers' LOAD, SAVE, EXPAND and CANCEL as the screens send them, through
 * Audio241914_PlaylistManager and Audio241924_PlaylistManager (the most renamed calls).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

  /**
   * Every action and broadcast name is built from this prefix, for example TK +
   * "Audio241914.PlaylistManager.action.LOAD", while extra keys share EXTRA whichever manager is
   * called.
   */
  private static final String TK = "com.wellatix.lagu.anak.TK.";
  private static final String EXTRA = TK + "PlaylistManager.extra.";

  private Application app;
  /**
   * A copy-on-write list lets the receiver add broadcasts while next() reads and removes them,
   * with no locking of its own.
   */
  private final List<Intent> received = new CopyOnWriteArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      received.add(intent);
    }
  };
  private final List<ServiceController<?>> controllers = new ArrayList<>();
  /**
   * Counted down by the feed handler on each request; the cancel test waits on it to know the
   * expander has reached its network read.
   */
  private final CountDownLatch feedRequested = new CountDownLatch(1);
  /**
   * Holds a waiting feed handler until counted down; the teardown releases it so the handler does
   * not wait out its 10 second limit.
   */
  private final CountDownLatch feedReleased = new CountDownLatch(1);
  /**
   * Shared by the feed tests; JUnit makes a new test instance for each test, so every test starts
   * with an expander that has no tracks.
   */
  private final Playlist.PlaylistExpander expander =
      new Playlist.PlaylistExpander("Audio241914", "Songs");
  private HttpServer server;

  @Before
  public void registerForTheManagersBroadcasts() {
    app = RuntimeEnvironment.getApplication();
    IntentFilter filter = new IntentFilter();
    // Five broadcasts for each of the two managers ("14" and "24") give ten actions in one filter.
    for (String nn : new String[] {"14", "24"}) {
      for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
          "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
        filter.addAction(TK + "Audio2419" + nn + ".PlaylistManager.broadcast." + broadcast);
      }
    }
    // A filter with DEFAULT also matches broadcasts that carry that category; intents with no
    // category match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    app.registerReceiver(receiver, filter);
  }

  @After
  public void stopEverything() {
    // Released before the server stops, so a handler still held in await returns at once.
    feedReleased.countDown();
    if (server != null) {
      server.stop(0);
    }
    // Destroys every instance that start() created, including those that later received further
    // startCommand calls.
    for (ServiceController<?> controller : controllers) {
      controller.destroy();
    }
    app.unregisterReceiver(receiver);
  }

  @Test
  public void loadBringsBackASavedPlaylistAndReportsAStaleOne() throws Exception {
    // SAVE writes whatever playlist is current, so one built from the Audio241914 arrays is set
    // first.
    Audio241914_PlaylistManager.setCurrentPlaylist(songs());
    start(Audio241914_PlaylistManager.class, "SAVE", file("saved.json"));
    assertEquals("saved.json", next("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
    // Cleared so the playlist checked after LOAD can only have come from the file.
    Audio241914_PlaylistManager.setCurrentPlaylist(null);
    start(Audio241914_PlaylistManager.class, "LOAD", file("saved.json"));
    next("PLAYLIST_LOADED");
    Playlist loaded = Audio241914_PlaylistManager.getCurrentPlaylist();
    assertEquals("Audio241914", loaded.id);
    assertEquals(3, loaded.size());
    assertEquals("lagu2.ogg", loaded.getUri(1));
    assertEquals(PlaylistStatus.FRESH, Audio241914_PlaylistManager.getStatus(app));
    Thread.sleep(10); // the file is now older than a MAX_AGE_MILLISECS of 1
    start(Audio241914_PlaylistManager.class, "LOAD",
        file("saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
    // With a maximum age of 1 ms, the 10 ms old file is refused as STALE instead of loaded.
    assertEquals("STALE", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void loadReportsAMissingAndAnUnreadableFile() throws Exception {
    start(Audio241914_PlaylistManager.class, "LOAD", file("absent.json"));
    assertEquals("NOT_FOUND", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

    // A file that exists but cannot be parsed gives ERROR_LOADING, unlike the NOT_FOUND case
    // above.
    try (OutputStream out = app.openFileOutput("garbage.json", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    start(Audio241914_PlaylistManager.class, "LOAD", file("garbage.json"));
    assertEquals("ERROR_LOADING", next("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void expandOfTheArraysBroadcastsAndSavesThePlaylist() throws Exception {
    // EXPAND starts from a playlist without tracks, as a screen hands it over.
    Audio241924_PlaylistManager.setCurrentPlaylist(
        new Playlist.PlaylistExpander("Audio241924", "Songs").build());
    // With SAVE_AFTER_EXPANDING, PLAYLIST_EXPANDED comes first and PLAYLIST_SAVED second; next()
    // checks that order.
    start(Audio241924_PlaylistManager.class, "EXPAND",
        arrays(file("expanded.json")).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    assertEquals("Audio241924", next("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
    Playlist expanded = Audio241924_PlaylistManager.getCurrentPlaylist();
    assertEquals("Songs", expanded.title);
    assertEquals("Selamat Pagi", expanded.getItem(0).title);
    next("PLAYLIST_SAVED");
    assertEquals(PlaylistStatus.SAVED, Audio241924_PlaylistManager.getStatus(app));
    // Reads the saved file back with a separate loader, so the count of 3 tests what was written
    // to disk, not the manager's memory.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "expanded.json");
    assertEquals(3, loader.readPlaylist(app).size());
  }

  /** The manager's EXPAND runs this call; a podcast feed's URL can't stand in a resource array. */
  @Test
  public void expanderTurnsAPodcastFeedIntoItsItems() throws Exception {
    // This server answers at once; wait is false.
    String feed = serveFeed(false);
    addFeed(feed);
    Playlist playlist = expander.build();
    // Three items: the feed's two episodes, followed by the asset entry song1.ogg.
    assertEquals(3, playlist.size());
    assertEquals("Episode one", playlist.getItem(0).title);
    assertEquals("About two", playlist.getItem(1).description);
    // The episode's enclosure URL becomes its uri: the feed URL with "feed.xml" replaced by
    // "two.mp3".
    assertEquals(feed.replace("feed.xml", "two.mp3"), playlist.getUri(1));
    assertEquals(AudioItem.Source.URL, playlist.getItem(1).source);
    assertEquals(AudioItem.Source.ASSET, playlist.getItem(2).source);
    // An entry past the end of the types array is a file on the web, an AudioItem's default.
    Playlist untyped = new Playlist.PlaylistExpander("Audio241914", "Songs").addTracks(
        new String[] {"song1.ogg", "song2.ogg"}, new String[] {"One", "Two"},
        new String[] {"", ""}, new String[] {"asset"}).build();
    assertEquals(AudioItem.Source.URL, untyped.getItem(1).source);
  }

  @Test
  public void cancelEndsAnExpand() throws Exception {
    // Through the manager: CANCEL reaches the instance before its queued EXPAND runs.
    Audio241914_PlaylistManager.setCurrentPlaylist(expander.build());
    // CANCEL goes to a new instance as start id 1, and the EXPAND below goes to that same instance
    // as start id 2.
    ServiceController<Audio241914_PlaylistManager> controller =
        start(Audio241914_PlaylistManager.class, "CANCEL", new Intent());
    controller.withIntent(intent(Audio241914_PlaylistManager.class, "EXPAND", arrays(file(""))))
        .startCommand(0, 2);
    // The cancelled EXPAND reports a single ERROR carrying the playlist id.
    Intent error = next("ERROR");
    assertEquals("CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
    assertEquals("Audio241914", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
    // Reported once: the next broadcast is the following request's, not a second ERROR.
    controller.withIntent(intent(Audio241914_PlaylistManager.class, "SAVE", file("after.json")))
        .startCommand(0, 3);
    // The SAVE sent as start id 3 gives the next broadcast, which shows no second ERROR was queued
    // ahead of it.
    next("PLAYLIST_SAVED");

    // While it runs (a feed that doesn't answer): a feed URL can't stand in a resource array.
    String feed = serveFeed(true);
    // addFeed runs on its own thread because the feed read blocks until feedReleased, which only
    // the teardown counts down.
    Thread worker = new Thread(() -> addFeed(feed));
    worker.start();
    // The handler has been reached, so the expander is now inside its read of the feed.
    assertTrue(feedRequested.await(5, TimeUnit.SECONDS));
    assertTrue(expander.isRunning());
    // Cancelled from the test thread while the server is still holding back its answer; the worker
    // must still finish within 5 seconds.
    expander.cancel();
    worker.join(5000);
    assertFalse("cancel() leaves the feed read waiting", worker.isAlive());
    assertTrue(expander.isCancelled());
    assertFalse(expander.isRunning());
    // After a cancel, build() gives null instead of a partial playlist.
    assertNull(expander.build());
  }

  /** A feed entry and an asset entry, as a screen's arrays hold them. */
  private void addFeed(String feed) {
    // Four parallel arrays (uris, titles, descriptions, types); entry 0 is the feed, typed
    // "podcast", and entry 1 is an asset.
    expander.addTracks(new String[] {feed, "song1.ogg"}, new String[] {"Feed", "Song one"},
        new String[] {"", ""}, new String[] {"podcast", "asset"});
  }

  private Playlist songs() {
    // Built from the Audio241914 resource arrays; the load test expects 3 tracks from them.
    return new Playlist.PlaylistExpander("Audio241914", "Songs").withTracks(app,
        R.array.Audio241914_track_files, R.array.Audio241914_track_titles,
        R.array.Audio241914_track_descriptions, R.array.Audio241914_track_types).build();
  }

  /**
   * Only the FILENAME extra; intent() adds the component and the action.
   */
  private static Intent file(String name) {
    return new Intent().putExtra(EXTRA + "FILENAME", name);
  }

  /**
   * Always the Audio241914 arrays, even when the Audio241924 manager expands them.
   */
  private static Intent arrays(Intent extras) {
    return extras.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio241914_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio241914_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio241914_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio241914_track_types);
  }

  private Intent intent(Class<? extends Service> manager, String action, Intent extras) {
    // For "Audio241914_PlaylistManager", characters 9 and 10 are "14", which picks the manager's
    // own action prefix.
    String nn = manager.getSimpleName().substring(9, 11);
    return new Intent(app, manager).putExtras(extras)
        .setAction(TK + "Audio2419" + nn + ".PlaylistManager.action." + action);
  }

  /** Starts the manager as a screen does: a new instance, then onStartCommand. */
  private <T extends Service> ServiceController<T> start(Class<T> manager, String action,
      Intent extras) {
    // Each new instance gets start id 1; later requests to the same controller pass 2 and 3.
    ServiceController<T> controller = Robolectric.buildService(manager,
        intent(manager, action, extras)).create().startCommand(0, 1);
    controllers.add(controller);
    return controller;
  }

  /** The next broadcast, which the manager's worker thread sends. */
  private Intent next(String broadcast) throws InterruptedException {
    // Up to 500 rounds of about 20 ms, roughly 10 seconds; idling the main looper delivers
    // broadcasts that the worker thread has posted.
    for (int i = 0; i < 500 && received.isEmpty(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(received.isEmpty() ? 20 : 0);
    }
    assertFalse("no " + broadcast + " broadcast", received.isEmpty());
    // Removing the head means the next call sees the following broadcast.
    Intent intent = received.remove(0);
    // The assertion message is the action actually received.
    assertTrue(intent.getAction(), intent.getAction().endsWith(".broadcast." + broadcast));
    return intent;
  }

  /** An RSS 2.0 feed of two episodes on this machine; with wait it answers only when released. */
  private String serveFeed(boolean wait) throws IOException {
    // Port 0 lets the system choose a free port, and base is built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // %1$s is used three times, so "one" gives title "Episode one", description "About one" and
    // enclosure base + "one.mp3".
    String item = "<item><title>Episode %1$s</title><description>About %1$s</description>"
        + "<enclosure url=\"" + base + "%1$s.mp3\" length=\"1\" type=\"audio/mpeg\"/></item>";
    byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel>"
        + "<title>Songs</title>" + String.format(item, "one") + String.format(item, "two")
        + "</channel></rss>").getBytes("UTF-8");
    server.createContext("/feed.xml", exchange -> {
      feedRequested.countDown();
      try {
        if (wait) {
          // The await result is ignored: the handler answers on release or after 10 seconds.
          feedReleased.await(10, TimeUnit.SECONDS);
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      } catch (InterruptedException | IOException e) {
        // the client has gone
      } finally {
        // Closes the exchange on every path, including when the client has gone.
        exchange.close();
      }
    });
    server.start();
    return base + "feed.xml";
  }
}
