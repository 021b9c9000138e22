/*
 * Callbacks passed to the native stitch call, reporting recognized panoramas, saved preview states
 * and stage progress.
 */
package com.melvilin.mapstitch;

import androidx.annotation.Keep;

@Keep
public interface MapstitchCallBacks {
    boolean panoramas_recognized(int numberOfPanos,int numberOfImages);
    boolean on_preview_state_saved(String buffer, int picture_ids[]);
    boolean on_progress(int pano_id, int no_of_angles, int stage, int progress);
}
