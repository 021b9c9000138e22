/*
 * Shows a two-button confirmation dialog for removing pictures and reports each button press to an
 * OnDialogClickListener. Each report carries Constants.DISCARD_DIALOG_REQUEST_CODE and the button
 * id the dialog passes.
 */
package com.melvilin.mapstitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Confirm the delete task
 **/
public class ConfirmDialogFragment extends DialogFragment {

    public static String TAG = "com.melvilin.mapstitch.f";
    /**
     * Set through setListener, or taken from the host context when it is still null at attach
     * time.
     */
    public OnDialogClickListener listener = null;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A listener set before attachment is kept, and only a null one is filled from the host. A
        // host that does not implement the interface leaves it null.
        try {
            if (listener == null) {
                listener = (OnDialogClickListener) context;
            }
        }
        catch( ClassCastException e) {
            // ignored; the listener can be set with setListener
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // return a Dialog for me to make into a view:
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.pictures_rm_title)
                .setMessage(R.string.pictures_rm_msg)
                .setPositiveButton(R.string.pictures_rm_positive, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Both buttons send the same request code, so the receiver tells them
                        // apart by id, which is the DialogInterface constant for the pressed
                        // button.
                        listener.onDialogClick(ConfirmDialogFragment.this, Constants.DISCARD_DIALOG_REQUEST_CODE, id);
                    }
                })
                .setNegativeButton(R.string.ui_rm_negative, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogClick(ConfirmDialogFragment.this, Constants.DISCARD_DIALOG_REQUEST_CODE, id);
                    }
                });
        // create() only builds the dialog; the fragment shows it.
        return builder.create();
    }

    public void setListener(OnDialogClickListener l) {
        this.listener = l;
    }


}
