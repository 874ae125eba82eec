/*
 * Shared helpers for the data classes that extend it, such as BookmarkData: it holds the
 * application context and builds parameterised IN clauses with their argument arrays. It also
 * parses loosely formatted integers and closes cursors.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lorderel.app.ABNApplication;

public class BaseData {
    /**
     * Taken from ABNApplication once, when each instance is constructed, not per call.
     */
    protected Context context = ABNApplication.getContext();

    protected Context getContext() {
        return context;
    }

    protected ContentResolver getContentResolver() {
        return context.getContentResolver();
    }

    protected boolean hasDBAccessPermission() {
        return ABNApplication.isContextValid();
    }

    protected String getInQuery(String columnName, String[] whereInArgs) {

        String whereIn = "";

        // For ("id", {"a","b","c"}) this yields "id IN (?, ?, ?)"; null or empty input yields an
        // empty string.
        if (whereInArgs != null && whereInArgs.length > 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(columnName).append(" IN (?");
            for (int i = 1; i < whereInArgs.length; i++)
                sb.append(", ?");
            sb.append(")");

            whereIn = sb.toString();
        }

        return whereIn;
    }

    // The varargs come first in the result, followed by the IN arguments.
    protected String[] getWhereInArgs(String[] inArgs, String... leadingArgs) {
        // With inArgs {"x","y"} and leadingArgs "u", the result is {"u","x","y"}; a null inArgs
        // throws NullPointerException.
        String[] whereArgs = new String[inArgs.length + leadingArgs.length];

        int i = 0;
        for (String arg : leadingArgs)
            whereArgs[i++] = arg;

        for (String arg : inArgs)
            whereArgs[i++] = arg;

        return whereArgs;
    }

    public static int parseInt(String num) {
        int val = 0;
        try {
            if (num != null) {
                num = num.trim();

                if (num.length() != 0)
                    val = Integer.parseInt(num.replaceAll("[^\\d]", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return val;
    }

    protected void closeCursor(Cursor cursor) {
        if (cursor != null)
            cursor.close();
    }

    @Override
    public String toString() {
        return "BaseData{" +
                "context=" + context +
                '}';
    }
}
