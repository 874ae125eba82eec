/*
 * Edit-profile screen. On creation it fetches the current profile from the server with an
 * asynchronous GET; when that reply parses, it replaces the user, saves it and fills the form.
 * Submitting checks the four fields in order and posts them, with the request-code parameters,
 * auth token and ANDROID_ID in the URL query. Both replies arrive in onResponse, told apart by
 * request code. A successful edit shows a dialog and moves to the account screen, while a failure
 * in either request shows the server's errors joined together.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class EditAccountFragment extends BaseFragment implements URLConnector.URLListener {

    public static final String TAG = "EditAccountFragment";
    private EditText emailEt;
    private EditText firstNameEt;
    private EditText lastNameEt;
    private EditText zipEt;
    private Button submitBtn;
    /**
     * Starts as the locally stored user and is replaced by the server's copy once the profile
     * fetch succeeds; both requests take their auth token from it.
     */
    private User user;

    private Context context;

    public EditAccountFragment() {
        // Required empty public constructor
    }

    public static EditAccountFragment newInstance() {
        EditAccountFragment fragment = new EditAccountFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_acc, container, false);
        // The view's context is kept for the dialogs that onResponse shows.
        context = view.getContext();

        emailEt = (EditText) view.findViewById(R.id.email_edit_acc_et);
        firstNameEt = (EditText) view.findViewById(R.id.fname_edit_acc_et);
        lastNameEt = (EditText) view.findViewById(R.id.lname_edit_acc_et);
        zipEt = (EditText) view.findViewById(R.id.zip_edit_acc_et);
        submitBtn = (Button) view.findViewById(R.id.submit_edit_acc_btn);

        emailEt.setTypeface(Config.Arial(context));
        firstNameEt.setTypeface(Config.Arial(context));
        lastNameEt.setTypeface(Config.Arial(context));

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndEditAcc();
            }
        });

        getABNActionBar(view).setTitle(R.string.edit_account_dtls, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popFragment();
                    }
                });

        // The user must be loaded before GetUserDetails runs, because the fetch reads its auth
        // token.
        user = new User(context);

        GetUserDetails();

        return view;
    }

    /**
     * The parameters are passed to the connector as the GET parameter list, rather than encoded
     * into the URL as the POST calls do. A missing auth token is sent as an empty string.
     */
    private void GetUserDetails() {
        List<NameValue> nameValuePairs = HTTPRequest.getUserQueryParams();

        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue("device_id", deviceId));
        nameValuePairs.add(new NameValue("auth_token", (user.authToken != null ? user.authToken : "")));

        URLConnector httpConnector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));

        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_USER, "https://www.booklending.example/index.php",
                "get", false, nameValuePairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String json) {
        // Replies are asynchronous, so a response that arrives after the fragment is detached is
        // dropped.
        if (!isAdded())
            return;

        switch (reqCode) {
            case REQ_CODE_GET_USER:
                UserParser userParser = new UserParser();

                if (userParser.parse(json)) {

                    // The parsed user overwrites the field and is persisted, so later screens that
                    // build a User from the context see the server's values.
                    user = userParser.getUser();
                    user.persist(getActivity());
                    setUserDetails(user);

                } else {
                    String errorStr = "";
                    for (String error : userParser.getErrors())
                        errorStr += error;
                    DialogUtil.showOkDialog(context, R.string.edit_account_dtls,
                            errorStr.trim());
                }
                break;

            case REQ_CODE_EDIT_ACC_DTLS:
                BaseParser baseParser = new BaseParser();

                if (baseParser.parse(json)) {
                    DialogUtil.showOkDialog(context, R.string.edit_account_dtls,
                            R.string.edit_account_dtls_success);
                    showFragment("MyAccountFragment");
                } else {
                    // Error messages are joined with no separator, then trimmed.
                    String errorStr = "";
                    for (String error : baseParser.getErrors())
                        errorStr += error;
                    DialogUtil.showOkDialog(context, R.string.edit_account_dtls,
                            errorStr.trim());
                }

                break;
        }
    }

    /**
     * Cancellation needs no handling here.
     */
    @Override
    public void onCancel(boolean canceled) {

    }

    /**
     * Fields are checked in the order email, first name, last name, zip. The first failing one
     * gets an inline error and nothing is sent, while each field that passed has its error
     * cleared. For example, a valid email with an empty first name marks only the first-name
     * field.
     */
    private void validateAndEditAcc() {

        String firstName = firstNameEt.getText().toString().trim();
        String lastName = lastNameEt.getText().toString().trim();
        String email = emailEt.getText().toString().trim();
        String zip = zipEt.getText().toString().trim();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            emailEt.setError("Invalid email id");
        else {
            emailEt.setError(null);
            if (firstName.length() < 1)
                firstNameEt.setError("Invalid");
            else {
                firstNameEt.setError(null);
                if (lastName.length() < 1)
                    lastNameEt.setError("Invalid");
                else {
                    lastNameEt.setError(null);
                    if (zip.length() < 1)
                        zipEt.setError("Invalid");
                    else {
                        zipEt.setError(null);
                        editAccDetailOnServer(email, firstName, lastName, zip);
                    }
                }
            }
        }
    }

    /**
     * The auth token is read from the user field as it stands, which after a successful fetch is
     * the server's copy. The edited fields go in the POST body, while the identity and request
     * parameters go in the URL query. The reply is routed back to onResponse under
     * REQ_CODE_EDIT_ACC_DTLS.
     */
    private void editAccDetailOnServer(String email, String firstName, String lastName, String zip) {

        List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(
                HTTPRequest.RequestCode.REQ_CODE_EDIT_ACC_DTLS);

        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue("auth_token", user.authToken));
        nameValuePairs.add(new NameValue("device_id", deviceId));
        String url = "https://www.booklending.example/index.php?" + URLConnector.toGetURLString(nameValuePairs);

        List<NameValue> postParams = new ArrayList<NameValue>();
        postParams.add(new NameValue("email", email));
        postParams.add(new NameValue("first_name", firstName));
        postParams.add(new NameValue("last_name", lastName));
        postParams.add(new NameValue("zip", zip));

        URLConnector httpConnector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));

        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_EDIT_ACC_DTLS, url,
                "post", false, postParams, this);

    }

    /**
     * The only caller passes the freshly parsed user, which is also the field by then.
     */
    private void setUserDetails(User user) {

        emailEt.setText(user.email);
        firstNameEt.setText(user.firstName);
        lastNameEt.setText(user.lastName);
        zipEt.setText(user.zip);
    }
}
