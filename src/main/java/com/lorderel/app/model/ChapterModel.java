/*
 * Holds one chapter record parsed from a JSON object and turns it back into JSON under the same
 * five keys. getChapters builds a list from a JSON array, and toJSONObject reverses the
 * constructor. equals matches chapters by chapterId. isDownloading is local state only: neither
 * JSON direction reads or writes it, and only toString shows it.
 */
package com.lorderel.app.model;

import android.text.TextUtils;

import com.lorderel.app.util.ViewUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterModel implements Serializable {
    public String chapterId, chapter, size, duration, bookId;
    public boolean isDownloading;

    /**
     * A null object leaves every string field null. A missing key becomes an empty string, since
     * optString falls back to "".
     */
    public ChapterModel(JSONObject jsonObject) {
        if (jsonObject != null) {
            chapterId = jsonObject.optString("id");
            bookId = jsonObject.optString("book_id");
            chapter = jsonObject.optString("chapter");
            size = jsonObject.optString("size");
            duration= jsonObject.optString("duration");
        }
    }

    /**
     * Never returns null. A null array gives an empty list, and an element that is not a JSON
     * object is logged and skipped, so the result can be shorter than the array.
     */
    public static List<ChapterModel> getChapters(JSONArray jsonArray) {
        List<ChapterModel> lstChapters = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    lstChapters.add(new ChapterModel(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lstChapters;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // A null field leaves its key out, because put with a null value removes the mapping;
            // parsing that JSON back gives "" for the field.
            jsonObject.put("id", chapterId);
            jsonObject.put("book_id", bookId);
            jsonObject.put("chapter", chapter);
            jsonObject.put("size", size);
            jsonObject.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * The size string is converted through ViewUtil.parseLong on each call rather than stored as a
     * number.
     */
    public long getSize() {
        return ViewUtil.parseLong(size);
    }

    @Override
    public boolean equals(Object object) {
        boolean sameSame = false;
        // Two chapters are equal only when this one has a non-empty chapterId that matches the
        // other's exactly; an empty or null chapterId gives false. Anything that is not a
        // ChapterModel falls back to identity.
        if (object != null && object instanceof ChapterModel) {
            sameSame = !TextUtils.isEmpty(chapterId) && chapterId.equals(((ChapterModel) object).chapterId);
        } else {
            sameSame = super.equals(object);
        }
        return sameSame;
    }

    @Override
    public String toString() {
        return "ChapterModel{" +
                "chapterId='" + chapterId + '\'' +
                ", bookId='" + bookId + '\'' +
                ", chapter='" + chapter + '\'' +
                ", size='" + size + '\'' +
                ", duration='" + duration + '\'' +
                ", isDownloading=" + isDownloading +
                '}';
    }
}
