/*
 * Exposes a private SQLite database of five tables through Android's ContentProvider interface,
 * with one content URI per table. A static UriMatcher maps each table URI to an integer code.
 * insert, update, delete, query and getType all switch on that code to pick the table name, and a
 * URI that matches no code falls through and leaves the method's default result. The nested
 * SQLiteHelper creates every table on first open and, on a version bump, runs only the
 * manual-bookmark script. Every data method opens the database through getDb, which turns an open
 * failure into a null handle, so that case also yields the defaults.
 */
package com.lorderel.app.localdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lorderel.app.Config;

public class ABNDataProvider extends ContentProvider {
    /**
     * Set in onCreate, which the platform calls before any data method; getDb reads it on every
     * insert, update, delete and query.
     */
    private SQLiteHelper sqLiteHelper;
    /**
     * Used both to build the content URIs below and to register paths with the UriMatcher, so a
     * caller's URI matches only when its authority equals this string exactly.
     */
    private static final String PROVIDER_NAME = "com.audiobooklender.app.localdata.ABNDataProvider";
    /**
     * Chosen once, when the class loads, from Config.isLenderApp(); the two outcomes name
     * different files in the books folder that SQLiteHelper builds.
     */
    private static final String DATABASE_NAME = (Config.isLenderApp() ? "db_audiobook_lender" : "db_audiobook_now");
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on databases stamped with a lower number,
     * so onUpgrade must then create whatever that older schema lacks.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Column names shared by the table scripts and by callers building ContentValues and
     * selections; every column except id is declared text, so flags such as is_downloaded and
     * times such as time_marked are stored as strings.
     */
    public static final String KEY_ARCHIVED = "is_archived";
    public static final String KEY_AUTH_TOKEN = "auth_token";
    public static final String KEY_BOOK_ID = "book_id";
    public static final String KEY_CHAPTER = "chapter";
    public static final String KEY_CREATED_TIME = "created_time";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_DOWNLOADED = "is_downloaded";
    public static final String KEY_DOWNLOADING = "is_downloading";
    public static final String KEY_EMAIL_ID = "email_id";
    public static final String KEY_ID = "id";
    public static final String KEY_JSON_RESPONSE = "json_response";
    public static final String KEY_MARKED = "marked";
    public static final String KEY_RENTAL_ID = "rental_id";
    public static final String KEY_TIME_MARKED = "time_marked";
    public static final String KEY_TRACK_ID = "track_id";
    public static final String KEY_USER_ID = "user_id";

    private static final String TABLE_MANAGE_USER_BOOK = "tbl_manage_user_books";
    /**
     * Each script uses create table if not exists, so running it against a database that already
     * has the table changes nothing; onUpgrade relies on this.
     */
    private static final String SCRIPT_CREATE_TABLE_MANAGE_USER_BOOK =
            "create table if not exists " + TABLE_MANAGE_USER_BOOK + " (" +
                    "id integer primary key autoincrement, " +
                    KEY_USER_ID + " text, " +
                    KEY_RENTAL_ID + " text, " +
                    KEY_BOOK_ID + " text, " +
                    KEY_CHAPTER + " text, " +
                    KEY_DOWNLOADED + " text " +
                    ");";

    private static final String TABLE_USER_BOOK_STATUS = "tbl_user_books_status";
    private static final String SCRIPT_CREATE_TABLE_USER_BOOK_STATUS =
            "create table if not exists " + TABLE_USER_BOOK_STATUS + " (" +
                    "id integer primary key autoincrement, " +
                    KEY_USER_ID + " text, " +
                    KEY_RENTAL_ID + " text, " +
                    KEY_BOOK_ID + " text, " +
                    KEY_DOWNLOADED + " text, " +
                    KEY_DOWNLOADING + " text, " +
                    KEY_ARCHIVED + " text " +
                    ");";

    /**
     * Keeps a whole JSON response as one text value per email id; nothing in this provider parses
     * it.
     */
    private static final String TABLE_USER_LIBRARY = "tbl_user_library";
    private static final String SCRIPT_CREATE_TABLE_USER_LIBRARY =
            "create table if not exists " + TABLE_USER_LIBRARY + " (" +
                    "id integer primary key autoincrement, " +
                    KEY_EMAIL_ID + " text, " +
                    KEY_JSON_RESPONSE + " text " +
                    ");";

    /**
     * Holds the playback position per email and rental; BookmarkData updates an existing row for
     * that pair instead of inserting another.
     */
    private static final String TABLE_BOOKMARK = "tbl_bookmark";
    private static final String SCRIPT_CREATE_TABLE_BOOKMARK =
            "create table if not exists " + TABLE_BOOKMARK + " (" +
                    "id integer primary key autoincrement, " +
                    KEY_EMAIL_ID + " text, " +
                    KEY_RENTAL_ID + " text, " +
                    KEY_TRACK_ID + " text, " +
                    KEY_TIME_MARKED + " text " +
                    ");";

