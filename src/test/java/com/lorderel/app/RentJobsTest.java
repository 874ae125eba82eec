/*
 * Drives the rental and billing screens end to end through HomeActivity, with the backend reached
 * through Host.call to set up accounts, cards, paid and member flags and to check what the server
 * recorded. Each test signs in or creates an account, seeds server state, and only then calls
 * Host.start, so the activity reads that state when it loads. Screens are reached as a user would
 * reach them: through the Browse rows, the My Account tab, or showFragment. The private helpers
 * wrap Host with waits, so assertions always read the fragment and dialog that are actually
 * showing.
 */
package com.lorderel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorderel.app.adapter.BrowseColumnAdapter;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/**
 * Renting from a book's description (free, and paid through the billing screen), the wishlist,
 * billing info and history, and the club plan. The billing stand-in declines every charge until a
 * test sets the account paid.
 */
@RunWith(RobolectricTestRunner.class)
public class RentJobsTest {

    /**
     * The full two-line text is what the book purchase and club activation paths show when a
     * charge fails; the half-price offer path shows only its second line.
     */
    private static final String DECLINED =
            "Your purchase could not be completed.\nYour card was declined. No charge was made.";

    /**
     * Set by every test from Host.start; helpers use it for string resources and the account tab.
     */
    private HomeActivity home;

    @Test
    public void freeBookSignedOutAsksForSignInThenRentsIntoMyLibrary() {
        // The account exists but nobody is signed in, so the buy button leads to sign-in first.
        String email = Host.newAccount();
        home = Host.start();
        openBook("Pride and Prejudice");
        click(R.id.browse_desc_buy_unabr_btn);

        Host.waitFor(() -> shown() instanceof SignInFragment);
        ((EditText) find(R.id.email_signin_et)).setText(email);
        ((EditText) find(R.id.password_et)).setText("password1");
        // No second tap on buy follows: signing in must carry the rental through on its own, or
        // the success dialog never appears.
        click(R.id.signin_btn);

        Dialog done = waitForDialog(R.string.purchase_book_successful);
        assertEquals("Pride and Prejudice has been added to your library.", text(done, R.id.message_tv));
        done.findViewById(R.id.ok_btn).performClick();
        // getChildCount counts laid-out rows, so waiting on it makes getChildAt(0) below non-null.
        Host.waitFor(() -> shown() instanceof MyLibraryFragment
                && ((ListView) find(R.id.my_library_lv)).getChildCount() == 1);
        assertEquals("Pride and Prejudice",
                text(((ListView) find(R.id.my_library_lv)).getChildAt(0), R.id.title_mylib_tv));
    }

    @Test
    public void paidBookThroughTheCardFormIsDeclinedUntilTheAccountIsPaid() {
        String email = Host.signedIn().email;
        home = Host.start();
        openBook("The Lantern Room Affair");
        click(R.id.browse_desc_buy_unabr_btn);
        // The price label fills in after the screen appears, so the wait includes a non-empty
        // price before it is compared.
        Host.waitFor(() -> shown() instanceof BillingInfoFragment
                && find(R.id.payment_detail_ll).getVisibility() == View.VISIBLE
                && text(R.id.price_billinfo_tv).length() > 0);
        assertEquals("Rent: $3.99", text(R.id.price_billinfo_tv));

        fillCardForm("4111111111111111");
        click(R.id.submit_biil_info_et);
        assertEquals(DECLINED, waitForAlert(R.string.Error));

        // The form keeps its values after the decline, so the same submit is simply tapped again
        // once the account is marked paid.
        Host.call("standin_set_paid", "email", email, "paid", "1");
        click(R.id.submit_biil_info_et);
        Dialog done = waitForDialog(R.string.purchase_book_successful);
        assertEquals("The Lantern Room Affair has been added to your library.", text(done, R.id.message_tv));
        done.findViewById(R.id.ok_btn).performClick();
        Host.waitFor(() -> shown() instanceof MyLibraryFragment
                && ((ListView) find(R.id.my_library_lv)).getCount() == 1);
    }

