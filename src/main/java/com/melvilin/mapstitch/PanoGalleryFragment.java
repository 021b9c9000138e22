/*
 * Lists the images of one configured album in a RecyclerView, lets the user open, share or delete
 * them, and copies finished output into the shared image collection. Each resume reads the album
 * name from default shared preferences and restarts a CursorLoader for paths containing "/album/";
 * the finished cursor is reversed into the adapter, and the host is told whether to show content
 * or the empty state. A long press starts an action mode around one selected item, whose menu
 * either asks for delete confirmation or copies the first selected file on the executor and opens
 * a share chooser on the UI thread. The host activity must implement PanoGalleryStateListener.
 */
package com.melvilin.mapstitch;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PanoGalleryFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, OnDialogClickListener, View.OnLongClickListener, View.OnClickListener {
    private PanoGalleryStateListener stateListener;
    /**
     * Shared by background MediaStore saves and share-copy preparation; a cached pool adds threads
     * as needed, so a slow save does not hold up a share copy.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final ActionModeCallback actionModeCallback = new ActionModeCallback();
    /**
     * Non-null only while a selection action mode is active: set in onLongClick and reset to null
     * in onDestroyActionMode.
     */
    private ActionMode actionMode = null;
    /**
     * Kept across recreation under the "output_file" key of the saved state.
     */
    private File outputFile;
    private RecyclerView recyclerView;
    private SelectableAdapter adapter;
    /**
     * Null until refreshAlbum reads the preference; while null, addToAlbum and saveToMediaStore
     * return without doing anything.
     */
    private String albumName = null;

    public PanoGalleryFragment() {
    }

    /**
     * Returns silently when notification permission is not granted. The fixed notification id 1
     * means a new post replaces one still showing, and the text is the save text with the album
     * name appended.
     */
    public static void postSaveNotification(Context context, String albumName) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "Bimostitch")
                .setSmallIcon(R.drawable.ic_notification_saved)
                .setContentTitle(context.getString(R.string.notification_save_title))
                .setContentText(context.getResources().getString(R.string.notification_save_text) + albumName);
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1, builder.build());
    }

    /**
     * Copies into the app's "share" directory under the fixed base name "pano_share" plus the
     * source extension, so each share overwrites the previous copy. Returns null on IOException,
     * which startShare treats as nothing to share.
     */
    public static File createShareCopy(String inputPath) {
        File shareDir = FileUtils.getAppDir("share");
        File shareFile = new File(shareDir, "pano_share" + FileUtils.getExtension(inputPath));

        try {
            FileUtils.copyFile(new File(inputPath), shareFile);
            return shareFile;
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Does nothing if the copy failed or the fragment is no longer attached; otherwise offers one
     * image stream, addressed by the URI from FileUtils.getUriForFile, through a chooser.
     */
    private void startShare(File shareFile) {
        if (shareFile == null || getActivity() == null) {
            return;
        }

       new ShareCompat.IntentBuilder(getActivity())
                .setType("image/*")
                .addStream(FileUtils.getUriForFile(getActivity(), shareFile))
               .startChooser();
    }

    /**
     * Creates a pending image row under Pictures/<album>, streams the file into it, then clears
     * the pending flag so the image becomes visible. It does blocking I/O and is run on the
     * executor through saveInBackground.
     */
    public static void saveToMediaStore(Context context, File outputFile, String albumName) {
        if (albumName == null) return;
        String relPath = Environment.DIRECTORY_PICTURES + File.separator + albumName;

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, FileUtils.getFileName(outputFile.getPath()));
        // Only a path ending in "jpg" is labelled image/jpeg; every other ending is labelled
        // image/png.
        if (outputFile.getAbsolutePath().endsWith("jpg")) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        } else {
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        }

        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relPath);
        // The pending flag hides the row from other apps while its bytes are still being written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri entryUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (FileInputStream bitmapStream = new FileInputStream(outputFile);
             OutputStream targetStream = context.getContentResolver().openOutputStream(entryUri)) {
            int bytesRead = 0;
            byte[] buf = new byte[1024];
            // Copies in 1 KiB chunks until read returns -1 at end of file.
            while ((bytesRead = bitmapStream.read(buf)) > 0) {
                targetStream.write(buf, 0, bytesRead);
            }
            bitmapStream.close();
            targetStream.flush();
            targetStream.close();

            // The same ContentValues is reused, so it is cleared first and the update changes only
            // the pending flag.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            context.getContentResolver().update(entryUri, values, null, null);
        } catch (IOException e) {
            // On a write failure the half-filled row is removed rather than left pending.
            context.getContentResolver().delete(entryUri, null, null);
            postSaveNotification(context, albumName);
        }
    }

    @Override
    public void onDialogClick(DialogFragment dialog, int requestCode, int which) {
        // Ignores results from any dialog but the discard confirmation. Positive deletes only the
        // first selected item; both buttons end the action mode, whose destroy callback clears the
        // selection.
        if (requestCode != Constants.DISCARD_DIALOG_REQUEST_CODE) return;
        switch (which) {
            case Dialog.BUTTON_POSITIVE -> {
                int selectedPos = adapter.getFirstSelectedPosition();
                if (selectedPos >= 0)
                    deleteImageAt(selectedPos);
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
            case Dialog.BUTTON_NEGATIVE -> {
                dialog.dismiss();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);


        try {
            // The cast makes a host without the listener fail at attach, with a clear message,
            // instead of at the first callback.
            stateListener = (PanoGalleryStateListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement PanoGalleryStateListener");
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pano_gallery, container, false);
        recyclerView = root.findViewById(R.id.concertRecyclerView);
        recyclerView.setHasFixedSize(true);

        // outputFile is restored before the adapter is built, from the key written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            String restoredName = savedInstanceState.getString("output_file");
            if (restoredName != null) {
                outputFile = new File(restoredName);
            }
        }

        adapter = new PanoAdapter(new SparseBooleanArray());
        LinearLayoutManager layoutManager;
        // A resource boolean chooses a single-column list or a two-column grid; GridLayoutManager
        // extends LinearLayoutManager, so one variable holds either.
        if (getResources().getBoolean(R.bool.gallery_as_list)) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else {
            layoutManager = new GridLayoutManager(getContext(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading the album on each resume lets a changed album preference take effect when the
        // user returns.
        refreshAlbum();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outputFile != null) {
            outState.putString("output_file", outputFile.toString());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Nothing happens without a configured album or storage permission. The local outputFile
     * shadows the field, which stays unchanged.
     */
    public void addToAlbum(String filename) {
        if (albumName == null) {
            return;
        }
        if (MapstitchActivity.hasStoragePermission(getActivity())) {
            File outputFile = new File(filename);
            addToMediaStore(getContext(), outputFile);
        }
    }

    public void saveInBackground(Context context, File file) {
        // The anonymous Runnable takes its arguments through setArgs, which returns itself so it
        // can be chained onto the constructor expression.
        Runnable saveTask = new Runnable() {
            File targetFile;
            Context targetContext;
            Runnable setArgs(Context context, File outputFile) {
                targetFile = outputFile;
                targetContext = context;
                return this;
            }

            @Override
            public void run() {
                // albumName is read when the task runs, not when it is queued, so a refreshAlbum
                // in between changes the target album.
                saveToMediaStore(targetContext, targetFile, albumName);
            }
        }.setArgs(context, file);
        executor.execute(saveTask);

    }

    /**
     * On Q and below, removes the MediaStore rows whose DATA equals the path, and nothing is
     * removed if the fragment is detached; on later versions the file is deleted directly. Both
     * results are ignored.
     */
    public void deleteImageAt(int position) {
        String path = (String) adapter.getItem(position);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            Context ctx = getActivity();
            if (ctx != null) {
                ContentResolver resolver = ctx.getContentResolver();
                String whereArg = MediaStore.MediaColumns.DATA + "=?";
                resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, whereArg, new String[]{path});
            }
        } else {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The position is read before finish and clearSelection, and a tap during selection both
        // ends the mode and opens the tapped photo.
        int position = recyclerView.getChildAdapterPosition(view);
        if (actionMode != null) {
            actionMode.finish();
            adapter.clearSelection();
        }

        String path = (String) adapter.getItem(position);
        // A null item opens nothing.
        if (path != null) {
            stateListener.openPhoto(path);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (actionMode != null) {
            // While a mode is already active the long press is not consumed and the selection is
            // left as it is.
            return false;
        }
        if (getActivity() == null)
            return false;
        // A new action mode always starts with only the pressed item selected.
        // The position is read first: clearSelection invalidates the holders' positions.
        int position = recyclerView.getChildAdapterPosition(view);
        adapter.clearSelection();
        adapter.toggleSelection(position);
        // startSupportActionMode calls onCreateActionMode to inflate the menu; the cast requires
        // an AppCompatActivity host.
        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
        return true;
    }

    /**
     * On API 30 and later the file is copied into MediaStore on the executor; earlier versions ask
     * the media scanner to index it in place, with no completion callback.
     */
    public void addToMediaStore(Context context, File outputFile) {
        if (Build.VERSION.SDK_INT >= 30) {
            saveInBackground(context, outputFile);
        } else {
            MediaScannerConnection.scanFile(context, new String[]{outputFile.getAbsolutePath()},
                    new String[]{"image/jpeg", "image/png"}, null);
        }
    }

    /**
     * Rows are read from last to first; since the loader sorts by DATE_ADDED ascending, the newest
     * image comes first. With 3 rows, i = 0 reads row 2 and i = 2 reads row 0. A row without the
     * DATA column adds nothing.
     */
    public void populateFromCursor(Loader<Cursor> loader, Cursor data) {
        ArrayList<String> newImages = new ArrayList<>();
        int size = data.getCount();
        for (int i = 0; i < size; i++) {
            data.moveToPosition(size - i - 1);
            int index = data.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (index >= 0) {
                String path = data.getString(index);
                newImages.add(path);
            }
        }
        // The empty check runs on the adapter's count after setItems, not on the cursor's row
        // count.
        SelectableAdapter.setItems(newImages, adapter);
        if (adapter.getItemCount() <= 0) {
            // Show the empty state
            stateListener.showEmptyState();

        } else {
            // Show recyclerview
            stateListener.showContent();

        }
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // The LIKE selection matches any path containing "/<album>/", so album "Pano" matches both
        // ".../Pictures/Pano/a.jpg" and ".../Pano/sub/b.jpg".
        return new CursorLoader(getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.MediaColumns.DATA +
                " like ? ",
                new String[]{"%" + "/" + albumName + "/" + "%"}, MediaStore.MediaColumns.DATE_ADDED);

    }

    /**
     * Implemented by the host activity; the fragment calls it to open a tapped photo and to switch
     * between list and empty state after each load.
     */
    public interface PanoGalleryStateListener {
        void showContent();

        void openPhoto(String photoPath);

        void showEmptyState();

    }

    public void initLoader() {
        if (MapstitchActivity.hasStoragePermission(getActivity())) {
            // restartLoader, not initLoader, so a changed albumName produces a fresh query instead
            // of reusing the old cursor. Without storage permission the list keeps its current
            // contents.
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        populateFromCursor(loader, data);
    }

    public void refreshAlbum() {
        // Returns while detached, since the preferences need an activity context.
        if (getActivity() == null) return;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        albumName = sharedPref.getString("outputAlbumPreferences", null);
        initLoader();
    }

    public void showDeleteConfirm() {
        ConfirmDialogFragment newFragment = new ConfirmDialogFragment();
        // The dialog reports its result to onDialogClick through this listener.
        newFragment.setListener(this);
        newFragment.show(getParentFragmentManager(), ConfirmDialogFragment.TAG);
    }


    /**
     * Because onDestroyActionMode resets the field and clears the selection, each finish() path
     * leaves the fragment ready for the next long press.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            PanoGalleryFragment.this.actionMode = null;
            adapter.clearSelection();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            int id = menuItem.getItemId();
            // Delete only opens the confirmation; the mode stays open until the dialog answers.
            if (id == R.id.action_delete) {
                showDeleteConfirm();
            }
            // Share uses only the first selected item, and the mode ends at once while the copy
            // continues in the background.
            if (id == R.id.action_share) {
                if (adapter.getSelectedCount() > 0) {
                    new FileActionTask(adapter.getSelectedItems()[0], R.id.action_share).execute();
                }
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
            return true;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_gallery_action, menu);
            return true;
        }
    }

    /**
     * Copies the file off the main thread, then hands the result to performAction on the UI
     * thread; only the share action has any effect.
     */
    private class FileActionTask {
        private final String path;
        private final int action;

        public FileActionTask(String path, int action) {
            this.path = path;
            this.action = action;
        }

        private void prepareShareFile() {
            File shareFile = createShareCopy(path);

            // If getActivity() returns null by the time the copy finishes, the result is dropped.
            if (getActivity() == null) return;

            // The copy may be null on failure, and startShare ignores it then.
            getActivity().runOnUiThread(() -> this.onPrepared(shareFile));
        }

        public void execute() {
            executor.execute(this::prepareShareFile);
        }

        protected void performAction(File file) {
            if (action == R.id.action_share) {
                startShare(file);
            }
        }

        private void onPrepared(File file) {
            performAction(file);
        }
    }

    public class PanoAdapter extends SelectableAdapter {

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            CheckBox checkBox;
            ImageView thumbnailView;
            TextView positionText;
            TextView infoText;

            public ItemViewHolder(View view) {
                super(view);


                this.thumbnailView = (ImageView) view.findViewById(R.id.thumbnailView);
                this.positionText = (TextView) view.findViewById(R.id.position);
                this.checkBox = (CheckBox) view.findViewById(R.id.selector);
                this.infoText = (TextView) view.findViewById(R.id.infoText);
            }
        }

        public PanoAdapter(SparseBooleanArray selectedItems) {
            super(selectedItems);
        }

        @Override
        public PanoAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pano_item, parent, false);
            // Every item view reports clicks and long clicks to the fragment, which maps the view
            // back to a position.
            view.setOnClickListener(PanoGalleryFragment.this);
            view.setOnLongClickListener(PanoGalleryFragment.this);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder myHolder = (ItemViewHolder) holder;
            String path = (String) getItem(position);
            if (path == null) {
                return;
            }
            // The checkbox is shown only for selected items; unselected ones hide it as INVISIBLE,
            // so the layout keeps its space.
            if (isSelected(position)) {
                myHolder.checkBox.setVisibility(View.VISIBLE);
                myHolder.thumbnailView.setSelected(true);
                myHolder.checkBox.setChecked(true);
            } else {
                myHolder.thumbnailView.setSelected(false);
                myHolder.checkBox.setChecked(false);
                myHolder.checkBox.setVisibility(View.INVISIBLE);
            }
            // The label is getItemCount() minus the position, so with 5 items the first row shows 5 and the
            // last shows 1.
            myHolder.positionText.setText(getString(R.string.pano_number, getItemCount() - position));

            Context ctx = getContext();
            // Without getContext() the info text and thumbnail are not set, but the selection state and
            // label already are.
            if (ctx == null) {
                return;
            }
            myHolder.infoText.setText(FileUtils.getModifiedDate(path, ctx));

            // Glide loads the file path asynchronously into the thumbnail, replacing any earlier
            // request for this recycled view.
            Glide.with(ctx)
                    .load(path)
                    .apply(requestOptions)
                    .into(myHolder.thumbnailView);
        }
    }
}
