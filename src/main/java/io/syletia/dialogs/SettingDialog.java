/*
 * Shows a dialog with a title, one text field and OK and Cancel areas, and passes either click to
 * a registered listener. Callers build it, set the title and body, and register a listener. They
 * then read the entered text with getBody. The listener gets the clicked view and can tell the
 * buttons apart by id.
 */
package io.syletia.dialogs;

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

public class SettingDialog extends Dialog implements View.OnClickListener {

    private RelativeLayout lay_cancel;
    private RelativeLayout lay_ok;

    private EditText edit_text_body;
    private TextView text_title;
    private CustomDialogListener customDialogListener;

    public SettingDialog(Context context) {
        super(context);
        init();
    }

    public void setCustomDialogListener(CustomDialogListener customDialogListener) {
        this.customDialogListener = customDialogListener;
    }

    /**
     * requestWindowFeature has to come before setContentView, or Android rejects the window
     * feature request. The views are looked up only after the layout is set.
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
        customDialogListener = null;
    }

    /**
     * This overload takes a String, so it is chosen over Dialog's setTitle(CharSequence) and
     * writes into the layout's own title view.
     */
    public void setTitle(String title) {
        text_title.setText(title);
        // Every setting except the server URL is a number of at most 3 digits
        if (!title.equals(getContext().getResources().getString(R.string.server_url))) {
            InputFilter[] FilterArray = new InputFilter[1];
            // The length filter caps input at 3 characters, so the largest value that can be
            // entered is 999.
            FilterArray[0] = new InputFilter.LengthFilter(3);
            edit_text_body.setFilters(FilterArray);
            edit_text_body.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    public void setBody(String body) {
        edit_text_body.setText(body);
    }

    @Override
    public void onClick(View v) {
        // Neither button closes the dialog here. Dismissing, and reading getBody, are left to the
        // listener.
        customDialogListener.onDialogBtnClickListener(v);
    }

    public String getBody() {
        return edit_text_body.getText().toString();
    }
}
