/*
 * Runs queued stitch jobs in a foreground service and reports their progress back to the
 * requester. Jobs enter the static taskQueue through enqueue or submit. onStartCommand posts an
 * ongoing notification with a stop action, takes a partial wake lock and, if the service is not
 * already running, starts runTasks on the shared executor. runTasks drains the queue, then
 * releases the lock and stops the service. Each job gets this service as its callback: setup and
 * panoramas_recognized split 100 progress points into per-stage steps, on_progress adds those
 * steps and sends updates to the job's PendingIntent and to the notification, and every callback
 * returns keepRunning, which the stop receiver clears. When the service is not running, submit
 * executes the job directly with a null callback.
 */
package com.melvilin.mapstitch;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StitcherService
    extends Service
    implements
    MapstitchCallBacks
{
    /**
     * Set by the first onStartCommand and cleared when runTasks finishes or the service is
     * destroyed; submit reads it to decide whether to queue a job.
     */
    private static boolean running;
    /**
     * Cleared by StopServiceReceiver. Every callback returns it, and sendDone reports its inverse
     * as "cancelled".
     */
    public static boolean keepRunning = true;
    /**
     * Shared between callers and the runTasks thread; offers and polls synchronize on the queue
     * itself.
     */
    public static final Deque taskQueue = new ArrayDeque();
    /**
     * A cached pool, so runTasks and each directly executed job get their own thread instead of
     * waiting for each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    protected int imageCount;
    protected int panoCount = 0;
    private PendingIntent resultIntent = null;
    private boolean panoramaMode = false;
    boolean useCrop = true;
    boolean alignEnabled;
    boolean verticalOnly;
    boolean useBlend;
    int mode;
    /**
     * Accumulated percentage points, reset by setup and raised by each matching on_progress stage.
     */
    double progress;
    double warpStep;
    double stitchStep;
    double blendStep;
    double sealStep;
    double saveStep;
    double previewStep;
    double exposureStep;
    double alignStep;
    double seamStep;
    double blendSeamStep;
    double outputStep;
    private PowerManager.WakeLock wakeLock;

    public StitcherService() {
    }

    /**
     * Goes through submit, so the cleanup task is queued if the service is running and executed at
     * once otherwise.
     */
    public static void startStitchTask() {
        submit(new TempCleanupTask());
    }

    /**
     * From API 31 a PendingIntent must declare its mutability. It is mutable so that the send
     * calls can fill their extras into the result Intent.
     */
    public static PendingIntent createResultIntent(AppCompatActivity appCompatActivity) {
        return Build.VERSION.SDK_INT >= 31 ? appCompatActivity.createPendingResult(Constants.STITCH_SERVICE, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                                           : appCompatActivity.createPendingResult(Constants.STITCH_SERVICE, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void deleteImageFile(String path) {
        // Up to API 29 this deletes the MediaStore image row whose _data column equals the path;
        // later versions delete the file directly. Results are ignored.
        if (Build.VERSION.SDK_INT <= 29) {
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data=?", new String[]{path});
            return;
        }
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    private void deleteFiles(String[] paths) {
        // A null array deletes nothing.
        if (paths != null) {
            for (int i = 0; i < paths.length; i++) {
                deleteImageFile(paths[i]);
            }
        }
    }

    /**
     * Only queues the job; the service still has to be started (see start) for runTasks to pick it
     * up.
     */
    public static void enqueue(StitchJob stitchJob) {
        synchronized (taskQueue) {
            taskQueue.offer(stitchJob);
        }
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Runs on an executor thread. Jobs added while it loops are also run, because the queue is
     * checked again after each job.
     */
    private void runTasks() {
        FileUtils.initStorage(this);
        while (!taskQueue.isEmpty()) {
            StitchJob stitchJob;
            synchronized (taskQueue) {
                stitchJob = (StitchJob) taskQueue.poll();
            }
            if (stitchJob != null) {
                // Each job's own PendingIntent becomes the target before the job runs, so its
                // progress and results reach the caller that asked for it.
                this.resultIntent = stitchJob.getPendingIntent();
                stitchJob.execute(this);
            }
        }
        // wakeLock is set before runTasks is ever scheduled, so it is non-null here.
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        stopForeground(true);
        stopSelf();
        running = false;
    }

    public static void submit(StitchJob stitchJob) {
        if (isRunning()) {
            synchronized (taskQueue) {
                taskQueue.offer(stitchJob);
            }
        } else {
            // withJob stores the job in the anonymous Runnable and returns it, so run can reach
            // the job without a captured local.
            executor.execute(new Runnable() {
                StitchJob job;

                Runnable withJob(StitchJob stitchJob) {
                    this.job = stitchJob;
                    return this;
                }

                @Override
                public void run() {
                    // No service callback exists on this path, so null is passed.
                    this.job.execute(null);
                }
            }.withJob(stitchJob));
        }
    }

    public static void start(Context context) {
        try {
            // On API 26 and later this requires startForeground soon after, which onStartCommand
            // does. Any exception from the start is swallowed, and the caller gets no signal.
            ContextCompat.startForegroundService(context, new Intent(context, StitcherService.class));
        } catch (Exception unused) {
        }
    }

    /**
     * preview_id is only added when the report array is non-null. Input files are deleted only
     * when fromCamera, deleteOnFinish and the auto-delete preference all hold. With
     * deleteOnFinish, every file in temp_img is removed.
     */
    public void sendDone(String[] panoramaPaths, String[] imagePaths, int previewId, boolean fromCamera, boolean deleteOnFinish) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        if (panoramaPaths != null) {
            extras.putStringArray("progress reports", panoramaPaths);
            extras.putInt("preview_id", previewId);
        }
        intent.putExtra("com.facebook.rethinkvision.Bimostitch.stitch_done", true);
        // A stop request from the notification shows up here as cancelled = true.
        intent.putExtra("cancelled", !keepRunning);
        intent.putExtras(extras);
        if (deleteOnFinish) {
            if (fromCamera && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_key_auto_delete_settings", false)) {
                deleteFiles(imagePaths);
            }
            FileUtils.deleteExcept("temp_img", imagePaths, false);
        }
        // Result code 200 is shared with start and progress messages; the extras tell them apart.
        sendResult(200, intent);
    }

    public void setup(int imageCount, boolean useCrop, boolean alignEnabled, boolean verticalOnly, boolean useBlend, boolean panoramaMode, int mode) {
        // The start message goes out before any step is computed, so the requester sees the start
        // before the first progress update.
        sendStart();
        this.useCrop = useCrop;
        this.alignEnabled = alignEnabled;
        this.verticalOnly = verticalOnly;
        this.mode = mode;
        this.useBlend = useBlend;
        this.panoramaMode = panoramaMode;
        this.imageCount = imageCount;
        // Each stage's share of 100 is split over the images: stitch 5, blend 10, seal 10, save
        // 15, 40 in total. With 5 images the steps are 1, 2, 2 and 3.
        this.stitchStep = 5.0d / imageCount;
        this.blendStep = 10.0d / imageCount;
        this.sealStep = 10.0d / imageCount;
        this.saveStep = 15.0d / imageCount;
        // Each job's progress starts again from 0.
        this.progress = 0.0d;
    }

    public void sendResult(int resultCode, Intent intent) {
        // Does nothing if no target is set; a cancelled PendingIntent is ignored.
        try {
            PendingIntent pendingIntent = this.resultIntent;
            if (pendingIntent != null) {
                pendingIntent.send(this, resultCode, intent);
            }
        } catch (PendingIntent.CanceledException unused) {
        }
    }

    public void sendProgress(String label, int index, double percent, int count) {
        // The value is capped at 100 and then truncated, not rounded, so 37.9 shows as 37.
        if (percent > 100.0d) {
            percent = 100.0d;
        }
        Intent intent = new Intent();
        String[] message = new String[2];
        int wholePercent = (int) percent;
        message[0] = "" + wholePercent;
        // With index 2 and count 5 the message is the label, then 3, the of-word and 5. The index
        // is shown 1-based.
        if (count > 0) {
            message[1] = label + " " + (index + 1) + " " + getResources().getString(R.string.str_of) + " " + count;
        } else {
            message[1] = label;
        }
        Bundle extras = new Bundle();
        extras.putStringArray("progress message", message);
        intent.putExtras(extras);
        // The notification is updated only while POST_NOTIFICATIONS is granted, but the
        // PendingIntent update is sent either way.
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
            this.notificationBuilder.setProgress(100, wholePercent, false);
            this.notificationBuilder.setContentText(message[1]);
            // Id 1 matches startForeground, so this replaces the foreground notification's
            // progress and text.
            this.notifier.notify(1, this.notificationBuilder.build());
        }
        try {
            PendingIntent pendingIntent = this.resultIntent;
            if (pendingIntent != null) {
                pendingIntent.send(this, 200, intent);
            }
        } catch (PendingIntent.CanceledException unused) {
        }
    }

    public void sendPreviewState(String statePath, int[] imageIndices) {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putIntArray("image_indices", imageIndices);
        extras.putString("preview_state_path", statePath);
        intent.putExtras(extras);
        // Result code 100 marks a preview-state message, as opposed to 200 for start, progress and
        // done.
        sendResult(100, intent);
    }

    public void sendStart() {
        Intent intent = new Intent();
        intent.putExtra("com.facebook.rethinkvision.Bimostitch.stitch_start", true);
        sendResult(200, intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only; clients cannot bind.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        running = false;
        PowerManager.WakeLock wakeLock = this.wakeLock;
        if (wakeLock != null && wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        super.onDestroy();
    }

    NotificationManagerCompat notifier;
    NotificationCompat.Builder notificationBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notifier = NotificationManagerCompat.from(this);

        Intent stopAction = new Intent(this, StopServiceReceiver.class);
        stopAction.setAction("com.facebook.rethinkvision.Bimostitch.pro.action.STOP");
        // The stop button broadcasts to StopServiceReceiver, which only clears keepRunning.
        PendingIntent stopIntent = Build.VERSION.SDK_INT >= 31
                ? PendingIntent.getBroadcast(this, 0, stopAction, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
                : PendingIntent.getBroadcast(this, 0, stopAction, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(this, "Bimostitch")
                .setContentTitle(getString(R.string.notificationTitle))
                .setContentText(getString(R.string.stitching))
                .setSmallIcon(R.drawable.menu_ic_stitch)
                .setProgress(100, 0, false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(R.drawable.menu_ic_close, getString(R.string.stop), stopIntent);
        Notification notification = notificationBuilder.build();
        // The channel is created from the built notification's own channel id at low importance,
        // so the channel always matches the notification.
        notifier.createNotificationChannel(NotificationChannelFactory.createNotificationChannel(
                notification.getChannelId(), getString(R.string.notificationTitle), NotificationManagerCompat.IMPORTANCE_LOW));
        try {
            startForeground(1, notification);
            if (!running) {
                running = true;
                this.wakeLock = ((PowerManager) getApplicationContext().getSystemService(POWER_SERVICE)).
                        newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bimostitch:wakeTag");
                // acquire the wake lock for 12 hours max.
                this.wakeLock.acquire(1000 * 60 * 60 * 12);
                executor.execute(() -> this.runTasks());
            }
        } catch (Exception ignored) {
        }
        // Not restarted after the process is killed; queued jobs live only in the static queue.
        return Service.START_NOT_STICKY;
    }

    public static class StopServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The running job notices this only when a callback returns false, so stopping takes
            // effect at its next progress report.
            StitcherService.keepRunning = false;
        }
    }

    @Override
    public boolean on_preview_state_saved(String statePath, int[] imageIndices) {
        sendPreviewState(statePath, imageIndices);
        // Returning keepRunning lets the job stop right after saving the preview state.
        return keepRunning;
    }

    /**
     * phase selects the phase and stage the stage within it, and each matching stage adds its
     * precomputed step. Panorama-level stages count pano over panoCount, image-level ones image over
     * imageCount. Unmatched codes add nothing but still return keepRunning.
     */
    @Override
    public boolean on_progress(int pano, int image, int stage, int phase) {
        if (phase == 0) {
            if (stage == 0) {
                // With 5 images each stitch report adds 1 point, so after 3 images the bar reads
                // 3.
                this.progress += this.stitchStep;
                sendProgress(getResources().getString(R.string.str_stitching), image, this.progress, this.imageCount);
            } else if (stage == 1) {
                this.progress += this.blendStep;
                sendProgress(getResources().getString(R.string.str_blending), image, this.progress, this.imageCount);
            } else if (stage == 3) {
                this.progress += this.saveStep;
                sendProgress(getResources().getString(R.string.saving), image, this.progress, this.imageCount);
            } else if (stage == 4) {
                this.progress += this.sealStep;
                sendProgress(getResources().getString(R.string.saving), image, this.progress, this.imageCount);
            }
        } else if (phase == 1) {
            if (stage == 6) {
                this.progress += this.previewStep;
                sendProgress(getResources().getString(R.string.str_preparing), pano, this.progress, this.panoCount);
            }
        } else if (phase == 2) {
            if (stage == 0) {
                this.progress += this.exposureStep;
                sendProgress(getResources().getString(R.string.str_calculating), pano, this.progress, this.panoCount);
            } else if (stage == 5) {
                this.progress += this.warpStep;
                sendProgress(getResources().getString(R.string.str_calculating), pano, this.progress, this.panoCount);
            } else if (stage == 7) {
                this.progress += this.alignStep;
                sendProgress(getResources().getString(R.string.str_aligning), pano, this.progress, this.panoCount);
            } else if (stage == 8) {
                this.progress += this.seamStep;
                sendProgress(getResources().getString(R.string.str_calculating), pano, this.progress, this.panoCount);
            } else if (stage == 9) {
                this.progress += this.blendSeamStep;
                // Stages 9 and 10 belong to phase 2 but report per image against imageCount,
                // unlike the other phase-2 stages.
                sendProgress(getResources().getString(R.string.str_blending), image, this.progress, this.imageCount);
            } else if (stage == 10) {
                this.progress += this.outputStep;
                sendProgress(getResources().getString(R.string.str_blending), image, this.progress, this.imageCount);
            }
        }
        return keepRunning;
    }

    /**
     * Sets the per-stage steps once the image and panorama counts are known. Math.max(images, 1)
     * keeps a count of 0 from dividing by zero.
     */
    @Override
    public boolean panoramas_recognized(int images, int panoramas) {
        // The recognized count replaces the one from setup for the image-level labels; the setup
        // steps already computed stay as they were.
        this.imageCount = images;
        if (this.panoramaMode) {
            if (this.alignEnabled) {
                this.alignStep = 25.0d / 3.0d;
            } else {
                this.alignStep = 0.0d;
            }
            this.exposureStep = (25.0d - this.alignStep) / Math.max(images, 1);
            this.warpStep = 75.0d / 2.0d / Math.max(images, 1);
            this.seamStep = 75.0d / 2.0d / Math.max(images, 1);
            // Output and blend shares come out of the seam step. Example with 3 images, mode 0,
            // align and blend on: align 8.33, exposure 5.56, warp 6.25, output 2.78, blendSeam
            // 2.78, seam 6.94.
            if (this.mode == 2 || this.mode == 1 || this.mode == 0 || this.verticalOnly) {
                this.outputStep = 25.0d / 3.0d / Math.max(images, 1);
                this.seamStep -= this.outputStep;
            }
            if (this.mode == 2 || this.mode == 1) {
                // Halving happens after the full output step was taken from the seam step. With 3
                // images in mode 1, seam loses 2.78 while output becomes 1.39.
                this.outputStep /= 2.0d;
            }
            if (this.useBlend) {
                // Blending takes half the warp share: with 3 images in panorama mode, warp falls
                // from 12.5 to 6.25.
                this.warpStep /= 2.0d;
                this.blendSeamStep = 25.0d / 3.0d / Math.max(images, 1);
                this.seamStep -= this.blendSeamStep;
            }
            this.panoCount = panoramas;
        } else {
            // Align totals 5 over the panoramas, and preview gets the rest of 10. With 2 panoramas,
            // align is 2.5 each and preview totals 5. Without blending, exposure 5 and warp plus
            // seam 45 bring the total, with setup's 40, to 100.
            if (this.alignEnabled) {
                this.alignStep = 5.0d / Math.max(panoramas, 1);
            } else {
                this.alignStep = 0.0d;
            }
            this.previewStep = (10.0d - (this.alignStep * panoramas)) / Math.max(images, 1);
            this.exposureStep = 5.0d / Math.max(images, 1);
            this.warpStep = 22.5d / Math.max(images, 1);
            this.seamStep = 22.5d / Math.max(images, 1);
            if (this.mode == 2 || this.mode == 1 || this.mode == 0 || this.verticalOnly) {
                this.outputStep = 5.0d / Math.max(images, 1);
                this.seamStep -= this.outputStep;
            }
            if (this.mode == 2 || this.mode == 1) {
                this.outputStep /= 2.0d;
            }
            if (this.useBlend) {
                this.warpStep /= 2.0d;
                this.blendSeamStep = 5.0d / Math.max(images, 1);
                this.seamStep -= this.blendSeamStep;
            }
            this.panoCount = panoramas;
        }
        return keepRunning;
    }
}
