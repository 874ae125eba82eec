/*
 * Reads a JSON reply whose "response" object holds a "transactionsList" array and turns it into
 * BillingHistoryModel items through BillingHistoryModel.getList. parse also keeps the "err"
 * strings, and both lists are held in fields for getErrors and getBillingHistories, which give
 * empty lists when nothing was stored. Success means only that the transactions were read, so err
 * entries and the list can coexist.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.BillingHistoryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHistoryParser 
{
    private List<String> errors = null;
    private List<BillingHistoryModel> lstHistoryModels = null;
    
    /**
     * Reads each array element as a string, in order; a null array yields an empty list, and an
     * element whose getString throws is skipped.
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
                     // getJSONArray throws when transactionsList is missing, which lands in the
                     // catch and makes parse return false even though a response object was found.
                     lstHistoryModels = BillingHistoryModel.getList(responseObj.getJSONArray("transactionsList"));
                     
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
    
    public List<BillingHistoryModel> getBillingHistories()
    {
         return lstHistoryModels != null ? lstHistoryModels : new ArrayList<BillingHistoryModel>();
    }

}
