/*
 * Models one wish-list entry from server JSON: its own ids plus the listed book as a nested
 * BrowseBookModel, with a helper that turns a JSON array into a list. toJSONObject writes only the
 * three id fields, so an entry rebuilt from that output has a book built from an absent "book"
 * entry.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListModel implements Serializable {
    public String id;
    public String user_id;
    public String book_id;
    public BrowseBookModel book;

    /**
     * book is assigned whenever the argument is non-null; optJSONObject yields null when "book" is
     * absent or not an object, and that null is passed on to BrowseBookModel.
     */
    public WishListModel(JSONObject wishlistobj) {
        if (wishlistobj != null) {
            id = wishlistobj.optString("id");
            user_id = wishlistobj.optString("user_id");
            book_id = wishlistobj.optString("book_id");
            JSONObject jsObj = wishlistobj.optJSONObject("book");
            book = new BrowseBookModel(jsObj);
        }

    }

    /**
     * A null array gives an empty list, and an element that is not a JSON object is printed and
     * skipped.
     */
    public static List<WishListModel> getWishList(JSONArray wishListArray) {
        List<WishListModel> lstWishListModel = new ArrayList<WishListModel>();
        if (wishListArray != null) {
            for (int x = 0; x < (wishListArray.length()); x++) {
                try {
                    lstWishListModel.add(new WishListModel(wishListArray
                            .getJSONObject(x)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lstWishListModel;
    }

    public JSONObject toJSONObject() {
        JSONObject main = new JSONObject();
        try {
            main.put("id", id);
            main.put("user_id", user_id);
            main.put("book_id", book_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return main;
    }
}
