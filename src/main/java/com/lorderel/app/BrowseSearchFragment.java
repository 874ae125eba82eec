/*
 * Provides the catalog search screen. A non-keyboard search event clears the results and starts a
 * new pair of requests, one matching authors and one matching titles. A keyboard submit instead
 * opens BrowseDetailFragment with the text. The nested SearchRequests class sends both requests,
 * merges their parsed results into one list and calls back once both have answered. The fragment
 * then gives that list to the ListView adapter. Only the latest SearchRequests is kept, and the
 * previous one is cancelled before a new one starts.
 */
package com.lorderel.app;

import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.adapter.BrowseSearchResultAdapter;
import com.lorderel.app.model.BrowseSearchResultModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.SearchResultParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class BrowseSearchFragment extends BaseFragment {

    public static final String TAG = "BrowseSearchFragment";
    /**
     * Backing list shared with the adapter. It is cleared in place at the start of each new
     * search, so old rows disappear before new results arrive.
     */
    private List<BrowseSearchResultModel> lstSearchResultModels = new ArrayList<>();
    private BrowseSearchResultAdapter searchResultAdapter;
    private ListView browseSearchLv;
    private TextView searchEmptyTv;
    private User user;
    /**
     * The latest search, kept so that a newer query can cancel it; null before the first query.
     */
    private SearchRequests searchRequests;

    public static BrowseSearchFragment newInstance() {
        BrowseSearchFragment fragment = new BrowseSearchFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse_search, container, false);
        user = new User(getContext());

        browseSearchLv = (ListView) view.findViewById(R.id.browse_search_lv);
        searchEmptyTv = (TextView) view.findViewById(R.id.search_empty_tv);

        final View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the keyboard before leaving. The same listener serves the back icon and
                // the cancel action of the search views.
                Config.hideKeyboard(getContext(), getHeader().getSearchEt());
                popFragment();
            }
        };

        getABNActionBar(view)
                .setTitle(R.string.search, null)
                .setLeft(R.drawable.back_icon, backListener)
                .showSearchViews(R.string.search, new Header.SearchListener() {
                    @Override
                    public void onSearch(String searchText, boolean isSearchInKeyBoard) {
                        // Search events are ignored while the fragment is not visible.
                        if (isVisible()) {
                            // A keyboard submit passes the text to BrowseDetailFragment through
                            // the isFromSearch and key arguments and sends no request from here.
                            if (isSearchInKeyBoard) {
                                Bundle bundle = new Bundle();
                                bundle.putBoolean("isFromSearch", true);
                                bundle.putString("key", searchText);

                                showFragment("BrowseDetailFragment", bundle);
                            } else {
                                lstSearchResultModels.clear();
                                searchResultAdapter.setList(lstSearchResultModels);
                                // Empty text only resets the empty view's message. Non-empty text
                                // shows the query and starts the requests.
                                if (searchText.length() > 0) {
                                    searchEmptyTv.setText("Result: " + searchText);

                                    // Cancels the earlier pair's connectors. A new SearchRequests
                                    // is built for every query, so each query gets its own result
                                    // list and error strings.
                                    if (searchRequests != null) {
                                        searchRequests.cancel();
                                    }
                                    searchRequests = new SearchRequests(BrowseSearchFragment.this,
                                            user,
                                            new SearchRequests.SearchListener() {
                                                @Override
                                                public void onResult(List<BrowseSearchResultModel> list, String errorMsg) {
                                                    // Results arrive asynchronously, so they are applied
                                                    // only while the fragment is attached. The list is
                                                    // shown even when an error message is also reported.
                                                    if (isAdded()) {
                                                        updateItems(list);
                                                        if (!TextUtils.isEmpty(errorMsg)) {
                                                            DialogUtil.showOkDialog(getContext(), R.string.search, errorMsg.trim());
                                                        }
                                                    }
                                                }
                                            }).search(searchText);
                                } else {
                                    searchEmptyTv.setText(R.string.search_empty_view);
                                }
                            }
                        }
                    }
                }, R.string.cancel, backListener);

        // setList binds the shared list, which stays the adapter's data until updateItems swaps in
        // a result list.
        searchResultAdapter = new BrowseSearchResultAdapter(getContext(), this);
        browseSearchLv.setAdapter(searchResultAdapter);
        searchResultAdapter.setList(lstSearchResultModels);

        // The empty view appears whenever the adapter has no rows, so its text serves as the
        // status line: the query, a no-results message or the empty prompt.
        browseSearchLv.setEmptyView(searchEmptyTv);
        return view;
    }

    /**
     * Replaces the adapter's data with the merged list. Only when the list is empty does the empty
     * view's text change, from the query to a no-results message.
     */
    private void updateItems(List<BrowseSearchResultModel> list) {
        Log.d(TAG, "updateItems count=" + list.size());
        searchResultAdapter.setList(list);
        if (list.size() == 0) {
            searchEmptyTv.setText("No Results Available");
        }
    }

    // Runs the author and title searches together and reports once both have answered
    private static class SearchRequests implements URLConnector.URLListener {
        /**
         * Number of requests each search sends, one for authors and one for titles. The countdown
         * in onResponse starts from this value.
         */
        private final int MAX_REQUESTS = 2;
        private int remainingRequests = MAX_REQUESTS;
        private User user;
        private URLConnector titleURLConnector;
        private URLConnector authorURLConnector;
        private BaseFragment baseFragment;
        private SearchListener searchListener;

        /**
         * Merged results of both requests, in the order their answers arrive rather than the order
         * they were sent.
         */
        private List<BrowseSearchResultModel> list;
        /**
         * Error text gathered separately for each request. It stays empty when that request
         * parsed.
         */
        private String authorError;
        private String titleError;

        private SearchRequests(BaseFragment baseFragment, User user, SearchListener searchListener) {
            this.user = user;
            this.baseFragment = baseFragment;
            this.searchListener = searchListener;
            this.list = new ArrayList<>();
            authorError = "";
            titleError = "";
        }

        /**
         * Resets the countdown and fires both requests, then returns this so construction and
         * search can be chained. list and the error strings are not reset, so a second call on the
         * same instance would add to the earlier results.
         */
        public SearchRequests search(CharSequence query) {
            remainingRequests = MAX_REQUESTS;
            getAuthorSearchResult(query);
            getTitleSearchResult(query);
            return this;
        }

        public void cancel() {
            if (authorURLConnector != null) {
                authorURLConnector.cancelRequest();
            }
            if (titleURLConnector != null) {
                titleURLConnector.cancelRequest();
            }
        }

        /**
         * Sends the author query. Fixed parameters go in the URL, while the token, device ID and a
         * Solr-style query string travel as POST fields. The text is percent-encoded and wrapped
         * in %22, an encoded double quote. For example, "jane doe" becomes
         * author_autosuggest:%22jane%20doe%22. Results are grouped by author_exact, with at most 7
         * rows.
         */
        private void getAuthorSearchResult(CharSequence query) {
            // Stops this instance's author request if one was already started, before the
            // connector is replaced.
            if (authorURLConnector != null) {
                authorURLConnector.cancelRequest();
            }

            List<NameValue> nameValuePairs = HTTPRequest.getSearchParams();

            String url = "https://www.catalog.example/solr.php?" + URLConnector.toGetURLString(nameValuePairs);

            String deviceId = Settings.Secure.getString(baseFragment.getActivity()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValue> postParams = new ArrayList<>();
            postParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
            postParams.add(new NameValue("device_id", deviceId));
            postParams.add(new NameValue("query", "q=author_autosuggest:%22" + Uri.encode(query.toString()) + "%22&group=true&group.field=author_exact&rows=7&defType=edismax"));
            authorURLConnector = new URLConnector(baseFragment.getActivity(),
                    DialogUtil.createProgressDialog(baseFragment.getActivity(), 0));
            authorURLConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SEARCH_AUTHOR,
                    url,
                    "post", true, postParams, this);
        }

        /**
         * Works like the author request, but matches title_autosuggest and groups by title_exact.
         */
        private void getTitleSearchResult(CharSequence query) {
            if (titleURLConnector != null) {
                titleURLConnector.cancelRequest();
            }

            List<NameValue> nameValuePairs = HTTPRequest.getSearchParams();

            String url = "https://www.catalog.example/solr.php?" + URLConnector.toGetURLString(nameValuePairs);

            String deviceId = Settings.Secure.getString(baseFragment.getActivity()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValue> postParams = new ArrayList<>();
            postParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
            postParams.add(new NameValue("device_id", deviceId));
            postParams.add(new NameValue("query", "q=title_autosuggest:%22" + Uri.encode(query.toString()) + "%22&group=true&group.field=title_exact&rows=7&defType=edismax"));
            titleURLConnector = new URLConnector(baseFragment.getActivity(),
                    DialogUtil.createProgressDialog(baseFragment.getActivity(), 0));
            titleURLConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SEARCH_TITLE,
                    url,
                    "post", true, postParams, this);
        }

        @Override
        public void onCancel(boolean isBackPressed) {

        }

        @Override
        public void onResponse(HTTPRequest.RequestCode reqCode, String jsonString) {
            // Each answer counts down once, success or failure, so a failed request still lets the
            // callback fire.
            switch (reqCode) {
                case REQ_CODE_SEARCH_AUTHOR: {
                    --remainingRequests;
                    SearchResultParser parser = new SearchResultParser();
                    if (parser.parseAuthor(jsonString)) {
                        list.addAll(parser.getResultModels());
                    } else {
                        String errorStr = "";
                        for (String error :
                                parser.getErrors()) {
                            errorStr += error;
                        }

                        authorError += errorStr;
                    }
                }
                break;
                case REQ_CODE_SEARCH_TITLE: {
                    --remainingRequests;
                    SearchResultParser parser = new SearchResultParser();
                    if (parser.parseTitle(jsonString)) {
                        list.addAll(parser.getResultModels());
                    } else {
                        String errorStr = "";
                        for (String error :
                                parser.getErrors()) {
                            errorStr += error;
                        }
                        titleError += errorStr;
                    }
                }
                break;
            }

            // With a starting count of 2, the first answer leaves 1 and nothing is reported. The
            // second leaves 0, and the listener gets the merged list. Only one error is passed on:
            // the author error if it is non-empty, otherwise the title error, which may itself be
            // empty.
            if (remainingRequests <= 0 && searchListener != null) {
                searchListener.onResult(list, !TextUtils.isEmpty(authorError) ? authorError : titleError);
            }
        }

        public interface SearchListener {
            void onResult(List<BrowseSearchResultModel> list, String errorMsg);
        }
    }
}
