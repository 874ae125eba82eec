/*
 * Turns a JSON response string into a list of error strings from "err" and a list of wish list
 * models from the "rentalsList" array inside "response". Call parse first, then read the results
 * through getErrors and getWishListModels, which return empty lists for anything parse did not
 * set.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.WishListModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * WishListParser to get wish list books.
 *
 */
public class WishListParser {
    private List<String> errors = null;

    private List<WishListModel> resultModels = null;

    /**
     * Returns an empty list for a null array. An element whose read throws JSONException prints
     * its stack trace and is skipped, so the list can be shorter than the array.
     */
    public static List<String> getStringList(JSONArray jsonArray) {
        List<String> lstStrings = new ArrayList<String>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    lstStrings.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lstStrings;
    }

    /**
     * Returns true only for valid JSON that has a "response" object. errors is set even when
     * "response" is missing. A failed call leaves the fields as an earlier call left them.
     */
    public boolean parse(String jsonString) {
        if (jsonString != null) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                errors = getStringList(jsonObject.optJSONArray("err"));
                JSONObject responseJsonObject = jsonObject.optJSONObject("response");
                if (responseJsonObject != null) {
                    JSONArray wishListArray = responseJsonObject.optJSONArray("rentalsList");
                    resultModels = WishListModel.getWishList(wishListArray);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public List<String> getErrors() {
        return errors != null ? errors : new ArrayList<String>();
    }

    public List<WishListModel> getWishListModels() {
        return resultModels != null ? resultModels : new ArrayList<WishListModel>();
    }
}
