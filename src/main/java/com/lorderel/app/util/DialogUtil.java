/*
 * Builds the app's dialogs: a progress dialog, a system AlertDialog with one OK button, and a
 * custom ok_dialog whose title and message are rendered as HTML. createProgressDialog and
 * renderOkDialog only build their dialog and leave show and dismiss to the caller. showOkDialog
 * shows its own dialog and needs no further call.
 */
package com.lorderel.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorderel.app.ProgressDialog;
import com.lorderel.app.R;

public class DialogUtil {

    /**
     * Creates the loader dialog without showing it; the caller shows and dismisses it. A non-zero
     * messageRes is shown as its message.
     */
    public static Dialog createProgressDialog(Context context, int messageRes) {
        ProgressDialog dialog = new ProgressDialog(context);
        if (messageRes != 0) {
            dialog.setMessage(context.getString(messageRes));
        }
        return dialog;
    }

    public static void showOkDialog(Context context, int titleRes, int messageRes) {
        // Checked before getString, which needs a context to resolve messageRes.
        if (context == null) {
            return;
        }
        showOkDialog(context, titleRes, context.getString(messageRes));
    }

    /**
     * Shows a message with an OK button and returns at once. The message may hold "<br/>" or "\n"
     * line breaks. Nothing is shown without a context or when the activity is finishing.
     */
    public static void showOkDialog(Context context, int titleRes, String message) {
        // A finishing activity can no longer host a dialog window, so the dialog is skipped then.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(titleRes);
        // Newlines become <br/> because Html.fromHtml collapses plain line breaks into spaces. For
        // example, "a\nb" renders on two lines. Any other HTML in the message is rendered too.
        builder.setMessage(Html.fromHtml(message == null ? "" : message.replace("\n", "<br/>")));
        // With a null listener the OK button only closes the dialog.
        builder.setPositiveButton(R.string.OK, null);
        builder.create().show();
    }

    /**
     * Builds the OK dialog of layout ok_dialog without showing it. The title and message are
     * rendered as HTML; the button runs onClick, which dismisses the dialog itself.
     */
    public static Dialog renderOkDialog(Context context, String title, String message, String buttonText,
                                        View.OnClickListener onClick) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the ok_dialog layout draw its own background.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);

        TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
        TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);

        titleTv.setText(Html.fromHtml(title == null ? "" : title));
        messageTv.setText(Html.fromHtml(message == null ? "" : message));
        okBtn.setText(buttonText);
        okBtn.setOnClickListener(onClick);
        return dialog;
    }
}
