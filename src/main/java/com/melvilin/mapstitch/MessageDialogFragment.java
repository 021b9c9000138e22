/*
 * Shows an alert with a single OK button, whose title and message come from the MESSAGE_TITLE and
 * MESSAGE arguments. On attach it takes the parent fragment as its OnDialogClickListener, or the
 * host context when there is no parent. The OK click goes to that listener with the target request
 * code and the button id.
 */
package com.melvilin.mapstitch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class MessageDialogFragment extends DialogFragment {

    public final static String TAG = "com.melvilin.mapstitch.N";

    /**
     * Set in onAttach, so a host that does not implement the interface fails at attach time rather
     * than on click.
     */
    public OnDialogClickListener listener = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Fragment fragment = getParentFragment();

        // A nested dialog reports to its parent fragment even if the activity also implements the
        // interface.
        try {
            if (fragment != null) {
                this.listener = (OnDialogClickListener) fragment;
            } else {
                this.listener = (OnDialogClickListener) context;
            }
        } catch (ClassCastException exception) {
            throw new ClassCastException((fragment != null ? fragment : context).toString() + " must implement OnDialogClickListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

        // Get the arguments passed to the dialog
        Bundle bundle = this.getArguments();
        String title = null;
        String body = null;

        // Without arguments the dialog shows no title or message.
        if (bundle != null) {
            body = bundle.getString("MESSAGE");
            title = bundle.getString("MESSAGE_TITLE");
        }

        builder.setTitle(title)
                .setMessage(body)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogClick(MessageDialogFragment.this, getTargetRequestCode(), id);
                    }
                });

        // Create the dialog
        return builder.create();
    }
}
