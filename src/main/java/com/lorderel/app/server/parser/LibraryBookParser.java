/*
 * Parses a JSON reply into LibraryModel items from response.rentalsList and keeps the "err"
 * strings for getErrors. getLibraryModels and getErrors give empty lists when nothing was stored.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.LibraryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryBookParser
{
  /**
   * Null until the first parse reaches the "err" lookup; a reply that is not valid JSON leaves the
   * previous list unchanged.
   */
  private List<String> errors = null;
  private List<LibraryModel> libraryModels = null;
 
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
                   // optJSONArray yields null rather than throwing when rentalsList is absent, so
                   // parse still returns true in that case and passes null on to
                   // LibraryModel.getLibraryModels.
                   libraryModels = LibraryModel.getLibraryModels(responseObj.optJSONArray("rentalsList"));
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
  
  public List<LibraryModel> getLibraryModels()
  {
       return libraryModels != null ? libraryModels : new ArrayList<LibraryModel>();
  }
}
