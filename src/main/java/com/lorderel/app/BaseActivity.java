/*
 * Base activity that tracks every created, not yet destroyed instance in a static list, marks
 * itself finished while stopped or destroyed, and owns one reusable progress dialog and a lazily
 * built header.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements APIContext {

    /**
     * Filled in onCreate and emptied in onDestroy; finishAll() and areAllFinished() read it across
     * all instances.
     */
    private static final List<Activity> ACTIVITIES = new ArrayList<>();

    /**
     * True after onStop or onDestroy and false after onCreate or onStart, so it also reads true
     * for a stopped activity that still exists.
     */
    private boolean mFinished = false;
    private ProgressDialog mProgressDialog;
    private Header mHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFinished = false;
        ACTIVITIES.add(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ACTIVITIES.remove(this);

        if (mProgressDialog != null) {
            // The dialog belongs to this activity, so it is cancelled and dropped with it.
            mProgressDialog.cancel();
            mProgressDialog = null;
        }

        mFinished = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFinished = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mFinished = true;
    }

    @Override
    public boolean isFinished() {
        return mFinished;
    }

    public static void finishAll() {
        for (Activity act : ACTIVITIES) {
            act.finish();
        }
    }

    public static boolean areAllFinished() {
        // True once every tracked activity has run onDestroy.
        return ACTIVITIES.size() == 0;
    }

    @Override
    public void showProgressDialog(String message) {
        // Only one dialog exists at a time: a dismissed one is shown again with this message.
        // While it shows, a new message is shown only through setProgressMessage.
        if (mProgressDialog == null) {
            // Indeterminate and not cancelable, so only dismissProgressDialog() removes it.
            mProgressDialog = ProgressDialog.show(this, null, message, true, false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        } else if (!mProgressDialog.isShowing()) {
            setProgressMessage(message);
        }
    }

    public void setProgressMessage(String message) {
        // With no dialog yet, showProgressDialog() creates one; its hidden-dialog branch calls
        // back here, where the else branch updates the text and shows the dialog again.
        if (mProgressDialog == null) {
            showProgressDialog(message);
        } else {
            mProgressDialog.setMessage(message);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    public Header getABNActionBar() {
        if (mHeader == null) {
            // Needs a layout with hdr_header_rl set before the first call; the Header is then
            // reused.
            mHeader = new Header(findViewById(R.id.hdr_header_rl));
        }
        return mHeader;
    }
}
