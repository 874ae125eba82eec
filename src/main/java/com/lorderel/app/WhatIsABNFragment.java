/*
 * Shows a text screen with a back button and fills its body from the server once the view is
 * built. onCreateView inflates the layout, creates the User from the view's context, sets up the
 * action bar and then calls getWhatIsABN. getWhatIsABN adds the device's Android ID and the user's
 * auth token to the request parameters and starts an asynchronous GET with a progress dialog. The
 * reply comes back in onResponse, which shows the parsed response as HTML or joins the parser's
 * errors into one OK dialog.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

public class WhatIsABNFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "WhatIsABNFragment";

    /**
     * Taken from the inflated view and used again later for the error dialog.
     */
    private Context context;
    private TextView whatIsABNtv;
    private User user;

    public static WhatIsABNFragment newInstance() {
        WhatIsABNFragment fragment = new WhatIsABNFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_what_is_abn, container, false);
        context = view.getContext();
        // Must be set before getWhatIsABN runs, because that method reads user.authToken.
        user = new User(context);
        whatIsABNtv = (TextView) view.findViewById(R.id.what_is_abn_tv);

        getABNActionBar(view).
                setTitle(R.string.what_is_audiobook, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        popFragment();
                    }
                });

        // The request starts on each onCreateView call, so every time the view is recreated the
        // text is fetched again.
        getWhatIsABN();

        return view;
    }

    private void getWhatIsABN() {

        List<NameValue> nameValuePairs = HTTPRequest.getWhatIsABNQueryParams();

        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        nameValuePairs.add(new NameValue("device_id", deviceId));
        // A null token is sent as an empty string, so the auth_token parameter is always present.
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector httpConnector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_WHAT_IS_ABN,
                "https://www.library.example/index.php",
                "get", false, nameValuePairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String response) {

        // The reply can arrive after the fragment is detached; returning here keeps the code away
        // from its views and from a stale context.
        if(!isAdded())
            return;

        switch (reqCode) {

            case REQ_CODE_WHAT_IS_ABN: {

                BaseParser baseParser = new BaseParser();

                if(baseParser.parse(response)){

                    whatIsABNtv.setText(Html.fromHtml(baseParser.getResponse()));

                }else{

                    String errorStr = "";
                    // Errors are joined with no separator. For example, "Bad token. " and "Try
                    // again." become "Bad token. Try again.", and the result is trimmed before it
                    // is shown.
                    for(String error : baseParser.getErrors()){
                        errorStr += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.what_is_audiobook, errorStr.trim());
                }

            }
            break;

            default:
                break;
        }
    }

    /**
     * Cancellation is ignored because no state is changed before the reply arrives.
     */
    @Override
    public void onCancel(boolean isCancelled) {


    }

}