    /**
     * The only table onUpgrade creates, so a database opened at an older version gains it while
     * keeping its other tables and rows.
     */
    private static final String TABLE_MANUAL_BOOKMARK = "tbl_manual_bookmark";
    private static final String SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK =
            "create table if not exists " + TABLE_MANUAL_BOOKMARK + " (" +
                    "id integer primary key autoincrement, " +
                    KEY_RENTAL_ID + " text, " +
                    KEY_MARKED + " text, " +
                    KEY_TRACK_ID + " text, " +
                    KEY_CREATED_TIME + " text, " +
                    KEY_DESCRIPTION + " text, " +
                    KEY_AUTH_TOKEN + " text " +
                    ");";

    public static final Uri CONTENT_URI_MANAGE_USER_BOOK = Uri.parse("content://" + PROVIDER_NAME + "/" +
            TABLE_MANAGE_USER_BOOK);

    public static final Uri CONTENT_URI_USER_BOOK_STATUS = Uri.parse("content://" + PROVIDER_NAME + "/" +
            TABLE_USER_BOOK_STATUS);

    public static final Uri CONTENT_URI_USER_LIBRARY = Uri.parse("content://" + PROVIDER_NAME + "/" +
            TABLE_USER_LIBRARY);

    public static final Uri CONTENT_URI_BOOKMARK = Uri.parse("content://" + PROVIDER_NAME + "/" +
            TABLE_BOOKMARK);

    public static final Uri CONTENT_URI_MANUAL_BOOKMARK = Uri.parse("content://" + PROVIDER_NAME + "/" +
            TABLE_MANUAL_BOOKMARK);

    /**
     * Match codes returned by uriMatcher; only their distinctness matters, since
     * UriMatcher.NO_MATCH (-1) already marks an unrecognised URI.
     */
    private static final int BOOKMARK = 1;
    private static final int MANAGE_USER_BOOK = 2;
    private static final int MANUAL_BOOKMARK = 3;
    private static final int USER_BOOK_STATUS = 4;
    private static final int USER_LIBRARY = 5;

    private static final UriMatcher uriMatcher = getUriMatcher();

