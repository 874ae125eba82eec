/*
 * Shows the signed-in user's billing history in a list: onCreateView builds the header and an
 * adapter, then sends one request, and onResponse parses the reply and either fills the adapter or
 * shows an error dialog. The list field outlives the view, so a recreated view starts with the
 * last loaded rows.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorderel.app.adapter.BillingHistoryAdapter;
import com.lorderel.app.model.BillingHistoryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BillingHistoryParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class BillingHistoryFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "BillingHistoryFragment";

    private Context context;
    private User user;

    private ListView billingHistoryLv;
    private BillingHistoryAdapter billingHistoryAdapter;
    /**
     * Null on first creation; after a load it holds the rows a recreated view shows until the new
     * request answers.
     */
    private List<BillingHistoryModel> lstBillingHistory;

    public static BillingHistoryFragment newInstance() {
        return new BillingHistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_billing_history, container, false);
        context = view.getContext();
        user = new User(context);

        billingHistoryLv = (ListView) view.findViewById(R.id.billing_history_lv);

        getABNActionBar(view)
                .setTitle(R.string.billing_history, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popFragment();
                    }
                });

        billingHistoryAdapter = new BillingHistoryAdapter(context);
        billingHistoryLv.setAdapter(billingHistoryAdapter);
        billingHistoryAdapter.setList(lstBillingHistory);

        // Runs on every view creation, so returning to this screen reloads the history.
        GetBillingHistory();

        return view;
    }

    private void GetBillingHistory() {
        List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_BILLING_HISTORY);
        // The request code travels in the query string, while the credentials go in the POST body.
        String url = "https://www.service-host.example/index.php?" + URLConnector.toGetURLString(nameValuePairs);

        List<NameValue> postParams = new ArrayList<>();
        String device_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing token is sent as an empty string rather than left out.
        postParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        postParams.add(new NameValue("device_id", device_id));

        // The connector gets its own progress dialog, separate from the fragment's loading dialog.
        URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_BILLING_HISTORY, url, "post", false, postParams, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String responseStr) {
        // Replies that arrive after the fragment left its activity are dropped, so the view and
        // adapter are not touched.
        if (isAdded()) {
            switch (reqCode) {
                case REQ_CODE_BILLING_HISTORY: {
                    BillingHistoryParser billingHistoryParser = new BillingHistoryParser();
                    if (billingHistoryParser.parse(responseStr)) {
                        lstBillingHistory = billingHistoryParser.getBillingHistories();
                        // Replaces the rows shown; the field keeps them for a recreated view.
                        billingHistoryAdapter.setList(lstBillingHistory);
                    } else {
                        String message = "";
                        // Errors are joined with no separator and then trimmed, with fallback text
                        // when nothing remains; e.g. ["Invalid token"] gives "Invalid token.
                        // Please contact us.", and an empty list gives "Date Not Available. Please
                        // contact us."
                        for (String error : billingHistoryParser.getErrors()) {
                            message += error;
                        }
                        message = message.trim().length() > 0 ? message.trim() : "Date Not Available";
                        message += ". Please contact us.";
                        DialogUtil.showOkDialog(context, R.string.Error, message);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onCancel(boolean cancel) {
    }
}
