/*
 * Caches one JSON response string per email_id in the user library table through ABNDataProvider.
 * insertOrUpdateUserLibrary writes it, replacing the stored response when a row for that email_id
 * already exists, and getMyLibrary reads it back. Each has a synchronous ContentResolver form and
 * an async form whose AsyncTask runs the synchronous form in the background and passes the result
 * to a listener on the main thread.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorderel.app.ABNApplication;

public class UserLibraryData extends BaseData {

    private UserLibraryInsertedOrUpdateListener userLibraryInsertedOrUpdateListener = null;
    private UserLibraryGetListener userLibraryGetListener = null;

    /**
     * Leaves both listeners null, so async results are computed but delivered to no one.
     */
    public UserLibraryData() {

    }

    public UserLibraryData(UserLibraryGetListener userLibraryGetListener) {
        this.userLibraryGetListener = userLibraryGetListener;
    }

    /**
     * @see #insertOrUpdateUserLibrary(ContentResolver, String, String)
     */
    public void insertOrUpdateUserLibrary(String email_id, String json_response) {
        // Starts without a context check; the result reaches onUserLibraryInsertedOrUpdated only
        // when that listener is set.
        new InsertOrUpdateUserLibraryTask(email_id, json_response)
                .execute();
    }

    /**
     * @see #getMyLibrary(ContentResolver, String)
     */
    public void getMyLibrary(String email_id) {
        // Skipped entirely when the context is not valid, in which case onUserLibraryGet is never
        // called.
        if (ABNApplication.isContextValid())
            new GetUserLibraryTask(email_id)
                    .execute();
    }

    /**
     * @return inserted row id, number of updated rows, 0 if the insert failed or -1 for invalid input
     */
    public long insertOrUpdateUserLibrary(ContentResolver contentResolver, String email_id, String json_response) {
        // Returns -1 on a null argument or missing permission, before any query runs.
        if (email_id == null || json_response == null || !hasDBAccessPermission()) return -1;

        ContentValues values = new ContentValues();

        values.put("email_id", email_id);
        values.put("json_response", json_response);

        String[] projection = new String[]{
                "email_id"
        };
        String selection = "email_id=?";
        String[] selectionArgs = new String[]{
                email_id
        };

        Cursor cursor = null;

        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_USER_LIBRARY, projection, selection, selectionArgs, null);
            // An existing row for email_id has its json_response replaced and the update count
            // returned; otherwise a row is inserted and its id parsed from the URI, or 0 if insert
            // returned null.
            if (cursor != null && cursor.moveToFirst()) {
                return getContentResolver().update(ABNDataProvider.CONTENT_URI_USER_LIBRARY, values, selection, selectionArgs);
            } else {
                Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_USER_LIBRARY, values);

                return uri == null ? 0 : ContentUris.parseId(uri);
            }

        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * @return stored json response, or "" when there is none
     */
    public String getMyLibrary(ContentResolver contentResolver, String email_id) {
        // Returns the empty string for a null email, no permission or no stored row, so callers
        // cannot tell these apart from a stored empty response.
        if (email_id == null || !hasDBAccessPermission()) return "";

        String[] projection = new String[]{
                "email_id",
                "json_response"
        };
        String selection = "email_id=?";
        String[] selectionArgs = new String[]{
                email_id
        };

        int column_json_response;
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_USER_LIBRARY, projection, selection, selectionArgs, null);

            // Only the first matching row is read; the finally block closes the cursor even on
            // this return.
            if (cursor != null && cursor.moveToFirst()) {
                column_json_response = cursor.getColumnIndex("json_response");

                return cursor.getString(column_json_response);
            }

        } finally {
            closeCursor(cursor);
        }

        return "";
    }

    private class InsertOrUpdateUserLibraryTask extends AsyncTask<Void, Void, Long> {
        private String email_id, json_response;

        public InsertOrUpdateUserLibraryTask(String email_id, String json_response) {
            this.email_id = email_id;
            this.json_response = json_response;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(Void... params) {

            return insertOrUpdateUserLibrary(getContentResolver(), email_id, json_response);
        }

        @Override
        protected void onPostExecute(Long result) {
            if (userLibraryInsertedOrUpdateListener != null)
                userLibraryInsertedOrUpdateListener.onUserLibraryInsertedOrUpdated(result);
        }
    }

    private class GetUserLibraryTask extends AsyncTask<Void, Void, String> {
        private String email_id;

        public GetUserLibraryTask(String email_id) {
            this.email_id = email_id;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {

            // Runs on a background thread; onPostExecute then hands the string to the get listener
            // on the main thread.
            return getMyLibrary(getContentResolver(), email_id);
        }

        @Override
        protected void onPostExecute(String result) {
            if (userLibraryGetListener != null)
                userLibraryGetListener.onUserLibraryGet(result);
        }
    }

    // defining Interfaces and Listeners

    public interface UserLibraryInsertedOrUpdateListener {
        /**

         * @param status inserted row id or number of updated rows <br>
         *               =0 if the insert failed <br>
         *               <0 for error, reason:
         *                  -> no email_id or json_response, or no db access permission
         */
        void onUserLibraryInsertedOrUpdated(long status);
    }

    public interface UserLibraryGetListener {
        /**
         * @param json_response stored json response, or "" when there is none
         */
        void onUserLibraryGet(String json_response);
    }

}
