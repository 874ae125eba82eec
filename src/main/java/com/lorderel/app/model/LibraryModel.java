/*
 * Represents one library entry: a rental record with its book, chapters and saved bookmarks, plus
 * local download flags. The JSON constructor builds the nested RentalBook, ChapterModel list and
 * Bookmark list. toJSONObject writes back only the flat string fields and library. Helpers derive
 * state from fields: library 2 means hidden, downloaded 1 means a download started, and expires is
 * parsed to test expiry and to format dates. Equality uses id and book_id, ignoring case.
 */
package com.lorderel.app.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryModel implements Serializable {
    /**
     * dbId, isBookDownloaded and isDownloading are never set from JSON; they keep their defaults
     * of 0 and false until assigned.
     */
    public int dbId = 0;
    public String apple_stat, archive_flag, book_id, card_expires_on, card_type, checkout_timestamp, correlation_id, created_at, device_id;
    public String expired, expires, express_payer_id, express_token, id, ip_address, transaction_id, updated_at, user_id;

    /**
     * Always set by the JSON constructor, even when "book" is missing, because a RentalBook is
     * built from whatever optJSONObject returns.
     */
    public RentalBook book;
    public List<ChapterModel> chapters;
    /**
     * The value 2 marks the entry hidden; see isHidden and setHidden.
     */
    public int library;
    public boolean isBookDownloaded = false, isDownloading = false;
    public List<Bookmark> bookmarks;
    public int downloaded;

    /**
     * All three formatters are shared static instances. EXPIRE_SDF parses expires, and the other
     * two only format its result.
     */
    private final static SimpleDateFormat EXPIRE_SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static SimpleDateFormat EXPIRE_SDF_MD = new SimpleDateFormat("MM-dd");
    private final static SimpleDateFormat EXPIRE_SDF_MDY = new SimpleDateFormat("MM-dd-yyyy");

    /**
     * Sets only book_id and id and leaves everything else null or zero; those two fields are all
     * that equals and isEquals compare.
     */
    public LibraryModel(String book_id, String id) {
        this.book_id = book_id;
        this.id = id;
    }

    public LibraryModel(JSONObject jsonObject) {
        if (jsonObject != null) {
            apple_stat = jsonObject.optString("apple_stat");
            archive_flag = jsonObject.optString("archive_flag");
            book_id = jsonObject.optString("book_id");
            card_expires_on = jsonObject.optString("card_expires_on");
            card_type = jsonObject.optString("card_type");
            checkout_timestamp = jsonObject.optString("checkout_timestamp");
            correlation_id = jsonObject.optString("correlation_id");
            created_at = jsonObject.optString("created_at");
            device_id = jsonObject.optString("device_id");
            expired = jsonObject.optString("expired");
            expires = jsonObject.optString("expires");
            express_payer_id = jsonObject.optString("express_payer_id");
            express_token = jsonObject.optString("express_token");
            id = jsonObject.optString("id");
            ip_address = jsonObject.optString("ip_address");
            transaction_id = jsonObject.optString("transaction_id");
            updated_at = jsonObject.optString("updated_at");
            user_id = jsonObject.optString("user_id");
            book = new RentalBook(jsonObject.optJSONObject("book"));
            // chapters is never null here, since getChapters returns an empty list for a missing
            // array.
            chapters = ChapterModel.getChapters(jsonObject.optJSONArray("chapters"));
            library = jsonObject.optInt("library", 0);

            // bookmarks stays null when "currentbookmark" is missing or not an array;
            // isBookmarkExists checks for that.
            JSONArray currentbookmarkArray = jsonObject.optJSONArray("currentbookmark");
            if (currentbookmarkArray != null) {
                bookmarks = Bookmark.getBookmarks(currentbookmarkArray);
            }
            // A missing key gives 0, which isDownloadStarted treats as not started.
            downloaded = jsonObject.optInt("downloaded", 0);
        }
    }

    public static List<LibraryModel> getLibraryModels(JSONArray jsonArray) {
        List<LibraryModel> lstLibraryModels = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    lstLibraryModels.add(new LibraryModel(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lstLibraryModels;
    }

    /**
     * Writes only the flat fields and library. book, chapters, bookmarks, downloaded, dbId and the
     * download flags are not written, so they are lost if this JSON is parsed back. Null strings
     * leave their keys out.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("apple_stat", apple_stat);
            jsonObject.put("archive_flag", archive_flag);
            jsonObject.put("book_id", book_id);
            jsonObject.put("card_expires_on", card_expires_on);
            jsonObject.put("card_type", card_type);
            jsonObject.put("checkout_timestamp", checkout_timestamp);
            jsonObject.put("correlation_id", correlation_id);
            jsonObject.put("created_at", created_at);
            jsonObject.put("device_id", device_id);
            jsonObject.put("expired", expired);
            jsonObject.put("expires", expires);
            jsonObject.put("express_payer_id", express_payer_id);
            jsonObject.put("express_token", express_token);
            jsonObject.put("id", id);
            jsonObject.put("ip_address", ip_address);
            jsonObject.put("transaction_id", transaction_id);
            jsonObject.put("updated_at", updated_at);
            jsonObject.put("user_id", user_id);
            jsonObject.put("library", library);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Hidden only when library is exactly 2; the JSON constructor defaults library to 0.
     */
    public boolean isHidden() {
        return this.library == 2;
    }

    public void setHidden() {
        this.library = 2;
    }

    /**
     * True while the book is downloaded or a download is in progress.
     */
    public boolean isArchivable() {
        return isBookDownloaded || isDownloading;
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame;
        // Both id and book_id must match, ignoring case. Anything that is not a LibraryModel falls
        // back to identity.
        if (object != null && object instanceof LibraryModel) {
            sameSame = id.equalsIgnoreCase(((LibraryModel) object).id) && book_id.equalsIgnoreCase(((LibraryModel) object).book_id);
        } else {
            sameSame = super.equals(object);
        }
        return sameSame;
    }

    /**
     * Returns false if either argument is null. rentalId is compared with id and rentalBookId with
     * book_id, both ignoring case.
     */
    public boolean isEquals(String rentalId, String rentalBookId) {
        return rentalId != null && rentalBookId != null && rentalId.equalsIgnoreCase(id) && rentalBookId.equalsIgnoreCase(book_id);
    }

    public boolean isBookmarkExists() {
        return this.bookmarks != null && this.bookmarks.size() > 0;
    }

    /**
     * An empty or unparsable expires counts as expired. Otherwise it is read as "yyyy-MM-dd
     * HH:mm:ss" in the default time zone and counts as expired only if strictly earlier than the
     * current time.
     */
    public boolean isExpired() {
        if (!TextUtils.isEmpty(expires)) {
            try {
                Date date = EXPIRE_SDF.parse(expires);
                return date.before(new Date());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Reformats expires from "yyyy-MM-dd HH:mm:ss" to "MM-dd" when isMDFormat is true, or
     * "MM-dd-yyyy" otherwise, dropping the time. An empty or unparsable value gives "".
     */
    public String getExpiryDate(boolean isMDFormat) {
        try {
            return !TextUtils.isEmpty(expires) ? (isMDFormat ? EXPIRE_SDF_MD : EXPIRE_SDF_MDY).format(EXPIRE_SDF.parse(expires)) : "";
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Only an explicit downloaded value of 1 counts as started; the JSON default of 0 does not.
     */
    public boolean isDownloadStarted() {
        return downloaded == 1;
    }

    @Override
    public String toString() {
        return "LibraryModel{" +
                "dbId=" + dbId +
                ", apple_stat='" + apple_stat + '\'' +
                ", archive_flag='" + archive_flag + '\'' +
                ", book_id='" + book_id + '\'' +
                ", card_expires_on='" + card_expires_on + '\'' +
                ", card_type='" + card_type + '\'' +
                ", checkout_timestamp='" + checkout_timestamp + '\'' +
                ", correlation_id='" + correlation_id + '\'' +
                ", created_at='" + created_at + '\'' +
                ", device_id='" + device_id + '\'' +
                ", expired='" + expired + '\'' +
                ", expires='" + expires + '\'' +
                ", express_payer_id='" + express_payer_id + '\'' +
                ", express_token='" + express_token + '\'' +
                ", id='" + id + '\'' +
                ", ip_address='" + ip_address + '\'' +
                ", transaction_id='" + transaction_id + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", user_id='" + user_id + '\'' +
                ", book=" + book +
                ", chapters=" + chapters +
                ", library=" + library +
                ", isBookDownloaded=" + isBookDownloaded +
                ", isDownloading=" + isDownloading +
                ", bookmarks=" + bookmarks +
                '}';
    }
}
