/*
 * A full-screen viewer that decodes one image file off the main thread and shows it in a
 * multi-touch image view. The path comes from the launching intent on first creation and from the
 * saved state after recreation. ImageLoadTask shows the progress bar, decodes on the executor
 * within a 12-million-pixel budget and posts the bitmap back to the main thread. UI changes go
 * through runWhenResumed, which delays them until the activity is resumed.
 */
package com.melvilin.mapstitch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ViewerActivity extends AppCompatActivity
{
    private MultiTouchImageView imageView;
    private ProgressBar progressBar;
    private Bitmap bitmap;
    private String reportPath;
    private ImageLoadTask loadTask;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Written in onPause and onResume and read in runWhenResumed, all on the main thread.
     */
    protected Boolean resumed = false;
    /**
     * Holds only one action, so a second one queued before resume replaces the first.
     */
    private Runnable pendingAction = null;

    /**
     * After an OutOfMemoryError the decode is retried once with a fifth of the budget: 12,000,000
     * becomes 2,400,000. A second failure propagates.
     */
    public Bitmap decodeBitmap(String path, double maxPixels) {
        try {
            return BitmapHelper.decodeSampledBitmap(path, maxPixels, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            maxPixels = maxPixels / 5;
            return BitmapHelper.decodeSampledBitmap(path, maxPixels, Bitmap.Config.ARGB_8888);
        }
    }

    public void runWhenResumed(Runnable runnable) {
        if (resumed) {
            // Called from the main thread here, where runOnUiThread runs the action at once.
            runOnUiThread(runnable);
        } else {
            pendingAction = runnable;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the call throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image_viewer);
        imageView = (MultiTouchImageView) findViewById(R.id.imageView1);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        Intent intent = getIntent();
        if (savedInstanceState == null) {
            reportPath = intent.getStringExtra("progress reports");
        } else {
            reportPath = savedInstanceState.getString("progress reports");
        }
        // Every creation, including after rotation, starts a new decode of the same file.
        loadTask = new ImageLoadTask(reportPath);
        loadTask.start();
    }

    @Override
    public void onDestroy() {
        if (loadTask != null) {
            // Cancelling only sets a flag; the decode still finishes and onResult discards it.
            loadTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the path lets a recreated activity reload the same file.
        savedInstanceState.putString("progress reports", reportPath);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        // The flag is set first, so anything the pending action queues runs at once instead of
        // being stored again.
        if (pendingAction != null) {
            runOnUiThread(pendingAction);
            pendingAction = null;
        }
    }

    private class ImageLoadTask {

        private final String path;
        /**
         * Written in onDestroy and read in onResult, both on the main thread.
         */
        private boolean cancelled = false;

        public ImageLoadTask(String reportPath) {
            this.path = reportPath;
        }

        private void deliver(Bitmap bitmap) { // runs on the main thread once decoding has finished
            onResult(bitmap);
        }

        private void loadInBackground() {
            // Runs on the executor thread; only the UI hand-off goes through runOnUiThread.
            Bitmap result = decodeImage();

            runOnUiThread(() -> this.deliver(result)); // runOnUiThread ensures run on main thread
        }

        private void hideProgress() {
            progressBar.setVisibility(View.GONE);
        }

        private void showImage() {
            progressBar.setVisibility(View.GONE);
            // Reads the activity's bitmap field when it runs, so it shows whichever bitmap was
            // stored last.
            imageView.setImageBitmap(bitmap);
        }

        public void cancel() {
            cancelled = true;
        }

        protected Bitmap decodeImage() {
            // 12 million pixels, about a 4000 by 3000 image.
            double maxPixels = 12.0 * 1000000;
            return decodeBitmap(path, maxPixels);
        }

        public void start() {
            showProgress();
            // decode the image on the executor thread
            executor.execute(() -> this.loadInBackground());

        }

        protected void onResult(Bitmap bitmap) {
            // Drops the result once the activity has been destroyed.
            if (cancelled) return;

            if (bitmap == null) {
                // Hide the progress bar once the activity is resumed
                runWhenResumed(() -> this.hideProgress());
                return;
            }
            if (ViewerActivity.this.bitmap != null) {
                // Frees the pixels of any earlier bitmap before the new one replaces it.
                ViewerActivity.this.bitmap.recycle();
            }
            ViewerActivity.this.bitmap = bitmap;
            // Make sure we only do UI changes when we're active
            runWhenResumed(() -> this.showImage());

        }

        protected void showProgress() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
