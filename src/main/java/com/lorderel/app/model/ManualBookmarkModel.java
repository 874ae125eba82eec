/*
 * Holds one manual bookmark record, tied by rental_id and track_id, with every field stored as a
 * string. It is built from arguments or JSON and written back under the same six keys, so a round
 * trip through toJSONObject and the JSON constructor keeps every non-null field.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualBookmarkModel implements Serializable {
    /**
     * marked and created_time stay plain strings; this class neither parses nor checks them.
     */
    public String id, rental_id, marked, track_id, created_time, description;


    public ManualBookmarkModel(String id, String rental_id, String marked, String track_id, String created_time, String description) {
        this.id = id;
        this.rental_id = rental_id;
        this.marked = marked;
        this.track_id = track_id;
        this.created_time = created_time;
        this.description = description;
    }

    /**
     * A null object leaves every field null; a missing key becomes "".
     */
    public ManualBookmarkModel(JSONObject jsonObject) {
        if (jsonObject != null) {
            id = jsonObject.optString("id");
            rental_id = jsonObject.optString("rental_id");
            marked = jsonObject.optString("marked");
            track_id = jsonObject.optString("track_id");
            created_time = jsonObject.optString("created_time");
            description = jsonObject.optString("description");
        }
    }

    /**
     * Never returns null. A null array gives an empty list, and non-object elements are logged and
     * skipped while the rest keep their order.
     */
    public static List<ManualBookmarkModel> getManualBookmarks(JSONArray jsonArray) {
        List<ManualBookmarkModel> lstBookmarks = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    lstBookmarks.add(new ManualBookmarkModel(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lstBookmarks;
    }

    /**
     * A null field leaves its key out, since put with a null value removes the mapping; parsing
     * back, that key then reads as "" rather than null.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("rental_id", rental_id);
            jsonObject.put("marked", marked);
            jsonObject.put("track_id", track_id);
            jsonObject.put("created_time", created_time);
            jsonObject.put("description", description);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "ManualBookmarkModel{" +
                "id='" + id + '\'' +
                ", rental_id='" + rental_id + '\'' +
                ", marked='" + marked + '\'' +
                ", track_id='" + track_id + '\'' +
                ", created_time='" + created_time + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
