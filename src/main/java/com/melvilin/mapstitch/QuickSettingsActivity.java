/*
 * Edits one preview's MapstitchSettings in a preference screen and, on confirm, sends the edited
 * object back through a PendingIntent provided by the caller. The settings and pending intent are
 * kept in static fields, which the nested fragment reads when binding and writes from its change
 * listeners. They must be set before the fragment's onCreatePreferences runs, so onCreate assigns
 * them before super.onCreate. They are saved to the bundle and read back the same way on
 * recreation. Cancel closes without sending anything.
 */
package com.melvilin.mapstitch;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreference;

public class QuickSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private AppCompatButton confirmButton;
    private AppCompatButton cancelButton;
    /**
     * The fragment changes this very object in place, so confirm sends back whatever the listeners
     * have written.
     */
    private static MapstitchSettings sSettings;
    private static PendingIntent sPendingIntent;

    /**
     * Same as the preview screen: the top margin follows the system bars and the insets pass on
     * unconsumed.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = bars.top;
        view.setLayoutParams(lp);
        return insets;
    }

    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            Intent i = new Intent();
            i.putExtra("settings", sSettings);
            try {
                if (sPendingIntent != null) {
                    // The caller routes by request code rather than result code, so 25 only serves
                    // to mark the reply; a cancelled PendingIntent is ignored and the screen still
                    // closes.
                    sPendingIntent.send(this, 25, i);
                }
            } catch (PendingIntent.CanceledException e) {
                // Nothing to do
            }
            finish();
        } else if (view == cancelButton) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Read from the intent first, so the saved-state values below win on recreation. Both are
        // read before super.onCreate, which restores the fragment that binds sSettings.
        if (intent != null) {
            sSettings = (MapstitchSettings) intent.getSerializableExtra("settings");
            sPendingIntent = intent.getExtras().getParcelable("pendingIntent");

        }
        if (savedInstanceState != null) {
            sSettings = (MapstitchSettings) savedInstanceState.getSerializable("settings");
            sPendingIntent = savedInstanceState.getParcelable("pendingIntent");
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Move the view below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.settings_view), QuickSettingsActivity::applyTopInset);
        // Added only on a fresh start; on recreation the fragment manager restores the fragment
        // during super.onCreate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings, new QuickSettingsActivity.QuickSettingsFragment())
                    .commit();
        }
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that onCreate can restore the edited object, not the original intent copy,
        // after recreation.
        outState.putSerializable("settings", sSettings);
        outState.putParcelable("pendingIntent", sPendingIntent);
        super.onSaveInstanceState(outState);
    }

    /**
     * Each change listener writes one field of sSettings and returns true, so the preference also
     * takes the new value.
     */
    public static class QuickSettingsFragment extends PreferenceFragmentCompat {
        private ListPreference seamModePreference;
        private EditTextPreference albumPreference;

        private boolean onSeamModeChanged(Preference preference, Object newValue) {
            ListPreference listPreference = (ListPreference)preference;
            // Set before reading the entry, so the summary shows the new choice rather than the
            // old one.
            listPreference.setValue(String.valueOf(newValue));
            listPreference.setSummary(listPreference.getEntry().toString());
            // seam_mode holds the entry's value, but setSeamMode uses it as an index, so values
            // must equal positions for the choice to survive a reopen.
            sSettings.seam_mode = Integer.parseInt((String)newValue);
            Preference blendPreference = findPreference("pref_key_blend_state");
            int value = listPreference.findIndexOfValue(listPreference.getValue());
            // The blend switch only applies when the selected entry is not the first one.
            blendPreference.setEnabled(value != 0); // Using seam mode
            return true;
        }

        private boolean onAlbumNameChanged(Preference preference, Object newValue) {
            sSettings.album_name_ = (String)newValue;
            albumPreference.setSummary(sSettings.album_name_);
            return true;
        }

        private static boolean onBlendChanged(Preference preference, Object newValue) {
            SwitchPreference blendSwitch = (SwitchPreference) preference;
            blendSwitch.setChecked((Boolean) newValue);
            sSettings.blend = (Boolean) newValue;
            return true;
        }

        private static boolean onAutoStraightenChanged(Preference preference, Object newValue) {
            SwitchPreference autoStraightenSwitch = (SwitchPreference) preference;
            autoStraightenSwitch.setChecked((Boolean) newValue);
            sSettings.auto_straighten_ = (Boolean) newValue;
            return true;
        }

        private static boolean onAutoCropChanged(Preference preference, Object newValue) {
            SwitchPreference autoCropSwitch = (SwitchPreference) preference;
            autoCropSwitch.setChecked((Boolean) newValue);
            sSettings.auto_crop = (Boolean) newValue;
            return true;
        }

        private static boolean onAutoExposureChanged(Preference preference, Object newValue) {
            SwitchPreference autoExposureSwitch = (SwitchPreference) preference;
            autoExposureSwitch.setChecked((Boolean) newValue);
            sSettings.auto_exposure = (Boolean) newValue;
            return true;
        }

        private static boolean onMaxDimensionChanged(Preference preference, Object newValue) {
            // The slider gives an area-like value and this stores its square root times 1000,
            // truncated; 9 gives 3000 and 1 gives 1000.
            sSettings.pano_maximum_dimension_  =  (int)(Math.sqrt((int)newValue)*1000);
            return true;
        }

        /**
         * Pushes each field into its preference; called once, after the listeners are attached.
         */
        public void bindSettings(MapstitchSettings set) {
            setSeamMode(set.seam_mode);
            setSwitchValue("pref_key_blend_state", set.blend);
            setSwitchValue("pref_key_autostraighten", set.auto_straighten_);
            setSwitchValue("pref_key_auto_crop", set.auto_crop);
            setSwitchValue("pref_key_auto_exposure", set.auto_exposure);
            setMaxDimensionSlider(set.pano_maximum_dimension_);
            setAlbumName(set.album_name_);
        }

        public void setSwitchValue(String key, boolean value) {
            SwitchPreference sp = findPreference(key);
            sp.setChecked(value);
        }

        public void setAlbumName(String name) {
            EditTextPreference textPreference = findPreference("outputAlbumPreferences");
            textPreference.setText(name);
        }

        /**
         * Inverse of onMaxDimensionChanged, rounded to the nearest step. For example, 4000 gives
         * 16, and 3162 gives 9.998, which becomes 10, so a round trip keeps the slider value.
         * Dimensions above about 31622 are capped at 1000.
         */
        public void setMaxDimensionSlider(int pano_max_dim){
            // Convert the integer value to a floating-point number
            double doubleValue = (double) pano_max_dim;
            // Divide the double value by 1000
            double dividedValue = doubleValue / 1000.0;

            // Square the divided value
            double resultValue = Math.pow(dividedValue, 2.0);
            int slider_value = (int)Math.round(resultValue);

            int minResult = Math.min(slider_value, 1000);

            Preference sp = findPreference("seek_bar_key");
            // Made non-persistent so that setting the value from these settings is not written to
            // shared preferences.
            sp.setPersistent(false);
            SeekBarPreference seekBarPreference = findPreference("seek_bar_key");
            seekBarPreference.setValue(minResult);
        }

        public void setSeamMode(int mode) {
            ListPreference lp = findPreference("pref_key_seam_mode");
            // The mode is used as a position in the entry list.
            lp.setValueIndex(mode);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.toolbar_grey));
            return view;
        }

        /**
         * Summaries are refreshed here because the preferences' values are set by bindSettings
         * without going through the listeners. If nothing is chosen yet, default strings are shown
         * instead.
         */
        @Override
        public void onResume() {
            super.onResume();
            if (seamModePreference != null) {
                CharSequence entry = seamModePreference.getEntry();
                if (entry != null) {
                    seamModePreference.setSummary(entry.toString());
                    Preference blendPreference = findPreference("pref_key_blend_state");
                    int value = seamModePreference.findIndexOfValue(seamModePreference.getValue());
                    // Uses the same first-entry rule as onSeamModeChanged, so the blend switch
                    // matches the restored seam mode.
                    blendPreference.setEnabled(value != 0);
                } else {
                    seamModePreference.setSummary(getString(R.string.default_seam_mode));
                }
            }
            if (albumPreference != null) {
                String album_name = albumPreference.getText();
                if (album_name != null) {
                    albumPreference.setSummary(album_name);
                } else {
                    albumPreference.setSummary(getString(R.string.default_album));
                }
            }
        }

        /**
         * sSettings must already be set, since the activity assigns it before adding or restoring
         * this fragment. bindSettings sets values directly and does not go through the listeners.
         */
        @Override
        public void  onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.root_preferences, rootKey);
            seamModePreference = findPreference("pref_key_seam_mode");
            seamModePreference.setOnPreferenceChangeListener((preference, newValue) -> onSeamModeChanged(preference, newValue));
            albumPreference = findPreference("outputAlbumPreferences");
            albumPreference.setOnPreferenceChangeListener((preference, newValue) ->onAlbumNameChanged(preference, newValue));
            findPreference("pref_key_blend_state").setOnPreferenceChangeListener((preference, newValue) ->onBlendChanged(preference, newValue));
            findPreference("pref_key_autostraighten").setOnPreferenceChangeListener((preference, newValue) ->onAutoStraightenChanged(preference, newValue));
            findPreference("pref_key_auto_crop").setOnPreferenceChangeListener((preference, newValue) ->onAutoCropChanged(preference, newValue));
            findPreference("pref_key_auto_exposure").setOnPreferenceChangeListener((preference, newValue) ->onAutoExposureChanged(preference, newValue));
            findPreference("seek_bar_key").setOnPreferenceChangeListener((preference, newValue) ->onMaxDimensionChanged(preference, newValue));
            // Runs after setPreferencesFromResource because findPreference returns nothing before
            // the XML is loaded.
            bindSettings(sSettings);
        }


    }
}
