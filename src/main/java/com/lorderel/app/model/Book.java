/*
 * Reads one book's identity, rating and a set of price variants from a JSON object into public
 * fields, with a fallback for every key so that missing values become "" or 0. getBooks applies
 * the constructor to each element of an array. The class is Serializable, so instances can go
 * through Java serialization, for example as elements of BrowseMain's booksList.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Book implements Serializable {

    public String id;
    public String title;
    public String ean;
    public String author;
    public float rating_average;
    public String ubr_id;
    public double abr_price;
    public double abr_memprice;
    public double ubr_price;
    public double ubr_memprice;
    public String synopsis;
    public double google_ubr_price;
    public double google_price;
    public double ubr_retail;
    public double abr_retail;
    public double memprice;
    public double clubmemprice;
    public double price;
    public int membership_status;
    /**
     * Holds the value of the "50price" key, which cannot be a Java field name because it starts
     * with a digit.
     */
    public double fiftyPrice;

    public Book(JSONObject data) {
        // With null data every field keeps its Java default: null strings and zero numbers, not
        // the "" fallbacks used below.
        if (null != data) {
            this.id = data.optString("id", "");
            this.title = data.optString("title", "");
            this.ean = data.optString("ean", "");
            this.author = data.optString("author", "");
            // The JSON value is read as a double and narrowed to float; a missing key gives 0.0f.
            this.rating_average = (float) data.optDouble("rating_average", 0.0);
            this.ubr_id = data.optString("ubr_id", "");
            this.abr_price = data.optDouble("abr_price", 0.0);
            this.abr_memprice = data.optDouble("abr_memprice", 0.0);
            this.ubr_price = data.optDouble("ubr_price", 0.0);
            this.ubr_memprice = data.optDouble("ubr_memprice", 0.0);
            this.synopsis = data.optString("synopsis", "");
            this.google_ubr_price = data.optDouble("google_ubr_price", 0.0);
            this.google_price = data.optDouble("google_price", 0.0);
            this.fiftyPrice = data.optDouble("50price", 0.0);
            this.ubr_retail = data.optDouble("ubr_retail", 0.0);
            this.abr_retail = data.optDouble("abr_retail", 0.0);
            this.memprice = data.optDouble("memprice", 0.0);
            this.clubmemprice = data.optDouble("clubmemprice", 0.0);
            this.price = data.optDouble("price", 0.0);
            this.membership_status = data.optInt("membership_status", 0);
        }
    }

    /**
     * Returns an empty list for a null array. An element that is not a JSON object is logged and
     * skipped, so a book's position in the result can be lower than its index in the array.
     */
    public static List<Book> getBooks(JSONArray data) {
        List<Book> list = new ArrayList<Book>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    list.add(new Book(data.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "Book{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", ean='" + ean + '\'' +
                ", author='" + author + '\'' +
                ", rating_average=" + rating_average +
                ", ubr_id='" + ubr_id + '\'' +
                ", abr_price=" + abr_price +
                ", abr_memprice=" + abr_memprice +
                ", ubr_price=" + ubr_price +
                ", ubr_memprice=" + ubr_memprice +
                ", synopsis='" + synopsis + '\'' +
                ", google_ubr_price=" + google_ubr_price +
                ", google_price=" + google_price +
                ", ubr_retail=" + ubr_retail +
                ", abr_retail=" + abr_retail +
                ", memprice=" + memprice +
                ", clubmemprice=" + clubmemprice +
                ", price=" + price +
                ", membership_status=" + membership_status +
                '}';
    }


}
