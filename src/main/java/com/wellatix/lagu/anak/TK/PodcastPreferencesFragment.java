package com.wellatix.lagu.anak.TK;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  @Override
  public void onResume() {
    super.onResume();

    //Get currently set value and update summary
    playModePreference.a((CharSequence) playModePreference.f().toString());
    //Register listener
    SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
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
    SharedPreferences sharedPreferences = android.support.v7.preference.d.a(getActivity());
    if (sharedPreferences != null) {
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public final void a() {

    /*
     * Build from XML and install the result as the root screen.
     */
    if (a_4 == null) {
      throw new RuntimeException("This should be called after super.onCreate.");
    }
    PreferenceScreen root = a_4.a(d_3,
        a_4.c);
    android.support.v7.preference.d preferenceManager = a_4;
    boolean changed;
    // The root is swapped only when it differs; the old root gets l() before it is replaced.
    if (root != preferenceManager.c) {
      if (preferenceManager.c != null) {
        preferenceManager.c.l();
      }
      preferenceManager.c = root;
      changed = true;
    } else {
      changed = false;
    }
    if (changed && root != null) {
      // Mark the preferences for binding and post the bind message.
      b = true;
      // The hasMessages check stops repeated calls from queueing a second message 1.
      if (c_3 && !e.hasMessages(1)) {
        e.obtainMessage(1)
            .sendToTarget();
      }
    }

    /*
     * Retrieve the play mode preference reference.
     */
    playModePreference = (ListPreference) a_4.c.b("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Keys with no matching preference give null, which the instanceof check skips.
    Preference preference = a(key);
    //Update dynamic values
    if (preference instanceof ListPreference) {
      ListPreference listPreference = (ListPreference) preference;
      // This sets the summary to the set value.
      preference.a(listPreference.f());
    }
  }
}