    @Test
    public void wishlistAddViewBuyAndRemove() {
        Host.signedIn();
        home = Host.start();
        openBook("Orbit of Quiet Stars");
        click(R.id.browse_desc_add_wishlist_btn);
        Dialog added = waitForDialog(R.string.add_to_wishlist);
        assertEquals("Orbit of Quiet Stars has been added to your Wish List", text(added, R.id.message_tv));
        assertEquals(home.getString(R.string.view_wishlist), text(added, R.id.ok_btn));
        added.findViewById(R.id.ok_btn).performClick();

        // The wishlist's buy button must return to the same book's description, checked by its
        // title.
        final ListView list = waitForWishlist(1);
        assertEquals("Orbit of Quiet Stars", text(list.getChildAt(0), R.id.wishlist_title_tv));
        list.getChildAt(0).findViewById(R.id.wishlist_buy_btn).performClick();
        Host.waitFor(() -> shown() instanceof BrowseBookDescFragment
                && "Orbit of Quiet Stars".equals(text(R.id.browse_desc_title_tv)));

        openFromMyAccount(R.id.wishlist_tv);
        // The adapter gives each row's remove button its position as id: it is found by its label.
        ArrayList<View> remove = new ArrayList<View>();
        // A fresh wait is needed because the earlier list belonged to a wishlist screen that has
        // since been replaced.
        waitForWishlist(1).getChildAt(0).findViewsWithText(remove, home.getString(R.string.remove),
                View.FIND_VIEWS_WITH_TEXT);
        remove.get(0).performClick();
        waitForWishlist(0);
        assertEquals(View.VISIBLE, find(R.id.empty_list_tv).getVisibility());
    }

    @Test
    public void cardFormChecksShowTheirErrorsAndSendNothing() {
        Host.signedIn();
        home = Host.start();
        openBook("The Salt Engine");
        click(R.id.browse_desc_buy_unabr_btn);
        Host.waitFor(() -> shown() instanceof BillingInfoFragment
                && find(R.id.payment_detail_ll).getVisibility() == View.VISIBLE);

        // An untouched form must flag all five fields at once, the two expiry spinners included.
        click(R.id.submit_biil_info_et);
        assertEquals("Invalid", ((EditText) find(R.id.zip_biil_info_et)).getError());
        assertEquals("Invalid", ((EditText) find(R.id.credit_card_biil_info_et)).getError());
        assertEquals("Invalid", ((EditText) find(R.id.card_verification_biil_info_et)).getError());
        assertEquals("Invalid", spinnerError(R.id.exp_month_biil_info_spn));
        assertEquals("Invalid", spinnerError(R.id.exp_year_biil_info_spn));

        // Position 0 of the month spinner is rejected while position 3 from fillCardForm passes,
        // so only the month error should remain.
        fillCardForm("4111111111111111");
        ((Spinner) find(R.id.exp_month_biil_info_spn)).setSelection(0);
        Host.pass(100);
        click(R.id.submit_biil_info_et);
        assertEquals(null, ((EditText) find(R.id.zip_biil_info_et)).getError());
        assertEquals("Invalid", spinnerError(R.id.exp_month_biil_info_spn));
        // The pause gives any request time to answer; with no alert and the same screen still
        // shown, nothing was sent.
        Host.pass(500);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(shown() instanceof BillingInfoFragment);
    }

