/*
 * Shows the audiobook browse screen, a vertical RecyclerView of sections fetched from the catalog
 * server and cached in browseMains. onCreateView builds the view and then either starts
 * browseMainInServer or rebinds the cached list. The server answer arrives in onResponse through
 * the URLListener interface. There it is parsed, filtered and handed to a new BrowseColumnAdapter.
 * The search icon in the action bar opens BrowseSearchFragment.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.lorderel.app.adapter.BrowseColumnAdapter;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BrowseMainParser;
import com.lorderel.app.server.parser.GenresParser;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.ItemSpaceDecorator;

import java.util.ArrayList;
import java.util.List;

public class BrowseFragment extends BaseFragment implements URLConnector.URLListener {

    public static final String TAG = "BrowseFragment";
    private RecyclerView browseLv;
    private BrowseColumnAdapter browseAdapter;
    private Context context;
    private ProgressBar loadingPb;
    private User user;
    /**
     * Cached sections from the last successful fetch, null until then. It belongs to the fragment
     * instance rather than its view, so it outlives a rebuild of the view by onCreateView.
     */
    private List<BrowseMain> browseMains;

    public static BrowseFragment newInstance() {
        BrowseFragment fragment = new BrowseFragment();
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs once per fragment instance, while onCreateView can run again when the view
        // is rebuilt, for example on return from the back stack. So the cache is cleared only for
        // a new instance.
        browseMains = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_browse, container, false);
        // browseMainInServer and the error dialogs in onResponse use context and user, and both
        // are set only here.
        this.context = view.getContext();
        this.user = new User(context);

        getABNActionBar(view)
                .setTitle(R.string.Browse_Audiobooks, null)
                .setRight(R.drawable.search_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showFragment(BrowseSearchFragment.TAG);
                    }
                });

        // setting list adapter
        this.browseLv = (RecyclerView) view.findViewById(R.id.browse_rv);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getActivity().getApplicationContext());
        this.browseLv.setLayoutManager(layoutManager);
        this.browseLv.addItemDecoration(
                new ItemSpaceDecorator((int) getResources().getDimension(R.dimen.corner_radius), 0));

        // Turns off the layout manager's cached item measurements, so rows are measured again on
        // each layout pass.
        this.browseLv.getLayoutManager().setMeasurementCacheEnabled(false);

        this.loadingPb = (ProgressBar) view.findViewById(R.id.loading_pb);

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any soft keyboard still shown on the activity window when this screen is built.
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);

        if (isAdded()) {
            // A null or empty cache triggers a fresh request. Otherwise the cached sections are
            // shown at once and the spinner is hidden, with no network call.
            if (browseMains == null || browseMains.isEmpty()) {
                // getting browse sections from server
                this.browseMainInServer();
            } else {
                this.loadingPb.setVisibility(View.GONE);
                browseAdapter = new BrowseColumnAdapter(this);
                browseAdapter.setList(browseMains);
                browseLv.setAdapter(browseAdapter);
            }
        }

        return view;
    }

    /**
     * Builds the browse-main query from the shared base parameters plus the device's ANDROID_ID
     * and the user's token, then sends it as an async GET. A missing token is sent as an empty
     * string. The answer comes back to onResponse tagged REQ_CODE_BROWSE_MAIN.
     */
    private void browseMainInServer() {
        List<NameValue> nameValuePairs = HTTPRequest.getBrowseMainQueryParams();

        String deviceId = Settings.Secure.getString(this.getActivity()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue("device_id", deviceId));
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector httpConnector = new URLConnector(this.getActivity(), null);
        // The progress bar is handed to the connector rather than hidden here. The cached branch
        // in onCreateView is the only place this class hides it directly.
        httpConnector.setLoader(loadingPb);
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_BROWSE_MAIN,
                "https://www.catalog.example/index.php",
                "get", false, nameValuePairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String jsonString) {
        // The request is asynchronous, so the fragment may be detached by the time the answer
        // arrives. In that case the answer is dropped before any adapter or dialog work.
        if (!isAdded()) return;

        switch (reqCode) {
            case REQ_CODE_BROWSE: {
                GenresParser parser = new GenresParser();
                if (parser.parse(jsonString)) {
                    parser.getGenresList();

                    // updating list adapter with new data
                    browseAdapter = new BrowseColumnAdapter(this);
                    browseLv.setAdapter(browseAdapter);
                } else {
                    // Parser errors are joined with no separator and then trimmed, so an empty
                    // error list gives an empty dialog message.
                    String errorStr = "";
                    for (String error :
                            parser.getErrors()) {
                        errorStr += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.browse, errorStr.trim());
                }
            }
            break;
            case REQ_CODE_BROWSE_MAIN: {
                BrowseMainParser parser = new BrowseMainParser();
                if (parser.parse(jsonString)) {

                    // updating list adapter with new data, keeping sections with at least 3 books
                    browseMains = new ArrayList<>();
                    for (BrowseMain browseMain : parser.getBrowseMains()) {
                        if (browseMain.booksList.size() >= 3) {
                            browseMains.add(browseMain);
                        }
                    }
                    browseAdapter = new BrowseColumnAdapter(this);
                    browseAdapter.setList(browseMains);
                    browseLv.setAdapter(browseAdapter);
                } else {
                    String errorStr = "";
                    for (String error :
                            parser.getErrors()) {
                        errorStr += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.browse, errorStr.trim());
                }
            }
            break;
        }
    }

    @Override
    public void onCancel(boolean isBackPressed) {
    }
}
