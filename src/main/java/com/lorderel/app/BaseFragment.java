/*
 * Base fragment that forwards progress-dialog calls to its host when that host is a BaseActivity,
 * owns a separate loading dialog, and routes navigation to a HomeActivity host.
 */
package com.lorderel.app;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lorderel.app.util.DialogUtil;

public class BaseFragment extends Fragment implements APIContext {

    private boolean mFinished = false;
    protected BaseActivity mBaseActivity;
    private Dialog mDialog;
    private Header mHeader;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFinished = false;
        // Captured once here and cleared in onDestroy, so progress calls after that, or under
        // another host type, do nothing.
        if (getActivity() instanceof BaseActivity) {
            mBaseActivity = (BaseActivity) getActivity();
        } else {
            mBaseActivity = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mFinished = true;
        mBaseActivity = null;
        // The fragment's own loading dialog is dismissed along with it.
        dismissLoadingDialog();
    }

    @Override
    public boolean isFinished() {
        return mFinished;
    }

    @Override
    public void showProgressDialog(String message) {
        if (mBaseActivity != null) {
            mBaseActivity.showProgressDialog(message);
        }
    }

    public void setProgressMessage(String message) {
        if (mBaseActivity != null) {
            mBaseActivity.setProgressMessage(message);
        }
    }

    @Override
    public void dismissProgressDialog() {
        if (mBaseActivity != null) {
            mBaseActivity.dismissProgressDialog();
        }
    }

    public void showLoadingDialog() {
        // Dismissing first keeps at most one loading dialog of this fragment on screen.
        dismissLoadingDialog();
        mDialog = DialogUtil.createProgressDialog(getContext(), 0);
        mDialog.show();
    }

    public void dismissLoadingDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public void showFragment(String tag) {
        // Navigation is skipped without notice unless the host is a HomeActivity.
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).showFragment(tag);
        }
    }

    public void showFragment(String tag, Bundle args) {
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).showFragment(tag, args);
        }
    }

    public void popFragment() {
        if (getActivity() instanceof HomeActivity) {
            ((HomeActivity) getActivity()).popFragment();
        }
    }

    public void setCurrentTab(int index) {
        // Also skipped after onDestroy, when isFinished() is true.
        if (getActivity() instanceof HomeActivity && !isFinished()) {
            ((HomeActivity) getActivity()).setCurrentTab(index);
        }
    }

    public Header getABNActionBar(View view) {
        if (mHeader != null) {
            mHeader = null;
        }
        // Builds a new Header from the given view on every call, replacing the stored one that
        // getHeader() returns.
        mHeader = new Header(view.findViewById(R.id.hdr_header_rl));
        return mHeader;
    }

    public Header getHeader() {
        // Null until getABNActionBar(View) has run.
        return mHeader;
    }
}
