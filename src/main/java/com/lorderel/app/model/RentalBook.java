/*
 * Models one rented audiobook as a flat set of String fields copied from a server JSON object,
 * with a static helper that turns a JSON array into a list of them. toJSONObject writes the same
 * keys the constructor reads, so a book can be turned into JSON and rebuilt with the constructor.
 * isDRM and hasUnabridged read flags out of the raw field text, and stripLengthPrefix trims a
 * label off length strings. No field is parsed or checked when it is read, so every value stays
 * text exactly as the JSON gave it.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable works because every field is a String, which is itself Serializable; a field of a
 * non-serializable type would break serialization of the whole object.
 */
public class RentalBook implements Serializable {
    /**
     * Every field is public and filled only by the constructor. A field is null when the
     * constructor got a null object and "" for a key the JSON lacks, so callers must handle both.
     */
    public String bookId;
    public String title;
    public String abr;
    public String abr_id;
    public String abr_length;
    public String abr_memprice;
    public String abr_narrator;
    public String abr_preview_size;
    public String abr_price;
    public String all_genres;
    public String audio_length;
    public String author;
    public String bisac_cat;
    public String bisac_subj;
    public String book_xref;
    public String cd_xref;
    public String created_at;
    public String discount;
    public String drm;
    public String ean;
    public String genre_id;
    public String imprint;
    public String jacket;
    public String keywords;
    public String lang;
    public String memprice;
    public String narrator;
    public String nowithinseries;
    public String number_of_rentals;
    public String num_ratings;
    public String preview_size;
    public String price;
    public String pubdate;
    public String published_string;
    public String publisher;
    public String rating_average;
    public String series;
    public String subtitle;
    public String territory;
    public String time;
    public String ubr_id;
    public String ubr_length;
    public String ubr_memprice;
    public String ubr_narrator;
    public String ubr_preview_size;
    public String ubr_price;
    public String updated_at;
    public String synopsis;
    public String extension;

    /**
     * Reads each field with optString, which returns "" for a missing key and turns numbers or
     * booleans into their text, so {"price": 4.99} gives price "4.99". A null argument leaves
     * every field null; toJSONObject then returns an empty object and isDRM returns false.
     */
    public RentalBook(JSONObject rentedObj) {
        if (rentedObj != null) {
            bookId = rentedObj.optString("bookId");
            title = rentedObj.optString("title");
            abr = rentedObj.optString("abr");
            abr_id = rentedObj.optString("abr_id");
            abr_length = rentedObj.optString("abr_length");
            abr_memprice = rentedObj.optString("abr_memprice");
            abr_narrator = rentedObj.optString("abr_narrator");
            abr_preview_size = rentedObj.optString("abr_preview_size");
            abr_price = rentedObj.optString("abr_price");
            all_genres = rentedObj.optString("all_genres");
            audio_length = rentedObj.optString("audio_length");
            author = rentedObj.optString("author");
            bisac_cat = rentedObj.optString("bisac_cat");
            bisac_subj = rentedObj.optString("bisac_subj");
            book_xref = rentedObj.optString("book_xref");
            cd_xref = rentedObj.optString("cd_xref");
            created_at = rentedObj.optString("created_at");
            discount =rentedObj.optString("discount");
            drm = rentedObj.optString("drm");
            ean = rentedObj.optString("ean");
            genre_id = rentedObj.optString("genre_id");
            imprint = rentedObj.optString("imprint");
            jacket = rentedObj.optString("jacket");
            keywords = rentedObj.optString("keywords");
            lang = rentedObj.optString("lang");
            memprice = rentedObj.optString("memprice");
            narrator = rentedObj.optString("narrator");
            nowithinseries = rentedObj.optString("nowithinseries");
            number_of_rentals = rentedObj.optString("number_of_rentals");
            num_ratings = rentedObj.optString("num_ratings");
            preview_size = rentedObj.optString("preview_size");
            price = rentedObj.optString("price");
            pubdate = rentedObj.optString("pubdate");
            published_string = rentedObj.optString("published_string");
            publisher = rentedObj.optString("publisher");
            rating_average = rentedObj.optString("rating_average");
            series = rentedObj.optString("series");
            subtitle = rentedObj.optString("subtitle");
            territory = rentedObj.optString("territory");
            time = rentedObj.optString("time");
            ubr_id = rentedObj.optString("ubr_id");
            ubr_length = rentedObj.optString("ubr_length");
            ubr_memprice = rentedObj.optString("ubr_memprice");
            ubr_narrator = rentedObj.optString("ubr_narrator");
            ubr_preview_size= rentedObj.optString("ubr_preview_size");
            ubr_price = rentedObj.optString("ubr_price");
            updated_at = rentedObj.optString("updated_at");
            synopsis = rentedObj.optString("synopsis");
            extension=rentedObj.optString("extension");
        }
    }

