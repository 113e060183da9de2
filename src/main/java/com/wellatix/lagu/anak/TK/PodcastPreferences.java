package com.wellatix.lagu.anak.TK;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

/**
 * Manages the preference screen layout.
 */
public class PodcastPreferences extends AppCompatActivity {

  /**  Reference to the view to set as the actionBar. */
  protected Toolbar toolbar;

  /**
   * Returns the player type currently set in the preferences.
   */
  public static PlayerType getDefaultPlayMode(Context context) {
    PlayerType playerType = PlayerType.STREAM;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    // Fall back to streaming when no preferences are available.
    if (preferences != null) {
      // A missing key yields STREAM.
      String playMode = preferences.getString("DEFAULT_PLAY_MODE",
          PlayerType.STREAM.name());
      // Throws IllegalArgumentException if the stored string is not a PlayerType name.
      playerType = PlayerType.valueOf(playMode);
    }

    return playerType;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Display the fragment as the main content.
    setContentView(R.layout.podcast_preferences_layout);
    // replace rather than add, so a recreated activity does not put a second fragment in the
    // container.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    // Find the toolbar view inside the activity layout
    toolbar = (Toolbar) this.findViewById(R.id.toolbar);
    if (toolbar != null) {
      /* Sets the Toolbar to act as the ActionBar for this Activity window.
       * Make sure the toolbar exists in the activity and is not null
       */
      this.setSupportActionBar(toolbar);
    }

    // Get a support ActionBar corresponding to this toolbar.
    ActionBar actionBar = this.getSupportActionBar();

    // Configure the action bar and its title.
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Home button pressed.
      case android.R.id.home:
        // After finishing, the superclass still handles the item, and its result is returned even
        // for home.
        this.finish();
        break;
      default:
        // Not home button pressed.
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // AdManager is told on every stop, including when the screen only goes to the background.
    AdManager.onActivityStopped(this);
  }
}
