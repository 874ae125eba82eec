/*
 * Parses the free lists of the browse screen from JSON. getFreeCategories turns an array into
 * models, each constructor also lets BaseGenre read the same object, and isPublicDomain picks out
 * the public-domain list by its id.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One free list of the browse screen. The genre lists come from BaseGenre; id is the list's name
 * on the server and is sent back as "list".
 */
public class FreeCategoryModel extends BaseGenre {
    public String id;
    public String name;

    /**
     * Missing keys give "" for id and name, which the adapter trims.
     */
    public FreeCategoryModel(JSONObject data) {
        super(data);

        // BaseGenre gets the data first, even when it is null. A null object here leaves id and
        // name null, not "".
        if (null != data) {
            this.id = data.optString("id", "");
            this.name = data.optString("name", "");
        }
    }

    /**
     * A null array gives an empty list. Elements that are not objects are skipped.
     */
    public static List<FreeCategoryModel> getFreeCategories(JSONArray data) {
        List<FreeCategoryModel> list = new ArrayList<FreeCategoryModel>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    list.add(new FreeCategoryModel(data.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * "public" is the public-domain list, the one the other screens treat as free.
     */
    public boolean isPublicDomain() {
        // The constant is compared first and case is ignored, so a null id gives false and
        // "Public" counts.
        return "public".equalsIgnoreCase(id);
    }
}
