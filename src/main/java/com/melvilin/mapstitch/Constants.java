/*
 * Holds the compile-time constants shared across the app: request and dialog codes, preference
 * keys, saved-state and bundle key names, directory names, package names, and panorama XMP
 * property names. Other classes read them directly. For example, BitmapHelper passes TEMP_IMG_DIR
 * to FileUtils.getAppDir for its temp copies, HelpActivity uses SHARE_APP as its share request
 * code, and ImageDisplay uses SELECTED_IMAGES and SELECTED_ALBUM as bundle keys.
 */
package com.melvilin.mapstitch;

import androidx.annotation.Keep;

@Keep
public class Constants {
    /**
     * The integer codes in this class (0 to 2 here, 12 to 25 further down) are all distinct from
     * one another, so none can be mistaken for another where they are compared.
     */
    public final static int REQUEST_PICK_IMAGES = 0;
    public final static int REQUEST_PICK_IMAGES_SAF = 1;
    public final static int CAPTURE_IMAGES_FROM_CAMERA = 2;

    public final static String ANALYTICS = "analytics";
    public final static String ANALYTICS_DONT_SHOW = "analyticsdontshowagain";

    /**
     * TEMP_IMG_DIR names the app directory where BitmapHelper.createTempImages writes its numbered
     * temp copies.
     */
    public final static String TEMP_IMG_DIR = "temp_img";
    public final static String TEMP_SHARE_DIR = "share";

    /**
     * Static final String constants are inlined into callers at compile time, so the string value,
     * not the field name, is what any stored or passed key has to match; changing a value changes
     * the key itself.
     */
    public final static String KEY_AUTO_LENS_CALIBRATION_PREFERENCE = "pref_key_auto_lens_calibration_settings";
    public final static String KEY_AUTO_DELETE_PREFERENCE = "pref_key_auto_delete_settings";
    public final static String KEY_NOTIFICATION_PREFERENCE = "pref_key_notification_settings";
    public final static String KEY_PREVIEW_PREFERENCE = "pref_key_preview_settings";
    public final static String KEY_SAVE_PREVIEW_PREFERENCE = "pref_key_save_preview_settings";

    public final static String KEY_LIST_PREFERENCE_SEAM_MODE = "pref_key_seam_mode";
    public final static String KEY_LIST_PREFERENCE_SEAM_QUALITY = "pref_key_seam_quality";
    public final static String KEY_LIST_PREFERENCE_AUTO_CROP = "pref_key_auto_crop";
    public final static String KEY_LIST_PREFERENCE_AUTO_EXPOSURE = "pref_key_auto_exposure";
    public final static String KEY_LIST_PREFERENCE_ANTI_ALIASING = "pref_key_antialiasing";
    public final static String KEY_LIST_PREFERENCE_BLEND = "pref_key_blend_state";
    public final static String KEY_LIST_PREFERENCE_FORMAT = "formatPreferences";
    public final static String KEY_LIST_PREFERENCE_BLENDING = "blendingPreferences";
    public final static String KEY_BLENDING_RADIUS_SEEKBAR_PREFERENCE_OUTPUT = "blending_radius_seek_bar_key2";
    public final static String KEY_LIST_PREFERENCE_OUTPUT = "outputPreferences";
    public final static String KEY_SEEKBAR_PREFERENCE_OUTPUT = "seek_bar_key";
    public final static String KEY_VIDEO_SEEKBAR_PREFERENCE_OUTPUT = "video_seek_bar_key";
    public final static String KEY_COMPRESSION_SEEKBAR_PREFERENCE_OUTPUT = "compression_seek_bar_key";
    public final static String KEY_EXPOSURE_REGULARIZER_SEEKBAR_PREFERENCE = "exposure_seek_bar_key";
    public final static String KEY_EDIT_TEXT_PREFERENCE = "outputAlbumPreferences";
    public final static String KEY_LIST_PREFERENCE_AUTO_COLOR = "pref_key_auto_color";
    public final static String KEY_LIST_PREFERENCE_PROJECTION = "pref_key_projection_surface";
    public final static String KEY_LIST_PREFERENCE_FRAME_RATE = "pref_key_frame_settings";
    public final static String KEY_LIST_PREFERENCE_ORIENTATION = "pref_key_autostraighten";
    public final static String KEY_KEEP_COPY_SETTINGS = "pref_key_keep_copy_settings";

