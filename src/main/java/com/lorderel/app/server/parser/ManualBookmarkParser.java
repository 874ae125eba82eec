/*
 * Turns a JSON reply into ManualBookmarkModel items from response.bookmarks through
 * ManualBookmarkModel.getManualBookmarks, plus the "err" strings. The results sit in fields read
 * by getManualBookmarkModelList and getErrors, which return empty lists when unset. parse reports
 * true once the bookmarks array has been handed over.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.ManualBookmarkModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualBookmarkParser 
{
    private List<String> errors = null;
    private List<ManualBookmarkModel> manualBookmarkModelList = null;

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
                    // Uses getJSONArray, so a response object without bookmarks throws into the
                    // catch and parse returns false; LibraryBookParser, by contrast, accepts a
                    // missing list.
                    manualBookmarkModelList = ManualBookmarkModel.getManualBookmarks(responseObj.getJSONArray("bookmarks"));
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

    /**
     * Returns the stored list itself, so changes made by the caller show in later calls until the
     * next successful parse.
     */
    public List<ManualBookmarkModel> getManualBookmarkModelList() 
    {
        return manualBookmarkModelList != null ? manualBookmarkModelList : new ArrayList<ManualBookmarkModel>();
    }
}
