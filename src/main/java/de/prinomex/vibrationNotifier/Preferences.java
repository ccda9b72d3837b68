/*
 * A preference screen inflated from the preferences XML resource. The framework saves each entry
 * under its key in the app's default shared preferences.
 */
package de.prinomex.vibrationNotifier;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The further settings, stored in the default shared preferences that the services read
 */
public class Preferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
