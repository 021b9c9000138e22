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
     * Sets the view's top margin from the insets and hands the same insets back unconsumed, so
     * descendant views still receive them.
     */
    private static WindowInsetsCompat adjustTopMargin(View view, WindowInsetsCompat windowInsetsCompat) {
        Insets insets = windowInsetsCompat.f(WindowInsetsCompat.Type.d());

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view
                .getLayoutParams();

        // This will keep the padding status bar at the top
        mlp.topMargin=insets.b;

        // Setting the params again triggers a new layout with the changed margin. The margin is
        // assigned, not added, so repeated inset passes never pile up.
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

        ViewCompat.D0(toolbarLayout, (view, windowInsets) -> adjustTopMargin(view, windowInsets));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        J0(toolbar);
        ActionBar actionBar = y0();
        actionBar.s(true);
        actionBar.r(true);
        // Only on a fresh start. After recreation the fragment manager restores SettingsFragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            n0()
                    .m()
                    .o(R.id.settings, new SettingsFragment())
                    .h();
        }
        actionBar.y(R.string.str_help);
        actionBar.r(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        android.view.MenuInflater inflater =getMenuInflater();
        inflater.inflate(R.menu.help_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, so no selection reaches the superclass. Only the home button
     * does anything.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            MapstitchActivity.restartActivity(this);
        }
        return (true);
    }

    /**
     * Keeps the list and text summaries in step with the stored values, and enables or disables
     * the blend preference from the seam mode.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
        private ListPreference seamModePref;
        private ListPreference outputPref;
        private EditTextPreference albumPref;

        public SettingsFragment() {
        }

        @Override
        public View Q0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.Q0(inflater, container, savedInstanceState);
        }

        @Override
        public void c1() {
            super.c1();
            // This unregistration pairs with the registration at the end of h1. Keep the two
            // matched so the listener is never registered twice.
            g2().y()
                    .unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void h1() {
            super.h1();
            // The fields are null until k2 has bound them, hence the checks.
            if (seamModePref != null) {

                CharSequence summary = seamModePref.M0();
                if (summary != null){
                    seamModePref.v0(summary.toString());
                    Preference blendPref = b("pref_key_blend_state");
                    // The blend preference follows whether the seam mode's value index is
                    // non-zero. onSharedPreferenceChanged uses the same test, so change both
                    // together.
                    blendPref.k0(seamModePref.K0(seamModePref.O0()) != 0);
                }
            }
            if (albumPref != null) {
                String summary = albumPref.L0();
                if (summary != null) {
                    albumPref.v0(summary);
                } else {
                    // With no stored text the summary falls back to the default label rather than
                    // staying empty.
                    albumPref.v0(n0(R.string.prefs_label_album_default));
                }
            }
            if (outputPref != null) {
                CharSequence summary = outputPref.M0();
                if (summary != null) {
                    outputPref.v0(summary.toString());
                } else {
                    outputPref.v0(n0(R.string.prefs_label_output_default));
                }
            }
            g2().y()
                    .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void k2(Bundle savedInstanceState, String rootKey) {
            s2(R.xml.preferences, rootKey);
            seamModePref = (ListPreference)b("pref_key_seam_mode");
            // These keys must match the preference XML and the case labels in
            // onSharedPreferenceChanged.
            outputPref = (ListPreference)b("outputPreferences");
            albumPref = (EditTextPreference)b("outputAlbumPreferences");
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Keys not listed here are ignored.
            switch (key){
            case "pref_key_seam_mode": {
                String summary = seamModePref.M0().toString();
                seamModePref.v0(summary);
                Preference blendPref = b("pref_key_blend_state");
                blendPref.k0(seamModePref.K0(seamModePref.O0()) != 0);
                break;
            }
            case "outputAlbumPreferences": {
                String summary = albumPref.L0();
                albumPref.v0(summary);
                break;
            }
            case  "outputPreferences": {
                String summary = outputPref.M0().toString();
                outputPref.v0(summary);
                break;
            }
            }
        }
    }
}
