/*
 * Shows the signed-in user's books in a paged list with an optional keyword search, loading each
 * page from the server and marking every book as downloaded, downloading or neither before it is
 * shown. A page request goes through MyBooksRequest, its result passes through two chained local
 * status lookups in addLibraries, and then the books are appended to libraryModels and pushed to
 * the adapter. Scrolling to the end of the list requests the next page, and fetchedAll keeps a
 * second page request from starting while one is pending. Books still downloading are handed to
 * ABDownloadService, whose progress events reach the adapter over EventBus while the fragment is
 * started.
 */
package com.lorderel.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorderel.app.adapter.ManageBookAdapter;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.MyBooksRequest;
import com.lorderel.app.server.Pagination;
import com.lorderel.app.server.URLConnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ManageAudiobookFragment extends BaseFragment implements URLConnector.URLListener, ManageBookAdapter.bookGotArchivedListener {

    public final static String TAG = "ManageAudiobookFragment";
    private ListView manageBookLv;
    private ProgressBar loadingPb;
    private ManageBookAdapter manageBookAdapter;
    /**
     * Every page fetched for the current keyword is appended here, so the adapter always shows the
     * pages loaded so far in order; clearSearchData empties it when the keyword changes.
     */
    private List<LibraryModel> libraryModels;
    private Context context;
    private User user;
    private MyBooksRequest myBooksRequest;
    private Pagination pagination;
    /**
     * Set to true just before a next-page request, so it blocks further page requests until
     * addLibraries resets it to whether more pages remain; once the last page is loaded it stays
     * true.
     */
    private boolean fetchedAll = false;
    private TextView emptyListTv;
    private View footerView;

    public static ManageAudiobookFragment newInstance() {
        ManageAudiobookFragment fragment = new ManageAudiobookFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manage_audiobook, container, false);
        context = view.getContext();
        user = new User(context);
        manageBookLv = (ListView) view.findViewById(R.id.manage_book_lv);
        loadingPb = (ProgressBar) view.findViewById(R.id.loading_pb);
        emptyListTv = (TextView) view.findViewById(R.id.empty_list_tv);
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer is inflated with no parent and added before setAdapter, which older ListView
        // versions require; it stays hidden except while a next page is loading.
        footerView = li.inflate(R.layout.footer_loader, null, false);
        footerView.setVisibility(View.GONE);
        manageBookLv.addFooterView(footerView);
        Header bar = getABNActionBar(view);

        bar.setTitle(R.string.manage_audiobooks, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popFragment();
            }
        }).setRight(R.drawable.search_icon, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	getHeader().showSearchViews( R.string.search, new Header.SearchListener(){
					
					@Override
					/**
					 * Called when a search is requested from the header search views
					 * @param keyWord - Searched keyword
					 * @param isSoftSearch - True if search button on keyboard  was pressed
					 */
					public void onSearch(String keyWord, boolean isSoftSearch) {
						// a single character doesn't trigger a search
						if(keyWord.length() != 1){
							emptyListTv.setVisibility(View.INVISIBLE);
							pagination.setSearch(keyWord);
							// A changed keyword empties the list. The same keyword is sent again
							// only when the list is empty, so a list it already shows is not
							// fetched and appended twice.
							if( pagination.isSearchTextChanged() || libraryModels.isEmpty()) {
								clearSearchData();
								createMyBookRequest();
							}
						}
					}
            	
            	}, R.string.cancel, null);
            	
            	
            

            }
        });
        manageBookAdapter = new ManageBookAdapter(ManageAudiobookFragment.this, this);
        manageBookAdapter.setArchivedListener(this);
        manageBookLv.setAdapter(manageBookAdapter);
        manageBookAdapter.setList(libraryModels);


        manageBookLv.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Updated on every scroll callback so that the idle callback knows whether the user
            // stopped at the bottom.
            boolean bReachedListEnd = false;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Paging only starts when scrolling has stopped, so a fling past the end sends one
                // request rather than one per scroll frame.
                if (scrollState == SCROLL_STATE_IDLE && bReachedListEnd) {
                    Log.i("ScrollStateChanged", "Reached to list bottom. loading next page...");
                    if (!fetchedAll) {
                        fetchedAll = true;
                        if (pagination.hasNextPage()) {
                            pagination.nextPage();
                            footerView.setVisibility(View.VISIBLE);
                            // No progress bar is passed here because the visible footer spinner
                            // already shows that a page is loading.
                            myBooksRequest.getMyBooks(null, pagination, responseListener);
                        }
                    }
                }

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 10 rows above the screen, 5 visible and 15 in total (the footer included),
                // 10 + 5 == 15, so the end has been reached.
                bReachedListEnd = firstVisibleItem + visibleItemCount == totalItemCount;
            }
        });
        // Must run after the adapter is created, since clearSearchData notifies it.
        initRequests();
        return view;
    }

    /**
     * Resets paging to a fresh Pagination and empty list, then fetches the first page.
     */
    private void initRequests() {
        libraryModels = new ArrayList<>();
        pagination = new Pagination();
        clearSearchData();

        createMyBookRequest();
    }

    private void clearSearchData() {
        fetchedAll = false;
        libraryModels.clear();
        manageBookAdapter.notifyDataSetChanged();
        // Detaching the listener of the previous request keeps a late response for an old keyword
        // from being appended to the list just cleared.
        if( myBooksRequest != null)
        myBooksRequest.setResponseListener(null);
    }

    /**
     * To handle response of the server
     */
    private final MyBooksRequest.MyBooksResponseListener responseListener = new MyBooksRequest.MyBooksResponseListener() {
        @Override
        public void onResponse(List<LibraryModel> result) {
            addLibraries(result);
            // The empty message shows only when the first page comes back empty; an empty later
            // page, such as page 3, leaves the rows already shown and hides it.
            emptyListTv.setVisibility(pagination.isFirstPage() && (result == null || result.size() == 0) ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * A new request object is made each time, so clearSearchData can silence the previous one
     * without affecting this one.
     */
    private void createMyBookRequest() {
        myBooksRequest = new MyBooksRequest(user, this);
        myBooksRequest.getMyBooks(loadingPb, pagination, responseListener);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String response) {
        // Responses that arrive after the fragment has left its activity are dropped.
        if (!isAdded())
            return;
        switch (reqCode) {

        }
    }

    @Override
    public void onCancel(boolean userCancelled) {

    }

    /**
     * Used to add libraries to the list view adapter when service returns the library list
     *
     * @param libraries libraries from service
     */
    private void addLibraries(final List<LibraryModel> libraries) {

        // Look up the local download state of every book before showing the list
        UserBookStatusData.UserBookDownloadedListener listener = new UserBookStatusData.UserBookDownloadedListener() {
            @Override
            public void onUserBookDownloaded(final Map<LibraryModel, Boolean> userBookDownloaded) {

                // Runs once the downloaded lookup is done, so both maps are available together
                // when the books are classified.
                UserBookStatusData.UserBookDownloadingListener downloadingListener = new UserBookStatusData.UserBookDownloadingListener() {
                    @Override
                    public void onUserBookDownloading(Map<LibraryModel, Boolean> userBookDownloading) {

                        // After getting all the books from local database. check whether activity is finished or not
                        if (!isFinished() && libraries != null) {
                            loadingPb.setVisibility(View.GONE);
                            footerView.setVisibility(View.GONE);
                            // Send the data to adapter

                            ArrayList<LibraryModel> downloadingLibs = new ArrayList<>();
                            // Downloaded takes precedence: a book reported both downloaded and
                            // downloading is marked downloaded only and is not sent to the
                            // download service.
                            for (LibraryModel libraryModel : libraries) {
                                if (userBookDownloaded.get(libraryModel)) {
                                    libraryModel.isBookDownloaded = true;
                                    libraryModel.isDownloading = false;
                                } else if (userBookDownloading.get(libraryModel)) {
                                    libraryModel.isBookDownloaded = false;
                                    libraryModel.isDownloading = true;
                                    downloadingLibs.add(libraryModel);
                                } else {
                                    libraryModel.isBookDownloaded = false;
                                    libraryModel.isDownloading = false;
                                }
                            }
                            libraryModels.addAll(libraries);
                            manageBookAdapter.setList(libraryModels);
                            // Releases the paging guard only when the server reports another page;
                            // otherwise scrolling to the end requests nothing further.
                            fetchedAll = !pagination.hasNextPage();

                            // If there are any book currently downloading start service
                            // that will update download statues
                            if (downloadingLibs.size() > 0) {
                                // Uses the application context, so the service starts even if this
                                // fragment's own context is no longer attached.
                                Context context = ABNApplication.getContext();
                                if (ABNApplication.isContextValid()) {
                                    Intent intent = ABDownloadService.getAddLibraryIntent(context, downloadingLibs);
                                    context.startService(intent);
                                }
                            }
                        }
                    }
                };
                UserBookStatusData userBookStatusData = new UserBookStatusData(downloadingListener);
                userBookStatusData.isBookDownloading(user.id, libraries);
            }
        };

        // First stage of the lookup: only after the downloaded states arrive is the downloading
        // lookup started, in the listener above.
        UserBookStatusData userBookStatusData = new UserBookStatusData(listener);
        userBookStatusData.isBookDownloaded(user.id, libraries);

    }

    /**
     * When the archived book and rental both match what is playing, compared without regard to
     * case, the player is reset and every notification from the app is cancelled so no playback
     * control stays on screen.
     */
    @Override
    public void onArchive(String bookId, String rentalId) {
        if (bookId.equalsIgnoreCase(HomeActivity.playingBookId) && rentalId.equalsIgnoreCase(HomeActivity.playingRentalId)) {
            HomeActivity.mp.reset();
            HomeActivity.isSourceAttached = false;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.cancelAll();
        }
    }

    /**
     *
     * Used when download array update
     * @param downloadResult download result
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ABDownloadService.DownloadResult downloadResult) {
        // Events can arrive before the view has been created, so the adapter is checked before
        // forwarding.
        if (manageBookAdapter != null)
            manageBookAdapter.onMessageEvent(downloadResult);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here and unregistration in onStop stay paired, so download events reach
        // this fragment only while it is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
