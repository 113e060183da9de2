package com.wellatix.lagu.anak.TK;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public void onResume() {
    super.onResume();

    //Get currently set value and update summary
    playModePreference.setSummary(playModePreference.getEntry().toString());
    //Register listener
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null) {
      // Registered only while resumed. Changes made while paused show up when onResume refreshes
      // the summary.
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    //Unregister listener
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (sharedPreferences != null) {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    /*
     * Build from XML and install the result as the root screen.
     */
    addPreferencesFromResource(R.xml.podcast_preferences);

    /*
     * Retrieve the play mode preference reference.
     */
    playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys with no matching preference give null, which the instanceof check skips.
    Preference preference = findPreference(key);
    //Update dynamic values
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      // This sets the summary to the set value.
      preference.setSummary(listPreference.getEntry());
    }
  }
}
