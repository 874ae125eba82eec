/*
 * Parses a JSON reply into the "err" string list and the "response" text, and judges whether the
 * call succeeded. parse stores both in fields read by getErrors and getResponse. Subclasses such
 * as ShowHideBookParser call parse from their own callbacks and then read getErrors. Before any
 * parse, getErrors gives an empty list and getResponse gives null.
 */
package com.lorderel.app.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseParser 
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
                // Success needs a response text longer than one character, not equal to "data
                // validation error" ignoring case, and an empty err list;
                // {"response":"done","err":["x"]} therefore returns false.
                if(this.response != null && this.response.length() > 1 && !this.response.equalsIgnoreCase("data validation error") && errors.size() == 0)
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
