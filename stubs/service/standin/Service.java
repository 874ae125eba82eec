/*
 * Answers the service's pages from the catalog and from state held in memory. handle serves
 * /jackets/ images outside the lock, and sends /solr.php and each index.php page name to its
 * handler while holding the service's lock, so the account, token, rental, charge and other maps
 * and lists change one request at a time. Handlers find the signed-in account through the token
 * map, check the request's fields, and answer through ok or fail. Ids for accounts, cards,
 * charges, rentals, bookmarks and wishlist entries all come from one rising counter.
 */
package standin;

import java.awt.Color;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import standin.Catalog.Book;
import standin.Catalog.FreeList;
import standin.Catalog.Genre;
import standin.Catalog.Section;
import standin.StandIn.Reply;
import standin.StandIn.Request;

/**
 * Part of the stand-in for the audiobook service: its pages, answered from the catalog and from
 * the state that the requests build: accounts, sign-in tokens, cards, club memberships, rentals,
 * charges, wishlists, bookmarks, ratings, contact messages and password-reset mails.
 *
 * Every JSON page answers HTTP 200 as {"err":[...],"response":...}. A failure carries its
 * messages in "err" and no "response", which every parser of the app reads as a failure.
 */
final class Service {

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy");
    static final DateTimeFormatter PUBDATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'00:00:00.000'Z'");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String JACKETS = "https://cdn.app-service.example/jackets/jackets/";

    static final class Account {
        String id;
        String email;
        String password;
        String firstName;
        String lastName;
        String zip = "";
        String country = "";
        Card card;
        /** Set only by a test's own call (page standin_set_paid): until then every charge is declined. */
        boolean paid;
        Club club;
        String resetCode;
    }

    static final class Card {
        String ref;
        String number;
        String month;
        String year;

        String lastFour() {
            return number.substring(number.length() - 4);
        }

        String type() {
            switch (number.charAt(0)) {
                case '3':
                    return "American Express";
                case '4':
                    return "Visa";
                case '5':
                    return "MasterCard";
                case '6':
                    return "Discover";
                default:
                    return "Card";
            }
        }

        boolean expired() {
            return YearMonth.of(Integer.parseInt(year), Integer.parseInt(month)).isBefore(YearMonth.now());
        }
    }

    static final class Club {
        boolean annual;
        LocalDate since;
        LocalDate nextBilling;
        /** Set by a deactivation: club pricing stays until this day. */
        LocalDate endsOn;
        boolean freeMonthUsed;
    }

    static final class Rental {
        String id;
        Account account;
        Book book;
        boolean abridged;
        LocalDateTime created;
        LocalDateTime updated;
        LocalDateTime expires;
        int extensions;
        boolean archived;
        boolean hidden;
        boolean downloaded;
        String deviceId;
        String ip;
        Charge charge;
        Bookmark bookmark;
        final List<Bookmark> manualBookmarks = new ArrayList<Bookmark>();

        boolean active() {
            return expires.isAfter(LocalDateTime.now());
        }
    }

    static final class Charge {
        String id;
        Account account;
        String title;
        String description;
        int cents;
        LocalDateTime at;
    }

    static final class Bookmark {
        String id;
        Rental rental;
        String trackId;
        String marked;
        long createdTime;
        String description;
    }

    private final Catalog catalog;
    private final SecureRandom random = new SecureRandom();
    private int lastId = 1000;

    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> tokens = new LinkedHashMap<String, Account>();
    private final List<Rental> rentals = new ArrayList<Rental>();
    private final List<Charge> charges = new ArrayList<Charge>();
    /** Wishlist entries: entry id → {account, book}. */
    private final Map<String, Object[]> wishlist = new LinkedHashMap<String, Object[]>();
    /** Ratings: account id + "/" + book id → 1..5. */
    private final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();
    /** Contact messages and sent mails, kept as they came: {email, subject/kind, text}. */
    private final List<String[]> messages = new ArrayList<String[]>();
    private final List<String[]> mails = new ArrayList<String[]>();
    /** The ids of the free lists the free section offers (standin_set_free_lists); empty: all. */
    private final List<String> offeredFreeLists = new ArrayList<String>();

    Service(Catalog catalog) {
        this.catalog = catalog;
        for (Catalog.Account seed : catalog.accounts) {
            Account a = newAccount(seed.email, seed.password, seed.firstName, seed.lastName);
            a.zip = seed.zip;
            a.country = seed.country;
            if (seed.cardNumber != null) {
                a.card = new Card();
                a.card.ref = "cc" + nextId();
                a.card.number = seed.cardNumber;
                a.card.month = seed.cardMonth;
                a.card.year = seed.cardYear;
            }
        }
    }

