/*
 * Defines a unit of stitching work run by a stitcher service, exposing its pending intent.
 */
package com.melvilin.mapstitch;

import android.app.PendingIntent;

public interface StitchJob {
  void execute(StitcherService parent);

  PendingIntent getPendingIntent();
}
