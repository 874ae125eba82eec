/*
 * Runs the checkout screen for one audiobook, passed in the arguments as "BrowseBook" together
 * with an "isAbr" flag that picks which of the book's two editions (the abr or ubr fields) is
 * bought. onCreateView fills in the book details and builds the HTML labels for the club-pricing
 * choice. onResume either redirects to sign-in or starts async requests whose replies all arrive
 * in onResponse, dispatched by RequestCode. In the lender configuration it asks for user details
 * and updated pricing at once; otherwise it first asks for the club plan, and only that reply
 * triggers the user and pricing requests, so clubPricingModel is set before either reply reads
 * membership_status. Submit validates the card fields (skipped when the user has a cc_rc value)
 * and posts a rental or club-activation request; a successful activation then re-fetches the user
 * and posts the rental.
 */
package com.lorderel.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.ClubPricingModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.HTTPRequest.RequestCode;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.URLConnector.URLListener;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.ClubPricingParser;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.CountryUtil;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingInfoFragment extends BaseFragment implements
		OnClickListener, OnItemSelectedListener, URLListener {

	public static final String TAG = "BillingInfoFragment";
	private TextView titleTv, authorTv, narratorTv, abridgedTv, publishedTv,
			audioTv, seriesTv, priceTv, saleTv, clubPriceTv, moreDetailsTv,
			clubPricingDetailsTv;
	private EditText zipEt, creditCardEt, cardVerificationEt;
	private ImageView thumbnailIv, ratingIv;
	private Button submitBtn;
	private Spinner expMonthSpn, expYearSpn, countrySpn;
	private BrowseBookModel browseBook;
	private Context context;
	private ClubPricingModel clubPricingModel;
	private User user;
	/**
	 * Filled by onItemSelected from the expiry spinners; "" means the placeholder row is selected,
	 * and null means no selection event has arrived yet.
	 */
	String expYear, expMonth;
	String cc_rc;
	/**
	 * HTML radio-button labels built in onCreateView from the prices known then; onResponse also
	 * logs the chosen one as the item price, markup included.
	 */
	String activateMembership;
	String deactivateMembership;
	String bookId;
	/**
	 * zip, creditCard and cvv are captured by isValidated and then read by both submit methods, so
	 * validation must run before the request body is built.
	 */
	String cvv;
	String zip;
	String creditCard;
	private boolean isAbr = false;
	/**
	 * Stays false unless bindMembershipRadioControl runs, so in the lender configuration submit
	 * always takes the plain rental path.
	 */
	private boolean isClubPricing = false;
	private ImageLoader imageLoader;
	private RadioButton activateMembershipRb, deactivateMembershipRb;
	private RadioGroup purchasebookRG;
	private LinearLayout paymentDetailLl, memberPlanDetailLl;

	/**
	 * No arguments are attached here, yet onCreateView reads getArguments() without a null check,
	 * so the caller must set a Bundle holding "BrowseBook" and "isAbr" before the fragment is
	 * shown.
	 */
	public static BillingInfoFragment newInstance() {
		BillingInfoFragment frag = new BillingInfoFragment();

		return frag;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_billing_info, container,
				false);
		context = view.getContext();
		user = new User(context);
		imageLoader = ImageLoader.getInstance();
		Bundle bundle = getArguments();
		browseBook = (BrowseBookModel) bundle
				.getSerializable("BrowseBook");
		isAbr = bundle.getBoolean("isAbr");

		// Views are looked up and filled only when a book was passed; the payment and membership
		// panels are made visible later, from onResponse.
		if (browseBook != null) {
			paymentDetailLl = (LinearLayout) view
					.findViewById(R.id.payment_detail_ll);

			memberPlanDetailLl = (LinearLayout) view
					.findViewById(R.id.member_plan_detail_ll);
			thumbnailIv = (ImageView) view.findViewById(R.id.thumb_billinfo_iv);
			ratingIv = (ImageView) view.findViewById(R.id.rating_billinfo_iv);
			titleTv = (TextView) view.findViewById(R.id.title_billinfo_tv);
			authorTv = (TextView) view.findViewById(R.id.author_billinfo_tv);
			narratorTv = (TextView) view
					.findViewById(R.id.narrator_billinfo_tv);
			abridgedTv = (TextView) view
					.findViewById(R.id.abriadged_billinfo_tv);
			publishedTv = (TextView) view
					.findViewById(R.id.published_billinfo_tv);
			audioTv = (TextView) view.findViewById(R.id.audio_billinfo_tv);
			seriesTv = (TextView) view.findViewById(R.id.series_billinfo_tv);
			priceTv = (TextView) view.findViewById(R.id.price_billinfo_tv);
			saleTv = (TextView) view.findViewById(R.id.sale_billinfo_tv);
			clubPriceTv = (TextView) view.findViewById(R.id.club_billinfo_tv);
			moreDetailsTv = (TextView) view.findViewById(R.id.more_details_tv);
			clubPricingDetailsTv = (TextView) view
					.findViewById(R.id.club_pricing_details);
			submitBtn = (Button) view.findViewById(R.id.submit_biil_info_et);
			submitBtn.setOnClickListener(this);
			moreDetailsTv.setOnClickListener(this);
			String htmlString = "<u>More details about club pricing</u>";
			moreDetailsTv.setText(Html.fromHtml(htmlString));
			titleTv.setText(browseBook.title);
			authorTv.setText("Author: " + browseBook.author);
			narratorTv.setText("Narrator: " + browseBook.narrator);
			abridgedTv.setText(browseBook.ubrLength);

			// Replaces the unabridged length set just above with the abridged one when the abr
			// edition is being bought.
			if (!isAbr) {

				abridgedTv.setText(browseBook.ubrLength);

			} else {

				abridgedTv.setText(browseBook.abrLength);

			}

			// Converts the published date from the MM/dd/yyyy pattern to MMMM yyyy, so under the
			// usual date-pattern rules 03/15/2012 is shown as "Published: March 2012".
			publishedTv.setText("Published: "
					+ Constants.changeDateFormat("MM/dd/yyyy", "MMMM yyyy",
							browseBook.published));
			audioTv.setText(browseBook.imprintAudio);
			seriesTv.setText(browseBook.series);

			imageLoader.displayImage(HTTPRequest.getJacketUrl(browseBook.ean),
					thumbnailIv, UnivImgCfg.getFullImgDp());

			// The rating string is parsed to a float, and Config maps that value to a star image
			// resource.
			ratingIv.setImageResource(Config.getRatingImage(ViewUtil
					.parseFloat(browseBook.rating)));
			// The title depends on whether this is the lender build; the left back icon pops this
			// fragment off the stack.
			getABNActionBar(view).setTitle(
					Config.isLenderApp() ? R.string.Rent_Audiobook
							: R.string.Purchase_Audiobook, null).setLeft(
					R.drawable.back_icon, new OnClickListener() {
						@Override
						public void onClick(View v) {
							popFragment();
						}
					});
			// With an abrMemprice of 9.99, for example, the activate label ends in a bold dark-red
			// "$9.99" and the other label ends in the bold regular abrPrice. Later price updates
			// change browseBook but do not rebuild these strings.
			if (isAbr) {
				activateMembership = getResources().getString(
						R.string.activate_club_pricing)
						+ "<font color=#940000> <b> $"
						+ browseBook.abrMemprice
						+ " <b></font>";

				deactivateMembership = getResources().getString(
						R.string.do_not_activate)
						+ "<b> $" + browseBook.abrPrice + " </b>";
			} else {
				activateMembership = getResources().getString(
						R.string.activate_club_pricing)
						+ "<font color=#940000> <b> $"
						+ browseBook.ubrMemprice
						+ " <b></font>";

				deactivateMembership = getResources().getString(
						R.string.do_not_activate)
						+ "<b> $" + browseBook.ubrPrice + " </b>";
			}
		}
		return view;

	}

	/**
	 * Runs on every resume, so coming back from the sign-in screen re-enters this method and now
	 * takes the signed-in branch.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (user.isEmpty()) {

			// open signin fragment
			Bundle bundleSignIn = new Bundle();
			bundleSignIn.putSerializable("BrowseBook", browseBook);
			bundleSignIn.putBoolean("isFromPurchase", true);
			bundleSignIn.putBoolean("isAbr", isAbr);
			setCurrentTab(HomeActivity.TAB_INDEX_ACCOUNT);
			showFragment("SignInFragment", bundleSignIn);
		} else {// user already signed in

			// The lender build has no club choice, so the radio group is hidden and user details
			// and pricing are requested in parallel. The store build requests the club plan first,
			// and its reply chains the other two requests.
			if (Config.isLenderApp()) {
				getView().findViewById(R.id.purchase_book_rg).setVisibility(
						View.GONE);
				GetUserDetails();
				GetUpdatedPricing();
			} else
				GetClubPricingDetails();
		}
	}

	/**
	 * Asks the server for current prices of browseBook.id. The reply is handled under
	 * REQ_CODE_GET_UPDATED_PRICING in onResponse, which updates browseBook and redraws the price
	 * labels.
	 */
	private void GetUpdatedPricing() {

		List<NameValue> nameValuePairs = HTTPRequest
				.getBaseQueryParams(RequestCode.REQ_CODE_GET_UPDATED_PRICING);

		// The device's ANDROID_ID is sent as device_id, and a missing auth token is sent as an
		// empty string rather than omitted.
		String deviceId = Secure.getString(getActivity().getContentResolver(),
				Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("id", browseBook.id));
		nameValuePairs.add(new NameValue("auth_token",
				user.authToken != null ? user.authToken : ""));
		URLConnector httpConnector = new URLConnector(getActivity(),
				DialogUtil.createProgressDialog(getActivity(), 0));

		httpConnector.executeAsync(RequestCode.REQ_CODE_GET_UPDATED_PRICING,
				"https://www.store.example/index.php", "get", false,
				nameValuePairs, this);

	}

	/**
	 * Requests the user's club plan; its reply stores clubPricingModel and then starts the user
	 * and pricing requests, which both depend on it.
	 */
	private void GetClubPricingDetails() {
		List<NameValue> nameValuePairs = HTTPRequest.getClubPricingParams();

		String deviceId = Secure.getString(getActivity().getContentResolver(),
				Secure.ANDROID_ID);

		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("auth_token",
				user.authToken != null ? user.authToken : ""));
		URLConnector httpConnector = new URLConnector(getActivity(),
				DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(
				HTTPRequest.RequestCode.REQ_CODE_GET_CLUB_PLAN,
				"https://www.store.example/index.php", "get", false,
				nameValuePairs, this);

	}

	/**
	 * Called from onResponse only when the user has no cc_rc, and binds the manual card-entry
	 * controls that isValidated and the submit methods read.
	 */
	private void bindPaymentControl() {
		expMonthSpn = (Spinner) getView().findViewById(
				R.id.exp_month_biil_info_spn);
		expYearSpn = (Spinner) getView().findViewById(
				R.id.exp_year_biil_info_spn);
		zipEt = (EditText) getView().findViewById(R.id.zip_biil_info_et);
		creditCardEt = (EditText) getView().findViewById(
				R.id.credit_card_biil_info_et);
		cardVerificationEt = (EditText) getView().findViewById(
				R.id.card_verification_biil_info_et);
		countrySpn = (Spinner) getView().findViewById(R.id.country_spn);
		// Row 0 of each spinner acts as the "not chosen" placeholder; onItemSelected maps it to an
		// empty string.
		ArrayAdapter<String> expMonthAdapter = new ArrayAdapter<String>(
				context, android.R.layout.simple_spinner_item,
				Constants.expMonthArr);
		expMonthAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expMonthSpn.setAdapter(expMonthAdapter);

		// Spinners report their initial selection through onItemSelected after layout, so expMonth
		// and expYear are set even if the user never touches them.
		expMonthSpn.setOnItemSelectedListener(BillingInfoFragment.this);

		// Constants.getExpiryYears(15) supplies the year rows, and onItemSelected stores the
		// selected row's text as the year.
		ArrayAdapter<String> expYearAdapter = new ArrayAdapter<String>(context,
				android.R.layout.simple_spinner_item, Constants
						.getExpiryYears(15));
		expYearAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		expYearSpn.setAdapter(expYearAdapter);
		expYearSpn.setOnItemSelectedListener(BillingInfoFragment.this);
	}

	/**
	 * Club pricing is preselected in code by setting isClubPricing to true; the listener then
	 * tracks which of the two buttons is checked.
	 */
	private void bindMembershipRadioControl() {
		activateMembershipRb = (RadioButton) getView().findViewById(
				R.id.activate_club_rb);
		deactivateMembershipRb = (RadioButton) getView().findViewById(
				R.id.dont_activate_rb);

		purchasebookRG = (RadioGroup) getView().findViewById(
				R.id.purchase_book_rg);
		isClubPricing = true;
		purchasebookRG.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.activate_club_rb:
					isClubPricing = true;
					break;
				case R.id.dont_activate_rb:
					isClubPricing = false;
					break;
				default:
					break;
				}

			}
		});
		activateMembershipRb.setText(Html.fromHtml(activateMembership));
		deactivateMembershipRb.setText(Html.fromHtml(deactivateMembership));

	}

	/**
	 * Handles the "More details" link, which toggles the club-pricing details text, and the submit
	 * button, which chooses between the two purchase paths.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_details_tv:
			if (clubPricingDetailsTv.getVisibility() == View.GONE) {
				clubPricingDetailsTv.setVisibility(View.VISIBLE);
			} else {
				clubPricingDetailsTv.setVisibility(View.GONE);
			}
			break;
		case R.id.submit_biil_info_et:
			// The club path is taken only for a user who is not yet a member: for example, status
			// "0" or "-1" activates the plan first, while "1" goes straight to the rental. Because
			// && short-circuits, clubPricingModel is not read when isClubPricing is false, as in
			// the lender build where that model stays null.
			if (isClubPricing
					&& ViewUtil.parseInt(clubPricingModel.membership_status) < 1) {
				SubmitforClubPurchase();
			} else {
				SubmitforPurchase();
			}

			break;

		default:
			break;
		}

	}

	/**
	 * Returns true at once when cc_rc has more than one character. Otherwise every field is
	 * checked without an early return, so all invalid fields are flagged together.
	 */
	private boolean isValidated() {
		boolean isValied = true;
		if (user.cc_rc.length() > 1) {
			// a stored card is used, no card fields to check
		} else {

			zip = zipEt.getText().toString().trim();
			creditCard = creditCardEt.getText().toString().trim();
			bookId = browseBook.id;
			cvv = cardVerificationEt.getText().toString().trim();
			if (zip == null || zip.length() < 1) {
				zipEt.setError("Invalid");
				isValied = false;
			} else {
				zipEt.setError(null);
			}

			if (creditCard.length() < 1) {
				creditCardEt.setError("Invalid");
				isValied = false;
			} else {
				creditCardEt.setError(null);
			}

			// TextUtils.isEmpty covers both the null initial value and the "" placeholder; the
			// error is shown on the spinner's selected TextView, since a Spinner has no setError
			// of its own.
			if (TextUtils.isEmpty(expMonth)) {
				((TextView) expMonthSpn.getSelectedView()).setError("Invalid");
				isValied = false;
			}

			if (TextUtils.isEmpty(expYear)) {
				((TextView) expYearSpn.getSelectedView()).setError("Invalid");
				isValied = false;
			}

			if (cvv.length() < 1) {
				cardVerificationEt.setError("Invalid");
				isValied = false;
			} else {
				cardVerificationEt.setError(null);
			}

			if (cvv == null || cvv.length() < 1) {
				cardVerificationEt.setError("Invalid");
				isValied = false;
			} else {
				cardVerificationEt.setError(null);
			}

		}

		return isValied;

	}

	/**
	 * Fetches the account; the REQ_CODE_GET_USER reply replaces and persists user, then decides
	 * which payment and membership panels to show.
	 */
	private void GetUserDetails() {
		List<NameValue> nameValuePairs = HTTPRequest.getUserQueryParams();
		String deviceId = Secure.getString(getActivity().getContentResolver(),
				Secure.ANDROID_ID);

		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("auth_token",
				user.authToken != null ? user.authToken : ""));
		URLConnector httpConnector = new URLConnector(getActivity(),
				DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_USER,
				"https://www.store.example/index.php", "get", false,
				nameValuePairs, this);

	}

	/**
	 * The request-type parameters travel in the URL query string, and the purchase data goes in
	 * the POST body.
	 */
	private void SubmitforPurchase() {
		if (isValidated()) {
			List<NameValue> nameValuePairs = HTTPRequest.getNewRentalQueryParams();
			String deviceId = Secure.getString(getActivity()
					.getContentResolver(), Secure.ANDROID_ID);
			String url = "https://www.store.example/index.php?"
					+ URLConnector.toGetURLString(nameValuePairs);
			List<NameValue> postPairs = new ArrayList<NameValue>();

				// Only book_id differs between the branches: abrId for the abridged edition, ubrId
				// otherwise.
				if (isAbr) {
					
					postPairs.add(new NameValue("cc_rc", user.cc_rc));
					postPairs.add(new NameValue("device_id", deviceId));
					postPairs.add(new NameValue("auth_token", user.authToken));
					postPairs.add(new NameValue("book_id", browseBook.abrId));
				} else {
					postPairs.add(new NameValue("cc_rc", user.cc_rc));
					postPairs.add(new NameValue("device_id", deviceId));
					postPairs.add(new NameValue("auth_token", user.authToken));
					postPairs.add(new NameValue("book_id", browseBook.ubrId));
				}

				// Card details are sent only when the user has no cc_rc; their values come from
				// the fields captured during isValidated.
				if (user.cc_rc.length() < 1) {
					postPairs.add(new NameValue("zip", zip));
					postPairs.add(new NameValue("country", CountryUtil.getSelection(countrySpn)));
					postPairs.add(new NameValue("exp_month", expMonth));
					postPairs.add(new NameValue("exp_year", expYear));
					postPairs.add(new NameValue("card_number",creditCard));
					postPairs.add(new NameValue("cvv", cvv));
				}

			URLConnector httpConnector = new URLConnector(getActivity(),
					DialogUtil.createProgressDialog(getActivity(), 0));

			httpConnector.executeAsync(RequestCode.REQ_CODE_NEW_RENTAL, url,
					"post", false, postPairs, this);
		}
	}

	/**
	 * Builds the same body as SubmitforPurchase under the club-activation request type. A
	 * successful reply in onResponse then calls SubmitforPurchase, which validates again and
	 * reuses the same captured card fields.
	 */
	private void SubmitforClubPurchase() {
		if (isValidated()) {
			List<NameValue> nameValuePairs = HTTPRequest.activateClubPricingParams();
			String deviceId = Secure.getString(getActivity()
					.getContentResolver(), Secure.ANDROID_ID);
			String url = "https://www.store.example/index.php?"
					+ URLConnector.toGetURLString(nameValuePairs);
			List<NameValue> postPairs = new ArrayList<NameValue>();

				if (isAbr) {
					postPairs.add(new NameValue("cc_rc", user.cc_rc));
					postPairs.add(new NameValue("device_id", deviceId));
					postPairs.add(new NameValue("auth_token", user.authToken));
					postPairs.add(new NameValue("book_id", browseBook.abrId));
				} else {
					postPairs.add(new NameValue("cc_rc", user.cc_rc));
					postPairs.add(new NameValue("device_id", deviceId));
					postPairs.add(new NameValue("auth_token", user.authToken));
					postPairs.add(new NameValue("book_id", browseBook.ubrId));
				}
				if (user.cc_rc.length() < 1) {
					postPairs.add(new NameValue("zip", zip));
					postPairs.add(new NameValue("country", CountryUtil.getSelection(countrySpn)));
					postPairs.add(new NameValue("exp_month",expMonth));
					postPairs.add(new NameValue("exp_year", expYear));
					postPairs.add(new NameValue("card_number", creditCard));
					postPairs.add(new NameValue("cvv", cvv));
				}

			URLConnector httpConnector = new URLConnector(getActivity(),
					DialogUtil.createProgressDialog(getActivity(), 0));

			httpConnector.executeAsync(
					RequestCode.REQ_CODE_ACTIVATE_CLUB_PLAN, url,
					"post", false, postPairs, this);

		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

		// Uses the spinner's view id to tell the month spinner from the year spinner, since both
		// share this listener.
		switch (parent.getId()) {
		case R.id.exp_month_biil_info_spn:

			// Shifting by one maps the placeholder row to -1. For example, position 1 becomes case
			// 0 and gives "01", and position 12 gives "12"; any row past 12 leaves expMonth
			// unchanged.
			switch (parent.getSelectedItemPosition() - 1) {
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

			default:
				break;
			}
			break;
		case R.id.exp_year_biil_info_spn:
			// Position 0 is the placeholder and clears the year; any other row stores its
			// displayed text as the year.
			if (parent.getSelectedItemPosition() - 1 == -1) {
				expYear = "";
			} else {

				expYear = parent.getSelectedItem().toString();

			}
			break;

		default:
			break;
		}

	}

	/**
	 * Clearing a selection leaves the last stored month and year in place.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onResponse(RequestCode reqCode, String json) {

		// Replies that arrive after the fragment has been detached are dropped, because the
		// handlers below need getActivity(), getResources() and the bound views.
		if (isAdded()) {
			String itemPrice;
			// The logged item price is the HTML label of the option that was chosen, not a bare
			// number.
			if (isClubPricing) {
				itemPrice = activateMembership;
			} else {
				itemPrice = deactivateMembership;
			}
			switch (reqCode) {
			case REQ_CODE_GET_USER:
				UserParser userParser = new UserParser();
				// On success, the parsed user replaces the current one and is saved, so the later
				// cc_rc and auth_token reads use the server's values.
				if (userParser.parse(json)) {
					user = userParser.getUser();
					user.persist(getActivity());
					if (Config.isLenderApp()) {
						// TextUtils.isEmpty also treats a null cc_rc as no card, which reveals the
						// manual entry panel.
						if (TextUtils.isEmpty(user.cc_rc)) {
							bindPaymentControl();
							paymentDetailLl.setVisibility(View.VISIBLE);
						}
					} else {
						clubPricingDetailsTv.setText(Html
								.fromHtml(user.clubPricingDetails));
						// Status 0 shows the plan choice and, without a cc_rc, the card fields.
						// Status 1 leaves both panels as they are. A negative status shows the
						// plan choice but never binds card fields.
						if (ViewUtil
								.parseInt(clubPricingModel.membership_status) == 0) {

							memberPlanDetailLl.setVisibility(View.VISIBLE);
							if (user.cc_rc.length() < 1) {
								bindPaymentControl();
								paymentDetailLl.setVisibility(View.VISIBLE);
							}
							bindMembershipRadioControl();
						} else if (ViewUtil
								.parseInt(clubPricingModel.membership_status) == 1) {

						} else if (ViewUtil
								.parseInt(clubPricingModel.membership_status) < 0) {
							memberPlanDetailLl.setVisibility(View.VISIBLE);
							bindMembershipRadioControl();
						}
					}

				} else {
					// Error messages are joined with no separator and trimmed before being shown
					// in the dialog.
					String errorStr = "";
					for (String error : userParser.getErrors()) {
						errorStr += error;
					}
					DialogUtil.showOkDialog(context, R.string.edit_account_dtls,
							errorStr.trim());

				}

				break;
			// Success shows the "added to your library" dialog. Failure prefixes the messages with
			// the purchase-error text and a newline. The outcome is logged either way.
			case REQ_CODE_NEW_RENTAL:
				BaseParser baseParser = new BaseParser();
				if (baseParser.parse(json)) {
					showSuccessDialog();
					FabricLogManager.logPurchase("NEW_RENTAL", itemPrice, true);
				} else {
					String errorStr = getResources().getString(
							R.string.purchase_book_error)
							+ "\n";
					for (String error : baseParser.getErrors()) {
						errorStr += error;
					}
					DialogUtil.showOkDialog(context, R.string.Error,
							errorStr.trim());
					FabricLogManager.logPurchase("NEW_RENTAL", itemPrice, false);
				}

				break;

			case REQ_CODE_ACTIVATE_CLUB_PLAN:

				BaseParser bsParser = new BaseParser();
				// After activation, the user is re-fetched and the rental is posted; both calls
				// are asynchronous, and nothing here orders their replies.
				if (bsParser.parse(json)) {
					GetUserDetails();
					SubmitforPurchase();
					FabricLogManager.logPurchase("ACTIVATE_CLUB_PLAN", itemPrice, true);
				} else {
					String errorStr = getResources().getString(
							R.string.purchase_book_error)
							+ "\n";
					for (String error : bsParser.getErrors()) {
						errorStr += error;
					}
					DialogUtil.showOkDialog(context, R.string.purchase_book,
							errorStr.trim());
					FabricLogManager.logPurchase("ACTIVATE_CLUB_PLAN", itemPrice, false);
				}

				break;
			case REQ_CODE_GET_CLUB_PLAN:
				ClubPricingParser clubPricingParser = new ClubPricingParser();
				// The plan must be stored before the next two requests, because their replies read
				// clubPricingModel.membership_status.
				if (clubPricingParser.parse(json)) {

					clubPricingModel = clubPricingParser.getClubPricingModel();

					GetUserDetails();

					GetUpdatedPricing();

				} else {

					String errorStr = "";
					for (String error : clubPricingParser.getErrors()) {
						errorStr += error;
					}
					DialogUtil.showOkDialog(context, R.string.Error,
							errorStr.trim());

				}
				break;
			case REQ_CODE_GET_UPDATED_PRICING:
				BaseParser priceParser = new BaseParser();
				// optString returns "" for a missing key, so an absent price becomes an empty
				// string rather than an exception. membership_status is refreshed only when a plan
				// was loaded, which is never the case in the lender build.
				if (priceParser.parse(json)) {
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(priceParser.getResponse());
						browseBook.price = jsonObj.optString("price");
						browseBook.abrPrice = jsonObj.optString("abr_price");
						browseBook.abrMemprice = jsonObj.optString("abr_memprice");
						browseBook.ubrPrice = jsonObj.optString("ubr_price");
						browseBook.ubrMemprice = jsonObj.optString("ubr_memprice");
						browseBook.ubr_retail = jsonObj.optString("ubr_retail");
						browseBook.abr_retail = jsonObj.optString("abr_retail");
						browseBook.memPrice = jsonObj.optString("memprice");
						if (clubPricingModel != null)
							clubPricingModel.membership_status = jsonObj
									.optString("membership_status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs even when parsing failed, so the labels then show whatever prices
				// browseBook already held.
				showPriceLabel();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * In the store build this reads clubPricingModel without a null check; it is reached only
	 * after the club-plan reply has set that model.
	 */
	private void showPriceLabel() {
		if (Config.isLenderApp()) {
			priceTv.setText("Rent: $" + browseBook.rentPrice);
			clubPriceTv.setVisibility(View.GONE);
			saleTv.setVisibility(View.GONE);
		} else {
			if (isAbr) {
				// BufferType.SPANNABLE is needed so that getText() below can be cast to Spannable.
				// The strike starts at index 6, the length of "List: ", so only the "$" amount is
				// crossed out.
				priceTv.setText("List: $" + browseBook.abr_retail,
						BufferType.SPANNABLE);
				clubPriceTv.setText("Club: $" + browseBook.abrMemprice);
				saleTv.setText("Sale: $" + browseBook.abrPrice);
				// The sale label is shown only when the retail price is higher than the sale
				// price, for example retail 24.95 against a price of 19.95.
				if (ViewUtil.parseFloat(browseBook.abr_retail) > ViewUtil
						.parseFloat(browseBook.abrPrice)) {
					Spannable spannable = (Spannable) priceTv.getText();
					spannable.setSpan(new StrikethroughSpan(), 6,
							priceTv.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					saleTv.setVisibility(View.VISIBLE);
				}
			} else {
				priceTv.setText("List: $" + browseBook.ubr_retail,
						BufferType.SPANNABLE);
				clubPriceTv.setText("Club: $" + browseBook.ubrMemprice);
				saleTv.setText("Sale: $" + browseBook.ubrPrice);
				if (ViewUtil.parseFloat(browseBook.ubr_retail) > ViewUtil
						.parseFloat(browseBook.ubrPrice)) {
					Spannable spannable = (Spannable) priceTv.getText();
					spannable.setSpan(new StrikethroughSpan(), 6,
							priceTv.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					saleTv.setVisibility(View.VISIBLE);
				}
			}

			// For an active member (status above 0), the list price is always struck and the sale
			// label hidden, whatever the comparison above decided.
			if (ViewUtil
					.parseInt(clubPricingModel.membership_status) > 0) {
				Spannable spannable = (Spannable) priceTv.getText();
				spannable.setSpan(new StrikethroughSpan(), 6,
						priceTv.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				saleTv.setVisibility(View.GONE);
			}

			priceTv.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onCancel(boolean canceled) {

	}

	/**
	 * Builds a borderless, titleless dialog with a transparent background from the ok_dialog
	 * layout; the message passes through Html.fromHtml, so any markup in the book title is
	 * rendered.
	 */
	private void showSuccessDialog() {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.ok_dialog);

		TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
		titleTv.setText(R.string.purchase_book_successful);

		TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);
		messageTv.setText(Html.fromHtml(browseBook.title
				+ " has been added to your library."));

		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		okBtn.setTag(dialog);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// OK opens the library screen and then closes this dialog.
				showFragment("MyLibraryFragment");
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
