/*
 * Parses a JSON reply into FreeCategoryModel items from response.FreeList via
 * FreeCategoryModel.getFreeCategories, and keeps the "err" strings. The results live in fields
 * read by getFreeCategoryList and getErrors, both of which return empty lists when unset.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.FreeCategoryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeBookParser 
{
    private List<String> errors = null;
    private List<FreeCategoryModel> lstFreeCategoryModels = null;
    public String publicDomain;
    public String premium;
    
    /**
     * Copies the array elements as strings in index order; a null array gives an empty list, and
     * an element whose getString throws is dropped after its trace is printed.
     */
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
                     // The key is "FreeList" with a capital F and is required: getJSONArray throws
                     // when it is absent, and parse then returns false after printing the trace.
                     lstFreeCategoryModels = FreeCategoryModel.getFreeCategories(responseObj.getJSONArray("FreeList"));
                     
                     // True only says that the response object and FreeList were readable; entries
                     // in err do not block it.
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
    
    public List<FreeCategoryModel> getFreeCategoryList()
    {
         return lstFreeCategoryModels != null ? lstFreeCategoryModels : new ArrayList<FreeCategoryModel>();
    }

}
