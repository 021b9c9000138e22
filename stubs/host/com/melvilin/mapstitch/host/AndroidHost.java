// Does the host's part that Android itself would do and Robolectric leaves out, for the start and
// the tests: registers the MediaStore stand-in, and runs the services that the app started,
// idling the main looper until their work is done so that their results arrive.
package com.melvilin.mapstitch.host;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.melvilin.mapstitch.StitcherService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    private static final long TIMEOUT_MILLIS = 120_000;

    private AndroidHost() {
    }

    public static void registerMediaStore() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Starts each service that the app asked for, then waits until the stitcher is idle. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
        }
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (StitcherService.isRunning() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
