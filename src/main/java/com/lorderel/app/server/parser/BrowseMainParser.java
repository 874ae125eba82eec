/*
 * Parses a JSON reply whose response.sectionorder array is handed to BrowseMain.getBrowseMain, and
 * stores the result with the "err" strings for getBrowseMains and getErrors. parse returns true as
 * soon as a response object holds a readable sectionorder array, and err entries do not change
 * that outcome. Both getters return an empty list rather than null when their field is unset.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.BrowseMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseMainParser
{
    private List<String> errors = null;
    /**
     * Stays null until a successful parse; a later failing parse leaves the previous list in
     * place, because this field is assigned only on the success path.
     */
    private List<BrowseMain> browseMains = null;
    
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
                     browseMains = BrowseMain.getBrowseMain(responseObj.getJSONArray("sectionorder"));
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
    
    public List<BrowseMain> getBrowseMains()
    {
         return browseMains != null ? browseMains : new ArrayList<BrowseMain>();
    }
}
