/*
 * Base RecyclerView adapter that holds image data from a MediaStore cursor plus a position-keyed
 * selection. loadImagePaths fills it with one path per image, and loadBuckets fills it with one
 * entry per folder. Both first clear the data and selection, then set itemCount and notify the
 * view. Subclasses supply the selection array and build the rows from the public lists. The
 * selection methods toggle positions and turn them back into paths through getItem.
 */
package com.melvilin.mapstitch;

import android.database.Cursor;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A collection of selectable images,
 * and the selection state.
 * Call one of the load methods with a cursor to populate the adapter.
 */
abstract class SelectableImageAdapter extends RecyclerView.Adapter {

    // data
    public HashMap bucketCounts;
    /**
     * bucketIds holds the _ID of each bucket's first image, bucketKeys holds the bucket ids in
     * first-seen order, and bucketCounts maps a bucket id to its image count.
     */
    public ArrayList bucketIds;
    public ArrayList bucketNames;
    public ArrayList imagePaths;
    public ArrayList bucketKeys;
    // selection
    private final SparseBooleanArray selected;
    /**
     * Returned by getItemCount. Only the two load methods set it; clearData leaves it unchanged.
     */
    private int itemCount = 0;
    // image rendering
    RequestOptions requestOptions;

    /**
     * The selection array comes from the subclass and is cleared together with the data in
     * clearData.
     */
    public SelectableImageAdapter (@NonNull SparseBooleanArray checked) {
        super();
        selected = checked;
        bucketNames = new ArrayList<String>();
        bucketIds = new ArrayList<String>();
        bucketCounts = new HashMap();
        imagePaths = new ArrayList<String>();
        bucketKeys = new ArrayList<String>();
        requestOptions = new RequestOptions();
        requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        requestOptions.skipMemoryCache(false);

    }

    /**
     * Reads rows from last to first. For 3 rows, imagePaths[0] is row 2 and imagePaths[2] is row
     * 0. itemCount is the row count, and a null cursor gives 0 items.
     */
    public static void loadImagePaths(final Cursor taggedFiles, SelectableImageAdapter adapter) {
        if (taggedFiles == null) {
            adapter.itemCount = 0;
        }
        else {
            adapter.itemCount = taggedFiles.getCount();
        }
        // The selection is cleared as well, since old positions would now point at other images.
        adapter.clearData();

        if (taggedFiles != null && adapter.itemCount > 0) {
            int rwPosition;

            // read the rows in reverse order
            for (int i=0; i < adapter.itemCount; i++) {
                rwPosition = adapter.itemCount - i - 1;
                taggedFiles.moveToPosition(rwPosition);
                int pathIndex = taggedFiles.getColumnIndex(MediaStore.Images.Media.DATA);
                if (pathIndex < 0) { continue; }
                String path = taggedFiles.getString(pathIndex);
                adapter.imagePaths.add(path);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Groups rows by bucket id in cursor order. Example: rows with bucket ids A, B, A give
     * bucketKeys [A, B] and bucketCounts {A: 2, B: 1}, plus the path and _ID of the first row of
     * each bucket. itemCount is then 2.
     */
    public static void loadBuckets(final Cursor taggedFiles, SelectableImageAdapter adapter) {
        // get bucket meta for gallery thumbnail.

        int targetSize;

        if (taggedFiles == null) {
            targetSize = 0;
        }
        else {
            targetSize = taggedFiles.getCount();
        }

        adapter.clearData(); // clear old data and selection

        for (int i=0; i < targetSize; i++) {

            taggedFiles.moveToPosition(i);
            int bktNameIndex = taggedFiles.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int bktIdIndex = taggedFiles.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
            // Without a bucket id column no row can be grouped, so every row is skipped.
            if (bktIdIndex < 0) { continue; }

            String bktId = taggedFiles.getString(bktIdIndex);

            // new bucket starts here... add an entry:
            if (! adapter.bucketCounts.containsKey(bktId)) {
                adapter.bucketNames.add(taggedFiles.getString(bktNameIndex));

                int fileIdIndex = taggedFiles.getColumnIndex(MediaStore.Images.Media._ID);
                if (fileIdIndex >= 0) {
                    adapter.bucketIds.add(taggedFiles.getString(fileIdIndex));
                }
                int pathIndex = taggedFiles.getColumnIndex(MediaStore.Images.Media.DATA);
                if (pathIndex >= 0) {
                    String path = taggedFiles.getString(pathIndex);
                    adapter.imagePaths.add(path);
                }
                adapter.bucketCounts.put(bktId, 1);
                adapter.bucketKeys.add(bktId);  // maintain the order
            }
            else {
                // existing bucket
                int tally = (int) adapter.bucketCounts.get(bktId);
                tally++;
                adapter.bucketCounts.put(bktId, tally);
            }
        }
        // The item count comes from imagePaths, which holds one entry per bucket.
        adapter.itemCount = adapter.imagePaths.size();
        adapter.notifyDataSetChanged();
    }

    // navigating the adapter
    public void clearSelection() {
        selected.clear();
        notifyDataSetChanged();
    }
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    /**
     * Positions come out in ascending order, because SparseBooleanArray keeps its keys sorted.
     * Returns null, not an empty array, when nothing is selected.
     */
    public String[] getSelectedPaths() {
        int numSelected = selected.size();
        if (numSelected > 0) {
            String[] data = new String[numSelected];
            for (int i = 0; i < numSelected; i++) {
                int pos = selected.keyAt(i);
                data[i] = (String) getItem(pos);
            }
            return data;
        }
        else {
            return null;
        }
    }

    public int getSelectedCount() {
        return selected.size();
    }
    public void selectAll() {
        // Marks every position from getItemCount() - 1 down to 0, then redraws all rows.
        for (int k = getItemCount() - 1; k >= 0; --k) {
            selected.put(k, true);
        }
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return selected.get(position, false);
    }

    public void toggleSelection(int position) {
        // Deleting a key rather than storing false keeps selected.size() equal to the number of
        // selected rows. getSelectedCount and getSelectedPaths rely on that.
        if (selected.get(position, false)) {
            selected.delete(position);
        }
        else {
            selected.put(position, true);
        }
        notifyItemChanged(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public int getItemCount() {
        return itemCount;
    }

    /**
     * Does not notify the RecyclerView; the load methods call notifyDataSetChanged after
     * refilling.
     */
    public void clearData() {
        bucketNames.clear();
        bucketIds.clear();
        bucketCounts.clear();
        imagePaths.clear();
        bucketKeys.clear();
        selected.clear();
    }
}
