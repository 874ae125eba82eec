/*
 * Maps billing-history JSON records to plain field holders and back: getList builds one model per
 * object in an array, and toJSONObject writes the four fields out again.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHistoryModel {
    public String title;
    public String total;
    public String transactionDesc;
    public String createdAt;


    public BillingHistoryModel(JSONObject data) {
        if (null != data) {
            // optString without a fallback gives "" for absent keys, so every field is non-null
            // whenever data was non-null.
            this.title = data.optString("title");
            this.total = data.optString("total");
            this.transactionDesc = data.optString("transaction_desc");
            this.createdAt = data.optString("created_at");
        }
    }

    /**
     * A null array yields an empty list; elements that are not JSON objects are logged and
     * skipped.
     */
    public static List<BillingHistoryModel> getList(JSONArray data) {
        List<BillingHistoryModel> list = new ArrayList<BillingHistoryModel>();
        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                try {
                    list.add(new BillingHistoryModel(data.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public JSONObject toJSONObject() {
        JSONObject j = new JSONObject();
        try {
            j.put("title", title);
            j.put("total", total);
            // The output keys are camelCase, unlike the snake_case "transaction_desc" and
            // "created_at" that the constructor reads.
            j.put("transactionDesc", transactionDesc);
            j.put("createdAt", createdAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j;
    }


}
