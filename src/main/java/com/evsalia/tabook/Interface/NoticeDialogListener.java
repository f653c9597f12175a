/*
 * Callback for a DialogFragment with one method per button kind, each given the dialog itself.
 */
package com.evsalia.tabook.Interface;

import android.app.DialogFragment;

public interface NoticeDialogListener {
    public void onDialogPositiveClick(DialogFragment dialog);
    public void onDialogNegativeClick(DialogFragment dialog);
    public void onDialogNeutralClick(DialogFragment dialog);
}
