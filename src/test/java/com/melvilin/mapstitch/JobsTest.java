package com.melvilin.mapstitch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;
import com.melvilin.mapstitch.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.melvilin.mapstitch.TestApp.idle;
import static com.melvilin.mapstitch.TestApp.laidOut;
import static com.melvilin.mapstitch.TestApp.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of the app, each started from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    public void registerMediaStore() {
        AndroidHost.registerMediaStore();
    }

    private static String photo(String folder, String name) {
        return AndroidHost.addPhoto(folder, name, 640, 480, Color.rgb(90 + name.length() * 2, 90, 160));
    }

    @Test
    public void mainScreenAsksForPermissionsAndShowsTheEmptyGalleryAndBanner() {
        MapstitchActivity main = Robolectric.buildActivity(MapstitchActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Constants.PERMISSIONS_REQUEST_READ_STORAGE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.POST_NOTIFICATIONS},
                request.requestedPermissions);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_view).getVisibility());
        assertNotNull(ReflectionHelpers.getField((AdView) main.findViewById(R.id.adView), "request"));
    }

    @Test
    public void albumPickerListsAlbumsAndReturnsTheSelectedPhotos() {
        String first = photo("DCIM/Camera", "a.jpg");
        String second = photo("DCIM/Camera", "bb.jpg");
        photo("Pictures/Holiday", "ccc.jpg");
        MapstitchActivity main = TestApp.startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_pick_images));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_PICK_IMAGES, pick.requestCode);
        ImageDisplay display = Robolectric.buildActivity(ImageDisplay.class, pick.intent).setup().get();
        idle(100);

        RecyclerView albums = laidOut(display, R.id.folder_grid);
        assertEquals(2, albums.getChildCount());
        View camera = albums.getChildAt(0);
        assertEquals("Camera", ((TextView) camera.findViewById(R.id.folder_title)).getText().toString());
        assertEquals("2", ((TextView) camera.findViewById(R.id.folder_count)).getText().toString());
        camera.performClick();
        idle(100);

        RecyclerView grid = laidOut(display, R.id.grid_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.getChildAt(0).performClick();
        ImagePickerFragment2 picker = (ImagePickerFragment2) display.getSupportFragmentManager().findFragmentById(R.id.list_container);
        ActionMode mode = ReflectionHelpers.getField(picker, "actionMode");
        assertEquals("1 selected", mode.getTitle().toString());
        picker.confirmSelection();
        idle(50);
        assertEquals(app.getString(R.string.two_pano_minimum_string),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(display).getResultIntent());

        grid.getChildAt(0).performClick();
        mode = ReflectionHelpers.getField(picker, "actionMode");
        ActionMode.Callback callback = ReflectionHelpers.getField(picker, "actionModeCallback");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.select_all));
        assertEquals("2 selected", mode.getTitle().toString());
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.confirm));
        assertEquals(Activity.RESULT_OK, shadowOf(display).getResultCode());
        assertArrayEquals(new String[]{second, first},
                shadowOf(display).getResultIntent().getStringArrayExtra(Constants.SELECTED_IMAGES));
        assertTrue(display.isFinishing());
    }

    @Test
    public void systemPickerTurnsMediaDocumentsAndOtherUrisIntoPaths() {
        String first = photo("DCIM/Camera", "a.jpg");
        photo("DCIM/Camera", "bb.jpg");
        MapstitchActivity main = TestApp.startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_pick_saf));
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        ClipData clip = ClipData.newRawUri("", DocumentsContract.buildDocumentUri("com.android.providers.media.documents", "image:1"));
        clip.addItem(new ClipData.Item(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 2)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);

        String[] paths = shadowOf(main).getNextStartedActivity().getStringArrayExtra(Constants.SELECTED_IMAGES);
        assertEquals(first, paths[0]);
        assertEquals(new File(FileUtils.getAppDir(Constants.TEMP_IMG_DIR), "temp1.jpg").getPath(), paths[1]);
        assertTrue(new File(paths[1]).length() > 0);
    }

    @Test
    public void previewStitchesReportsProgressAndShowsThePanorama() throws Exception {
        MapstitchActivity main = TestApp.startMain();
        PreviewActivity preview = TestApp.preview(main, photo("DCIM", "a.jpg"),
                AndroidHost.addPhoto("DCIM", "b.jpg", 300, 240, Color.rgb(100, 90, 160)));
        ProgressBar bar = preview.findViewById(R.id.progress);
        assertTrue(bar.getProgress() > 40);
        assertTrue(((TextView) preview.findViewById(R.id.progress_text)).getText().toString().contains(" of "));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(640 * 240 / 480 + 300, shown(preview, R.id.preview_image_view).getBitmap().getWidth());
        assertEquals(View.GONE, preview.findViewById(R.id.btn_next).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.btn_prev).getVisibility());
    }

    @Test
    public void quickSettingsSendsTheEditedSettingsAndStitchesThePreviewAgain() throws Exception {
        MapstitchActivity main = TestApp.startMain();
        PreviewActivity preview = TestApp.preview(main, photo("DCIM", "a.jpg"), photo("DCIM", "bb.jpg"));
        StitchViewModel2 model = new ViewModelProvider(preview).get(StitchViewModel2.class);

        preview.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        Intent open = shadowOf(preview).getNextStartedActivity();
        QuickSettingsActivity cancelled = Robolectric.buildActivity(QuickSettingsActivity.class, open).setup().get();
        cancelled.findViewById(R.id.cancel_button).performClick();
        idle(50);
        assertTrue(cancelled.isFinishing());
        assertEquals(1, model.settings[0].seam_mode);
        assertNull(shadowOf(app).getNextStartedService());

        ActivityController<QuickSettingsActivity> controller = Robolectric.buildActivity(QuickSettingsActivity.class, open).setup();
        QuickSettingsActivity.QuickSettingsFragment fragment =
                (QuickSettingsActivity.QuickSettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference seam = fragment.findPreference("pref_key_seam_mode");
        assertEquals("1", seam.getValue());
        assertEquals(4, ((androidx.preference.SeekBarPreference) fragment.findPreference("seek_bar_key")).getValue());
        seam.callChangeListener("0");
        assertFalse(fragment.findPreference("pref_key_blend_state").isEnabled());
        // The process dies in the background and the screen comes back from its saved state.
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop();
        ReflectionHelpers.setStaticField(QuickSettingsActivity.class, "sSettings", null);
        ReflectionHelpers.setStaticField(QuickSettingsActivity.class, "sPendingIntent", null);
        QuickSettingsActivity quick = Robolectric.buildActivity(QuickSettingsActivity.class, open).setup(saved).get();
        quick.findViewById(R.id.confirm_button).performClick();
        idle(50);
        assertEquals(0, model.settings[0].seam_mode);
        assertNotNull(shadowOf(app).peekNextStartedService());
        AndroidHost.runStartedServices();
        idle(200);
        assertNotNull(shown(preview, R.id.preview_image_view));
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_key_seam_mode", null));
    }

    @Test
    public void saveWritesThePanoramaIntoTheAlbumAndTheGallery() throws Exception {
        MapstitchActivity main = TestApp.startMain();
        PreviewActivity preview = TestApp.preview(main, photo("DCIM", "a.jpg"), photo("DCIM", "bb.jpg"));
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.preview_action_save));
        assertTrue(preview.isFinishing());
        AndroidHost.runStartedServices();
        idle(300);

        String[] album = FileUtils.getAppDir("Panoramas").list();
        assertEquals(1, album.length);
        assertEquals(1, laidOut(main, R.id.concertRecyclerView).getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DATA + " like ?",
                new String[]{"%/Pictures/Panoramas/" + album[0]}, null)) {
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void stopEndsTheStitchAsCancelledAndTheNextStitchRuns() throws Exception {
        MapstitchActivity main = TestApp.startMain();
        String[] photos = new String[8];
        for (int i = 0; i < photos.length; i++) {
            photos[i] = AndroidHost.addPhoto("DCIM", "big" + i + ".jpg", 1600, 1200, Color.rgb(90 + 2 * i, 90, 90));
        }
        // Each photo picked four times, so decoding them takes far longer than handling the stop.
        String[] picked = new String[32];
        for (int i = 0; i < picked.length; i++) {
            picked[i] = photos[i % photos.length];
        }
        Intent intent = new Intent(main, PreviewActivity.class).putExtra(Constants.SELECTED_IMAGES, picked)
                .putExtra("pendingIntent", StitcherService.createResultIntent(main));
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, intent).setup().get();
        // False, as an earlier stop leaves it, so that the job shows its start by setting it back.
        StitcherService.keepRunning = false;
        AndroidHost.startServices();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(app.getString(R.string.stop), notification.actions[0].title.toString());
        // Stopped once the job has begun, while the stand-in still decodes the photos.
        while (!StitcherService.keepRunning) idle(0);
        notification.actions[0].actionIntent.send();
        AndroidHost.awaitServices();
        idle(100);

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shown(preview, R.id.preview_image_view));
        assertTrue(new ViewModelProvider(preview).get(StitchViewModel2.class).cancelled);

        PreviewActivity next = TestApp.preview(main, photos[0], photos[1]);
        assertNotNull(shown(next, R.id.preview_image_view));
    }

    @Test
    public void galleryOpensSharesAndDeletesAPanorama() throws Exception {
        String pano = AndroidHost.addPhoto("Pictures/Panoramas", "PANO_1.jpg", 900, 300, Color.GREEN);
        MapstitchActivity main = TestApp.startMain();
        RecyclerView gallery = laidOut(main, R.id.concertRecyclerView);
        gallery.getChildAt(0).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(pano, view.getStringExtra(Constants.MAPSTITCH_PANORAMA_PATHS));
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, view).setup().get();
        idle(300);
        assertEquals(900, shown(viewer, R.id.imageView1).getBitmap().getWidth());

        PanoGalleryFragment fragment = (PanoGalleryFragment) main.getSupportFragmentManager().findFragmentById(R.id.gallery);
        ActionMode.Callback callback = ReflectionHelpers.getField(fragment, "actionModeCallback");
        gallery.getChildAt(0).performLongClick();
        ActionMode mode = ReflectionHelpers.getField(fragment, "actionMode");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_share));
        idle(200);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.melvilin.mapstitch.fileprovider/files/share/pano_share.jpg", shared.toString());
        assertTrue(new File(FileUtils.getAppDir("share"), "pano_share.jpg").exists());

        laidOut(main, R.id.concertRecyclerView).getChildAt(0).performLongClick();
        mode = ReflectionHelpers.getField(fragment, "actionMode");
        callback.onActionItemClicked(mode, mode.getMenu().findItem(R.id.action_delete));
        idle(50);
        assertTrue(new File(pano).exists());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertFalse(new File(pano).exists());
    }

    @Test
    public void settingsSummariesFollowTheStoredValuesAndBlendFollowsTheSeamMode() {
        TestApp.startMain();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivity.SettingsFragment fragment =
                (SettingsActivity.SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ListPreference seam = fragment.findPreference("pref_key_seam_mode");
        assertEquals("Fast seams", seam.getSummary().toString());
        assertEquals("Panoramas", fragment.findPreference("outputAlbumPreferences").getSummary().toString());
        assertTrue(fragment.findPreference("pref_key_blend_state").isEnabled());

        seam.setValue("0");
        assertEquals("No seams", seam.getSummary().toString());
        assertFalse(fragment.findPreference("pref_key_blend_state").isEnabled());
        assertEquals(0, new MapstitchSettings(settings).seam_mode);
    }

    @Test
    public void helpShowsBothTopicsAndSharesTheApp() {
        MapstitchActivity main = TestApp.startMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_help));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView topics = help.findViewById(android.R.id.list);
        assertEquals(2, topics.getAdapter().getCount());

        help.onItemClick(topics, null, 0, 0);
        idle(50);
        Spanned text = (Spanned) ((TextView) help.findViewById(R.id.help_view)).getText();
        assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
        help.onBackPressed();
        idle(50);
        help.onItemClick(help.findViewById(android.R.id.list), null, 1, 1);
        idle(50);
        assertEquals(app.getString(R.string.shortcuts), help.getSupportActionBar().getSubtitle().toString());
        assertTrue(((TextView) help.findViewById(R.id.help_view)).getText().toString().startsWith("Shortcuts"));

        help.onOptionsItemSelected(new RoboMenuItem(R.id.share_app));
        assertEquals(app.getString(R.string.no_intent_app), ShadowToast.getTextOfLatestToast());
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(MapstitchActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void adsCountOpportunitiesAndTrialsRunOut() {
        for (int i = 0; i < AdsManager.trialLimit; i++) {
            assertTrue(AdsManager.consumeTrial(app));
        }
        assertFalse(AdsManager.consumeTrial(app));
        AdsManager ads = new AdsManager(app, null);
        ads.onAdOpportunity(app);
        ads.loadSecondAd(app);
        assertEquals(2, AdsManager.getAdsCount(app));
        assertNull(ads.getAvailableAd());
        ads.clearAds(app);
        assertEquals(0, AdsManager.getAdsCount(app));
    }

    @Test
    public void tempIsEmptiedAfterASaveAndOnBack() throws Exception {
        MapstitchActivity main = TestApp.startMain();
        PreviewActivity preview = TestApp.preview(main, photo("DCIM", "a.jpg"), photo("DCIM", "bb.jpg"));
        assertEquals(2, FileUtils.getAppDir(Constants.TEMP_DIR).list().length);
        preview.onBackPressed();
        for (int i = 0; i < 100 && FileUtils.getAppDir(Constants.TEMP_DIR).list().length > 0; i++) idle(10);
        assertEquals(0, FileUtils.getAppDir(Constants.TEMP_DIR).list().length);

        String copy = BitmapHelper.createTempImages(main, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), 0);
        preview = TestApp.preview(main, copy, photo("DCIM", "ccc.jpg"));
        preview.onOptionsItemSelected(new RoboMenuItem(R.id.preview_action_save));
        AndroidHost.runStartedServices();
        idle(300);
        assertEquals(0, FileUtils.getAppDir(Constants.TEMP_DIR).list().length);
        assertArrayEquals(new String[0], FileUtils.getAppDir(Constants.TEMP_IMG_DIR).list());
    }
}
