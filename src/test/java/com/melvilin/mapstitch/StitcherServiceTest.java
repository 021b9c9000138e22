/*
 * Checks the stitcher service's progress arithmetic and its stop answer by calling its callbacks
 * directly on a service that Robolectric created, without any stitch. setup and
 * panoramas_recognized fix per-stage step sizes from the image and panorama counts. on_progress
 * adds the step for each reported stage to progress, and the tests read these fields straight off
 * the service. The stop test clears the static keepRunning, and the teardown restores it.
 */
package com.melvilin.mapstitch;

import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The progress budgets, the clamping and the stop flag of the stitcher's callbacks. */
@RunWith(RobolectricTestRunner.class)
public class StitcherServiceTest {
    /**
     * JUnit makes a new test instance for every test, so each test gets its own service.
     */
    private final StitcherService service = Robolectric.buildService(StitcherService.class).create().get();

    @After
    public void keepRunning() {
        // Static, and cleared by the stop test; without this reset, later tests would get stop
        // answers.
        StitcherService.keepRunning = true;
    }

    @Test
    public void setupSplitsEachStageOverTheImages() {
        service.setup(5, true, true, false, true, false, 1);
        // With 5 images, steps of 1, 2, 2 and 3 mean stage shares of 5, 10, 10 and 15 points,
        // split evenly per image.
        assertEquals(1.0, service.stitchStep, 1e-9);
        assertEquals(2.0, service.blendStep, 1e-9);
        assertEquals(2.0, service.sealStep, 1e-9);
        assertEquals(3.0, service.saveStep, 1e-9);
    }

    @Test
    public void everyStageOfAPreviewStitchAddsUpToOneHundred() {
        int images = 3, panoramas = 2;
        service.setup(images, true, true, false, false, false, 0);
        service.panoramas_recognized(images, panoramas);
        // Every stage reported for 3 images and 2 panoramas, plus the closing 99 below, must add
        // up to 100 within 1e-9.
        for (int pano = 0; pano < panoramas; pano++) service.on_progress(pano, 0, 7, 2);
        for (int image = 0; image < images; image++) {
            for (int stage : new int[]{0, 5, 8, 9, 10}) service.on_progress(0, image, stage, 2);
            service.on_progress(0, image, 6, 1);
            for (int stage : new int[]{0, 1, 3, 4}) service.on_progress(0, image, stage, 0);
        }
        service.on_progress(0, 0, 99, 2);
        assertEquals(100.0, service.progress, 1e-9);
    }

    @Test
    public void panoramaModeSharesAlignExposureWarpAndSeams() {
        service.setup(3, true, true, false, true, true, 0);
        service.panoramas_recognized(3, 1);
        // A share of 25 over 3 images: align 25/3 ≈ 8.333, exposure (25 − 8.333)/3 ≈ 5.556, warp
        // 25/4, output and seam blending 25/9 ≈ 2.778 each, seams 12.5 − 2 × 25/9 ≈ 6.944.
        assertEquals(25.0 / 3, service.alignStep, 1e-9);
        assertEquals((25.0 - 25.0 / 3) / 3, service.exposureStep, 1e-9);
        assertEquals(6.25, service.warpStep, 1e-9);
        assertEquals(25.0 / 9, service.outputStep, 1e-9);
        assertEquals(25.0 / 9, service.blendSeamStep, 1e-9);
        assertEquals(12.5 - 50.0 / 9, service.seamStep, 1e-9);
    }

    @Test
    public void progressIsClampedAndCountsImagesFromOne() {
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class).setup().get();
        // sendProgress reaches the preview through the private resultIntent, which is set here by
        // reflection.
        ReflectionHelpers.setField(service, "resultIntent", StitcherService.createResultIntent(preview));
        // 150 must be clamped to 100, and image index 1 of 3 must show as 2 of 3.
        service.sendProgress("Saving", 1, 150.0, 3);
        TestApp.idle(50);
        assertEquals(100, new ViewModelProvider(preview).get(StitchViewModel2.class).progressCount);
        assertEquals("Saving 2 of 3", ((TextView) preview.findViewById(R.id.progress_text)).getText().toString());
    }

    @Test
    public void everyCallbackAnswersStopAfterTheStopAction() {
        new StitcherService.StopServiceReceiver().onReceive(service, null);
        assertFalse(service.panoramas_recognized(2, 1));
        assertFalse(service.on_progress(0, 0, 0, 0));
        // Even an unknown stage such as 42 is answered with false.
        assertFalse(service.on_progress(0, 0, 42, 7));
        assertFalse(service.on_preview_state_saved("state", new int[]{0}));
    }
}
