/*
 * Queues a StitchTask for the given pictures, with a result intent built for the activity, and
 * then starts StitcherService. When deleteWhenFinished is set, a TempCleanupTask is queued after
 * the stitch task. A null activity, settings or picture array returns without queueing anything.
 */
package com.melvilin.mapstitch;

public abstract class StitchLauncher {
    public static void startStitch(androidx.appcompat.app.AppCompatActivity act,
                            MapstitchSettings xcfg,
                            String [] pictures,
                            boolean deleteWhenFinished
    ) {
        if (act == null || xcfg == null || pictures == null) { return; }
        StitchTask stitchRequest = new StitchTask(
                xcfg,
                pictures,
                deleteWhenFinished,
                StitcherService.createResultIntent(act)
        );
        StitcherService.enqueue(stitchRequest);
        if (deleteWhenFinished) {
            StitcherService.enqueue(new TempCleanupTask());
        }
        StitcherService.start(act);
    }
}
