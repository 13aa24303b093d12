package ch.ralratec.lefa.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import lefa.ralratec.R;

/**
 * The settings screen, placed by the prefs_fragment layout of Preferences.
 */
public class PrefsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
