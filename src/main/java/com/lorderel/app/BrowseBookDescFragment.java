/*
 * Shows one audiobook's detail page and drives its actions: showing the book's details and prices,
 * streaming a short sample, adding the book to the wish list, and buying or claiming it. The book
 * comes either as a serialized model in the arguments or, when a bookId argument is present, from
 * a detail request whose response replaces that model. Every network call passes this fragment as
 * the listener, so each result returns to onResponse, which branches on the request code. For
 * signed-in consumer users, pricing is a chain: the club plan request, then the per-book price
 * request, then fillPricing.
 */
package com.lorderel.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.ClubPricingModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.BrowseBookParser;
import com.lorderel.app.server.parser.ClubPricingParser;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, playback-completion and network listener, so one instance handles
 * buttons, sample playback and server responses, all sharing the fields below.
 */
public class BrowseBookDescFragment extends BaseFragment implements View.OnClickListener,
		MediaPlayer.OnCompletionListener, URLConnector.URLListener {

	public static final String TAG = BrowseBookDescFragment.class.getSimpleName();
	private TextView buyAbrTv, buyUnabrTv;
	private TextView buyClubUnabrTv, buyClubAbrTv;
	private LinearLayout buyUnabrLl, buyAbrLl;
	private TextView abridgedTv, unabridgedTv;
	private TextView unabridgedTxtTv, abridgedTxtTv;
	private ImageView bookJacketIv, ratingIv;
	private TextView titleTv, genreTv, authorTv, narratorTv, pubDateTv, publisherTv;
	private TextView seriesTitleTv, seriesTv;
	private TextView synopsisTv;
	private TextView abrRetailTv, unabrRetailTv;
	private Button buyAbrBtn, buyUnabrBtn;
	private Button addWishListBtn;
	private Button playSampleBtn;
	private View narratorTitleView, pubDateTitleView, publisherTitleView, browseDescGenreTr;

	/**
	 * Set only by a successful club plan response; the updated-pricing branch of onResponse reads
	 * its membership_status.
	 */
	private ClubPricingModel clubPricingModel;
	/**
	 * The book being shown. It starts as the argument model and is replaced when a detail response
	 * arrives; pricing responses write new prices into it.
	 */
	private BrowseBookModel browseBook;
	private ImageLoader imageLoader;
	private MediaPlayer mediaPlayer;
	/**
	 * Built in updateBookDetails from the book id; playSample reads it, so a sample can only be
	 * played after the details have been shown.
	 */
	private String sampleURL;
	private Context context;
	private User user;
	/**
	 * True while the sample is audible; it decides whether a press of the sample button starts or
	 * pauses playback.
	 */
	private boolean isPlaying = false;
	/**
	 * Progress dialog shared by sample preparation; it is shown in playSample and dismissed when
	 * preparation ends or fails.
	 */
	private Dialog pd;
	/**
	 * True once the current MediaPlayer has been given the sample URL; later presses reuse that
	 * player instead of preparing it again.
	 */
	private boolean isSampleAttached = false;
	private boolean initiateFreeBookPurchase = false;
	/**
	 * The value "public" (any case) marks a free book. The buy buttons then claim it directly
	 * instead of opening billing.
	 */
	private String freeListType;

	public BrowseBookDescFragment() {
		// Empty constructor required for fragment subclasses
	}

	/**
	 * Sets no arguments. The caller must set them before the view is created, because onCreateView
	 * reads getArguments without a null check.
	 */
	public static BrowseBookDescFragment newInstance() {
		BrowseBookDescFragment fragment = new BrowseBookDescFragment();
		return fragment;
	}

	/**
	 * Collects the entries of a JSON array as strings.
	 *
	 * @param jsonArray the json array to parse into a list
	 */
	public static List<String> getStringList(JSONArray jsonArray) {
		// A null array yields an empty list, so callers can iterate the result without a null
		// check.
		List<String> lstStrings = new ArrayList<String>();

		if (jsonArray != null) {
			int len = jsonArray.length();
			for (int i = 0; i < len; i++){
				try {
					// An entry that cannot be read is logged and skipped, so the list may be
					// shorter than the array.
					lstStrings.add(jsonArray.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return lstStrings;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_browse_book_desc, container, false);
		context = view.getContext();
		user = new User(context);
		imageLoader = ImageLoader.getInstance();

		// Expected keys: bookId, BrowseBook (serialized model), freeListType and
		// initiateFreeBookPurchase. doSignIn builds a bundle with the last three of these keys for
		// the sign-in screen.
		Bundle bundle = getArguments();
		String bookId = bundle.getString("bookId");
		browseBook = (BrowseBookModel) bundle.getSerializable("BrowseBook");
		freeListType = bundle.getString("freeListType");
		initiateFreeBookPurchase = bundle.getBoolean("initiateFreeBookPurchase", false);
		// When the flag is set, the purchase request is sent as soon as the view is created,
		// before any button is pressed. Its result arrives later in onResponse.
		if (initiateFreeBookPurchase) {
			submitForPurchase();
		}
		titleTv = (TextView) view.findViewById(R.id.browse_desc_title_tv);
		authorTv = (TextView) view.findViewById(R.id.browse_desc_author_tv);
		narratorTv = (TextView) view.findViewById(R.id.browse_desc_narrator_tv);
		unabridgedTxtTv = (TextView) view.findViewById(R.id.browse_desc_unabridged_txt_tv);
		unabridgedTv = (TextView) view.findViewById(R.id.browse_desc_unabridged_tv);
		abridgedTxtTv = (TextView) view.findViewById(R.id.browse_desc_abridged_txt_tv);
		abridgedTv = (TextView) view.findViewById(R.id.browse_desc_abridged_tv);
		pubDateTv = (TextView) view.findViewById(R.id.browse_desc_pub_date_tv);
		publisherTv = (TextView) view.findViewById(R.id.browse_desc_publisher_tv);
		seriesTv = (TextView) view.findViewById(R.id.browse_desc_series_tv);
		seriesTitleTv = (TextView) view.findViewById(R.id.browse_desc_series_bold_tv);
		genreTv = (TextView) view.findViewById(R.id.browse_desc_genre_tv);
		synopsisTv = (TextView) view.findViewById(R.id.browse_desc_synopsis_tv);
		buyUnabrTv = (TextView) view.findViewById(R.id.browse_desc_buy_unabr_tv);
		buyAbrTv = (TextView) view.findViewById(R.id.browse_desc_buy_abr_tv);
		abrRetailTv = (TextView) view.findViewById(R.id.browse_desc_buy_abr_retail_tv);
		unabrRetailTv = (TextView) view.findViewById(R.id.browse_desc_buy_unabr_retail_tv);
		addWishListBtn = (Button) view.findViewById(R.id.browse_desc_add_wishlist_btn);
		buyClubUnabrTv = (TextView) view.findViewById(R.id.browse_desc_buy_club_unabr_tv);
		buyClubAbrTv = (TextView) view.findViewById(R.id.browse_desc_buy_club_abr_tv);
		buyUnabrLl = (LinearLayout) view.findViewById(R.id.browse_desc_buy_unabr_ll);
		buyAbrLl = (LinearLayout) view.findViewById(R.id.browse_desc_buy_abr_ll);
		bookJacketIv = (ImageView) view.findViewById(R.id.browse_desc_book_iv);
		ratingIv = (ImageView) view.findViewById(R.id.browse_desc_rating_iv);
		playSampleBtn = (Button) view.findViewById(R.id.play_sample_btn);
		buyAbrBtn = (Button) view.findViewById(R.id.browse_desc_buy_abr_btn);
		buyUnabrBtn = (Button) view.findViewById(R.id.browse_desc_buy_unabr_btn);
		narratorTitleView = view.findViewById(R.id.browse_desc_narrator_title);
		pubDateTitleView = view.findViewById(R.id.browse_desc_pub_date_title);
		publisherTitleView = view.findViewById(R.id.browse_desc_publisher_title);
		browseDescGenreTr = view.findViewById(R.id.browse_desc_genre_tr);

		buyAbrBtn.setOnClickListener(this);
		buyUnabrBtn.setOnClickListener(this);
		playSampleBtn.setOnClickListener(this);
		addWishListBtn.setOnClickListener(this);

		// A non-empty bookId takes priority: the page fills in when the detail response arrives.
		// Otherwise the argument model is shown at once.
		if (!TextUtils.isEmpty(bookId)) {
			getBookDetail(bookId);
		} else {
			updateBookDetails();
		}

		getABNActionBar(view)
			.setTitle(R.string.Book_Details, null)
			.setLeft(R.drawable.back_icon, new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					popFragment();
				}
			});

		// Created before the media player so that the prepared-listener below and playSample can
		// both use it.
		pd = DialogUtil.createProgressDialog(context, 0);

		// This first player only carries the listeners. playSample releases it and builds a new
		// one on the first press.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(BrowseBookDescFragment.this);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				pd.dismiss();
			}
		});

		return view;
	}

	private void updateBookDetails() {
		// With no model, nothing is shown and pricing is skipped, because updatePricing is only
		// reached from inside this block.
		if (browseBook != null) {
			sampleURL = "https://media.service.example:8443/index.php?mobile=1&droidv2=1&alloy=1.1&alloy=1.0&json=1&page=download&action=sample&id="
					+ browseBook.id;
			titleTv.setText(browseBook.title);
			authorTv.setText(browseBook.author);
			narratorTv.setText(browseBook.narrator);
			pubDateTv.setText(Constants.changeDateFormat("MM/dd/yyyy", "MMMM dd, yyyy",
					browseBook.published));
			publisherTv.setText(browseBook.imprintAudio);
			genreTv.setText(BrowseBookModel.capitalizeFirstCharater(browseBook.genre));
			// A series is shown only when its trimmed name is longer than one character. Example:
			// series "Saga", nowithinseries "3" gives "Saga #3"; a blank number gives just "Saga".
			if (browseBook.series.trim().length() > 1) {
				seriesTitleTv.setVisibility(View.VISIBLE);
				seriesTv.setVisibility(View.VISIBLE);
				if (browseBook.nowithinseries.trim().length() < 1)
					seriesTv.setText(browseBook.series.trim());
				else
					seriesTv.setText(browseBook.series.trim() + " #"
							+ browseBook.nowithinseries.trim());
			} else {
				seriesTitleTv.setVisibility(View.GONE);
				seriesTv.setVisibility(View.GONE);
			}
			imageLoader.displayImage(HTTPRequest.getJacketUrl(browseBook.ean, true),
					bookJacketIv, UnivImgCfg.getFullImgDp());

			ratingIv.setImageResource(Config.getRatingImage(ViewUtil.parseFloat(browseBook.rating)));
			// An EAN beginning with 971 hides the narrator, publication date and publisher rows,
			// each with both its label and its value.
			if (browseBook.ean.startsWith("971")) {
				narratorTitleView.setVisibility(View.GONE);
				narratorTv.setVisibility(View.GONE);
				pubDateTitleView.setVisibility(View.GONE);
				pubDateTv.setVisibility(View.GONE);
				publisherTitleView.setVisibility(View.GONE);
				publisherTv.setVisibility(View.GONE);
			}
			synopsisTv.setText(Html.fromHtml(browseBook.synopsis));
			// Each buy row appears only when its edition id parses to a number above zero. An
			// unpublished book shows neither row.
			if (browseBook.isBookPublished()) {
				boolean hasAbridged = ViewUtil.parseInt(browseBook.abrId) > 0;
				boolean hasUnabridged = ViewUtil.parseInt(browseBook.ubrId) > 0;
				buyAbrLl.setVisibility(hasAbridged ? View.VISIBLE : View.GONE);
				buyUnabrLl.setVisibility(hasUnabridged ? View.VISIBLE : View.GONE);
				// With only one edition on offer, both buttons get the plain Buy label, so the
				// remaining button does not name an edition.
				if (!hasAbridged || !hasUnabridged) {
					buyUnabrBtn.setText(R.string.Buy);
					buyAbrBtn.setText(R.string.Buy);
				}
			} else {
				buyAbrLl.setVisibility(View.GONE);
				buyUnabrLl.setVisibility(View.GONE);
			}

			// An empty length string hides both the label and the value, so no "Length:" row
			// appears without a number.
			String ubrLen = browseBook.getUbrLength();
			unabridgedTv.setText(ubrLen);
			unabridgedTxtTv.setVisibility(ubrLen.length() == 0 ? View.GONE : View.VISIBLE);
			unabridgedTv.setVisibility(ubrLen.length() == 0 ? View.GONE : View.VISIBLE);

			String abrLen = browseBook.getAbrLength();
			abridgedTv.setText(abrLen);
			abridgedTxtTv.setVisibility(abrLen.length() == 0 ? View.GONE : View.VISIBLE);
			abridgedTv.setVisibility(abrLen.length() == 0 ? View.GONE : View.VISIBLE);
			// Runs last, after the buy rows have been made visible or hidden, so the price text
			// lands in rows that are already laid out.
			updatePricing();
		}
	}

	/**
	 * Check if this is a Library app or Consumer app and show pricing accordingly
	 */
	private void updatePricing() {
		if (Config.isLenderApp()) {
			fillPricing();
		} else if (!user.isEmpty()) {
			getClubPricingDetails();
		} else {
			fillPricing();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so a signed-in consumer user triggers a new pair of pricing
		// requests each time the page returns.
		updatePricing();
	}

	@Override
	public void onClick(View v) {
		// Both buy paths pass the current model to the next screen; the sample and wish-list cases
		// ignore this bundle.
		Bundle bundle = new Bundle();
		bundle.putSerializable("BrowseBook", browseBook);
		switch (v.getId()) {
		case R.id.play_sample_btn:
			// The first press prepares the sample through playSample. Later presses resume or
			// pause that same player, until onDestroyView releases it.
			if (!isPlaying) {
				isPlaying = true;
				playSampleBtn.setText("Stop Sample");
				if (!isSampleAttached) {
					playSample();
					isSampleAttached = true;
				} else {
					// Also reached after the sample has completed, since onCompletion leaves
					// isSampleAttached set; start on a completed MediaPlayer plays the sample
					// again from the beginning.
					mediaPlayer.start();
				}
			} else {
				isPlaying = false;
				playSampleBtn.setText("Play Sample");
				mediaPlayer.pause();
			}
			break;
		case R.id.browse_desc_buy_unabr_btn:
			// Free Book
			if ("public".equalsIgnoreCase(freeListType)) {
				// submit
				submitForPurchase();
			} else {
				// The isAbr flag tells the billing screen which edition was chosen: false here,
				// true for the abridged button.
				bundle.putBoolean("isAbr", false);
				showFragment("BillingInfoFragment", bundle);
			}
			break;
		case R.id.browse_desc_buy_abr_btn:
			// Free Book
			if ("public".equalsIgnoreCase(freeListType)) {
				// submit
				submitForPurchase();
			} else {
				bundle.putBoolean("isAbr", true);
				showFragment("BillingInfoFragment", bundle);
			}
			break;
		case R.id.browse_desc_add_wishlist_btn:
			// Signing in first is required, because the wish-list request needs the user's auth
			// token.
			if (user.isEmpty()) {
				doSignIn(false);
			} else {
				addWishList();
			}
			break;
		}
	}

	/**
	 * The flag is stored in the sign-in bundle under initiateFreeBookPurchase. freeListType is
	 * added only for a free book, so a paid book's bundle has no such key.
	 */
	private void doSignIn(boolean initiateFreeBookPurchase) {
		Bundle bundleSignIn = new Bundle();
		bundleSignIn.putSerializable("BrowseBook", browseBook);
		bundleSignIn.putBoolean("isFromBookDescPage", true);
		bundleSignIn.putBoolean("initiateFreeBookPurchase", initiateFreeBookPurchase);
		if ("public".equalsIgnoreCase(freeListType)) {
			bundleSignIn.putString("freeListType", freeListType);
		}
		// Switches to the account tab before pushing the sign-in screen.
		setCurrentTab(HomeActivity.TAB_INDEX_ACCOUNT);
		showFragment("SignInFragment", bundleSignIn);
	}

	private void submitForPurchase() {
		// A signed-out user is sent to sign in with the purchase flag set, instead of sending a
		// request that would lack an auth token.
		if (user.isEmpty()) {
			doSignIn(true);
		} else {
			List<NameValue> nameValuePairs = HTTPRequest.getNewRentalQueryParams();
			String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
					Settings.Secure.ANDROID_ID);
			String url = null;
			// The rental query parameters go into the URL. The list is then replaced, and the
			// account and book fields below are sent as the POST body.
			url = "https://api.service.example/index.php" + "?" + URLConnector.toGetURLString(nameValuePairs);
			nameValuePairs = new ArrayList<NameValue>();
			nameValuePairs.add(new NameValue("cc_rc", user.cc_rc));
			nameValuePairs.add(new NameValue("device_id", deviceId));
			nameValuePairs.add(new NameValue("auth_token", user.authToken));
			// The book is identified by ubrId, whichever of the two buy buttons was pressed.
			nameValuePairs.add(new NameValue("book_id", browseBook.ubrId));
			URLConnector httpConnector = new URLConnector(getActivity(),
					DialogUtil.createProgressDialog(getActivity(), 0));
			httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_NEW_RENTAL, url, "post",
					false, nameValuePairs, this);
		}
	}

	private void addWishList() {
		List<NameValue> nameValuePairs = HTTPRequest
				.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_ADD_WISHLIST);
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("action", "add"));
		// An absent model sends an empty id rather than failing here.
		nameValuePairs.add(new NameValue("id", (browseBook == null) ? "" : browseBook.id));
		nameValuePairs.add(new NameValue("device_id", deviceId));
		// A missing token is sent as an empty string; the same pattern appears in each request
		// builder below.
		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_ADD_WISHLIST, "https://api.service.example/index.php", "get", false, nameValuePairs, this);
	}

	private void getBookDetail(String bookId) {
		List<NameValue> nameValuePairs = HTTPRequest.getBrowseDetailQueryParams();
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		// The response is handled under REQ_CODE_BROWSE_DETAIL, which replaces the model and
		// redraws the page.
		nameValuePairs.add(new NameValue("id", bookId));
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_BROWSE_DETAIL, "https://api.service.example/index.php", "get", false, nameValuePairs, this);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only resets the button. The player stays attached, so the next press calls start instead
		// of preparing again.
		isPlaying = false;
		playSampleBtn.setText("Play Sample");
	}

	// release media player; the next press of Play Sample prepares the sample again
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releasing here frees the player's resources; clearing both flags makes a recreated view
		// prepare the sample from scratch.
		killMediaPlayer();
		isSampleAttached = false;
		isPlaying = false;
	}

	private void killMediaPlayer() {
		if (mediaPlayer != null) {
			try {
				// Any error from release is logged and swallowed, so view teardown continues.
				mediaPlayer.release();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void playSample() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// onPreExecute runs on the main thread: it releases the old player and builds a
				// fresh one before the background step uses it.
				killMediaPlayer();
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnCompletionListener(BrowseBookDescFragment.this);
				pd.show();
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					try {
						mediaPlayer.setDataSource(sampleURL);
						// prepare blocks while the stream is fetched, which is why it runs in
						// doInBackground and not on the main thread.
						mediaPlayer.prepare();
						mediaPlayer.start();
					} catch (IOException e) {
						pd.dismiss();
						Log.e("AudioFileError", "Could not open file for playback.", e);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Dismisses the progress dialog once the background step ends, whether or not
				// playback started.
				pd.dismiss();
			}

		};
		task.execute((Void[]) null);
	}

	private void getClubPricingDetails() {
		// The response arrives as REQ_CODE_GET_CLUB_PLAN; on success it leads to
		// getUpdatedPricing.
		List<NameValue> nameValuePairs = HTTPRequest.getClubPricingParams();
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_CLUB_PLAN, "https://api.service.example/index.php", "get", false, nameValuePairs, this);
	}

	private void getUpdatedPricing() {
		List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_GET_UPDATED_PRICING);
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("device_id", deviceId));
		// Called only from the club-plan branch of onResponse, after a check that browseBook is
		// not null.
		nameValuePairs.add(new NameValue("id", browseBook.id));
		nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_UPDATED_PRICING, "https://api.service.example/index.php", "get", false, nameValuePairs, this);
	}

	@Override
	public void onResponse(HTTPRequest.RequestCode reqCode, String json) {
		// Responses that arrive after the fragment has left its activity are dropped, so no view
		// or dialog is touched without a host.
		if (isAdded()) {
			switch (reqCode) {
			case REQ_CODE_ADD_WISHLIST:
				// A null body shows nothing at all, neither an error nor a success dialog.
				if (json != null) {
					try {
						JSONObject jsonObject = new JSONObject(json);

						List<String> errors = BrowseBookDescFragment
								.getStringList(jsonObject.optJSONArray("err"));
						// The error strings are joined with no separator: ["Already added.", "Try
						// later."] gives "Already added.Try later.". They are shown in the same
						// wish-list dialog used for success.
						if (errors != null && errors.size() > 0) {
							String errorStr = "";
							for (String error : errors) {
								errorStr += error;
							}

							showSuccessDialog(errorStr.trim());
						} else {
							showSuccessDialog(browseBook.title.trim()
									+ " has been added to your Wish List");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DialogUtil.showOkDialog(context, R.string.add_to_wishlist, R.string.Error);
					}
				}
				break;
			case REQ_CODE_NEW_RENTAL:
				BaseParser baseParser = new BaseParser();
				// A successful claim opens the purchase dialog. Failures join the parser's errors
				// the same way as the wish-list branch.
				if (baseParser.parse(json)) {
					showSuccessDialog();
				} else {
					String errorStr = "";
					for (String error : baseParser.getErrors()) {
						errorStr += error;
					}
					DialogUtil.showOkDialog(context, R.string.Error, errorStr.trim());
				}
				break;
			case REQ_CODE_GET_CLUB_PLAN:
				ClubPricingParser clubPricingParser = new ClubPricingParser();
				if (clubPricingParser.parse(json)) {
					clubPricingModel = clubPricingParser.getClubPricingModel();
					// The per-book price request needs the model's id, so without a model the
					// chain stops here.
					if (browseBook != null) {
						getUpdatedPricing();
					}
				} else {
					String errorStr = "";
					for (String error : clubPricingParser.getErrors()) {
						errorStr += error;
					}
					DialogUtil.showOkDialog(context, R.string.Error, errorStr.trim());
				}
				break;
			case REQ_CODE_GET_UPDATED_PRICING:
				BaseParser priceParser = new BaseParser();
				JSONObject jsonObj = null;
				// The fields use optString, so a missing key leaves that price as an empty string.
				if (priceParser.parse(json)) {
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
						clubPricingModel.membership_status = jsonObj.optString("membership_status");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Called even when parsing failed, so the rows still show whatever prices the
				// model already held.
				fillPricing();
				// A membership status above zero strikes out both list prices and hides both sale
				// rows. This overrides the visibility fillPricing has just set.
				if (ViewUtil.parseInt(clubPricingModel.membership_status) > 0) {
					// The cast works because fillPricing set this text with BufferType.SPANNABLE.
					// Index 6 skips "List: ", so for "List: $14.95" the span covers "$14.95".
					Spannable spannableAbr = (Spannable) buyAbrTv.getText();
					spannableAbr.setSpan(new StrikethroughSpan(), 6, buyAbrTv.getText().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					Spannable spannableUbr = (Spannable) buyUnabrTv.getText();
					spannableUbr.setSpan(new StrikethroughSpan(), 6, buyUnabrTv.getText().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					abrRetailTv.setVisibility(View.GONE);
					unabrRetailTv.setVisibility(View.GONE);
				}
				break;
			case REQ_CODE_BROWSE_DETAIL:
				BrowseBookParser browseBookParser = new BrowseBookParser();
				if (browseBookParser.parse(json)) {
					List<BrowseBookModel> browseBookList = browseBookParser.getBrowseBookList();
					// Only the first book in the list is used; an empty list leaves the page
					// unchanged.
					if (browseBookList.size() > 0) {
						browseBook = browseBookList.get(0);
						// Free status is taken from the fetched model, overriding any freeListType
						// passed in the arguments.
						freeListType = (browseBook != null) && (browseBook.isFree()) ? "public" : "";
						updateBookDetails();
					}
				} else {
					String errorStr = "";
					for (String error : browseBookParser.getErrors()) {
						errorStr += error;
					}
					DialogUtil.showOkDialog(context, R.string.Error, errorStr.trim());
				}
				break;
			}
		}
	}

	/**
	 * A cancelled request changes nothing; the page keeps its current state.
	 */
	@Override
	public void onCancel(boolean canceled) {
	}

	/**
	 * Show pricing accordingly
	 */
	private void fillPricing() {
		// Without a model, every price row keeps its layout text.
		if (browseBook != null) {
			// Lender builds show the rent price on both rows and hide the club and sale rows. The
			// length labels switch to the plain length string.
			if (Config.isLenderApp()) {
				buyAbrTv.setText("Rent: $" + browseBook.rentPrice);
				buyUnabrTv.setText("Rent: $" + browseBook.rentPrice);
				buyClubAbrTv.setVisibility(View.GONE);
				buyClubUnabrTv.setVisibility(View.GONE);
				abrRetailTv.setVisibility(View.GONE);
				unabrRetailTv.setVisibility(View.GONE);
				unabridgedTxtTv.setText(R.string.length);
				abridgedTxtTv.setText(R.string.length);
			} else {
				// SPANNABLE buffers are required here because strikethrough spans are added to
				// these texts afterwards, both below and in onResponse.
				buyAbrTv.setText("List: $" + browseBook.abr_retail, TextView.BufferType.SPANNABLE);
				buyUnabrTv.setText("List: $" + browseBook.ubr_retail, TextView.BufferType.SPANNABLE);
				buyClubAbrTv.setText("Club: $" + browseBook.abrMemprice);
				buyClubUnabrTv.setText("Club: $" + browseBook.ubrMemprice);
				abrRetailTv.setText("Sale: $" + browseBook.abrPrice);
				unabrRetailTv.setText("Sale: $" + browseBook.ubrPrice);

				// The list price is struck out only when it is above the sale price. Example: list
				// "19.99" and sale "12.99" strike "$19.99" and show the sale row. Otherwise the
				// sale row keeps its current visibility.
				if (ViewUtil.parseFloat(browseBook.abr_retail) > ViewUtil.parseFloat(browseBook.abrPrice)) {
					Spannable spannable = (Spannable) buyAbrTv.getText();
					spannable.setSpan(new StrikethroughSpan(), 6, buyAbrTv.getText().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					abrRetailTv.setVisibility(View.VISIBLE);
				}

				if (ViewUtil.parseFloat(browseBook.ubr_retail) > ViewUtil.parseFloat(browseBook.ubrPrice)) {
					Spannable spannable = (Spannable) buyUnabrTv.getText();
					spannable.setSpan(new StrikethroughSpan(), 6, buyUnabrTv.getText().length(),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					unabrRetailTv.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Serves both the wish-list confirmation and wish-list errors, since onResponse passes either
	 * message here. The title is always the add-to-wish-list string.
	 */
	private void showSuccessDialog(String message) {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.ok_cancel_dialog);
		final TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
		final TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);
		final Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		final Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
		titleTv.setText(R.string.add_to_wishlist);
		okBtn.setTag(dialog);
		messageTv.setText(message);
		okBtn.setText(R.string.view_wishlist);
		cancelBtn.setText(R.string.OK);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// The primary button opens the wish list on the account tab; the secondary button only
		// closes the dialog.
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				setCurrentTab(HomeActivity.TAB_INDEX_ACCOUNT);
				showFragment("WishListFragment");
			}
		});
		dialog.show();
	}

	/**
	 * The purchase confirmation. It reads browseBook.title, so it is only used after a claim for
	 * the page's current book.
	 */
	private void showSuccessDialog() {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.ok_dialog);
		final TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
		final TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);
		final Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		titleTv.setText(R.string.purchase_book_successful);
		// The title goes through Html.fromHtml, so any markup in it is rendered rather than shown
		// as text.
		messageTv.setText(Html.fromHtml(browseBook.title + " has been added to your library."));
		okBtn.setTag(dialog);
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches to the library tab and shows the library screen before closing the
				// dialog.
				setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
				showFragment("MyLibraryFragment");
				dialog.dismiss();
			}
		});
		dialog.show();
	}
}
