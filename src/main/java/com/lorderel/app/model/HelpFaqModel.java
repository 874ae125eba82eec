/*
 * Holds one question and answer pair plus an isSelected flag, built directly or from JSON.
 * toJSONObject writes the same three keys the JSON constructor reads, so the flag survives a round
 * trip.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpFaqModel {
    public String question, answer;
    public boolean isSelected;

    public HelpFaqModel(String question, String answer) {
        this.question = question;
        this.answer = answer;
        this.isSelected = false;
    }

    public HelpFaqModel() {
        this.question = "";
        this.answer = "";
        this.isSelected = false;
    }

    /**
     * With a null object, question and answer stay null, unlike the no-argument constructor, which
     * sets them to "". Missing keys give "" for both strings and false for isSelected.
     */
    public HelpFaqModel(JSONObject jsonObject) {
        if (jsonObject != null) {
            question = jsonObject.optString("question", "");
            answer = jsonObject.optString("answer");
            isSelected = jsonObject.optBoolean("isSelected", false);
        }
    }

    /**
     * Never returns null. Elements that are not JSON objects are logged and skipped.
     */
    public static List<HelpFaqModel> getList(JSONArray jsonArray) {
        List<HelpFaqModel> lstFaqModels = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    lstFaqModels.add(new HelpFaqModel(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return lstFaqModels;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();

        try {
            // A null question or answer leaves its key out; parsing back then yields "" for it.
            jsonObject.put("question", question);
            jsonObject.put("answer", answer);
            jsonObject.put("isSelected", isSelected);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * These accessors read and write the public fields directly, so field access and accessor
     * calls always see the same values.
     */
    public boolean getIsSelected() {
        return isSelected;
    }

    public void setIsSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }
}
