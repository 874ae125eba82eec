/*
 * Keeps an audiobook app's local SQLite state: per-chapter download flags, per-book download,
 * downloading and archived flags, a cached library JSON per email, one resume bookmark per email
 * and rental, and a list of manual bookmarks. Every public method follows the same path. It checks
 * its arguments and that a Context exists, then takes the static dbSyncObject lock. It opens the
 * database through a new SQLiteHelper, runs one query or write, and closes the helper again. The
 * upsert methods first read with openToRead to see whether a matching row exists, then reopen with
 * openToWrite to insert or update it.
 */
package com.lorderel.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorderel.app.model.BookmarkModel;
import com.lorderel.app.model.ManualBookmarkModel;

import java.util.ArrayList;
import java.util.List;

public class SQLiteAdapter {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold a database
	 * created with a lower version.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Used as the database file name inside the app's files directory under "books/" (see
	 * SQLiteHelper).
	 */
	private static final String DATABASE_NAME = "db_audiobook_now";

	private static final String TABLE_MANAGE_USER_BOOK= "tbl_manage_user_books";
	private static final String TABLE_USER_BOOK_STATUS= "tbl_user_books_status";
	private static final String TABLE_USER_LIBRARY= "tbl_user_library";
	private static final String TABLE_BOOKMARK = "tbl_bookmark";
	private static final String TABLE_MANUAL_BOOKMARK = "tbl_manual_bookmark";
	
	
	private static final String KEY_ID = "id";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_RENTAL_ID = "rental_id";
	private static final String KEY_TRACK_ID = "track_id";
	private static final String KEY_BOOK_ID = "book_id";
	private static final String KEY_CHAPTER = "chapter";
	private static final String KEY_DOWNLOADED = "is_downloaded";
	private static final String KEY_DOWNLOADING = "is_downloading";
	private static final String KEY_ARCHIVED = "is_archived";
	private static final String KEY_JSON_RESPONSE = "json_response";
	private static final String KEY_TIME_MARKED = "time_marked";
	private static final String KEY_MARKED = "marked";
	private static final String KEY_CREATED_TIME = "created_time";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_AUTH_TOKEN = "auth_token";	
	private static final String KEY_EMAIL_ID = "email_id";

	
	
	/**
	 * Every column except id is text, so flags are kept as the strings "y" or "n" rather than as
	 * integers.
	 */
	private static final String SCRIPT_CREATE_TABLE_MANAGE_USER_BOOK = "create table if not exists "
			+ TABLE_MANAGE_USER_BOOK + " ("
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_USER_ID + " text, "
			+ KEY_RENTAL_ID + " text, "
			+ KEY_BOOK_ID + " text, "
			+ KEY_CHAPTER + " text, "
			+ KEY_DOWNLOADED + " text"
			+ " );";
	
	
	private static final String SCRIPT_CREATE_TABLE_USER_BOOK_STATUS = "create table if not exists "
			+ TABLE_USER_BOOK_STATUS + " ("
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_USER_ID + " text, "
			+ KEY_RENTAL_ID + " text, "
			+ KEY_BOOK_ID + " text, "
			+ KEY_DOWNLOADED + " text, "
			+ KEY_DOWNLOADING + " text, "
			+ KEY_ARCHIVED + " text"
			+ " );";
	
	private static final String SCRIPT_CREATE_TABLE_USER_LIBRARY = "create table if not exists "
			+ TABLE_USER_LIBRARY + " ("
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_EMAIL_ID + " text, "
			+ KEY_JSON_RESPONSE + " text"
			+ " );";
	
	
	/**
	 * The upsert code treats email_id plus rental_id as the row key, so each rental holds one
	 * resume bookmark per email.
	 */
	private static final String SCRIPT_CREATE_TABLE_BOOKMARK = "create table if not exists "
			+ TABLE_BOOKMARK + " ("
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_EMAIL_ID + " text, "
			+ KEY_RENTAL_ID + " text, "
			+ KEY_TRACK_ID + " text, "
			+ KEY_TIME_MARKED + " text"
			+ " );";
	
	/**
	 * track_id in this table receives the chapter argument of insertManualBookmark, and auth_token
	 * is the filter used when the list is read back.
	 */
	private static final String SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK = "create table if not exists "
			+ TABLE_MANUAL_BOOKMARK + " ("
			+ KEY_ID + " integer primary key autoincrement, "
			+ KEY_RENTAL_ID + " text, "
			+ KEY_MARKED + " text, "
			+ KEY_TRACK_ID + " text, "
			+ KEY_CREATED_TIME + " text, "
			+ KEY_DESCRIPTION + " text, "
			+ KEY_AUTH_TOKEN + " text"
			+ " );";
	
	/**
	 * Static, so every SQLiteAdapter instance in the process locks the same object, and their
	 * open/query/close sequences cannot interleave.
	 */
	private static Object dbSyncObject = new Object();
	/**
	 * Keeps only the ASCII digits of the trimmed string and parses them, so " 12a3 " gives 123 and
	 * "-5" gives 5. It returns 0 for null, blank or digit-free input such as "abc", and when the
	 * digits overflow an int, because the NumberFormatException is caught.
	 */
	public static int parseInt(String num) {
		int intValue = 0;
		try {
			if (num != null) {
				num = num.trim();
				if (num.length() != 0)
					intValue = Integer.parseInt(num.replaceAll("[^\\d]", ""));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return intValue;
	}
	
	/**
	 * Inner class, so it can only be created through an adapter instance; onCreate builds all five
	 * tables on first open.
	 */
	public class SQLiteHelper extends SQLiteOpenHelper {

		public SQLiteHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			
			// The factory argument is ignored and null is passed instead, and the name becomes a
			// full path such as <filesDir>/books/db_audiobook_now rather than a name in the
			// default databases folder.
			super(context, context.getFilesDir().getPath() + "/books/" +  name,
					null, version);
		}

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
			// Only the manual-bookmark script runs on upgrade, and its "if not exists" makes it a
			// no-op when that table is already present.
			db.execSQL(SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK);
		}
	}

	/**
	 * Both fields are replaced by every openToRead/openToWrite call and are meant to be used only
	 * between an open and the matching close().
	 */
	private SQLiteHelper sqLiteHelper;
	private SQLiteDatabase sqLiteDatabase;

	private Context context;

	public SQLiteAdapter(Context c) {
		context = c;
	}

	/**
	 * Builds a fresh helper each time instead of reusing one, so each operation gets its own
	 * connection that close() later releases.
	 */
	private SQLiteAdapter openToRead() throws SQLException {
		sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getReadableDatabase();
		Log.d(getClass().getName(), "openToRead");
		return this;
	}

	private SQLiteAdapter openToWrite() throws SQLException {
		sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null,
				DATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getWritableDatabase();
		Log.d(getClass().getName(), "openToWrite");
		return this;
	}

	/**
	 * Closes through the helper, which also closes the database it handed out; sqLiteDatabase
	 * keeps pointing at that closed object until the next open.
	 */
	private void close() {
		sqLiteHelper.close();
		Log.d(getClass().getName(), "close");
	}

	/**
	 * The only check here is that a Context was supplied; no runtime permission is queried.
	 */
	private boolean hasDBAccessPermission() {
		if(context != null) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * A null where clause removes every row of the chapter table, and the return value is the
	 * number of rows deleted.
	 */
	public int deleteAllSavedChapters() {
		openToWrite();
		int iReturnCount = sqLiteDatabase.delete(TABLE_MANAGE_USER_BOOK, null, null);
				
		close();
		Log.d(getClass().getName(), "All log files deleted successfully.");
		return iReturnCount;
	}

	
	/**
	 * Matches on the autoincrement id, so the result is true only when exactly one row with that
	 * id existed and was removed.
	 */
	public boolean deleteStoredFile(int id) {
		openToWrite();
		int noOfRowsDeleted = sqLiteDatabase.delete(TABLE_MANAGE_USER_BOOK, KEY_ID
				+ "=?", new String[] { "" + id });

		close();
		return (1 == noOfRowsDeleted) ? true : false;
	}

	/**
	 * Looks up the chapter row for user, rental, book and chapter and reads its is_downloaded
	 * text. Only "y", in any case, counts as downloaded; a missing row, "n" or any other value
	 * gives false.
	 */
	public synchronized boolean isChapterDownloaded(String strUserId, String strRentalId, String strBookId, String strChapter) {
		
		if(strUserId == null || strRentalId == null || strBookId == null) {
			return false;
		}
		if(!hasDBAccessPermission()) {
			return false;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_USER_ID, strUserId);
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		contentValues.put(KEY_BOOK_ID, strBookId);
		contentValues.put(KEY_CHAPTER, strChapter);

		boolean isDownloaded = false;
		
		synchronized(dbSyncObject){
			openToRead();

			final String Query = "SELECT * FROM " + TABLE_MANAGE_USER_BOOK
					+ " WHERE " + KEY_USER_ID + "=?" + " AND " + KEY_RENTAL_ID + "=?"
					+ " AND " + KEY_BOOK_ID + "=?"
					+ " AND " + KEY_CHAPTER + "=?";
		
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strUserId,strRentalId,strBookId,strChapter});

			// Only the first matching row is read; if duplicates exist, later rows are ignored.
			if (cursor.moveToFirst()) {
				int index_DOWNLOADED = cursor.getColumnIndex(KEY_DOWNLOADED);
				String strDownloaded = cursor.getString(index_DOWNLOADED);
				isDownloaded = ("y".equalsIgnoreCase(strDownloaded));			
			} else {
				isDownloaded = false;
			}
			cursor.close();
			close();
		}
		
		return isDownloaded;
	}
	
	/**
	 * Same lookup as isChapterDownloaded but against the book-status table keyed by user, rental
	 * and book, reading is_downloaded.
	 */
	public boolean isBookDownloaded(String strUserId, String strRentalId, String strBookId) {
		
		if(strUserId == null || strRentalId == null || strBookId == null) {
			return false;
		}
		if(!hasDBAccessPermission()) {
			return false;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_USER_ID, strUserId);
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		contentValues.put(KEY_BOOK_ID, strBookId);

		boolean isDownloaded = false;
		
		synchronized(dbSyncObject){
			openToRead();

			// rental_id
			// book_id
			// is_downloaded
			// is_downloading
			// is_archived
			
			final String Query = "SELECT * FROM " + TABLE_USER_BOOK_STATUS
					+ " WHERE " + KEY_USER_ID + "=?" + " AND " + KEY_RENTAL_ID + "=?"
					+ " AND " + KEY_BOOK_ID + "=?";
		
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strUserId,strRentalId,strBookId});

			if (cursor.moveToFirst()) {
				int index_DOWNLOADED = cursor.getColumnIndex(KEY_DOWNLOADED);
				String strDownloaded = cursor.getString(index_DOWNLOADED);
				isDownloaded = ("y".equalsIgnoreCase(strDownloaded));			
			} else {
				isDownloaded = false;
			}
			cursor.close();
			close();
		}
		
		return isDownloaded;
	}
	
	/**
	 * Reads the is_downloading column of the book-status row; a book with no status row reports
	 * false.
	 */
	public boolean isBookDownloading(String strUserId, String strRentalId, String strBookId) {
		
		if(strUserId == null || strRentalId == null || strBookId == null) {
			return false;
		}
		if(!hasDBAccessPermission()) {
			return false;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_USER_ID, strUserId);
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		contentValues.put(KEY_BOOK_ID, strBookId);

		boolean isDownloading = false;
		
		synchronized(dbSyncObject){
			openToRead();

			// rental_id
			// book_id
			// is_downloaded
			// is_downloading
			// is_archived
			
			final String Query = "SELECT * FROM " + TABLE_USER_BOOK_STATUS
					+ " WHERE " + KEY_USER_ID + "=?" + " AND " + KEY_RENTAL_ID + "=?"
					+ " AND " + KEY_BOOK_ID + "=?";
		
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strUserId,strRentalId,strBookId});

			if (cursor.moveToFirst()) {
				int index_DOWNLOADING = cursor.getColumnIndex(KEY_DOWNLOADING);
				String strDownloading = cursor.getString(index_DOWNLOADING);
				isDownloading = ("y".equalsIgnoreCase(strDownloading));			
			} else {
				isDownloading = false;
			}
			cursor.close();
			close();
		}
		
		return isDownloading;
	}
	
	/**
	 * Reads is_archived of the book-status row. The cursor is closed in a finally block, so it is
	 * released even if the read throws.
	 */
	public synchronized boolean isBookArchived(String strUserId, String strRentalId, String strBookId) {
		
		if(strUserId == null || strRentalId == null || strBookId == null) {
			return false;
		}
		if(!hasDBAccessPermission()) {
			return false;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_USER_ID, strUserId);
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		contentValues.put(KEY_BOOK_ID, strBookId);

		boolean isArchived = false;
		
		synchronized(dbSyncObject){
			openToRead();

			// rental_id
			// book_id
			// is_downloaded
			// is_downloading
			// is_archived
			
			final String Query = "SELECT * FROM " + TABLE_USER_BOOK_STATUS
					+ " WHERE " + KEY_USER_ID + "=?" + " AND " + KEY_RENTAL_ID + "=?"
					+ " AND " + KEY_BOOK_ID + "=?";
			Cursor cursor= null;
			try {
				cursor = sqLiteDatabase.rawQuery(Query, new String[]{strUserId,strRentalId,strBookId});
	
				if (cursor.moveToFirst()) {
					int index_ARCHIVED = cursor.getColumnIndex(KEY_ARCHIVED);
					String strArchived = cursor.getString(index_ARCHIVED);
					isArchived = ("y".equalsIgnoreCase(strArchived));			
				} else {
					isArchived = false;
				}
			} finally {
				if(cursor != null) {
					cursor.close();
				}
			}
			close();
		}
		
		return isArchived;
	}
	
	
	/**
	 * Upsert for one chapter row keyed by user, rental, book and chapter. It returns -1 when a
	 * required argument is null, no Context exists, or the flag is not y/n. Otherwise it returns
	 * the new row id after an insert, or the number of rows changed after an update; -1 also
	 * results when the write throws.
	 */
	public long insertOrUpdateSavedchapter(String strUserId, String strRentalId, String strBookId, String strChapter, String strIsDownloaded) {
		if(strUserId == null || strRentalId == null || strBookId == null || strIsDownloaded == null) {
			return -1;
		}
		if(!hasDBAccessPermission()) {
			return -1;
		}
		
		// Example: "Y" and "n" pass, while "yes", "1" or "" return -1 before the database is
		// touched.
		if( !"y".equalsIgnoreCase(strIsDownloaded) && !"n".equalsIgnoreCase(strIsDownloaded)) {
			return -1;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_USER_ID, strUserId);
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		contentValues.put(KEY_BOOK_ID, strBookId);
		contentValues.put(KEY_CHAPTER, strChapter);
		contentValues.put(KEY_DOWNLOADED, strIsDownloaded);

		boolean isAlreadyStored = false;
		long returnVal = -1;
		
		synchronized(dbSyncObject){
			// The existence check and the write both stay inside one lock, so another adapter
			// cannot insert the same key between the read and the insert.
			openToRead();

			final String Query = "SELECT * FROM " + TABLE_MANAGE_USER_BOOK + " WHERE "
					+ KEY_USER_ID + "=?" + " AND "
					+ KEY_RENTAL_ID + "=?" + " AND "
					+ KEY_BOOK_ID + "=?" + " AND "
					+ KEY_CHAPTER + "=? " ;
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strUserId, strRentalId, strBookId, strChapter});

			if (cursor.moveToFirst()) {
				isAlreadyStored = true;
			} else {
				isAlreadyStored = false;
			}
			cursor.close();
			close();

			openToWrite();
			try {
				// The update uses the same four-key where clause as the lookup, so if duplicate
				// rows exist they are all overwritten together.
				returnVal = (!isAlreadyStored) ? sqLiteDatabase.insert(TABLE_MANAGE_USER_BOOK, null, contentValues) : sqLiteDatabase.update(TABLE_MANAGE_USER_BOOK, contentValues, KEY_USER_ID+"=?" + " AND "
						+ KEY_RENTAL_ID + "=?" + " AND "
						+ KEY_BOOK_ID + "=?" + " AND "
						+ KEY_CHAPTER + "=? "
						, new String[]{strUserId,strRentalId,strBookId,strChapter});
			} catch (SQLiteFullException e) {
				close();
			} catch (Exception e) {
				close();
			}
			close();
			Log.d(getClass().getName(), "insertFile- userId: " + strUserId
					+ "rentalId: " + strRentalId+ "bookId: " + strBookId + "chapter: " + strChapter);
		}
		
		return returnVal;
	}
	
	
	/**
	 * Upsert for the book-status row keyed by user, rental and book. All three flags must be
	 * non-null "y" or "n" (any case), or the method returns -1 without opening the database. The
	 * return value has the same meaning as insertOrUpdateSavedchapter: a row id after an insert, a
	 * changed-row count after an update.
	 */
	public long insertOrUpdateBookStatus(String strUserId, String strRentalId, String strBookId, String strIsDownloaded, String strIsDownloading, String strIsArchived) {
		if(strUserId == null || strRentalId == null || strBookId == null 
				|| strIsDownloaded == null || strIsDownloading == null || strIsArchived == null) {
			return -1;
		}
		if(!hasDBAccessPermission()) {
			return -1;
		}
		// rental_id
		// book_id
		// is_downloaded
		// is_downloading
		// is_archived
		
		if( !"y".equalsIgnoreCase(strIsDownloaded) && !"n".equalsIgnoreCase(strIsDownloaded)) {
			return -1;
		}
		if( !"y".equalsIgnoreCase(strIsDownloading) && !"n".equalsIgnoreCase(strIsDownloading)) {
			return -1;
		}
		if( !"y".equalsIgnoreCase(strIsArchived) && !"n".equalsIgnoreCase(strIsArchived)) {
			return -1;
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_USER_ID, strUserId);
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		contentValues.put(KEY_BOOK_ID, strBookId);
		contentValues.put(KEY_DOWNLOADED, strIsDownloaded);
		contentValues.put(KEY_DOWNLOADING, strIsDownloading);
		contentValues.put(KEY_ARCHIVED, strIsArchived);

		boolean isAlreadyStored = false;
		long returnVal = -1;
		
		synchronized(dbSyncObject){
			openToRead();

			final String Query = "SELECT * FROM " + TABLE_USER_BOOK_STATUS + " WHERE "
					+ KEY_USER_ID + "=?" + " AND "
					+ KEY_RENTAL_ID + "=?" + " AND "
					+ KEY_BOOK_ID + "=?" 
					;
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strUserId, strRentalId, strBookId});

			if (cursor.moveToFirst()) {
				isAlreadyStored = true;
			} else {
				isAlreadyStored = false;
			}
			cursor.close();
			close();

			openToWrite();
			try {
				returnVal = (!isAlreadyStored) ? sqLiteDatabase.insert(TABLE_USER_BOOK_STATUS, null, contentValues) : sqLiteDatabase.update(TABLE_USER_BOOK_STATUS, contentValues, KEY_USER_ID+"=?" + " AND "
						+ KEY_RENTAL_ID + "=?" + " AND "
						+ KEY_BOOK_ID + "=?" 
						, new String[]{strUserId,strRentalId,strBookId, });
			} catch (SQLiteFullException e) {
				close();
			} catch (Exception e) {
				close();
			}
			close();
			Log.d(getClass().getName(), "insertFile- userId: " + strUserId
					+ "rentalId: " + strRentalId+ "bookId: " + strBookId );
		}
		
		return returnVal;
	}
	
	
	/**
	 * Stores the library JSON for one email, replacing the text of an existing row, so at most one
	 * insert happens per email through this path.
	 */
	public long insertOrUpdateUserLibrary(String strEmailId, String strJsonResponse) {
		if(strEmailId == null || strJsonResponse == null) {
			return -1;
		}
		if(!hasDBAccessPermission()) {
			return -1;
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_EMAIL_ID, strEmailId);
		contentValues.put(KEY_JSON_RESPONSE, strJsonResponse);
		

		boolean isAlreadyStored = false;
		long returnVal = -1;
		
		synchronized(dbSyncObject){
			openToRead();

			final String Query = "SELECT * FROM " + TABLE_USER_LIBRARY + " WHERE "
					+ KEY_EMAIL_ID + "=?" ;
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strEmailId});

			if (cursor.moveToFirst()) {
				isAlreadyStored = true;
			} else {
				isAlreadyStored = false;
			}
			cursor.close();
			close();

			openToWrite();
			try {
				returnVal = (!isAlreadyStored) ? sqLiteDatabase.insert(TABLE_USER_LIBRARY, null, contentValues) : sqLiteDatabase.update(TABLE_USER_LIBRARY, contentValues, KEY_EMAIL_ID+"=?"
						, new String[]{strEmailId});
			} catch (SQLiteFullException e) {
				close();
			} catch (Exception e) {
				close();
			}
			close();
		}
		
		return returnVal;
	}
	
	
	/**
	 * Returns the cached JSON for the email, or "" when the email is null, no Context exists, or
	 * no row is stored.
	 */
	public String getMyLibrary(String strEmailId) {
		if(strEmailId == null) {
			return "";
		}
		if(!hasDBAccessPermission()) {
			return "";
		}
		
		String strReturnResponse = "";
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_EMAIL_ID, strEmailId);
		
		synchronized(dbSyncObject){
			openToRead();

			final String Query = "SELECT * FROM " + TABLE_USER_LIBRARY + " WHERE "
					+ KEY_EMAIL_ID + "=?" ;
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strEmailId});

			if (cursor.moveToFirst()) {
				int index_RESPONSE = cursor.getColumnIndex(KEY_JSON_RESPONSE);
				strReturnResponse = cursor.getString(index_RESPONSE);
			}
			cursor.close();
			close();
		}
		
		return strReturnResponse;
	}
	
	/**
	 * Upsert of the resume position keyed only by email and rental. The track and time are
	 * overwritten on update, so a new call moves the single bookmark rather than adding one.
	 */
	public long insertOrUpdateBookmark(String strEmailId, String strRentalId, String strTrackId, String strTimeMarked) {
		if(strEmailId == null || strRentalId == null || strTrackId == null || strTimeMarked == null) {
			return -1;
		}
		if(!hasDBAccessPermission()) {
			return -1;
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_EMAIL_ID, strEmailId);
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		contentValues.put(KEY_TRACK_ID, strTrackId);
		contentValues.put(KEY_TIME_MARKED, strTimeMarked);
		

		boolean isAlreadyStored = false;
		long returnVal = -1;
		
		synchronized(dbSyncObject){
			openToRead();

			final String Query = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE "
					+ KEY_EMAIL_ID + "=?"  + " AND "
					+ KEY_RENTAL_ID + "=?" ;
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strEmailId, strRentalId});

			if (cursor.moveToFirst()) {
				isAlreadyStored = true;
			} else {
				isAlreadyStored = false;
			}
			cursor.close();
			close();

			openToWrite();
			try {
				returnVal = (!isAlreadyStored) ? sqLiteDatabase.insert(TABLE_BOOKMARK, null, contentValues) : sqLiteDatabase.update(TABLE_BOOKMARK, contentValues, KEY_EMAIL_ID+"=?" + " AND "
						+ KEY_RENTAL_ID + "=?"
						, new String[]{strEmailId, strRentalId});
			} catch (SQLiteFullException e) {
				close();
			} catch (Exception e) {
				close();
			}
			close();
			
		}
		
		return returnVal;
	}
	
	/**
	 * Always returns a model, never null. When nothing is stored or the arguments are unusable,
	 * track "1" and time "0" are filled in, so a caller starts from track 1 at position 0.
	 */
	public BookmarkModel getBookmark(String strEmailId, String strRentalId) {

		BookmarkModel bookmarkModel;
		
		String strBookmarkedTrack = "1";
		String strTimeBookmarkedTrack = "0";
		
		if(strEmailId == null || strRentalId == null) {
			return new BookmarkModel(strEmailId, strRentalId, strBookmarkedTrack, strTimeBookmarkedTrack);
		}
		if(!hasDBAccessPermission()) {
			return new BookmarkModel(strEmailId, strRentalId, strBookmarkedTrack, strTimeBookmarkedTrack);
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_EMAIL_ID, strEmailId);
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		
		

		synchronized(dbSyncObject){
			openToRead();

			final String Query = "SELECT * FROM " + TABLE_BOOKMARK + " WHERE "
					+ KEY_EMAIL_ID + "=?" + " AND "
					+ KEY_RENTAL_ID + "=?" ;
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strEmailId, strRentalId});

			if (cursor.moveToFirst()) {
				int index_TRACK_ID = cursor.getColumnIndex(KEY_TRACK_ID);
				int index_TIME_MARKED = cursor.getColumnIndex(KEY_TIME_MARKED);
				strBookmarkedTrack = cursor.getString(index_TRACK_ID);			
				strTimeBookmarkedTrack = cursor.getString(index_TIME_MARKED);			
			} 
			
			cursor.close();
			close();
		}
		
		bookmarkModel = new BookmarkModel(strEmailId, strRentalId, strBookmarkedTrack, strTimeBookmarkedTrack);
		return bookmarkModel;
	}
	
	/**
	 * Always inserts, never updates, so repeated calls with the same values create separate rows.
	 * strAuthToken is not null-checked and is stored as given, unlike the other fields.
	 */
	public long insertManualBookmark(String strRentalId, String strChapter, String strMarked, String strCreatedTime, String strDescription, String strAuthToken) {
		if(strRentalId == null || strChapter == null || strMarked == null || strCreatedTime == null || strDescription == null) {
			return -1;
		}
		if(!hasDBAccessPermission()) {
			return -1;
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(KEY_RENTAL_ID, strRentalId);
		contentValues.put(KEY_TRACK_ID, strChapter);
		contentValues.put(KEY_MARKED, strMarked);
		contentValues.put(KEY_CREATED_TIME, strCreatedTime);
		contentValues.put(KEY_DESCRIPTION, strDescription);
		contentValues.put(KEY_AUTH_TOKEN, strAuthToken);
		
		
		long returnVal = -1;
		
		synchronized(dbSyncObject){
			openToWrite();
			try {
				returnVal = sqLiteDatabase.insert(TABLE_MANUAL_BOOKMARK, null, contentValues) ;
			} catch (SQLiteFullException e) {
				close();
			} catch (Exception e) {
				close();
			}
			close();
			
		}
		
		return returnVal;
	}
	
	
	/**
	 * Returns every manual bookmark stored under the given auth token and rental, in cursor order.
	 * The list is empty when nothing matches or no Context exists.
	 */
	public List<ManualBookmarkModel> getManualBookmarkList(String strAuthToken, String strRentalId) {
		
		
		List<ManualBookmarkModel> lstManualBookmarkModels = new ArrayList<>();
		ManualBookmarkModel manualBookmarkModel;	
		
		if(!hasDBAccessPermission()) {
			return lstManualBookmarkModels;
		}

		synchronized(dbSyncObject){
			openToRead();

			final String Query = "SELECT * FROM " + TABLE_MANUAL_BOOKMARK + " WHERE "
					+ KEY_AUTH_TOKEN + "=?" + " AND "
					+ KEY_RENTAL_ID + "=?" ;
			Cursor cursor = sqLiteDatabase.rawQuery(Query, new String[]{strAuthToken, strRentalId});

			if (cursor.moveToFirst()) {				
				// Walks all rows from the first; moveToNext at the end of the body advances the
				// cursor until isAfterLast ends the loop.
				while (!cursor.isAfterLast()) {

					int index_ID = cursor.getColumnIndex(KEY_ID);
					int index_RENTAL_ID = cursor.getColumnIndex(KEY_RENTAL_ID);
					int index_TRACK_ID = cursor.getColumnIndex(KEY_TRACK_ID);
					int index_MARKED = cursor.getColumnIndex(KEY_MARKED);
					int index_CREATED_TIME = cursor.getColumnIndex(KEY_CREATED_TIME);
					int index_DESCRIPTION = cursor.getColumnIndex(KEY_DESCRIPTION);
					
					String strId = cursor.getString(index_ID);
					String strRental_Id = cursor.getString(index_RENTAL_ID);
					String strTrack_Id = cursor.getString(index_TRACK_ID);
					String strMarked = cursor.getString(index_MARKED);
					String strCreated_Time = cursor.getString(index_CREATED_TIME);
					String strDescription = cursor.getString(index_DESCRIPTION);
					
					// The constructor takes marked before the track, so the argument order differs
					// from the column reads above; auth_token is not copied into the model.
					manualBookmarkModel = new ManualBookmarkModel(strId, strRental_Id, strMarked, strTrack_Id, strCreated_Time, strDescription);			
					
					lstManualBookmarkModels.add(manualBookmarkModel);
					
					cursor.moveToNext();
				}
			} 
			cursor.close();
			close();
		}
		
		return lstManualBookmarkModels;
	}

}
