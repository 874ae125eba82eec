/*
 * Reads and writes the saved playback position, a track id and time, for an email and rental pair
 * through ABNDataProvider's bookmark table. The public methods start AsyncTasks: doInBackground
 * runs the blocking provider calls, and onPostExecute hands the result to whichever listener the
 * chosen constructor stored. With the no-argument constructor, results are dropped. Writes first
 * query for an existing row and update it, inserting only when none is found.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.model.BookmarkModel;

public class BookmarkData extends BaseData {

    /**
     * Each constructor assigns at most one of these fields, so an instance reports either write
     * results or read results, never both.
     */
    private BookmarkInsertedOrUpdateListener bookmarkInsertedOrUpdateListener = null;
    private BookmarkGetListener bookmarkGetListener = null;

    public BookmarkData() {

    }

    public BookmarkData(BookmarkInsertedOrUpdateListener bookmarkInsertedOrUpdateListener) {
        this.bookmarkInsertedOrUpdateListener = bookmarkInsertedOrUpdateListener;
    }

    public BookmarkData(BookmarkGetListener bookmarkGetListener) {
        this.bookmarkGetListener = bookmarkGetListener;
    }

    public void insertOrUpdateBookmark(String emailId, String rentalId, String trackId,
                                       String timeMarked) {

        // Returns at once and does the write on a background thread; no context check happens
        // before starting, but the worker still checks hasDBAccessPermission.
        new InsertOrUpdateBookmarkTask(emailId, rentalId, trackId, timeMarked).execute();
    }

    public void getBookmark(String emailId, String rentalId) {

        // When the application context is not valid, no task starts and the listener is never
        // called.
        if (ABNApplication.isContextValid())
            new GetBookmarkTask(emailId, rentalId).execute();
    }

    // Returns -1 on invalid input, the updated row count if the bookmark existed, otherwise the new row id (0 on failure).
    private long insertOrUpdateBookmark(ContentResolver contentResolver, String emailId, String rentalId,
                                        String trackId, String timeMarked) {
        long rowId = -1;

        if (emailId == null || rentalId == null || trackId == null || timeMarked == null || !hasDBAccessPermission())
            return rowId;

        ContentValues cv = new ContentValues();
        cv.put(ABNDataProvider.KEY_EMAIL_ID, emailId);
        cv.put(ABNDataProvider.KEY_RENTAL_ID, rentalId);
        cv.put(ABNDataProvider.KEY_TRACK_ID, trackId);
        cv.put(ABNDataProvider.KEY_TIME_MARKED, timeMarked);

        String[] projection = new String[]{ABNDataProvider.KEY_EMAIL_ID};
        String whereClause = ABNDataProvider.KEY_EMAIL_ID + "=? AND " + ABNDataProvider.KEY_RENTAL_ID + "=?";
        String[] whereArgs = new String[]{emailId, rentalId};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_BOOKMARK, projection,
                    whereClause, whereArgs, null);

            // A matching row means update, which rewrites every row for this email and rental; the
            // returned value is then a row count, e.g. 1.
            if (cursor != null && cursor.moveToFirst()) {
                rowId = getContentResolver().update(ABNDataProvider.CONTENT_URI_BOOKMARK, cv,
                        whereClause, whereArgs);
            } else {
                Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_BOOKMARK, cv);
                // parseId reads the trailing number, so .../tbl_bookmark/7 gives 7; a null URI
                // from a failed insert gives 0.
                rowId = (uri != null) ? ContentUris.parseId(uri) : 0;
            }
        } finally {
            closeCursor(cursor);
        }

        return rowId;
    }

    public BookmarkModel getBookmark(ContentResolver contentResolver, String emailId, String rentalId) {

        // Defaults returned when input is null, access is denied or no row exists: track "1" at
        // time "0".
        String trackId = "1";
        String timeMarked = "0";

        if (emailId != null && rentalId != null && hasDBAccessPermission()) {
            String[] projection = new String[]{ABNDataProvider.KEY_TRACK_ID, ABNDataProvider.KEY_TIME_MARKED};
            String selection = ABNDataProvider.KEY_EMAIL_ID + "=? AND " + ABNDataProvider.KEY_RENTAL_ID + "=?";
            String[] selectionArgs = new String[]{emailId, rentalId};

            Cursor cursor = null;
            try {
                cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_BOOKMARK, projection,
                        selection, selectionArgs, null);

                // Only the first matching row is read if several exist for the pair.
                if (cursor != null && cursor.moveToFirst()) {
                    int trackIdColIdx = cursor.getColumnIndex(ABNDataProvider.KEY_TRACK_ID);
                    int timeMarkedColIdx = cursor.getColumnIndex(ABNDataProvider.KEY_TIME_MARKED);
                    trackId = cursor.getString(trackIdColIdx);
                    timeMarked = cursor.getString(timeMarkedColIdx);
                }
            } finally {
                closeCursor(cursor);
            }

            return new BookmarkModel(emailId, rentalId, trackId, timeMarked);
        }

        return new BookmarkModel(emailId, rentalId, trackId, timeMarked);
    }

    private class InsertOrUpdateBookmarkTask extends AsyncTask<Void, Void, Long> {
        private String emailId;
        private String rentalId;
        private String trackId;
        private String timeMarked;

        public InsertOrUpdateBookmarkTask(String emailId, String rentalId, String trackId, String timeMarked) {
            this.emailId = emailId;
            this.rentalId = rentalId;
            this.trackId = trackId;
            this.timeMarked = timeMarked;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(Void... params) {
            // Runs on the worker thread, so the provider and SQLite calls block it and not the UI
            // thread.
            return insertOrUpdateBookmark(getContentResolver(), emailId, rentalId, trackId, timeMarked);
        }

        @Override
        protected void onPostExecute(Long rowsAffected) {
            // Runs on the main thread; the value is -1 for missing input or denied access,
            // otherwise a row count or a new row id.
            if(bookmarkInsertedOrUpdateListener != null)
                bookmarkInsertedOrUpdateListener.onBookmarkInsertedOrUpdated(rowsAffected);
        }
    }

    private class GetBookmarkTask extends AsyncTask<Void, Void, BookmarkModel> {
        private String emailId;
        private String rentalId;

        public GetBookmarkTask(String emailId, String rentalId) {
            this.emailId = emailId;
            this.rentalId = rentalId;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected BookmarkModel doInBackground(Void... params) {
            // getBookmark returns a model in every case where it does not throw, filled with
            // defaults when nothing is stored.
            return getBookmark(getContentResolver(), emailId, rentalId);
        }

        @Override
        protected void onPostExecute(BookmarkModel bookmark) {
            if(bookmarkGetListener != null)
                bookmarkGetListener.onBookmarkGet(bookmark);
        }
    }

    /**
     * Receives the raw long from the insert-or-update worker, whose meanings are listed on the
     * private insertOrUpdateBookmark.
     */
    public interface BookmarkInsertedOrUpdateListener {
        void onBookmarkInsertedOrUpdated(long rowsAffected);
    }

    public interface BookmarkGetListener {
        void onBookmarkGet(BookmarkModel bookmark);
    }
}
