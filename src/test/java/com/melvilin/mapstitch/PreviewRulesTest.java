package com.melvilin.mapstitch;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;

import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.melvilin.mapstitch.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The preview's paging, the settings' slider both ways, and a stitch without an album. */
@RunWith(RobolectricTestRunner.class)
public class PreviewRulesTest {
    private MapstitchActivity main;

    @Before
    public void start() {
        AndroidHost.registerMediaStore();
        main = TestApp.startMain();
    }

    @Test
    public void previewIndexStaysWithinThePreviews() {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        String[] panoramas = new String[3];
        for (int i = 0; i < 3; i++) {
            preview.onActivityResult(23, 100, new Intent().putExtra("image_indices", new int[]{i})
                    .putExtra("preview_state_path", "state" + i));
            panoramas[i] = AndroidHost.addPhoto("DCIM", "pano" + i + ".jpg", 90, 30, Color.GRAY);
        }
        preview.onActivityResult(23, 200, new Intent().putExtra("com.facebook.rethinkvision.Bimostitch.stitch_done", true)
                .putExtra("progress reports", panoramas).putExtra("preview_id", -1));
        TestApp.idle(50);
        View next = preview.findViewById(R.id.btn_next);
        View previous = preview.findViewById(R.id.btn_prev);
        assertEquals("Preview 1/3", preview.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, previous.getVisibility());
        previous.performClick();
        assertEquals("Preview 1/3", preview.getSupportActionBar().getTitle().toString());
        next.performClick();
        assertEquals(View.VISIBLE, previous.getVisibility());
        next.performClick();
        next.performClick();
        assertEquals("Preview 3/3", preview.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, next.getVisibility());
    }

    @Test
    public void sliderMapsToTheSquareRootDimensionAndQuickSettingsMapsBack() {
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("seek_bar_key", 10).commit();
        MapstitchSettings settings = new MapstitchSettings(main);
        assertEquals(3162, settings.pano_maximum_dimension_);
        assertEquals("Panoramas", settings.album_name_);
        assertTrue(settings.temp_directory_path_.endsWith("temp/"));

        Intent open = new Intent(main, QuickSettingsActivity.class).putExtra("settings", settings)
                .putExtra("pendingIntent", StitcherService.createResultIntent(main));
        QuickSettingsActivity quick = Robolectric.buildActivity(QuickSettingsActivity.class, open).setup().get();
        QuickSettingsActivity.QuickSettingsFragment fragment =
                (QuickSettingsActivity.QuickSettingsFragment) quick.getSupportFragmentManager().findFragmentById(R.id.settings);
        assertEquals(10, ((SeekBarPreference) fragment.findPreference("seek_bar_key")).getValue());
    }

    @Test
    public void aStitchWithoutAnAlbumWritesNothing() throws Exception {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        MapstitchSettings settings = new MapstitchSettings(main);
        settings.album_name_ = null;
        settings.save_preview_states = true;
        String[] photos = {AndroidHost.addPhoto("DCIM", "a.jpg", 64, 48, Color.RED), AndroidHost.addPhoto("DCIM", "b.jpg", 64, 48, Color.BLUE)};
        StitchLauncher.startStitch(preview, settings, photos, false);
        AndroidHost.runStartedServices();
        TestApp.idle(50);
        assertEquals(0, FileUtils.getAppDir(Constants.TEMP_DIR).list().length);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.progress).getVisibility());
        assertEquals(0, FileUtils.getAppDir("Panoramas").list().length);
    }
}
