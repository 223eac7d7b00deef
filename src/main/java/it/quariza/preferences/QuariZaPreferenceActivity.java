package it.quariza.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import it.quariza.R;

/** The user's settings, kept in the default SharedPreferences. */
public class QuariZaPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
