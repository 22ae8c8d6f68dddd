/*
 * Callback that receives whichever dialog button view was clicked.
 */
package io.syletia.dialogs;

import android.view.View;

public interface CustomDialogListener {
    public void onDialogBtnClickListener(View v);
}
