/*
 * Offers three text choices in a borderless, untitled dialog and reports which one was tapped.
 * initDialog, run by every constructor, inflates the layout and routes clicks on the three option
 * views to onClick. Callers then set the strings with setText and a listener with
 * setOnItemSelectionListener; a tap reports the option's zero-based index and closes the dialog.
 */
package com.lorderel.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorderel.app.R;

public class ThreeOptionsDialog extends Dialog implements View.OnClickListener {

    private TextView titleTv, option1Tv, option2Tv, option3Tv;

    public ThreeOptionsDialog(@NonNull Context context) {
        super(context);
        initDialog(context);
    }

    public ThreeOptionsDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initDialog(context);
    }

    protected ThreeOptionsDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initDialog(context);
    }


    /**
     * The no-title feature is requested before setContentView because the window refuses it once
     * content has been set.
     */
    private void initDialog(Context context) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.threee_options_dialog);

        titleTv = (TextView) findViewById(R.id.title_tv);
        option1Tv = (TextView) findViewById(R.id.option_1_tv);
        option2Tv = (TextView) findViewById(R.id.option_2_tv);
        option3Tv = (TextView) findViewById(R.id.option_3_tv);


        // Only the option views get click handling; the title view does not react to taps.
        option1Tv.setOnClickListener(this);
        option2Tv.setOnClickListener(this);
        option3Tv.setOnClickListener(this);
    }

    /**
     * All four arguments are string resource ids, so it can only be used after construction, once
     * initDialog has found the views.
     */
    public void setText(int titleTxt, int option1Txt, int option2Txt, int option3Txt) {
        titleTv.setText(titleTxt);
        option1Tv.setText(option1Txt);
        option2Tv.setText(option2Txt);
        option3Tv.setText(option3Txt);
    }

    private OnItemSelectionListener selectionListener;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The first, second and third option report 0, 1 and 2, and the listener runs before
            // the dialog is dismissed.
            case R.id.option_1_tv:

                if (selectionListener != null)
                    selectionListener.onItemSelected(0);

                dismiss();
                break;

            case R.id.option_2_tv:

                if (selectionListener != null)
                    selectionListener.onItemSelected(1);

                dismiss();
                break;

            case R.id.option_3_tv:

                if (selectionListener != null)
                    selectionListener.onItemSelected(2);

                dismiss();
                break;
        }
    }

    /**
     * Replaces any earlier listener; passing null makes taps only close the dialog.
     */
    public void setOnItemSelectionListener(OnItemSelectionListener listener) {
        this.selectionListener = listener;
    }

    public interface OnItemSelectionListener {

        void onItemSelected(int optionNo);
    }
}
