/*
 * Drives the preview screen under Robolectric along the path a user takes. Each test gets a newly
 * started main screen and files solid-colour photos through AndroidHost. An action then makes the
 * app start its stitcher service, AndroidHost.runStartedServices runs that service, and
 * TestApp.idle lets the posted results land before anything is asserted. The order matters: a
 * service is run only after the action that starts it, and titles, view models and files are
 * checked only after the idle that follows.
 */
package com.melvilin.mapstitch;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.melvilin.mapstitch.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Several panoramas in one pick, the settings' slider both ways, a stitch still running and one
 * without an album.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewRulesTest {
    /**
     * Started anew before every test; the tests use it as the Context for intents, settings and
     * strings.
     */
    private MapstitchActivity main;

    @Before
    public void start() {
        AndroidHost.registerMediaStore();
        main = TestApp.startMain();
    }

    @Test
    public void twoScenesGiveTwoPreviewsEachWithItsOwnSettingsAndSaveBoth() throws Exception {
        // Two reds and two blues, each pair a few units apart per channel; the asserted title 1/2
        // means the four photos come out as two scenes.
        PreviewActivity preview = TestApp.preview(main,
                AndroidHost.addPhoto("DCIM", "red1.jpg", 320, 240, Color.rgb(200, 60, 40)),
                AndroidHost.addPhoto("DCIM", "red2.jpg", 320, 240, Color.rgb(205, 66, 45)),
                AndroidHost.addPhoto("DCIM", "blue1.jpg", 320, 240, Color.rgb(40, 120, 200)),
                AndroidHost.addPhoto("DCIM", "blue2.jpg", 320, 240, Color.rgb(46, 124, 206)));
        View next = preview.findViewById(R.id.btn_next);
        View previous = preview.findViewById(R.id.btn_prev);
        assertEquals("Preview 1/2", preview.getSupportActionBar().getTitle().toString());
        assertEquals(View.VISIBLE, next.getVisibility());
        // Previous on the first preview must leave the title at 1/2.
        previous.performClick();
        assertEquals("Preview 1/2", preview.getSupportActionBar().getTitle().toString());
        // Quick taps overlap the decodes; the red scene, selected last, is the one shown.
        for (int i = 0; i < 20; i++) {
            next.performClick();
            previous.performClick();
            TestApp.idle(50);
            // A red channel above 150 holds only for the red scene (200 or 205, against 40 or 46
            // for blue), so a late decode of the blue scene would fail here.
            assertTrue(Color.red(TestApp.shown(preview, R.id.preview_image_view).getBitmap().getPixel(0, 0)) > 150);
        }
        next.performClick();
        // After the loop the first preview is shown again; the first tap reaches the last preview
        // and the second must not move past it.
        next.performClick();
        assertEquals("Preview 2/2", preview.getSupportActionBar().getTitle().toString());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals(View.VISIBLE, previous.getVisibility());

        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // Robolectric records a started activity but never launches it, so the quick settings are
        // built from the intent the preview sent.
        QuickSettingsActivity quick = Robolectric.buildActivity(QuickSettingsActivity.class,
                shadowOf(preview).getNextStartedActivity()).setup().get();
        ((QuickSettingsActivity.QuickSettingsFragment) quick.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("pref_key_seam_mode").callChangeListener("0");
        quick.findViewById(R.id.confirm_button).performClick();
        TestApp.idle(50);
        // Whatever service confirming started is run here, and its results are idled in before the
        // model is read.
        AndroidHost.runStartedServices();
        TestApp.idle(100);
        // With the preview as owner this returns the view model the activity already holds.
        StitchViewModel2 model = new ViewModelProvider(preview).get(StitchViewModel2.class);
        // Only the preview on screen, the second, takes the chosen 0; the first keeps 1.
        assertEquals(1, model.settings[0].seam_mode);
        assertEquals(0, model.settings[1].seam_mode);

        preview.onOptionsItemSelected(new RoboMenuItem(R.id.preview_action_save));
        AndroidHost.runStartedServices();
        TestApp.idle(300);
        // One file per scene, and the main screen's gallery lists both: one save writes every
        // preview.
        assertEquals(2, FileUtils.getAppDir("Panoramas").list().length);
        assertEquals(2, TestApp.laidOut(main, R.id.concertRecyclerView).getAdapter().getItemCount());
    }

    @Test
    public void sliderMapsToTheSquareRootDimensionAndQuickSettingsMapsBack() {
        // 10 must give 3162, the whole part of the square root of 10 × 1,000,000.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("seek_bar_key", 10).commit();
        MapstitchSettings settings = new MapstitchSettings(main);
        assertEquals(3162, settings.pano_maximum_dimension_);
        // With nothing else stored, the album is Panoramas and the temp path ends in temp/.
        assertEquals("Panoramas", settings.album_name_);
        assertTrue(settings.temp_directory_path_.endsWith("temp/"));

        Intent open = new Intent(main, QuickSettingsActivity.class).putExtra("settings", settings)
                .putExtra("pendingIntent", StitcherService.createResultIntent(main));
        QuickSettingsActivity quick = Robolectric.buildActivity(QuickSettingsActivity.class, open).setup().get();
        QuickSettingsActivity.QuickSettingsFragment fragment =
                (QuickSettingsActivity.QuickSettingsFragment) quick.getSupportFragmentManager().findFragmentById(R.id.settings);
        // 3162² is 9,998,244, so dividing it by a million and truncating would show 9, not 10.
        assertEquals(10, ((SeekBarPreference) fragment.findPreference("seek_bar_key")).getValue());
    }

    @Test
    public void aRunningStitchIsNoFailureAndOneWithoutAnAlbumWritesNothingAndEndsAsFailed() throws Exception {
        // Built without an intent, so it holds no photos of its own and shows only the stitch
        // started below.
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        MapstitchSettings settings = new MapstitchSettings(main);
        int dimension = settings.pano_maximum_dimension_;
        settings.album_name_ = null;
        settings.save_preview_states = true;
        String[] photos = {AndroidHost.addPhoto("DCIM", "a.jpg", 64, 48, Color.RED), AndroidHost.addPhoto("DCIM", "b.jpg", 64, 48, Color.BLUE)};
        StitchLauncher.startStitch(preview, settings, photos, false);
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        // While the stitch has not yet run, opening settings must bring up no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        AndroidHost.runStartedServices();
        TestApp.idle(50);
        // The failed run leaves nothing behind in the temp folder.
        assertEquals(0, FileUtils.getAppDir(Constants.TEMP_DIR).list().length);
        assertEquals(View.GONE, preview.findViewById(R.id.progress).getVisibility());
        assertEquals(main.getString(R.string.panorama_failure),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // The caller's settings object keeps its dimension.
        assertEquals(dimension, settings.pano_maximum_dimension_);
        assertEquals(0, FileUtils.getAppDir("Panoramas").list().length);
    }
}
