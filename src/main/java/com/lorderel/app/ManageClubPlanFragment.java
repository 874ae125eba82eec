/*
 * Loads a club-pricing offer from the server and lets the user activate a plan, accept a retention
 * offer or deactivate. onCreateView fires the pricing request. onResponse parses the reply into
 * clubPricingModel and binds the screen in one of two ways: bindMembershipControl when
 * membership_status is 1, bindPaymentControl otherwise. Members walk through a first offer, an
 * optional second offer and a deactivation confirmation, all on the same status text and submit
 * button. Non-members choose a monthly or annual plan and may fill a card form. Every action
 * validates, sends an asynchronous request with this fragment as listener, and ends in a success
 * dialog that opens MyAccountFragment.
 */
package com.lorderel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorderel.app.model.ClubPricingModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.ActivationDeactivationParser;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.ClubPricingParser;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.CountryUtil;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click, spinner-selection and URL listener, so every request here passes
 * this and onResponse dispatches all four request codes.
 */
public class ManageClubPlanFragment extends BaseFragment implements
            View.OnClickListener, AdapterView.OnItemSelectedListener, URLConnector.URLListener {

      public static final String TAG = "ManageClubPlanFragment";

      private TextView clubStatusTv;
      private Button submitBtn;
      /**
       * Taken from the inflated view in onCreateView and used for the spinner adapters and every
       * dialog built here.
       */
      private Context context;
      /**
       * Supplies authToken and cc_rc, the stored card token whose length decides whether card
       * fields are shown, checked and sent.
       */
      private User user;
      /**
       * Stays null until a get-club-plan reply parses successfully; every bind, click and submit
       * path reads it, so none of them may run before that reply arrives.
       */
      private ClubPricingModel clubPricingModel;

      private RadioGroup clubMembershipRG;
      private RadioButton monthPlanRb, annualPlanRb;

      /**
       * The form views are looked up only when bindPaymentControl shows the billing form;
       * otherwise they stay null, and isValidated reads a null zipEt as no form to check.
       */
      private Spinner expMonthSpn, expYearSpn;
      private EditText zipEt;
      private EditText creditCardEt;
      private EditText cardVerificationEt;
      private Spinner countrySpn;

      private LinearLayout manageClubPlanLl;

      /**
       * expYear is written only by the year spinner callback; zip, cvv and creditCard are filled
       * by isValidated just before SubmitForClubPricing sends them.
       */
      String expYear, zip, cvv, creditCard, cc_rc, activateMembership,
                  deactivateMembership, bookId;
      /**
       * Holds "01" until the month spinner reports a selection; onItemSelected then maps the
       * placeholder entry to an empty string.
       */
      String expMonth = "01";
      /**
       * Holds the text shown in the confirm dialog and doubles as the plan choice:
       * SubmitForClubPricing adds plan=a only when it equals annual_confirmation_text.
       */
      String confirmationText = "";
      /**
       * Kept in a field so the dialog's own button listener can dismiss it.
       */
      private Dialog okDialog;
      private TextView noThanksTv;
      /**
       * Starts empty and is overwritten by the message fields of offer and deactivation replies
       * before it is shown in a success dialog.
       */
      String message = "";
      private Button doNotDeactivateBtn;

      /**
       * Takes no arguments; all data the screen needs is fetched when the view is created.
       */
      public static ManageClubPlanFragment newInstance() {
            ManageClubPlanFragment fragment = new ManageClubPlanFragment();
            return fragment;
      }

      @Override

      public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager attaches the returned view
            // itself.
            View v = inflater.inflate(R.layout.fragment_manage_club_plan_enhanced,
                        container, false);

            context = v.getContext();
            user = new User(context);

            manageClubPlanLl = (LinearLayout) v.findViewById(R.id.manage_club_plan_ll);

            // The back arrow in the action bar pops this fragment off the stack.
            getABNActionBar(v).setTitle(R.string.club_pricing, null).setLeft(
                        R.drawable.back_icon, new View.OnClickListener() {

                              @Override
                              public void onClick(View arg0) {
                                    popFragment();
                              }
                        });

            // The request only starts here. Binding happens later in onResponse through getView(),
            // which is available once onCreateView has returned.
            getClubPricingDetails();

            return v;
      }

      /**
       * Builds the GET parameters for the pricing query, adds the device id and auth token, and
       * sends them asynchronously behind a progress dialog. The reply returns to onResponse as
       * REQ_CODE_GET_CLUB_PLAN.
       */
      private void getClubPricingDetails() {

            List<NameValue> nameValuePairs = HTTPRequest.getClubPricingParams();

            // Device ID
            String deviceID = Settings.Secure.getString(getActivity().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

            // The ANDROID_ID secure setting is sent as device_id with every request made by this
            // fragment.
            nameValuePairs.add(new NameValue("device_id",
                        deviceID));

            // A missing token is sent as an empty string so the parameter never carries a null
            // value.
            nameValuePairs.add(new NameValue("auth_token",
                        user.authToken != null ? user.authToken : ""));

            URLConnector connector = new URLConnector(getActivity(),
                        DialogUtil.createProgressDialog(getActivity(), 0));
            connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_CLUB_PLAN,
                        "https://api.service.example/index.php", "get", false,
                        nameValuePairs, this);
      }

      /**
       * Sets up the screen for users who are not members. The status text is always rendered. The
       * plan choice and submit button appear only when membership_status parses to at most 1, and
       * the card form appears only for status 0 with no stored card token.
       */
      private void bindPaymentControl() {

            clubStatusTv = (TextView) getView().findViewById(R.id.club_status_tv);

            // Html.fromHtml renders the server's status markup, so tags in club_status show as
            // formatting.
            clubStatusTv.setText(Html.fromHtml(clubPricingModel.club_status));

            // For example, status "0" shows the plan radio buttons and submit button, while status
            // "2" leaves only the status text on screen.
            if (ViewUtil.parseInt(clubPricingModel.membership_status) <= 1) {

                  submitBtn = (Button) getView().findViewById(R.id.submit_biil_info_et);
                  submitBtn.setText(clubPricingModel.button_text);

                  if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                        confirmationText = clubPricingModel.annual_nothanks_text;
                  } else {
                        confirmationText = clubPricingModel.confirmation_text;
                  }

                  // Submit goes to this fragment's onClick, which asks for confirmation with
                  // confirmationText before anything is sent.
                  submitBtn.setOnClickListener(this);

                  submitBtn.setVisibility(View.VISIBLE);

                  clubMembershipRG = (RadioGroup) getView().findViewById(
                              R.id.club_membership_rg);
                  clubMembershipRG.setVisibility(View.VISIBLE);
                  // Each radio choice changes the button label and confirmationText together. The
                  // two must stay paired, because confirmationText alone decides at submit whether
                  // plan=a is sent.
                  clubMembershipRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                              switch (checkedId) {
                              case R.id.month_plan_rb:
                                    submitBtn.setText(clubPricingModel.button_text);

                                    if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                                          confirmationText = clubPricingModel.annual_nothanks_text;
                                    } else {
                                          confirmationText = clubPricingModel.confirmation_text;
                                    }
                                    break;
                              case R.id.annual_plan_rb:
                                    submitBtn.setText(clubPricingModel.annual_button_text);
                                    confirmationText = clubPricingModel.annual_confirmation_text;
                                    break;
                              }
                        }
                  });
                  monthPlanRb = (RadioButton) getView().findViewById(R.id.month_plan_rb);
                  annualPlanRb = (RadioButton) getView().findViewById(
                              R.id.annual_plan_rb);

                  // Built by concatenation; a club_price_ann of "59.99" gives the label "50% Off
                  // Any 12 Plan $59.99".
                  annualPlanRb.setText("50% Off Any 12 Plan $"
                              + clubPricingModel.club_price_ann);

                  // A club_price of "9.99" gives "Monthly Plan $9.99".
                  String monthPlanStr = "Monthly Plan $"
                              + clubPricingModel.club_price.toString();

                  // The trial label goes on its own line through a <br/> tag only when it is
                  // non-empty. For example, "First month free" yields "Monthly Plan
                  // $9.99<br/>First month free", which Html.fromHtml then renders.
                  monthPlanStr += (clubPricingModel.free_trial_label.length() > 0) ? "<br/>"
                              + clubPricingModel.free_trial_label
                              : "";

                  if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                        monthPlanRb.setText(clubPricingModel.annual_nothanks_text);

                  } else {
                        monthPlanRb.setText(Html.fromHtml(monthPlanStr));
                  }
                  annualPlanRb.setText("50% Off Any 12 Plan $"
                              + clubPricingModel.club_price_ann);

                  // When this test fails, the form stays hidden and its views stay null.
                  // isValidated then skips the card checks, and SubmitForClubPricing sends card
                  // fields only when cc_rc is empty.
                  if (ViewUtil.parseInt(clubPricingModel.membership_status) == 0
                              && user.cc_rc.length() < 1) {
                        // No card on file: show the billing form
                        manageClubPlanLl.setVisibility(View.VISIBLE);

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
                        // onItemSelected treats position 0 of this adapter as no month. Positions
                        // 1 to 12 become "01" to "12", so expMonthArr is expected to start with a
                        // placeholder entry.
                        ArrayAdapter<String> expMonthAdp = new ArrayAdapter<String>(
                                    this.context, android.R.layout.simple_spinner_item,
                                    Constants.expMonthArr);
                        expMonthAdp
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        expMonthSpn.setAdapter(expMonthAdp);
                        expMonthSpn.setOnItemSelectedListener(this);

                        // Position 0 of the year list likewise means no year; any other position
                        // sends the item's own text as exp_year.
                        ArrayAdapter<String> expYearAdp = new ArrayAdapter<String>(
                                    this.context, android.R.layout.simple_spinner_item,
                                    Constants
                                                .getExpiryYears(15));
                        expYearAdp
                                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        expYearSpn.setAdapter(expYearAdp);
                        expYearSpn.setOnItemSelectedListener(this);

                        // The zip field is prefilled from the server, so validation passes for zip
                        // when the server already knows it.
                        zipEt.setText(clubPricingModel.zip);
                  }
            }
      }

      /**
       * Sets up the screen for members (membership_status 1). The submit button appears only when
       * button_text is non-empty. Its listener either starts the retention offers or, once a
       * deactivation date exists, sends the 50%-off activation directly.
       */
      private void bindMembershipControl() {
            clubStatusTv = (TextView) getView().findViewById(R.id.club_status_tv);
            noThanksTv = (TextView) getView().findViewById(R.id.no_thanks_tv);
            doNotDeactivateBtn = (Button) getView().findViewById(
                        R.id.do_not_deactivate_btn);
            clubStatusTv.setText(Html.fromHtml(clubPricingModel.club_status));

            if (clubPricingModel.button_text.length() > 0) {
                  submitBtn = (Button) getView().findViewById(R.id.submit_biil_info_et);
                  submitBtn.setText(clubPricingModel.button_text);
                  submitBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                              // An empty deactivateDate starts the offer sequence. Any non-empty
                              // value skips the offers and calls Activate50OffClubPlan without a
                              // confirm dialog.
                              if (clubPricingModel.deactivateDate.length() < 1) {
                                    launchFirstOfferControls();
                              } else {
                                    Activate50OffClubPlan();
                              }
                        }
                  });
                  submitBtn.setVisibility(View.VISIBLE);
            }
      }

      /**
       * The first retention screen. setOnClickListener replaces the earlier submit listener, so
       * from here on submit opens the 50%-off confirm dialog, and the no-thanks text moves to the
       * next stage.
       */
      private void launchFirstOfferControls() {
            clubStatusTv.setText(Html.fromHtml(clubPricingModel.firstOfferText));
            noThanksTv.setText(Html.fromHtml(clubPricingModel.firstOfferNoThanksText));
            noThanksTv.setVisibility(View.VISIBLE);
            submitBtn.setText(clubPricingModel.firstOfferButtonText);
            submitBtn.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {

                        show50Off12ClubPlanConfirmDialog();
                  }
            });

            noThanksTv.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {

                        // When the server sends no second offer text, declining the first offer
                        // goes straight to the deactivation confirmation.
                        if (clubPricingModel.secondOfferText.length() > 0) {
                              launchSecondOfferControls();
                        } else {
                              showDeactivationConfirmation();
                        }

                  }

            });
            submitBtn.setVisibility(View.VISIBLE);
      }

      /**
       * The second retention screen. Submit activates the free month at once with no confirm
       * dialog, and no-thanks leads to the deactivation confirmation.
       */
      private void launchSecondOfferControls() {
            clubStatusTv.setText(Html.fromHtml(clubPricingModel.secondOfferText));
            noThanksTv
                        .setText(Html.fromHtml(clubPricingModel.secondOfferNoThanksText));
            noThanksTv.setVisibility(View.VISIBLE);
            submitBtn.setText(clubPricingModel.secondOfferButtonText);
            submitBtn.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {

                        ActivateFreeMonthPlan();
                  }
            });

            noThanksTv.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                        showDeactivationConfirmation();

                  }
            });
            submitBtn.setVisibility(View.VISIBLE);
      }

      /**
       * renderOkDialog returns the dialog so it can be stored in okDialog. The Activate button's
       * listener needs that field to close the dialog.
       */
      private void show50Off12ClubPlanConfirmDialog() {
            okDialog = DialogUtil.renderOkDialog(this.context,
                        clubPricingModel.firstOfferTitle,
                        clubPricingModel.firstOfferConfirmationText, "Activate",
                        new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                    // The request is started before the dialog closes. Its result
                                    // comes back to onResponse as
                                    // REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN.
                                    Activate50OffClubPlan();
                                    okDialog.dismiss();
                              }
                        });

            okDialog.show();
      }

      /**
       * The last member screen, which reuses the same status text and submit button.
       */
      private void showDeactivationConfirmation() {
            // The renewal day is appended as plain text; an mm_renew_day of "15" ends the message
            // with "...your next billing day, the 15."
            String deactivateText = clubPricingModel.deactivateText
                        + "<br/><br/>Your club  pricing will remain active until your next billing day, the "
                        + clubPricingModel.mm_renew_day + ".";
            clubStatusTv.setText(Html.fromHtml(deactivateText));
            submitBtn.setText("Yes, Deactivate");
            doNotDeactivateBtn.setText("No, Do Not Deactivate");
            doNotDeactivateBtn.setVisibility(View.VISIBLE);
            // The no-thanks link is hidden because no later offer stage remains.
            noThanksTv.setVisibility(View.GONE);
            doNotDeactivateBtn.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {

                        // Declining leaves the flow without sending anything and opens
                        // MyAccountFragment.
                        showFragment("MyAccountFragment");
                  }
            });
            submitBtn.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                        // Because membership_status is 1 on this path, SubmitForClubPricing sends
                        // the deactivate parameters.
                        SubmitForClubPricing();
                  }
            });

            submitBtn.setVisibility(View.VISIBLE);

      }

      /**
       * Returns 16 year strings starting at the current year: a current year of Y gives Y through
       * Y+15, since the loop runs for i from 0 to 15 inclusive.
       */
      private ArrayList<String> getExpiresdyears() {
            int year = Calendar.getInstance().get(Calendar.YEAR);
            ArrayList<String> arr = new ArrayList<String>();
            for (int i = 0; i <= 15; i++) {
                  // Post-increment stores the current value in currentYr before year moves on to
                  // the next year.
                  int currentYr = year++;
                  arr.add(String.valueOf(currentYr));
            }
            return arr;
      }

      /**
       * Only the submit button wired in bindPaymentControl reaches this method. It shows
       * confirmationText in a system alert, and the positive button submits and closes the dialog.
       */
      @Override
      public void onClick(View v) {

            switch (v.getId()) {
            case R.id.submit_biil_info_et:

                  AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                              getActivity());
                  alertDialogBuilder.setTitle(R.string.activate_club_pricing);
                  alertDialogBuilder.setMessage(confirmationText);
                  String alertBtnText;
                  // The dialog title and positive label follow membership_status, so they match
                  // the deactivate or activate parameters SubmitForClubPricing will choose.
                  if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                        alertDialogBuilder.setTitle(R.string.deactivate_club_pricing);
                        alertBtnText = "Yes, Deactivate";
                  } else {
                        alertDialogBuilder.setTitle(R.string.activate_club_pricing);
                        alertBtnText = "Yes, Activate";
                  }

                  alertDialogBuilder.setPositiveButton(alertBtnText,
                              new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                int whichButton) {

                                          SubmitForClubPricing();
                                          dialog.cancel();

                                    }
                              });
                  alertDialogBuilder.setNegativeButton(R.string.cancel,
                              new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                          dialog.cancel();
                                    }
                              });
                  AlertDialog alertDialog = alertDialogBuilder.create();
                  alertDialog.show();
                  break;
            }
      }

      /**
       * Returns false whenever the fragment is not visible, so nothing is sent from a hidden
       * screen. Each failing field gets its error marker and checking continues, so the user sees
       * every problem at once. As a side effect, it copies zip, card number and cvv into the
       * fields that SubmitForClubPricing sends, so it must run before those fields are read.
       */
      @SuppressWarnings("deprecation")
      private boolean isValidated() {
            boolean valid = true;

            if (!isVisible()) {
                  valid = false;
            } else {
                  // A stored card token longer than one character skips all form checks, and so
                  // does a form that was never bound (members, who get no billing form).
                  if (user.cc_rc.length() > 1 || zipEt == null) {
                        valid = true;
                  } else {

                        // zipEt is known to be non-null here, but the other two fields are still
                        // guarded individually.
                        zip = (zipEt != null) ? zipEt.getText().toString().trim() : "";
                        creditCard = (creditCardEt != null) ? creditCardEt.getText()
                                    .toString().trim() : "";
                        cvv = (cardVerificationEt != null) ? cardVerificationEt.getText()
                                    .toString().trim() : "";

                        if (zip.length() < 1) {
                              valid = false;
                              zipEt.setError("Invalid");
                        } else {
                              zipEt.setError(null);
                        }
                        if (creditCard.length() < 1) {
                              valid = false;
                              creditCardEt.setError("Invalid");
                        } else {
                              creditCardEt.setError(null);
                        }
                        // expMonth and expYear come from the spinner callbacks, not from the
                        // views. TextUtils.isEmpty also accepts null, which is what expYear holds
                        // if the year spinner never reported a selection.
                        if (TextUtils.isEmpty(expMonth)) {
                              valid = false;
                              ((TextView) expMonthSpn.getSelectedView())
                                          .setError("Invalid");
                        }
                        if (TextUtils.isEmpty(expYear)) {
                              valid = false;
                              ((TextView) expYearSpn.getSelectedView()).setError("Invalid");
                        }
                        if (cvv.length() < 1) {
                              valid = false;
                              cardVerificationEt.setError("Invalid");
                        } else {
                              cardVerificationEt.setError(null);
                        }
                  }
            }
            return valid;
      }

      /**
       * Chooses deactivate parameters for members and activate parameters otherwise, then moves
       * them into the URL query string. The body carries the card token, device id, auth token,
       * the annual plan flag when it applies, and the card details when no card is stored. The
       * reply returns as REQ_CODE_ACTIVATE_CLUB_PLAN.
       */
      private void SubmitForClubPricing() {

            if (isValidated()) {
                  List<NameValue> nameValuePairs;
                  if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                        nameValuePairs = HTTPRequest.deactivateClubPricingParams();
                  } else {
                        nameValuePairs = HTTPRequest.activateClubPricingParams();
                  }
                  // Device ID
                  String deviceID = Settings.Secure.getString(getActivity().getContentResolver(),
                              Settings.Secure.ANDROID_ID);
                  // The action parameters travel in the URL, while the user's data goes in the
                  // POST body built below.
                  String url_param = URLConnector.toGetURLString(nameValuePairs);
                  String url = "https://api.service.example/index.php" + "?" + url_param;
                  List<NameValue> nameValuePairsPost = new ArrayList<NameValue>();

                  nameValuePairsPost.add(new NameValue("cc_rc",
                              user.cc_rc));
                  nameValuePairsPost.add(new NameValue("device_id",
                              deviceID));
                  nameValuePairsPost.add(new NameValue("auth_token",
                              user.authToken));

                  // Choosing the annual radio button sets confirmationText to
                  // annual_confirmation_text, so the strings compare equal and plan "a" is sent;
                  // the monthly choice adds no plan field.
                  if (confirmationText
                              .equalsIgnoreCase(clubPricingModel.annual_confirmation_text)) {
                        nameValuePairsPost
                                    .add(new NameValue("plan", "a"));
                  }

                  // These values are the ones isValidated copied from the form a moment earlier;
                  // expMonth and expYear come from the spinners.
                  if (user.cc_rc.length() < 1) {
                        nameValuePairsPost.add(new NameValue("zip",
                                    zip));
                        // The country is read from the spinner at send time through CountryUtil
                        // rather than being stored in a field.
                        nameValuePairsPost.add(new NameValue("country", CountryUtil
                                    .getSelection(countrySpn)));
                        nameValuePairsPost.add(new NameValue(
                                    "exp_month", expMonth));
                        nameValuePairsPost.add(new NameValue(
                                    "exp_year", expYear));
                        nameValuePairsPost.add(new NameValue(
                                    "card_number", creditCard));
                        nameValuePairsPost.add(new NameValue("cvv",
                                    cvv));
                  }

                  URLConnector connector = new URLConnector(getActivity(),
                              DialogUtil.createProgressDialog(getActivity(), 0));
                  connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_ACTIVATE_CLUB_PLAN, url,
                              "post", false, nameValuePairsPost, this);
            }
      }

      /**
       * Sends the 50%-off activation for members, with the same query-string and body layout as
       * SubmitForClubPricing. It always includes plan a and never includes card fields. The reply
       * returns as REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN.
       */
      private void Activate50OffClubPlan() {

            if (isValidated()) {
                  List<NameValue> nameValuePairs;

                  nameValuePairs = HTTPRequest.activate50OffClubPricingParams();

                  String device_id = Settings.Secure.getString(getActivity().getContentResolver(),
                              Settings.Secure.ANDROID_ID);
                  String url_param = URLConnector.toGetURLString(nameValuePairs);
                  String url = "https://api.service.example/index.php" + "?" + url_param;

                  List<NameValue> nameValuePairsPost = new ArrayList<NameValue>();
                  nameValuePairsPost.add(new NameValue("cc_rc",
                              user.cc_rc));
                  nameValuePairsPost.add(new NameValue("device_id",
                              device_id));
                  nameValuePairsPost.add(new NameValue("auth_token",
                              user.authToken));
                  nameValuePairsPost.add(new NameValue("plan", "a")); // 50% off 12

                  URLConnector connector = new URLConnector(getActivity(),
                              DialogUtil.createProgressDialog(getActivity(), 0));
                  connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN,
                              url, "post", false, nameValuePairsPost,
                              this);
            }
      }

      /**
       * Sends the free-month activation from the second offer screen. The body carries only the
       * card token, device id and auth token, with no plan field. The reply returns as
       * REQ_CODE_ACTIVATE_FREE_MONTH_PLAN.
       */
      private void ActivateFreeMonthPlan() {
            if (isValidated()) {
                  List<NameValue> nameValuePairs;

                  nameValuePairs = HTTPRequest.activateFreeMonthParams();

                  String device_id = Settings.Secure.getString(getActivity().getContentResolver(),
                              Settings.Secure.ANDROID_ID);
                  String url_param = URLConnector.toGetURLString(nameValuePairs);
                  String url = "https://api.service.example/index.php" + "?" + url_param;

                  List<NameValue> nameValuePairsPost = new ArrayList<NameValue>();
                  nameValuePairsPost.add(new NameValue("cc_rc",
                              user.cc_rc));
                  nameValuePairsPost.add(new NameValue("device_id",
                              device_id));
                  nameValuePairsPost.add(new NameValue("auth_token",
                              user.authToken));

                  URLConnector connector = new URLConnector(getActivity(),
                              DialogUtil.createProgressDialog(getActivity(), 0));
                  connector.executeAsync(
                              HTTPRequest.RequestCode.REQ_CODE_ACTIVATE_FREE_MONTH_PLAN, url,
                              "post", false, nameValuePairsPost, this);
            }
      }

      /**
       * Serves both expiry spinners. In each, the first entry means nothing is chosen, so the
       * position is shifted down by one before mapping.
       */
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position,
                  long id) {
            switch (parent.getId()) {
            case R.id.exp_month_biil_info_spn:
                  // For example, position 3 gives sel_pos 2 and expMonth "03", while position 0
                  // gives -1 and an empty month that isValidated rejects.
                  int sel_pos = parent.getSelectedItemPosition() - 1;
                  switch (sel_pos) {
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
                  // Reuses sel_pos declared in the month case, which is legal because both cases
                  // share the switch block's scope.
                  sel_pos = parent.getSelectedItemPosition() - 1;
                  if (sel_pos != -1) {
                        // The year is sent as the adapter item's own text, not derived from the
                        // position.
                        expYear = parent.getSelectedItem().toString();
                  } else {
                        expYear = "";
                  }
                  break;
            }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }

      /**
       * Replies that arrive after the fragment is detached are dropped, because each handler needs
       * getView, getResources or an attached context.
       */
      @Override
      public void onResponse(HTTPRequest.RequestCode reqCode, String resp) {

            if (isAdded()) {

                  switch (reqCode) {
                  // On success, the parsed model is stored first, because both bind methods and
                  // every later click read it. On failure, the error strings are joined with no
                  // separator, trimmed and shown in an error dialog.
                  case REQ_CODE_GET_CLUB_PLAN:
                        ClubPricingParser clubPricingParser = new ClubPricingParser();
                        if (clubPricingParser.parse(resp)) {
                              clubPricingModel = clubPricingParser.getClubPricingModel();
                              if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                                    bindMembershipControl();
                              } else {
                                    bindPaymentControl();
                              }
                        } else {
                              String errorStr = "";
                              for (String error : clubPricingParser.getErrors()) {
                                    errorStr += error;
                              }
                              DialogUtil.showOkDialog(context, R.string.Error,
                                          errorStr.trim());
                        }
                        break;

                  // Both retention offers share this handling. The reply's "message" field is
                  // shown as HTML in the club-pricing success dialog.
                  case REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN:
                  case REQ_CODE_ACTIVATE_FREE_MONTH_PLAN:
                        BaseParser activate50OffCLubParser = new BaseParser();
                        if (activate50OffCLubParser.parse(resp)) {
                              JSONObject jObj;
                              try {
                                    jObj = new JSONObject(activate50OffCLubParser.getResponse());
                                    message = jObj.optString("message");
                              } catch (JSONException e) {
                                    e.printStackTrace();
                              }
                              showSuccessDialog(message);

                        } else {
                              String errorStr = "";
                              for (String error : activate50OffCLubParser.getErrors()) {
                                    errorStr += error;
                              }
                              DialogUtil.showOkDialog(context, R.string.Error,
                                          errorStr.trim());
                        }
                        break;

                  // A successful deactivation shows the server's deactivation_message. A
                  // successful activation shows the fixed success dialog. On failure, the purchase
                  // error string and a newline are placed before the server's errors.
                  case REQ_CODE_ACTIVATE_CLUB_PLAN:
                        ActivationDeactivationParser parser = new ActivationDeactivationParser();
                        if (parser.parse(resp)) {

                              if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                                    // As for the offers, a reply that is not a JSON object
                                    // keeps the earlier message.
                                    JSONObject jObj = null;
                                    try {
                                          jObj = new JSONObject(parser.getResponse());
                                          message = jObj.optString("deactivation_message");
                                    } catch (JSONException e) {
                                          e.printStackTrace();
                                    }
                                    showSuccessDialog(message);
                              } else {
                                    showSuccessDialog();
                              }
                        } else {
                              String errorStr = getResources().getString(
                                          R.string.purchase_book_error)
                                          + "\n";
                              for (String error : parser.getErrors()) {
                                    errorStr += error;
                              }
                              DialogUtil.showOkDialog(context, R.string.Error,
                                          errorStr.trim());
                        }

                        break;
                  default:
                        break;
                  }
            }
      }

      @Override
      public void onCancel(boolean cancelled) {

      }

      /**
       * Builds a dialog from the ok_dialog layout with no title and a transparent window
       * background, so only the layout's own drawing shows. The message depends on
       * membership_status, and OK opens MyAccountFragment before closing the dialog.
       */
      private void showSuccessDialog() {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.ok_dialog);

            TextView headerTv = ((TextView) dialog.findViewById(R.id.title_tv));
            headerTv.setText(R.string.purchase_book_successful);

            TextView messageTv = ((TextView) dialog.findViewById(R.id.message_tv));
            if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                  messageTv.setText(Html.fromHtml("Deactivation done successfully."));
            } else {
                  messageTv
                              .setText(Html.fromHtml("Congratulations! Activation done successfully."));
            }

            Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
            okBtn.setTag(dialog);
            okBtn.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {

                        showFragment("MyAccountFragment");
                        dialog.dismiss();
                  }
            });
            dialog.show();
      }

      /**
       * Same layout and OK behaviour as the no-argument version, but with the club-pricing title
       * and the server's message rendered through Html.fromHtml, so markup in the reply shows as
       * formatting.
       */
      private void showSuccessDialog(String message) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.ok_dialog);

            TextView headerTv = ((TextView) dialog.findViewById(R.id.title_tv));
            headerTv.setText(R.string.club_pricing);

            TextView messageTv = ((TextView) dialog.findViewById(R.id.message_tv));
            messageTv.setText(Html.fromHtml(message));

            Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
            okBtn.setTag(dialog);
            okBtn.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        showFragment("MyAccountFragment");
                        dialog.dismiss();
                  }
            });

            dialog.show();
      }
}
