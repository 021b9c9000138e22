/*
 * Implemented by a dialog's host to receive button clicks with the dialog's request code.
 */
package com.melvilin.mapstitch;

import androidx.fragment.app.DialogFragment;

public interface OnDialogClickListener {

    void onDialogClick(DialogFragment dialog, int requestCode, int which);

}
