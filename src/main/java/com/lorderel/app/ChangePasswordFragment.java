/*
 * Lets the user change their password. A tap on submit loads the stored User, validates the three
 * fields in order and, when all pass, posts the change to the catalog server. The JSON answer
 * returns through onResponse. On success it confirms the change and opens MyAccountFragment;
 * otherwise it shows the server's errors.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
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

public class ChangePasswordFragment extends BaseFragment implements
		URLConnector.URLListener {

	public static final String TAG = "ChangePasswordFragment";
	private EditText currentEt;
	private EditText NewPwdEt;
	private EditText confirmPwdEt;
	private Button submitBtn;
	private Context context;
	private User user;
	
	public static ChangePasswordFragment newInstance() {
		ChangePasswordFragment fragment = new ChangePasswordFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_change_pwd, container,
				false);
		this.context = view.getContext();
		currentEt = (EditText) view.findViewById(R.id.cur_pwd_et);
		NewPwdEt = (EditText) view.findViewById(R.id.new_pwd_et);
		confirmPwdEt = (EditText) view.findViewById(R.id.confirm_et);
		submitBtn = (Button) view.findViewById(R.id.submit_change_pwd_btn);
		currentEt.setTypeface(Config.Arial(context));
		NewPwdEt.setTypeface(Config.Arial(context));
		confirmPwdEt.setTypeface(Config.Arial(context));
		
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// user is assigned only here, on each tap, and changePwdOnServer reads its email
				// and token. So a request can start only after this line has run.
				user = new User(context);
				validateAndChangePwd();
			}
		});
		
		getABNActionBar(view)
		.setTitle(R.string.change_pwd, null)
		.setLeft(R.drawable.back_icon, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popFragment();
			}
		});
		
		return view;
	}

	/**
	 * Checks run top to bottom and stop at the first failure, so only one field is marked at a
	 * time. A field that passes has any earlier error cleared. Each value is trimmed first and
	 * must be at least 8 characters long.
	 */
	private void validateAndChangePwd() {
		String curPwd = currentEt.getText().toString().trim();
		String newPwd = NewPwdEt.getText().toString().trim();
		String confirmPwd = confirmPwdEt.getText().toString().trim();
		
		if (curPwd.length() < 8) {
			currentEt.setError("Invalid password");
			return;
		} else {
			currentEt.setError(null);
		}
		
		if (newPwd.length() < 8) {
			NewPwdEt.setError("Invalid password");
			return;
		} else {
			NewPwdEt.setError(null);
		}
		
		// The confirmation must also match the new password exactly. A new password of "abcdefgh"
		// with a confirmation of "abcdefgX" fails here, even though both are 8 characters long.
		if (confirmPwd.length() < 8 || !confirmPwd.equals(newPwd)) {
			confirmPwdEt.setError("Invalid password");
			return;
		} else {
			confirmPwdEt.setError(null);
		}
		
		// sending the password change to the server
		changePwdOnServer(curPwd, newPwd, confirmPwd);
	}

	private void changePwdOnServer(String curPwd, String newPwd, String confirmPwd) {

		List<NameValue> nameValuePairs = HTTPRequest
				.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_CHANGE_PWD);
		// The request type goes in the URL query string, while the credentials travel as POST
		// fields.
		String url = "https://www.catalog.example/index.php?"
				+ URLConnector.toGetURLString(nameValuePairs);
		String deviceId = Settings.Secure.getString(getActivity()
				.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		List<NameValue> postParams = new ArrayList<NameValue>();
		postParams.add(new NameValue("email", user.email));
		postParams.add(new NameValue("password", curPwd));
		postParams.add(new NameValue("confirm_password", confirmPwd));
		postParams.add(new NameValue("new_password", newPwd));
		// A missing token is sent as an empty string rather than left out.
		postParams.add(new NameValue("authtoken", user.authToken != null ? user.authToken : ""));
		postParams.add(new NameValue("device_id", deviceId));
		URLConnector httpConnector = new URLConnector(this.getActivity(), 
				DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_CHANGE_PWD,
				url, "post", false, postParams, this);
	}

	@Override
	public void onResponse(HTTPRequest.RequestCode reqCode, String jsonString) {
		// The answer is asynchronous, so a fragment that is no longer attached ignores it.
		if (!isAdded()) return;
		
		switch (reqCode) {
		case REQ_CODE_CHANGE_PWD: {
			BaseParser parser = new BaseParser();
			if (parser.parse(jsonString)) {
				// On success the confirmation dialog is shown, and the account screen is opened
				// right after it.
				DialogUtil.showOkDialog(context, R.string.change_pwd, 
						R.string.change_pwd_success);
				showFragment("MyAccountFragment");
			} else {
				// Server errors are concatenated with no separator and trimmed before they are
				// shown.
				String errorStr = "";
				for (String error : 
					parser.getErrors()) {
					errorStr += error;
				}
				DialogUtil.showOkDialog(context, R.string.change_pwd_error, errorStr.trim());
			}
		}
		break;
		}
	}

	@Override
	public void onCancel(boolean isBackPressed) {
	}
	
}
