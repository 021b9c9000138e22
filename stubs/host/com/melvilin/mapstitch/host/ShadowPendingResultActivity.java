// Stand-in for the pending results that Android's activity manager delivers, which Robolectric
// lacks (its createPendingResult returns null): a shadow of Activity whose pending result, when
// sent with a code and an intent, calls that activity's onActivityResult(requestCode, code, intent)
// on the main looper.
package com.melvilin.mapstitch.host;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Sending the returned PendingIntent broadcasts to a receiver registered on the application
 * context for an action built from the activity's identity hash and the request code. A later call
 * with the same activity and request code unregisters and replaces that receiver.
 */
@Implements(Activity.class)
public class ShadowPendingResultActivity extends ShadowActivity {
    private static final Map<String, BroadcastReceiver> receivers = new HashMap<>();

    @RealObject
    private Activity activity;

    /** Extras arrive when the flags make the pending result mutable. */
    @Implementation
    protected PendingIntent createPendingResult(int requestCode, Intent data, int flags) {
        String action = "com.melvilin.mapstitch.host.RESULT." + System.identityHashCode(activity) + "." + requestCode;
        Context app = activity.getApplicationContext();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ReflectionHelpers.callInstanceMethod(Activity.class, activity, "onActivityResult",
                        ClassParameter.from(int.class, requestCode),
                        ClassParameter.from(int.class, getResultCode()),
                        ClassParameter.from(Intent.class, intent));
            }
        };
        BroadcastReceiver old = receivers.put(action, receiver);
        if (old != null) app.unregisterReceiver(old);
        app.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        Intent base = new Intent(data).setAction(action).setPackage(app.getPackageName());
        return PendingIntent.getBroadcast(app, requestCode, base, flags);
    }
}
