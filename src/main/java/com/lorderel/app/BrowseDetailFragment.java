/*
 * Displays one level of a browse category (a sub-genre list, a list of free categories or a paged
 * list of books) or the books returned by a search or filter, all in one ListView. onCreateView
 * reads the navigation arguments, picks the adapter and sends the matching first request. Each
 * request method builds POST parameters and sends them through URLConnector, with this fragment as
 * the listener. onResponse parses the reply by request code, adds book pages to the shared
 * myBookList and sets fetchedAll. The scroll listener reads fetchedAll to decide whether reaching
 * the bottom of the list loads the next page through pageOffset. The isFromSearch and isFromFilter
 * flags pick among four request builders, for the first page and for every later page.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.adapter.BrowseDetailAdapter;
import com.lorderel.app.adapter.BrowseSubGenreAdapter;
import com.lorderel.app.adapter.FreeCategoriesAdapter;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.FreeCategoryModel;
import com.lorderel.app.model.Genres;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BrowseBookParser;
import com.lorderel.app.server.parser.FreeBookParser;
import com.lorderel.app.server.parser.GenresParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the sub-genres, free categories or paged book lists of a browse
 * category, as well as search and filter results.
 * Use the {@link BrowseDetailFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BrowseDetailFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "BrowseDetailFragment";
    private Context context;
    private BrowseMain browseMain;
    private Genres genres;
    private List<FreeCategoryModel> lstFreeCategoryModels;
    private List<Genres> lstGenres;
    private BrowseDetailAdapter browseDetailAdapter;
    /**
     * Books from every page loaded so far, in order. It is cleared when a reply for page 0 arrives
     * and appended to for later pages, so its size also tells the request builders which pages are
     * already present.
     */
    private List<BrowseBookModel> myBookList = new ArrayList<>();
    private BrowseSubGenreAdapter subGenreAdapter;
    private FreeCategoriesAdapter freeCategoriesAdapter;
    private ListView browseDetailLv;
    private TextView emptyListTv;
    private User user;
    /**
     * Set when the free-category reply holds a single public-domain category and the fragment
     * moves straight on to it. If the view is created again later, onCreateView pops this fragment
     * instead of building it.
     */
    private boolean needToPop = false;

    /**
     * Zero-based page index. The request start index is pageOffset times Config.PAGE_SIZE, so page
     * 2 with a page size of 20 asks for rows from index 40.
     */
    private int pageOffset = 0;
    /**
     * True once a page shorter than Config.PAGE_SIZE has arrived. It is also set to true while a
     * next page is being requested, so repeated idle scroll events at the bottom don't send
     * duplicate requests. Starting true means no paging happens before the first reply.
     */
    private boolean fetchedAll = true;


    private String gid;
    private String gname;

    private LinearLayout bottomLoaderLl;
    /**
     * Together with isFromFilter, this picks one of four request builders: browse, filter without
     * search, search, or filter over search.
     */
    private boolean isFromSearch = false;
    private boolean isFromFilter = false;
    private String author;
    private String key;
    private String sort;
    private String fictionNonFiction;
    private String abr;
    private String rating;
    private String month;
    private String year;
    private String publishedBy;
    /**
     * Free-list selector from the arguments, normalised to an empty string in onCreateView. Empty
     * means the top list of free categories is shown rather than books.
     */
    private String freeListType;

    public static BrowseDetailFragment newInstance() {
        BrowseDetailFragment fragment = new BrowseDetailFragment();
        return fragment;
    }


    public BrowseDetailFragment() {
        // Required empty public constructor
    }


    private View.OnClickListener backListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            popFragment();
        }
    };
    /**
     * Opens BrowseSearchFragment without passing any arguments.
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View view) {
            showFragment("BrowseSearchFragment");

        }
    };

    /**
     * Puts the back, search and filter actions on the header; it is called again after each title
     * change in onCreateView and onResponse.
     */
    private void attachHeaderActions() {
        getHeader()
                .setLeft(R.drawable.back_icon, backListener)
                .setRight(R.drawable.search_icon, searchClickListener)
                .setExtraRight(R.drawable.filter_icon, filterShortClickListener);
    }


    private View.OnClickListener filterShortClickListener = new View.OnClickListener() {


        @Override
        public void onClick(View v) {
            // Forwards the current browse or search context to FilterFragment, so the filter
            // applies to this same category or query. freeListType is only included when a list
            // has been chosen.
            Bundle bundle = new Bundle();
            bundle.putString("author", author);
            bundle.putString("key", key);
            bundle.putBoolean("isFromSearch", isFromSearch);
            if (freeListType != null && !freeListType.isEmpty()) {
                bundle.putString("freeListType", freeListType);
            }
            bundle.putSerializable("browseMain", browseMain);
            bundle.putSerializable("genres", genres);
            bundle.putString("gid", gid);
            bundle.putString("gname", gname);
            showFragment("FilterFragment", bundle);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_browse_detail, container, false);
        // On this path the fragment pops itself before touching any views, so no adapter or scroll
        // listener is installed; the inflated view is still returned.
        if (needToPop) {
            popFragment();
        } else {
            context = view.getContext();
            user = new User(context);
            browseDetailLv = (ListView) view.findViewById(R.id.browse_detail_lv);
            bottomLoaderLl = (LinearLayout) view.findViewById(R.id.bottom_loader_ll);
            emptyListTv = (TextView) view.findViewById(R.id.empty_list_tv);
            emptyListTv.setVisibility(View.GONE);
            getABNActionBar(view)
                    .setTitle(R.string.browse, null)
                    .setLeft(R.drawable.back_icon, backListener)
                    .setRight(R.drawable.search_icon, searchClickListener);

            // Hides the soft keyboard, using the activity's decor view, when this screen is built.
            Config.hideKeyboard(context, getActivity().getWindow().getDecorView());


            // getArguments must be non-null here. Every key is optional, and missing strings stay
            // null, except freeListType.
            Bundle bundle = getArguments();
            browseMain = (BrowseMain) bundle.getSerializable("browseMain");
            genres = (Genres) bundle.getSerializable("genres");
            gid = bundle.getString("gid");
            gname = bundle.getString("gname");
            isFromSearch = bundle.getBoolean("isFromSearch", false);
            //Search Related params
            author = bundle.getString("author");
            key = bundle.getString("key");
            sort = bundle.getString("sort");
            fictionNonFiction = bundle.getString("fictionNonFiction");
            abr = bundle.getString("abr");
            rating = bundle.getString("rating");
            month = bundle.getString("month");
            year = bundle.getString("year");
            publishedBy = bundle.getString("publishedBy");
            isFromFilter = bundle.getBoolean("isFromFilter", false);
            freeListType = bundle.getString("freeListType");
            // Normalised so the later freeListType.isEmpty() checks can never meet null.
            if (freeListType == null) {
                freeListType = "";
            }

            if (isAdded()) {
                if (!isFromSearch) {
                    if (browseMain != null) {
                        // Sub-genre mode applies when the category has sub-genres and either no
                        // genre is chosen yet or the chosen genre has sub-genres of its own.
                        // lstGenres is filled later by onResponse, which calls setList again.
                        if (browseMain.hasSubgenre == 1 && (genres == null || genres.hasSubgenre == 1)) {
                            subGenreAdapter = new BrowseSubGenreAdapter(context, this);
                            browseDetailLv.setAdapter(subGenreAdapter);
                            subGenreAdapter.setList(browseMain, lstGenres);
                        } else if (browseMain.id.equalsIgnoreCase("free") && freeListType.isEmpty()) {
                            freeCategoriesAdapter = new FreeCategoriesAdapter(context, browseMain, this);
                            browseDetailLv.setAdapter(freeCategoriesAdapter);
                            freeCategoriesAdapter.setList(lstFreeCategoryModels);
                        } else {
                            browseDetailAdapter = new BrowseDetailAdapter(context, this, freeListType);
                            browseDetailLv.setAdapter(browseDetailAdapter);
                            browseDetailAdapter.setList(myBookList);
                        }
                    }

                    // browseMain is dereferenced on both branches below, so this non-search path
                    // needs a browseMain argument.
                    if (isFromFilter) {
                        getHeader().setTitle("Filtered Results");
                        attachHeaderActions();
                        getFilterResultWithoutSearch(false);
                    } else {
                        // A category titled "show all", in any case, is headed by its trimmed long
                        // name instead.
                        getHeader().setTitle("show all".equalsIgnoreCase(browseMain.title) ? browseMain.longname.trim() : browseMain.title);
                        attachHeaderActions();
                        getBrowseDetail(false);
                    }

                } else {
                    // Search results always use the book adapter, whatever the category.
                    browseDetailAdapter = new BrowseDetailAdapter(context, this, freeListType);
                    browseDetailLv.setAdapter(browseDetailAdapter);
                    browseDetailAdapter.setList(myBookList);
                    if (isFromFilter) {
                        getHeader().setTitle("Filtered Results");
                        attachHeaderActions();
                        getFilterResult(false);
                    } else {
                        getHeader().setTitle("Search Results");
                        attachHeaderActions();
                        getSearchResult(false);
                    }

                }
            }

            browseDetailLv.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Updated on every onScroll call and read when scrolling stops.
                boolean bReachedListEnd = false;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Paging is tried only when the list comes to rest with its last row visible.
                    if (scrollState == SCROLL_STATE_IDLE && bReachedListEnd) {
                        Log.i("ScrollStateChanged", "Reached to list bottom. loading next page...");

                        if (!fetchedAll) {
                            // Flagged before the request, so further idle events ignore the bottom
                            // until onResponse works out fetchedAll again from the new page.
                            fetchedAll = true;
                            pageOffset++;
                            // The bottom loader stays visible until onResponse hides it, which it
                            // does for either request code.
                            bottomLoaderLl.setVisibility(View.VISIBLE);
                            if (!isFromSearch) {
                                if (isFromFilter) {
                                    getFilterResultWithoutSearch(true);
                                } else {
                                    getBrowseDetail(true);
                                }
                            } else {
                                if (isFromFilter) {
                                    getFilterResult(true);
                                } else {
                                    getSearchResult(true);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True when the visible rows reach the item count; for example, first position
                    // 30 with 10 rows visible and 40 items in total.
                    bReachedListEnd = firstVisibleItem + visibleItemCount == totalItemCount;
                }
            });
        }
        return view;
    }

    /**
     * Called by each request builder when the requested page is already held. It has no body, so
     * those calls only end the request.
     */
    private void isLoadedAlready(int pageOffset, int size) {
    }

    /**
     * Requests either the sub-genre list or one page of books for the category. The choice uses
     * the same sub-genre condition as onCreateView, so the reply matches the installed adapter.
     * runBg is true for paging requests and is passed on to URLConnector.
     */
    private void getBrowseDetail(boolean runBg) {


        List<NameValue> urlParams = HTTPRequest.getBrowseQueryParams();
        String url = "https://api.shop.example/index.php?" + URLConnector.toGetURLString(urlParams);

        List<NameValue> postParams = new ArrayList<>();

        // ANDROID_ID identifies the device in the request, and a missing auth token is sent as an
        // empty string.
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        postParams.add(new NameValue("device_id", deviceId));
        postParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        // Kept as a reference so its value can be switched to the chosen genre's id after it has
        // been added; setValue on this object changes the entry already in postParams.
        NameValue genreIdNameValue = new NameValue("genreId", browseMain.id);
        postParams.add(genreIdNameValue);
        NameValue generalNameValue = new NameValue("general", String.valueOf(browseMain.general));
        postParams.add(generalNameValue);

        if (freeListType != null && !freeListType.isEmpty()) {
            postParams.add(new NameValue("list", freeListType));
        }
        if (browseMain.hasSubgenre == 1 && (genres == null || genres.hasSubgenre == 1)) {
            // Describes the chosen genre when it has sub-genres of its own, otherwise the top
            // category. No rows or start parameters are sent for a sub-genre list.
            if (genres != null && genres.hasSubgenre == 1) {
                genreIdNameValue.setValue(genres.id);
                postParams.add(new NameValue("id", genres.id));
                postParams.add(new NameValue("numbooks", String.valueOf(genres.numbooks)));
                postParams.add(new NameValue("longname", genres.longname));
                postParams.add(new NameValue("name", genres.name));
                postParams.add(new NameValue("callback", ""));
                postParams.add(new NameValue("has_subgenre", String.valueOf(genres.hasSubgenre)));
                postParams.add(new NameValue("bisac_subj", genres.bisacSubj));
                postParams.add(new NameValue("genre_id", genres.genre_id));
            } else {
                postParams.add(new NameValue("id", browseMain.id));
                postParams.add(new NameValue("numbooks", String.valueOf(browseMain.numbooks)));
                postParams.add(new NameValue("longname", browseMain.longname));
                postParams.add(new NameValue("name", browseMain.title));
                postParams.add(new NameValue("callback", ""));
                postParams.add(new NameValue("has_subgenre", String.valueOf(browseMain.hasSubgenre)));
                postParams.add(new NameValue("bisac_subj", browseMain.bisacSubj));
                postParams.add(new NameValue("genre_id", browseMain.genreId));
            }
        } else {
            // In book mode, a chosen genre overrides genreId and general and adds an empty alloy
            // parameter.
            if (genres != null) {
                genreIdNameValue.setValue(genres.id);
                postParams.add(new NameValue("alloy", ""));
                generalNameValue.setValue(String.valueOf(genres.general));
            }

            postParams.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));
            //Check If already in cache and loaded
            if (pageOffset * Config.PAGE_SIZE < myBookList.size()) {
                // Reached when the page's start index already lies inside myBookList. For example,
                // pageOffset 1 with a page size of 20 and 25 books held gives 20 < 25, so no
                // request is sent.
                isLoadedAlready(pageOffset, Config.PAGE_SIZE);
                return;
            }

            // The server offset counts rows, not pages.
            postParams.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));

            // The "show all" entries, matched in any case on the category title or the genre name,
            // ask for books with the showbooks action.
            if ("show all".equalsIgnoreCase(browseMain.title) || (genres != null && "show all".equalsIgnoreCase(genres.name))) {
                postParams.add(new NameValue("action", "showbooks"));
            }
            if (!TextUtils.isEmpty(gid))
                postParams.add(new NameValue("gid", gid));
        }

        // Each request creates its own connector and progress dialog. The reply comes back to
        // onResponse, matched by the request code.
        URLConnector httpConnector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_BROWSE/*request code*/, url, "post", runBg, postParams, this);
    }

    /**
     * Requests one page of plain search results for author a and keyword k. r is fixed at 0, and
     * the reply is handled under REQ_CODE_SEARCH.
     */
    private void getSearchResult(boolean runBg) {

        List<NameValue> urlParams = HTTPRequest.getSearchQueryParams();
        String url = "https://api.shop.example/index.php?" + URLConnector.toGetURLString(urlParams);

        List<NameValue> postParams = new ArrayList<>();

        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        postParams.add(new NameValue("a", author));
        postParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        postParams.add(new NameValue("device_id", deviceId));
        postParams.add(new NameValue("k", key));

        postParams.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));
        //Check If already in cache and loaded
        if (pageOffset * Config.PAGE_SIZE < myBookList.size()) {
            isLoadedAlready(pageOffset, Config.PAGE_SIZE);
            return;
        }
        postParams.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));

        postParams.add(new NameValue("r", "0"));
        if (!TextUtils.isEmpty(gid))
            postParams.add(new NameValue("gid", gid));

        URLConnector httpConnector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SEARCH/*request code*/, url, "post", runBg, postParams, this);
    }

    /**
     * Works like getSearchResult but adds the filter options from the arguments. rating, sort,
     * abr, fictionNonFiction and publishedBy must be non-null here, because equals is called on
     * each of them.
     */
    private void getFilterResult(boolean runBg) {

        List<NameValue> urlParams = HTTPRequest.getSearchQueryParams();
        String url = "https://api.shop.example/index.php?" + URLConnector.toGetURLString(urlParams);

        List<NameValue> postParams = new ArrayList<>();

        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        postParams.add(new NameValue("a", author));
        postParams.add(new NameValue("n", ""));
        postParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        postParams.add(new NameValue("device_id", deviceId));
        postParams.add(new NameValue("k", key));

        postParams.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));
        //Check If already in cache and loaded
        if (pageOffset * Config.PAGE_SIZE < myBookList.size()) {
            isLoadedAlready(pageOffset, Config.PAGE_SIZE);
            return;
        }
        postParams.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));

        // An empty rating is sent as 0.
        postParams.add(new NameValue("r", (rating.equals("") ? "0" : rating)));
        if (freeListType != null && !freeListType.isEmpty()) {
            postParams.add(new NameValue("list", freeListType));
        }

        if (!sort.equals(""))
            postParams.add(new NameValue("sort", sort));
        if (!abr.equals(""))
            postParams.add(new NameValue("abr", abr));
        if (!fictionNonFiction.equals(""))
            postParams.add(new NameValue("fg", fictionNonFiction));
        // Publication year and month are sent only together with a publishedBy value.
        if (!publishedBy.equals("")) {
            postParams.add(new NameValue("pt", publishedBy));
            postParams.add(new NameValue("py", year));
            postParams.add(new NameValue("pm", month));
        }


        if (!TextUtils.isEmpty(gid)) {
            postParams.add(new NameValue("gid", gid));
        }
        URLConnector httpConnector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SEARCH/*request code*/, url, "post", runBg, postParams, this);
    }


    /**
     * Applies filter options to a browsed category instead of a search. It uses the filter query
     * parameters but the search request code, so the reply goes through the search branch of
     * onResponse.
     */
    private void getFilterResultWithoutSearch(boolean runBg) {

        List<NameValue> urlParams = HTTPRequest.getFilterQueryParams();
        String url = "https://api.shop.example/index.php?" + URLConnector.toGetURLString(urlParams);
        List<NameValue> postParams = new ArrayList<>();

        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);


        // Kept as a reference, like genreIdNameValue below, so the chosen genre's value can
        // replace it at the end.
        NameValue generalNameValue = new NameValue("general", String.valueOf(browseMain.general));
        postParams.add(generalNameValue);

        if ("show all".equalsIgnoreCase(browseMain.title) || (genres != null && "show all".equalsIgnoreCase(genres.name))) {
            postParams.add(new NameValue("action", "showbooks"));
        }
        postParams.add(new NameValue("a", author));
        postParams.add(new NameValue("n", ""));
        postParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        postParams.add(new NameValue("device_id", deviceId));
        postParams.add(new NameValue("k", key));


        postParams.add(new NameValue("rows", String.valueOf(Config.PAGE_SIZE)));
        //Check If already in cache and loaded
        if (pageOffset * Config.PAGE_SIZE < myBookList.size()) {
            isLoadedAlready(pageOffset, Config.PAGE_SIZE);
            return;
        }
        postParams.add(new NameValue("start", String.valueOf(pageOffset * Config.PAGE_SIZE)));

        postParams.add(new NameValue("r", (rating.equals("") ? "0" : rating)));

        NameValue genreIdNameValue = new NameValue("genreId", browseMain.id);
        postParams.add(genreIdNameValue);

        if (freeListType != null && !freeListType.isEmpty()) {
            postParams.add(new NameValue("list", freeListType));
        }


        if (!sort.equals(""))
            postParams.add(new NameValue("sort", sort));
        if (!abr.equals(""))
            postParams.add(new NameValue("abr", abr));
        if (!fictionNonFiction.equals(""))
            postParams.add(new NameValue("fg", fictionNonFiction));
        if (!publishedBy.equals("")) {
            postParams.add(new NameValue("pt", publishedBy));
            postParams.add(new NameValue("py", year));
            postParams.add(new NameValue("pm", month));
        }


        if (!TextUtils.isEmpty(gid))
            postParams.add(new NameValue("gid", gid));

        // Outside sub-genre mode, a chosen genre replaces the category's genreId and general
        // values in place. In sub-genre mode, or with no genre, the browseMain values stay as they
        // are.
        if ((browseMain.hasSubgenre == 1 && (genres == null || genres.hasSubgenre == 1)) || genres == null) {

        } else {
            genreIdNameValue.setValue(genres.id);
            generalNameValue.setValue(String.valueOf(genres.general));
        }

        URLConnector httpConnector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SEARCH/*request code*/, url, "post", runBg, postParams, this);
    }


    /**
     * Replies that arrive after the fragment is detached are ignored, because handling them uses
     * the header, the adapters and the context.
     */
    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String result) {
        if (isAdded()) {
            bottomLoaderLl.setVisibility(View.GONE);
            switch (reqCode) {
                case REQ_CODE_BROWSE:
                    // The free-category reply goes to the free adapter created in onCreateView.
                    if (browseMain.id.equalsIgnoreCase("free") && freeListType.isEmpty()) {
                        FreeBookParser freeBookParser = new FreeBookParser();
                        if (freeBookParser.parse(result)) {
                            getHeader().setTitle(browseMain.title);
                            attachHeaderActions();
                            List<FreeCategoryModel> lstFreeCategories = freeBookParser.getFreeCategoryList();
                            // A single public-domain category skips the list and opens that
                            // category directly. It also marks this fragment to be popped when its
                            // view is created again.
                            if (lstFreeCategories.size() == 1 && lstFreeCategories.get(0).isPublicDomain()) {
                                needToPop = true;
                                freeCategoriesAdapter.showNextScreen(lstFreeCategories.get(0));
                            } else {
                                freeCategoriesAdapter.setList(lstFreeCategories);
                            }
                        } else {
                            // Parser errors are joined without separators and shown in one dialog.
                            String error = "";
                            for (String errTmp : freeBookParser.getErrors()) {
                                error += errTmp;
                            }
                            DialogUtil.showOkDialog(context, R.string.browse, error.trim());
                        }
                    } else if (browseMain.hasSubgenre == 1 && (genres == null || genres.hasSubgenre == 1)) {
                        GenresParser genresParser = new GenresParser();
                        if (genresParser.parse(result)) {
                            lstGenres = genresParser.getGenresList();
                            if (genres == null) {
                                // A Show All entry is put at the top of the genres, carrying the
                                // parser's total book count. It is built from the top category
                                // when no genre is chosen, and from the chosen genre otherwise.
                                lstGenres.add(0, new Genres(browseMain.id, "Show All", browseMain.title, genresParser.totalBooks, 0));
                            } else {
                                lstGenres.add(0, new Genres(genres.id, "Show All", genres.name, genresParser.totalBooks, 0));
                            }
                            subGenreAdapter.setList(browseMain, lstGenres);
                        } else {
                            String error = "";
                            for (String errTmp : genresParser.getErrors()) {
                                error += errTmp;
                            }
                            DialogUtil.showOkDialog(context, R.string.browse, error.trim());
                        }
                    } else {
                        // A reply for page 0 replaces the list; replies for later pages append to
                        // it.
                        if (pageOffset == 0) {
                            myBookList.clear();
                            browseDetailAdapter.setList(myBookList);
                        }
                        BrowseBookParser brBookParser = new BrowseBookParser();
                        if (brBookParser.parse(result)) {
                            if (genres != null) {
                                // The title follows the chosen genre when there is one, otherwise
                                // the category. A "show all" entry uses its trimmed long name.
                                getHeader().setTitle("show all".equalsIgnoreCase(genres.name) ? genres.longname.trim() : genres.name.trim());
                            } else {
                                getHeader().setTitle("show all".equalsIgnoreCase(browseMain.title) ? browseMain.longname.trim() : browseMain.title.trim());
                            }
                            attachHeaderActions();
                            List<BrowseBookModel> tmpBookModels = brBookParser.getBrowseBookList();
                            // A short page marks the end. With a page size of 20, for example, a
                            // page of 20 rows keeps paging on and a page of 7 stops it; an empty
                            // page also stops it.
                            fetchedAll = tmpBookModels.size() < Config.PAGE_SIZE;
                            myBookList.addAll(tmpBookModels);
                            browseDetailAdapter.setList(myBookList);
                        } else {
                            String error = "";
                            for (String errTmp : brBookParser.getErrors()) {
                                error += errTmp;
                            }
                            DialogUtil.showOkDialog(context, R.string.browse, error.trim());
                        }
                    }

                    break;
                case REQ_CODE_SEARCH:

                    // For page 0, a fresh book adapter is installed. This replaces whichever
                    // adapter onCreateView chose, such as the sub-genre adapter when filtering a
                    // category without a search.
                    if (pageOffset == 0) {
                        myBookList.clear();
                        browseDetailAdapter = new BrowseDetailAdapter(context, this, freeListType);
                        browseDetailLv.setAdapter(browseDetailAdapter);
                        browseDetailAdapter.setList(myBookList);
                    }
                    BrowseBookParser brBookParser = new BrowseBookParser();
                    if (brBookParser.parse(result)) {
                        if (isFromFilter) {
                            getHeader().setTitle("Filtered Results");
                            attachHeaderActions();
                        } else {
                            getHeader().setTitle("Results");
                            attachHeaderActions();
                        }
                        List<BrowseBookModel> tmpBookModels = brBookParser.getBrowseBookList();
                        fetchedAll = tmpBookModels.size() < Config.PAGE_SIZE;
                        myBookList.addAll(tmpBookModels);
                        browseDetailAdapter.setList(myBookList);
                        // The empty-result text is only updated for replies under the search
                        // request code.
                        emptyListTv.setVisibility(browseDetailAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                    } else {
                        String error = "";
                        for (String errTmp : brBookParser.getErrors()) {
                            error += errTmp;
                        }
                        DialogUtil.showOkDialog(context, R.string.browse, error.trim());
                    }

                    break;

            }
        }
    }

    /**
     * Has no body, so a cancelled request changes none of the paging state.
     */
    @Override
    public void onCancel(boolean runBg) {

    }


}
