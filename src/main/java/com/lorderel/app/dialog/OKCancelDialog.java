/*
 * Builds and shows a standard two-button confirmation alert. The Context and optional OK and
 * cancel callbacks are held by the instance, and each show call builds a fresh AlertDialog from
 * them, so one instance can show several prompts.
 */
package com.lorderel.app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lorderel.app.R;

public class OKCancelDialog {

    private OKListener okListener;
    private CancelListener cancelListener;

    private Context context;

    public OKCancelDialog(Context context) {
        this.context = context;
    }

    public OKCancelDialog(Context context, OKListener okListener) {

        this.context = context;
        this.okListener = okListener;
    }

    public OKCancelDialog(Context context, OKListener okListener, CancelListener cancelListener) {

        this.context = context;
        this.okListener = okListener;
        this.cancelListener = cancelListener;
    }

    /**
     * A titleId of 0 leaves the title out, and a positiveButtonId of 0 falls back to the OK
     * string.
     */
    public void show(int titleId, String message, int positiveButtonId) {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

        if (titleId != 0)
            alertDialogBuilder.setTitle(titleId);

        alertDialogBuilder.setMessage(message);


        alertDialogBuilder.setPositiveButton(positiveButtonId == 0 ? R.string.OK : positiveButtonId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The dialog is closed before the callback runs, and a null listener just closes
                // it.
                dialog.cancel();

                if (okListener != null) {
                    okListener.onOKClick();
                }
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
                if (cancelListener != null)
                    cancelListener.onCancelClick();
            }
        });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public interface OKListener {
        void onOKClick();
    }

    public interface CancelListener {
        void onCancelClick();
    }
}
