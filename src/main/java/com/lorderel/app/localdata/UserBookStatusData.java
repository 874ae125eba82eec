/*
 * Reads and writes per-user book flags (is_downloaded, is_downloading, is_archived) in the user
 * book status table through ABNDataProvider, keyed by user_id, rental_id and book_id. Each public
 * method starts an AsyncTask whose doInBackground calls one of the private ContentResolver helpers
 * and whose onPostExecute hands the result to a listener on the main thread. An instance holds the
 * one listener passed to its constructor, and that listener decides both which flag column a
 * status query reads and which callback receives the result. getWhereQuery and getWhereArgs build
 * matching selection text and arguments for batched lookups, which the download task splits into
 * chunks of 250 models.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.util.BookUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBookStatusData extends BaseData {

    /**
     * Only the listener given to the constructor is set and the other four stay null; the tasks
     * test them in a fixed order to pick both the flag column and the callback.
     */
    private UserBookDownloadedListener userBookDownloadedListener;
    private UserBookDownloadingListener userBookDownloadingListener;
    private UserBookArchivedListener userBookArchivedListener;
    private UserBookStatusInsertUpdateListener userBookStatusInsertUpdateListener;
    private UserBookStatusDeleteListener userBookStatusDeleteListener;

    public UserBookStatusData(UserBookDownloadedListener listener) {
        this.userBookDownloadedListener = listener;
    }

    public UserBookStatusData(UserBookDownloadingListener listener) {
        this.userBookDownloadingListener = listener;
    }

    public UserBookStatusData(UserBookArchivedListener listener) {
        this.userBookArchivedListener = listener;
    }

    public UserBookStatusData(UserBookStatusInsertUpdateListener listener) {
        this.userBookStatusInsertUpdateListener = listener;
    }

    public UserBookStatusData(UserBookStatusDeleteListener listener) {
        this.userBookStatusDeleteListener = listener;
    }

    /**
     * @see #getBookStatus(ContentResolver, String, List, String)
     */
    public UserBookStatusData isBookDownloaded(String user_id, List<LibraryModel> bookStatusList) {
        // The task only starts when the application context is valid; otherwise nothing is queried
        // and the listener is never called, though this instance is still returned for chaining.
        if (ABNApplication.isContextValid())
            new UserBookDownloadTask(user_id, bookStatusList)
                    .execute();

        return this;
    }

    /**
     * @see #getBookStatus(ContentResolver, String, List, String)
     */
    public UserBookStatusData isBookDownloading(String user_id, LibraryModel bookStatus) {
        // Wraps the single model in a list so it goes through the same batched query; the column
        // read is chosen by this instance's listener, not by the method name.
        if (ABNApplication.isContextValid()) {
            List<LibraryModel> libraryModels = new ArrayList<>();
            libraryModels.add(bookStatus);

            new UserBookDownloadTask(user_id, libraryModels).execute();
        }

        return this;
    }

    public UserBookStatusData isBookDownloading(String user_id, List<LibraryModel> bookStatuses) {
        if (ABNApplication.isContextValid())
            new UserBookDownloadTask(user_id, bookStatuses).execute();

        return this;
    }

    /**
     * @see #getBookStatus(ContentResolver, String, List, String)
     */
    public UserBookStatusData isBookArchived(String user_id, LibraryModel bookStatus) {
        // As with the other lookups, the column comes from the constructor's listener, so only an
        // instance built with a UserBookArchivedListener reads is_archived here.
        if (ABNApplication.isContextValid()) {
            List<LibraryModel> libraryModels = new ArrayList<>();
            libraryModels.add(bookStatus);

            new UserBookDownloadTask(user_id, libraryModels).execute();
        }

        return this;
    }

    /**
     * @see #insertOrUpdateBookStatus(ContentResolver, String, String, String, String, String, String)
     */
    public UserBookStatusData insertOrUpdateBookStatus(String user_id, String rental_id, String book_id, String is_downloaded, String is_downloading, String is_archived) {
        // Unlike the lookups, this starts without a context check; invalid flags or a missing
        // permission arrive as -1 in the listener's callback.
        new UserBookStatusChangeTask(user_id, rental_id, book_id, is_downloaded, is_downloading, is_archived)
                .execute();

        return this;
    }

    /**
     * @see #deleteBookStatus(ContentResolver, String[])
     */
    public UserBookStatusData deleteBookStatus(String[] ids, List<LibraryModel> libraryModels) {
        // The ids are matched against the id column, the same column getBookStatus copies into
        // dbId, and the models name the books whose downloaded files are removed too.
        new UserBookDeleteTask(ids, libraryModels).execute();

        return this;
    }

    /**
     *
     * @return key: LibraryModel value: local db status of the given column
     * @see LibraryModel#isEquals(String, String)
     */
    private Map<LibraryModel, Boolean> getBookStatus(ContentResolver contentResolver, String user_id, List<LibraryModel> libraryModels, String identifier) {
        // Every requested model starts as false, so models with no matching row, a null user or no
        // permission still appear in the result as false.
        Map<LibraryModel, Boolean> db_libraryModels = new HashMap<>();

        for (LibraryModel libraryModel : libraryModels) {
            db_libraryModels.put(libraryModel, false);
        }

        if (user_id == null || !hasDBAccessPermission()) return db_libraryModels;

        String[] projection = new String[]{
                "id",
                "rental_id",
                "book_id",
                identifier
        };
        // For two models the selection becomes user_id=? AND ((rental_id=? AND book_id=?) OR
        // (rental_id=? AND book_id=?)) with five arguments; an empty list leaves just user_id=?.
        String whereQueryStr = getWhereQuery(libraryModels);

        String selection = "user_id=?" + (TextUtils.isEmpty(whereQueryStr) ? "" : " AND " + whereQueryStr);
        // getWhereArgs must yield arguments in the same order as the placeholders from
        // getWhereQuery, or rows match the wrong pairs.
        String[] selectionArgs = getWhereArgs(user_id, libraryModels);

        String id, rental_id, book_id, status;
        int column_id, column_rental_id, column_book_id, column_status;

        Cursor cursor = null;

        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, projection, selection, selectionArgs, null);
            // An empty result returns the all-false map; the finally block still closes the cursor
            // on this early return.
            if (cursor == null || !cursor.moveToFirst()) return db_libraryModels;

            while (!cursor.isAfterLast()) {
                column_id = cursor.getColumnIndex("id");
                column_rental_id = cursor.getColumnIndex("rental_id");
                column_book_id = cursor.getColumnIndex("book_id");
                column_status = cursor.getColumnIndex(identifier);

                // The id column is read as an int and kept as a string here, then parsed back into
                // dbId below.
                id = cursor.getInt(column_id) + "";
                rental_id = cursor.getString(column_rental_id);
                book_id = cursor.getString(column_book_id);
                status = cursor.getString(column_status);

                // Each row goes to the first model whose isEquals accepts its rental_id and
                // book_id; that model gets the row id as dbId, and its flag is true only for a
                // stored y in any case.
                for (LibraryModel libraryModel : libraryModels) {
                    if (libraryModel.isEquals(rental_id, book_id)) {
                        libraryModel.dbId = Integer.parseInt(id);

                        db_libraryModels.put(libraryModel, "y".equalsIgnoreCase(status));
                        break;
                    }
                }

                // If two rows match the same model, the later row's flag overwrites the earlier
                // one in the map.
                cursor.moveToNext();
            }
        } finally {
            closeCursor(cursor);
        }

        return db_libraryModels;
    }

    /**
     * @return inserted row id, number of updated rows, 0 if the insert failed or -1 for invalid input
     */
    private long insertOrUpdateBookStatus(ContentResolver contentResolver, String user_id, String rentalId, String bookId, String is_downloaded, String is_downloading, String is_archived) {
        // Returns -1 before touching the database when any argument is null or database access is
        // not permitted.
        if (user_id == null || rentalId == null || bookId == null || is_downloaded == null || is_downloading == null || is_archived == null ||
                !hasDBAccessPermission()) return -1;

        // Each flag must be y or n, ignoring case; any other value returns -1 without writing.
        if (!"y".equalsIgnoreCase(is_downloaded) && !"n".equalsIgnoreCase(is_downloaded)) return -1;
        if (!"y".equalsIgnoreCase(is_downloading) && !"n".equalsIgnoreCase(is_downloading)) return -1;
        if (!"y".equalsIgnoreCase(is_archived) && !"n".equalsIgnoreCase(is_archived)) return -1;

        ContentValues values = new ContentValues();

        values.put("user_id", user_id);
        values.put("rental_id", rentalId);
        values.put("book_id", bookId);
        values.put("is_downloaded", is_downloaded);
        values.put("is_downloading", is_downloading);
        values.put("is_archived", is_archived);

        // The existence check needs only one column, since a row is identified by the user, rental
        // and book triple in the selection.
        String[] projection = new String[]{
                "user_id"
        };
        String selection = "user_id=? AND rental_id=? AND book_id=?";
        String[] selectionArgs = new String[]{
                user_id,
                rentalId,
                bookId
        };

        Cursor cursor = null;

        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, projection, selection, selectionArgs, null);
            // When a row for the triple exists, all three flags are overwritten and the updated
            // row count is returned; otherwise a new row is inserted and its id parsed from the
            // returned URI, or 0 if insert returned null.
            if (cursor != null && cursor.moveToFirst()) {
                return getContentResolver().update(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, values, selection, selectionArgs);
            } else {
                Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, values);

                return uri == null ? 0 : ContentUris.parseId(uri);
            }

        } finally {
            closeCursor(cursor);
        }
    }


    /**
     * The first argument is always user_id, followed by one id and book_id pair per model, so N
     * models yield 2N+1 arguments and a null or empty list yields only user_id; the model's id
     * fills each rental_id placeholder.
     */
    protected String[] getWhereArgs(String user_id, List<LibraryModel> libraryModels) {
        String[] whereArgs;

        if (libraryModels != null && libraryModels.size() > 0) {
            int index = 0;
            whereArgs = new String[libraryModels.size() * 2 + 1];

            whereArgs[index++] = user_id;

            for (int i = 0; i < libraryModels.size(); i++) {
                LibraryModel libraryModel = libraryModels.get(i);
                whereArgs[index++] = libraryModel.id;
                whereArgs[index++] = libraryModel.book_id;
            }

        } else {
            whereArgs = new String[]{user_id};
        }

        return whereArgs;
    }

    /**
     * (rental_id=? AND book_id=?) OR (rental_id=? AND book_id=?) OR ...
     */
    protected String getWhereQuery(List<LibraryModel> libraryModels) {
        // Returns the empty string for a null or empty list, which getBookStatus treats as no
        // extra condition.
        String query = "";

        if (libraryModels != null && libraryModels.size() > 0) {
            StringBuilder sb = new StringBuilder();

            // The outer parentheses keep the OR chain grouped so it binds as a whole to the
            // preceding user_id=? AND.
            sb.append("(");
            for (int i=0; i<libraryModels.size(); i++) {
                sb.append("(").append("rental_id").append("=? AND ")
                        .append("book_id").append("=?").append(")");

                if (i < libraryModels.size()-1)
                    sb.append(" OR ");
            }
            sb.append(")");

            query = sb.toString();
        }

        return query;
    }

    private long deleteBookStatus(ContentResolver contentResolver, String[] db_idArray) {
        // Returns -1 without deleting when there are no ids; otherwise the provider's count of
        // deleted rows.
        if (db_idArray == null || db_idArray.length == 0) return -1;

        // One placeholder per id, so three ids give id in (?,?,?) bound to the array itself.
        String selection = String.format("id in (%s)", TextUtils.join(",", Collections.nCopies(db_idArray.length, "?")));

        return contentResolver.delete(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, selection, db_idArray);
    }

    /**
     * Runs getBookStatus off the main thread in chunks and delivers the merged map to the status
     * listener.
     */
    private class UserBookDownloadTask extends AsyncTask<Void, Void, Map<LibraryModel, Boolean>> {
        private String user_id;
        private List<LibraryModel> libraryModels;

        public UserBookDownloadTask(String user_id, List<LibraryModel> libraryModels) {
            this.user_id = user_id;
            this.libraryModels = libraryModels;
        }

        @Override
        protected void onPreExecute() {

        }

        /**
         * Queries the status for the library models in chunks of 250.
         */
        @Override
        protected Map<LibraryModel, Boolean> doInBackground(Void... params) {
            Map<LibraryModel, Boolean> returnMap;

            // A null list yields an empty map, which is still passed to the listener.
            if (libraryModels == null) {
                returnMap = new HashMap<>();
            } else {
                // The flag column follows the first non-null listener in the order downloaded,
                // downloading, archived.
                String identifier = "";

                if (userBookDownloadedListener != null)
                    identifier = "is_downloaded";
                else if (userBookDownloadingListener != null)
                    identifier = "is_downloading";
                else if (userBookArchivedListener != null)
                    identifier = "is_archived";

                returnMap = new HashMap<>();
                // Chunks of at most 250 models keep each query to at most 501 arguments; for 600
                // models the ranges are [0,250), [250,500) and [500,600), and an empty list gives
                // toIndex 0 so the loop never runs.
                int fromIndex = 0;
                int toIndex = 250;
                toIndex = (libraryModels.size() < toIndex) ? libraryModels.size() : toIndex;
                List<LibraryModel> subList;
                Map<LibraryModel, Boolean> returned;

                while (fromIndex < toIndex) {
                    // subList is a view of the caller's list, so getBookStatus sets dbId on the
                    // caller's own model objects.
                    subList = libraryModels.subList(fromIndex, toIndex);
                    returned = getBookStatus(getContentResolver(), user_id, subList, identifier);

                    returnMap.putAll(returned);

                    fromIndex = toIndex;
                    toIndex += 250;
                    toIndex = (toIndex > libraryModels.size()) ? libraryModels.size() : toIndex;
                }
            }

            return returnMap;
        }

        @Override
        protected void onPostExecute(Map<LibraryModel, Boolean> bookStatusList) {
            // Runs on the main thread; only the first non-null listener, in the same order as the
            // column choice, receives the map.
            if (userBookDownloadedListener != null)
                userBookDownloadedListener.onUserBookDownloaded(bookStatusList);
            else if (userBookDownloadingListener != null)
                userBookDownloadingListener.onUserBookDownloading(bookStatusList);
            else if (userBookArchivedListener != null)
                userBookArchivedListener.onUserBookArchived(bookStatusList);
        }
    }

    private class UserBookStatusChangeTask extends AsyncTask<Void, Void, Long> {
        private String user_id, rental_id, book_id, is_downloaded, is_downloading, is_archived;

        public UserBookStatusChangeTask(String user_id, String rental_id, String book_id, String is_downloaded, String is_downloading, String is_archived) {
            this.user_id = user_id;
            this.rental_id = rental_id;
            this.book_id = book_id;
            this.is_downloaded = is_downloaded;
            this.is_downloading = is_downloading;
            this.is_archived = is_archived;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(Void... params) {

            // The Long is the insert id, update count, 0 or -1 that insertOrUpdateBookStatus
            // returns.
            return insertOrUpdateBookStatus(getContentResolver(), user_id, rental_id, book_id, is_downloaded, is_downloading, is_archived);
        }

        @Override
        protected void onPostExecute(Long result) {
            if (userBookStatusInsertUpdateListener != null)
                userBookStatusInsertUpdateListener.onUserBookStatusChange(result);
        }
    }

    private class UserBookDeleteTask extends AsyncTask<Void, Void, Long> {
        private String[] db_idArray;
        private List<LibraryModel> libraryModels;

        public UserBookDeleteTask(String[] db_idArray, List<LibraryModel> libraryModels) {
            this.db_idArray = db_idArray;
            this.libraryModels = libraryModels;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Long doInBackground(Void... params) {

            // Row deletion runs first; each model's download files are then removed by book ean
            // whether or not any rows were deleted.
            long result = deleteBookStatus(getContentResolver(), db_idArray);

            File file;

            for (LibraryModel libraryModel : libraryModels) {
                file = BookUtil.getDownloadFile(libraryModel.book.ean);
                // Only paths that exist are passed to BookUtil.deleteAllFiles.
                if (file.exists())
                    BookUtil.deleteAllFiles(file);
            }

            return result;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (userBookStatusDeleteListener != null)
                userBookStatusDeleteListener.onUserBookStatusDelete(result);
        }
    }



    // defining Interfaces and Listeners

    public interface UserBookDownloadedListener {
        /**

         * @param bookStatusList key: LibraryModel value: isDownloaded status
         */
        void onUserBookDownloaded(Map<LibraryModel, Boolean> bookStatusList);
    }

    public interface UserBookDownloadingListener {
        /**

         * @param bookStatusList key: LibraryModel value: is_downloading status
         */
        void onUserBookDownloading(Map<LibraryModel, Boolean> bookStatusList);
    }

    public interface UserBookArchivedListener {
        /**

         * @param bookStatusList key: LibraryModel value: is_archived status
         */
        void onUserBookArchived(Map<LibraryModel, Boolean> bookStatusList);
    }

    public interface UserBookStatusInsertUpdateListener {
        /**
         * status carries insertOrUpdateBookStatus's result: row id or update count, 0 for a failed
         * insert, -1 for invalid input or no permission.
         */
        void onUserBookStatusChange(long status);
    }

    public interface UserBookStatusDeleteListener {
        /**
         * status is the number of deleted rows, or -1 when no ids were given.
         */
        void onUserBookStatusDelete(long status);
    }

}
