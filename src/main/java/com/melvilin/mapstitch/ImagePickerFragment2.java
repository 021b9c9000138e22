/*
 * Shows the images of one media album in a two-column grid and lets the user pick several for
 * stitching. Once storage permission is held, a cursor loader queries the media store for image
 * paths in the selected bucket and feeds them into the grid adapter. Tapping a cell starts a
 * support action mode and toggles that cell's selection. The mode's title tracks the count, and
 * ending the mode clears the selection. Confirming passes the chosen paths to the host activity
 * only when at least two are selected; otherwise a message dialog explains the minimum.
 */
package com.melvilin.mapstitch;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import androidx.loader.content.Loader;
import androidx.loader.content.CursorLoader;

public class ImagePickerFragment2
  extends Fragment implements LoaderManager.LoaderCallbacks, OnDialogClickListener, View.OnClickListener {

  /**
   * Non-null only while selection mode is active; reset to null in onDestroyActionMode so the next
   * tap starts a new mode.
   */
  private ActionMode actionMode = null;
  private final ActionMode.Callback actionModeCallback = new ActionModeCallback();
  private String albumId;
  private ImagePickerFragment2.ImageGridAdapter gridAdapter;
  private RecyclerView gridView;
  /**
   * Host activity, set in onAttach, which receives the confirmed paths.
   */
  private OnImagesSelectedListener callback;

  @Override
  public void onDialogClick(androidx.fragment.app.DialogFragment dialog, int buttonId, int radioId) {
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement the listener, so a wrong host fails at attach time rather than at
    // the first confirmation.
    try {
      callback = (OnImagesSelectedListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnImagesSelectedListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_pick_3, container, false);
    Bundle bundle = getArguments();
    albumId = bundle != null ? bundle.getString("SELECTED_ALBUM") : null;
    gridView = (RecyclerView) view.findViewById(R.id.grid_view);
    gridView.setHasFixedSize(true);
    SparseBooleanArray sba = new SparseBooleanArray();
    gridAdapter = new ImagePickerFragment2.ImageGridAdapter(sba);
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
    gridView.setLayoutManager(gridLayoutManager);
    gridView.setAdapter(gridAdapter);

    // Without permission no loader is started and the grid stays empty.
    if (MapstitchActivity.hasStoragePermission(getActivity())) {
      // start loading the images of the selected album
      LoaderManager.getInstance(this).initLoader(0, null, this);
    }
    return view;
  }

  public void onCursorLoaded(Loader loader, Cursor cursor) {
    SelectableImageAdapter.loadImagePaths(cursor, gridAdapter);
  }

  public void setAlbum(String albumId) {
    this.albumId = albumId;

    // Ends selection mode, and with it the selection, because the selected positions belong to the
    // previous album's rows.
    if (actionMode != null) {
      actionMode.finish();
    }

    // Restarts only a loader that already exists; if none exists, nothing is queried here and the
    // stored albumId is used whenever the loader is first created.
    if ((MapstitchActivity.hasStoragePermission(getActivity())) && LoaderManager.getInstance(this).getLoader(0) != null) {
      LoaderManager.getInstance(this).restartLoader(0, null, this);
    }
  }

  public void showMessage(String message) {
    MessageDialogFragment dialog = new MessageDialogFragment();
    Bundle args = new Bundle();
    args.putString("MESSAGE", message);
    args.putString("MESSAGE_TITLE", getActivity().getResources().getString(R.string.alert));
    dialog.setArguments(args);
    dialog.show(getParentFragmentManager(), MessageDialogFragment.TAG);
  }

  @Override
  public void onLoaderReset(Loader loader) {
    // A null cursor empties the grid, and selection mode ends since its positions no longer match
    // any data.
    SelectableImageAdapter.loadImagePaths(null, gridAdapter);
    if (actionMode != null) {
      actionMode.finish();
    }
  }

  public void confirmSelection() {
    // Paths are read first because finishing the mode runs onDestroyActionMode, which clears the
    // selection.
    String[] selectedItems = gridAdapter.getSelectedPaths();
    if (selectedItems != null) {
      finishActionMode();
      // Stitching needs at least two images: two paths reach the listener, while a single path
      // shows the minimum message instead.
      if (selectedItems.length > 1) {
        callback.onImagesSelected(selectedItems);
      } else {
        showMessage(getActivity().getResources().getString(R.string.two_pano_minimum_string));
      }
    }
  }

  /**
   * Returns true if a mode was active and has now been finished, false if none was running.
   */
  public boolean finishActionMode() {
    if (actionMode != null) {
      actionMode.finish();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Sets the title to the selection count, for example 3 followed by the selected string, and ends
   * the mode once the count drops to zero; does nothing without a mode or when the grid is empty.
   */
  public void updateActionModeTitle() {
    if (actionMode == null) return;
    int totalItems = 0, selectionSize = 0;
    if (gridAdapter != null) {
      totalItems = gridAdapter.getItemCount();
      selectionSize = gridAdapter.getSelectedCount();
    }
    if (totalItems <= 0) return;
    if (selectionSize > 0) {
      actionMode.setTitle(selectionSize + " " +
        getActivity().getResources().getString(R.string.selected));
    } else {
      actionMode.finish();
    }
  }

  @Override
  public void onClick(View v) {
    // Adapter position of the tapped cell, since every cell uses this fragment as its click
    // listener.
    final int idx = gridView.getChildAdapterPosition(v);
    // The first tap starts selection mode; later taps reuse it.
    if (actionMode == null) {
      actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
    }
    gridAdapter.toggleSelection(idx);
    updateActionModeTitle();
  }

  @Override
  public Loader onCreateLoader(int id, Bundle args) {
    String[] projection = {MediaStore.Images.Media.DATA};
    // The single placeholder is filled with albumId, so only that album's images are returned.
    String select = MediaStore.Images.Media.BUCKET_ID + " like ? ";
    Loader loader = new CursorLoader(
      getActivity(),
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,     // Only the external store, please.
      projection,           // Return the DATA column
      select,                 // where the bucket matches the selected album.
      new String[]{"" + albumId}, // value to use to replace the wildcard in query (...)
      MediaStore.Images.Media.DATE_ADDED // the order
    );
    return loader;
  }

  @Override
  public void onLoadFinished(Loader loader, Object data) {
    // The data is the cursor built from the query in onCreateLoader.
    onCursorLoaded(loader, (Cursor) data);
  }

  public interface OnImagesSelectedListener {
    void onImagesSelected(String[] path);
  }

  public class ImageGridAdapter extends SelectableImageAdapter {
    public ImageGridAdapter(SparseBooleanArray sparseBooleanArray) {
      super(sparseBooleanArray);
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater
        .from(ImagePickerFragment2.this.getActivity())
        .inflate(R.layout.image_item_2, parent, false);
      // Cells share the fragment as click listener, which resolves each cell's position in
      // onClick.
      view.setOnClickListener(ImagePickerFragment2.this);
      return new ImagePickerFragment2.ImageGridAdapter.ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
      // Selection shows three ways: the image's selected state, the checkbox's visibility and its
      // checked state; INVISIBLE keeps the checkbox's layout space.
      boolean selected = isSelected(position);
      imageViewHolder.imageView.setSelected(selected);
      if (selected) {
        imageViewHolder.checkBox.setVisibility(View.VISIBLE);
      } else {
        imageViewHolder.checkBox.setVisibility(View.INVISIBLE);
      }
      imageViewHolder.checkBox.setChecked(selected);

      // Loads the path stored at this position into the cell's image view with the shared request
      // options.
      Glide
        .with(ImagePickerFragment2.this.getContext())
        .load((String) gridAdapter.getItem(position))
        .apply(requestOptions)
        .into(imageViewHolder.imageView);
    }

    /**
     * Caches the image and checkbox views so binding does not search the layout again.
     */
    public class ImageViewHolder extends RecyclerView.ViewHolder {
      public ImageView imageView;
      public CheckBox checkBox;

      public ImageViewHolder(View itemView) {
        super(itemView);
        imageView = (ImageView) itemView.findViewById(R.id.iv_photo);
        checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
      }
    }
  }

  /**
   * Drives the selection action bar: its menu, the title refresh, item clicks and cleanup.
   */
  public class ActionModeCallback implements ActionMode.Callback {
    // inflates the selection menu
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
      MenuInflater inflater = mode.getMenuInflater();
      inflater.inflate(R.menu.action_modes, menu);
      return true;
    }

    // refreshes the selection count title
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      updateActionModeTitle();
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      final int itemId = item.getItemId();
      // Select all refreshes the title with the new count; delete only ends the mode, which clears
      // the selection; confirm hands the selection on.
      if (itemId == R.id.select_all) {
        gridAdapter.selectAll();
        updateActionModeTitle();
      }
      if (itemId == R.id.delete) {
        mode.finish();
      }
      if (itemId == R.id.confirm) {
        confirmSelection();
      }
      // Every item click is reported as handled.
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Reset so the next cell tap starts a new mode.
      actionMode = null;
      gridAdapter.clearSelection();
    }
  }

}