    @Test
    public void storedCardSkipsTheFormAndIsStillDeclinedUnpaid() throws Exception {
        User user = Host.signedIn();
        // Storing the card on the server before start is what makes the screen hide the card form.
        storeCard(user, "10001", "US");
        home = Host.start();
        openBook("Letters to Larkspur Lane");
        click(R.id.browse_desc_buy_unabr_btn);
        // The User built from home reporting a non-empty cc_rc marks that the stored card has been
        // loaded, so the hidden form can then be checked.
        Host.waitFor(() -> shown() instanceof BillingInfoFragment
                && new User(home).cc_rc.length() > 0);
        assertEquals(View.GONE, find(R.id.payment_detail_ll).getVisibility());

        click(R.id.submit_biil_info_et);
        assertEquals(DECLINED, waitForAlert(R.string.Error));
        // A declined charge must leave no rental on the account.
        assertEquals(0, Host.call("mybooks", "auth_token", user.authToken)
                .getJSONObject("response").getJSONArray("rentalsList").length());
    }

    @Test
    public void editBillingInfoLoadsZipAndCountryAndSavesTheCard() throws Exception {
        User user = Host.signedIn();
        // The country spinner is expected to open at position 2 for "CA".
        storeCard(user, "K1A 0B1", "CA");
        home = Host.start();
        openFromMyAccount(R.id.edit_billing_info_tv);
        Host.waitFor(() -> shown() instanceof EditBillingInfoFragment
                && text(R.id.zip_biil_info_et).equals("K1A 0B1"));
        Spinner country = (Spinner) find(R.id.country_spn);
        assertEquals(2, country.getSelectedItemPosition());

        // Position 4 is saved as "UK"; the zip becomes "10001" because fillCardForm overwrites the
        // loaded one.
        country.setSelection(4);
        fillCardForm("5555555555554444");
        click(R.id.edit_biil_info_btn);
        assertEquals(home.getString(R.string.edit_billing_info_success), waitForAlert(R.string.edit_billing_info));
        Host.waitFor(() -> shown() instanceof MyAccountFragment);
        JSONObject saved = Host.call("account_details", "auth_token", user.authToken).getJSONObject("response");
        assertEquals("UK", saved.getString("country"));
        assertEquals("10001", saved.getString("zip"));
        // cc_lfn is expected to be the last four digits of the card number typed,
        // 5555555555554444.
        assertEquals("4444", saved.getString("cc_lfn"));
    }

    @Test
    public void editBillingInfoChecksTheFormAndShowsTheServiceRefusal() {
        Host.signedIn();
        home = Host.start();
        openFromMyAccount(R.id.edit_billing_info_tv);
        Host.waitFor(() -> shown() instanceof EditBillingInfoFragment);
        Host.pass(300);
        click(R.id.edit_biil_info_btn);
        assertEquals("Invalid", ((EditText) find(R.id.zip_biil_info_et)).getError());
        assertEquals("Invalid", ((EditText) find(R.id.credit_card_biil_info_et)).getError());
        assertEquals("Invalid", ((EditText) find(R.id.card_verification_biil_info_et)).getError());
        assertEquals("Invalid", spinnerError(R.id.exp_month_biil_info_spn));
        assertEquals("Invalid", spinnerError(R.id.exp_year_biil_info_spn));

        // The form is valid locally here (three digits are not required of the cvv by the local
        // check), so the alert text listing both problems comes back from the service.
        fillCardForm("4111111111111112");
        ((EditText) find(R.id.card_verification_biil_info_et)).setText("12");
        click(R.id.edit_biil_info_btn);
        assertEquals("The card number is not valid. \nThe security code is not valid.",
                waitForAlert(R.string.Error));
        assertTrue(shown() instanceof EditBillingInfoFragment);
    }

