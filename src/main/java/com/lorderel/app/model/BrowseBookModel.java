/*
 * Turns a catalogue book JSON object into string fields and keeps most values as the raw text that
 * was received. Helpers derive display values from these fields: trimmed abridged and unabridged
 * lengths, a published check against the current time, free and DRM flags, and word
 * capitalisation. getBooks builds a list from an array, and toJSONObject writes the fields back
 * out. When Config.isLenderApp() is true, the constructor replaces the two length fields with the
 * rental lengths, so every later getAbrLength and getUbrLength call works on those.
 */
package com.lorderel.app.model;

import android.text.TextUtils;

import com.lorderel.app.Config;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseBookModel implements Serializable{


    public String AbrOrUnabr;
    public String abrId;
    public String abrLength;
    public String abrMemprice;
    public String abrPrice;
    public String author;
    public String audioLength;
    public String bisacSubj;
    public String ean;
    public String genre_id;
    public String genre;
    public String id;
    public String imprintAudio;
    public String jacket;
    public String lang;
    public String memPrice;
    public String narrator;
    public String numberOfRentals;
    public String nowithinseries;
    public String previewSize;
    public String price;
    public String published;
    public String rating;
    public String series;
    public String subTitle;
    public String synopsis;
    public String title;
    public String ubrId;
    public String ubrLength;
    public String ubrMemprice;
    public String ubrNarrator;
    public String ubrPrice;
    public String abr_retail;
    public String ubr_retail;
    public int free_flag;
    public int drm;
    public String pubdate;
    public String rentPrice;

    /**
     * There is one shared instance per pattern. 'T' and 'Z' are quoted literals here, so the
     * timestamp is read in the device's default time zone, not as UTC.
     */
    private static final SimpleDateFormat PUBDATE_SDF = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    /**
     * The fallback pattern for the "published_string" value, with the month first.
     */
    private static final SimpleDateFormat PUBLISHED_SDF = new SimpleDateFormat(
            "MM/dd/yyyy");


    /**
     * A null object leaves every string null and both ints zero. Most strings use optString
     * without a fallback, so absent keys become "", and rentPrice has an explicit "" fallback.
     */
    public BrowseBookModel(JSONObject data) {

        if (data != null) {
            AbrOrUnabr = data.optString("abr");
            abrId = data.optString("abr_id");
            abrLength = data.optString("abr_length");
            abrMemprice = data.optString("abr_memprice");
            abrPrice = data.optString("abr_price");
            author = data.optString("author");
            audioLength = data.optString("audio_length");
            bisacSubj = data.optString("bisac_subj");
            ean = data.optString("ean");
            genre_id = data.optString("genre_id");

            // "all_genres" may be an array or a single "name#id" string.
            JSONArray arr = data.optJSONArray("all_genres");
            // When the array's first element is non-empty it becomes genre unchanged, with any
            // "#id" suffix still attached; only the string path below strips that suffix.
            genre = arr != null && arr.length() > 0 ? arr.optString(0) : "";
            if (TextUtils.isEmpty(genre)) {
                genre = data.optString("all_genres", "");
                int startIndex = -1;
                if (!TextUtils.isEmpty(genre)) {
                    startIndex = genre.indexOf("#");
                }
                // A '#' at index 0 fails this test and leaves the string whole. For "Mystery#12"
                // the result is "Mystery".
                if (startIndex > 0) {
                    genre = genre.substring(0, startIndex);
                }

            }

            id = data.optString("id");
            imprintAudio = data.optString("imprint");
            jacket = data.optString("jacket");
            lang = data.optString("lang");
            memPrice = data.optString("memprice");
            narrator = data.optString("narrator");
            numberOfRentals = data.optString("number_of_rentals");
            nowithinseries = data.optString("nowithinseries");
            previewSize = data.optString("preview_size");
            price = data.optString("price");
            published = data.optString("published_string");
            rating = data.optString("rating_average");
            series = data.optString("series");
            subTitle = data.optString("subtitle");
            synopsis = data.optString("synopsis");
            title = data.optString("title");
            ubrId = data.optString("ubr_id");
            ubrLength = data.optString("ubr_length");
            ubrMemprice = data.optString("ubr_memprice");
            ubrNarrator = data.optString("ubr_narrator");
            ubrPrice = data.optString("ubr_price");
            abr_retail = data.optString("abr_retail");
            ubr_retail = data.optString("ubr_retail");
            free_flag = data.optInt("free_flag", 0);
            drm = data.optInt("drm", 0);
            pubdate = data.optString("pubdate");
            rentPrice = data.optString("rent_price", "");

            // This comes after the first reads so that the rental lengths overwrite them. These
            // keys have no fallback, so a missing one becomes "".
            if (Config.isLenderApp()) {
                abrLength = data.optString("abr_rent_length");
                ubrLength = data.optString("ubr_rent_length");
            }
        }
    }


    /**
     * Null input gives an empty list; elements that are not JSON objects are logged and skipped.
     */
    public static List<BrowseBookModel> getBooks(JSONArray data) {
        List<BrowseBookModel> list = new ArrayList<BrowseBookModel>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    list.add(new BrowseBookModel(data.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }


    /**
     * Writes genre under the key "genre", while the constructor reads "all_genres". free_flag,
     * pubdate and rentPrice are not included.
     */
    public JSONObject toJSONObject() {
        JSONObject j = new JSONObject();
        try {
            j.put("abr", AbrOrUnabr);
            j.put("abr_id", abrId);
            j.put("abr_length", abrLength);
            j.put("abr_memprice", abrMemprice);
            j.put("abr_price", abrPrice);
            j.put("author", author);
            j.put("audio_length", audioLength);
            j.put("bisac_subj", bisacSubj);
            j.put("ean", ean);
            j.put("genre_id", genre_id);
            j.put("genre", genre);
            j.put("id", id);
            j.put("imprint", imprintAudio);
            j.put("jacket", jacket);
            j.put("lang", lang);
            j.put("memprice", memPrice);
            j.put("narrator", narrator);
            j.put("number_of_rentals", numberOfRentals);
            j.put("nowithinseries", nowithinseries);
            j.put("preview_size", previewSize);
            j.put("price", price);
            j.put("published_string", published);
            j.put("rating_average", rating);
            j.put("series", series);
            j.put("subtitle", subTitle);
            j.put("synopsis", synopsis);
            j.put("title", title);
            j.put("ubr_id", ubrId);
            j.put("ubr_length", ubrLength);
            j.put("ubr_memprice", ubrMemprice);
            j.put("ubr_narrator", ubrNarrator);
            j.put("ubr_price", ubrPrice);
            j.put("abr_retail", abr_retail);
            j.put("ubr_retail", ubr_retail);
            j.put("drm", drm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }


    /**
     * Uppercases the first character and each character that directly follows a space, and leaves
     * every other character unchanged; only ' ' counts as a separator. Null or empty input returns
     * "". Example "a  b": 'a' becomes 'A', and the first space sets the flag. The second space
     * uses up the flag, so 'b' stays lowercase and the result is "A  b".
     */
    static public String capitalizeFirstCharater(String phrase) {
        String result = "";
        if (phrase != null && phrase.length() != 0) {
            StringBuffer newstr = new StringBuffer();
            boolean precededByWhitespace = true;
            for (int i = 0; i < phrase.length(); i++) {
                if (precededByWhitespace) {
                    precededByWhitespace = false;
                    newstr.append(Character.toUpperCase(phrase.charAt(i)));
                } else {
                    if (phrase.charAt(i) == ' ') {
                        newstr.append(" ");
                        precededByWhitespace = true;
                    } else {
                        newstr.append(phrase.charAt(i));
                    }
                }
            }

            result = newstr.toString();
        }

        return result;
    }

    public String getUbrLength() {
        String str = "";
        // Example: "Unabridged: 5 hrs" contains "brid" and is longer than 11 characters, so
        // substring(11) gives " 5 hrs", which is trimmed to "5 hrs". A value of 11 characters or
        // fewer, or one without "brid" in any case, goes to the colon rule instead.
        if (ubrLength != null && (ubrLength.toLowerCase()).contains("brid") && ubrLength.length() > 11) {
            str = ubrLength.substring(11).trim();
        } else {
            str = getStringAfterColon(ubrLength);
        }
        return str;
    }


    public String getAbrLength() {
        String str = "";
        // The same rule with a 9-character prefix: "Abridged: 3 hrs" gives " 3 hrs", which is
        // trimmed to "3 hrs".
        if (abrLength != null && (abrLength.toLowerCase()).contains("brid") && abrLength.length() > 9) {
            str = abrLength.substring(9).trim();
        } else {
            str = getStringAfterColon(abrLength);
        }
        return str;

    }


    /**
     * Returns the trimmed text after the first colon. It returns "" for null, for no colon or for
     * a colon in the last position. "Length: 4 hrs" gives "4 hrs".
     */
    private String getStringAfterColon(String str) {
        String result = "";
        if (null != str) {
            int colonIndex = str.indexOf(":");
            if (colonIndex >= 0 && (colonIndex + 1) < str.length()) {
                result = str.substring((colonIndex + 1)).trim();
            }
        }
        return result;
    }


    /**
     * True only when a date parses and is strictly earlier than now. pubdate is tried first and
     * published only if that fails, so a pair that both fail to parse returns false.
     */
    public boolean isBookPublished() {
        Date dt = parseDate(PUBDATE_SDF, pubdate);
        if (dt == null) {
            dt = parseDate(PUBLISHED_SDF, published);
        }
        return (dt != null && dt.before(new Date()));
    }

    /**
     * Failures are logged and turned into null, which isBookPublished treats as the signal to try
     * the next field. parse(String) reads from the start of the text and ignores anything after a
     * match.
     */
    private Date parseDate(SimpleDateFormat sdf, final String date) {
        if (date != null) {
            try {
                return sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public boolean isFree() {
        // Decided from the ean prefix alone; free_flag is not consulted.
        return  ean != null && ean.startsWith("971") ;
    }


    public boolean isDRM() {
        // Only the value 1 counts; any other number, including the default 0, means non-DRM.
        return 1 == drm;
    }


    @Override
    public String toString() {
        return "BrowseBookModel{" +
                "AbrOrUnabr='" + AbrOrUnabr + '\'' +
                ", abrId='" + abrId + '\'' +
                ", abrLength='" + abrLength + '\'' +
                ", abrMemprice='" + abrMemprice + '\'' +
                ", abrPrice='" + abrPrice + '\'' +
                ", author='" + author + '\'' +
                ", audioLength='" + audioLength + '\'' +
                ", bisacSubj='" + bisacSubj + '\'' +
                ", ean='" + ean + '\'' +
                ", genre_id='" + genre_id + '\'' +
                ", genre='" + genre + '\'' +
                ", id='" + id + '\'' +
                ", imprintAudio='" + imprintAudio + '\'' +
                ", jacket='" + jacket + '\'' +
                ", lang='" + lang + '\'' +
                ", memPrice='" + memPrice + '\'' +
                ", narrator='" + narrator + '\'' +
                ", numberOfRentals='" + numberOfRentals + '\'' +
                ", nowithinseries='" + nowithinseries + '\'' +
                ", previewSize='" + previewSize + '\'' +
                ", price='" + price + '\'' +
                ", published='" + published + '\'' +
                ", rating='" + rating + '\'' +
                ", series='" + series + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", synopsis='" + synopsis + '\'' +
                ", title='" + title + '\'' +
                ", ubrId='" + ubrId + '\'' +
                ", ubrLength='" + ubrLength + '\'' +
                ", ubrMemprice='" + ubrMemprice + '\'' +
                ", ubrNarrator='" + ubrNarrator + '\'' +
                ", ubrPrice='" + ubrPrice + '\'' +
                ", abr_retail='" + abr_retail + '\'' +
                ", ubr_retail='" + ubr_retail + '\'' +
                ", free_flag=" + free_flag +
                ", drm=" + drm +
                ", pubdate='" + pubdate + '\'' +
                ", rentPrice='" + rentPrice + '\'' +
                '}';
    }

}
