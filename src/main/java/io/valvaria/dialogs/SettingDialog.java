/*
 * Shows a text-entry dialog with a title, an editable body and OK and cancel areas, and forwards
 * every click on them to a CustomDialogListener. The owner sets the listener, title and body, then
 * reads the entered text with getBody when the click arrives.
 */
package io.valvaria.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.syletia.R;

public class SettingDialog extends Dialog implements android.view.View.OnClickListener{

	private CustomDialogListener customDialogListener;
	private RelativeLayout lay_cancel, lay_ok;
	private EditText edit_text_body;
	private TextView text_title;
	
	public SettingDialog(Context context) {
		super(context);
		init();
	}
	
	public void setCustomDialogListener(CustomDialogListener l) {
		customDialogListener = l;
	}
	
	/**
	 * The platform requires requestWindowFeature before setContentView. The views are looked up
	 * right after that so the other methods can use them.
	 */
	private void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.dialog_setting);
		lay_cancel = (RelativeLayout) findViewById(R.id.lay_cancel);
		lay_ok = (RelativeLayout) findViewById(R.id.lay_ok);
		edit_text_body = (EditText) findViewById(R.id.edit_text_body);
		text_title = (TextView) findViewById(R.id.text_title);
		lay_ok.setOnClickListener(this);
		lay_cancel.setOnClickListener(this);
		// Starts with no listener. onClick calls it without a check, so setCustomDialogListener
		// must be called before any button is tapped.
		customDialogListener = null;
	}
	
	public void setTitle(String str) {
		text_title.setText(str);
		
		String title = getContext().getResources().getString(R.string.s2);
		// Any title other than string s2 limits the body to 3 characters on a numeric keyboard, so
		// typing "1234" leaves "123". The filter is never removed, so a later s2 title does not
		// lift it. A null str throws here.
		if (!str.equals(title)) {
			InputFilter[] filterArray = new InputFilter[1];     
			filterArray[0] = new InputFilter.LengthFilter(3);     
			edit_text_body.setFilters(filterArray);
			edit_text_body.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
	}
	
	public void setBody(String body) {
		edit_text_body.setText(body);
	}

	@Override
	public void onClick(View v) {
		// Passes the tapped layout itself, so the listener tells OK from cancel by that view.
		customDialogListener.onDialogBtnClickListener(v);
	}
	
	public String getBody() {
		return edit_text_body.getText().toString();
	}
}
