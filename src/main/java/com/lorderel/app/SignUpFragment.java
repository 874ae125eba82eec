/*
 * Collects name, email and password, validates them in order and posts a sign-up request. On
 * success it immediately logs in with the same credentials and routes onward like SignInFragment.
 * onCreateView reads the launch flags forwarded by the sign-in screen and wires both the submit
 * button and the keyboard action on the retype field to validateAndSignUp. Both server replies
 * come back through onResponse, which tells them apart by request code: the sign-up reply triggers
 * loginInServer, and the login reply persists the user and picks the next screen. The user field
 * carries the entered credentials between the two requests.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

public class SignUpFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "SignUpFragment";

    private EditText firstNameEt;
    private EditText lastNameEt;
    private EditText emailEt;
    private EditText passwordEt;
    private EditText retypePwdEt;
    private Button signUpBtn;

    /**
     * Holds the parser for the latest login reply and is replaced on each REQ_CODE_LOGIN response.
     */
    private UserParser userParser;
    private Context context;
    /**
     * Set by validateAndSignUp just before the request. It is read back when the sign-up reply
     * succeeds, so the follow-up login can use the same email and password.
     */
    private User user;
    private BrowseBookModel browseBook;
    /**
     * Launch flags from the arguments. They decide where navigation goes after login, and they
     * stay false or null when there are no arguments.
     */
    private boolean isFromPurchase;
    private boolean isAbr = false;

    private boolean isFromBookDescPage;
    private String freeListType;
    private boolean initiateFreeBookPurchase = false;

    public SignUpFragment() {
        // Required empty public constructor
    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment SignUpFragment.
     */
    public static SignUpFragment newInstance() {
        SignUpFragment fragment = new SignUpFragment();
        return fragment;
    }

    private boolean isFromLibrary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        context = view.getContext();

        //initialize the controls
        firstNameEt = (EditText) view.findViewById(R.id.first_name_et);
        lastNameEt = (EditText) view.findViewById(R.id.last_name_et);
        emailEt = (EditText) view.findViewById(R.id.email_signup_et);
        passwordEt = (EditText) view.findViewById(R.id.password_signup_et);
        retypePwdEt = (EditText) view.findViewById(R.id.retype_pwd_signup_et);
        signUpBtn = (Button) view.findViewById(R.id.sign_up_btn);

        firstNameEt.setTypeface(Config.Arial(context));
        lastNameEt.setTypeface(Config.Arial(context));
        emailEt.setTypeface(Config.Arial(context));
        passwordEt.setTypeface(Config.Arial(context));
        retypePwdEt.setTypeface(Config.Arial(context));

        retypePwdEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This groups as (event non-null and Enter) or Go action. Returning false leaves
                // the action unconsumed for the editor's default handling.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_GO) {
                    validateAndSignUp();
                }
                return false;
            }
        });

        // Each boolean falls back to false when its key is absent, and BrowseBook and freeListType
        // stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isFromPurchase = bundle.getBoolean("isFromPurchase", false);
            isFromLibrary = bundle.getBoolean("isFromLibrary", false);
            browseBook = (BrowseBookModel) bundle.getSerializable("BrowseBook");
            isAbr = bundle.getBoolean("isAbr");

            isFromBookDescPage = bundle.getBoolean("isFromBookDescPage", false);
            freeListType = bundle.getString("freeListType");
            initiateFreeBookPurchase = bundle.getBoolean("initiateFreeBookPurchase", false);
        }

        //submit button click event
        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSignUp();
            }
        });

        getABNActionBar(view)
                .setTitle(R.string.sign_up, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popFragment();
                    }
                });


        // Posting defers the focus request and the keyboard until the view has been attached.
        // Calling them directly here would run before the field is on screen.
        firstNameEt.post(new Runnable() {
            @Override
            public void run() {
                firstNameEt.requestFocus();
                Config.showKeyboard(firstNameEt.getContext());
            }
        });

        return view;
    }

    /**
     * Checks fields top to bottom and returns at the first failure, marking only that field. Each
     * name needs at least one non-space character, the email must match the platform pattern, and
     * the password needs at least 8 characters after trimming.
     */
    private void validateAndSignUp() {
        String firstName = firstNameEt.getText().toString().trim();
        if (firstName.length() < 1) {
            firstNameEt.setError("Invalid");
            return;
        }
        firstNameEt.setError(null);

        String lastName = lastNameEt.getText().toString().trim();
        if (lastName.length() < 1) {
            lastNameEt.setError("Invalid");
            return;
        }
        lastNameEt.setError(null);

        String email = emailEt.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEt.setError("Invalid");
            return;
        }
        emailEt.setError(null);

        String password = passwordEt.getText().toString().trim();
        if (password.length() < 8) {
            passwordEt.setError("Invalid");
            return;
        }
        passwordEt.setError(null);

        String confirmPwd = retypePwdEt.getText().toString().trim();
        // The retyped value must equal the trimmed password exactly, so "password1" against
        // "password2" stops here, and the mismatch is marked on the password field.
        if ((password.length() < 8) || !(confirmPwd.equals(password))) {
            passwordEt.setError("Invalid");
            return;
        }
        passwordEt.setError(null);

        // Keeps the user in the field so the login that follows a successful sign-up can reuse its
        // email and password.
        user = new User(firstName, lastName, email, password);
        signUpInServer(user);
    }

    /**
     * True while a sign-up request is pending. It is cleared only when the REQ_CODE_SIGNUP reply
     * is handled, so repeated taps before then send nothing.
     */
    private boolean signingUp = false;

    private void signUpInServer(User user) {
        if (signingUp) {
            return;
        }
        signingUp = true;
        // The URL carries only the base parameters. Every form field is added after the URL is
        // built, so all of them travel in the posted list rather than the query string.
        // confirm_password reuses the password because the two were already checked to be equal.
        List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_SIGNUP);
        String url = "https://www.host.example/index.php?" + URLConnector.toGetURLString(nameValuePairs);

        nameValuePairs.add(new NameValue("email", user.email));
        nameValuePairs.add(new NameValue("password", user.password));
        nameValuePairs.add(new NameValue("confirm_password", user.password));
        nameValuePairs.add(new NameValue("last_name", user.last_name));
        nameValuePairs.add(new NameValue("first_name", user.first_name));
        URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SIGNUP, url, "post", false, nameValuePairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String json) {
        // The reply can arrive after the fragment has been removed; this guard keeps getActivity
        // and the fragment transactions from running without a host.
        if (!isAdded()) {
            return;
        }
        switch (reqCode) {
            case REQ_CODE_SIGNUP:
                // Cleared before parsing, so a failed sign-up lets the user submit again.
                signingUp = false;
                BaseParser baseParser = new BaseParser();
                if (baseParser.parse(json)) {
                    // Success chains straight into a login request, and its reply re-enters this
                    // method as REQ_CODE_LOGIN.
                    loginInServer(user.email, user.password);
                    FabricLogManager.logRegistration(true);
                } else {
                    // Errors are joined with no separator and trimmed, e.g. ["Email taken. ",
                    // "Retry"] becomes "Email taken. Retry".
                    String errorStr = "";
                    for (String error : baseParser.getErrors()) {
                        errorStr += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.edit_account_dtls, errorStr.trim());
                    FabricLogManager.logRegistration(false);
                }
                break;

            case REQ_CODE_LOGIN:
                // The local user built from the reply shadows the field. Persisting it and setting
                // the auth token happen before any navigation.
                userParser = new UserParser();
                if (userParser.parse(json)) {
                    User user = userParser.getUser();
                    user.persist(getActivity());
                    HTTPRequest.setAuthToken(user.authToken);
                    // Precedence is purchase, then library, then book description, with the
                    // account screen as the default.
                    if (isFromPurchase) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("BrowseBook", browseBook);
                        bundle.putBoolean("isAbr", isAbr);
                        setCurrentTab(HomeActivity.TAB_INDEX_BROWSE);
                        showFragment("BillingInfoFragment", bundle);
                    } else if (isFromLibrary) {
                        setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
                        showFragment("MyLibraryFragment");
                    } else if (isFromBookDescPage) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("BrowseBook", browseBook);
                        // Putting the constant first makes a null type compare false, so only a
                        // "public" list type, in any letter case, is forwarded.
                        if ("public".equalsIgnoreCase(freeListType)) {
                            bundle.putString("freeListType", freeListType);
                        }
                        bundle.putBoolean("initiateFreeBookPurchase", initiateFreeBookPurchase);
                        setCurrentTab(HomeActivity.TAB_INDEX_BROWSE);
                        showFragment("BrowseBookDescFragment", bundle);
                    } else {
                        showFragment("MyAccountFragment");
                    }
                } else {
                    String errorStr = "";
                    for (String error : userParser.getErrors()) {
                        errorStr += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.sign_up, errorStr.trim());
                }
                break;
        }

    }

    @Override
    public void onCancel(boolean canceled) {

    }

    /**
     * Works like the sign-in screen's login. The device id is read fresh here and goes into the
     * query string, while email and password are added after the URL is built, so they travel only
     * in the posted list.
     */
    private void loginInServer(String email, String password) {
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_LOGIN);
        nameValuePairs.add(new NameValue("device_id", deviceId));
        String url = "https://www.host.example/index.php?" + URLConnector.toGetURLString(nameValuePairs);
        nameValuePairs.add(new NameValue("email", email));
        nameValuePairs.add(new NameValue("password", password));

        URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_LOGIN, url, "post", false, nameValuePairs, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard opened for the first-name field once the screen stops.
        Config.hideKeyboard(getContext(), firstNameEt);
    }
}
