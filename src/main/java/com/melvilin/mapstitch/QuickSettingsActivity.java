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

/**
 * Edits one MapstitchSettings and returns it through the PendingIntent supplied by
 * PreviewActivity. Both are static so the nested fragment can reach them, which means all
 * instances share one copy.
 */
public class QuickSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private AppCompatButton confirmButton;
    private AppCompatButton cancelButton;
    private static MapstitchSettings sSettings;
    private static PendingIntent sPendingIntent;

    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        Insets bars = insets.f(WindowInsetsCompat.Type.d());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = bars.b;
        view.setLayoutParams(lp);
        return insets;
    }

    /**
     * Confirm sends the edited settings with code 25. A cancelled PendingIntent drops them, but
     * the screen still closes. Cancel sends nothing, so the caller keeps its settings.
     */
    @Override
    public void onClick(View view) {
        if (view == confirmButton) {
            Intent i = new Intent();
            i.putExtra("settings", sSettings);
            try {
                if (sPendingIntent != null) {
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
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Move the view below the system bars
        ViewCompat.D0(findViewById(R.id.settings_view), QuickSettingsActivity::applyTopInset);
        Intent intent = getIntent();
        // Read from the intent first, so the saved-state values below win on recreation.
        if (intent != null) {
            sSettings = (MapstitchSettings) intent.getSerializableExtra("settings");
            sPendingIntent = intent.getExtras().getParcelable("pendingIntent");

        }
        // On recreation the fragment manager restores the fragment. Adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            n0()
                    .m()
                    .o(R.id.settings, new QuickSettingsActivity.QuickSettingsFragment())
                    .h();
        } else {
            sSettings = (MapstitchSettings) savedInstanceState.getSerializable("settings");
            sPendingIntent = savedInstanceState.getParcelable("pendingIntent");
        }
        confirmButton = findViewById(R.id.confirm_button);
        cancelButton = findViewById(R.id.cancel_button);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }



    /**
     * The static fields are saved too because they do not survive process death.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("settings", sSettings);
        outState.putParcelable("pendingIntent", sPendingIntent);
        super.onSaveInstanceState(outState);
    }

    /**
     * Every listener writes straight into sSettings, so edits exist only in that shared object
     * until confirm sends it.
     */
    public static class QuickSettingsFragment extends PreferenceFragmentCompat {
        private ListPreference seamModePreference;
        private EditTextPreference albumPreference;

        /**
         * The entry values must be integer strings for parseInt. The blend preference's state
         * follows whether the selected index is nonzero.
         */
        private boolean onSeamModeChanged(Preference preference, Object newValue) {
            ListPreference listPreference = (ListPreference)preference;
            listPreference.Q0(String.valueOf(newValue));
            listPreference.v0(listPreference.M0().toString());
            sSettings.seam_mode = Integer.parseInt((String)newValue);
            Preference blendPreference = b("pref_key_blend_state");
            int value = listPreference.K0(listPreference.O0());
            blendPreference.k0(value != 0); // Using seam mode
            return true;
        }

        private boolean onAlbumNameChanged(Preference preference, Object newValue) {
            sSettings.album_name_ = (String)newValue;
            albumPreference.v0(sSettings.album_name_);
            return true;
        }

        private static boolean onBlendChanged(Preference preference, Object newValue) {
            SwitchPreference blendSwitch = (SwitchPreference) preference;
            blendSwitch.F0((Boolean) newValue);
            sSettings.blend = (Boolean) newValue;
            return true;
        }

        private static boolean onAutoStraightenChanged(Preference preference, Object newValue) {
            SwitchPreference autoStraightenSwitch = (SwitchPreference) preference;
            autoStraightenSwitch.F0((Boolean) newValue);
            sSettings.auto_straighten_ = (Boolean) newValue;
            return true;
        }

        private static boolean onAutoCropChanged(Preference preference, Object newValue) {
            SwitchPreference autoCropSwitch = (SwitchPreference) preference;
            autoCropSwitch.F0((Boolean) newValue);
            sSettings.auto_crop = (Boolean) newValue;
            return true;
        }

        private static boolean onAutoExposureChanged(Preference preference, Object newValue) {
            SwitchPreference autoExposureSwitch = (SwitchPreference) preference;
            autoExposureSwitch.F0((Boolean) newValue);
            sSettings.auto_exposure = (Boolean) newValue;
            return true;
        }

        /**
         * The slider holds the squared dimension in thousands. For example, slider 16 gives 4000,
         * and slider 10 gives sqrt(10)*1000 = 3162.
         */
        private static boolean onMaxDimensionChanged(Preference preference, Object newValue) {
            sSettings.pano_maximum_dimension_  =  (int)(Math.sqrt((int)newValue)*1000);
            return true;
        }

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
            SwitchPreference sp = (SwitchPreference) b(key);
            sp.F0(value);
        }

        public void setAlbumName(String name) {
            EditTextPreference textPreference = (EditTextPreference) b("outputAlbumPreferences");
            textPreference.M0(name);
        }

        /**
         * Inverse of onMaxDimensionChanged, truncated. For example, 4000 gives 16, but 3162 gives
         * 9.998, which becomes 9, so a round trip can drift down by one. Dimensions above about
         * 31622 are capped at 1000.
         */
        public void setMaxDimensionSlider(int pano_max_dim){
            // Convert the integer value to a floating-point number
            double doubleValue = (double) pano_max_dim;
            // Divide the double value by 1000
            double dividedValue = doubleValue / 1000.0;

            // Square the divided value
            double resultValue = Math.pow(dividedValue, 2.0);
            int slider_value = (int)resultValue;

            int minResult = Math.min(slider_value, 1000);

            Preference sp = b("seek_bar_key");
            sp.u0(false);
            SeekBarPreference seekBarPreference = (SeekBarPreference) b("seek_bar_key");
            seekBarPreference.G0(minResult);
        }

        public void setSeamMode(int mode) {
            ListPreference lp = (ListPreference) b("pref_key_seam_mode");
            lp.R0(mode);
        }

        @Override
        public View Q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.Q0(inflater, container, savedInstanceState);
            view.setBackgroundColor(ContextCompat.c(E(), R.color.toolbar_grey));
            return view;
        }

        /**
         * Refreshes summaries from the current values. With no seam entry selected, the default
         * text is shown and blend is left as it was. A null album name shows the default label.
         */
        @Override
        public void h1() {
            super.h1();
            if (seamModePreference != null) {
                CharSequence entry = seamModePreference.M0();
                if (entry != null) {
                    seamModePreference.v0(entry.toString());
                    Preference blendPreference = b("pref_key_blend_state");
                    int value = seamModePreference.K0(seamModePreference.O0());
                    blendPreference.k0(value != 0);
                } else {
                    seamModePreference.v0(n0(R.string.default_seam_mode));
                }
            }
            if (albumPreference != null) {
                String album_name = albumPreference.L0();
                if (album_name != null) {
                    albumPreference.v0(album_name);
                } else {
                    albumPreference.v0(n0(R.string.default_album));
                }
            }
        }

        /**
         * sSettings must already be set, since the activity assigns it before adding this
         * fragment. bindSettings sets values directly and does not go through the listeners.
         */
        @Override
        public void  k2(Bundle savedInstanceState, String rootKey) {
            // Load the preferences from an XML resource
            s2(R.xml.root_preferences, rootKey);
            seamModePreference = (ListPreference) b("pref_key_seam_mode");
            seamModePreference.r0((preference, newValue) -> onSeamModeChanged(preference, newValue));
            albumPreference = (EditTextPreference) b("outputAlbumPreferences");
            albumPreference.r0((preference, newValue) ->onAlbumNameChanged(preference, newValue));
            b("pref_key_blend_state").r0((preference, newValue) ->onBlendChanged(preference, newValue));
            b("pref_key_autostraighten").r0((preference, newValue) ->onAutoStraightenChanged(preference, newValue));
            b("pref_key_auto_crop").r0((preference, newValue) ->onAutoCropChanged(preference, newValue));
            b("pref_key_auto_exposure").r0((preference, newValue) ->onAutoExposureChanged(preference, newValue));
            b("seek_bar_key").r0((preference, newValue) ->onMaxDimensionChanged(preference, newValue));
            bindSettings(sSettings);
        }


    }
}