    Reply handle(Request r) {
        if (r.path.startsWith("/jackets/")) {
            return jacket(r);
        }
        synchronized (this) {
            if (r.path.equals("/solr.php")) {
                return solr(r);
            }
            if (!r.path.equals("/index.php")) {
                return Reply.notFound();
            }
            switch (r.get("page")) {
                case "account_details":
                    return r.has("password") ? signIn(r) : userDetails(r);
                case "signup":
                    return signUp(r);
                case "logout":
                    return signOut(r);
                case "change_password":
                    return changePassword(r);
                case "forgot_password":
                    return forgotPassword(r);
                case "contact":
                    return contact(r);
                case "edit_account_details":
                    return editAccount(r);
                case "edit_billing_info":
                    return editBilling(r);
                case "billing_history":
                    return billingHistory(r);
                case "learn_more":
                    return ok(catalog.pages.get("learn_more"));
                case "faq":
                case "faq_nook":
                    return faq(r);
                case "wishlist":
                    return wishlist(r);
                case "managewishlist":
                    return manageWishlist(r);
                case "browsemain":
                    return browseMain(r);
                case "genres":
                    return genres(r);
                case "search":
                    return search(r);
                case "book_details":
                    return bookDetails(r);
                case "book_info":
                    return bookInfo(r);
                case "manage_club_membership":
                    return club(r);
                case "new_rental":
                    return newRental(r);
                case "mybooks":
                    return myBooks(r);
                case "add_bookmark":
                    return bookmark(r);
                case "rate_book":
                    return rateBook(r);
                case "new_extension":
                    return extend(r);
                case "archive_books":
                    return archive(r);
                case "manage_libraries":
                    return showHide(r);
                case "download_abl":
                    return chapter(r);
                case "download":
                    return sample(r);
                case "standin_set_paid":
                    return setPaid(r);
                case "standin_set_member":
                    return setMember(r);
                case "standin_set_free_lists":
                    return setFreeLists(r);
                case "standin_set_expires":
                    return setExpires(r);
                default:
                    return fail(r, "Unknown page " + r.get("page") + ".");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Replies

    private static Reply ok(Object response) {
        return Reply.json(Json.write(Json.obj("err", Json.list(), "response", response)));
    }

    /**
     * A failure: the messages in "err" and no "response". Most screens join the messages with
     * nothing between them and trim the result, so each message here ends with a space. The
     * wishlist screen shows the list itself, and billing history adds ". Please contact us."
     * after the joined text, so its message loses its last full stop.
     */
    private static Reply fail(Request r, String... messages) {
        List<Object> err = new ArrayList<Object>();
        for (String m : messages) {
            if (r.get("page").equals("billing_history") && m.endsWith(".")) {
                err.add(m.substring(0, m.length() - 1));
            } else if (r.get("page").equals("wishlist")) {
                err.add(m);
            } else {
                err.add(m + " ");
            }
        }
        return Reply.json(Json.write(Json.obj("err", err)));
    }

    private static Reply fail(Request r, List<String> messages) {
        return fail(r, messages.toArray(new String[0]));
    }

    // ---------------------------------------------------------------------------------------
    // Accounts

    private String nextId() {
        return Integer.toString(++lastId);
    }

    private Account newAccount(String email, String password, String first, String last) {
        Account a = new Account();
        a.id = nextId();
        a.email = email;
        a.password = password;
        a.firstName = first;
        a.lastName = last;
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        return a;
    }

    /** The token sent as auth_token, or as authtoken by the three pages that spell it so. */
    private static String token(Request r) {
        return r.get("auth_token").isEmpty() ? r.get("authtoken") : r.get("auth_token");
    }

    /** The signed-in account of the request, or null. */
    private Account account(Request r) {
        return tokens.get(token(r));
    }

    private static String signInFirst(Request r) {
        return token(r).isEmpty() ? "Please sign in first." : "Your session has ended. Please sign in again.";
    }

    private Map<String, Object> userJson(Account a, String token) {
        return Json.obj("auth_token", token, "id", a.id, "email", a.email, "first_name", a.firstName,
                "last_name", a.lastName, "bill1", "", "bill2", "", "city", "", "state", "", "zip", a.zip,
                "country", a.country, "cc_rc", a.card == null ? "" : a.card.ref,
                "cc_lfn", a.card == null ? "" : a.card.lastFour(), "club_pricing_details", clubDetails());
    }

    private Reply signIn(Request r) {
        Account a = accounts.get(r.get("email").trim().toLowerCase(Locale.ROOT));
        if (a == null || !a.password.equals(r.get("password"))) {
            return fail(r, "The email address or password is incorrect.");
        }
        String token = newToken();
        tokens.put(token, a);
        return ok(userJson(a, token));
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private Reply userDetails(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        return ok(userJson(a, token(r)));
    }

    private Reply signUp(Request r) {
        List<String> errors = new ArrayList<String>();
        String email = r.get("email").trim();
        if (r.get("first_name").trim().isEmpty()) {
            errors.add("Please enter your first name.");
        }
        if (r.get("last_name").trim().isEmpty()) {
            errors.add("Please enter your last name.");
        }
        if (!EMAIL.matcher(email).matches()) {
            errors.add("Please enter a valid email address.");
        } else if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
            errors.add("An account with this email address already exists.");
        }
        if (r.get("password").length() < 8) {
            errors.add("The password must have at least 8 characters.");
        } else if (!r.get("password").equals(r.get("confirm_password"))) {
            errors.add("The passwords do not match.");
        }
        if (!errors.isEmpty()) {
            return fail(r, errors);
        }
        newAccount(email, r.get("password"), r.get("first_name").trim(), r.get("last_name").trim());
        return ok("Your account has been created.");
    }

    private Reply signOut(Request r) {
        if (tokens.remove(token(r)) == null) {
            return fail(r, signInFirst(r));
        }
        return ok("You have signed out.");
    }

    private Reply changePassword(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        List<String> errors = new ArrayList<String>();
        if (!a.email.equalsIgnoreCase(r.get("email").trim())) {
            errors.add("The email address does not match your account.");
        }
        if (!a.password.equals(r.get("password"))) {
            errors.add("Your current password is incorrect.");
        }
        String newPassword = r.get("new_password");
        if (newPassword.length() < 8) {
            errors.add("The new password must have at least 8 characters.");
        } else if (!newPassword.equals(r.get("confirm_password"))) {
            errors.add("The new passwords do not match.");
        } else if (newPassword.equals(a.password)) {
            errors.add("The new password must differ from the current one.");
        }
        if (!errors.isEmpty()) {
            return fail(r, errors);
        }
        a.password = newPassword;
        return ok("Your password has been changed.");
    }

    /** Records a reset code and the mail that carries it; the password stays until it is used. */
    private Reply forgotPassword(Request r) {
        String email = r.get("email").trim();
        Account a = accounts.get(email.toLowerCase(Locale.ROOT));
        if (a == null) {
            return fail(r, "There is no account for " + email + ".");
        }
        a.resetCode = newToken().substring(0, 8);
        mails.add(new String[] {a.email, "password reset", "Your reset code is " + a.resetCode + "."});
        return ok("We have sent password reset instructions to " + a.email + ".");
    }

    private Reply contact(Request r) {
        List<String> errors = new ArrayList<String>();
        if (r.get("name").trim().isEmpty()) {
            errors.add("Please enter your name.");
        }
        if (!EMAIL.matcher(r.get("email").trim()).matches()) {
            errors.add("Please enter a valid email address.");
        }
        if (r.get("subject").trim().isEmpty()) {
            errors.add("Please choose a subject.");
        }
        if (r.get("message").trim().isEmpty()) {
            errors.add("Please enter your message.");
        }
        if (!errors.isEmpty()) {
            return fail(r, errors);
        }
        messages.add(new String[] {r.get("email").trim(), r.get("subject"), r.get("message")});
        return ok("Thank you, " + r.get("name").trim() + ". We will answer at " + r.get("email").trim() + ".");
    }

    private Reply editAccount(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        List<String> errors = new ArrayList<String>();
        String email = r.get("email").trim();
        Account owner = accounts.get(email.toLowerCase(Locale.ROOT));
        if (!EMAIL.matcher(email).matches()) {
            errors.add("Please enter a valid email address.");
        } else if (owner != null && owner != a) {
            errors.add("Another account uses this email address.");
        }
        if (r.get("first_name").trim().isEmpty()) {
            errors.add("Please enter your first name.");
        }
        if (r.get("last_name").trim().isEmpty()) {
            errors.add("Please enter your last name.");
        }
        if (r.get("zip").trim().isEmpty()) {
            errors.add("Please enter your zip code.");
        }
        if (!errors.isEmpty()) {
            return fail(r, errors);
        }
        accounts.remove(a.email.toLowerCase(Locale.ROOT));
        a.email = email;
        accounts.put(email.toLowerCase(Locale.ROOT), a);
        a.firstName = r.get("first_name").trim();
        a.lastName = r.get("last_name").trim();
        a.zip = r.get("zip").trim();
        return ok("Your account details have been saved.");
    }

    // ---------------------------------------------------------------------------------------
    // Cards and charges

    /** The card fields of a request, checked; each fault adds a message. */
    private Card readCard(Request r, List<String> errors) {
        if (r.get("zip").trim().isEmpty()) {
            errors.add("Please enter the billing zip code.");
        }
        if (!r.get("country").matches("US|AUS|CA|NZ|UK")) {
            errors.add("Please choose your country.");
        }
        Card c = new Card();
        c.number = r.get("card_number").replaceAll("[ -]", "");
        c.month = r.get("exp_month");
        c.year = r.get("exp_year");
        boolean dateOk = true;
        if (!c.month.matches("0[1-9]|1[0-2]")) {
            errors.add("Please choose the expiry month.");
            dateOk = false;
        }
        if (!c.year.matches("\\d{4}")) {
            errors.add("Please choose the expiry year.");
            dateOk = false;
        }
        if (dateOk && c.expired()) {
            errors.add("The card has expired.");
        }
        if (!c.number.matches("\\d{13,19}") || !luhn(c.number)) {
            errors.add("The card number is not valid.");
        }
        if (!r.get("cvv").matches("\\d{3,4}")) {
            errors.add("The security code is not valid.");
        }
        return c;
    }

    private static boolean luhn(String digits) {
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    private void storeCard(Account a, Card c, Request r) {
        c.ref = "cc" + nextId();
        a.card = c;
        a.zip = r.get("zip").trim();
        a.country = r.get("country");
    }

    /**
     * Charges the account: with the card fields of the request when it has them (the card is
     * kept once a charge goes through), or else with the stored card. Returns the charge, or null
     * with the reasons added to errors.
     */
    private Charge charge(Request r, Account a, String title, String description, int cents, List<String> errors) {
        Card card = null;
        if (!r.get("card_number").isEmpty()) {
            card = readCard(r, errors);
        } else if (a.card == null) {
            errors.add("Please enter your card details.");
        } else if (a.card.expired()) {
            errors.add("The card on file has expired. Please update your billing info.");
        }
        if (errors.isEmpty() && !a.paid) {
            errors.add("Your card was declined. No charge was made.");
        }
        if (!errors.isEmpty()) {
            return null;
        }
        if (card != null) {
            storeCard(a, card, r);
        }
        return record(a, title, description, cents);
    }

    private Charge record(Account a, String title, String description, int cents) {
        Charge c = new Charge();
        c.id = nextId();
        c.account = a;
        c.title = title;
        c.description = description;
        c.cents = cents;
        c.at = LocalDateTime.now();
        charges.add(c);
        return c;
    }

    private Reply editBilling(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        List<String> errors = new ArrayList<String>();
        Card c = readCard(r, errors);
        if (!errors.isEmpty()) {
            return fail(r, errors);
        }
        storeCard(a, c, r);
        return ok("Your billing information has been saved: " + c.type() + " ending in " + c.lastFour() + ".");
    }

    private Reply billingHistory(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        List<Object> list = new ArrayList<Object>();
        for (int i = charges.size() - 1; i >= 0; i--) {
            Charge c = charges.get(i);
            if (c.account == a) {
                list.add(Json.obj("title", c.title, "total", "$" + Catalog.money(c.cents),
                        "transaction_desc", c.description, "created_at", c.at.format(US_DATE)));
            }
        }
        return ok(Json.obj("transactionsList", list));
    }

    // ---------------------------------------------------------------------------------------
    // Club

    private int clubCents() {
        return Catalog.cents(catalog.settings.get("club_price"));
    }

    /** The annual plan: twelve months at half the monthly price. */
    private int clubAnnualCents() {
        return clubCents() * 12 / 2;
    }

    private static boolean isMember(Account a) {
        return a != null && a.club != null && (a.club.endsOn == null || LocalDate.now().isBefore(a.club.endsOn));
    }

    private String clubDetails() {
        return "<b>Audiobook Club</b>: $" + Catalog.money(clubCents()) + " a month, or $"
                + Catalog.money(clubAnnualCents()) + " for 12 months. Members rent every audiobook at "
                + catalog.setting("member_discount_percent") + "% off.";
    }

    private Map<String, Object> clubPricing(Account a) {
        boolean member = isMember(a);
        Club c = a.club;
        String month = "$" + Catalog.money(clubCents());
        String year = "$" + Catalog.money(clubAnnualCents());
        String status;
        String button;
        if (!member) {
            status = "<b>Join the Audiobook Club</b> and rent every audiobook at "
                    + catalog.setting("member_discount_percent") + "% off.";
            button = "Join for " + month + " a month";
        } else if (c.endsOn != null) {
            status = "Your club pricing ends on " + c.endsOn.format(US_DATE) + ".";
            button = "Stay for 12 months at " + year;
        } else {
            status = "You are a club member on the " + (c.annual ? "12-month" : "monthly")
                    + " plan. Your next billing day is " + c.nextBilling.format(US_DATE) + ".";
            button = "Deactivate Membership";
        }
        boolean secondOffer = member && !c.freeMonthUsed;
        return Json.obj(
                "annual_confirmation_text", "Your card will be charged " + year + " now for 12 months of club pricing.",
                "annual_button_text", "Join for " + year + " for 12 months",
                "annual_nothanks_text", "Keep my plan as it is",
                "bill1", "", "bill2", "", "city", "", "state", "", "zip", a.zip,
                "button_text", button,
                "club_price", Catalog.money(clubCents()),
                "club_price_ann", Catalog.money(clubAnnualCents()),
                "club_pricing_added_info", "Cancel at any time; club pricing stays until your next billing day.",
                "club_pricing_details", clubDetails(),
                "club_status", status,
                "confirmation_text", "Your card will be charged " + month + " now and on the same day each month.",
                "free_trial_label", "",
                "membership_status", member ? "1" : "0",
                "mm_renew_day", member ? Integer.toString(c.since.getDayOfMonth()) : "",
                "deactivateday", member && c.endsOn != null ? Integer.toString(c.endsOn.getDayOfMonth()) : "",
                "deactivatetext", "We are sorry to see you go.",
                "firstofferbuttontext", "Yes, 12 Months at 50% Off",
                "firstofferconfirmationtext",
                "Your card will be charged " + year + " now for 12 months of club pricing.",
                "firstoffernothankstext", "No, thanks",
                "firstoffertext", "Stay in the club for 12 months at " + year + ", half the monthly price.",
                "firstoffertitle", "Stay for half price",
                "secondofferbuttontext", secondOffer ? "Yes, Free Month" : "",
                "secondoffernothankstext", secondOffer ? "No, thanks. Deactivate" : "",
                "secondoffertext", secondOffer ? "Stay one more month on us: your next month is free." : "",
                "deactivate_date", member && c.endsOn != null ? c.endsOn.format(US_DATE) : "");
    }

    private Reply club(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        String action = r.get("action");
        if (action.equals("get_pricing")) {
            return ok(clubPricing(a));
        }
        boolean member = isMember(a);
        LocalDate today = LocalDate.now();
        String message;
        String deactivation = "";
        if (action.equals("activate")) {
            boolean annual = r.get("plan").equals("a");
            if (member && !annual) {
                return fail(r, "You are already a club member.");
            }
            int cents = annual ? clubAnnualCents() : clubCents();
            List<String> errors = new ArrayList<String>();
            if (charge(r, a, "Audiobook Club", annual ? "Club membership, 12 months at 50% off"
                    : "Club membership, monthly", cents, errors) == null) {
                return fail(r, errors);
            }
            if (!member) {
                a.club = new Club();
                a.club.since = today;
            }
            a.club.annual = annual;
            a.club.endsOn = null;
            a.club.nextBilling = today.plusMonths(annual ? 12 : 1);
            message = (member ? "You now have 12 months of club pricing at 50% off." : "Welcome to the club!")
                    + " You paid $" + Catalog.money(cents) + ". Your next billing day is "
                    + a.club.nextBilling.format(US_DATE) + ".";
        } else if (action.equals("deactivate")) {
            if (!member) {
                return fail(r, "You are not a club member.");
            }
            if (a.club.endsOn != null) {
                return fail(r, "Your membership already ends on " + a.club.endsOn.format(US_DATE) + ".");
            }
            a.club.endsOn = a.club.nextBilling;
            message = "Your membership has been deactivated.";
            deactivation = "Your club pricing stays active until " + a.club.endsOn.format(US_DATE) + ".";
        } else if (action.equals("cancelpromo")) {
            if (!member) {
                return fail(r, "You are not a club member.");
            }
            if (a.club.freeMonthUsed) {
                return fail(r, "You have already had a free month.");
            }
            a.club.freeMonthUsed = true;
            a.club.endsOn = null;
            a.club.nextBilling = a.club.nextBilling.plusMonths(1);
            record(a, "Audiobook Club", "Free club month", 0);
            message = "Your next month is free. Your next billing day is " + a.club.nextBilling.format(US_DATE) + ".";
        } else {
            return fail(r, "Unknown club action " + action + ".");
        }
        return ok(Json.obj("message", message, "deactivation_message", deactivation,
                "membership_status", isMember(a) ? "1" : "0"));
    }

    // ---------------------------------------------------------------------------------------
    // Catalog pages

    private int rentCents(Book b) {
        return catalog.isFree(b) ? 0 : b.rentCents;
    }

    private int memberCents(Book b) {
        return rentCents(b) * (100 - catalog.setting("member_discount_percent")) / 100;
    }

    /** The catalog rating joined with the ratings given here. */
    private double rating(Book b) {
        double sum = b.rating * b.ratings;
        int count = b.ratings;
        for (Map.Entry<String, Integer> e : ratings.entrySet()) {
            if (e.getKey().endsWith("/" + b.id)) {
                sum += e.getValue();
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum / count * 10) / 10.0;
    }

    private int ratingCount(Book b) {
        int count = b.ratings;
        for (String key : ratings.keySet()) {
            if (key.endsWith("/" + b.id)) {
                count++;
            }
        }
        return count;
    }

    private int rentalCount(Book b) {
        int count = 0;
        for (Rental rental : rentals) {
            if (rental.book == b) {
                count++;
            }
        }
        return count;
    }

    private String loanLength() {
        return catalog.setting("loan_days") + " days";
    }

    private static String jacketUrl(Book b) {
        String e = b.ean;
        int n = e.length();
        return JACKETS + e.charAt(n - 3) + "/" + e.charAt(n - 2) + "/" + e.charAt(n - 1) + "/" + e + ".jpg";
    }

    /** A book as the home sections list it. */
    private Map<String, Object> homeBookJson(Book b, Account a) {
        double rent = rentCents(b) / 100.0;
        double member = memberCents(b) / 100.0;
        return Json.obj("id", b.id, "title", b.title, "ean", b.ean, "author", b.author,
                "rating_average", rating(b), "ubr_id", b.ubrId,
                "ubr_price", rent, "ubr_memprice", member, "abr_price", b.hasAbr() ? rent : 0,
                "abr_memprice", b.hasAbr() ? member : 0, "price", rent, "memprice", member,
                "clubmemprice", member, "synopsis", b.synopsis, "membership_status", isMember(a) ? 1 : 0);
    }

    /** A book as the book lists, the book page and the wishlist read it. */
    private Map<String, Object> bookJson(Book b) {
        String rent = Catalog.money(rentCents(b));
        String member = Catalog.money(memberCents(b));
        String minutes = Integer.toString((b.seconds() + 59) / 60);
        return Json.obj("id", b.id, "ean", b.ean, "title", b.title, "subtitle", "", "author", b.author,
                "narrator", b.narrator, "ubr_narrator", b.narrator, "imprint", b.imprint, "lang", "English",
                "series", b.series, "nowithinseries", b.seriesNo, "synopsis", b.synopsis,
                "genre_id", b.genre.id, "bisac_subj", b.genre.bisac, "all_genres", Json.list(b.genre.name),
                "published_string", b.pubdate.format(US_DATE), "pubdate", b.pubdate.format(PUBDATE),
                "rating_average", String.format(Locale.ROOT, "%.1f", rating(b)),
                "number_of_rentals", Integer.toString(rentalCount(b)),
                "abr", b.hasAbr() ? "ABR" : "UBR", "ubr_id", b.ubrId, "abr_id", b.hasAbr() ? b.abrId : "0",
                "audio_length", minutes, "ubr_length", b.hasUbr() ? "Unabridged: " + minutes + " min" : "",
                "abr_length", b.hasAbr() ? "Abridged: " + minutes + " min" : "",
                "ubr_rent_length", b.hasUbr() ? "Unabridged: " + loanLength() : "",
                "abr_rent_length", b.hasAbr() ? "Abridged: " + loanLength() : "",
                "price", rent, "rent_price", rent, "ubr_price", rent, "abr_price", b.hasAbr() ? rent : "",
                "memprice", member, "ubr_memprice", member, "abr_memprice", b.hasAbr() ? member : "",
                "preview_size", Integer.toString(Media.mp3Length(sampleSeconds(b))),
                "free_flag", catalog.isFree(b) ? 1 : 0, "drm", b.drm ? 1 : 0, "jacket", jacketUrl(b));
    }

    /** A book as the rentals list and the search suggestions read it. */
    private Map<String, Object> rentalBookJson(Book b) {
        String minutes = Integer.toString((b.seconds() + 59) / 60);
        return Json.obj("bookId", b.id, "ean", b.ean, "title", b.title, "author", b.author,
                "narrator", b.narrator, "abr_narrator", b.hasAbr() ? b.narrator : "", "ubr_narrator", b.narrator,
                "abr", b.hasAbr() ? "ABR" : "UBR", "abr_id", b.hasAbr() ? b.abrId : "0", "ubr_id", b.ubrId,
                "audio_length", minutes, "ubr_length", b.hasUbr() ? "Unabridged: " + minutes + " min" : "",
                "abr_length", b.hasAbr() ? "Abridged: " + minutes + " min" : "", "all_genres", b.genre.name,
                "genre_id", b.genre.id, "bisac_subj", b.genre.bisac, "bisac_cat", b.genre.longname(),
                "drm", b.drm ? "1" : "0", "imprint", b.imprint, "publisher", b.imprint, "lang", "English",
                "series", b.series, "nowithinseries", b.seriesNo, "synopsis", b.synopsis,
                "pubdate", b.pubdate.format(PUBDATE), "published_string", b.pubdate.format(US_DATE),
                "rating_average", String.format(Locale.ROOT, "%.1f", rating(b)),
                "num_ratings", Integer.toString(ratingCount(b)),
                "number_of_rentals", Integer.toString(rentalCount(b)),
                "price", Catalog.money(rentCents(b)), "memprice", Catalog.money(memberCents(b)),
                "preview_size", Integer.toString(Media.mp3Length(sampleSeconds(b))), "jacket", jacketUrl(b),
                "extension", catalog.setting("extension_days") + " days");
    }

    /** "Name#id" entries of the genres of these books, for the fiction / non-fiction chooser. */
    private static List<Object> genreNames(List<Book> books, boolean fiction) {
        Map<String, String> names = new TreeMap<String, String>();
        for (Book b : books) {
            Genre top = b.genre;
            while (top.parent != null) {
                top = top.parent;
            }
            if (top.fiction == fiction) {
                names.put(b.genre.name, b.genre.name + "#" + b.genre.id);
            }
        }
        return new ArrayList<Object>(names.values());
    }

    private Reply browseMain(Request r) {
        Account a = account(r);
        List<Object> sections = new ArrayList<Object>();
        for (Section s : catalog.sections) {
            List<Book> books = catalog.sectionBooks(s);
            Genre g = catalog.sectionGenre(s);
            List<Object> shown = new ArrayList<Object>();
            for (Book b : books.subList(0, Math.min(10, books.size()))) {
                shown.add(homeBookJson(b, a));
            }
            sections.add(Json.obj("booksList", shown,
                    "resultsInfo", (books.isEmpty() ? 0 : 1) + "-" + shown.size() + " of " + books.size(),
                    "nextButton", books.size() > shown.size() ? 1 : 0, "prevButton", 0, "rows", 10, "start", "0",
                    "numFound", books.size(), "request", "", "url", "", "title", s.title, "id", s.id,
                    "bisac_subj", g == null ? "" : g.bisac, "general", g == null ? 1 : 0,
                    "has_subgenre", g != null && !g.children.isEmpty() ? 1 : 0,
                    "longname", g == null ? s.title : g.longname(), "numbooks", books.size(),
                    "genre_id", g == null ? "" : g.id,
                    "genreNames", s.picker ? genreNames(books, false) : Json.list(),
                    "genreNamesFiction", s.picker ? genreNames(books, true) : Json.list()));
        }
        return ok(Json.obj("sectionorder", sections));
    }

    /**
     * The genres page answers three ways: the sub-genres of a category (the request carries
     * callback and has_subgenre), the free lists (genreId "free" with no list), or a page of
     * books of a section, a genre or a free list, filtered as the search page filters.
     */
    private Reply genres(Request r) {
        if (r.has("callback") && r.has("has_subgenre")) {
            return subGenres(r);
        }
        String genreId = r.get("genreId");
        if (genreId.equalsIgnoreCase("free") && r.get("list").isEmpty()) {
            List<Object> lists = new ArrayList<Object>();
            for (FreeList l : catalog.freeLists.values()) {
                if (!offeredFreeLists.isEmpty() && !offeredFreeLists.contains(l.id)) {
                    continue;
                }
                lists.add(Json.obj("id", l.id, "name", l.name, "numbooks", l.books.size(),
                        "genreNames", genreNames(l.books, false), "genreNamesFiction", genreNames(l.books, true)));
            }
            return ok(Json.obj("FreeList", lists));
        }
        List<Book> books;
        if (genreId.equalsIgnoreCase("free")) {
            FreeList l = catalog.freeLists.get(r.get("list"));
            if (l == null) {
                return fail(r, "There is no free list " + r.get("list") + ".");
            }
            books = new ArrayList<Book>(l.books);
        } else if (catalog.section(genreId) != null) {
            books = catalog.sectionBooks(catalog.section(genreId));
        } else if (catalog.genres.containsKey(genreId)) {
            books = catalog.inGenre(catalog.genres.get(genreId));
        } else {
            return fail(r, "There is no category " + genreId + ".");
        }
        return bookPage(r, filter(r, books));
    }

    private Reply subGenres(Request r) {
        String id = r.get("id");
        Genre g = catalog.section(id) != null ? catalog.sectionGenre(catalog.section(id)) : catalog.genres.get(id);
        if (g == null) {
            return fail(r, "There are no sub-genres of " + id + ".");
        }
        List<Object> list = new ArrayList<Object>();
        for (Genre child : g.children) {
            List<Book> books = catalog.inGenre(child);
            List<Object> jackets = new ArrayList<Object>();
            for (Book b : books.subList(0, Math.min(3, books.size()))) {
                jackets.add(jacketUrl(b));
            }
            list.add(Json.obj("id", child.id, "name", child.name, "genre_id", child.id, "bisac_subj", child.bisac,
                    "longname", child.longname(), "list", "", "numbooks", books.size(),
                    "has_subgenre", child.children.isEmpty() ? 0 : 1, "general", 0, "jackets", jackets));
        }
        return ok(Json.obj("genresList", list, "numbooks", catalog.inGenre(g).size()));
    }

    private Reply search(Request r) {
        List<Book> books = new ArrayList<Book>(catalog.books.values());
        if (!r.get("list").isEmpty()) {
            FreeList l = catalog.freeLists.get(r.get("list"));
            if (l == null) {
                return fail(r, "There is no free list " + r.get("list") + ".");
            }
            books = new ArrayList<Book>(l.books);
        }
        return bookPage(r, filter(r, books));
    }

    private static boolean contains(String text, String part) {
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * The search and filter parameters: k (every word in the title, author, narrator or
     * series), a (author), n (narrator), r (lowest rating), gid (genre), abr (UBR or ABR
     * edition), fg (fiction or nonfiction), pt/py/pm (published before the month, or after it),
     * then sort.
     */
    private List<Book> filter(Request r, List<Book> books) {
        List<Book> out = new ArrayList<Book>();
        Genre genre = catalog.genres.get(r.get("gid"));
        boolean noGenre = r.get("gid").isEmpty() || r.get("gid").equals("0");
        double minRating = r.get("r").isEmpty() ? 0 : Double.parseDouble(r.get("r"));
        LocalDate month = null;
        if (!r.get("pt").isEmpty()) {
            month = LocalDate.of(Integer.parseInt(r.get("py")), Integer.parseInt(r.get("pm")), 1);
        }
        for (Book b : books) {
            boolean keep = true;
            for (String word : r.get("k").trim().split("\\s+")) {
                keep &= contains(b.title + " " + b.author + " " + b.narrator + " " + b.series, word);
            }
            keep &= contains(b.author, r.get("a").trim()) && contains(b.narrator, r.get("n").trim());
            keep &= rating(b) >= minRating;
            keep &= noGenre || (genre != null && genre.contains(b.genre));
            keep &= !r.get("abr").equals("UBR") || b.hasUbr();
            keep &= !r.get("abr").equals("ABR") || b.hasAbr();
            if (!r.get("fg").isEmpty()) {
                Genre top = b.genre;
                while (top.parent != null) {
                    top = top.parent;
                }
                keep &= top.fiction == r.get("fg").equals("fiction");
            }
            if (r.get("pt").equals("before")) {
                keep &= b.pubdate.isBefore(month);
            } else if (r.get("pt").equals("after")) {
                keep &= !b.pubdate.isBefore(month.plusMonths(1));
            }
            if (keep) {
                out.add(b);
            }
        }
        Comparator<Book> order = null;
        switch (r.get("sort")) {
            case "price asc":
            case "price desc":
                order = Comparator.comparingInt(this::rentCents);
                break;
            case "pubdate asc":
            case "pubdate desc":
                order = Comparator.comparing(b -> b.pubdate);
                break;
            case "rating_average asc":
            case "rating_average desc":
                order = Comparator.comparingDouble(this::rating);
                break;
            case "title":
                order = Comparator.comparing(b -> b.title.toLowerCase(Locale.ROOT));
                break;
            case "author":
                order = Comparator.comparing(b -> b.author.toLowerCase(Locale.ROOT));
                break;
            default:
                break;
        }
        if (order != null) {
            Collections.sort(out, r.get("sort").endsWith("desc") ? order.reversed() : order);
        }
        return out;
    }

    /** One page of books, from start, rows long; a page shorter than rows is the last. */
    private Reply bookPage(Request r, List<Book> books) {
        int start = r.getInt("start", 0);
        int rows = r.getInt("rows", 10);
        List<Object> page = new ArrayList<Object>();
        for (int i = start; i < Math.min(books.size(), start + rows); i++) {
            page.add(bookJson(books.get(i)));
        }
        return ok(Json.obj("booksList", page, "numFound", books.size(), "start", start, "rows", rows));
    }

    private Reply bookDetails(Request r) {
        Book b = catalog.books.get(r.get("id"));
        if (b == null) {
            return fail(r, "That audiobook is not in the catalog.");
        }
        return ok(Json.obj("booksList", Json.list(bookJson(b)), "numFound", 1));
    }

    private Reply bookInfo(Request r) {
        Book b = catalog.books.get(r.get("id"));
        if (b == null) {
            return fail(r, "That audiobook is not in the catalog.");
        }
        String rent = Catalog.money(rentCents(b));
        String member = Catalog.money(memberCents(b));
        return ok(Json.obj("price", rent, "ubr_price", rent, "abr_price", b.hasAbr() ? rent : "",
                "memprice", member, "ubr_memprice", member, "abr_memprice", b.hasAbr() ? member : "",
                "ubr_retail", rent, "abr_retail", b.hasAbr() ? rent : "",
                "membership_status", isMember(account(r)) ? "1" : "0"));
    }

    private Reply faq(Request r) {
        List<Object> list = new ArrayList<Object>();
        for (String[] qa : catalog.faq) {
            list.add(Json.obj("question", qa[0], "answer", qa[1], "isSelected", false));
        }
        return ok(list);
    }

    /**
     * Author or title suggestions (solr.php). The "query" value is itself a query string, such as
     * q=author_autosuggest:%22jane%20doe%22&group.field=author_exact&rows=7: its q names the field
     * and holds the quoted text. A book matches when a word of the field starts with the text;
     * matches are grouped by the exact author or title.
     */
    private Reply solr(Request r) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        StandIn.parseForm(r.get("query"), query);
        String q = query.getOrDefault("q", "");
        String groupField = query.getOrDefault("group.field", "");
        int rows = Integer.parseInt(query.getOrDefault("rows", "7"));
        boolean byAuthor = q.startsWith("author_autosuggest:");
        if (!byAuthor && !q.startsWith("title_autosuggest:")) {
            return Reply.json(Json.write(Json.obj("err", Json.list("Unknown suggestion field. "))));
        }
        String text = q.substring(q.indexOf(':') + 1).replace("\"", "").trim().toLowerCase(Locale.ROOT);
        Map<String, List<Object>> groups = new LinkedHashMap<String, List<Object>>();
        for (Book b : catalog.books.values()) {
            String field = (byAuthor ? b.author : b.title).toLowerCase(Locale.ROOT);
            if (text.isEmpty() || !(field.startsWith(text) || field.contains(" " + text))) {
                continue;
            }
            String value = byAuthor ? b.author : b.title;
            if (!groups.containsKey(value) && groups.size() == rows) {
                continue;
            }
            groups.computeIfAbsent(value, k -> new ArrayList<Object>()).add(rentalBookJson(b));
        }
        List<Object> list = new ArrayList<Object>();
        int matches = 0;
        for (Map.Entry<String, List<Object>> g : groups.entrySet()) {
            matches += g.getValue().size();
            list.add(Json.obj("groupValue", g.getKey(),
                    "doclist", Json.obj("numFound", g.getValue().size(), "start", 0, "docs", g.getValue())));
        }
        return Reply.json(Json.write(Json.obj("err", Json.list(),
                "grouped", Json.obj(groupField, Json.obj("matches", matches, "groups", list)))));
    }

    // ---------------------------------------------------------------------------------------
    // Wishlist

    private Reply wishlist(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        List<Object> list = new ArrayList<Object>();
        for (Map.Entry<String, Object[]> e : wishlist.entrySet()) {
            if (e.getValue()[0] == a) {
                Book b = (Book) e.getValue()[1];
                list.add(Json.obj("id", e.getKey(), "user_id", a.id, "book_id", b.id, "book", bookJson(b)));
            }
        }
        return ok(Json.obj("rentalsList", list));
    }

    /** Adds or removes a book (by book id) on the account's wishlist. */
    private Reply manageWishlist(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        Book b = catalog.books.get(r.get("id"));
        if (b == null) {
            return fail(r, "That audiobook is not in the catalog.");
        }
        String entry = null;
        for (Map.Entry<String, Object[]> e : wishlist.entrySet()) {
            if (e.getValue()[0] == a && e.getValue()[1] == b) {
                entry = e.getKey();
            }
        }
        if (r.get("action").equals("add")) {
            if (entry != null) {
                return fail(r, b.title + " is already on your Wish List.");
            }
            wishlist.put(nextId(), new Object[] {a, b});
            return ok(b.title + " has been added to your Wish List.");
        } else if (r.get("action").equals("remove")) {
            if (entry == null) {
                return fail(r, b.title + " is not on your Wish List.");
            }
            wishlist.remove(entry);
            return ok(b.title + " has been removed from your Wish List.");
        }
        return fail(r, "Unknown wishlist action " + r.get("action") + ".");
    }

    // ---------------------------------------------------------------------------------------
    // Rentals

    /**
     * Rents an edition (book_id is the ubr_id or abr_id). Free books rent without a charge; any
     * other rental is a charge (at the member price for club members), which the stand-in
     * declines unless a test has set the account paid.
     */
    private Reply newRental(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        Book b = catalog.byEdition(r.get("book_id"));
        if (b == null) {
            return fail(r, "That audiobook is not available.");
        }
        if (!b.published()) {
            return fail(r, b.title + " is not released yet.");
        }
        for (Rental rental : rentals) {
            if (rental.account == a && rental.book == b && rental.active()) {
                return fail(r, b.title + " is already in your library.");
            }
        }
        boolean abridged = b.hasAbr() && b.abrId.equals(r.get("book_id"));
        String edition = abridged ? "abridged" : "unabridged";
        Charge paid;
        if (catalog.isFree(b)) {
            paid = record(a, b.title, "Free rental, " + edition, 0);
        } else {
            List<String> errors = new ArrayList<String>();
            paid = charge(r, a, b.title, "Rental, " + edition, isMember(a) ? memberCents(b) : rentCents(b), errors);
            if (paid == null) {
                return fail(r, errors);
            }
        }
        Rental rental = new Rental();
        rental.id = nextId();
        rental.account = a;
        rental.book = b;
        rental.abridged = abridged;
        rental.created = LocalDateTime.now().withNano(0);
        rental.updated = rental.created;
        rental.expires = rental.created.plusDays(catalog.setting("loan_days"));
        rental.deviceId = r.get("device_id");
        rental.ip = r.remote;
        rental.charge = paid;
        rentals.add(rental);
        return ok(b.title + " has been added to your library until " + rental.expires.format(US_DATE) + ".");
    }

    private Map<String, Object> bookmarkJson(Bookmark m) {
        return Json.obj("id", m.id, "rental_id", m.rental.id, "track_id", m.trackId, "marked", m.marked,
                "created_time", m.createdTime, "description", m.description);
    }

    private Map<String, Object> rentalJson(Rental rental) {
        Book b = rental.book;
        List<Object> chapters = new ArrayList<Object>();
        for (int i = 0; i < b.chapterSeconds.length; i++) {
            chapters.add(Json.obj("id", b.id + String.format("%03d", i + 1), "book_id", b.id,
                    "chapter", String.format("%03d", i + 1),
                    "size", Integer.toString(Media.chapterZip(i + 1, b.chapterSeconds[i]).length),
                    "duration", Integer.toString(b.chapterSeconds[i])));
        }
        Card card = rental.account.card;
        return Json.obj("id", rental.id, "user_id", rental.account.id, "book_id", b.id,
                "created_at", rental.created.format(DATE_TIME), "updated_at", rental.updated.format(DATE_TIME),
                "checkout_timestamp", Long.toString(rental.created.atZone(ZoneId.systemDefault()).toEpochSecond()),
                "expires", rental.expires.format(DATE_TIME), "expired", rental.active() ? "0" : "1",
                "archive_flag", rental.archived ? "1" : "0", "library", rental.hidden ? 2 : 1,
                "downloaded", rental.downloaded ? 1 : 0, "device_id", rental.deviceId, "ip_address", rental.ip,
                "transaction_id", rental.charge.id,
                "card_type", rental.charge.cents > 0 && card != null ? card.type() : "",
                "card_expires_on", rental.charge.cents > 0 && card != null ? card.month + "/" + card.year : "",
                "apple_stat", "", "correlation_id", "", "express_payer_id", "", "express_token", "",
                "book", rentalBookJson(b), "chapters", chapters,
                "currentbookmark", rental.bookmark == null ? Json.list() : Json.list(bookmarkJson(rental.bookmark)));
    }

    /**
     * The account's loans, newest first. With manageAudiobooks=1 (Manage Audiobooks) hidden and
     * ended ones are listed too (an ended loan can be extended there), the search text filters
     * and start/rows page; otherwise (My Library) every loan that has not ended and is not hidden.
     */
    private Reply myBooks(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        boolean manage = r.get("manageAudiobooks").equals("1");
        String search = r.get("search").trim();
        List<Rental> mine = new ArrayList<Rental>();
        for (int i = rentals.size() - 1; i >= 0; i--) {
            Rental rental = rentals.get(i);
            Book b = rental.book;
            if (rental.account == a && (manage || rental.active() && !rental.hidden)
                    && (contains(b.title, search) || contains(b.author, search) || contains(b.narrator, search))) {
                mine.add(rental);
            }
        }
        int start = manage ? r.getInt("start", 0) : 0;
        int rows = manage ? r.getInt("rows", 10) : mine.size();
        List<Object> list = new ArrayList<Object>();
        for (int i = start; i < Math.min(mine.size(), start + rows); i++) {
            list.add(rentalJson(mine.get(i)));
        }
        return ok(Json.obj("rentalsList", list, "numFound", mine.size()));
    }

    /** The signed-in account's loan named by the parameter, still running; or null. */
    private Rental rental(Request r, Account a, String param) {
        for (Rental rental : rentals) {
            if (rental.id.equals(r.get(param)) && rental.account == a && rental.active()) {
                return rental;
            }
        }
        return null;
    }

    private static final String NOT_IN_LIBRARY = "That audiobook is not in your library.";

    private Reply extend(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        // An ended loan may be extended too: from now on.
        Rental rental = null;
        for (Rental each : rentals) {
            if (each.id.equals(r.get("rental_id")) && each.account == a) {
                rental = each;
            }
        }
        if (rental == null) {
            return fail(r, NOT_IN_LIBRARY);
        }
        if (rental.extensions >= catalog.setting("extensions_per_loan")) {
            return fail(r, rental.book.title + " has already been extended.");
        }
        rental.extensions++;
        LocalDateTime from = rental.active() ? rental.expires : LocalDateTime.now().withNano(0);
        rental.expires = from.plusDays(catalog.setting("extension_days"));
        rental.updated = LocalDateTime.now().withNano(0);
        return ok(Json.obj("rental", rentalJson(rental)));
    }

    private Reply archive(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        Rental rental = rental(r, a, "id");
        if (rental == null) {
            return fail(r, NOT_IN_LIBRARY);
        }
        rental.archived = true;
        rental.downloaded = false;
        return ok(rental.book.title + " has been archived.");
    }

    private Reply showHide(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        Rental rental = rental(r, a, "id");
        if (rental == null) {
            return fail(r, NOT_IN_LIBRARY);
        }
        if (!r.get("action").matches("show|hide")) {
            return fail(r, "Unknown library action " + r.get("action") + ".");
        }
        rental.hidden = r.get("action").equals("hide");
        return ok(rental.book.title + (rental.hidden ? " is now hidden." : " is now shown."));
    }

    // ---------------------------------------------------------------------------------------
    // Bookmarks and ratings

    private Reply bookmark(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        Rental rental = rental(r, a, "rental_id");
        if (rental == null) {
            return fail(r, NOT_IN_LIBRARY);
        }
        String action = r.get("action");
        if (action.equals("set_bookmark") || action.equals("set_manual_bookmark")) {
            Bookmark m = new Bookmark();
            m.id = nextId();
            m.rental = rental;
            m.trackId = r.get("track_id");
            m.marked = r.get("marked");
            m.createdTime = System.currentTimeMillis() / 1000;
            m.description = r.get("description");
            if (action.equals("set_bookmark")) {
                rental.bookmark = m;
            } else {
                rental.manualBookmarks.add(m);
            }
            return ok(Json.obj("bookmark", bookmarkJson(m)));
        } else if (action.equals("get_bookmark")) {
            return ok(rental.bookmark == null ? Json.obj() : Json.obj("bookmark", bookmarkJson(rental.bookmark)));
        } else if (action.equals("get_manual_bookmarks")) {
            List<Object> list = new ArrayList<Object>();
            for (Bookmark m : rental.manualBookmarks) {
                list.add(bookmarkJson(m));
            }
            return ok(Json.obj("bookmarks", list));
        }
        return fail(r, "Unknown bookmark action " + action + ".");
    }

    /** A rating from 1 to 5 (a new one replaces the last) of a book the account has borrowed. */
    private Reply rateBook(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        Book b = catalog.books.get(r.get("id"));
        if (b == null) {
            return fail(r, "That audiobook is not in the catalog.");
        }
        if (!r.get("rating").matches("[1-5]")) {
            return fail(r, "Please choose a rating from 1 to 5.");
        }
        boolean borrowed = false;
        for (Rental rental : rentals) {
            borrowed |= rental.account == a && rental.book == b;
        }
        if (!borrowed) {
            return fail(r, "You can rate only audiobooks you have borrowed.");
        }
        ratings.put(a.id + "/" + b.id, Integer.parseInt(r.get("rating")));
        return ok("Thank you for rating " + b.title + ".");
    }

    // ---------------------------------------------------------------------------------------
    // Audio and images

    /**
     * A chapter of a loan. The download host sends it zipped as application/zip, of exactly the
     * size the rentals list gives; the streaming host (the same page on another host) sends the
     * plain MP3. The chapter parameter is the 1-based position, zero-padded ("001").
     */
    private Reply chapter(Request r) {
        Account a = account(r);
        if (a == null) {
            return fail(r, signInFirst(r));
        }
        Rental rental = rental(r, a, "rental_id");
        if (rental == null || !rental.book.id.equals(r.get("book_id"))) {
            return fail(r, NOT_IN_LIBRARY);
        }
        int position = r.getInt("chapter", 0);
        if (position < 1 || position > rental.book.chapterSeconds.length) {
            return fail(r, "There is no chapter " + r.get("chapter") + ".");
        }
        int seconds = rental.book.chapterSeconds[position - 1];
        if (r.host.startsWith("downloads.")) {
            rental.downloaded = true;
            rental.archived = false;
            return Reply.bytes("application/zip", Media.chapterZip(position, seconds), null);
        }
        return Reply.bytes("audio/mpeg", Media.mp3(seconds), r.range);
    }

    private int sampleSeconds(Book b) {
        return Math.min(catalog.setting("sample_seconds"), b.seconds());
    }

    private Reply sample(Request r) {
        Book b = catalog.books.get(r.get("id"));
        if (!r.get("action").equals("sample") || b == null) {
            return fail(r, "There is no sample " + r.get("id") + ".");
        }
        return Reply.bytes("audio/mpeg", Media.mp3(sampleSeconds(b)), r.range);
    }

    /** /jackets/jackets/[large/]d/d/d/EAN.jpg, the three directories being the ean's last digits. */
    private static Reply jacket(Request r) {
        String path = r.path.substring("/jackets/jackets/".length());
        boolean large = path.startsWith("large/");
        if (large) {
            path = path.substring("large/".length());
        }
        int width = large ? 300 : 120;
        int height = large ? 450 : 180;
        if (path.equals("no-jacket.jpg")) {
            return Reply.bytes("image/jpeg", Media.jpeg(Color.GRAY, width, height), null);
        }
        String[] parts = path.split("/");
        if (parts.length != 4 || !parts[3].endsWith(".jpg")) {
            return Reply.notFound();
        }
        String ean = parts[3].substring(0, parts[3].length() - 4);
        if (ean.length() <= 3 || !ean.endsWith(parts[0] + parts[1] + parts[2])) {
            return Reply.notFound();
        }
        return Reply.bytes("image/jpeg", Media.jpeg(Media.jacketColour(ean), width, height), null);
    }

    // ---------------------------------------------------------------------------------------
    // Pages that only tests call: the billing stand-in declines every charge until a test sets
    // the account paid, and a test may make an account a club member without a charge, or move
    // the end of a loan (rental_id, expires as yyyy-MM-dd HH:mm:ss) to let it end, or have the
    // free section offer only some of its lists.

    private Reply setPaid(Request r) {
        Account a = accounts.get(r.get("email").trim().toLowerCase(Locale.ROOT));
        if (a == null) {
            return fail(r, "There is no account for " + r.get("email") + ".");
        }
        a.paid = r.get("paid").equals("1");
        return ok(Json.obj("email", a.email, "paid", a.paid ? "1" : "0"));
    }

    /** lists: the comma-separated ids of the free lists to offer; empty offers them all again. */
    private Reply setFreeLists(Request r) {
        offeredFreeLists.clear();
        for (String id : r.get("lists").split(",")) {
            if (!id.trim().isEmpty()) {
                offeredFreeLists.add(id.trim());
            }
        }
        return ok(Json.obj("lists", new ArrayList<Object>(offeredFreeLists)));
    }

    private Reply setMember(Request r) {
        Account a = accounts.get(r.get("email").trim().toLowerCase(Locale.ROOT));
        if (a == null) {
            return fail(r, "There is no account for " + r.get("email") + ".");
        }
        if (r.get("member").equals("1")) {
            a.club = new Club();
            a.club.since = LocalDate.now();
            a.club.nextBilling = a.club.since.plusMonths(1);
        } else {
            a.club = null;
        }
        return ok(Json.obj("email", a.email, "membership_status", isMember(a) ? "1" : "0"));
    }

    private Reply setExpires(Request r) {
        for (Rental rental : rentals) {
            if (rental.id.equals(r.get("rental_id"))) {
                rental.expires = LocalDateTime.parse(r.get("expires"), DATE_TIME);
                return ok(Json.obj("rental", rentalJson(rental)));
            }
        }
        return fail(r, "There is no loan " + r.get("rental_id") + ".");
    }
}
