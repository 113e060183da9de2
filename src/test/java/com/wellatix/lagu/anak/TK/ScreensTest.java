/*
 * Runs the same five tests for each screen and playlist manager pair listed in screens(), using a
 * Host that opens the screens and runs the services they start. Expected titles and descriptions
 * come from each screen's own resource arrays, which are found by the screen's class name. The
 * dialog tests open the track info dialog through trackInfo(), which picks the menu entry and
 * waits until a dialog with a title view exists. The teardown stops any status page server and
 * resets DataSource.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.res.Resources;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each audio screen but the first opened from the launcher, and the step of each track info helper
 * that it creates: the metadata listener, the fallback for an asset that can't be opened, the error
 * for a missing track and the stream listener that remembers an unusable status page.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * {0} names each run after its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Audio241915.class, Audio241915_PlaylistManager.class},
                {Audio241916.class, Audio241916_PlaylistManager.class},
                {Audio241917.class, Audio241917_PlaylistManager.class},
                {Audio241918.class, Audio241918_PlaylistManager.class},
                {Audio241919.class, Audio241919_PlaylistManager.class},
                {Audio241920.class, Audio241920_PlaylistManager.class},
                {Audio241921.class, Audio241921_PlaylistManager.class},
                {Audio241922.class, Audio241922_PlaylistManager.class},
                {Audio241923.class, Audio241923_PlaylistManager.class},
                {Audio241924.class, Audio241924_PlaylistManager.class},
                {Audio241925.class, Audio241925_PlaylistManager.class},
                {Audio241926.class, Audio241926_PlaylistManager.class},
        });
    }

    private final Class<? extends Activity> screen;
    private final Class<? extends Service> manager;
    /**
     * A new Host for every test instance, so services and playlists do not carry over between
     * runs.
     */
    private final Host host = new Host();
    private HttpServer server;

    public ScreensTest(Class<? extends Activity> screen, Class<? extends Service> manager) {
        this.screen = screen;
        this.manager = manager;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        DataSource.reset();
    }

    /** One of the screen's own arrays, as its resources give it. */
    private String[] array(String suffix) {
        Resources resources = host.app.getResources();
        // The resource is looked up by name, such as "Audio241915" + "_track_titles"; if there is
        // no such array the id is 0 and getStringArray throws.
        return resources.getStringArray(resources.getIdentifier(
                screen.getSimpleName() + suffix, "array", host.app.getPackageName()));
    }

    /** Picks "Track info" in the menu of the track at position and waits for the info dialog. */
    private Dialog trackInfo(Activity activity, int position) {
        host.choose(activity, position, R.string.audio_context_menu_track_info);
        // Requires a dialog with a title_text view, so any other dialog that happens to be open is
        // not taken as the info dialog.
        host.await(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void opensFromTheLauncherAndPlaysATrack() {
        String[] titles = array("_track_titles");
        Activity activity = host.open(screen).get();
        assertEquals(titles[0], Host.text(Host.row(activity, 0), R.id.row_title));
        assertEquals(titles[2], Host.text(Host.row(activity, 2), R.id.row_title));
        // Clicking row 1, then letting the host run the service, should start playback of the
        // second title.
        Host.row(activity, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.service(AudioService.class).getPlaybackState());
        assertEquals(titles[1], Host.text(activity, R.id.track_title));
    }

    @Test
    public void theMetadataHelperShowsTheTagsOfAnAsset() throws Exception {
        // The tags are attached to the asset of track 2 before the screen opens, so the metadata
        // helper finds them.
        TrackSteps.tagAsset(host, array("_track_files")[2], "Bu Kasur", "Lagu Anak", "1975");
        trackInfo(host.open(screen).get(), 2);
        assertEquals(array("_track_titles")[2], Host.dialogText(R.id.title_text));
        assertEquals("Bu Kasur", Host.dialogText(R.id.artist_text));
        assertEquals("Lagu Anak", Host.dialogText(R.id.album_text));
        assertEquals("1975", Host.dialogText(R.id.year_text));
        assertEquals(array("_track_descriptions")[2], Host.dialogText(R.id.description_text));
    }

    @Test
    public void theFallbackHelperShowsTitleAndDescriptionOfAnAssetThatCantBeOpened() {
        Activity activity = host.open(screen).get();
        // Replaces the screen's playlist with a single asset entry whose file "tiada.ogg" cannot
        // be opened.
        host.handPlaylist(activity, manager,
                new AudioItem("tiada.ogg", "Lagu Hilang", "Tidak ada berkasnya", AudioItem.Source.ASSET));
        Dialog dialog = trackInfo(activity, 0);
        assertEquals("Lagu Hilang", Host.dialogText(R.id.title_text));
        assertEquals("Tidak ada berkasnya", Host.dialogText(R.id.description_text));
        // With no tags read, the artist row is hidden instead of shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void theErrorHelperSaysWhenThereIsNoTrackToLookUp() {
        Activity activity = host.open(screen).get();
        // Shows dialog 3 without picking a track first; the screen answers with the toast checked
        // below.
        activity.showDialog(3);
        host.run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theStreamHelperKeepsAnUnusableStatusPageFromBeingFetchedAgain() throws Exception {
        server = TrackSteps.statusPage("<html><body>not a status page</body></html>");
        Activity activity = host.open(screen).get();
        host.handPlaylist(activity, manager,
                new AudioItem(TrackSteps.stream(server), "Radio Anak", "Siaran lagu anak", AudioItem.Source.STREAM));
        trackInfo(activity, 0);
        assertEquals("Radio Anak", Host.dialogText(R.id.title_text));
        // Reset so the second trackInfo() waits for a new dialog instead of finding the first one.
        ShadowDialog.reset();
        trackInfo(activity, 0);
        // Two openings of the info dialog made one request, so the unusable page was remembered
        // and not fetched again.
        assertEquals(1, TrackSteps.requests(server));
    }
}
