/*
 * Carries a bookmark's email, rental, track and time as strings. Separately, it stores one int
 * creation time in the private SharedPreferences file "BookmarkModel" under the key "createdTime".
 */
package com.lorderel.app.model;

import android.content.Context;
import android.content.SharedPreferences;

public class BookmarkModel {
    public String emailId = "";
    public String rentalId;
    public String trackId;
    public String timeBookmarked = "";

    public BookmarkModel() {

    }

    public BookmarkModel(String emailId, String rentalId, String trackId, String timeBookmarked) {
        this.emailId = emailId;
        this.rentalId = rentalId;
        this.trackId = trackId;
        this.timeBookmarked = timeBookmarked;
    }

    public static int getTimeCreated(Context cxt) {
        SharedPreferences prefs = cxt.getSharedPreferences("BookmarkModel", Context.MODE_PRIVATE);
        // Returns 0 until setTimeCreated has stored a value.
        return prefs.getInt("createdTime", 0);
    }

    public static void setTimeCreated(Context cxt, int createdTime) {
        if (cxt != null) {
            SharedPreferences prefs = cxt.getSharedPreferences("BookmarkModel", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putInt("createdTime", createdTime);
            // commit writes synchronously and its boolean result is ignored; a null context makes
            // the whole call a no-op.
            prefsEditor.commit();
        }
    }
}
