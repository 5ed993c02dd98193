/*
 * Hosts a single preference fragment inflated from R.xml.preferences. Its values go to the default
 * shared preferences, where Downloader reads them under KEY_AUTOPLAY.
 */
package com.teldano;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The settings screen: one CustomCheckboxPreference, "autoplay" (on by default), which Downloader
 * reads.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Must equal the key in the preferences XML; otherwise Downloader always reads its default of
     * true.
     */
    static final String KEY_AUTOPLAY = "autoplay";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation; after a restart the fragment manager
        // restores it, and replacing would swap in a new one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // When rootKey is not null, the fragment shows that nested preference screen instead
            // of the root.
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
