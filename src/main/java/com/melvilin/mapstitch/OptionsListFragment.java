/*
 * Shows a start list with two options, opening favorites and picking images, and forwards item
 * clicks to the host activity. The activity is captured as the click listener on attach and
 * released on detach. The list's adapter and listener are installed once the view exists.
 */
package com.melvilin.mapstitch;

import androidx.fragment.app.ListFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class OptionsListFragment extends ListFragment {

  private AdapterView.OnItemClickListener itemClickListener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // The host must implement the click listener; otherwise attaching fails with a message naming
    // it.
    try {
      itemClickListener = (AdapterView.OnItemClickListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context + " must implement OnItemClickListener");
    }
  }

  @Override
  public View onCreateView(
    LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_main_3, viewGroup, false);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Drops the reference so the fragment holds no detached activity.
    itemClickListener = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    ListView listView = getListView();
    // Row order fixes the positions reported to the listener: 0 opens favorites and 1 picks
    // images.
    listView.setAdapter(new OptionAdapter(getActivity(),
      new String[]{getString(R.string.open_favorites),getString(R.string.pick_images)}));
    listView.setOnItemClickListener(itemClickListener);
  }

  public static class OptionAdapter extends ArrayAdapter {

    private final String[] items;
    private final LayoutInflater inflater;

    public OptionAdapter(Context context, String[] items) {
      super(context, R.layout.simple_list_row_21, items);
      this.items = items;
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      TextView textView;
      // A new row caches its text view in the tag; a recycled row reads it back instead of
      // searching again.
      if (view == null) {
        view = inflater.inflate(R.layout.simple_list_row_21, parent, false);
        textView = (TextView) view.findViewById(R.id.text1);
        view.setTag(textView);
      } else {
        textView = (TextView) view.getTag();
      }
      textView.setText(items[position]);
      return view;
    }
  }
}
