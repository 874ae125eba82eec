/*
 * Builds the name/value parameter lists and jacket image URLs used for requests to the app's web
 * service. Each builder starts from getBaseQueryParams, which adds device details, a version value
 * of 6 and a page name from RequestCode.toString. The builder then appends the fields that select
 * an action on that page. Several request codes share one page and differ only by their action
 * value, so the enum mapping and the action strings must stay in step. Callers such as
 * MyBooksRequest join the list onto SERVICE_BASE_URL and supply their own post body.
 */
package com.lorderel.app.server;

import android.os.Build;

import com.lorderel.app.Config;
import com.lorderel.app.model.User;
import com.lorderel.app.util.VersionCodeUtil;

import java.util.ArrayList;
import java.util.List;

public class HTTPRequest {

  public static final String SERVICE_BASE_URL = "https://www.app-service.example/index.php";
  public static final String SEARCH_BASE_URL = "https://www.app-service.example/solr.php";
  public static final String DOWNLOAD_BASE_URL = "https://downloads.example:8443/index.php";
  public static final String JACKETS_URL = "https://cdn.app-service.example/jackets/jackets/";
  public static final String LARGE_JACKETS_URL = "https://cdn.app-service.example/jackets/jackets/large/";

  private static final String MOBILE = "mobile=1"; // mobile paramter
  private static final String VERSION = "v=" + android.os.Build.VERSION.RELEASE;
  private static final String HARDWARE = "hw=" + android.os.Build.HARDWARE;

  private static final String OS = "os=" + android.os.Build.VERSION.SDK_INT;
  private static final String OS_INFO = VERSION + "&" + HARDWARE + "&" + OS;
  private static String authtoken = null;

  /**
   * Identifies each kind of request. URLConnector hands the code back to the listener, so one
   * listener can tell replies apart, as MyBooksRequest.onResponse does.
   */
  public enum RequestCode {
    REQ_CODE_LOGIN, REQ_CODE_SIGNUP, REQ_CODE_BROWSE, REQ_CODE_BROWSE_MAIN, REQ_CODE_SEARCH,
    REQ_CODE_MY_BOOKS, REQ_CODE_MY_BOOKS_SEARCH, REQ_CODE_BILLING_HISTORY, REQ_CODE_DOWNLOAD,
    REQ_CODE_DOWNLOAD_WEB, REQ_CODE_CHANGE_PWD, REQ_CODE_GET_USER, REQ_CODE_EDIT_ACC_DTLS,
    REQ_CODE_GET_FAQ_NOOK, REQ_CODE_GET_FAQ, REQ_CODE_WHAT_IS_ABN, REQ_CODE_FORGOT_PWD,
    REQ_CODE_BROWSE_DETAIL, REQ_CODE_CONTACT, REQ_CODE_SEARCH_AUTHOR, REQ_CODE_SEARCH_TITLE,
    REQ_CODE_RATE_BOOK, REQ_CODE_ARCHIVE, REQ_CODE_FILTER, REQ_CODE_NEW_RENTAL, REQ_CODE_SET_BOOKMARK, REQ_CODE_GET_BOOKMARK,
    REQ_CODE_GET_CLUB_PLAN, REQ_CODE_ACTIVATE_CLUB_PLAN, REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN, REQ_CODE_ACTIVATE_FREE_MONTH_PLAN, REQ_CODE_EDIT_BILLING_INFO,
    REQ_CODE_LOGOUT, REQ_CODE_GET_WISHLIST, REQ_CODE_ADD_WISHLIST, REQ_CODE_REMOVE_WISHLIST, REQ_CODE_SET_MANUAL_BOOKMARK, REQ_CODE_GET_MANUAL_BOOKMARK,
    REQ_CODE_GET_UPDATED_PRICING, REQ_CODE_MANAGE_LIBRARIES, REQ_CODE_NEW_EXTENSION;



