/*
 * Sends a request that shows or hides one library item for a user and reports the outcome to a
 * caller's listener. showHideBook builds the query parameters, stores the listener and starts an
 * asynchronous GET through URLConnector, with this object as the callback. onResponse runs the
 * inherited BaseParser.parse on the reply. It then calls the listener with true and a fixed
 * message, or with false and the joined error strings. Only the most recent listener is kept, so
 * overlapping calls on one instance report to the last one given.
 */
package com.lorderel.app.server.parser;

import android.provider.Settings;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

public class ShowHideBookParser extends BaseParser implements URLConnector.URLListener
{
    public interface ResponseListener
    {
        public void onResponse(boolean success, Object object);
    }
    
    private ResponseListener responseListener;
    
    public void showHideBook(BaseFragment requestingFragment, User user, String id, boolean isShow, ResponseListener responseListener)
    {
        this.responseListener = responseListener;
        
        // Starts from the base parameters for REQ_CODE_MANAGE_LIBRARIES and appends device_id, id,
        // action and auth_token in that order; a null auth token is sent as "".
        List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MANAGE_LIBRARIES);
        
        //adding devices id
        String deviceId = Settings.Secure.getString(requestingFragment.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue("device_id", deviceId));
        
        //adding the rental id
        nameValuePairs.add(new NameValue("id", id));
        
        //adding the action
        nameValuePairs.add(new NameValue("action", isShow ? "show" : "hide"));
        
        //adding the auth_token
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        
        //creating the URL
        String url = "https://www.service.example/index.php?" + URLConnector.toGetURLString(nameValuePairs);
        
        //sending the request
        URLConnector urlConnector = new URLConnector(requestingFragment, DialogUtil.createProgressDialog(requestingFragment.getContext(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MANAGE_LIBRARIES, url, "get", false, nameValuePairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String response)
    {
        switch (reqCode)
        {
            case REQ_CODE_MANAGE_LIBRARIES:
                
                // Success follows BaseParser's rule: a response text of two or more characters,
                // not a validation error, and an empty err list.
                if(parse(response))
                {
                    if(responseListener != null)
                        responseListener.onResponse(true, "Book managed successfully.");
                }
                else
                {
                    // Error strings are joined with no separator; when parse failed without any
                    // err entries, the listener receives "".
                    String errorStr = "";
                    for(String error : getErrors())
                        errorStr += error;
                    
                    if(responseListener != null)
                        responseListener.onResponse(false, errorStr);
                }
                    
                break;
            default:
                break;
        }
    }

    /**
     * Leaves cancellation unreported, so the listener is never called for a cancelled request.
     */
    @Override
    public void onCancel(boolean isManually)
    {
    }
}
