// The start: runs the app under Robolectric as its launcher would, with the host's part from
// AndroidHost, photos that this run makes, and the permissions granted at the prompt as a user
// would. It prints what the main screen shows and saves target/main-screen.png. It asserts
// nothing and is not one of the tests: mvn -B test -Dtest=MainScreenStart
package com.melvilin.mapstitch.host;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvilin.mapstitch.MapstitchActivity;
import com.melvilin.mapstitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenStart {

    @Test
    public void start() throws Exception {
        AndroidHost.registerMediaStore();
        AndroidHost.addPhoto("DCIM/Camera", "IMG_0001.jpg", 640, 480, Color.rgb(200, 60, 40));
        AndroidHost.addPhoto("DCIM/Camera", "IMG_0002.jpg", 640, 480, Color.rgb(40, 120, 200));
        AndroidHost.addPhoto("Pictures/Holiday", "IMG_0003.jpg", 480, 640, Color.rgb(60, 160, 80));

        MapstitchActivity activity = Robolectric.buildActivity(MapstitchActivity.class).setup().get();
        // Only the last permission request is answered; an earlier one gets no result.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            System.out.println("Asks for: " + Arrays.toString(request.requestedPermissions));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            // Every requested permission is granted and the result goes straight to the activity.
            // There is no dialog and no way to refuse, unlike the prompt on a device.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowLooper.idleMainLooper();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        RecyclerView gallery = activity.findViewById(R.id.concertRecyclerView);
        TextView empty = activity.findViewById(R.id.empty_view);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("Gallery: empty - " + empty.getText());
        } else {
            System.out.println("Gallery: " + gallery.getAdapter().getItemCount() + " panoramas");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/main-screen.png");
    }
}
