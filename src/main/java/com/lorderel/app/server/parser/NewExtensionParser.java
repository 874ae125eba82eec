/*
 * Reads a new expiry value at response.rental.expires from a JSON reply and collects the "err"
 * strings. parse stores the value for getNewExpiryDate, and getError joins all error strings into
 * one text.
 */
package com.lorderel.app.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewExtensionParser
{
  private List<String> errors = null;
  private String expires = null;
  
  /**
   * Is a private instance method here, where the sibling parsers use static copies; it handles
   * null arrays and unreadable elements the same way.
   */
  private List<String> getStringList(JSONArray jsonArray)
  {
    List<String> lstStrings = new ArrayList<String>();
    if(jsonArray != null)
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
      if(response != null)
      {
          try 
          {
              JSONObject jsonObject = new JSONObject(response);
              errors = getStringList(jsonObject.optJSONArray("err"));
              
              JSONObject responseObj = jsonObject.optJSONObject("response");
              if(responseObj != null)
              {
                  JSONObject rentalObj = responseObj.optJSONObject("rental");
                  if(rentalObj != null)
                  {
                      // optString returns "" when expires is absent, so parse can return true with
                      // an empty date.
                      expires = rentalObj.optString("expires");
                      
                      return true;
                  }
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
   * Concatenates the errors with no separator, so ["a","b"] becomes "ab"; with no errors the
   * result is "".
   */
  public String getError()
  {
      String errorText = "";
      for (String error : getErrors())
          errorText += error;
      
      return errorText;
  }
  
  public String getNewExpiryDate()
  {
      return expires;
  }

}
