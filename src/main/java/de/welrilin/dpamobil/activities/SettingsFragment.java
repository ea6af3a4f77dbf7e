/*
 * Shows the preference screen defined in the preferences XML resource, using the AndroidX
 * preference fragment.
 */
package de.welrilin.dpamobil.activities;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import de.welrilin.dpamobil.gallery.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        
    }
}
