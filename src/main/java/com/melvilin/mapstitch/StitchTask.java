package com.melvilin.mapstitch;

import android.app.PendingIntent;
import android.content.Context;

import java.io.File;

/**
 * One stitch job run by StitcherService, carrying the image paths and the settings passed to the
 * native stitcher.
 */
public class StitchTask implements StitchJob {

  public MapstitchSettings settings;

  private final PendingIntent pendingIntent;

  private final String[] imagePaths;

  private final boolean deleteOnFinish;

  StitchTask(MapstitchSettings mapstitchSettings, String[] imagePaths, boolean deleteOnFinish,
             PendingIntent pendingIntent) {
    this.settings = mapstitchSettings;
    this.imagePaths = imagePaths;
    this.deleteOnFinish = deleteOnFinish;
    this.pendingIntent = pendingIntent;
  }

  @Override
  public PendingIntent getPendingIntent() {
    return pendingIntent;
  }

  @Override
  public void execute(StitcherService parent) {
    // onCompleted runs whether or not storage was ready, so it is called once per execute.
    if (checkStorageReady(parent)) {
      runStitch(parent);
    }
    onCompleted();
  }

  /**
   * Returns false for a null context; otherwise returns true if the projection head model file
   * exists, or the result of copying it from assets when it does not.
   */
  public boolean checkStorageReady(Context context) {
    if (context == null) return false;
    StitcherService.keepRunning = true;
    // check projection_head file exists
    File model_file = new File(settings.projection_head_path_);
    if (!model_file.exists()) {
      return FileUtils.copyModelFromAssets(context);
    }
    return true;
  }

  void runStitch(StitcherService parent) {
    // A preview_id of -1 or below means a full stitch rather than a preview.
    final boolean isPreview = settings.preview_id > -1;
    if (!isPreview) {
      // Only delete images in temp_img.
      FileUtils.deleteExcept("temp_img", imagePaths, true);
    }
    parent.setup(imagePaths.length,
      settings.notification_on,
      settings.auto_crop,
      settings.auto_exposure,
      settings.blend,
      isPreview,
      settings.seam_mode);

    // temporarily cap the maximum dimension while preview states are saved
    MapstitchSettings mapstitchSettings = settings;
    final int pano_maximum_dimension = mapstitchSettings.pano_maximum_dimension_;
    // mapstitchSettings is the same object as settings, so the 1000 cap is what the native call
    // sees, and it is put back afterwards.
    if (mapstitchSettings.save_preview_states) {
      mapstitchSettings.pano_maximum_dimension_ = 1000;
    }

    String[] preview_paths = null;
    try {
      // Without an album nothing is stitched, and the null result is reported as a failure.
      if (mapstitchSettings.album_name_ != null) {
        preview_paths = MapstitchJNIWrapper.stitch(imagePaths, mapstitchSettings, parent);
      }
    } catch (OutOfMemoryError e) {
      // a failed stitch is reported with a null result
    }
    // restore the original maximum dimension
    settings.pano_maximum_dimension_ = pano_maximum_dimension;
    parent.sendDone(preview_paths, imagePaths, settings.preview_id, settings.stitchingFromCamera, deleteOnFinish);
  }

  public void onCompleted() {
  }
}
