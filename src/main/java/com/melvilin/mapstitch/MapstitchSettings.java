/*
 * Collects the stitching options passed to the native stitch call and reads them from the default
 * shared preferences in load. The constructor calls load, and load can be run again to refresh the
 * public fields. Some fields are fixed in load rather than read, and preview_id and
 * preview_state_path are left for callers to set.
 */
package com.melvilin.mapstitch;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.Serializable;

@Keep
public class MapstitchSettings implements Serializable {

    public static final String SETTINGS = "settings";
    /**
     * Changing this value makes objects serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -7662051354045722848L;
    public int pano_maximum_dimension_, projection_surface;
    public String projection_head_path_, temp_directory_path_, album_name_;
    public boolean auto_exposure, auto_straighten_, anti_aliasing,
            notification_on, save_preview_states, auto_delete, stitchingFromCamera,
            blend, auto_crop;
    public int seam_mode;

    public int preview_id = -1;
    public String preview_state_path;

    /**
     * An Appropriate settings object
     *
     * @param context with preferences loaded
     */
    public MapstitchSettings(Context context) {
        load(context);
    }

    public void load(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The preference must hold an integer string; a missing value or a non-number makes
        // parseInt throw NumberFormatException.
        seam_mode = Integer.parseInt(sp.getString("pref_key_seam_mode", null));
        blend = sp.getBoolean("pref_key_blend_state", true);
        auto_straighten_ = sp.getBoolean("pref_key_autostraighten", true);
        anti_aliasing = true;
        auto_crop = sp.getBoolean("pref_key_auto_crop", true);
        // Square root of the slider value times 1000: a value of 4 gives 2000, and the default 1
        // gives 1000.
        pano_maximum_dimension_ = (int) (1000.0 * (Math.sqrt(sp.getInt("seek_bar_key", 1))));
        // Ends with a separator so file names can be appended directly.
        temp_directory_path_ = FileUtils.getAppDir("temp")
                + File.separator;
        album_name_ = sp.getString("outputAlbumPreferences", null);
        auto_exposure = sp.getBoolean("pref_key_auto_exposure", true);
        notification_on = sp.getBoolean("pref_key_notification_settings", true);
        save_preview_states = sp.getBoolean("pref_key_preview_settings", false);
        auto_delete = sp.getBoolean("pref_key_auto_delete_settings", false);
        stitchingFromCamera = false;
        projection_head_path_ = FileUtils.getModelPath();
    }
}
