/*
 * Builds a ClubPricingModel from the "response" object of a JSON reply and keeps the reply's "err"
 * strings. parse hands the whole response object to the ClubPricingModel constructor, and
 * getClubPricingModel then returns that instance. It returns null when no parse has reached a
 * response object. getErrors, unlike getClubPricingModel, substitutes an empty value when nothing
 * is stored.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.ClubPricingModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClubPricingParser 
{
    private List<String> errors = null;
    private ClubPricingModel clubPricingModel = null;

    public static List<String> getStringList(JSONArray jsonArray) 
    {
        List<String> lstStrings = new ArrayList<String>();
        if (jsonArray != null) 
        {
            for (int i = 0; i < jsonArray.length(); i++) 
            {
                try 
                {
                    lstStrings.add(jsonArray.getString(i));
                }
                catch (JSONException e) 
                {
                    e.printStackTrace();
                }
            }
        }
        return lstStrings;
    }

    public boolean parse(String response) 
    {
        if (response != null) 
        {
            try 
            {
                JSONObject jsonObject = new JSONObject(response);
                errors = getStringList(jsonObject.optJSONArray("err"));

                if (jsonObject.optJSONObject("response") != null) 
                {
                    JSONObject responseObj = jsonObject.optJSONObject("response");
                    // Any JSONException raised while building the model ends in the catch, so
                    // parse returns false and clubPricingModel keeps its earlier value.
                    clubPricingModel = new ClubPricingModel(responseObj);
                    return true;
                }
            }
            catch (JSONException e) 
            {
                e.printStackTrace();
            }
        }
        return false;
    }

    public List<String> getErrors() 
    {
        return errors != null ? errors : new ArrayList<String>();
    }

    public ClubPricingModel getClubPricingModel() 
    {
        return clubPricingModel;
    }
}
