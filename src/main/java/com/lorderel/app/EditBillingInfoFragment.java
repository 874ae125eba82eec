/*
 * Shows a form for updating the user's card and billing address, prefilled from the server and
 * submitted back to it. On view creation it wires the spinners and submit button, then asks the
 * server for the account; a good reply stores the user and fills the zip and country fields.
 * Spinner callbacks keep expMonth and expYear current, isValidated copies the text fields into
 * zip, creditCard and cvv, and EditBillingInfo posts all of them. Both requests reply through
 * onResponse, which tells them apart by request code.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.CountryUtil;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class EditBillingInfoFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, URLConnector.URLListener{
	
	public static final String TAG = "EditBillingInfoFragment";
	private Context context;
	private EditText zipEt,creditCardEt,cardVerificationEt;
	private Spinner expYearSpn;
	private Button submitBtn;
	/**
	 * Filled by isValidated from the text fields and read by EditBillingInfo right after, so they
	 * are current only once validation has run.
	 */
	private String  zip,creditCard,cvv;
	/**
	 * Built from local data in onCreateView and replaced by the parsed server user when the
	 * account request succeeds; its authToken goes into both requests.
	 */
	private User user;
	
	/**
	 * Two-digit month and year text sent on submit. expMonth holds "01" until the month spinner
	 * reports a selection, and an empty string means the spinner's first entry is chosen, which
	 * fails validation.
	 */
	private String expMonth = "01",expYear;
	private Spinner expMonthSpn, countrySpn;
	
	private ArrayAdapter<String> expMonthAdapter;
	private ArrayAdapter<String> expYearAdapter;
	
	public static EditBillingInfoFragment newInstance() {
		EditBillingInfoFragment fragment = new EditBillingInfoFragment();
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_billing_info,container,false);
		context = view.getContext();
		expMonthSpn = (Spinner) view.findViewById(R.id.exp_month_biil_info_spn);
		expYearSpn = (Spinner) view.findViewById(R.id.exp_year_biil_info_spn);
		zipEt = (EditText) view.findViewById(R.id.zip_biil_info_et);
		creditCardEt = (EditText) view.findViewById(R.id.credit_card_biil_info_et);
		cardVerificationEt = (EditText) view.findViewById(R.id.card_verification_biil_info_et);
		countrySpn = (Spinner) view.findViewById(R.id.country_spn);
		submitBtn = (Button) view.findViewById(R.id.edit_biil_info_btn);
		
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditBillingInfo();
			}
		});
		expMonthAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,Constants.expMonthArr);
		expMonthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expMonthSpn.setAdapter(expMonthAdapter);
		expMonthSpn.setOnItemSelectedListener(this);
		
		// The year list comes from Constants.getExpiryYears with 15 as its argument;
		// onItemSelected treats the spinner's first entry as no year.
		expYearAdapter = new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item,Constants.getExpiryYears(15));
		expYearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expYearSpn.setAdapter(expYearAdapter);
		expYearSpn.setOnItemSelectedListener(this);
		getABNActionBar(view).setTitle(R.string.edit_billing_info,null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popFragment();
			}
		});
		
		// user must exist before the request below, since GetUserAccountDetails reads its
		// authToken.
		user = new User(context);
		GetUserAccountDetails();
		
		return view; 
	}
	 
	private void GetUserAccountDetails(){
    	List<NameValue> nameValuePairs = HTTPRequest.getUserQueryParams();
		// The Android ID goes to the server alongside the auth token; a null token is sent as an
		// empty string.
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		// The connector owns the progress dialog, and the reply comes back to this fragment's
		// onResponse under REQ_CODE_GET_USER.
		URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_USER, "https://www.shop.example/index.php", "get", false,nameValuePairs, this);
    }

	@Override
	public void onResponse(HTTPRequest.RequestCode reqCode, String result) {
		// Replies can arrive after the fragment is detached, when getActivity() returns null, so
		// they are dropped.
		if(!isAdded()){
			return;
		}
		switch(reqCode){
		case REQ_CODE_GET_USER:
			UserParser userParser = new UserParser();
			if (userParser.parse(result)) {
				user = userParser.getUser();
				// The fresh user is saved before the form is filled, so stored data and the screen
				// agree.
				user.persist(getActivity());
				setUserDetails(user);
			}else{
				// Parser errors are joined with no separator and shown in one dialog.
				String errorStr = "";
				for(String error : userParser.getErrors()){
					errorStr = errorStr + error;
				}
				DialogUtil.showOkDialog(context, R.string.edit_billing_info, errorStr.trim());
			}
			break;
			
		case REQ_CODE_EDIT_BILLING_INFO:
			BaseParser baseParser = new BaseParser();
			if (baseParser.parse(result)) {
				DialogUtil.showOkDialog(context, R.string.edit_billing_info,R.string.edit_billing_info_success);
				showFragment("MyAccountFragment");
			}else{
				String errorStr = "";
				for(String error : baseParser.getErrors()){
					// Each error is followed by "<br/>", and the next step cuts the last five
					// characters, exactly one "<br/>": errors "A" and "B" give "A<br/>B<br/>",
					// then "A<br/>B". A string of five characters or fewer is left as is.
					errorStr = errorStr + error + "<br/>";
				}
				if(errorStr.length() > 5){
					errorStr = errorStr.substring(0, errorStr.length() - 5);
				}
				DialogUtil.showOkDialog(context, R.string.Error, errorStr.trim());
			}
			break;
		}
	}
	
	
	@Override
	public void onCancel(boolean wasCancelled) {
	}
	
	
	private boolean isValidated(){
		zip = zipEt.getText().toString().trim();
		creditCard = creditCardEt.getText().toString().trim();
		cvv = cardVerificationEt.getText().toString().trim();
		// Every check runs even after one fails, so all bad fields are marked at once rather than
		// one per tap.
		boolean isValidate = true;
		if(zip.length() < 1){
			zipEt.setError("Invalid");
			isValidate = false;
		}else{
			zipEt.setError(null);
		}
		if(creditCard.length() < 1){
			creditCardEt.setError("Invalid");
			isValidate = false;
		}else{
			creditCardEt.setError(null);
		}
		// Month and year are checked through the fields set by onItemSelected. The error mark goes
		// on the spinner's selected item view, cast to TextView, because a Spinner has no setError
		// of its own.
		if(TextUtils.isEmpty(expMonth)){
			((TextView)expMonthSpn.getSelectedView()).setError("Invalid");
			isValidate = false;
		}
		if(TextUtils.isEmpty(expYear)){
			((TextView)expYearSpn.getSelectedView()).setError("Invalid");
			isValidate = false;
		}
		if(cvv.length() < 1){
			cardVerificationEt.setError("Invalid");
			isValidate = false;
		}else{
			cardVerificationEt.setError(null);
		}
		return isValidate;
	}
	
	private void EditBillingInfo(){
		// Nothing is sent unless every field passes, and this call also fills zip, creditCard and
		// cvv, which are read below.
		if(!isValidated()){
			return;
		}
		
		// The fixed request parameters travel in the URL's query string, while the form values
		// below go in the POST body; the list variable is reused for the body.
		List<NameValue> nameValuePairs = HTTPRequest.getEditBillingInfoParams();
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String url = "https://www.shop.example/index.php?" + URLConnector.toGetURLString(nameValuePairs) ;
		
		nameValuePairs = new ArrayList<NameValue>();
		nameValuePairs.add(new NameValue("zip", zip));
		nameValuePairs.add(new NameValue("country", CountryUtil.getSelection(countrySpn)));
		nameValuePairs.add(new NameValue("exp_month", expMonth));
		nameValuePairs.add(new NameValue("exp_year", expYear));
		nameValuePairs.add(new NameValue("card_number", creditCard));
		nameValuePairs.add(new NameValue("cvv", cvv));
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("auth_token", user.authToken));
		
		URLConnector httpConnector = new URLConnector(getActivity(),DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_EDIT_BILLING_INFO, url, "post", false, nameValuePairs, this);
	}
	
	/**
	 * Only zip and country are prefilled; card number, verification code and expiry are left for
	 * the user to enter.
	 */
	private void setUserDetails(User user){
		zipEt.setText(user.zip);
		CountryUtil.setSelection(countrySpn,user.country);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch(parent.getId()){
			case R.id.exp_month_biil_info_spn:
				// Shifting by one makes the first entry -1, meaning no month, and entry n gives
				// month n zero-padded: position 3 gives case 2, so "03".
				switch(parent.getSelectedItemPosition()-1){
				case -1:
					expMonth = "";
					break;
				case 0:
					expMonth = "01";
					break;
				case 1:
					expMonth = "02";
					break;
				case 2:
					expMonth = "03";
					break;
				case 3:
					expMonth = "04";
					break;
				case 4:
					expMonth = "05";
					break;
				case 5:
					expMonth = "06";
					break;
				case 6:
					expMonth = "07";
					break;
				case 7:
					expMonth = "08";
					break;
				case 8:
					expMonth = "09";
					break;
				case 9:
					expMonth = "10";
					break;
				case 10:
					expMonth = "11";
					break;
				case 11:
					expMonth = "12";
					break;
				}
				break;
				
				case R.id.exp_year_biil_info_spn:
					// Position 0 is treated as no year; any other position sends the entry's text
					// unchanged.
					if(parent.getSelectedItemPosition()-1 == -1){
						expYear = "";
					}else{
						expYear = parent.getSelectedItem().toString();
					}
					break;
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