    @Test
    public void billingHistoryListsTheAccountsTransactions() throws Exception {
        User user = Host.signedIn();
        storeCard(user, "10001", "US");
        // The rentals are made directly on the server after marking the account paid, so the
        // screen only has to read existing transactions.
        Host.call("standin_set_paid", "email", user.email, "paid", "1");
        Host.call("new_rental", "auth_token", user.authToken, "book_id", "10027");
        Host.call("new_rental", "auth_token", user.authToken, "book_id", "10004");
        home = Host.start();
        openFromMyAccount(R.id.billing_history_tv);
        Host.waitFor(() -> shown() instanceof BillingHistoryFragment
                && ((ListView) find(R.id.billing_history_lv)).getChildCount() == 2);
        ListView list = (ListView) find(R.id.billing_history_lv);
        assertEquals("Orbit of Quiet Stars", text(list.getChildAt(0), R.id.billing_title_tv));
        assertEquals("$4.99", text(list.getChildAt(0), R.id.billing_amount_tv));
        assertEquals("The Hound of the Baskervilles", text(list.getChildAt(1), R.id.billing_title_tv));
        // A rental can be recorded at $0.00 and still be listed.
        assertEquals("$0.00", text(list.getChildAt(1), R.id.billing_amount_tv));
    }

    @Test
    public void clubPlanShowsPricingAndActivationIsDeclinedUnpaid() throws Exception {
        User user = Host.signedIn();
        home = Host.start();
        home.showFragment("ManageClubPlanFragment");
        Host.waitFor(() -> shown() instanceof ManageClubPlanFragment
                && find(R.id.manage_club_plan_ll).getVisibility() == View.VISIBLE);
        assertTrue(text(R.id.club_status_tv).startsWith("Join the Audiobook Club"));
        assertEquals("Monthly Plan $14.95", text(R.id.month_plan_rb));
        assertEquals("50% Off Any 12 Plan $89.70", text(R.id.annual_plan_rb));

        fillCardForm("4111111111111111");
        click(R.id.submit_biil_info_et);
        // Activation first asks for confirmation with the monthly price; nothing is charged until
        // the positive button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your card will be charged $14.95 now and on the same day each month.",
                shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(DECLINED, waitForAlert(R.string.Error));
        // After the decline the server still reports membership_status "0".
        assertEquals("0", Host.call("manage_club_membership", "action", "get_pricing", "auth_token",
                user.authToken).getJSONObject("response").getString("membership_status"));
    }

    @Test
    public void memberDeclinesBothOffersAndDeactivates() throws Exception {
        clubMember();
        // For a member the submit button reads "Deactivate Membership"; the first tap shows the
        // half-price offer, and each no_thanks tap moves on: free month, then the farewell text,
        // where submit deactivates.
        click(R.id.submit_biil_info_et);
        click(R.id.no_thanks_tv);
        assertEquals("Stay one more month on us: your next month is free.", text(R.id.club_status_tv));
        click(R.id.no_thanks_tv);
        assertTrue(text(R.id.club_status_tv).startsWith("We are sorry to see you go."));
        click(R.id.submit_biil_info_et);
        assertTrue(text(waitForDialog(R.string.club_pricing), R.id.message_tv)
                .startsWith("Your club pricing stays active until "));
    }

    @Test
    public void memberTakesTheFreeMonth() throws Exception {
        clubMember();
        click(R.id.submit_biil_info_et);
        click(R.id.no_thanks_tv);
        // Submitting while the free-month offer is shown accepts it, instead of going on to
        // deactivate.
        click(R.id.submit_biil_info_et);
        assertTrue(text(waitForDialog(R.string.club_pricing), R.id.message_tv)
                .startsWith("Your next month is free."));
    }

    @Test
    public void memberFiftyPercentOffIsDeclinedUntilTheAccountIsPaid() throws Exception {
        String email = clubMember();
        click(R.id.submit_biil_info_et);
        assertEquals("Stay in the club for 12 months at $89.70, half the monthly price.",
                text(R.id.club_status_tv));
        click(R.id.submit_biil_info_et);
        // Accepting the half-price offer adds a confirmation dialog; its OK button is what
        // triggers the charge.
        Dialog offer = waitForDialog("Stay for half price");
        offer.findViewById(R.id.ok_btn).performClick();
        assertEquals("Your card was declined. No charge was made.", waitForAlert(R.string.Error));

        Host.call("standin_set_paid", "email", email, "paid", "1");
        // After the declined alert the offer is still on screen, so the same two steps repeat once
        // the account is paid.
        click(R.id.submit_biil_info_et);
        waitForDialog("Stay for half price").findViewById(R.id.ok_btn).performClick();
        assertTrue(text(waitForDialog(R.string.club_pricing), R.id.message_tv)
                .startsWith("You now have 12 months of club pricing at 50% off. You paid $89.70."));
    }

