/*
 * Base RecyclerView adapter that keeps a list of items and a set of selected positions. Selection
 * is keyed by adapter position in a sparse boolean array, so replacing the items also clears it,
 * and toggles refresh only the changed row.
 */
package com.melvilin.mapstitch;

import android.util.SparseBooleanArray;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

abstract class SelectableAdapter extends RecyclerView.Adapter {

  private final SparseBooleanArray selectedKeys;
  public ArrayList items;
  /**
   * Glide options for subclasses to apply when loading images.
   */
  RequestOptions requestOptions;

  public SelectableAdapter(SparseBooleanArray selectedKeys) {
    this.selectedKeys = selectedKeys;
    requestOptions = new RequestOptions();
    requestOptions.diskCacheStrategy(DiskCacheStrategy.RESOURCE);
    requestOptions.skipMemoryCache(false);
  }

  public static void setItems(ArrayList rIds, SelectableAdapter adapter) {
    adapter.clearItems();
    adapter.items = rIds;
    adapter.notifyDataSetChanged();
  }

  public void clearSelection() {
    selectedKeys.clear();
    notifyDataSetChanged();
  }

  public Object getItem(int pos) {
    if (items != null) {
      return items.get(pos);
    } else {
      return null;
    }
  }

  /**
   * Returns null, not an empty array, when nothing is selected. Keys come back in ascending order,
   * so selections at positions 4 and 1 yield the items at 1 then 4.
   */
  public String[] getSelectedItems() {
    int size = selectedKeys.size();
    if (size > 0) {
      String[] list = new String[size];
      for (int i = 0; i < size; i++)
        list[i] = (String) getItem(selectedKeys.keyAt(i));
      return list;
    }
    return null;
  }

  public int getSelectedCount() {
    return selectedKeys.size();
  }

  public boolean isSelected(int position) {
    return selectedKeys.get(position, false);
  }

  public int getFirstSelectedPosition() {
    if (selectedKeys.size() > 0) {
      return selectedKeys.keyAt(0);
    }
    return -1;
  }

  public void toggleSelection(int position) {
    // Deselection removes the key instead of storing false, so size() counts only selected
    // positions.
    if (selectedKeys.get(position, false)) {
      selectedKeys.delete(position);
    } else {
      selectedKeys.put(position, true);
    }
    notifyItemChanged(position);
  }

  @Override
  public int getItemCount() {
    if (items != null) {
      return items.size();
    } else {
      return 0;
    }
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  public void clearItems() {
    if (items != null) {
      items.clear();
      selectedKeys.clear();
    }
  }
}
