/*
 * Turns a JSON reply string into a success flag, the strings under "err" and the text under
 * "response". parse fills the fields that getErrors and getResponse read, so both reflect only the
 * latest parse call. Before any call, getErrors gives an empty list and getResponse gives null.
 * Success rests on the response text alone, so a reply with err entries can still succeed.
 */
package com.lorderel.app.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivationDeactivationParser 
{   
    private List<String> errors = null;
    private JSONObject jsonObject;
    private String response;
    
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
                jsonObject = new JSONObject(response);
                errors = getStringList(jsonObject.optJSONArray("err"));

                this.response = jsonObject.optString("response");
                // True needs a response text of at least two characters that is not "data
                // validation error" in any letter case; "ok" passes, while "x" and an absent key
                // (which optString gives as "") fail.
                if(this.response != null && this.response.length() > 1 && !this.response.equalsIgnoreCase("data validation error"))
                    return true;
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
    
    public String getResponse()
    {
        return response;
    }

}