    @Test
    public void memberWithoutAStoredCardDeactivates() throws Exception {
        // Without a stored card the same decline-and-deactivate path must still end in the
        // deactivation dialog.
        clubMember(false);
        click(R.id.submit_biil_info_et);
        click(R.id.no_thanks_tv);
        click(R.id.no_thanks_tv);
        click(R.id.submit_biil_info_et);
        assertTrue(text(waitForDialog(R.string.club_pricing), R.id.message_tv)
                .startsWith("Your club pricing stays active until "));
    }

    // ---------------------------------------------------------------------------------------

    /** Opens a book as a user does: its section on the Browse tab, then the book in the row. */
    private void openBook(String title) {
        // Browse is two-level: the outer list holds sections, each with an inner row of books, and
        // both are searched by their adapter data before any view exists.
        final RecyclerView sections = (RecyclerView) find(R.id.browse_rv);
        Host.waitFor(() -> sections.getAdapter() != null && sections.getAdapter().getItemCount() > 0);
        BrowseColumnAdapter columns = (BrowseColumnAdapter) sections.getAdapter();
        for (int i = 0; i < columns.getItemCount(); i++) {
            BrowseMain section = (BrowseMain) columns.getItem(i);
            for (int j = 0; j < section.booksList.size(); j++) {
                if (section.booksList.get(j).title.equals(title)) {
                    final int sectionPosition = i;
                    final int bookPosition = j;
                    sections.scrollToPosition(sectionPosition);
                    // A holder is null until the scrolled position is laid out, hence the wait
                    // after each scroll.
                    Host.waitFor(() -> sections.findViewHolderForAdapterPosition(sectionPosition) != null);
                    final RecyclerView row = (RecyclerView) sections.findViewHolderForAdapterPosition(sectionPosition)
                            .itemView.findViewById(R.id.row_recycler_view);
                    row.scrollToPosition(bookPosition);
                    Host.waitFor(() -> row.findViewHolderForAdapterPosition(bookPosition) != null);
                    row.findViewHolderForAdapterPosition(bookPosition).itemView.performClick();
                    Host.waitFor(() -> shown() instanceof BrowseBookDescFragment
                            && title.equals(text(R.id.browse_desc_title_tv)));
                    return;
                }
            }
        }
        // Reached only when no section's booksList has that exact title.
        throw new AssertionError("no section holds " + title);
    }

    /** Fills the card form with a valid zip, expiry and cvv and the given card number. */
    private void fillCardForm(String card) {
        ((EditText) find(R.id.zip_biil_info_et)).setText("10001");
        ((EditText) find(R.id.credit_card_biil_info_et)).setText(card);
        ((EditText) find(R.id.card_verification_biil_info_et)).setText("123");
        ((Spinner) find(R.id.exp_month_biil_info_spn)).setSelection(3);
        ((Spinner) find(R.id.exp_year_biil_info_spn)).setSelection(2);
        // Lets the spinner selections take effect before a submit reads them.
        Host.pass(100);
    }

    /** Waits for an OK dialog with the given title, closes it and returns its message. */
    private String waitForAlert(int titleRes) {
        final String title = home.getString(titleRes);
        // Matching both the title and isShowing skips an earlier alert that is still the latest
        // one; dismissing it here keeps a later wait with the same title from returning it again.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.dismiss();
        return shadowOf(alert).getMessage().toString();
    }