    /**
     * Maps a code to the page value sent to the service. Several codes share a page: login and
     * get-user, both my-books codes, browse and filter, the bookmark codes, the club-plan codes
     * and the wishlist codes, so the action parameter is what separates them.
     * REQ_CODE_SEARCH_AUTHOR and REQ_CODE_SEARCH_TITLE have no case and fall to the default,
     * giving unknown. A null code throws NullPointerException at the switch.
     */
    public static String toString(RequestCode requestCode) {
      String str;
      switch (requestCode) {
        case REQ_CODE_LOGIN:
          str = "account_details";
          break;
        case REQ_CODE_SIGNUP:
          str = "signup";
          break;
        case REQ_CODE_BROWSE:
          str = "genres";
          break;
        case REQ_CODE_BROWSE_DETAIL:
          str = "book_details";
          break;
        case REQ_CODE_BROWSE_MAIN:
          str = "browsemain";
          break;
        case REQ_CODE_SEARCH:
          str = "search";
          break;
        case REQ_CODE_MY_BOOKS:
        case REQ_CODE_MY_BOOKS_SEARCH:
          str = "mybooks";
          break;
        case REQ_CODE_BILLING_HISTORY:
          str = "billing_history";
          break;
        case REQ_CODE_DOWNLOAD:
          // The download page name depends on Config.isLenderApp, so the same code can reach two
          // different pages.
          str = (Config.isLenderApp() ? "download_abl" : "download");
          break;
        case REQ_CODE_DOWNLOAD_WEB:
          str = "download_web";
          break;
        case REQ_CODE_CHANGE_PWD:
          str = "change_password";
          break;
        case REQ_CODE_GET_USER:
          str = "account_details";
          break;
        case REQ_CODE_EDIT_ACC_DTLS:
          str = "edit_account_details";
          break;
        case REQ_CODE_GET_FAQ_NOOK:
          str = "faq_nook";
          break;
        case REQ_CODE_GET_FAQ:
          str = "faq";
          break;
        case REQ_CODE_WHAT_IS_ABN:
          str = "learn_more";
          break;
        case REQ_CODE_FORGOT_PWD:
          str = "forgot_password";
          break;
        case REQ_CODE_CONTACT:
          str = "contact";
          break;
        case REQ_CODE_RATE_BOOK:
          str = "rate_book";
          break;
        case REQ_CODE_ARCHIVE:
          str = "archive_books";
          break;
        case REQ_CODE_FILTER:
          str = "genres";
          break;
        case REQ_CODE_NEW_RENTAL:
          str = "new_rental";
          break;
        case REQ_CODE_GET_BOOKMARK:
        case REQ_CODE_SET_BOOKMARK:
          str = "add_bookmark";
          break;
        case REQ_CODE_GET_CLUB_PLAN:
        case REQ_CODE_ACTIVATE_FREE_MONTH_PLAN:
        case REQ_CODE_ACTIVATE_CLUB_PLAN:
        case REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN:
          str = "manage_club_membership";
          break;
        case REQ_CODE_EDIT_BILLING_INFO:
          str = "edit_billing_info";
          break;
        case REQ_CODE_LOGOUT:
          str = "logout";
          break;
        case REQ_CODE_GET_WISHLIST:
          str = "wishlist";
          break;
        case REQ_CODE_ADD_WISHLIST:
        case REQ_CODE_REMOVE_WISHLIST:
          str = "managewishlist";
          break;
        case REQ_CODE_GET_MANUAL_BOOKMARK:
        case REQ_CODE_SET_MANUAL_BOOKMARK:
          str = "add_bookmark";
          break;
        case REQ_CODE_GET_UPDATED_PRICING:
          str = "book_info";
          break;
        case REQ_CODE_MANAGE_LIBRARIES:
          str = "manage_libraries";
          break;
        case REQ_CODE_NEW_EXTENSION:
          str = "new_extension";
          break;
        default:
          str = "unknown";
      }
      return str;
    }


  }


