/*
 * Lets request helpers check that the screen that started them is still alive, get a context, and
 * show or hide that screen's progress dialog.
 */
package com.lorderel.app;

import android.content.Context;

/**
 * What a request helper needs from the screen that started it: whether the screen is still
 * alive, a context, and the screen's progress dialog.
 */
public interface APIContext {

    boolean isFinished();

    Context getContext();

    void showProgressDialog(String message);

    void dismissProgressDialog();
}
