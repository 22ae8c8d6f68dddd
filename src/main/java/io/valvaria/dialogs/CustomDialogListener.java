/*
 * Callback through which SettingDialog hands each button click to its owner.
 */
package io.valvaria.dialogs;

import android.view.View;

public interface CustomDialogListener {
	void onDialogBtnClickListener(View v);
}
