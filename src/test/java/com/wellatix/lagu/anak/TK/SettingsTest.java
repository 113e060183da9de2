/*
 * Opens the settings from the launcher's options menu and checks that the DEFAULT_PLAY_MODE list
 * shows the stored value as its summary. It also checks that PodcastPreferences.getDefaultPlayMode
 * reads back both the stored value and a newly set one.
 */
package com.wellatix.lagu.anak.TK;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

  @Test
  public void settingsOpenFromLauncherShowAndKeepThePlayMode() {
    MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
    // Committed before the settings open, so the list starts at DOWNLOAD and shows "Download
    // first".
    PreferenceManager.getDefaultSharedPreferences(launcher).edit()
        .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
    // The item with id Menu.FIRST starts PodcastPreferences, which is checked through the next
    // started activity.
    launcher.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
    Intent next = shadowOf(launcher).getNextStartedActivity();
    assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());

    ActivityController<PodcastPreferences> controller =
        Robolectric.buildActivity(PodcastPreferences.class, next).setup();
    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) controller.get()
        .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Download first", mode.getSummary().toString());
    assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(launcher));

    // setValue stores the new value, so the summary and getDefaultPlayMode, read through the
    // launcher's context, both change to STREAM.
    mode.setValue("STREAM");
    assertEquals("Stream", mode.getSummary().toString());
    assertEquals(PlayerType.STREAM, PodcastPreferences.getDefaultPlayMode(launcher));
  }
}
