/*
 * Shows a book's details in a borderless, untitled dialog whose only button closes it. The
 * constructors all call initDialog, which inflates the layout once and keeps the text views, rows
 * and synopsis block in fields. setDetails then fills the text from a RentalBook and hides each
 * row whose text came out empty, so it must run after construction and can run again to show
 * another book.
 */
package com.lorderel.app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.RentalBook;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.ViewUtil;

public class BookDetailDialog extends Dialog implements View.OnClickListener {

    /**
     * Package-private and set only in initDialog; setDetails assumes all of them were found in the
     * inflated layout.
     */
    TextView authorTv, narratorTv, abridgedTv, publishedTv, seriesTv, synopsisTv, abriadgedTxtTv, titleTv;
    TableRow authorTr, narratorTr, abridgedTr, publishedTr, seriesTr;
    LinearLayout synopsisLl;

    public BookDetailDialog(@NonNull Context context) {
        super(context);
        initDialog(context);
    }

    public BookDetailDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
        initDialog(context);
    }

    protected BookDetailDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initDialog(context);
    }

    private void initDialog(Context context) {
        // The no-title feature has to be requested before setContentView, or the window rejects
        // the request; the transparent background lets the layout's own shape show instead of the
        // default dialog frame.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.book_detail_dialog);

        titleTv = (TextView) findViewById(R.id.title_tv);

        authorTv = (TextView) findViewById(R.id.author_mylib_tv);
        narratorTv = (TextView) findViewById(R.id.narrator_mylib_tv);
        abridgedTv = (TextView) findViewById(R.id.abriadged_mylib_tv);
        publishedTv = (TextView) findViewById(R.id.published_mylib_tv);
        seriesTv = (TextView) findViewById(R.id.series_mylib_tv);
        synopsisTv = (TextView) findViewById(R.id.synopsis_mylib_tv);
        abriadgedTxtTv = (TextView) findViewById(R.id.abriadged_txt_tv);

        authorTr = (TableRow) findViewById(R.id.author_tr);
        narratorTr = (TableRow) findViewById(R.id.narrator_tr);
        abridgedTr = (TableRow) findViewById(R.id.length_tr);
        publishedTr = (TableRow) findViewById(R.id.published_tr);
        seriesTr = (TableRow) findViewById(R.id.series_tr);

        synopsisLl = (LinearLayout) findViewById(R.id.synopsis_ll);

        // The dialog's only button just dismisses it through onClick.
        Button cancelBtn = (Button) findViewById(R.id.edit_biil_info_btn);
        cancelBtn.setOnClickListener(this);
    }

    /**
     * Every field of book read here is dereferenced without a null check, so the strings must be
     * non-null.
     */
    public void setDetails(RentalBook book) {

        authorTv.setText(book.author);
        narratorTv.setText(book.narrator);
        // The label beside the length is fixed text in the lender app, and otherwise reads
        // Unabridged or Abridged depending on the book.
        if (Config.isLenderApp())
            abriadgedTxtTv.setText(R.string.length);
        else
            abriadgedTxtTv.setText(book.hasUnabridged() ? R.string.Unabridged : R.string.Abridged);

        // ubr_length is shown when it is longer than 12 characters, so a 10-character ubr_length
        // falls back to abr_length.
        abridgedTv.setText(book.stripLengthPrefix(book.ubr_length.length() > 12 ? book.ubr_length : book.abr_length));

        // Asks for published_string to be reformatted from a month/day/year pattern to full month
        // name and year.
        publishedTv.setText(Constants.changeDateFormat("MM/dd/yyyy", "MMMM yyyy", book.published_string));

        // A trimmed series of one character or less counts as no series; with series "Dune" and
        // nowithinseries " 2 " the text becomes "Dune #2".
        if (book.series.trim().length() > 1) {

            if (book.nowithinseries.trim().length() < 1) {
                seriesTv.setText(book.series.trim());
            } else {
                seriesTv.setText(book.series.trim() + " #" + book.nowithinseries.trim());
            }
        } else {
            seriesTv.setText(null);
        }

        // When the truncated text is exactly 300 characters an ellipsis is added; the result is
        // then rendered as HTML.
        String synopsis = ViewUtil.truncate(book.synopsis, 300);
        if (synopsis.length() == 300)
            synopsis += "...";

        synopsisTv.setText(synopsis == null ? "" : Html.fromHtml(synopsis));

        // Rows are hidden from the text just set, so this must follow every setText above.
        authorTr.setVisibility(authorTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
        narratorTr.setVisibility(narratorTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
        abridgedTr.setVisibility(abridgedTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
        publishedTr.setVisibility(publishedTv.getText().length() == 0 ? View.GONE : View.VISIBLE);
        seriesTr.setVisibility(seriesTv.getText().length() == 0 ? View.GONE : View.VISIBLE);

        synopsisLl.setVisibility(synopsisTv.getText().length() == 0 ? View.GONE : View.VISIBLE);

        // For these EANs only the narrator and published text views are hidden, and their rows
        // keep the visibility set above.
        if (book.ean.startsWith("971")) {
            narratorTv.setVisibility(View.GONE);
            publishedTv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_biil_info_btn:
                dismiss();
                break;
        }
    }
}
