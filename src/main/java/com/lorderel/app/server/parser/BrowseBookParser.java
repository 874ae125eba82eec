/*
 * Converts a JSON reply into BrowseBookModel items from response.booksList plus the server's
 * numFound value, and keeps the "err" strings alongside. parse writes the fields that getErrors,
 * getBrowseBookList and the public count field expose. The getters substitute empty lists for
 * unset values.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.BrowseBookModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseBookParser 
{
    private List<String> errors = null;
    private List<BrowseBookModel> lstBrowseBookModels = null;
    /**
     * Holds numFound as text, "" when the key is absent; it stays null until a parse gets past the
     * booksList read.
     */
    public String count;
    
    public static List<String> getStringList(JSONArray jsonArray)
    {
        List<String> lstStrings = new ArrayList<String>(); 
        if(jsonArray != null)
        {
            for (int i = 0; i < jsonArray.length(); i ++)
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
         if(response != null)
         {
             try 
             {
                 JSONObject jsonObject = new JSONObject(response);
                 errors = getStringList(jsonObject.optJSONArray("err"));
                 
                 if(jsonObject.optJSONObject("response") != null)
                 {
                     JSONObject responseObj = jsonObject.optJSONObject("response");
                     // A missing booksList throws and sends control to the catch, so parse returns
                     // false and count keeps its earlier value.
                     lstBrowseBookModels = BrowseBookModel.getBooks(responseObj.getJSONArray("booksList"));
                     count = responseObj.optString("numFound");
                     
                     // Err entries do not affect this result; callers that care must check
                     // getErrors themselves.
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
    
    public List<BrowseBookModel> getBrowseBookList()
    {
         return lstBrowseBookModels != null ? lstBrowseBookModels : new ArrayList<BrowseBookModel>();
    }

}
