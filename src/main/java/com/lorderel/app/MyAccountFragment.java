/*
 * Builds the account menu, showing either the signed-in section or the signed-out section
 * depending on whether a stored user exists, and sets the header's right button to sign out or
 * sign in to match. Taps on menu entries are routed by view id to showFragment with a fragment
 * name. Signing out first stops playback, cancels notifications and clears the stored user, then
 * sends a logout request whose response is handled in onResponse, which opens sign-in on success
 * or shows the server's errors in a dialog.
 */
package com.lorderel.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

public class MyAccountFragment extends BaseFragment implements View.OnClickListener, URLConnector.URLListener {

	public final static String TAG = "MyAccountFragment";
	/**
	 * Read from stored preferences when the view is created; isEmpty decides which section and
	 * which header action are shown.
	 */
	private User user;
	private Context context;
	private TextView signInTv;
	private TextView signUpTv;
	private TextView aboutAudioBookTv;
	private TextView manageTv;
	private TextView manageClubPlanTv;
	private View manageClubPlanSeperator;
	private TextView editBillingInfoTv;
	private View editBillingInfoSeperator;
	private TextView billingTv;
	private TextView changePwdTv;
	private TextView editAccTv;
	private TextView helpTv;
	private LinearLayout loggedInLl;
	private TextView signedAsTv;
	private LinearLayout loggedOutLl;
	private TextView contactUsTv;
	private TextView wishlistTv;
	
