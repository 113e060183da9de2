/*
 * Lists the audio screens by title and starts the one whose row is tapped, with an options menu
 * item that opens PodcastPreferences. SCREENS and TITLES are parallel arrays: onCreate turns
 * TITLES into the list rows, and onItemClick uses the tapped row's position to index SCREENS, so
 * one position stands for the same screen in both arrays.
 */
package com.wellatix.lagu.anak.TK;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start: lists the audio screens by title, opens the one tapped, and opens the settings from
 * its options menu. It is the parent that R.array.activity_000_classes names.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

  /** The audio screens in the build, in the order they are listed, and their titles. */
  static final Class<?>[] SCREENS = {
      Audio241914.class,
      Audio241915.class,
      Audio241916.class,
      Audio241917.class,
      Audio241918.class,
      Audio241919.class,
      Audio241920.class,
      Audio241921.class,
      Audio241922.class,
      Audio241923.class,
      Audio241924.class,
      Audio241925.class,
      Audio241926.class,
  };
  /**
   * Entry i titles the screen at SCREENS[i]. A title added without a screen at the same index
   * makes a tap on its row throw ArrayIndexOutOfBoundsException.
   */
  static final int[] TITLES = {
      R.string.Audio241914_activity_title,
      R.string.Audio241915_activity_title,
      R.string.Audio241916_activity_title,
      R.string.Audio241917_activity_title,
      R.string.Audio241918_activity_title,
      R.string.Audio241919_activity_title,
      R.string.Audio241920_activity_title,
      R.string.Audio241921_activity_title,
      R.string.Audio241922_activity_title,
      R.string.Audio241923_activity_title,
      R.string.Audio241924_activity_title,
      R.string.Audio241925_activity_title,
      R.string.Audio241926_activity_title,
  };

  /**
   * The id of the only item this activity adds; onOptionsItemSelected matches on it.
   */
  private static final int MENU_PREFERENCES = Menu.FIRST;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_activity);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    // Each string id is resolved here because the ArrayAdapter shows plain strings in TITLES
    // order.
    String[] titles = new String[TITLES.length];
    for (int i = 0; i < TITLES.length; i++) {
      titles[i] = getString(TITLES[i]);
    }
    ListView list = (ListView) findViewById(R.id.screens);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    list.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // The position is the row's index in titles, and so in SCREENS: tapping the third row starts
    // Audio241916.
    startActivity(new Intent(this, SCREENS[position]));
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.options_menu_preferences);
    // Returning true lets the menu be shown.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == MENU_PREFERENCES) {
      startActivity(new Intent(this, PodcastPreferences.class));
      return true;
    }
    // Any other item goes to the superclass.
    return super.onOptionsItemSelected(item);
  }
}