    /** A club member (set by the stand-in) with a card on file, signed in, on the club plan screen. */
    private String clubMember() throws Exception {
        // The default path stores a card on the account.
        return clubMember(true);
    }

    /** A club member (set by the stand-in), with a card on file or none, signed in, on the club plan screen. */
    private String clubMember(boolean card) throws Exception {
        User user = Host.signedIn();
        // Membership is set on the server, then account details are persisted into the app before
        // start so the club screen opens in member mode.
        Host.call("standin_set_member", "email", user.email, "member", "1");
        if (card) {
            storeCard(user, "10001", "US");
        }
        new User(Host.call("account_details", "auth_token", user.authToken).getJSONObject("response"))
                .persist(RuntimeEnvironment.getApplication());
        home = Host.start();
        home.showFragment("ManageClubPlanFragment");
        // The button label switching to "Deactivate Membership" shows that the membership has been
        // loaded.
        Host.waitFor(() -> shown() instanceof ManageClubPlanFragment
                && text(R.id.submit_biil_info_et).equals("Deactivate Membership"));
        return user.email;
    }

    /** Stores a card on the account through the stand-in's billing info page. */
    private static void storeCard(User user, String zip, String country) {
        // Goes straight to the server's billing info action with fixed expiry, card and cvv; only
        // zip and country vary between callers.
        Host.call("edit_billing_info", "auth_token", user.authToken, "zip", zip, "country", country,
                "exp_month", "03", "exp_year", "2030", "card_number", "4111111111111111", "cvv", "123");
    }

    /**
     * Opens the My Account tab and then taps the given row once that screen is shown.
     */
    private void openFromMyAccount(int rowId) {
        home.findViewById(R.id.account_tab).performClick();
        Host.waitFor(() -> shown() instanceof MyAccountFragment);
        click(rowId);
    }

    /** Waits for the wishlist screen to list the given number of books, laid out. */
    private ListView waitForWishlist(final int count) {
        // getCount checks the adapter's data and getChildCount the laid-out rows; both must match,
        // or getChildAt could return null for a row not yet drawn.
        Host.waitFor(() -> shown() instanceof WishListFragment
                && ((ListView) find(R.id.wishlist_lv)).getCount() == count
                && ((ListView) find(R.id.wishlist_lv)).getChildCount() == count);
        return (ListView) find(R.id.wishlist_lv);
    }

    /**
     * A spinner's error sits on the TextView of its selected item, so it is read from there.
     */
    private CharSequence spinnerError(int id) {
        return ((TextView) ((Spinner) find(id)).getSelectedView()).getError();
    }

    /**
     * Host.idle runs first so the fragment returned reflects pending transactions.
     */
    private static Fragment shown() {
        Host.idle();
        return Host.shown();
    }

    private View find(int id) {
        // Every lookup goes through the fragment currently shown, not the activity, so views of a
        // replaced screen are never found.
        View view = shown().getView().findViewById(id);
        assertTrue("no view " + id, view != null);
        return view;
    }

    /**
     * The assertion in find fails with the id if the view is missing, before Host.click acts on
     * that id.
     */
    private void click(int id) {
        find(id);
        Host.click(id);
    }

    /**
     * Resolves the title resource and falls through to the string form.
     */
    private Dialog waitForDialog(int titleRes) {
        return waitForDialog(home.getString(titleRes));
    }

    private static Dialog waitForDialog(final String title) {
        // Only custom dialogs with a title_tv view match; the title must equal the given text and
        // the dialog must still be showing.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_tv) != null
                && text(ShadowDialog.getLatestDialog(), R.id.title_tv).equals(title));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads a TextView inside a dialog as a String.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Reads a TextView in the fragment currently shown.
     */
    private String text(int id) {
        return text(shown().getView(), id);
    }

    /**
     * Shared by the other text helpers and used directly for list rows.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
