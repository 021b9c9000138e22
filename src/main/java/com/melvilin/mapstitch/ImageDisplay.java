/*
 * Hosts image selection. An ImagePickerFragment in list_container asks, through showImage, for an
 * album to be shown, and the album appears in an ImagePickerFragment2. In the two-pane layout that
 * picker is the side-pane fragment, which is retargeted; otherwise a new picker replaces the list
 * on the back stack. When the picker reports chosen images, their paths go back to the calling
 * activity as a RESULT_OK result, and this activity finishes.
 */
package com.melvilin.mapstitch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class ImageDisplay extends AppCompatActivity implements ImagePickerFragment2.OnImagesSelectedListener, ImagePickerFragment.OnShowPhotosListener, OnDialogClickListener {
    private boolean twoPane = false;

    /**
     * Same as HelpActivity's helper: sets the top margin to the system bar inset and passes the
     * insets on unconsumed.
     */
    private static WindowInsetsCompat applyTopInset(View view, WindowInsetsCompat windowInsets) {
        Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams(); mlp.topMargin = systemBars.top;
        view.setLayoutParams(mlp); return windowInsets;}

    @Override
    public void onImagesSelected(String[] images) {
        Intent intent = new Intent();
        Bundle data = new Bundle();
        data.putStringArray(Constants.SELECTED_IMAGES, images);

        intent.putExtras(data);
        // The paths are returned under SELECTED_IMAGES.
        setResult(RESULT_OK, intent);
        // Finishing right after setResult hands the chosen paths back to the activity that started
        // this one.
        finish();
    }

    @Override
    public void onDialogClick(DialogFragment dialog, int which, int rid) {

    }

    @Override
    public void showImage(Intent intent, boolean clear) {
        Bundle args = intent.getExtras();

        showAlbum(args, clear);
    }

    /**
     * In two-pane mode the existing picker is pointed at the album named under SELECTED_ALBUM, and
     * clear is ignored. In single pane, clear set to true does nothing; otherwise a new picker
     * built from args replaces the list on the back stack.
     */
    public void showAlbum(Bundle args, boolean clear) {
        if (twoPane) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
            if ((fragment instanceof ImagePickerFragment2)) {
                ((ImagePickerFragment2) fragment).setAlbum(args.getString(Constants.SELECTED_ALBUM));
            }
        } else if (!clear) {
            Fragment fragment = new ImagePickerFragment2();
            fragment.setArguments(args);

            getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadeout_minplus, R.anim.fadein_plusmin)
                    .replace(R.id.list_container, fragment).addToBackStack(null).commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_display);

        View v = findViewById(R.id.bottom_banner_container);
        ViewCompat.setOnApplyWindowInsetsListener(v, (vv, windowInsets) -> applyTopInset(vv, windowInsets));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setDisplayShowHomeEnabled(true);

        // Two-pane mode follows from the layout having both containers.
        twoPane = ((findViewById(R.id.list_container) != null) && (findViewById(R.id.item_detail_container) != null));

        // Fragments are added only on a fresh start, because the fragment manager restores them
        // after recreation.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            Fragment fragmentSrc = new ImagePickerFragment();
            fragmentSrc.setArguments(extras);
            getSupportFragmentManager().beginTransaction().add(R.id.list_container, fragmentSrc).commit();

            if (twoPane) {
                Fragment fragmentDst = new ImagePickerFragment2();
                fragmentDst.setArguments(extras);
                getSupportFragmentManager().beginTransaction().add(R.id.item_detail_container, fragmentDst).commit();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up restarts MapstitchActivity and consumes the event; other items fall through to the
        // default handling.
        if (id == android.R.id.home) {
            MapstitchActivity.restartActivity(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
