/*
 * Holds the label arrays of the app's pickers, plus two helpers. getExpiryYears builds the year
 * choices for a card expiry picker. changeDateFormat converts a date string between two
 * SimpleDateFormat patterns. Both helpers are static and keep no state, and both use the device
 * clock or the given patterns on every call.
 */
package com.lorderel.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Labels of the option lists. The callers map list positions to values in switch statements, so
 * the order of each array must match them.
 */
public class Constants {

    /**
     * Playback speeds; positions 0-4 are 1.0x to 2.0x (PlayerFragment, User.getPlayRateXFormat).
     */
    public static final String[] PLAY_BACK_RATES = {"1.0x", "1.25x", "1.5x", "1.75x", "2.0x"};

    /**
     * Rating dialog of the player: position 0 sends 5 stars, position 4 sends 1.
     */
    public static final String[] rateBooKArr = {"5 Stars", "4 Stars", "3 Stars", "2 Stars", "1 Star"};

    /**
     * Sleep timer: 15, 30, 60, 90 and 120 minutes, then end of track (5) and off (6).
     */
    public static final String[] sleepTimerArr = {"15 min", "30 min", "60 min", "90 min", "120 min", "End of Track", "Off"};

    public static final String[] bookmarkArr = {"Quick Bookmark", "Bookmark with Note", "Saved Bookmarks"};

    /**
     * Library menus (MyLibraryAdapter): 0 hide, 1 archive, 2 archive then hide; 0 hide, 1 download.
     */
    public static final String[] hideArchiveArr = {"Hide", "Archive", "Archive and Hide"};

    public static final String[] hideDownloadArr = {"Hide", "Download"};

    /**
     * Sort options of the filter screen, in the order of FilterFragment.onItemSelected: default,
     * price asc, price desc, pubdate desc, pubdate asc, rating asc, rating desc.
     */
    public static final String[] sortByArr = {"Relevance", "Price: Low to High", "Price: High to Low",
            "Newest First", "Oldest First", "Rating: Low to High", "Rating: High to Low"};

    /**
     * Sort options of the public domain list: title, author, rating asc, rating desc.
     */
    public static final String[] sortByArrForFreeBooks = {"Title", "Author", "Rating: Low to High", "Rating: High to Low"};

    public static final String[] abridgedUnabridgedArr = {"All", "Unabridged", "Abridged"};

    public static final String[] ratingArr = {"Any Rating", "4 Stars & Up", "3 Stars & Up", "2 Stars & Up"};

    public static final String[] fictionNonFictionArr = {"All", "Fiction", "Nonfiction"};

    public static final String[] publishedArr = {"Any Time", "Before", "After"};

    /**
     * Card expiry month: a placeholder, then position p is month p.
     */
    public static final String[] expMonthArr = {"Month", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};

    /**
     * Card expiry years: a placeholder, then the current year and the count - 1 years after it.
     */
    public static String[] getExpiryYears(int count) {
        // One extra slot holds the placeholder. For example, count 3 with current year Y gives
        // {"Year", Y, Y+1, Y+2}, and count 0 gives only the placeholder. count must be at least 0,
        // or the array cannot hold years[0].
        String[] years = new String[count + 1];
        years[0] = "Year";
        // Read from the device clock in its default time zone on each call.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 1; i <= count; i++) {
            years[i] = String.valueOf(year++);
        }
        return years;
    }

    /**
     * Reformat a date, e.g. "03/15/2016" from "MM/dd/yyyy" to "MMMM yyyy" gives "March 2016".
     * A date that does not match the input pattern is returned as it is, and null gives "".
     */
    public static String changeDateFormat(String fromFormat, String toFormat, String date) {
        if (date == null) {
            return "";
        }
        try {
            // Locale.US keeps month names and digits in English whatever the device locale. A
            // malformed pattern throws IllegalArgumentException, which is not caught here.
            SimpleDateFormat from = new SimpleDateFormat(fromFormat, Locale.US);
            SimpleDateFormat to = new SimpleDateFormat(toFormat, Locale.US);
            // The input is trimmed first. parse reads only the leading part that matches, so text
            // after a valid date is ignored. SimpleDateFormat is lenient by default, so an
            // out-of-range day rolls into the next month instead of failing.
            return to.format(from.parse(date.trim()));
        } catch (ParseException e) {
            return date;
        }
    }
}
