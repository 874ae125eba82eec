/*
 * Parses grouped search replies into BrowseSearchResultModel items, with one entry point per
 * grouping. parseAuthor reads grouped.author_exact.groups and parseTitle reads
 * grouped.title_exact.groups. Both refresh the "err" list and write the same resultModels field,
 * so getResultModels returns whichever of the two last succeeded. The getters give empty lists
 * when their field is unset.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.BrowseSearchResultModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultParser 
{
    private List<String> errors = null;
    private List<BrowseSearchResultModel> resultModels = null;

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
    
    /**
     * Returns true once grouped.author_exact exists as an object, even if its groups key is
     * missing; in that case optJSONArray passes null to getSearchReultModels.
     */
    public boolean parseAuthor(String response)
    {
        if(response != null)
        {
            try 
            {
                JSONObject jsonObject = new JSONObject(response);
                // Errors come from the top-level "err", a sibling of "grouped", as in the other
                // parsers.
                errors = getStringList(jsonObject.optJSONArray("err"));
                
                JSONObject groupedObj = jsonObject.optJSONObject("grouped");
                if(groupedObj != null)
                {
                    JSONObject authorExactObj = groupedObj.optJSONObject("author_exact");
                    if(authorExactObj != null)
                    {
                        JSONArray groupsArray = authorExactObj.optJSONArray("groups");
                        resultModels = BrowseSearchResultModel.getSearchReultModels(groupsArray);
                        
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
    
    /**
     * Works like parseAuthor but with title_exact as the grouping key; a failed call leaves the
     * results of an earlier successful call in place.
     */
    public boolean parseTitle(String response)
    {
        if(response != null)
        {
            try 
            {
                JSONObject jsonObject = new JSONObject(response);
                errors = getStringList(jsonObject.optJSONArray("err"));
                
                JSONObject groupedObj = jsonObject.optJSONObject("grouped");
                if(groupedObj != null)
                {
                    JSONObject titleExactObj = groupedObj.optJSONObject("title_exact");
                    if(titleExactObj != null)
                    {
                        JSONArray groupsArray = titleExactObj.optJSONArray("groups");
                        resultModels = BrowseSearchResultModel.getSearchReultModels(groupsArray);
                        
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
     * Returns the shared result list, not a copy, so author and title results are never held at
     * the same time.
     */
    public List<BrowseSearchResultModel> getResultModels() 
    {
        return resultModels != null ? resultModels : new ArrayList<BrowseSearchResultModel>();
    }
}
