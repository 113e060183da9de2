/*
 * Tests the parser for stream status pages and the background tasks that fetch stream status or
 * read track tags, each of which reports to a Recorder. waitFor() idles the main looper until the
 * recorder holds an exact number of calls, because the tasks work on a real thread and then
 * deliver their result on the main thread. The parse cases fix the comma order of a status page
 * and the return codes 0, -1 and -3. The loader test serves a page from a local server and then
 * repeats the fetch after the server has stopped, while the metadata tests register tags with
 * ShadowMediaMetadataRetriever.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

  /** Records what a loader reports, in order. */
  static class Recorder implements AudioLoader.ResultListener, TrackInfoListener {
    /**
     * Holds one string per callback in arrival order, so a test can check that an error came
     * before a result; results and infos keep the payloads.
     */
    final List<String> calls = new ArrayList<>();
    final List<LoadResult> results = new ArrayList<>();
    final List<TrackInfo> infos = new ArrayList<>();

    @Override
    public void onResult(LoadResult result) {
      calls.add("result");
      results.add(result);
    }

    @Override
    public void onError(String html, int code) {
      calls.add("error " + html + " " + code);
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
      calls.add("info");
      infos.add(info);
    }
  }

  /** Runs the main looper until the task has reported (its background work runs on a real thread). */
  private static void waitFor(Recorder recorder, int calls) throws InterruptedException {
    // Up to 500 rounds of 20 ms, about 10 seconds, before giving up.
    for (int i = 0; i < 500 && recorder.calls.size() < calls; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // Asserts the exact count, so an extra callback also fails; the message lists the calls
    // received.
    assertEquals(recorder.calls.toString(), calls, recorder.calls.size());
  }

  private static LoadResult parse(String page, int expectedCode) {
    LoadResult result = new LoadResult();
    // parse returns a code and fills the passed result in place.
    assertEquals(expectedCode, AudioLoader.parse(page, result));
    return result;
  }

  @Test
  public void statusPageGivesTheCountsInShoutcastOrder() {
    // Seven comma fields in order: current 12, online 1, peak 30, max 100, unique 9, bitrate 128,
    // then the title.
    LoadResult r = parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
        + "12,1,30,100,9,128,Bintang Kecil</body></html>", 0);
    assertEquals(12, r.currentListeners);
    assertEquals(1, r.online);
    assertEquals(30, r.peakListeners);
    assertEquals(100, r.maxListeners);
    assertEquals(9, r.uniqueListeners);
    assertEquals(128, r.bitrate);
    assertEquals("Bintang Kecil", r.getDescription());

    // Status 0 is offline; the title keeps its own commas and may be empty.
    assertEquals(0, parse("<body>0,0,5,50,0,64,</body>", 0).online);
    assertEquals("", parse("<body>0,0,5,50,0,64,</body>", 0).getDescription());
    // Only the first six commas separate fields, so "Satu, dua, tiga" stays whole as the title.
    assertEquals("Satu, dua, tiga", parse("<body>3,1,5,50,2,64,Satu, dua, tiga</body>", 0).getDescription());
  }

  @Test
  public void shortPageIsMinusThreeAndNonNumberIsMinusOne() {
    // Six fields with no title give -3, as does an empty page.
    parse("<body>3,1,5,50,2,64</body>", -3);
    parse("", -3);
    // A field that is not a number ("x" in the online field) gives -1.
    parse("<body>3,x,5,50,2,64,Title</body>", -1);
    assertEquals("", LoadResult.empty().getDescription());
    // empty() returns one shared instance each time.
    assertSame(LoadResult.empty(), LoadResult.empty());
  }

  @Test
  public void loaderFetchesTheStatusPageOfTheStreamsHostAndPort() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    final List<String> agents = new ArrayList<>();
    // The stream is at /stream, but the request arrives at /7.html on the same host and port.
    server.createContext("/7.html", exchange -> {
      // Records the User-Agent header, which is checked below as "Mozilla/5.0".
      agents.add(exchange.getRequestHeaders().getFirst("User-Agent"));
      byte[] body = "<html><body>7,1,20,250,5,96,Lagu, Anak</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    try {
      Recorder recorder = new Recorder();
      new AudioLoader(recorder).execute(stream);
      waitFor(recorder, 1);
      LoadResult r = recorder.results.get(0);
      assertEquals(7, r.currentListeners);
      assertEquals(1, r.online);
      assertEquals(20, r.peakListeners);
      assertEquals(250, r.maxListeners);
      assertEquals(5, r.uniqueListeners);
      assertEquals(96, r.bitrate);
      assertEquals("Lagu, Anak", r.getDescription());
      assertEquals("Mozilla/5.0", agents.get(0));
    } finally {
      server.stop(0);
    }

    // With the server gone: the error names the stream uri, then the empty result follows.
    Recorder recorder = new Recorder();
    new AudioLoader(recorder).execute(stream);
    waitFor(recorder, 2);
    assertEquals("error " + stream + " -2", recorder.calls.get(0));
    assertSame(LoadResult.empty(), recorder.results.get(0));
  }

  @Test
  public void metadataTasksReportTheTagsOfAnAssetAndOfALocalFile() throws Exception {
    // 64 zero bytes; the content does not matter because the shadow returns tags by data source.
    File file = File.createTempFile("track", ".mp3");
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(new byte[64]);
    }
    ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    AssetFileDescriptor fd = new AssetFileDescriptor(pfd, 0, 64);
    // Built from the same descriptor, offset and length that the task will use, so the registered
    // tags match its source.
    DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), 0, 64);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Pak Kasur");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Lagu TK");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1970");

    Recorder recorder = new Recorder();
    new AssetMetadataTask(recorder).execute(fd);
    waitFor(recorder, 1);
    TrackInfo info = recorder.infos.get(0);
    assertEquals("Pak Kasur", info.artist);
    assertEquals("Lagu TK", info.album);
    assertEquals("1970", info.year);
    // The task closes the descriptor after reading it.
    assertFalse("the descriptor is closed", pfd.getFileDescriptor().valid());

    // A file:// uri is read by its path; a file without tags gives null.
    String path = file.getAbsolutePath();
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ibu Sud");
    recorder = new Recorder();
    new LocalMetadataTask(recorder).execute("file://" + path);
    waitFor(recorder, 1);
    assertEquals("Ibu Sud", recorder.infos.get(0).artist);
    // No year was registered for this path, so it stays null.
    assertNull(recorder.infos.get(0).year);

    recorder = new Recorder();
    // A path with no tags still produces one callback, and the info it carries is null.
    new LocalMetadataTask(recorder).execute(path + ".none");
    waitFor(recorder, 1);
    assertNull(recorder.infos.get(0));
  }
}
