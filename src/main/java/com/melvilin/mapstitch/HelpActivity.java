/*
 * Shows help as a list of topics with a detail view, adapting to the layout. When both
 * list_container and item_detail_container exist, the topic list and a HelpFragment sit side by
 * side and a click updates the detail in place. Otherwise a click replaces the list with a
 * HelpFragment on the back stack. selectedPosition drives the action bar subtitle and survives
 * recreation through the saved state, while showingDetail tracks whether a single-pane detail is
 * on screen so that back and resume can reset or restore the subtitle.
 */
package com.melvilin.mapstitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class HelpActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, OnDialogClickListener {
    private boolean twoPane;
    private int selectedPosition;
    private boolean showingDetail;

    /**
     * Pushes the view down by the system bar's top inset so it is not drawn under the status bar,
     * and returns the insets unconsumed so other views still receive them. The view's layout
     * params must be MarginLayoutParams, or the cast fails.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)view.getLayoutParams(); mlp.topMargin = systemBars.top;
        view.setLayoutParams(mlp); return windowInsets;}

    public HelpActivity(){
        this.twoPane = false;
        this.selectedPosition = 0;
        this.showingDetail = false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!twoPane) {
            Bundle extras = new Bundle();
            // The clicked position travels to the new fragment as an argument under this key.
            extras.putInt("SHOW_HELP_DETAILS", position);
            updateTitle(position);
            showDetailFragment(extras);
            showingDetail = true;
        } else {
            showDetailInPane(position);
        }
    }

    public void showDetailFragment(Bundle extras) {
        Fragment fragment = new HelpFragment();
        fragment.setArguments(extras);

        // Replacing the list and adding the transaction to the back stack lets back return to the
        // list; the four animations cover enter, exit, pop enter and pop exit.
        getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadeout_minplus, R.anim.fadein_plusmin)
                .replace(R.id.list_container, fragment).addToBackStack(null).commit();
    }

    /**
     * Without an action bar it returns before storing the position. Positions 0 and 1 set a
     * subtitle and -1 clears it; any other position is stored but leaves the subtitle unchanged.
     */
    public void updateTitle(int position) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        selectedPosition = position;

        switch (position) {
            case -1:
                actionBar.setSubtitle(null);
                break;
            case 0:
                actionBar.setSubtitle(R.string.activity_mapstitch);
                break;
            case 1:
                actionBar.setSubtitle(R.string.shortcuts);
                break;
        }
    }

    @Override
    public void onDialogClick(DialogFragment dialogFragment, int which, int rid) {
    }

    public void shareApp() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        // Checks that some app can receive the share before adding extras, and shows a toast and
        // stops if none can.
        if (shareIntent.resolveActivity(getPackageManager()) == null) {
            Toast shareToast = Toast.makeText(this, getResources().getString(R.string.no_intent_app), Toast.LENGTH_LONG);
            shareToast.show();
            return;
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.interesting_app));
        // The message ends with a store listing link built from this app's package name.
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_message) + " http://play.google.com/store/apps/details?id=" + getPackageName());

        startActivityForResult(shareIntent, Constants.SHARE_APP);
    }

    public void showDetailInPane(int position) {
        Fragment fragment;
        updateTitle(position);
        fragment = getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
        // Updates the pane only when the detail container holds a HelpFragment; otherwise only the
        // subtitle changes.
        if (fragment instanceof HelpFragment) {
            ((HelpFragment) fragment).showHelpTopic(position);
        }
    }

    @Override
    public void onBackPressed() {
        // Only a single-pane detail needs its subtitle cleared, because there back returns to the
        // list; super then pops the back stack.
        if ((showingDetail) && (!twoPane)) {
            updateTitle(-1);
            showingDetail = false;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_image_display);

        View v = findViewById(R.id.bottom_banner_container);
        ViewCompat.setOnApplyWindowInsetsListener(v, (vv, windowInsets) -> applyTopInset(vv, windowInsets));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Two-pane mode is decided purely by whether the inflated layout has both containers.
        twoPane = ((findViewById(R.id.list_container) != null) && (findViewById(R.id.item_detail_container) != null));

        // Fragments are added only on a fresh start; after recreation the fragment manager
        // restores them itself, and adding them again would stack duplicates.
        if (savedState == null) {
            Bundle extras = getIntent().getExtras();

            Fragment optionsListFragment = new OptionsListFragment();
            optionsListFragment.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.list_container, optionsListFragment).commit();

            if (twoPane) {
                Fragment fragment = new HelpFragment();
                fragment.setArguments(extras);
                getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragment).commit();
            }
        } else {
            // Only the position is restored, so the subtitle and detail pane can be brought back
            // to it in onResume.
            selectedPosition = savedState.getInt("Position");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.options, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            MapstitchActivity.restartActivity(this);
        }

        if (id == R.id.share_app) {
            shareApp();
        }

        // Every item is reported as handled, whether or not it matched one of the ids above.
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("Position", selectedPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // In two-pane mode, resuming re-syncs the detail pane to the saved position; in single
        // pane, only the subtitle is restored, and only when a detail was showing.
        if (twoPane) {
            showDetailInPane(selectedPosition);
        } else if (showingDetail) {
            updateTitle(selectedPosition);
        }
    }
}
