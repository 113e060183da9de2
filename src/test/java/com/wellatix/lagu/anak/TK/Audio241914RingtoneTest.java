/*
 * Checks the track menu items that make a track of Audio241914 the device's ringtone, notification
 * or alarm sound. becomesTheDefault grants storage write permission through the Robolectric
 * shadow, chooses the item on row 2 and waits until RingtoneManager reports a default of that
 * type, which must be a content URI following an insert into the content resolver. The other tests
 * cover a remote track fetched once from a loopback server, a refused permission whose request is
 * dropped even when storage is allowed later, and a live stream turned away with a toast before
 * any service starts.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Setting a track of Audio241914 as the device's ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class Audio241914RingtoneTest {
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    /** With storage permission granted, the chosen track becomes the device's default sound. */
    private void becomesTheDefault(int menuTitle, int type) {
        // Granting before the screen opens lets the menu choice go ahead without asking for
        // permission.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio241914 activity = host.open(Audio241914.class).get();
        host.choose(activity, 2, menuTitle);
        // The default may be set after choose returns, so the test polls; await gives up after
        // about five seconds.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // The first recorded insert into the resolver must exist, and the default's content scheme
        // shows it points at a resolver entry, not at a file path.
        assertNotNull(shadowOf(host.app.getContentResolver()).getInsertStatements().get(0));
        assertEquals(sound.getScheme(), "content");
    }

    @Test
    public void aTrackBecomesTheRingtone() {
        becomesTheDefault(R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void aTrackBecomesTheNotificationSound() {
        becomesTheDefault(R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION);
    }

    @Test
    public void aTrackBecomesTheAlarmSound() {
        becomesTheDefault(R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void aRemoteTrackNeverDownloadedIsReadFromTheWeb() throws Exception {
        // Counts requests to show that a remote track with no cached copy is fetched exactly once.
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/lagu.ogg", exchange -> {
            requests.incrementAndGet();
            // The declared length of 10 is the byte count of the body written next, so the client
            // reads a complete response.
            exchange.sendResponseHeaders(200, 10);
            exchange.getResponseBody().write("OggS audio".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // The finally block stops the server even when an assertion fails, so it does not outlive
        // the test.
        try {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Audio241914 activity = host.open(Audio241914.class).get();
            host.handPlaylist(activity, Audio241914_PlaylistManager.class, new AudioItem(
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/lagu.ogg", "Lagu Unduh", "", AudioItem.Source.URL));
            // Row 0 is the only track of the handed playlist.
            host.choose(activity, 0, R.string.audio_context_menu_notification_sound);
            int type = RingtoneManager.TYPE_NOTIFICATION;
            host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
            assertEquals("content", RingtoneManager.getActualDefaultRingtoneUri(host.app, type).getScheme());
            assertEquals(1, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aRefusedPermissionDropsTheRequest() {
        Audio241914 activity = host.open(Audio241914.class).get();
        // No permission is granted in this test, so the choice leads to a permission request,
        // whose denial the test then delivers to the screen by hand.
        host.choose(activity, 0, R.string.audio_context_menu_ringtone);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Coming back from the system's settings screen, with storage allowed meanwhile, does not
        // retry a dropped request.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onActivityResult(50, 0, null);
        // Running the host would start any service the screen asked for; none is recorded and the
        // ringtone default stays unset.
        host.run();
        assertNull(shadowOf(host.app).getNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio241914 activity = host.open(Audio241914.class).get();
        // Only the source, STREAM, matters here.
        host.handPlaylist(activity, Audio241914_PlaylistManager.class,
                new AudioItem("http://127.0.0.1:9/stream", "Radio Anak", "", AudioItem.Source.STREAM));

        host.choose(activity, 0, R.string.audio_context_menu_alarm_sound);
        // The refusal comes at once: the toast is read straight after choose, and no service start
        // was recorded.
        assertEquals("A live stream can't be set as alarm sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
