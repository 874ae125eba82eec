/*
 * Starts an AsyncTask on AsyncTask.THREAD_POOL_EXECUTOR instead of the default serial executor.
 */
package com.lorderel.app.widget;

import android.os.AsyncTask;

public class Utils {

    /**
     * Runs the task on the shared thread pool, so several requests can run at the same time
     * instead of one after another on the serial executor.
     */
    public static void executeParallel(AsyncTask<String, ?, ?> task) {
        // No parameters are passed, so the task's doInBackground receives an empty String array.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
