/*
 * Builds the paths for downloaded book files under an app-private books directory, one subfolder
 * per ean, and moves files left in an older external-storage directory into it. moveFilesToAppArea
 * starts a background task that shows a non-cancelable progress dialog. The task counts the files
 * under the old directory, then copies each one to the same relative path under the new base and
 * deletes the source. When every file has moved it deletes the old tree, and on the main thread it
 * passes the moved and total counts to the listener.
 */
package com.lorderel.app.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is to orgranise the downloaded files.
 *
 */
public class BookUtil {
    public static final String OLD_BASE_PATH = Environment.getExternalStorageDirectory()
            + "/com.audiobooklender.app";
    /**
     * This is evaluated when the class loads, so ABNApplication.getContext() must already return a
     * context before BookUtil is first used.
     */
    public static final String BASE_PATH = ABNApplication.getContext().getFilesDir().getPath() + "/books";

    /**
     * For example, ean "123" and name "ch1" give BASE_PATH/123/ch1.mp3.
     */
    public static File getMP3DownloadFile(String ean, String audioFileName) {
        return new File(BASE_PATH + "/" + ean + "/" + audioFileName + ".mp3");
    }

    public static File getZipDownloadFile(String ean, String audioFileName) {
        return new File(BASE_PATH + "/" + ean + "/" + audioFileName + ".zip");
    }

    /**
     * "application/zip" in any letter case gives .zip, and any other type, null included, gives
     * .mp3. The ean folder is not created here, so FileOutputStream throws FileNotFoundException
     * if that folder is missing.
     */
    public static OutputStream getDownloadStream(String ean, String audioFileName, String contentType) throws FileNotFoundException {
        String extension = "application/zip".equalsIgnoreCase(contentType) ? ".zip" : ".mp3";
        return new FileOutputStream(BASE_PATH + "/" + ean + "/" + audioFileName + extension);
    }

    public static File getDownloadFile(String ean) {
        return new File(BASE_PATH + "/" + ean);
    }

    public static File getDownloadFile() {
        return new File(BASE_PATH);
    }

    /**
     * Children are deleted before their parent because File.delete does not remove a directory
     * that still has entries.
     */
    public static void deleteAllFiles(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteAllFiles(child);
            }
        }
        file.delete();
    }

    /**
     * This is also true when the old directory never existed, so a fresh install reports the move
     * as done.
     */
    public static boolean isFilesMovedToAppArea() {
        return !(new File(OLD_BASE_PATH).exists());
    }

    public static void moveFilesToAppArea(Context context, FileMoverListener listener) {
        new FileMoverAsyncTask(context, listener).execute();
    }

    public interface FileMoverListener {
        void onFileMoved(int movedFiles, int totalFiles);
    }

    private static class FileMoverAsyncTask extends AsyncTask<String, String, Void> {
        private Context context;
        private FileMoverListener listener;
        private final File source;
        private final File destination;
        /**
         * movedCount counts files copied so far and totalCount counts the files found before
         * copying. Both feed the progress text and the listener.
         */
        private int movedCount = 0;
        private int totalCount = 0;

        private ProgressDialog progressDialog;

        public FileMoverAsyncTask(Context pContext, FileMoverListener listener) {
            this.context = pContext;
            this.listener = listener;
            this.source = new File(OLD_BASE_PATH);
            this.destination = new File(BASE_PATH);
            movedCount = 0;
            totalCount = 0;
        }

        @Override
        protected void onPreExecute() {
            // Show Progress Dialog
            progressDialog = new ProgressDialog(context);
            // The dialog can't be dismissed by the user, so it stays up until onPostExecute
            // dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            //Show initial message in Progress Dialog
            publishProgress("Optimizing LordeRel...");

            //count total files before move
            countAllFiles(source);

            try {
                //move all files recursively to the new location
                moveFiles(source, destination);
            } catch (IOException e) {
                // onPostExecute still runs after this early return, so the listener receives the
                // partial count, for example 3 of 5. Because the old tree is not deleted,
                // isFilesMovedToAppArea keeps returning false.
                e.printStackTrace();
                // The old directory keeps the files not yet moved, so the move can run again.
                return null;
            }

           // Delete old directory
           deleteAllFiles(source);

            // This runs only after a full move. The old tree has been deleted by this point, so
            // isFilesMovedToAppArea now returns true.
            Log.d(TAG, "movedCount=" + movedCount + ", totalCount=" + totalCount);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            //Dismiss progress dialog and call listener
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // The listener is called on the main thread after the dialog is dismissed, in both the
            // success and the failure case.
            listener.onFileMoved(movedCount, totalCount);
        }

        /**
         * publishProgress calls arrive here on the main thread. The dialog already exists because
         * onPreExecute created it.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            //set progressDialog's message
            progressDialog.setMessage(progress[0]);
        }

        /**
         * Only regular files add to totalCount, while directories are walked but not counted. This
         * matches moveFiles, which increments movedCount only for non-directories.
         */
        private void countAllFiles(File source) {
            if (source.isDirectory()) {
                for (File child : source.listFiles()) {
                    if (child.isFile()) {
                        totalCount++;
                    }
                    countAllFiles(child);
                }
            }
        }

        /**
         * The method recurses by child name, so OLD_BASE_PATH/123/a.mp3 ends up at
         * BASE_PATH/123/a.mp3. Any IOException stops the whole walk.
         */
        private void moveFiles(File source, File destination) throws IOException {
            if (!source.isDirectory()) {
                // The index is one-based: with 0 moved and 5 total, the message reads "Optimizing
                // track 1 of 5".
                int index = movedCount + 1;
                publishProgress("Optimizing track " + index + " of " + totalCount);

                File dir = destination.getParentFile();
                // The parent folder is created on demand, and an exception is thrown only when it
                // is missing and mkdirs fails.
                if (null != dir && !dir.exists() && !dir.mkdirs()) {
                    throw new IOException("Cannot create dir " + dir.getAbsolutePath());
                }

                // try-with-resources closes both streams, even when the copy throws, before the
                // source is deleted.
                try (InputStream in = new FileInputStream(source);
                     OutputStream out = new FileOutputStream(destination)) {
                    byte[] buf = new byte[8192];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                }

                // The source is deleted only after a complete copy. A throw during the copy skips
                // this line and keeps the original.
                source.delete();

                movedCount++;
            } else {
                if (!destination.exists() && !destination.mkdirs()) {
                    throw new IOException("Cannot create dir " + destination.getAbsolutePath());
                }
                String[] children = source.list();
                for (int i = 0; i < children.length; i++) {
                    moveFiles(new File(source, children[i]), new File(destination, children[i]));
                }
            }
        }
    }

    private static final String TAG = BookUtil.class.getSimpleName();
}
