/*
 * Turns text into numbers and cut strings without throwing. Each parser trims the text and parses
 * it, and it maps null or a NumberFormatException to 0.
 */
package com.lorderel.app.util;

/**
 * Lenient parsing of server values: null, empty or malformed text gives 0.
 */
public class ViewUtil {

    /**
     * "001" gives 1, "" and "abc" give 0.
     */
    public static int parseInt(String num) {
        try {
            // trim lets " 12 " parse to 12. A value outside the int range, such as "3000000000",
            // also throws NumberFormatException and gives 0.
            return num == null ? 0 : Integer.parseInt(num.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static long parseLong(String num) {
        try {
            // The same rule with the long range, so "3000000000" parses here.
            return num == null ? 0 : Long.parseLong(num.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float parseFloat(String num) {
        try {
            // Besides plain decimals, forms such as "1e3" are accepted and give 1000.
            return num == null ? 0 : Float.parseFloat(num.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Returns the first max characters of the text; null gives "".
     */
    public static String truncate(String text, int max) {
        if (text == null) {
            return "";
        }
        // Length counts UTF-16 chars: "abcdef" with max 3 gives "abc", and text no longer than max
        // comes back as it is.
        return text.length() > max ? text.substring(0, max) : text;
    }
}
