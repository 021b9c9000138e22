/*
 * Shared steps for the tests. The main screen starts with its permissions already granted, and a
 * preview starts as the main screen would start it, with its first stitch run. Idling alternates
 * looper passes with real sleeps, so that work from background threads gets posted and then
 * handled.
 */
package com.melvilin.mapstitch;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;

import androidx.recyclerview.widget.RecyclerView;

import com.melvilin.mapstitch.host.AndroidHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its launcher would, with the user's answers and the host's part. */
final class TestApp {
    private TestApp() {
    }

    static MapstitchActivity startMain() {
        // Granted before the start, so no permission prompt is left waiting.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS);
        MapstitchActivity main = Robolectric.buildActivity(MapstitchActivity.class).setup().get();
        idle(50);
        return main;
    }

    /** The preview that the main screen starts for these photos, once its first stitch is done. */
    static PreviewActivity preview(MapstitchActivity main, String... photos) throws Exception {
        Intent intent = new Intent(main, PreviewActivity.class)
                .putExtra(Constants.SELECTED_IMAGES, photos)
                .putExtra("pendingIntent", StitcherService.createResultIntent(main));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // Runs the stitch that the preview started and idles 200 ms, so its result is shown on
        // return.
        AndroidHost.runStartedServices();
        idle(200);
        return preview;
    }

    static void idle(int millis) {
        // Runs millis/10 rounds of a looper pass and a 10 ms sleep, then one last pass. idle(50)
        // gives 5 rounds and 6 passes; below 10 ms only the final pass runs.
        for (int i = 0; i < millis / 10; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // 0 is an unspecified measure spec of size 0; the fixed 320 × 480 layout gives the list
        // room to place its rows.
        list.measure(0, 0);
        list.layout(0, 0, 320, 480);
        return list;
    }

    static BitmapDrawable shown(Activity activity, int id) {
        // Throws ClassCastException if the view is not a MultiTouchImageView or its drawable is
        // not a BitmapDrawable.
        return (BitmapDrawable) ((MultiTouchImageView) activity.findViewById(id)).getDrawable();
    }
}
