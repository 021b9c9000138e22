/*
 * A StitchJob with no pending intent; executing it empties the app's temp folder through
 * FileUtils.clearDirectory.
 */
package com.melvilin.mapstitch;

import android.app.PendingIntent;

/**
 * Clears the temp folder.
 */
class TempCleanupTask implements StitchJob {

    @Override
    public PendingIntent getPendingIntent() {
        return null;
    }

    @Override
    public void execute(StitcherService svc) {
        FileUtils.clearDirectory("temp");
    }
}
