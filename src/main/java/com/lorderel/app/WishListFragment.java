/*
 * Lists the user's wish list as fetched from the server. onCreateView stores a new User in a
 * static field and calls getWishList. getWishList builds the base parameters for
 * REQ_CODE_GET_WISHLIST, adds the device ID and auth token, and starts an asynchronous GET with
 * this fragment as listener. On success, onResponse attaches a new WishListAdapter to the list and
 * hands it the parsed models; on failure it shows the errors. In both cases it then toggles the
 * empty-list label. A REQ_CODE_REMOVE_WISHLIST reply causes the whole list to be fetched again.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.adapter.WishListAdapter;
import com.lorderel.app.model.User;
import com.lorderel.app.model.WishListModel;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.WishListParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class WishListFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "WishListFragment";

    private Context context;
    /**
     * Static, so it is shared by every instance and overwritten on each onCreateView; the same
     * applies to deviceId, which is overwritten on each getWishList call.
     */
    public static User user;
    private ListView WishlistLv;
    private TextView emptyListTv;

    public static String deviceId;
    private WishListAdapter wishListAdapter;

    private ArrayList<WishListModel> lstWishListModel;
    public static WishListFragment newInstance() {
        WishListFragment fragment = new WishListFragment();
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_wishlist, container, false);
        context = view.getContext();
        user = new User(context);
        WishlistLv = (ListView) view.findViewById(R.id.wishlist_lv);
        emptyListTv = (TextView) view.findViewById(R.id.empty_list_tv);
        getABNActionBar(view).
                setTitle(R.string.wishlist, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                popFragment();
                            }
                        }

                );

        getWishList();


        return view;
    }

    private void getWishList() {
        List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_GET_WISHLIST);

        deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        nameValuePairs.add(new NameValue("device_id", deviceId));

        // A null token becomes an empty string, so the parameter is always sent.
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector httpConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_WISHLIST, "https://www.library.example/index.php",
                "get", false, nameValuePairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String response) {

        // Skips replies that arrive after the fragment is detached, so views and context are not
        // touched.
        if (!isAdded())
            return;

        switch (reqCode) {

            case REQ_CODE_GET_WISHLIST: {
                WishListParser wishListParser = new WishListParser();
                if (wishListParser.parse(response)) {
                    // The cast needs the parser to return an ArrayList; any other List type throws
                    // ClassCastException here.
                    lstWishListModel = (ArrayList<WishListModel>) wishListParser.getWishListModels();
                    // A fresh adapter is created for each successful reply and replaces the
                    // earlier one on the ListView.
                    wishListAdapter = new WishListAdapter(this,this);
                    WishlistLv.setAdapter(wishListAdapter);
                    wishListAdapter.setList(lstWishListModel);

                } else {

                    // The errors are shown in their toString form and are not joined the way
                    // WhatIsABNFragment joins them.
                    DialogUtil.showOkDialog(context, R.string.wishlist, wishListParser.getErrors().toString());
                }

                // This runs after both branches. If the first reply fails, the adapter is still
                // null and the label shows. After a later failure, the previous adapter's count
                // decides.
                emptyListTv.setVisibility(wishListAdapter == null || wishListAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
            break;

            case REQ_CODE_REMOVE_WISHLIST:{
                // A removal reply triggers a full refetch instead of editing lstWishListModel, so
                // the shown list always comes from the server.
                getWishList();
            }
            break;

            default:
                break;
        }
    }

    @Override
    public void onCancel(boolean isCancelled) {}
}