    private static UriMatcher getUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_BOOKMARK, BOOKMARK);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_MANAGE_USER_BOOK, MANAGE_USER_BOOK);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_MANUAL_BOOKMARK, MANUAL_BOOKMARK);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_USER_BOOK_STATUS, USER_BOOK_STATUS);
        uriMatcher.addURI(PROVIDER_NAME, TABLE_USER_LIBRARY, USER_LIBRARY);
        return uriMatcher;
    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; the database file is not opened until getDb first asks for a
        // handle.
        sqLiteHelper = new SQLiteHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return false;
    }

    public class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            // Passing a full path as the name makes SQLiteOpenHelper use that exact file, e.g.
            // <filesDir>/books/db_audiobook_now, instead of the default databases folder.
            super(context, context.getFilesDir().getPath() + "/books/" + name, null, version);
        }

        /**
         * Runs once, when the file has no schema yet, and creates all five tables;
         * SQLiteOpenHelper runs it inside a transaction and then stamps DATABASE_VERSION.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(SCRIPT_CREATE_TABLE_MANAGE_USER_BOOK);
            db.execSQL(SCRIPT_CREATE_TABLE_USER_BOOK_STATUS);
            db.execSQL(SCRIPT_CREATE_TABLE_USER_LIBRARY);
            db.execSQL(SCRIPT_CREATE_TABLE_BOOKMARK);
            db.execSQL(SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs whatever the old and new versions are; for example, going from 2 to 3 adds
            // tbl_manual_bookmark if it is missing and leaves the other four tables and their rows
            // untouched.
            db.execSQL(SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK);
        }
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // Returns authority/table for a recognised URI and an empty string otherwise, so an
        // unknown URI raises no error here.
        switch (uriMatcher.match(uri)) {
            case BOOKMARK:
                return PROVIDER_NAME + "/" + TABLE_BOOKMARK;
            case MANAGE_USER_BOOK:
                return PROVIDER_NAME + "/" + TABLE_MANAGE_USER_BOOK;
            case MANUAL_BOOKMARK:
                return PROVIDER_NAME + "/" + TABLE_MANUAL_BOOKMARK;
            case USER_BOOK_STATUS:
                return PROVIDER_NAME + "/" + TABLE_USER_BOOK_STATUS;
            case USER_LIBRARY:
                return PROVIDER_NAME + "/" + TABLE_USER_LIBRARY;
            default:
                return "";
        }
    }

    // Returns null if the database cannot be opened.
    private SQLiteDatabase getDb(boolean writable) {
        SQLiteDatabase db = null;

        try {
            // Either call can throw when the file cannot be opened; that is logged and turned into
            // null, which every caller checks before touching the database.
            db = writable ? sqLiteHelper.getWritableDatabase() : sqLiteHelper.getReadableDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return db;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // rowId stays -1 and _uri stays null when the database is unavailable, the URI is unknown
        // or the insert fails, so the caller sees null in all three cases.
        long rowId = -1;
        Uri _uri = null;
        try {
            SQLiteDatabase db = getDb(true);
            if (db != null) {
                switch (uriMatcher.match(uri)) {
                    case BOOKMARK:
                        rowId = db.insert(TABLE_BOOKMARK, "", values);
                        // SQLiteDatabase.insert returns -1 on failure and autoincrement ids start
                        // at 1, so a positive id means a row was written; only then is the row
                        // URI, e.g. .../tbl_bookmark/7, built and a change notified on it.
                        if (rowId > 0) {
                            _uri = ContentUris.withAppendedId(CONTENT_URI_BOOKMARK, rowId);
                            getContext().getContentResolver().notifyChange(_uri, null);
                        }
                        break;
                    case MANAGE_USER_BOOK:
                        rowId = db.insert(TABLE_MANAGE_USER_BOOK, "", values);
                        if (rowId > 0) {
                            _uri = ContentUris.withAppendedId(CONTENT_URI_MANAGE_USER_BOOK, rowId);
                            getContext().getContentResolver().notifyChange(_uri, null);
                        }
                        break;
                    case MANUAL_BOOKMARK:
                        rowId = db.insert(TABLE_MANUAL_BOOKMARK, "", values);
                        if (rowId > 0) {
                            _uri = ContentUris.withAppendedId(CONTENT_URI_MANUAL_BOOKMARK, rowId);
                            getContext().getContentResolver().notifyChange(_uri, null);
                        }
                        break;
                    case USER_BOOK_STATUS:
                        rowId = db.insert(TABLE_USER_BOOK_STATUS, "", values);
                        if (rowId > 0) {
                            _uri = ContentUris.withAppendedId(CONTENT_URI_USER_BOOK_STATUS, rowId);
                            getContext().getContentResolver().notifyChange(_uri, null);
                        }
                        break;
                    case USER_LIBRARY:
                        rowId = db.insert(TABLE_USER_LIBRARY, "", values);
                        if (rowId > 0) {
                            _uri = ContentUris.withAppendedId(CONTENT_URI_USER_LIBRARY, rowId);
                            getContext().getContentResolver().notifyChange(_uri, null);
                        }
                        break;
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
        return _uri;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Zero covers an unavailable database, an unknown URI, no matching rows and a caught
        // runtime exception alike.
        int count = 0;

        try {
            SQLiteDatabase db = getDb(true);

            if (db != null) {
                switch (uriMatcher.match(uri)) {
                    case BOOKMARK:
                        // A null selection updates every row of the table; unlike insert, this
                        // method sends no change notification.
                        count = db.update(TABLE_BOOKMARK, values, selection, selectionArgs);
                        break;
                    case MANAGE_USER_BOOK:
                        count = db.update(TABLE_MANAGE_USER_BOOK, values, selection, selectionArgs);
                        break;
                    case MANUAL_BOOKMARK:
                        count = db.update(TABLE_MANUAL_BOOKMARK, values, selection, selectionArgs);
                        break;
                    case USER_BOOK_STATUS:
                        count = db.update(TABLE_USER_BOOK_STATUS, values, selection, selectionArgs);
                        break;
                    case USER_LIBRARY:
                        count = db.update(TABLE_USER_LIBRARY, values, selection, selectionArgs);
                        break;
                }
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }

        return count;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Errors from db.delete are not caught here and reach the caller; a null selection deletes
        // every row of the matched table.
        int count = 0;
        SQLiteDatabase db = getDb(true);

        if (db != null) {
            switch (uriMatcher.match(uri)) {
                case BOOKMARK:
                    count = db.delete(TABLE_BOOKMARK, selection, selectionArgs);
                    break;
                case MANAGE_USER_BOOK:
                    count = db.delete(TABLE_MANAGE_USER_BOOK, selection, selectionArgs);
                    break;
                case MANUAL_BOOKMARK:
                    count = db.delete(TABLE_MANUAL_BOOKMARK, selection, selectionArgs);
                    break;
                case USER_BOOK_STATUS:
                    count = db.delete(TABLE_USER_BOOK_STATUS, selection, selectionArgs);
                    break;
                case USER_LIBRARY:
                    count = db.delete(TABLE_USER_LIBRARY, selection, selectionArgs);
                    break;
            }
        }

        return count;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        // Returns null for an unavailable database or an unknown URI; otherwise the caller owns
        // the cursor and must close it, as BookmarkData does through closeCursor.
        Cursor cursor = null;
        SQLiteDatabase db = getDb(false);

        if (db != null) {
            switch (uriMatcher.match(uri)) {
                case BOOKMARK:
                    // groupBy and having are passed as null, so callers can project, filter and
                    // sort but no grouping is applied.
                    cursor = db.query(TABLE_BOOKMARK, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case MANAGE_USER_BOOK:
                    cursor = db.query(TABLE_MANAGE_USER_BOOK, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case MANUAL_BOOKMARK:
                    cursor = db.query(TABLE_MANUAL_BOOKMARK, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case USER_BOOK_STATUS:
                    cursor = db.query(TABLE_USER_BOOK_STATUS, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
                case USER_LIBRARY:
                    cursor = db.query(TABLE_USER_LIBRARY, projection, selection, selectionArgs, null, null, sortOrder);
                    break;
            }
        }

        return cursor;
    }
}
