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

import loading.DataLoader;
import loading.MediaCursorLoader;

/**
 * Grid of one album's images, picked through an action mode; confirmed paths go to the host's
 * OnImagesSelectedListener.
 */
public class ImagePickerFragment2
  extends Fragment implements LoaderManager.LoaderCallbacks, OnDialogClickListener, View.OnClickListener {

  private ActionMode actionMode = null;
  private final ActionMode.Callback actionModeCallback = new ActionModeCallback();
  private String albumId;
  private ImagePickerFragment2.ImageGridAdapter gridAdapter;
  private RecyclerView gridView;
  private OnImagesSelectedListener callback;

  @Override
  public void onDialogClick(androidx.fragment.app.e_2 dialog, int buttonId, int radioId) {
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    try {
      // The host must implement OnImagesSelectedListener; otherwise attaching fails with a
      // ClassCastException.
      callback = (OnImagesSelectedListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnImagesSelectedListener");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_pick_3, container, false);
    Bundle bundle = I();
    albumId = bundle != null ? bundle.getString("SELECTED_ALBUM") : null;
    gridView = (RecyclerView) view.findViewById(R.id.grid_view);
    gridView.setHasFixedSize(true);
    // Each new view starts with an empty selection.
    SparseBooleanArray sba = new SparseBooleanArray();
    gridAdapter = new ImagePickerFragment2.ImageGridAdapter(sba);
    // Two columns per row.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(E(), 2);
    gridView.setLayoutManager(gridLayoutManager);
    gridView.setAdapter(gridAdapter);

    // Without storage permission no loading starts and the grid stays empty.
    if (MapstitchActivity.hasStoragePermission(E())) {
      // start loading the images of the selected album
      LoaderManager.b(this).d(0, null, this);
    }
    return view;
  }

  public void onCursorLoaded(DataLoader loader, Cursor cursor) {
    SelectableImageAdapter.loadImagePaths(cursor, gridAdapter);
  }

  public void setAlbum(String albumId) {
    // Set first, because onCreateLoader reads albumId to build its query.
    this.albumId = albumId;

    if (actionMode != null) {
      actionMode.c();
    }

    if ((MapstitchActivity.hasStoragePermission(E())) && LoaderManager.b(this).c(0) != null) {
      LoaderManager.b(this).f(0, null, this);
    }
  }

  public void showMessage(String message) {
    MessageDialogFragment dialog = new MessageDialogFragment();
    Bundle args = new Bundle();
    args.putString("MESSAGE", message);
    args.putString("MESSAGE_TITLE", E().getResources().getString(R.string.alert));
    dialog.U1(args);
    dialog.r2(b0(), MessageDialogFragment.TAG);
  }

  @Override
  public void onLoaderReset(DataLoader loader) {
    SelectableImageAdapter.loadImagePaths(null, gridAdapter);
    if (actionMode != null) {
      actionMode.c();
    }
  }

  /**
   * At least two images are needed; one selection shows the minimum-count message, and no
   * selection does nothing.
   */
  public void confirmSelection() {
    String[] selectedItems = gridAdapter.getSelectedItems();
    if (selectedItems != null) {
      finishActionMode();
      if (selectedItems.length > 1) {
        callback.onImagesSelected(selectedItems);
      } else {
        showMessage(E().getResources().getString(R.string.two_pano_minimum_string));
      }
    }
  }

  public boolean finishActionMode() {
    if (actionMode != null) {
      actionMode.c();
      return true;
    } else {
      return false;
    }
  }

  public void updateActionModeTitle() {
    if (actionMode == null) return;
    int totalItems = 0, selectionSize = 0;
    if (gridAdapter != null) {
      totalItems = gridAdapter.f();
      selectionSize = gridAdapter.getSelectedCount();
    }
    // With an empty grid the title is left unchanged.
    if (totalItems <= 0) return;
    if (selectionSize > 0) {
      actionMode.r(selectionSize + " " +
        E().getResources().getString(R.string.selected));
    } else {
      actionMode.c();
    }
  }

  @Override
  public void onClick(View v) {
    final int idx = gridView.j0(v);
    // actionMode is created only when none is active; later taps just toggle selection.
    if (actionMode == null) {
      actionMode = ((AppCompatActivity) E()).K0(actionModeCallback);
    }
    gridAdapter.toggleSelection(idx);
    updateActionModeTitle();
  }

  @Override
  public DataLoader onCreateLoader(int id, Bundle args) {
    String[] projection = {MediaStore.Images.Media.DATA};
    String select = MediaStore.Images.Media.BUCKET_ID + " like ? ";
    // A null albumId becomes the literal string "null" through the concatenation; rows are ordered
    // by DATE_ADDED.
    DataLoader loader = new MediaCursorLoader(
      E(),
      MediaStore.Images.Media.EXTERNAL_CONTENT_URI,     // Only the external store, please.
      projection,           // Return the DATA column
      select,                 // where the bucket matches the selected album.
      new String[]{"" + albumId}, // value to use to replace the wildcard in query (...)
      MediaStore.Images.Media.DATE_ADDED // the order
    );
    return loader;
  }

  @Override
  public void onLoadFinished(DataLoader loader, Object data) {
    // This loader's data is a Cursor.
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
    public ImageViewHolder q(ViewGroup parent, int viewType) {
      View view = LayoutInflater
        .from(ImagePickerFragment2.this.E())
        .inflate(R.layout.image_item_2, parent, false);
      // Every cell shares the fragment as click listener, so selection and the action mode are
      // handled in one place.
      view.setOnClickListener(ImagePickerFragment2.this);
      return new ImagePickerFragment2.ImageGridAdapter.ImageViewHolder(view);
    }

    @Override
    public void o(RecyclerView.ViewHolder holder, int position) {
      ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
      boolean selected = isSelected(position);
      imageViewHolder.imageView.setSelected(selected);
      if (selected) {
        imageViewHolder.checkBox.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE keeps the checkbox's space, so cells do not shift when selection changes.
        imageViewHolder.checkBox.setVisibility(View.INVISIBLE);
      }
      imageViewHolder.checkBox.setChecked(selected);

      // Thumbnails load with the adapter's shared requestOptions.
      Glide
        .t(ImagePickerFragment2.this.L())
        .s((String) gridAdapter.getItem(position))
        .b(requestOptions)
        .q0(imageViewHolder.imageView);
    }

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

  public class ActionModeCallback implements ActionMode.Callback {
    // inflates the selection menu
    @Override
    public boolean d(ActionMode mode, Menu menu) {
      MenuInflater inflater = mode.f();
      inflater.inflate(R.menu.action_modes, menu);
      return true;
    }

    // refreshes the selection count title
    @Override
    public boolean a(ActionMode mode, Menu menu) {
      updateActionModeTitle();
      return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
      final int itemId = item.getItemId();
      if (itemId == R.id.select_all) {
        gridAdapter.selectAll();
        updateActionModeTitle();
      }
      if (itemId == R.id.delete) {
        mode.c();
      }
      if (itemId == R.id.confirm) {
        confirmSelection();
      }
      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
      // Every exit from the action mode, including the delete item, drops the selection and lets
      // the next tap open a new one.
      actionMode = null;
      gridAdapter.clearSelection();
    }
  }

}
