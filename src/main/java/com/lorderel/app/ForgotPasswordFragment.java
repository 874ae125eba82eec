/*
 * Asks for an email address and posts a password reset request. A tap on submit creates a User,
 * checks the trimmed text with Android's email pattern, and callForgotPwd posts the email, the
 * auth token and the device id asynchronously while a progress dialog shows. onResponse parses the
 * reply with BaseParser. On success it shows a success dialog and moves to MyAccountFragment;
 * otherwise it joins the parser's errors into one dialog.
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
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class ForgotPasswordFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "ForgotPasswordFragment";
    private Context context;
    private EditText emailEt;
    private Button submitBtn;
    private User user;

    public static ForgotPasswordFragment newInstance() {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_pwd, container, false);
        context = view.getContext();
        emailEt = (EditText) view.findViewById(R.id.email_forgot_pwd_et);
        submitBtn = (Button) view.findViewById(R.id.submit_btn);
        emailEt.setTypeface(Config.Arial(context));
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new User is built on each tap, before validation, so callForgotPwd reads the
                // current authToken from it.
                user = new User(context);
                validateForgotPwd();
            }
        });
        Config.showKeyboard(context);
        getABNActionBar(view).setTitle(R.string.forgot_pwd, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popFragment();
            }
        });

        return view;
    }

    private void validateForgotPwd() {
        String email = emailEt.getText().toString().trim();
        // The text is trimmed first so surrounding spaces do not fail the match; empty text fails
        // and marks the field "Invalid" without a request.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEt.setError("Invalid");
        } else {
            emailEt.setError(null);
            callForgotPwd(email);
        }
    }

    private void callForgotPwd(String email) {
        // The query string carries only the request-code parameters; the email, token and device
        // id go in the POST body.
        List<NameValue> list = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_FORGOT_PWD);
        String encodedQueryParams = URLConnector.toGetURLString(list);
        String url = "https://www.api-host.example/index.php?" + encodedQueryParams;
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        List<NameValue> nameValuePairs = new ArrayList<NameValue>();
        nameValuePairs.add(new NameValue("email", email));
        // A null token is sent as an empty string so the field is still present in the request.
        nameValuePairs.add(new NameValue("authtoken", user.authToken != null ? user.authToken : ""));
        nameValuePairs.add(new NameValue("device_id", deviceId));
        URLConnector connector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_FORGOT_PWD,
                url, "post", false, nameValuePairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
        // The keyboard is hidden before the isAdded check, so this runs even when the fragment has
        // been detached.
        Config.hideKeyboard(context, emailEt);
        // The reply arrives asynchronously; if the fragment is no longer attached, no dialog or
        // navigation happens.
        if (isAdded()) {
            switch (requestCode) {
                case REQ_CODE_FORGOT_PWD:
                    BaseParser parser = new BaseParser();
                    if (parser.parse(response)) {
                        DialogUtil.showOkDialog(context, R.string.forgot_pwd, R.string.forgot_pwd_success);
                        showFragment("MyAccountFragment");
                    } else {
                        String errors = "";
                        // Errors are joined with no separator and then trimmed; an empty error
                        // list gives an empty message.
                        for (String str : parser.getErrors()) {
                            errors = errors + str;
                        }
                        DialogUtil.showOkDialog(context, R.string.forgot_pwd, errors.trim());
                    }
                    break;
            }
        }
    }

    /**
     * Cancelling the request leaves the screen unchanged.
     */
    @Override
    public void onCancel(boolean cancelled) {

    }
}
