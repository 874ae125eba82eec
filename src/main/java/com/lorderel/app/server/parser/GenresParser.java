/*
 * Reads a JSON reply into a Genres list from response.genresList and a book total from
 * response.numbooks, along with the "err" strings. parse writes the fields that getGenresList,
 * getErrors and the public totalBooks field expose. The getters fall back to empty lists.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.Genres;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenresParser 
{
    private List<String> errors = null;
    private List<Genres> genresList = null;
    /**
     * Is 0 before any parse; optInt also gives 0 when numbooks is absent or not numeric, so 0 does
     * not tell "none" from "missing".
     */
    public int totalBooks = 0;
    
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
                     // genresList must exist as an array or getJSONArray throws, which skips the
                     // numbooks read and returns false, leaving totalBooks at its prior value.
                     genresList = Genres.getGenress(responseObj.getJSONArray("genresList"));
                     
                     totalBooks = responseObj.optInt("numbooks");
                     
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
    
    public List<Genres> getGenresList()
    {
         return genresList != null ? genresList : new ArrayList<Genres>();
    }
}
