/*
 * Holds one bookmark record read from JSON, with "" or 0 fallbacks for missing keys, and
 * getBookmarks converts a JSON array into a list of them.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements Serializable {
    public String id;
    public String rentalId;
    public int marked;
    public String trackId;
    public long createdTime;

    /**
     * A null object leaves the strings null and the numbers zero. created_time is read as a long,
     * so values beyond the int range are kept.
     */
    public Bookmark(JSONObject data) {
        if (data != null) {
            this.id = data.optString("id", "");
            this.rentalId = data.optString("rental_id", "");
            this.marked = data.optInt("marked", 0);
            this.trackId = data.optString("track_id", "");
            this.createdTime = data.optLong("created_time", 0);
        }
    }


    /**
     * Null input gives an empty list; elements that are not JSON objects are logged and dropped.
     */
    public static List<Bookmark> getBookmarks(JSONArray data) {
        List<Bookmark> list = new ArrayList<Bookmark>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    list.add(new Bookmark(data.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "Bookmark{" +
                "id='" + id + '\'' +
                ", rentalId='" + rentalId + '\'' +
                ", marked=" + marked +
                ", trackId='" + trackId + '\'' +
                ", createdTime=" + createdTime +
                '}';
    }


}
