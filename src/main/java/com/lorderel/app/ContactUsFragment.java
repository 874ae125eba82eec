/*
 * Contact form screen. The user picks one of four subject labels, edits an email and a name
 * prefilled from the stored User, types a message and submits. Tapping a subject clears every
 * tick, marks only the tapped label and remembers its trimmed text as the subject. Submit checks
 * the email and then the name, and sends an asynchronous POST: the query string carries the base
 * request parameters and the device's ANDROID_ID, and the body carries the form fields and the
 * auth token. The reply arrives in onResponse, which either confirms and moves to the account
 * screen or shows the server's errors.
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
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ContactUsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContactUsFragment extends BaseFragment implements URLConnector.URLListener, View.OnClickListener {

    public static final String TAG = "ContactUsFragment";
    private TextView subDownloadingTv;
    private TextView subSignInTroubleTv;
    private TextView subAppCorrectionTv;
    private TextView subOtherTv;
    private EditText emailEt;
    private EditText nameEt;
    private EditText messageEt;
    private Button submitBtn;

    /**
     * Text of the last tapped subject label. It stays null if no subject was tapped before
     * submitting, and that null is what gets posted.
     */
    private String selectedSubject;
    private User user;
    private Context context;

    public ContactUsFragment() {
        // Required empty public constructor
    }

    public static ContactUsFragment newInstance() {
        ContactUsFragment fragment = new ContactUsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        // The view's context is kept for the dialogs that onResponse shows later.
        context = view.getContext();
        user = new User(context);

        subDownloadingTv = (TextView) view.findViewById(R.id.sub_dwnloading_tv);
        subSignInTroubleTv = (TextView) view.findViewById(R.id.sub_signin_trouble_tv);
        subAppCorrectionTv = (TextView) view.findViewById(R.id.sub_app_correction_tv);
        subOtherTv = (TextView) view.findViewById(R.id.sub_other_tv);
        emailEt = (EditText) view.findViewById(R.id.email_contact_et);
        nameEt = (EditText) view.findViewById(R.id.name_contact_et);
        messageEt = (EditText) view.findViewById(R.id.message_contact_et);
        submitBtn = (Button) view.findViewById(R.id.submit_contact_btn);

        emailEt.setTypeface(Config.Arial(context));
        nameEt.setTypeface(Config.Arial(context));
        messageEt.setTypeface(Config.Arial(context));

        subDownloadingTv.setOnClickListener(this);
        subSignInTroubleTv.setOnClickListener(this);
        subAppCorrectionTv.setOnClickListener(this);
        subOtherTv.setOnClickListener(this);
        submitBtn.setOnClickListener(this);

        // Prefilled from the locally stored user; the name field joins the trimmed first and last
        // names with one space.
        emailEt.setText(user.email.trim());
        nameEt.setText(user.firstName.trim() + " " + user.lastName.trim());

        // The back icon on the left of the action bar pops this fragment off the stack.
        getABNActionBar(view).setTitle(R.string.contact_us, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popFragment();
                    }
                });
        return view;
    }

    /**
     * Removes the tick drawable from all four subject labels, so that after a tap at most one
     * label shows it.
     */
    private void deselectAllSubject() {
        subDownloadingTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        subSignInTroubleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        subAppCorrectionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        subOtherTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    /**
     * Checks run in order and stop at the first failure, which gets an inline error; a field that
     * passed has its error cleared. The message is not checked, so an empty message is sent as it
     * is.
     */
    private void validateAndMakeContact() {

        String email = emailEt.getText().toString().trim();
        String name = nameEt.getText().toString().trim();
        String message = messageEt.getText().toString().trim();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            emailEt.setError("Invalid");
        else {
            emailEt.setError(null);
            if (name.length() < 1)
                nameEt.setError("Invalid");
            else {
                nameEt.setError(null);
                makeContact(email, name, message);
            }
        }
    }

    /**
     * Only the request-code parameters and the device id go into the URL; the user's input travels
     * in the POST body. A missing auth token is sent as an empty string. The progress dialog is
     * handed to the connector, and the result comes back through this fragment's onResponse.
     */
    private void makeContact(String email, String name, String message) {

        List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_CONTACT);
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue("device_id", deviceId));
        String url = "https://www.booklending.example/index.php?" + URLConnector.toGetURLString(nameValuePairs);

        List<NameValue> postParams = new ArrayList<NameValue>();
        postParams.add(new NameValue("message", message));
        postParams.add(new NameValue("email", email));
        postParams.add(new NameValue("subject", selectedSubject));
        postParams.add(new NameValue("name", name));
        postParams.add(new NameValue("authtoken", (user.authToken != null ? user.authToken : "")));

        URLConnector httpConnector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));

        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_CONTACT, url,
                "post", false, postParams, this);

    }

    /**
     * One listener serves all four subject labels and the submit button, dispatching on view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sub_dwnloading_tv:
                deselectAllSubject();
                selectedSubject = subDownloadingTv.getText().toString().trim();
                subDownloadingTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0);
                break;
            case R.id.sub_signin_trouble_tv:
                deselectAllSubject();
                selectedSubject = subSignInTroubleTv.getText().toString().trim();
                subSignInTroubleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0);
                break;
            case R.id.sub_app_correction_tv:
                deselectAllSubject();
                selectedSubject = subAppCorrectionTv.getText().toString().trim();
                subAppCorrectionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0);
                break;
            case R.id.sub_other_tv:
                deselectAllSubject();
                selectedSubject = subOtherTv.getText().toString().trim();
                subOtherTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0);
                break;
            case R.id.submit_contact_btn:
                validateAndMakeContact();
                break;
        }
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String json) {

        // The reply is asynchronous; if the fragment has been detached in the meantime, nothing is
        // shown.
        if (!isAdded())
            return;

        switch (reqCode) {

            case REQ_CODE_CONTACT:
                BaseParser baseParser = new BaseParser();

                if (baseParser.parse(json)) {
                    DialogUtil.showOkDialog(context, R.string.contact_us,
                            R.string.contact_us_success);
                    // After the success dialog, navigates to the account screen by its fragment
                    // name.
                    showFragment("MyAccountFragment");
                } else {
                    // Error messages are joined with no separator, and the whole string is trimmed
                    // before display.
                    String errorStr = "";
                    for (String error : baseParser.getErrors())
                        errorStr += error;
                    DialogUtil.showOkDialog(context, R.string.contact_us,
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
}
