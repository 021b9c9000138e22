/*
 * Shows the previews produced by a stitch run one at a time, lets the user page between them and
 * edit each one's settings, and finally queues a full stitch for every preview. Stitch results
 * arrive through onActivityResult: code 200 goes to handleStitchBroadcast, which drives the
 * spinner, the progress bar or the first preview, and any other code is recorded as a new preview
 * state. State that must outlive recreation lives in StitchViewModel2, including a queue of UI
 * updates that arrive while paused and are replayed in onResume. Bitmaps are decoded on executor
 * threads and posted back. Edited settings come back from QuickSettingsActivity and rerun the
 * stitch for that one preview.
 */
package com.melvilin.mapstitch;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * A cached pool starts a thread per waiting task, so several decodes can run at once;
     * showBitmap's index check drops the stale ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private StitchViewModel2 viewModel = null;
    private MultiTouchImageView imageView;
    private ProgressBar progressBar;
    private TextView progressText;
    private ProgressBar spinner;
    /**
     * Stays false until the first onResume, so any update arriving during onCreate is queued by
     * runOnUiOrDefer rather than run.
     */
    protected Boolean isResumed = false;
    /**
     * Built along with the activity on the main thread, so posted runnables run there.
     */
    private final Handler mainHandler = new Handler();
    private Button nextButton;
    private Button prevButton;
    private ActionBar actionBar;

    /**
     * Sets the top margin to the system bar height and passes the insets on unconsumed; the view's
     * layout params must be MarginLayoutParams or the cast throws.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.topMargin = bars.top;
        view.setLayoutParams(lp);
        return insets;
    }

    /**
     * Closing the dialog also finishes the activity, so an error never leaves the user on an empty
     * preview.
     */
    private static void dismissAndFinish(AppCompatActivity activity, DialogInterface d, int w) {
        d.dismiss();
        activity.finish();
    }

    /**
     * The decode finishes on a worker thread. If the activity is already finishing by then, or
     * another preview has been selected meanwhile, the bitmap is dropped.
     */
    private void showBitmap(Bitmap bitmap, int index) {
        if (!super.isFinishing() && index == viewModel.selectedIndex) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * selectedIndex is read when the task runs, not when it was queued, so the decode follows the
     * latest selection; decodes overlap, so one that finishes after a newer selection is dropped.
     */
    private void loadPreviewBitmap() {
        // Read once, so the decoded path and the later check in showBitmap use the same index.
        final int index = viewModel.selectedIndex;
        final Bitmap bitmap = BitmapHelper.decodeSampledBitmap(viewModel.inputPaths[index], 1e6, Bitmap.Config.ARGB_8888);
        runOnUiThread(() -> showBitmap(bitmap, index));
    }

    public static void showErrorDialog(AppCompatActivity activity, String message) {
        // Shared code for error dialogs
        AlertDialog.Builder ad = new AlertDialog.Builder(activity);
        // Not cancelable, so OK is the only way out, and OK always finishes the activity.
        ad.setMessage(message).setPositiveButton(R.string.ok, (d, w) -> dismissAndFinish(activity, d, w)).setCancelable(false);
        ad.show();
    }

    private void openQuickSettings() {
        // -1 means no preview has been shown yet, because settings are only built in
        // showPreviewAt. A user-cancelled stitch, or one still running (autoDelete stays set
        // until its done intent is handled), gets no failure dialog.
        if (viewModel.selectedIndex != -1) {
            // The result intent is filled in by the settings screen, so it has to stay mutable
            PendingIntent ret =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                    createPendingResult(Constants.PREVIEW_CODE, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) :
                    createPendingResult(Constants.PREVIEW_CODE, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
            Intent i = new Intent(PreviewActivity.this, QuickSettingsActivity.class);
            // The settings carry preview_id, which onActivityResult later uses to decide which
            // slot the edited copy replaces.
            i.putExtra("settings", viewModel.settings[viewModel.selectedIndex]);
            // The settings screen sends through this pending result, so the edit arrives in
            // onActivityResult with a request code other than STITCH_SERVICE.
            i.putExtra("pendingIntent", ret);
            startActivity(i);
        } else if (!viewModel.cancelled && !viewModel.autoDelete) {

            showErrorDialog(this, getString(R.string.panorama_failure));
        }
    }

    /**
     * Takes one of three kinds of message: a done flag, a start flag, or a plain progress message.
     * For a done message the cancelled flag is stored at once, while the UI work is deferred if
     * the activity is paused.
     */
    private void handleStitchBroadcast(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getBooleanExtra("com.facebook.rethinkvision.Bimostitch.stitch_done", false)) {
            viewModel.cancelled = intent.getBooleanExtra("cancelled", false);
            // The intent is handed over through withIntent and read only when the runnable runs,
            // which may be after the next onResume.
            runOnUiOrDefer(new Runnable() {
                Intent data;
                Runnable withIntent(Intent data) {
                    this.data = data;
                    return this;
                }
                @Override
                public void run() {
                    // Clearing autoDelete marks the run as over, which both openQuickSettings and
                    // the save action check.
                    viewModel.autoDelete = false;
                    // The spinner is checked first, so if both indicators are showing only the
                    // spinner is hidden.
                    if (spinner.getVisibility() == View.VISIBLE) {
                        spinner.setVisibility(View.GONE);
                    } else if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                    }
                    Bundle extras = data.getExtras();
                    String[] reports;
                    if (extras != null) {
                        reports = extras.getStringArray("progress reports");
                    } else {
                        reports = null;
                    }
                    if (reports == null) {
                        if (!viewModel.cancelled) {
                            showErrorDialog(PreviewActivity.this, getResources().getString(R.string.panorama_failure));
                        }
                    } else {
                        // The reports are the preview image paths; a missing preview_id reads as
                        // 0, so the first preview is selected.
                        showPreviewAt(reports, extras.getInt("preview_id"));
                    }
                }
            }.withIntent(intent));
        } else if (intent.getBooleanExtra("com.facebook.rethinkvision.Bimostitch.stitch_start", false)) {
            // A start message only brings up the spinner when the determinate progress bar is not
            // already showing.
            if (progressBar.getVisibility() != View.VISIBLE) {
                runOnUiOrDefer(this::showSpinner);
            }
        } else {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Expects a two-item array of count and name; see updateProgress.
                postProgress(extras.getStringArray("progress message"));
            }
        }
    }

    /**
     * The first call, while selectedIndex is still -1, adopts images as inputPaths and builds one
     * settings object per image. previewList must then hold at least as many entries as images. A
     * negative index keeps the current selection.
     */
    private void showPreviewAt(String[] images, int index) {
        if (images == null || viewModel.previewList.size() <= 0) return;
        if (viewModel.selectedIndex == -1) {
            viewModel.selectedIndex = 0;
            viewModel.inputPaths = images;
            // Existing arrays are kept, so edits made to earlier previews are not reset.
            if (viewModel.settings == null || viewModel.tempPaths == null) {
                viewModel.settings = new MapstitchSettings[images.length];
                viewModel.tempPaths = new String[images.length];
                for (int i = 0; i < viewModel.inputPaths.length; i++) {
                    viewModel.settings[i] = new MapstitchSettings(this);
                    viewModel.settings[i].preview_id = i;
                    // previewList is filled by recordPreviewState in arrival order, so entry i is
                    // taken as preview i's saved state.
                    viewModel.settings[i].preview_state_path = (String) viewModel.previewList.get(i);
                    viewModel.tempPaths[i] = "";
                }

            }
        }
        if (index >= 0) {
            viewModel.selectedIndex = index;
        }

        if (viewModel.selectedIndex >= 0 && viewModel.inputPaths != null && viewModel.inputPaths.length != 0) {
            // With selectedIndex 1 of 3 images this gives the preview title followed by " 2/3"; a
            // single preview keeps the plain title set in onCreate.
            String title = getString(R.string.preview_title)
                            + " " + (viewModel.selectedIndex+1)
                            + "/" + viewModel.inputPaths.length;
            if (viewModel.inputPaths.length > 1) {
                actionBar.setTitle(title);
            }
            // The decode runs in the background while the buttons below update at once.
            loadBitmapAsync();

            // Next is hidden on the last preview and Prev on the first, so with one preview both
            // are hidden.
            if (viewModel.selectedIndex == viewModel.inputPaths.length-1) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }

            if (viewModel.selectedIndex == 0) {
                prevButton.setVisibility(View.GONE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles non-200 stitch results; each adds one entry to resultList and one to previewList,
     * and the two lists stay in step.
     */
    private void recordPreviewState(Intent data) {
        // Save indices
        int[] indices = data.getIntArrayExtra("image_indices");
        viewModel.resultList.add(indices);
        // Update list of previews
        viewModel.previewList.add(data.getStringExtra("preview_state_path"));
    }

    /**
     * The restart is posted to the main handler, so it runs after the current callback returns and
     * is skipped if the activity is finishing by then. save_preview_states is set so the run sends
     * back a fresh preview state.
     */
    public void savePreviewState(int i) {
        mainHandler.post(new Runnable() {
            int i;
            Runnable withIndex(int i) {
                this.i = i;
                return this;
            }
            @Override
            public void run() {
                if (!isFinishing()) {
                    MapstitchSettings set = viewModel.settings[i];
                    set.save_preview_states = true;
                    StitchLauncher.startStitch(PreviewActivity.this, set, viewModel.outputPaths, false);
                }
            }
        }.withIndex(i));
    }

    /**
     * Packs the varargs into the runnable so a message that arrives while paused still updates the
     * UI after onResume.
     */
    public void postProgress(String... prog) {
        runOnUiOrDefer(new Runnable() {
            String[] prog;
            Runnable withMessages(String[] prog) {
                this.prog = prog;
                return this;
            }
            @Override
            public void run() {
                updateProgress(prog);
            }
        }.withMessages(prog));
    }

    /**
     * Queued runnables live in the ViewModel, so they survive recreation; if pendingList is null a
     * paused update is dropped.
     */
    public void runOnUiOrDefer(Runnable r) {
        if (isResumed) {
            runOnUiThread(r);
        } else if (viewModel.pendingList != null) {
            viewModel.pendingList.add(r);
        }
    }

    public void showSpinner() {
        spinner.setVisibility(View.VISIBLE);
    }



    /**
     * Each call submits a new decode and earlier ones are not cancelled.
     */
    public void loadBitmapAsync() {
        executor.execute(() -> loadPreviewBitmap());
    }

    /**
     * Only applies while the determinate bar is showing. prog[0] must parse as an int and prog[1]
     * is shown as text; for example ["40", "name"] sets the bar to 40. Both values are kept in the
     * ViewModel so onCreate can restore them.
     */
    protected void updateProgress(String... prog) {
        if (progressBar.getVisibility() == View.VISIBLE ) {
            viewModel.progressCount = Integer.parseInt(prog[0]);
            viewModel.savedName = prog[1];
            progressBar.setProgress(viewModel.progressCount);
            progressText.setText(viewModel.savedName);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) return;
        // Results from the stitch service are split by result code; every other request code is
        // taken to be edited settings from the quick settings screen.
        if (requestCode == Constants.STITCH_SERVICE) {
            if (resultCode == 200) {
                handleStitchBroadcast(data);
            } else {
                recordPreviewState(data);
            }
        } else {
            MapstitchSettings set = (MapstitchSettings) data.getSerializableExtra("settings");
            // The edited copy replaces the slot named by its preview_id, and that preview is then
            // stitched again.
            viewModel.settings[set.preview_id] = set;
            savePreviewState(set.preview_id);
        }

    }

    /**
     * Clears keepRunning before calling startStitchTask, then lets normal back handling close the
     * activity.
     */
    @Override
    public void onBackPressed() {
        // Override normal back behavior to stop the running stitch task
        StitcherService.keepRunning = false;
        StitcherService.startStitchTask();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        String[] images = viewModel.inputPaths;
        if (images == null) return;
        int currentIndex = viewModel.selectedIndex;
        int newIndex = currentIndex;
        if (view == nextButton) {
            newIndex++;
        } else if (view == prevButton) {
            newIndex--;
        }
        // For example, with 3 images at index 2, Next gives 3, which is clamped back to 2; the
        // index is unchanged, so nothing is redrawn.
        if (newIndex >= images.length) {
            newIndex = images.length -1; // Keep selection in bounds
        } else if (newIndex <= 0) {
            newIndex = 0; // Keep selection in bounds
        }
        if (images.length > 0 && currentIndex != newIndex) {
            showPreviewAt(images, newIndex);
        }
    }

    /**
     * On a fresh start, launches the first stitch over SELECTED_IMAGES with preview_id -1 and
     * save_preview_states set, and its results come back through onActivityResult. On recreation,
     * the ViewModel still holds the previews, and the indicator is rebuilt from viewModel.state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Move the view below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.preview_root), PreviewActivity::applyTopInset);
        Intent intent = getIntent();

        imageView = findViewById(R.id.preview_image_view);
        progressBar = findViewById(R.id.progress);
        progressText = findViewById(R.id.progress_text);
        spinner = findViewById(R.id.loadingSpinner);

        Toolbar toolbar = findViewById(R.id.preview_toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.preview_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        nextButton = findViewById(R.id.btn_next);
        prevButton = findViewById(R.id.btn_prev);

        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setVisibility(View.GONE);
        prevButton.setVisibility(View.GONE);


        viewModel = new ViewModelProvider(this).get(StitchViewModel2.class);
        if (intent != null && savedInstanceState == null) {
            // Keeps the layout's initial progress text so a restore shows it until the first
            // progress message.
            viewModel.savedName = (String)progressText.getText();
            Bundle b = intent.getExtras();
            if (b != null) {
                viewModel.resultIntent = b.getParcelable("pendingIntent");
                MapstitchSettings pipSettings = new MapstitchSettings(this);
                // Copied into stitchingFromCamera for each preview when the user saves.
                viewModel.hasPending = b.getBoolean("camera_capture", false);
                pipSettings.preview_id = -1;
                pipSettings.save_preview_states = true;
                viewModel.outputPaths = b.getStringArray("SELECTED_IMAGES");
                StitchLauncher.startStitch(this, pipSettings, viewModel.outputPaths, false);
            }
        } else if (savedInstanceState != null) {
            // Rebuild the Preview on savedInstanceState
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
            // 1 means the progress bar and 2 the spinner; onSaveInstanceState sets these.
            if (viewModel.state == 1) {
                progressBar.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                progressText.setText(viewModel.savedName);
                progressBar.setProgress(viewModel.progressCount);
            } else if (viewModel.state == 2) {
                spinner.setVisibility(View.VISIBLE);
            }
            // Restore the preview for the selected index
            showPreviewAt(viewModel.inputPaths, viewModel.selectedIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_preview, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home stops the running stitch and restarts MapstitchActivity; the checks below do not
        // match the home id.
        if(id == android.R.id.home) {
            StitcherService.keepRunning = false;
            StitcherService.startStitchTask();
            MapstitchActivity.restartActivity(PreviewActivity.this);
        }
        if(id == R.id.preview_action_save) {
            // Stitch each of the previews again with its selected settings
            if (viewModel.settings != null) {
                // One final stitch is queued per preview, each with its own settings and the
                // shared output paths and result intent.
                for (MapstitchSettings set : viewModel.settings) {
                    set.save_preview_states = false; // No more previews
                    set.stitchingFromCamera = viewModel.hasPending;
                    StitcherService.enqueue(new StitchTask(set, viewModel.outputPaths, true, viewModel.resultIntent));
                }
                // Enqueue cleanup after all the saves
                StitcherService.enqueue(new TempCleanupTask());
                StitcherService.start(this);
            }
            // While autoDelete is still set the first run is not done, and the activity stays
            // open.
            if (!viewModel.autoDelete) {
                PreviewActivity.this.finish();
            }
        }
        if (id == R.id.action_settings) {
            openQuickSettings();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Defer UI updates while paused
        isResumed = false;
    }

    /**
     * The indicator state goes to the ViewModel rather than the bundle, and onCreate reads it back
     * from there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (progressBar.getVisibility() == View.VISIBLE) {
            viewModel.state = 1;
        } else if (spinner.getVisibility() == View.VISIBLE) {
            viewModel.state = 2;
        } else {
            viewModel.state = -1;
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update progress state and execute anything that pended while in the background
        isResumed = true;
        if (viewModel.pendingList != null) {
            // The count is taken up front and items come off the front in arrival order. Because
            // isResumed is already true and this runs on the main thread, each runnable runs at
            // once, and anything it posts runs directly instead of being queued.
            int n = viewModel.pendingList.size();
            while (n-- > 0) {
                runOnUiThread((Runnable) viewModel.pendingList.remove(0));
            }
        }
    }

}
