/*
 * Collects an email and password, checks them locally, and posts a login request whose reply comes
 * back asynchronously through onResponse. onCreateView wires the fields and reads launch flags
 * from the arguments. A button tap or the keyboard Go/Enter action runs validateAndSignIn, which
 * calls loginInServer only when both fields pass. On a successful parse the user is persisted, the
 * auth token is set on HTTPRequest, and the same flags decide which screen opens next. The sign-up
 * button forwards those flags so SignUpFragment can route the same way after it logs in.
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
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

public class SignInFragment extends BaseFragment implements View.OnClickListener, URLConnector.URLListener {
    public static final String TAG = "SignInFragment";

    private EditText emailEt;
    private EditText passwordEt;
    private BrowseBookModel browseBook;
    private Button SigninBtn;
    private Button signUpBtn;
    private Button forgotPasswordBtn;

    private Context context;
    /**
     * Launch-context flags read from the arguments in onCreateView. They stay false or null when
     * no arguments are given, and they steer both the sign-up hand-off and the post-login
     * destination.
     */
    private boolean isFromPurchase;
    /**
     * Filled from the platform's ANDROID_ID setting at the end of onCreateView and sent as
     * device_id with every login request. It is null until then.
     */
    private String deviceId = null;
    private boolean isAbr = false;

    private boolean isFromBookDescPage;
    private String freeListType;
    private boolean initiateFreeBookPurchase = false;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment SignInFragment.
     */
    public static SignInFragment newInstance() {
        SignInFragment fragment = new SignInFragment();
        return fragment;
    }

    public SignInFragment() {
        // Required empty public constructor
    }

    /**
     * Set like the other launch flags; it is checked after isFromPurchase when choosing where to
     * go.
     */
    private boolean isFromLibrary;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);
        context = view.getContext();
        emailEt = (EditText) view.findViewById(R.id.email_signin_et);
        passwordEt = (EditText) view.findViewById(R.id.password_et);
        SigninBtn = (Button) view.findViewById(R.id.signin_btn);
        signUpBtn = (Button) view.findViewById(R.id.sign_up_here_btn);
        forgotPasswordBtn = (Button) view.findViewById(R.id.forgot_pwd_btn);

        emailEt.setTypeface(Config.Arial(context));
        passwordEt.setTypeface(Config.Arial(context));

        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // This groups as (event non-null and Enter) or Go action, so a Go action starts
                // sign-in even when event is null. Returning false leaves the action unconsumed,
                // so the editor's default handling still runs.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_GO) {
                    validateAndSignIn();
                }
                return false;
            }
        });


        SigninBtn.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
        forgotPasswordBtn.setOnClickListener(this);

        getABNActionBar(view)
                .setTitle(R.string.please_signin, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popFragment();
                    }
                });


        // Each boolean falls back to false when its key is absent, and BrowseBook and freeListType
        // stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            isFromPurchase = bundle.getBoolean("isFromPurchase", false);
            browseBook = (BrowseBookModel) bundle.getSerializable("BrowseBook");
            isAbr = bundle.getBoolean("isAbr");
            isFromLibrary = bundle.getBoolean("isFromLibrary", false);
            isFromBookDescPage = bundle.getBoolean("isFromBookDescPage", false);
            freeListType = bundle.getString("freeListType");
            initiateFreeBookPurchase = bundle.getBoolean("initiateFreeBookPurchase", false);
        }
        deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The soft keyboard is hidden on every tap, whichever of the three buttons it was.
        Config.hideKeyboard(context, passwordEt);
        switch (v.getId()) {
            case R.id.signin_btn:
                validateAndSignIn();
                break;
            case R.id.sign_up_here_btn:
                // Branch order sets precedence: the purchase flow wins over the book description
                // flow, which wins over the library flow. Only the matching flags are copied into
                // the new bundle, so SignUpFragment sees the same context.
                if (isFromPurchase) {
                    Bundle bundleSignIn = new Bundle();
                    bundleSignIn.putSerializable("BrowseBook", browseBook);
                    bundleSignIn.putBoolean("isFromPurchase", true);
                    bundleSignIn.putBoolean("isAbr", isAbr);
                    showFragment(SignUpFragment.TAG, bundleSignIn);
                } else if (isFromBookDescPage) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("BrowseBook", browseBook);
                    bundle.putBoolean("isFromBookDescPage", true);
                    // Putting the constant first makes a null freeListType compare false. The type
                    // is forwarded only when it is "public" in any letter case, e.g. "PUBLIC"
                    // passes and "private" is dropped.
                    if ("public".equalsIgnoreCase(freeListType)) {
                        bundle.putString("freeListType", freeListType);
                    }
                    bundle.putBoolean("initiateFreeBookPurchase", initiateFreeBookPurchase);
                    showFragment(SignUpFragment.TAG, bundle);
                } else if (isFromLibrary) {
                    Bundle bundleSignIn = new Bundle();
                    bundleSignIn.putBoolean("isFromLibrary", isFromLibrary);
                    showFragment(SignUpFragment.TAG, bundleSignIn);
                } else {
                    showFragment(SignUpFragment.TAG);
                }
                break;
            case R.id.forgot_pwd_btn:
                showFragment("ForgotPasswordFragment");
                break;
        }
    }

    /**
     * Stops at the first failing field, marks it with an error and leaves later fields unchecked.
     * Each passing field has its error cleared, so stale marks disappear on a retry.
     */
    private void validateAndSignIn() {
        String email = emailEt.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEt.setError("Invalid");
            return;
        }
        emailEt.setError(null);

        String password = passwordEt.getText().toString().trim();
        // Length is measured after trimming, so "  abc1234 " counts as 7 characters and is
        // rejected.
        if (password.length() < 8) {
            passwordEt.setError("Invalid");
            return;
        }
        passwordEt.setError(null);

        loginInServer(email, password);
    }

    private void loginInServer(String email, String password) {
        // device_id is added before the URL string is built, so it travels in the query string
        // with the base parameters. Email and password are added afterwards, so they stay out of
        // the URL and reach the server only through the list handed to executeAsync for the post.
        List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_LOGIN);
        nameValuePairs.add(new NameValue("device_id", deviceId));
        String url = "https://www.host.example/index.php?" + URLConnector.toGetURLString(nameValuePairs);
        nameValuePairs.add(new NameValue("email", email));
        nameValuePairs.add(new NameValue("password", password));

        // A progress dialog is attached to the connector, and because this fragment is the
        // listener, the reply arrives in onResponse with REQ_CODE_LOGIN.
        URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_LOGIN, url, "post", false, nameValuePairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String json) {
        // The reply can arrive after the fragment has been removed; without this guard,
        // getActivity and the fragment transactions below would run with no host.
        if (!isAdded()) {
            return;
        }
        switch (reqCode) {
            case REQ_CODE_LOGIN:
                UserParser userParser = new UserParser();
                // The user is persisted and the auth token is set before any navigation, so the
                // token is in place before the next screen opens.
                if (userParser.parse(json)) {
                    User user = userParser.getUser();
                    user.persist(getActivity());
                    HTTPRequest.setAuthToken(user.authToken);
                    // Destination precedence here is purchase, then library, then book
                    // description, with the account screen as the default.
                    if (isFromPurchase) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("BrowseBook", browseBook);
                        bundle.putBoolean("isAbr", isAbr);
                        // The tab is switched before the fragment is shown, so the fragment opens
                        // under the Browse tab; the library case uses the My Library tab.
                        setCurrentTab(HomeActivity.TAB_INDEX_BROWSE);
                        showFragment("BillingInfoFragment", bundle);
                    } else if (isFromLibrary) {
                        setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
                        showFragment("MyLibraryFragment");
                    } else if (isFromBookDescPage) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("BrowseBook", browseBook);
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
                    // Errors are concatenated with no separator and then trimmed, e.g. ["Bad
                    // email. ", "Retry"] gives "Bad email. Retry". An empty list yields an empty
                    // message.
                    String errorStr = "";
                    for (String error : userParser.getErrors()) {
                        errorStr += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.sign_in_error, errorStr.trim());
                }
                break;
        }
    }

    @Override
    public void onCancel(boolean canceled) {

    }
}
