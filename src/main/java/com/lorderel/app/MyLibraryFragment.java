/*
 * Shows the signed-in user's library. onCreateView either sends the user to sign-in or starts
 * MyBooksRequest. Its listener passes the result through DownloadedBooksProcessor, keeps the books
 * that are not hidden, and builds a fresh MyLibraryAdapter on every load. The header search and
 * its cancel button filter that adapter through filterLibrary, which also sets
 * HomeActivity.isFilteringLibrary, and filterListener shows or hides the empty message from each
 * filter result. Between onStart and onStop the fragment is registered on EventBus, so download
 * results reach the current adapter on the main thread.
 */
package com.lorderel.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorderel.app.adapter.MyLibraryAdapter;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.MyBooksRequest;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists the user's library (from the server, or from the local copy when offline) with its local
 * download state, and filters it from the header search. Asks for a sign-in when nobody is signed
 * in.
 */
public class MyLibraryFragment extends BaseFragment {

    public static final String TAG = "MyLibraryFragment";
    private ListView myLibraryLv;
    private ProgressBar loadingPb;
    private TextView emptyListTv;
    private MyLibraryAdapter myLibraryAdapter;
    private Context context;
    /**
     * Built from the view's context in onCreateView. An empty user stops the screen before any
     * request is made.
     */
    private User user;

    public static MyLibraryFragment newInstance() {
        MyLibraryFragment fragment = new MyLibraryFragment();
        return fragment;
    }

    public MyLibraryFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_library, container, false);
        context = view.getContext();
        user = new User(context);
        myLibraryLv = (ListView) view.findViewById(R.id.my_library_lv);
        loadingPb = (ProgressBar) view.findViewById(R.id.loading_pb);
        emptyListTv = (TextView) view.findViewById(R.id.empty_list_tv);

        getABNActionBar(view)
                .setTitle(R.string.my_library, null)
                .setRight(R.drawable.search_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The header keeps the listeners of its first call, so they read the
                        // adapter field, which each reload replaces.
                        getHeader().showSearchViews(R.string.search, new Header.SearchListener() {
                            @Override
                            public void onSearch(String keyWord, boolean isSoftSearch) {
                                filterLibrary(keyWord);
                            }
                        }, R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Cancel shows the whole list again. An empty text, not null,
                                // because the adapter shows no rows for a null filter.
                                filterLibrary("");
                            }
                        });
                    }
                });

        // Nobody is signed in: sign-in opens under the account tab, and brings the user back to
        // the library afterwards.
        if (user.isEmpty()) {
            // No request will run on this path, so the spinner is hidden here or it would stay
            // visible.
            loadingPb.setVisibility(View.GONE);
            Bundle bundleSignIn = new Bundle();
            bundleSignIn.putBoolean("isFromLibrary", true);
            setCurrentTab(HomeActivity.TAB_INDEX_ACCOUNT);
            showFragment("SignInFragment", bundleSignIn);
            return view;
        }

        loadLibrary();
        return view;
    }

    /**
     * Online the connector shows and hides loadingPb; offline the local copy is read and the
     * result hides it.
     */
    private void loadLibrary() {
        MyBooksRequest myBooksRequest = new MyBooksRequest(user, this);
        myBooksRequest.setResponseListener(responseListener);
        myBooksRequest.getMyLibrary(loadingPb);
    }

    /**
     * A null result (a reply that did not parse) is shown as an empty library.
     */
    private final MyBooksRequest.MyBooksResponseListener responseListener = new MyBooksRequest.MyBooksResponseListener() {
        @Override
        public void onResponse(List<LibraryModel> result) {
            List<LibraryModel> libraries = result != null ? result : new ArrayList<LibraryModel>();
            // Sets the download flags and drops expired loans (and their files) before the list
            // is shown.
            DownloadedBooksProcessor.updateDownloadStatus(user, libraries, new DownloadedBooksProcessor.ProcessorListener() {
                @Override
                public void onProcess(List<LibraryModel> libraryModels) {
                    // The reply can arrive after the screen has closed, so all view work is
                    // skipped once isFinished reports the fragment gone.
                    if (isFinished())
                        return;
                    loadingPb.setVisibility(View.GONE);

                    // Hidden books are listed only in Manage Audiobooks.
                    List<LibraryModel> shownLibs = new ArrayList<>();
                    // Downloading books are collected from every model, hidden or not, so a hidden
                    // book's download is still passed to the service.
                    ArrayList<LibraryModel> downloadingLibs = new ArrayList<>();
                    for (LibraryModel libraryModel : libraryModels) {
                        if (!libraryModel.isHidden())
                            shownLibs.add(libraryModel);
                        if (libraryModel.isDownloading)
                            downloadingLibs.add(libraryModel);
                    }

                    // A new adapter for every load; setList gives it the list every later
                    // filter searches.
                    myLibraryAdapter = new MyLibraryAdapter(MyLibraryFragment.this, user, filterListener);
                    myLibraryLv.setAdapter(myLibraryAdapter);
                    myLibraryAdapter.setList(shownLibs);
                    // Runs the empty filter at once so the rows appear and filterListener decides
                    // on the empty message. For example, if every book is hidden, shownLibs is
                    // empty and emptyListTv becomes visible.
                    filterLibrary("");

                    // If there are any book currently downloading start service
                    // that will update download statues
                    if (downloadingLibs.size() > 0) {
                        Context context = ABNApplication.getContext();
                        // The service is started only while HomeActivity marks the UI alive;
                        // otherwise the downloading books are not passed on for this load.
                        if (ABNApplication.isContextValid()) {
                            Intent intent = ABDownloadService.getAddLibraryIntent(context, downloadingLibs);
                            context.startService(intent);
                        }
                    }
                }
            });
        }
    };

    /**
     * Shows the empty message whenever a filter leaves no rows.
     */
    private final MyLibraryAdapter.FilterListener filterListener = new MyLibraryAdapter.FilterListener() {
        @Override
        public void onResult(List<LibraryModel> lstModels) {
            emptyListTv.setVisibility(lstModels == null || lstModels.isEmpty() ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * An empty text shows the whole list and ends the library search.
     */
    private void filterLibrary(String text) {
        // text must not be null, because length() is called on it. For example, "ab" sets the flag
        // true and "" sets it false.
        HomeActivity.isFilteringLibrary = text.length() > 0;
        // The adapter stays null until the first load returns, so a search typed before then only
        // sets the flag.
        if (myLibraryAdapter != null)
            myLibraryAdapter.getFilter().filter(text);
    }

    /**
     * Used when download array update
     * @param downloadResult download result
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ABDownloadService.DownloadResult downloadResult) {
        // Events that arrive before the first load are dropped. After a reload they go to the
        // newest adapter.
        if (myLibraryAdapter != null)
            myLibraryAdapter.onMessageEvent(downloadResult);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, as EventBus throws on a second register of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
