/*
 * Converts a JSON reply whose "response" is itself an array into HelpFaqModel items via
 * HelpFaqModel.getList, and keeps the "err" strings. getFaqList and getErrors return those lists,
 * or empty ones when parse has not stored them.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.HelpFaqModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpFaqParser 
{
    private List<String> errors = null;
    private List<HelpFaqModel> lstHelpFaqModel = null;

    /**
     * Reads each element with getString in index order; a null input yields an empty list, and
     * elements that throw are left out.
     */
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

                // Here response is read as an array, not an object; when response is an object,
                // optJSONArray gives null and parse returns false.
                if (jsonObject.optJSONArray("response") != null)
                {
                    JSONArray responseArray = jsonObject.optJSONArray("response");
                    lstHelpFaqModel = HelpFaqModel.getList(responseArray);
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

    public List<HelpFaqModel> getFaqList() 
    {
        return lstHelpFaqModel != null ? lstHelpFaqModel : new ArrayList<HelpFaqModel>();
    }
}
