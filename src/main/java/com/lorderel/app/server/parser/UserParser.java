/*
 * Builds a User from the "response" object of a JSON reply and keeps the "err" strings. getUser
 * returns that User, or null when no parse has reached a response object, and getErrors falls back
 * to an empty list. Success depends only on the response object being present and on no
 * JSONException arising while the User is built.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserParser
{
    private List<String> errors = null;
    private User user = null;
    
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
                 
                 JSONObject responseObj = jsonObject.optJSONObject("response");
                 if(responseObj != null)
                 {
                     // Replaces the stored user only on this path, so after a failing parse
                     // getUser still returns any earlier User.
                     user = new User(responseObj);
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
    
    public User getUser()
    {
        return user;
    }

}
