/*
 * Holds one search result entry: groupValue, plus numFound and start kept as strings, plus the
 * docs of its doclist turned into RentalBook objects. getSearchReultModels maps a JSON array of
 * such entries to a list.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseSearchResultModel {
    public String groupValue;
    public String numFound;
    public String start;
    public List<RentalBook> docs ;


    public BrowseSearchResultModel(JSONObject data) {
        if (null != data) {
            this.groupValue = data.optString("groupValue");
            this.numFound = data.optString("numFound");
            this.start = data.optString("start");
            // Expects a "doclist" object holding a "docs" array, which RentalBook.getRentalBook
            // converts.
            this.docs = RentalBook.getRentalBook((data.optJSONObject("doclist")).optJSONArray("docs"));
        }
    }

    /**
     * Null input gives an empty list; elements that are not JSON objects are logged and skipped.
     */
    public static List<BrowseSearchResultModel> getSearchReultModels(JSONArray data) {
        List<BrowseSearchResultModel> lstSearchResults = new ArrayList<BrowseSearchResultModel>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    lstSearchResults.add(new BrowseSearchResultModel(data.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lstSearchResults;
    }

    /**
     * Writes the three scalar fields only; docs is not included.
     */
    public JSONObject toJSONObject() {
        JSONObject j = new JSONObject();
        try {
            j.put("groupValue", groupValue);
            j.put("numFound", numFound);
            j.put("start", start);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }

}
