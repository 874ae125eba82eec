/*
 * Fetches the user's book library from the service and hands the parsed list to a
 * MyBooksResponseListener. getMyLibrary reads the whole library and falls back to the copy stored
 * by UserLibraryData when the device is offline. getMyBooks asks for one search page described by
 * a Pagination. Both post the auth token and device id and register this object as the
 * URLConnector listener, so replies arrive in onResponse, which routes them by request code. The
 * listener and pagination are shared fields, so a listener must be set before a reply arrives, and
 * a second getMyBooks call replaces the first call's pagination.
 */
package com.lorderel.app.server;

import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.lorderel.app.APIContext;
import com.lorderel.app.R;
import com.lorderel.app.localdata.UserLibraryData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.parser.LibraryBookParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class MyBooksRequest implements URLConnector.URLListener {
  private User user;
  private APIContext apiContext;
  private MyBooksResponseListener responseListener;
  private Pagination pagination;

  public MyBooksRequest(User user, APIContext apiContext) {
    this.user = user;
    this.apiContext = apiContext;
  }

  public void setResponseListener(MyBooksResponseListener responseListener) {
    this.responseListener = responseListener;
  }

  /**
   * Does nothing once the owning context has finished. This method takes no listener, so replies
   * go to whichever one was set through setResponseListener.
   */
  public void getMyLibrary(View loadingPb) {
    if (apiContext.isFinished()) {
      return;
    }
    // Offline: serve the library from the local store
    if (URLConnector.getConnectivityStatus(apiContext.getContext()) == URLConnector.TYPE_NOT_CONNECTED) {
      // The stored text goes through the same parser as a live reply, and no network call or
      // loader view is used.
      UserLibraryData userLibrary = new UserLibraryData(new UserLibraryData.UserLibraryGetListener() {
        @Override
        public void onUserLibraryGet(String response) {
          processResponse(parseMyLibraryResponse(response));
        }
      });
      userLibrary.getMyLibrary(user.email);
      return;
    }
    List<NameValue> queryParams = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS);
    // Create URL string
    String urlString = HTTPRequest.SERVICE_BASE_URL + "?" + URLConnector.toGetURLString(queryParams);
    // Encode the body of your post
    List<NameValue> postParams = new ArrayList<NameValue>();
    String androidId = Settings.Secure.getString(apiContext.getContext().getContentResolver(),
        Settings.Secure.ANDROID_ID);
    String authToken = user.authToken != null ? user.authToken : "";
    postParams.add(new NameValue("auth_token", authToken));
    postParams.add(new NameValue("device_id", androidId));
    URLConnector conn = new URLConnector(apiContext.getContext(), null);
    conn.setLoader(loadingPb);
    // The flag after the method name is true exactly when no loader view was given.
    conn.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS, urlString, "post",
        loadingPb == null, postParams, this);
  }


  public void getMyBooks(View loadingPb, Pagination pagination, MyBooksResponseListener
      responseListener) {
    if (apiContext.isFinished()) {
      return;
    }
    // Kept in fields because onResponse needs them when the asynchronous reply comes back.
    this.pagination = pagination;
    this.responseListener = responseListener;
    List<NameValue> queryParams = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS);
    // Create URL string
    String urlString = HTTPRequest.SERVICE_BASE_URL + "?" + URLConnector.toGetURLString(queryParams);
    // Encode the body of your post
    List<NameValue> postParams = new ArrayList<NameValue>();
    String androidId = Settings.Secure.getString(apiContext.getContext().getContentResolver(),
        Settings.Secure.ANDROID_ID);
    String authToken = user.authToken != null ? user.authToken : "";
    postParams.add(new NameValue("auth_token", authToken));
    postParams.add(new NameValue("device_id", androidId));
    postParams.add(new NameValue("manageAudiobooks", "1"));
    // Search, start and rows come from Pagination as strings. For example, after one nextPage call
    // from a reset, start is 10 and rows is 10.
    postParams.add(new NameValue("search", pagination.getSearch()));
    postParams.add(new NameValue("start", pagination.getStart()));
    postParams.add(new NameValue("rows", pagination.getRows()));
    // Logs the post body without its first two entries, the auth token and the device id.
    Log.i("search", "getMyBooks=" + postParams.subList(2, postParams.size()).toString());
    URLConnector conn = new URLConnector(apiContext.getContext(), null);
    conn.setLoader(loadingPb);
    // Sent under the search code so that onResponse updates the pagination, although the URL and
    // page match the full-library request.
    conn.executeAsync(HTTPRequest.RequestCode.REQ_CODE_MY_BOOKS_SEARCH, urlString, "post",
        loadingPb == null, postParams, this);
  }

  @Override
  public void onResponse(HTTPRequest.RequestCode reqCode, String response) {
    Log.i("search", "getMyBooks=" + response);
    // Replies that arrive after the context has finished are dropped.
    if (apiContext.isFinished()) {
      return;
    }
    switch (reqCode) {
      case REQ_CODE_MY_BOOKS_SEARCH:
        List<LibraryModel> libraryModelList = parseMyLibraryResponse(response);

        // Recording how many items came back lets Pagination.hasNextPage decide whether another
        // page may exist.
        if (pagination != null) {
          pagination.setPage(libraryModelList);
        }
        processResponse(libraryModelList);
        break;
      case REQ_CODE_MY_BOOKS:
        // The online full-library reply is cached here and then handed to the listener.
        libraryModelList = parseMyLibraryResponse(response);
        // Only a non-empty parsed list is cached, so a failed or empty reply leaves the stored
        // offline copy unchanged. The raw reply text is stored, keyed by the user's email, rather
        // than the parsed list.
        if (libraryModelList != null && !libraryModelList.isEmpty()) {
          UserLibraryData userLibrary = new UserLibraryData();
          userLibrary.insertOrUpdateUserLibrary(user.email, response);
        }
        processResponse(libraryModelList);
        break;
    }
  }

  @Override
  public void onCancel(boolean isInternetIssue) {

  }

  /**
   * On a parse failure, the error strings are joined with no separator and shown in a dialog
   * titled with the my_library string, and null is returned, so listeners must accept a null list.
   */
  private List<LibraryModel> parseMyLibraryResponse(String response) {
    List<LibraryModel> libraryModelList;
    LibraryBookParser libraryBookParser = new LibraryBookParser();
    if (libraryBookParser.parse(response)) {
      libraryModelList = libraryBookParser.getLibraryModels();
    } else {
      String errMsg = "";
      List<String> errors = libraryBookParser.getErrors();
      for (String error : errors) {
        errMsg += error;
      }
      DialogUtil.showOkDialog(apiContext.getContext(), R.string.my_library, errMsg.trim());
      libraryModelList = null;
    }
    return libraryModelList;
  }

  /**
   * With no listener set, the result is discarded.
   */
  private void processResponse(List<LibraryModel> libraryModelList) {
    if (responseListener != null) {
      responseListener.onResponse(libraryModelList);
    }
  }

  public interface MyBooksResponseListener {
    void onResponse(List<LibraryModel> libraryModelList);
  }
}