    public final static String TRIAL_COUNTER = "trialcounter";
    public final static String TRIAL_COUNTER_COUNT = "trialcount";

    public final static String ADS_COUNTER = "adscounter";
    public final static String ADS_COUNTER_COUNT = "adscount";

    public final static String APP_RATER = "apprater";
    public final static String APP_RATER_DONT_SHOW = "dontshowagain";

    public final static String PRO_VERSION = "pro_version";
    public final static String PRO_VERSION_DONT_SHOW = "pro_version_dontshowagain";

    /**
     * ImageDisplay returns the chosen image paths as a String array under SELECTED_IMAGES and
     * reads an album name under SELECTED_ALBUM.
     */
    public final static String SELECTED_IMAGES = "SELECTED_IMAGES";
    public final static String SELECTED_ALBUM = "SELECTED_ALBUM";

    public final static String SOURCE_IMAGES = "source_image_paths";
    public final static String IMAGE_INDICES = "image_indices";

    /**
     * Values that contain spaces are still ordinary keys; only an exact string match retrieves
     * what was stored under them.
     */
    public final static String TEMP_DIR = "temp";
    public final static String MAPSTITCH_PROGRESS_MESSAGE = "progress message";
    public final static String MAPSTITCH_PANORAMA_PATHS = "progress reports";

    public final static String PROGRESS_BAR_STATE = "ActivityProgressbarState";
    public final static String PROGRESS_STRING = "ActivityProgressbarString";
    public final static String PROGRESS_VALUE = "ActivityProgressbarValue";

    public final static String WORK_LOCK_TAG = "MyWakelockTag";
    public final static String PREVIEW_PATH  = "preview_path";
    public final static String PREVIEW_ID    = "preview_id";
    public final static String PREVIEW_STATE_PATH = "preview_state_path";

    public final static String TEMP_IMAGES = "TEMP_IMAGES";

    /**
     * The dialog codes 12 to 14 sit apart from the activity and permission codes below.
     */
    public final static int RENAME_DIALOG_REQUEST_CODE = 13;
    public final static int MESSAGE_DIALOG_REQUEST_CODE = 12;
    public final static int DISCARD_DIALOG_REQUEST_CODE = 14;
    public final static int STITCH_SERVICE = 23;
    public final static int PREVIEW_CODE = 25;
    public final static int CAPTURE_VIDEO = 21;
    public final static int REQUEST_PICK_VIDEO = 22;
    public final static int CROP_PANORAMA = 15;
    public final static int EDIT_PANORAMA = 16;
    public final static int SHARE_PANORAMA = 17;
    /**
     * HelpActivity.shareApp passes SHARE_APP to startActivityForResult.
     */
    public final static int SHARE_APP = 18;
    public final static int PERMISSIONS_REQUEST_READ_STORAGE = 19;
    public final static int PERMISSIONS_REQUEST_WRITE_STORAGE= 20;

    /**
     * Android application package names, held as plain strings.
     */
    public final static String GOOGLE_PHOTOS = "com.google.android.apps.photos";
    public final static String PLAY_STORE_APP_ID = "com.android.vending";

    // Property names of the Google panorama XMP namespace
    public final static String PROPERTY_STITCHER = "StitchingSoftware";
    public final static String PROPERTY_USE_VIEWER = "UsePanoramaViewer";
    public final static String PROPERTY_PROJECTION = "ProjectionType";
    public final static String PROPERTY_CROPPED_HEIGHT = "CroppedAreaImageHeightPixels";
    public final static String PROPERTY_CROPPED_WIDTH = "CroppedAreaImageWidthPixels";
    public final static String PROPERTY_CROPPED_LEFT = "CroppedAreaLeftPixels";
    public final static String PROPERTY_CROPPED_TOP = "CroppedAreaTopPixels";
    public final static String PROPERTY_HEIGHT = "FullPanoHeightPixels";
    public final static String PROPERTY_WIDTH = "FullPanoWidthPixels";
    /**
     * Namespace URI that the PROPERTY_ names above belong to.
     */
    public final static String GOOGLE_PANO_NAMESPACE = "http://ns.google.com/photos/1.0/panorama/";
}