  /**
   * Replaces the single static token held for the whole process, so the last caller wins.
   */
  public static void setAuthToken(String token) {
    authtoken = token;
  }
  /**
   * Returns a fresh mutable list on every call, so callers can append to it without affecting
   * other requests. The order is v, hw, os, mobile, json, page, version, where os is android-
   * followed by VersionCodeUtil's name for the SDK level. For example, REQ_CODE_RATE_BOOK yields
   * page=rate_book.
   */
  public static List<NameValue> getBaseQueryParams(RequestCode requestCode) {
    List<NameValue> data = new ArrayList<>();
    data.add(new NameValue("v", android.os.Build.VERSION.RELEASE));
    data.add(new NameValue("hw", android.os.Build.HARDWARE));
    data.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(Build.VERSION.SDK_INT)));
    data.add(new NameValue("mobile", "1"));
    data.add(new NameValue("json", "1"));
    data.add(new NameValue("page", RequestCode.toString(requestCode)));
    data.add(new NameValue("version", Integer.toString(6)));
    return data;
  }

  /**
   * Uses the login code, so page is account_details even for a sign-up. The user object then
   * appends its own fields through putAllParams.
   */
  public static List<NameValue> getSignupQueryParams(User user) {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_LOGIN);
    if (user.isSignup()) {
      user.putAllParams(data);
    } else {
      user.putAllParams(data);
    }
    return data;
  }

  public static List<NameValue> getBrowseQueryParams() {
    List<NameValue> data =
        getBaseQueryParams(RequestCode.REQ_CODE_BROWSE);
    // The browse, browse-detail, search and filter lists each carry an alloy key with an empty
    // value alongside the base fields.
    data.add(new NameValue("alloy", ""));
    return data;
  }

  public static List<NameValue> getBrowseDetailQueryParams() {
    List<NameValue> data =
        getBaseQueryParams(RequestCode.REQ_CODE_BROWSE_DETAIL);
    data.add(new NameValue("alloy", ""));
    return data;
  }

  public static List<NameValue> getBrowseMainQueryParams() {
    List<NameValue> data =
        getBaseQueryParams(RequestCode.REQ_CODE_BROWSE_MAIN);
    return data;
  }

  public static List<NameValue> getNewRentalQueryParams() {
    List<NameValue> data =
        getBaseQueryParams(RequestCode.REQ_CODE_NEW_RENTAL);
    // Adds android=1 on top of the base mobile=1 flag.
    data.add(new NameValue("android", "1"));
    return data;
  }

  public static List<NameValue> getUserQueryParams() {
    List<NameValue> data =
        getBaseQueryParams(RequestCode.REQ_CODE_GET_USER);
    return data;
  }

  public static List<NameValue> getRateBookParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_RATE_BOOK);
    return data;
  }

  public static List<NameValue> getClubPricingParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_GET_CLUB_PLAN);
    data.add(new NameValue("action", "get_pricing"));
    return data;
  }

  /**
   * Activation and deactivation share REQ_CODE_ACTIVATE_CLUB_PLAN and the manage_club_membership
   * page. Only the action value, activate or deactivate, tells the service which one to do.
   */
  public static List<NameValue> activateClubPricingParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_ACTIVATE_CLUB_PLAN);
    data.add(new NameValue("action", "activate"));
    return data;
  }

  /**
   * Sends exactly the same parameters as the plain activation, because both codes map to the same
   * page. Only the request code differs, which matters to the listener receiving the reply, not to
   * the service.
   */
  public static List<NameValue> activate50OffClubPricingParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN);
    data.add(new NameValue("action", "activate"));
    return data;
  }

  /**
   * Sends action cancelpromo to the club page under the free-month code.
   */
  public static List<NameValue> activateFreeMonthParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_ACTIVATE_FREE_MONTH_PLAN);
    data.add(new NameValue("action", "cancelpromo"));
    return data;
  }

  /**
   * Differs from activateClubPricingParams only in its action value.
   */
  public static List<NameValue> deactivateClubPricingParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_ACTIVATE_CLUB_PLAN);
    data.add(new NameValue("action", "deactivate"));
    return data;
  }

  public static List<NameValue> getEditBillingInfoParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_EDIT_BILLING_INFO);
    return data;
  }


  /**
   * Get and set both go to page add_bookmark. The action value is what distinguishes a read from a
   * write.
   */
  public static List<NameValue> getBookmarkParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_GET_BOOKMARK);
    data.add(new NameValue("action", "get_bookmark"));
    return data;
  }

  public static List<NameValue> getSetBookmarkParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_SET_BOOKMARK);
    data.add(new NameValue("action", "set_bookmark"));
    return data;
  }

  public static List<NameValue> getNookFaqQueryParams() {
    List<NameValue> data =
        getBaseQueryParams(RequestCode.REQ_CODE_GET_FAQ_NOOK);
    return data;
  }

  public static List<NameValue> getFaqQueryParams() {
    List<NameValue> data =
        getBaseQueryParams(RequestCode.REQ_CODE_GET_FAQ);
    return data;
  }

  public static List<NameValue> getWhatIsABNQueryParams() {
    List<NameValue> data =
        getBaseQueryParams(RequestCode.REQ_CODE_WHAT_IS_ABN);
    return data;
  }

  public static List<NameValue> getSearchQueryParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_SEARCH);
    data.add(new NameValue("alloy", ""));
    return data;
  }

  public static List<NameValue> getFilterQueryParams() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_FILTER);
    data.add(new NameValue("alloy", ""));
    return data;
  }

  /**
   * Uses the set-manual-bookmark code and adds no action value, so the request reaches
   * add_bookmark with only the base fields.
   */
  public static List<NameValue> getManualBookmark() {
    List<NameValue> data = getBaseQueryParams(RequestCode.REQ_CODE_SET_MANUAL_BOOKMARK);
    return data;
  }

  /**
   * Builds its own list rather than starting from the base one. It carries only v, hw, os and
   * version, with no mobile, json or page fields.
   */
  public static List<NameValue> getSearchParams() {
    List<NameValue> data = new ArrayList<NameValue>();
    data.add(new NameValue("v", android.os.Build.VERSION.RELEASE));
    data.add(new NameValue("hw", android.os.Build.HARDWARE));
    data.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(Build.VERSION.SDK_INT)));
    data.add(new NameValue("version", Integer.toString(6)));
    return data;
  }

  /**
   * Built by hand instead of from the base list, in a different field order. It includes the
   * download page name, which depends on Config.isLenderApp, plus the rental, book and chapter
   * identifiers. Null arguments are passed into NameValue unchanged.
   */
  public static List<NameValue> getDownloadQueryParams(
      String rentalId, String bookId, String chapter) {
    List<NameValue> data = new ArrayList<>();
    data.add(new NameValue("mobile", "1"));
    data.add(new NameValue("v", android.os.Build.VERSION.RELEASE));
    data.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(Build.VERSION.SDK_INT)));
    data.add(new NameValue("hw", android.os.Build.HARDWARE));
    data.add(new NameValue("json", "1"));
    data.add(new NameValue("page", RequestCode.toString(RequestCode.REQ_CODE_DOWNLOAD)));
    data.add(new NameValue("rental_id", rentalId));
    data.add(new NameValue("book_id", bookId));
    data.add(new NameValue("chapter", chapter));
    data.add(new NameValue("version", Integer.toString(6)));
    return data;
  }

  /**
   * Has the same hand-built shape as the download list, but the rental id goes under the key id
   * rather than rental_id.
   */
  public static List<NameValue> getArchiveQueryParams(String rentalId) {
    List<NameValue> data = new ArrayList<>();
    data.add(new NameValue("mobile", "1"));
    data.add(new NameValue("v", android.os.Build.VERSION.RELEASE));
    data.add(new NameValue("os", "android-" + VersionCodeUtil.getOSName(Build.VERSION.SDK_INT)));
    data.add(new NameValue("hw", android.os.Build.HARDWARE));
    data.add(new NameValue("json", "1"));
    data.add(new NameValue("page", RequestCode.toString(RequestCode.REQ_CODE_ARCHIVE)));
    data.add(new NameValue("id", rentalId));
    data.add(new NameValue("version", Integer.toString(6)));
    return data;
  }


  /**
   * Defaults to the small jacket folder.
   */
  public static String getJacketUrl(String audioBookId) {
    return getJacketUrl(audioBookId, false);
  }

  /**
   * Spreads images over nested folders named by the id's last three characters. For id 12345, len
   * is 5, so substrings (2,3), (3,4) and (4,5) give 3, 4 and 5, and the URL ends 3/4/5/12345.jpg.
   * A null id, or one of three characters or fewer, gets no-jacket.jpg.
   */
  public static String getJacketUrl(String audioBookId, boolean getLargeImage) {
    String jacketUrl = getLargeImage ? LARGE_JACKETS_URL : JACKETS_URL;
    if (audioBookId != null && audioBookId.length() > 3) {
      int len = audioBookId.length();
      return jacketUrl + audioBookId.substring(len - 3, len - 2)
          + '/' + audioBookId.substring(len - 2, len - 1) + '/'
          + audioBookId.substring(len - 1, len) + '/' + audioBookId + ".jpg";
    }
    return jacketUrl + "no-jacket.jpg";
  }

}
