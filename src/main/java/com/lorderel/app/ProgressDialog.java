/*
 * A title-less dialog built from progress_dialog. Its message line collapses whenever setMessage
 * is given null or empty text.
 */
package com.lorderel.app;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

/**
 * A spinner with an optional message beside it. The message stays hidden until setMessage gives
 * it some text.
 */
public class ProgressDialog extends Dialog {

    private TextView messageTv;

    public ProgressDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.progress_dialog);
        messageTv = (TextView) findViewById(R.id.progress_message_tv);
    }

    public void setMessage(String message) {
        messageTv.setText(message);
        // GONE also removes the line's space. For example, setMessage("") leaves the spinner
        // alone, and setMessage("Loading") shows the text beside it.
        messageTv.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
