/*
 * Loads the preferences resource, fills the resolution list from the starting intent and hooks the
 * about item to a dialog; the preferences save themselves, so no result is set.
 */
package jp.gr.java_conf.k_arai.fa;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;

import java.util.ArrayList;

/**
 * The settings screen. Its values are the default shared preferences that FaActivity reads on return.
 */
public class SettingActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences);

        // The resolutions are the camera's sizes, "WIDTHxHEIGHT", that FaActivity hands in.
        ArrayList<String> resList = getIntent().getStringArrayListExtra("resList");
        String[] sizes = resList.toArray(new String[resList.size()]);
        // Entries and values are the same strings, so the stored resolution is the WIDTHxHEIGHT
        // text itself.
        ListPreference list = (ListPreference) findPreference(getString(R.string.pref_key_01_3));
        list.setEntries(sizes);
        list.setEntryValues(sizes);
        // Preselects the current resolution, which arrives in the intent under the pref_s_01_3
        // key.
        list.setValue(getIntent().getStringExtra(getString(R.string.pref_s_01_3)));

        findPreference(getString(R.string.pref_key_02_1)).setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The about layout is shown with no buttons, so back or a tap outside closes it.
                new AlertDialog.Builder(SettingActivity.this)
                        .setView(LayoutInflater.from(SettingActivity.this).inflate(R.layout.about, null))
                        .show();
                // true marks the click as handled.
                return true;
            }
        });
    }
}