	public static MyAccountFragment newInstance() {
		MyAccountFragment fragment = new MyAccountFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_myaccount_layout, container, false);
		context = view.getContext();
		user = new User(context);
		signInTv = (TextView) view.findViewById(R.id.signin_tv);
		signUpTv = (TextView) view.findViewById(R.id.signup_tv);
		aboutAudioBookTv = (TextView) view.findViewById(R.id.what_is_audiobook);
		signedAsTv = (TextView) view.findViewById(R.id.signin_as_tv);
		manageTv = (TextView) view.findViewById(R.id.manage_audiobooks_tv);
		manageClubPlanTv = (TextView) view.findViewById(R.id.manage_club_plan_tv);
		manageClubPlanSeperator = view.findViewById(R.id.manage_club_plan_seperator);
		editBillingInfoTv = (TextView) view.findViewById(R.id.edit_billing_info_tv);
		editBillingInfoSeperator = view.findViewById(R.id.edit_billing_info_seperator);
		billingTv = (TextView) view.findViewById(R.id.billing_history_tv);
		changePwdTv = (TextView) view.findViewById(R.id.change_pwd_tv);
		editAccTv = (TextView) view.findViewById(R.id.edit_account_tv);
		contactUsTv = (TextView) view.findViewById(R.id.contact_us_tv);
		helpTv = (TextView) view.findViewById(R.id.help_tv);
		wishlistTv = (TextView) view.findViewById(R.id.wishlist_tv);
		loggedInLl = (LinearLayout) view.findViewById(R.id.logged_in_ll);
		loggedOutLl = (LinearLayout) view.findViewById(R.id.logged_out_ll);
		signInTv.setOnClickListener(this);
		signUpTv.setOnClickListener(this);
		aboutAudioBookTv.setOnClickListener(this);
		manageTv.setOnClickListener(this);
		manageClubPlanTv.setOnClickListener(this);
		editBillingInfoTv.setOnClickListener(this);
		billingTv.setOnClickListener(this);
		changePwdTv.setOnClickListener(this);
		editAccTv.setOnClickListener(this);
		contactUsTv.setOnClickListener(this);
		helpTv.setOnClickListener(this);
		wishlistTv.setOnClickListener(this);
		// The lender build hides the club plan entry; the edit billing entry is only made visible
		// in the other branch and otherwise keeps the visibility set in the layout.
		if ( Config.isLenderApp() ){
			manageClubPlanTv.setVisibility(View.GONE);
			manageClubPlanSeperator.setVisibility(View.GONE);
		}else{
			manageClubPlanTv.setVisibility(View.VISIBLE);
			manageClubPlanSeperator.setVisibility(View.VISIBLE);
			editBillingInfoTv.setVisibility(View.VISIBLE);
			editBillingInfoSeperator.setVisibility(View.VISIBLE);
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(null, 0);
		Header bar = getABNActionBar(view);
		bar.setTitle(R.string.my_account, null);
		Header header = getHeader();
		if (!user.isEmpty()) {
			// The email is shown only for a signed-in user, so this branch never runs with an
			// empty stored user.
			signedAsTv.setText("Signed in as " + user.email);
			loggedInLl.setVisibility(View.VISIBLE);
			loggedOutLl.setVisibility(View.GONE);

			header.setRightText(R.string.sign_out, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The player may not exist if nothing was ever played, so it is reset only
					// when present.
					if (HomeActivity.mp != null) {
						HomeActivity.mp.reset();
						HomeActivity.isSourceAttached = false;
					}
					NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
					mNotificationManager.cancelAll();
					// Stored user data is cleared before the server request, so the device is
					// signed out locally even if the request then fails.
					user.clearPreferance(context);
					doLogout();
				}
			});
		} else {
			loggedInLl.setVisibility(View.GONE);
			loggedOutLl.setVisibility(View.VISIBLE);

			header.setRightText(R.string.sign_in, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showFragment("SignInFragment");
				}
			});
		}
		return view;
	}

	private void doLogout() {
		// Starts from the base query parameters for the logout request code, and the URL is built
		// from them at this point.
		List< NameValue > nameValuePairs = HTTPRequest.getBaseQueryParams( HTTPRequest.RequestCode.REQ_CODE_LOGOUT );
    	String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	String url = "https://www.service.example/index.php?" + URLConnector.toGetURLString(nameValuePairs);
    	
    	nameValuePairs.add( new NameValue( "device_id", deviceId ) );
    	// A missing auth token is sent as an empty value, so the request is still sent.
    	nameValuePairs.add( new NameValue( "auth_token", user.authToken != null ? user.authToken : "" ) );
    	
    	// The progress dialog created here is passed to the connector, which is given this
    	// fragment as the listener, so the result comes back in onResponse.
    	URLConnector httpConnector = new URLConnector( getActivity(), DialogUtil.createProgressDialog(getActivity(), 0) );
    	httpConnector.executeAsync( HTTPRequest.RequestCode.REQ_CODE_LOGOUT, url, "post", false , nameValuePairs , this);
	}

	@Override
	/**
	 * This method is called  when  a particular view /item needs  to be handled  when it is clicked
	 * @param v the clicked view
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.signin_tv:
			showFragment("SignInFragment");
			break;
		case R.id.signup_tv:
			showFragment("SignUpFragment");
			break;
		case R.id.what_is_audiobook:
			showFragment("WhatIsABNFragment");
			break;
		case R.id.manage_audiobooks_tv:
			// The tab is switched to My Library first, so the manage screen opens under that tab.
			setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
			showFragment("ManageAudiobookFragment");
			break;
		case R.id.manage_club_plan_tv:
			showFragment("ManageClubPlanFragment");
			break;
		case R.id.edit_billing_info_tv:
			showFragment("EditBillingInfoFragment");
			break;
		case R.id.billing_history_tv:
			showFragment("BillingHistoryFragment");
			break;
		case R.id.change_pwd_tv:
			showFragment("ChangePasswordFragment");
			break;
		case R.id.edit_account_tv:
			showFragment("EditAccountFragment");
			break;
		case R.id.wishlist_tv:
			showFragment("WishListFragment");
			break;
		case R.id.contact_us_tv:
			showFragment("ContactUsFragment");
			break;
		case R.id.help_tv:
			showFragment("HelpFaqFragment");
			break;
		default:
			break;
		}
	}

	@Override
	public void onResponse( HTTPRequest.RequestCode reqCode, String response) {
		// A response that arrives after the fragment has been detached is ignored, since showing a
		// fragment or a dialog needs it attached.
		if ( !isAdded() )
			return;
		switch (reqCode) {
			case REQ_CODE_LOGOUT:
            	BaseParser baseParser = new BaseParser();
            	// parse reports whether the server accepted the logout; on failure the error list
            	// filled by parsing is shown instead.
            	if ( baseParser.parse( response ) ) {
            		showFragment("SignInFragment");
            	} else {
            		String errorStr = "";
            		// Errors are joined with no separator and the result is trimmed, so errors
            		// "Bad token. " and "Try again." show as "Bad token. Try again.".
            		for (String error : baseParser.getErrors())
            			errorStr += error;
            		DialogUtil.showOkDialog(context, R.string.logout, errorStr.trim());
            	}
            	break;
            default:
                break;
		}
	}

	@Override
	public void onCancel(boolean userCancelled) {
		
	}
}
