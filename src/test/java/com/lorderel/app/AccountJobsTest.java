/*
 * Drives the account screens of HomeActivity under Robolectric the way a user does. Each test
 * launches the app with Host, taps views, types into fields and waits for the expected fragment,
 * then checks the screen and the account state kept on the device and at the service that
 * Host.call reaches. click clears Robolectric's record of dialogs before each tap, so
 * waitForMessage and refused see only dialogs raised by that tap. The tests that sign in rely on
 * accounts accepting password1.
 */
package com.lorderel.app;

import static com.lorderel.app.Host.shown;
import static com.lorderel.app.Host.text;
import static com.lorderel.app.Host.view;
import static com.lorderel.app.Host.waitForShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The My Account jobs, run from the Account tab as a user does, against the service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * The launched activity, set in each test by openAccountTab, openFirstBook or Host.start, and
     * read by the assertions on strings and on the stored User.
     */
    private HomeActivity home;

    /** Also the check that the app's own URLConnector and UserParser sign in at the stand-in. */
    @Test
    public void signInFromTheAccountTabOpensMyAccount() {
        // A fresh account per test keeps each sign-in independent of what other tests changed,
        // such as a password.
        String email = Host.newAccount();
        openAccountTab();
        click(R.id.signin_tv);
        waitForShown(SignInFragment.class);
        signIn(email);

        waitForShown(MyAccountFragment.class);
        assertEquals("Signed in as " + email, text(R.id.signin_as_tv));
        // A non-empty User read through the activity shows that the sign-in was also stored on the
        // device.
        assertFalse(new User(home).isEmpty());
    }

    @Test
    public void signUpCreatesTheAccountAndSignsIn() {
        // nanoTime makes the address unique, so a rerun never signs up an address the service
        // already has.
        String email = "new" + System.nanoTime() + "@mail.example";
        openAccountTab();
        click(R.id.signup_tv);
        waitForShown(SignUpFragment.class);
        type(R.id.first_name_et, "Nora");
        type(R.id.last_name_et, "Page");
        type(R.id.email_signup_et, email);
        type(R.id.password_signup_et, "password9");
        type(R.id.retype_pwd_signup_et, "password9");
        click(R.id.sign_up_btn);

        waitForShown(MyAccountFragment.class);
        assertEquals("Signed in as " + email, text(R.id.signin_as_tv));
        // The first name is read back from the stored user, so the sign-up result must have been
        // saved as well as shown.
        assertEquals("Nora", new User(home).firstName);
    }

    @Test
    public void signInReturnsToTheLibrary() {
        String email = Host.newAccount();
        home = Host.start();
        // Tapping the library tab while signed out leads to the sign-in page. After sign-in the
        // app must return to the library and mark its tab as selected.
        home.findViewById(R.id.my_library_tab).performClick();
        waitForShown(SignInFragment.class);
        signIn(email);

        waitForShown(MyLibraryFragment.class);
        assertTrue(home.findViewById(R.id.my_library_tab).isSelected());
    }

    @Test
    public void signInReturnsToTheBookPage() {
        String email = Host.newAccount();
        String title = openFirstBook();
        // Adding to the wishlist needs an account, so the tap shows the sign-in page first. The
        // title check proves the app returns to the same book.
        click(R.id.browse_desc_add_wishlist_btn);
        waitForShown(SignInFragment.class);
        signIn(email);

        waitForShown(BrowseBookDescFragment.class);
        assertTrue(home.findViewById(R.id.browse_tab).isSelected());
        assertEquals(title, text(R.id.browse_desc_title_tv));
    }

    @Test
    public void signInReturnsToThePurchase() {
        String email = Host.newAccount();
        String title = openFirstBook();
        // The same flow for renting: after sign-in, the billing screen opens for the book chosen
        // before.
        click(R.id.browse_desc_buy_unabr_btn);
        waitForShown(SignInFragment.class);
        signIn(email);

        waitForShown(BillingInfoFragment.class);
        assertTrue(home.findViewById(R.id.browse_tab).isSelected());
        assertEquals(title, text(R.id.title_billinfo_tv));
    }

    @Test
    public void forgotPasswordSendsTheResetMail() {
        String email = Host.newAccount();
        openAccountTab();
        click(R.id.signin_tv);
        waitForShown(SignInFragment.class);
        click(R.id.forgot_pwd_btn);
        waitForShown(ForgotPasswordFragment.class);
        type(R.id.email_forgot_pwd_et, email);
        click(R.id.submit_btn);

        // The success dialog is the only visible sign that the mail was requested; after it the
        // app must be back on My Account.
        assertEquals(home.getString(R.string.forgot_pwd_success), waitForMessage());
        waitForShown(MyAccountFragment.class);
    }

    @Test
    public void signOutResetsThePlayerClearsNotificationsAndShowsTheSignedOutMenu() {
        // The user's authToken is used later to check that sign-out also ended the session at the
        // service.
        User user = Host.signedIn();
        openAccountTab();
        // The player is put into a playing state directly, through HomeActivity's static mp and
        // flag, and a notification is posted, so sign-out has something of each to reset.
        HomeActivity.mp.setDataSource("/book/001.mp3");
        HomeActivity.mp.prepare();
        HomeActivity.mp.start();
        HomeActivity.isSourceAttached = true;
        NotificationManager notifications = home.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());
        // Tapping hdr_right_tv here signs out; afterwards the same view reads the sign-in text.
        click(R.id.hdr_right_tv);

        waitForShown(SignInFragment.class);
        assertFalse(HomeActivity.mp.isPlaying());
        assertFalse(HomeActivity.isSourceAttached);
        // A count of 0 means every notification went, including the one with id 1 posted above.
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(new User(home).isEmpty());
        // The old token no longer gets a "response" from account_details, so the session ended at
        // the service and was not only dropped on the device.
        assertFalse(Host.call("account_details", "auth_token", user.authToken).has("response"));
        // Going back from the sign-in page shows My Account in its signed-out layout.
        click(R.id.hdr_left_iv);
        waitForShown(MyAccountFragment.class);
        assertEquals(View.VISIBLE, view(R.id.logged_out_ll).getVisibility());
        assertEquals(View.GONE, view(R.id.logged_in_ll).getVisibility());
        assertEquals(home.getString(R.string.sign_in), text(R.id.hdr_right_tv));
    }

    @Test
    public void editAccountLoadsAndSavesTheDetails() {
        User user = Host.signedIn();
        openAccountTab();
        click(R.id.edit_account_tv);
        waitForShown(EditAccountFragment.class);
        // The form fills from a request, so the test waits until the loaded first name shows
        // before it reads the other fields.
        Host.waitFor(() -> text(R.id.fname_edit_acc_et).equals("Ann"));
        assertEquals(user.email, text(R.id.email_edit_acc_et));
        type(R.id.lname_edit_acc_et, "Walker");
        type(R.id.zip_edit_acc_et, "30301");
        click(R.id.submit_edit_acc_btn);
        assertEquals(home.getString(R.string.edit_account_dtls_success), waitForMessage());
        waitForShown(MyAccountFragment.class);

        click(R.id.edit_account_tv);
        waitForShown(EditAccountFragment.class);
        // Reopening the form loads the details again, so the new values must have been saved at
        // the service.
        Host.waitFor(() -> text(R.id.lname_edit_acc_et).equals("Walker"));
        assertEquals("30301", text(R.id.zip_edit_acc_et));
    }

    @Test
    public void changePasswordReplacesTheOldOne() {
        User user = Host.signedIn();
        openAccountTab();
        click(R.id.change_pwd_tv);
        waitForShown(ChangePasswordFragment.class);
        type(R.id.cur_pwd_et, "password1");
        type(R.id.new_pwd_et, "password2");
        type(R.id.confirm_et, "password2");
        click(R.id.submit_change_pwd_btn);

        assertEquals(home.getString(R.string.change_pwd_success), waitForMessage());
        waitForShown(MyAccountFragment.class);
        // Checked at the service through signsIn: the old password is refused and the new one
        // accepted.
        assertFalse(signsIn(user.email, "password1"));
        assertTrue(signsIn(user.email, "password2"));
    }

    @Test
    public void contactUsSendsTheMessageWithItsSubject() {
        User user = Host.signedIn();
        openAccountTab();
        click(R.id.contact_us_tv);
        waitForShown(ContactUsFragment.class);
        // The contact form starts filled with the signed-in user's email and full name.
        assertEquals(user.email, text(R.id.email_contact_et));
        assertEquals("Ann Reader", text(R.id.name_contact_et));
        click(R.id.sub_signin_trouble_tv);
        // Index 2 of getCompoundDrawables is the right-hand drawable, which marks the chosen
        // subject.
        assertNotNull(((TextView) view(R.id.sub_signin_trouble_tv)).getCompoundDrawables()[2]);
        type(R.id.message_contact_et, "The app forgets me.");
        click(R.id.submit_contact_btn);

        assertEquals(home.getString(R.string.contact_us_success), waitForMessage());
        waitForShown(MyAccountFragment.class);
    }

    @Test
    public void helpFaqAnswersExpandOnTheAccountTabAndInTheirOwnScreen() {
        openAccountTab();
        click(R.id.help_tv);
        waitForShown(HelpFaqFragment.class);
        expandFirstAnswer((ListView) view(R.id.help_faq_lv));

        // The same fragment is also built inside CommonFragmentActivity, from the intent its
        // getIntent helper makes for "HelpFaqFragment"; setup runs the activity up to its resumed
        // state.
        CommonFragmentActivity screen = Robolectric.buildActivity(CommonFragmentActivity.class,
                CommonFragmentActivity.getIntent(home, "HelpFaqFragment")).setup().get();
        expandFirstAnswer((ListView) screen.findViewById(R.id.help_faq_lv));
    }

    @Test
    public void whatIsShowsTheServicePage() {
        openAccountTab();
        click(R.id.what_is_audiobook);
        waitForShown(WhatIsABNFragment.class);

        Host.waitFor(() -> text(R.id.what_is_abn_tv).startsWith("What is an audiobook loan?"));
        // The page text is rendered, so no markup tag characters are left in it.
        assertFalse(text(R.id.what_is_abn_tv).contains("<"));
    }

    @Test
    public void signUpChecksNamesEmailAndPasswordsAndSendsNothing() {
        openAccountTab();
        click(R.id.signup_tv);
        waitForShown(SignUpFragment.class);
        // Each step leaves exactly one field invalid, checks its error, then fixes it and moves
        // on. With every field empty, the first name is the field reported.
        refused(R.id.sign_up_btn, R.id.first_name_et, "Invalid");
        type(R.id.first_name_et, "Nora");
        type(R.id.last_name_et, " ");
        refused(R.id.sign_up_btn, R.id.last_name_et, "Invalid");
        type(R.id.last_name_et, "Page");
        type(R.id.email_signup_et, "nora.mail.example");
        refused(R.id.sign_up_btn, R.id.email_signup_et, "Invalid");
        type(R.id.email_signup_et, "nora@mail.example");
        // A password with spaces around it is refused.
        type(R.id.password_signup_et, " passw12 ");
        refused(R.id.sign_up_btn, R.id.password_signup_et, "Invalid");
        type(R.id.password_signup_et, "password9");
        type(R.id.retype_pwd_signup_et, "password8");
        // A mismatch with the retyped password is reported on the first password field, not on the
        // retype field.
        refused(R.id.sign_up_btn, R.id.password_signup_et, "Invalid");
    }

    @Test
    public void signInChecksTheFormAndShowsTheRefusalOfAWrongPassword() {
        String email = Host.newAccount();
        openAccountTab();
        click(R.id.signin_tv);
        waitForShown(SignInFragment.class);
        type(R.id.email_signin_et, "reader.mail.example");
        type(R.id.password_et, "password1");
        refused(R.id.signin_btn, R.id.email_signin_et, "Invalid");
        type(R.id.email_signin_et, email);
        type(R.id.password_et, " passwor ");
        refused(R.id.signin_btn, R.id.password_et, "Invalid");

        // With the form valid the request goes out, and the service's refusal of the wrong
        // password shows as a dialog message.
        signIn(email, "password2");
        assertEquals("The email address or password is incorrect.", waitForMessage());
        // The app stays on the sign-in page and stores no user.
        assertTrue(shown() instanceof SignInFragment);
        assertTrue(new User(home).isEmpty());

        click(R.id.forgot_pwd_btn);
        waitForShown(ForgotPasswordFragment.class);
        type(R.id.email_forgot_pwd_et, "reader.mail.example");
        refused(R.id.submit_btn, R.id.email_forgot_pwd_et, "Invalid");
    }

    @Test
    public void accountFormsCheckTheirFieldsAndSendNothing() {
        Host.signedIn();
        openAccountTab();
        click(R.id.change_pwd_tv);
        waitForShown(ChangePasswordFragment.class);
        type(R.id.cur_pwd_et, "password1");
        // A new password of seven characters is refused; password2, with nine, passes in the next
        // step.
        type(R.id.new_pwd_et, "passwo2");
        refused(R.id.submit_change_pwd_btn, R.id.new_pwd_et, "Invalid password");
        type(R.id.new_pwd_et, "password2");
        type(R.id.confirm_et, "password3");
        // On this form a confirmation that differs is reported on the confirm field, unlike
        // sign-up, which marks the first password field.
        refused(R.id.submit_change_pwd_btn, R.id.confirm_et, "Invalid password");
        // Nothing was sent, so going back leaves the account as it was before the next form is
        // tried.
        click(R.id.hdr_left_iv);

        waitForShown(MyAccountFragment.class);
        click(R.id.edit_account_tv);
        waitForShown(EditAccountFragment.class);
        Host.waitFor(() -> text(R.id.fname_edit_acc_et).equals("Ann"));
        // On this form email errors read "Invalid email id", while name errors read "Invalid".
        type(R.id.email_edit_acc_et, "ann.mail.example");
        refused(R.id.submit_edit_acc_btn, R.id.email_edit_acc_et, "Invalid email id");
        type(R.id.email_edit_acc_et, "ann@mail.example");
        type(R.id.fname_edit_acc_et, "");
        refused(R.id.submit_edit_acc_btn, R.id.fname_edit_acc_et, "Invalid");
        click(R.id.hdr_left_iv);

        waitForShown(MyAccountFragment.class);
        click(R.id.contact_us_tv);
        waitForShown(ContactUsFragment.class);
        type(R.id.name_contact_et, " ");
        refused(R.id.submit_contact_btn, R.id.name_contact_et, "Invalid");
    }

    /** Launches the app and taps the Account tab. */
    private void openAccountTab() {
        home = Host.start();
        home.findViewById(R.id.account_tab).performClick();
        // Host.idle lets the tab switch run before the wait for the fragment.
        Host.idle();
        waitForShown(MyAccountFragment.class);
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Taps a view of the shown screen; dialogs shown before are forgotten. */
    private void click(int id) {
        // Both shadows are reset, so a dialog left from an earlier tap is not taken for one raised
        // by this tap.
        ShadowDialog.reset();
        ShadowAlertDialog.reset();
        Host.click(id);
    }

    /** Waits for the OK dialog that answers the last tap and returns its message. */
    private String waitForMessage() {
        // The message dialog appears only after the request answers, so the test polls until one
        // exists.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns the CharSequence message into a String for assertEquals.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Launches the app signed out, taps the first book of the Browse tab and returns its title. */
    private String openFirstBook() {
        home = Host.start();
        final RecyclerView sections = (RecyclerView) home.findViewById(R.id.browse_rv);
        // The section list and the first section's row of books both fill from requests, so the
        // test waits until both have child views before tapping.
        Host.waitFor(() -> sections.getChildCount() > 0
                && ((RecyclerView) sections.getChildAt(0).findViewById(R.id.row_recycler_view)).getChildCount() > 0);
        ((RecyclerView) sections.getChildAt(0).findViewById(R.id.row_recycler_view)).getChildAt(0).performClick();
        waitForShown(BrowseBookDescFragment.class);
        // The buy button shows once the book's details have loaded, so the title read next is the
        // loaded one.
        Host.waitFor(() -> view(R.id.browse_desc_buy_unabr_btn).isShown());
        return text(R.id.browse_desc_title_tv);
    }

    private void signIn(String email) {
        // Accounts from Host.newAccount and Host.signedIn are used with password1 throughout.
        signIn(email, "password1");
    }

    private void signIn(String email, String password) {
        type(R.id.email_signin_et, email);
        type(R.id.password_et, password);
        click(R.id.signin_btn);
    }

    /** Taps the button and checks that the field shows its message and that nothing was sent. */
    private void refused(int button, int field, String message) {
        click(button);
        // String.valueOf makes a missing error read "null", which fails the comparison with the
        // expected message.
        assertEquals(message, String.valueOf(((EditText) view(field)).getError()));
        // A request is seen through the dialog it opens. click reset the record first, so a
        // non-null dialog can only come from this tap.
        assertNull("a request went out", ShadowDialog.getLatestDialog());
    }

    /** Whether the stand-in accepts the email and password, asked through the sign-in page. */
    private static boolean signsIn(String email, String password) {
        // The answer carries "response" only when the service accepts the email and password
        // together.
        return Host.call("account_details", "email", email, "password", password).has("response");
    }

    /** Waits for the FAQ list, taps its first question and checks that its answer opens. */
    private static void expandFirstAnswer(final ListView list) {
        // The list fills from a request, and its first row starts with the answer hidden.
        Host.waitFor(() -> list.getChildCount() > 0);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.answer_tv).getVisibility());
        // The adapter gives each question its row position as id.
        list.getChildAt(0).findViewById(0).performClick();
        // idle lets the click's effects run before the answer's visibility is read.
        Host.idle();
        TextView answer = (TextView) list.getChildAt(0).findViewById(R.id.answer_tv);
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertTrue(answer.getText().toString().startsWith("A loan lasts 21 days."));
    }
}
