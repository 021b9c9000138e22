/*
 * Lists the device's image folders as rows, each with a name, an image count and a thumbnail of
 * its first image. A CursorLoader queries MediaStore, but only when storage permission is held.
 * When the cursor arrives, SelectableImageAdapter.loadBuckets groups the rows by bucket, and the
 * first bucket opens at once. Clicking a row opens that bucket instead. Opening marks the row as
 * the only selected one and passes an ImageDisplay intent to the host. The host must implement
 * OnShowPhotosListener.
 */
package com.melvilin.mapstitch;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

/**
 * Display the image folders (buckets) with a thumbnail,
 * and open the selected album
 */
public class ImagePickerFragment extends Fragment implements
        LoaderManager.LoaderCallbacks,
        View.OnClickListener {

    private RecyclerView recyclerView;
    private SelectableImageAdapter adapter;
    /**
     * The host activity, cast in onAttach and cleared in onDetach.
     */
    private OnShowPhotosListener photoListener;

    /**
     * One row per bucket: name, photo count, a check mark on the selected row, and a Glide
     * thumbnail of the bucket's first image.
     */
    public class ThumbnailAdapter extends SelectableImageAdapter {

        public ThumbnailAdapter(@NonNull SparseBooleanArray checked) {
            super(checked);
        }

        @NonNull
        @Override
        public ThumbnailHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View imgView = inflater.inflate(R.layout.folder_item, parent, false);
            // Every row reports its clicks to the fragment, which finds the row position in
            // onClick.
            imgView.setOnClickListener(ImagePickerFragment.this);
            return new ThumbnailHolder(imgView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

            ThumbnailHolder thumbnailView = (ThumbnailHolder) holder;
            // position indexes bucketNames, bucketKeys and imagePaths together, because
            // loadBuckets appends to all three in the same order for each new bucket.
            String imageTitle = (String) bucketNames.get(position);

            if (imageTitle != null) {
                if (isSelected(position)) {
                    thumbnailView.checkView.setVisibility(View.VISIBLE);
                }
                else {
                    thumbnailView.checkView.setVisibility(View.INVISIBLE);
                }
                thumbnailView.titleView.setText(imageTitle);

                // bucketCounts is keyed by bucket id rather than by position, so the key comes
                // from bucketKeys first.
                int numPhotos = (int) bucketCounts.get(bucketKeys.get(position));
                String photoCount = String.valueOf(numPhotos);
                thumbnailView.countView.setText(photoCount);

                String urlToRead = (String) imagePaths.get(position);
                Glide.with(getContext())
                        .load(urlToRead)
                        .apply(requestOptions)
                        .into(thumbnailView.thumbnailView);
            }
        }

        public class ThumbnailHolder extends RecyclerView.ViewHolder {

            public ImageView thumbnailView;
            public TextView countView;
            public TextView titleView;
            public ImageView checkView;

            public ThumbnailHolder(View folderView) {
                super(folderView);
                thumbnailView = folderView.findViewById(R.id.folder_thumb);
                titleView = folderView.findViewById(R.id.folder_title);
                countView = folderView.findViewById(R.id.folder_count);
                checkView = folderView.findViewById(R.id.folder_checked);
            }
        }
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement OnShowPhotosListener fails here, at attach time,
            // rather than on the first selection.
            photoListener = (OnShowPhotosListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnShowPhotosListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folder_picker_fragment, container, false);

        recyclerView = view.findViewById(R.id.folder_grid);
        recyclerView.setHasFixedSize(true);

        SparseBooleanArray checked = new SparseBooleanArray();
        adapter = new ThumbnailAdapter(checked);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Without storage permission no loader starts and the list stays empty.
        if (MapstitchActivity.hasStoragePermission(getActivity()) ) {
            LoaderManager.getInstance(this).initLoader(0, null, this);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        photoListener = null;
    }

    public void onCursorLoaded(Loader imgLoader, Cursor taggedFiles) {
        // The buckets replace any earlier data and clear the selection before bucket 0 opens with
        // rePosition true. A user click passes false instead.
        adapter.loadBuckets(taggedFiles, adapter);
        openImage(0, true); // select first photo
    }

    public void openImage(int imgIndex, boolean rePosition) {
        // open an image and ask for repositioning
        if (adapter.getItemCount() > 0) {
            Intent showSelectedAlbum = new Intent(getActivity(), ImageDisplay.class);
            // The SELECTED_ALBUM extra carries the bucket id from bucketKeys, not the display
            // name.
            String bktName = (String) adapter.bucketKeys.get(imgIndex);
            showSelectedAlbum.putExtra("SELECTED_ALBUM", bktName);
            // Clearing before the toggle leaves exactly one selected row, so the toggle always
            // selects.
            adapter.clearSelection();
            adapter.toggleSelection(imgIndex);
            photoListener.showImage(showSelectedAlbum, rePosition);
        }

    }

    @Override
    public void onLoaderReset(Loader imgLoader) {
        // The old cursor is about to close, so the adapter drops its data; a null cursor gives
        // zero items.
        adapter.loadBuckets(null, adapter);
    }


    @Override
    public void onClick(View v) {
        int imgIndex = recyclerView.getChildAdapterPosition(v);
        openImage(imgIndex, false);
    }

    @NonNull
    @Override
    public Loader onCreateLoader(int id, @Nullable Bundle args) {
        String[] projection;
        projection = new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATA
        };
        // Rows come in ascending DATE_ADDED order, so each bucket's first row, which supplies its
        // thumbnail, is its oldest image.
        return new CursorLoader(getActivity(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_ADDED
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader imgLoader, Object o) {
        // The raw LoaderCallbacks pass the data as Object; the CursorLoader from onCreateLoader
        // makes it a Cursor.
        Cursor chosenFiles = (Cursor)o;
        onCursorLoaded(imgLoader, chosenFiles);
    }


    public interface OnShowPhotosListener {
        void showImage(Intent showSelectedAlbum, boolean asDialog);
    }
}
