package com.melvilin.mapstitch;

public abstract class StitchLauncher {
    public static void startStitch(androidx.appcompat.app.d_2 act,
                            MapstitchSettings xcfg,
                            String [] pictures,
                            boolean deleteWhenFinished
    ) {
        // A missing argument drops the request without any notice.
        if (act == null || xcfg == null || pictures == null) { return; }
        StitchTask stitchRequest = new StitchTask(
                xcfg,
                pictures,
                deleteWhenFinished,
                StitcherService.c(act)
        );
        StitcherService.f(stitchRequest);
        // Cleanup of temp is queued after the stitch request, and only when the pictures are to be
        // deleted.
        if (deleteWhenFinished) {
            StitcherService.f(new TempCleanupTask());
        }
        StitcherService.p(act);
    }
}
