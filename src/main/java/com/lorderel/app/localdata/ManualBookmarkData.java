/*
 * Stores and reads manual bookmarks for a rental in a local content provider table, running each
 * operation in an AsyncTask. The public insertManualBookmark and getManualBookmarkList each start
 * a task whose background step calls the synchronous method of the same name. The task then passes
 * the result to a listener on the main thread. Rows are tagged with an auth token and a rental id,
 * and reads return only rows matching both. The constructor taking a get listener is how callers
 * receive read results; the no-argument constructor leaves both listeners null.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.model.ManualBookmarkModel;

import java.util.ArrayList;
import java.util.List;

public class ManualBookmarkData extends BaseData {

    private ManualBookmarkInsertedOrUpdateListener manualBookmarkInsertedOrUpdateListener = null;
    private ManualBookmarkGetListener manualBookmarkGetListener = null;

    public ManualBookmarkData() {

    }

    public ManualBookmarkData(ManualBookmarkGetListener manualBookmarkGetListener) {
        this.manualBookmarkGetListener = manualBookmarkGetListener;
    }

    /**
     * Starts the insert without a context check. Every field except authToken must be non-null, or
     * the task yields -1.
     */
    public void insertManualBookmark(String rentalId, String track_id, String marked, String created_time, String description, String authToken) {
        new InsertOrUpdateManualBookmarkTask(rentalId, track_id, marked, created_time, description, authToken).execute();
    }

    /**
     * Does nothing when ABNApplication.isContextValid() is false, and the get listener is then
     * never called.
     */
    public void getManualBookmarkList(String authToken, String rentalId) {
        if (ABNApplication.isContextValid()) {
            new GetManualBookmarkTask(authToken, rentalId).execute();
        }
    }

    /**
     * Returns -1 when a required field is null or permission is missing. Otherwise it returns the
     * new row id parsed from the insert URI, or 0 when the provider returns no URI. Nothing in
     * this method looks for an existing bookmark before inserting.
     */
    private long insertManualBookmark(ContentResolver contentResolver, String rentalId, String track_id, String marked, String created_time, String description, String authToken) {

        if (rentalId == null || track_id == null || marked == null || created_time == null || description == null) {
            return -1L;
        }

        if (!hasDBAccessPermission()) {
            return -1L;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("rental_id", rentalId);
        contentValues.put("track_id", track_id);
        contentValues.put("marked", marked);
        contentValues.put("created_time", created_time);
        contentValues.put("description", description);
        // authToken is the one value not checked for null above, so it may be stored as null.
        contentValues.put("auth_token", authToken);

        Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_MANUAL_BOOKMARK, contentValues);

        if (uri != null) {
            return ContentUris.parseId(uri);
        }

        return 0L;

    }

    /**
     * Returns an empty list, never null, when permission is missing or nothing matches. Rows come
     * in whatever order the provider returns, since no sort order is passed.
     */
    public List<ManualBookmarkModel> getManualBookmarkList(ContentResolver contentResolver, String authToken, String rentalId) {

        List<ManualBookmarkModel> lstManualBookmarkModels = new ArrayList<>();

        if (!hasDBAccessPermission()) {
            return lstManualBookmarkModels;
        }

        String[] projection = new String[]{
                "id",
                "rental_id",
                "track_id",
                "marked",
                "created_time",
                "description"
        };

        String where = "auth_token=? AND rental_id=?";

        String[] whereArgs = new String[]{authToken, rentalId};

        Cursor cursor = null;

        try {

            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_MANUAL_BOOKMARK,
                    projection, where, whereArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    int index_ID = cursor.getColumnIndex("id");
                    int index_RENTAL_ID = cursor.getColumnIndex("rental_id");
                    int index_TRACK_ID = cursor.getColumnIndex("track_id");
                    int index_MARKED = cursor.getColumnIndex("marked");
                    int index_CREATED_TIME = cursor.getColumnIndex("created_time");
                    int index_DESCRIPTION = cursor.getColumnIndex("description");

                    // The model constructor receives marked third and track id fourth, an order
                    // that differs from the projection. Each column is looked up by name, so the
                    // projection order itself does not affect the values read.
                    lstManualBookmarkModels.add(new ManualBookmarkModel(cursor.getString(index_ID),
                            cursor.getString(index_RENTAL_ID),
                            cursor.getString(index_MARKED),
                            cursor.getString(index_TRACK_ID),
                            cursor.getString(index_CREATED_TIME),
                            cursor.getString(index_DESCRIPTION)

                    ));

                    cursor.moveToNext();
                }
            }

            // Returning inside try still runs the finally block, so the cursor is closed after the
            // list is built.
            return lstManualBookmarkModels;

        } finally {

            closeCursor(cursor);

        }


    }

    private class GetManualBookmarkTask extends AsyncTask<Void, Void, List<ManualBookmarkModel>> {

        private String authToken, rentalId;

        public GetManualBookmarkTask(String authToken, String rentalId) {
            this.authToken = authToken;
            this.rentalId = rentalId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ManualBookmarkModel> doInBackground(Void... params) {
            // Runs on a background thread; onPostExecute then delivers the list on the main
            // thread.
            return getManualBookmarkList(getContentResolver(), authToken, rentalId);
        }

        @Override
        protected void onPostExecute(List<ManualBookmarkModel> manualBookmarkModels) {
            if (manualBookmarkGetListener != null) {
                manualBookmarkGetListener.onManualBookmarkGet(manualBookmarkModels);
            }
        }
    }

    /**
     * Despite its name, this task only inserts. Its result is the row id or status code from
     * insertManualBookmark, boxed as a Long.
     */
    private class InsertOrUpdateManualBookmarkTask extends AsyncTask<Void, Void, Long> {

        private String rentalId;
        private String track_id;
        private String marked;
        private String created_time;
        private String description;
        private String authToken;

        public InsertOrUpdateManualBookmarkTask(String rentalId, String track_id, String marked, String created_time, String description, String authToken) {
            this.rentalId = rentalId;
            this.track_id = track_id;
            this.marked = marked;
            this.created_time = created_time;
            this.description = description;
            this.authToken = authToken;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(Void... params) {

            return insertManualBookmark(getContentResolver(), rentalId, track_id, marked, created_time, description, authToken);
        }

        @Override
        protected void onPostExecute(Long result) {
            if (manualBookmarkInsertedOrUpdateListener != null) {
                manualBookmarkInsertedOrUpdateListener.onManualBookmarkInsertedOrUpdated(result);
            }
        }
    }


    public interface ManualBookmarkInsertedOrUpdateListener {
        void onManualBookmarkInsertedOrUpdated(long result);
    }

    public interface ManualBookmarkGetListener {

        void onManualBookmarkGet(List<ManualBookmarkModel> manualBookmarkModels);
    }

}
