/*
 * Hosts the app's preference screen under a toolbar whose top margin follows the system-bar inset.
 * The activity adds the nested fragment only on first creation, because after that the fragment
 * manager restores it. The fragment inflates the preference XML and binds three preferences. It
 * refreshes their summaries on resume, and while resumed it listens for shared-preference changes
 * so each summary, and the enabled state of the blend preference, follows every edit. Pressing Up
 * restarts the main activity through MapstitchActivity.restartActivity.
 */
package com.melvilin.mapstitch;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Moves the view down by the system bars' top inset: an inset of 24 px gives a top margin of
     * 24 px. The insets are returned unchanged.
     */
    private static WindowInsetsCompat adjustTopMargin(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());

        // The cast requires the parent layout to give margin-capable layout params; any other kind
        // throws ClassCastException.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();

        // This will keep the padding status bar at the top
        mlp.topMargin=insets.top;

        // Setting the params again makes the view request a layout, which is what applies the new
        // margin.
        view.setLayoutParams(mlp);

        // Return CONSUMED if you don't want the window insets to keep passing
        // down to descendant views.
        return windowInsetsCompat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        View toolbarLayout = findViewById(R.id.toolbarLayout);

        // The listener runs on every inset dispatch, so the margin follows rotation and inset
        // changes.
        ViewCompat.setOnApplyWindowInsetsListener(toolbarLayout, (view, windowInsets) -> adjustTopMargin(view, windowInsets));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just given the
        // toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        // On recreation the fragment manager restores the existing fragment, and replacing it
        // again would rebuild it needlessly.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new SettingsFragment())
                    .commit();
        }
        actionBar.setTitle(R.string.str_help);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater =getMenuInflater();
        // Inflates the help menu into the toolbar; the super call's return value decides whether
        // the menu is shown.
        inflater.inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the Up arrow acts, but every item returns true, so all selections count as handled.
        if (id == android.R.id.home) {
            MapstitchActivity.restartActivity(this);
        }
        return (true);
    }

    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Bound in onCreatePreferences; stays null until then, or if the key is missing from the
         * XML.
         */
        private ListPreference seamModePref;
        private ListPreference outputPref;
        private EditTextPreference albumPref;

        public SettingsFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onPause() {
            super.onPause();
            // This unregistration pairs with the registration at the end of onResume. Keep the two
            // matched so the listener is never registered twice.
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onResume() {
            super.onResume();
            // The fields are null until onCreatePreferences has bound them, hence the checks.
            if (seamModePref != null) {

                // getEntry gives the label of the current value, or null when the value matches no
                // entry, in which case the summary is left alone.
                CharSequence summary = seamModePref.getEntry();
                if (summary != null){
                    seamModePref.setSummary(summary.toString());
                    Preference blendPref = findPreference("pref_key_blend_state");
                    // Blending is enabled unless the first seam mode is selected. A value at index
                    // 2, or one not found (index -1), enables it.
                    blendPref.setEnabled(seamModePref.findIndexOfValue(seamModePref.getValue()) != 0);
                }
            }
            if (albumPref != null) {
                String summary = albumPref.getText();
                if (summary != null) {
                    albumPref.setSummary(summary);
                } else {
                    // With no saved album text, the summary falls back to the default label.
                    albumPref.setSummary(getString(R.string.prefs_label_album_default));
                }
            }
            if (outputPref != null) {
                CharSequence summary = outputPref.getEntry();
                if (summary != null) {
                    outputPref.setSummary(summary.toString());
                } else {
                    outputPref.setSummary(getString(R.string.prefs_label_output_default));
                }
            }
            getPreferenceManager().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // rootKey, when given, selects a sub-screen of the XML as the root.
            setPreferencesFromResource(R.xml.preferences, rootKey);
            seamModePref = findPreference("pref_key_seam_mode");
            outputPref = findPreference("outputPreferences");
            albumPref = findPreference("outputAlbumPreferences");
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Runs on every shared-preference change while resumed; keys other than these three
            // are ignored.
            switch (key){
            case "pref_key_seam_mode": {
                String summary = seamModePref.getEntry().toString();
                seamModePref.setSummary(summary);
                Preference blendPref = findPreference("pref_key_blend_state");
                blendPref.setEnabled(seamModePref.findIndexOfValue(seamModePref.getValue()) != 0);
                break;
            }
            case "outputAlbumPreferences": {
                String summary = albumPref.getText();
                // A cleared album text sets a null summary here, whereas onResume shows the
                // default label.
                albumPref.setSummary(summary);
                break;
            }
            case  "outputPreferences": {
                String summary = outputPref.getEntry().toString();
                outputPref.setSummary(summary);
                break;
            }
            }
        }
    }
}