    /**
     * Builds one RentalBook per array element, in array order. A null array gives an empty list,
     * not null.
     */
    public static List<RentalBook> getRentalBook(JSONArray rentedBookArray) {
        List<RentalBook> rentalBook = new ArrayList<RentalBook>();
        if (rentedBookArray != null) {
            for (int x = 0; x < (rentedBookArray.length()); x++) {
                try {
                    // getJSONObject throws for an element that is not a JSON object; the exception
                    // is printed and only that element is skipped, so [{...}, 5, {...}] yields two
                    // books.
                    rentalBook.add(new RentalBook(rentedBookArray.getJSONObject(x)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return rentalBook;
    }

    /**
     * Writes every field under the same key the constructor reads. org.json's put drops a key
     * whose value is null, so a book built from a null object yields {} and a field a caller set
     * to null is left out; read back through the constructor, such a field becomes "".
     */
    public JSONObject toJSONObject() {
        JSONObject main = new JSONObject();
        try {
            main.put("bookId", bookId);
            main.put("title", title);
            main.put("abr", abr);
            main.put("abr_id", abr_id);
            main.put("abr_length", abr_length);
            main.put("abr_memprice", abr_memprice);
            main.put("abr_narrator", abr_narrator);
            main.put("abr_preview_size", abr_preview_size);
            main.put("abr_price", abr_price);
            main.put("all_genres", all_genres);
            main.put("audio_length", audio_length);
            main.put("author", author);
            main.put("bisac_cat", bisac_cat);
            main.put("bisac_subj", bisac_subj);
            main.put("book_xref", book_xref);
            main.put("cd_xref", cd_xref);
            main.put("created_at", created_at);
            main.put("discount", discount);
            main.put("drm", drm);
            main.put("ean", ean);
            main.put("genre_id", genre_id);
            main.put("imprint", imprint);
            main.put("jacket", jacket);
            main.put("keywords", keywords);
            main.put("lang", lang);
            main.put("memprice", memprice);
            main.put("narrator", narrator);
            main.put("nowithinseries", nowithinseries);
            main.put("number_of_rentals", number_of_rentals);
            main.put("num_ratings", num_ratings);
            main.put("preview_size", preview_size);
            main.put("price", price);
            main.put("pubdate", pubdate);
            main.put("published_string", published_string);
            main.put("publisher", publisher);
            main.put("rating_average", rating_average);
            main.put("series", series);
            main.put("subtitle", subtitle);
            main.put("territory", territory);
            main.put("time", time);
            main.put("ubr_id", ubr_id);
            main.put("ubr_length", ubr_length);
            main.put("ubr_memprice", ubr_memprice);
            main.put("ubr_narrator", ubr_narrator);
            main.put("ubr_preview_size", ubr_preview_size);
            main.put("ubr_price", ubr_price);
            main.put("updated_at", updated_at);
            main.put("synopsis", synopsis);
            main.put("extension", extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return main;
    }

    /**
     * True only when drm is exactly "1"; "0", "", "true" and null all give false, since
     * equalsIgnoreCase(null) returns false.
     */
    public boolean isDRM() {
        return "1".equalsIgnoreCase(drm);
    }

    /**
     * Requires ubr_length to be longer than 12 characters before trimming and, after trimming, to
     * begin with "Unabr". For example "Unabridged: 5 hrs" (17 characters) gives true, while
     * "Unabridged" (10 characters) and "" give false. The null check must come first so that
     * length() is never called on null.
     */
    public boolean hasUnabridged() {
        return (ubr_length != null && ubr_length.length() > 12 && ubr_length.trim().startsWith("Unabr"));
    }

    /**
     * Returns the part after the first ':' (e.g. "Unabridged: 5 hrs" -> "5 hrs"),
     * or the value unchanged when there is none.
     */
    public String stripLengthPrefix(String value) {
        // Everything after the first colon is kept, so "Unabridged: 5:30" gives "5:30" and a
        // trailing colon gives "".
        return (value != null && value.contains(":")) ? value.substring(value.indexOf(':') + 1).trim() : value;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null field prints as 'null' and an empty
        // one as ''.
        return "RentalBook{" +
                "bookId='" + bookId + '\'' +
                ", title='" + title + '\'' +
                ", abr='" + abr + '\'' +
                ", abr_id='" + abr_id + '\'' +
                ", abr_length='" + abr_length + '\'' +
                ", abr_memprice='" + abr_memprice + '\'' +
                ", abr_narrator='" + abr_narrator + '\'' +
                ", abr_preview_size='" + abr_preview_size + '\'' +
                ", abr_price='" + abr_price + '\'' +
                ", all_genres='" + all_genres + '\'' +
                ", audio_length='" + audio_length + '\'' +
                ", author='" + author + '\'' +
                ", bisac_cat='" + bisac_cat + '\'' +
                ", bisac_subj='" + bisac_subj + '\'' +
                ", book_xref='" + book_xref + '\'' +
                ", cd_xref='" + cd_xref + '\'' +
                ", created_at='" + created_at + '\'' +
                ", discount='" + discount + '\'' +
                ", drm='" + drm + '\'' +
                ", ean='" + ean + '\'' +
                ", genre_id='" + genre_id + '\'' +
                ", imprint='" + imprint + '\'' +
                ", jacket='" + jacket + '\'' +
                ", keywords='" + keywords + '\'' +
                ", lang='" + lang + '\'' +
                ", memprice='" + memprice + '\'' +
                ", narrator='" + narrator + '\'' +
                ", nowithinseries='" + nowithinseries + '\'' +
                ", number_of_rentals='" + number_of_rentals + '\'' +
                ", num_ratings='" + num_ratings + '\'' +
                ", preview_size='" + preview_size + '\'' +
                ", price='" + price + '\'' +
                ", pubdate='" + pubdate + '\'' +
                ", published_string='" + published_string + '\'' +
                ", publisher='" + publisher + '\'' +
                ", rating_average='" + rating_average + '\'' +
                ", series='" + series + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", territory='" + territory + '\'' +
                ", time='" + time + '\'' +
                ", ubr_id='" + ubr_id + '\'' +
                ", ubr_length='" + ubr_length + '\'' +
                ", ubr_memprice='" + ubr_memprice + '\'' +
                ", ubr_narrator='" + ubr_narrator + '\'' +
                ", ubr_preview_size='" + ubr_preview_size + '\'' +
                ", ubr_price='" + ubr_price + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", synopsis='" + synopsis + '\'' +
                '}';
    }
}
