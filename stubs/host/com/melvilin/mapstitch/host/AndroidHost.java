// Does the host's part that Android itself would do and Robolectric leaves out, for the start and
// the tests: registers the MediaStore stand-in, files a photo as the camera would, and runs the
// services that the app started, idling the main looper until their work is done so that their
// results arrive.
package com.melvilin.mapstitch.host;

import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.melvilin.mapstitch.BitmapHelper;

import com.melvilin.mapstitch.StitcherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static final long TIMEOUT_MILLIS = 120_000;

    private AndroidHost() {
    }

    public static void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Writes a JPEG of one colour under the external storage root and files it in the MediaStore. */
    public static String addPhoto(String folder, String name, int width, int height, int color) {
        File file = new File(new File(Environment.getExternalStorageDirectory(), folder), name);
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        BitmapHelper.saveBitmap(bitmap, file.getPath(), 90);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file.getPath();
    }

    /** Starts each service that the app asked for. */
    @SuppressWarnings("unchecked")
    public static void startServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each service gets exactly one start command with flags 0 and start id 1, whereas
            // Android numbers a service's starts upward from 1.
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
    }

    /** Idles the main looper until the stitcher's work is done and its results have arrived. */
    public static void awaitServices() throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (StitcherService.isRunning() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void runStartedServices() throws Exception {
        startServices();
        awaitServices();
    }
}
