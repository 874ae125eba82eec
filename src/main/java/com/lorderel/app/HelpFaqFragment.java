/*
 * Fetches a list of help FAQ entries from a remote endpoint and shows them in a ListView.
 * onCreateView builds the screen and at once starts an asynchronous GET through URLConnector, with
 * this fragment as the listener. The reply arrives in onResponse, which parses it with
 * HelpFaqParser and either fills a new HelpFaqAdapter or shows the parser's errors in a dialog.
 * The context and User stored by onCreateView are used by both the request and the response
 * handling, so onCreateView must run first.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorderel.app.adapter.HelpFaqAdapter;
import com.lorderel.app.model.HelpFaqModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.HelpFaqParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class HelpFaqFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "HelpFaqFragment";

    public static HelpFaqFragment newInstance() {
        HelpFaqFragment fragment = new HelpFaqFragment();
        return fragment;
    }

    private Context context;
    private User user;
    private ArrayList<HelpFaqModel> helpFaqList;
    private HelpFaqAdapter helpFaqAdapter;
    private ListView HelpLv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);

        context = view.getContext();
        user = new User(context);

        HelpLv = (ListView) view.findViewById(R.id.help_faq_lv);
        getABNActionBar(view).setTitle(R.string.help_faq, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });
        // The request starts on every view creation, so coming back to this screen from the back
        // stack fetches the FAQ again.
        getHelpFAQ();

        return view;

    }

    /**
     * Builds the same request as getHelpFAQ but starts from the NOOK query parameters and tags it
     * REQ_CODE_GET_FAQ_NOOK, so onResponse handles its reply in the second case.
     */
    private void getNOOKHelpFAQ() {
        List<NameValue> nameValuePairs = HTTPRequest.getNookFaqQueryParams();

        String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue( "device_id", android_id));
        nameValuePairs.add(new NameValue( "auth_token", (user.authToken != null) ? user.authToken : ""));
        URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_FAQ_NOOK, "https://www.faq-host.example/index.php", "get", false, nameValuePairs, this);
    }

    /**
     * Requesting Help FAQ API
     */
    private void getHelpFAQ() {
        List<NameValue> nameValuePairs = HTTPRequest.getFaqQueryParams();

        String android_id = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue( "device_id", android_id));
        // A missing auth token is sent as an empty value rather than left out, so the request
        // always carries both device_id and auth_token.
        nameValuePairs.add(new NameValue( "auth_token", (user.authToken != null) ? user.authToken : ""));
        // This fragment is passed as the listener, so the reply is delivered to onResponse below
        // under the request code given here.
        URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_FAQ, "https://www.faq-host.example/index.php", "get", false, nameValuePairs, this);
    }

    /**
     * A cancelled request changes nothing: the list keeps what it showed and no dialog appears.
     */
    @Override
    public void onCancel(boolean isCancelled) {

    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String response) {
        // The reply is asynchronous and may arrive after the fragment has been removed; isAdded
        // skips it then, so no view or dialog is touched for a detached fragment.
        if (isAdded()) {
            switch (reqCode) {
                case REQ_CODE_GET_FAQ: {
                    HelpFaqParser parser = new HelpFaqParser();
                    if (parser.parse(response)) {
                        // getFaqList must return an ArrayList or this cast throws. A fresh adapter
                        // is built on every successful reply, attached to the list first and then
                        // given the entries.
                        helpFaqList = (ArrayList<HelpFaqModel>) parser.getFaqList();
                        helpFaqAdapter = new HelpFaqAdapter(context);
                        HelpLv.setAdapter(helpFaqAdapter);
                        helpFaqAdapter.setList(helpFaqList);
                    } else {
                        // On a failed parse the list is left as it was, and the parser's error
                        // collection is shown through its toString in an OK dialog.
                        DialogUtil.showOkDialog(context, R.string.help_faq, parser.getErrors().toString());
                    }
                    break;
                }
                case REQ_CODE_GET_FAQ_NOOK:
                {
                    // Handled exactly like REQ_CODE_GET_FAQ, so both request codes feed the same
                    // list and dialog.
                    HelpFaqParser parser = new HelpFaqParser();
                    if (parser.parse(response)) {
                        helpFaqList = (ArrayList<HelpFaqModel>) parser.getFaqList();
                        helpFaqAdapter = new HelpFaqAdapter(context);
                        HelpLv.setAdapter(helpFaqAdapter);
                        helpFaqAdapter.setList(helpFaqList);
                    } else {
                        DialogUtil.showOkDialog(context, R.string.help_faq, parser.getErrors().toString());


                    }
                    break;
                }
            }
        }
    }
}
