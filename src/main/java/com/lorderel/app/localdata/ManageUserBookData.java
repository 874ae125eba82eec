/*
 * Tracks, per user, rental and book, which chapters are flagged as downloaded in a local content
 * provider table, reading and writing that flag off the main thread. Each public entry point
 * starts an AsyncTask. Its doInBackground calls the synchronous query or insert-or-update method,
 * and its onPostExecute hands the resulting map to the listener given to the constructor. Each
 * instance holds one listener only, so a reader instance receives download maps and a writer
 * instance receives write results; the other callback is skipped because its listener is null. The
 * flag is stored as the string y or n in the is_downloaded column.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.model.ChapterModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManageUserBookData extends BaseData {

    private ChapterDownloadListener chapterDownloadListener;
    private ChapterInsertedOrUpdateListener chapterInsertedOrUpdateListener;

    public ManageUserBookData(ChapterDownloadListener chapterDownloadListener) {
        this.chapterDownloadListener = chapterDownloadListener;
    }

    public ManageUserBookData(ChapterInsertedOrUpdateListener chapterInsertedOrUpdateListener) {
        this.chapterInsertedOrUpdateListener = chapterInsertedOrUpdateListener;
    }

    /**
     * Skips the lookup entirely when ABNApplication.isContextValid() is false, and the listener is
     * then never called. The varargs let callers pass a single chapter or the array from
     * toChapterArray.
     */
    public void isChapterDownloaded(String userId, String rentalId, String bookId, String... chapters) {
        if (ABNApplication.isContextValid()) {
            new ChapterDownloadTask(userId, rentalId, bookId, chapters).execute();
        }
    }

    /**
     * Unlike the lookup, this starts its task without checking context validity. All chapters are
     * written in turn inside one background task, and their per-chapter results reach the listener
     * together.
     */
    public void insertOrUpdateSavedChapter(String userId, String rentalId, String bookId, String[] chapters, String isDownloaded) {
        new InsertOrUpdateChapterTask(userId, rentalId, bookId, chapters, isDownloaded).execute();
    }

    /**
     * Keeps list order, so element i of the array is the chapter field of chapters.get(i); an
     * empty list gives an empty array.
     */
    public static String[] toChapterArray(List<ChapterModel> chapters) {
        String[] chaptersOut = new String[chapters.size()];

        for (int i = 0; i < chaptersOut.length; i++) {
            chaptersOut[i] = chapters.get(i).chapter;
        }

        return chaptersOut;
    }

    private Map<String, Boolean> getChaptersDownloaded(ContentResolver contentResolver, String userId, String rentalId, String bookId, String[] chapters) {

        Map<String, Boolean> chapterDownloaded = new HashMap<>();

        // Every requested chapter starts as false, so chapters with no stored row still appear in
        // the result. Duplicates collapse to one key, e.g. {"1","2","1"} gives {1=false, 2=false}.
        for (String chapter : chapters) {
            if (chapterDownloaded.get(chapter) == null) {
                chapterDownloaded.put(chapter, false);
            }
        }

        // Each early return still hands back the all-false map rather than null, so listeners can
        // look up any requested chapter.
        if (userId == null || rentalId == null || bookId == null) {
            return chapterDownloaded;
        }

        if (chapters.length == 0) {
            return chapterDownloaded;
        }

        if (!hasDBAccessPermission()) {
            return chapterDownloaded;
        }

        String[] projection = new String[]{
                "chapter",
                "is_downloaded"};

        // SQL binds arguments in placeholder order, so the array from getWhereInArgs must begin
        // with the three ids for user_id, rental_id and book_id, followed by the values for the
        // chapter clause.
        String where = "user_id=? AND rental_id=? AND book_id=? AND " + getInQuery("chapter", chapters);

        String[] whereArgs = getWhereInArgs(chapters, userId, rentalId, bookId);

        Cursor cursor = null;

        try {

            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_MANAGE_USER_BOOK,
                    projection, where, whereArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int iChapter = cursor.getColumnIndex("chapter");
                    int iIsDownloaded = cursor.getColumnIndex("is_downloaded");

                    String chapterName = cursor.getString(iChapter);
                    // Only y, ignoring case, counts as downloaded; n, null or any other value
                    // gives false. E.g. a row with chapter=2 and is_downloaded=Y turns {1=false,
                    // 2=false} into {1=false, 2=true}.
                    boolean isDownloaded = "y".equalsIgnoreCase(cursor.getString(iIsDownloaded));
                    chapterDownloaded.put(chapterName, isDownloaded);

                    cursor.moveToNext();
                }
            }

        } finally {
            // Runs even if the query or a read throws; the exception itself still propagates to
            // the caller.
            closeCursor(cursor);
        }

        return chapterDownloaded;
    }

    /**
     * Returns -1 when an id or the flag is null, permission is missing, or the flag is not y/n.
     * Otherwise it returns the updated row count when a matching row exists, or the new row id
     * parsed from the insert URI. It returns 0 when the insert gives no URI or a disk I/O error is
     * caught.
     */
    public long insertOrUpdateSavedChapter(ContentResolver contentResolver
            , String userId
            , String rentalId
            , String bookId
            , String chapter
            , String isDownLoaded) {

        if (userId == null || rentalId == null || bookId == null || isDownLoaded == null) {
            return -1L;
        }

        if (!hasDBAccessPermission()) {
            return -1L;
        }

        if (!"y".equalsIgnoreCase(isDownLoaded) && !"n".equalsIgnoreCase(isDownLoaded)) {
            // Operation is valid only when we update the value Y or N
            return -1L;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("user_id", userId);
        contentValues.put("rental_id", rentalId);
        contentValues.put("book_id", bookId);
        contentValues.put("chapter", chapter);
        contentValues.put("is_downloaded", isDownLoaded);

        String[] projection = new String[]{"user_id"};

        String where = "user_id=? AND rental_id=? AND book_id=? AND chapter=?";

        String[] whereArgs = new String[]{userId, rentalId, bookId, chapter};

        Cursor cursor = null;

        try {

            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_MANAGE_USER_BOOK,
                    projection, where, whereArgs, null);

            // A row with the same four key values decides between update and insert, so repeated
            // calls for one chapter rewrite that row instead of adding another.
            if (cursor != null && cursor.moveToFirst()) {
                return getContentResolver().update(ABNDataProvider.CONTENT_URI_MANAGE_USER_BOOK, contentValues, where, whereArgs);
            } else {
                Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_MANAGE_USER_BOOK, contentValues);

                if (uri != null) {
                    return ContentUris.parseId(uri);
                }

                return 0L;
            }

        } catch (SQLiteDiskIOException sqLiteDiskIOException) {

            sqLiteDiskIOException.printStackTrace();

        } finally {

            closeCursor(cursor);

        }

        return 0L;
    }

    /**
     * Results are keyed by chapter, so a chapter repeated in the array keeps only the result of
     * its last write.
     */
    private class InsertOrUpdateChapterTask extends AsyncTask<Void, Void, Map<String, Long>> {

        private String userId, rentalId, bookId, downloaded;
        private String[] chapters;

        public InsertOrUpdateChapterTask(String userId, String rentalId, String bookId, String[] chapters, String downloaded) {
            this.userId = userId;
            this.rentalId = rentalId;
            this.bookId = bookId;
            this.chapters = chapters;
            this.downloaded = downloaded;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Map<String, Long> doInBackground(Void... params) {

            Map<String, Long> insertedOrUpdatedChapters = new HashMap<>();

            for (String chapter : chapters) {
                insertedOrUpdatedChapters.put(chapter, insertOrUpdateSavedChapter(getContentResolver(), userId, rentalId, bookId, chapter, downloaded));
            }

            return insertedOrUpdatedChapters;
        }

        @Override
        protected void onPostExecute(Map<String, Long> insertedOrUpdatedChapters) {
            // onPostExecute runs on the main thread, so the listener may touch UI. The listener is
            // null when this instance was built with the download listener.
            if (chapterInsertedOrUpdateListener != null) {
                chapterInsertedOrUpdateListener.onChapterInsertedOrUpdated(insertedOrUpdatedChapters);
            }
        }
    }

    private class ChapterDownloadTask extends AsyncTask<Void, Void, Map<String, Boolean>> {

        private String userId, rentalId, bookId;
        private String[] chapters;

        public ChapterDownloadTask(String userId, String rentalId, String bookId, String... chapters) {
            this.userId = userId;
            this.rentalId = rentalId;
            this.bookId = bookId;
            this.chapters = chapters;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Map<String, Boolean> doInBackground(Void... params) {
            return getChaptersDownloaded(getContentResolver(), userId, rentalId, bookId, chapters);
        }

        @Override
        protected void onPostExecute(Map<String, Boolean> chapterDownloaded) {
            if (chapterDownloadListener != null) {
                chapterDownloadListener.onChapterDownloaded(chapterDownloaded);
            }
        }
    }

    public interface ChapterDownloadListener {

        void onChapterDownloaded(Map<String, Boolean> chapterDownloaded);
    }

    public interface ChapterInsertedOrUpdateListener {

        void onChapterInsertedOrUpdated(Map<String, Long> insertedOrUpdatedChapters);
    }
}
