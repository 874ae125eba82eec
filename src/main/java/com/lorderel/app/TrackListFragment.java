/*
 * Lists a library item's chapters through a PlayerTrackAdapter and forwards download progress
 * events to it. newInstance stores the model and play listener directly on the instance and builds
 * a first adapter. onCreateView builds a fresh adapter, binds it to the ListView, loads the
 * chapters and asks it for their download status. Between onStart and onStop the fragment is
 * registered with the default EventBus, and each DownloadResult is delivered on the main thread
 * and passed to whichever adapter is current.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorderel.app.adapter.PlayerTrackAdapter;
import com.lorderel.app.model.LibraryModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TrackListFragment extends BaseFragment {
    public static final String TAG = "TrackListFragment";

    private LibraryModel libraryModel;

    private PlayerTrackAdapter.PlayClickListener playClickListener;
    private PlayerTrackAdapter playerTrackAdapter;

    public static TrackListFragment newInstance(Context context, LibraryModel libraryModel, PlayerTrackAdapter.PlayClickListener playClickListener) {
        TrackListFragment fragment = new TrackListFragment();
        // These fields are set directly rather than through arguments. An instance made by the
        // empty constructor therefore has a null model, and onCreateView skips the list and the
        // action bar.
        fragment.libraryModel = libraryModel;
        fragment.playClickListener = playClickListener;
        fragment.playerTrackAdapter = new PlayerTrackAdapter(context, fragment, playClickListener, libraryModel);
        fragment.playerTrackAdapter.setList(libraryModel.chapters);
        return fragment;
    }

    public TrackListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tracklist, container, false);

        if (null != libraryModel) {
            // Replaces the adapter built in newInstance with one that uses this fragment's current
            // context. Once the view exists, getAdapter returns the adapter bound to the list.
            playerTrackAdapter = new PlayerTrackAdapter(getContext(), this, playClickListener, libraryModel);
            ListView genericLv = (ListView) view.findViewById(R.id.generic_lv);
            genericLv.setAdapter(playerTrackAdapter);
            playerTrackAdapter.setList(libraryModel.chapters);
            playerTrackAdapter.retrieveDownloadStatus();


            getABNActionBar(view)
                    .setTitle(R.string.Track_List, null)
                    .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            popFragment();
                        }
                    });

        }


        return view;
    }

    /**
     * Before onCreateView runs this is the adapter from newInstance; afterwards it is the one
     * shown in the list.
     */
    public PlayerTrackAdapter getAdapter() {
        return playerTrackAdapter;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ABDownloadService.DownloadResult downloadResult) {
        // The null check covers events that arrive while no adapter exists.
        if(null != playerTrackAdapter) {
            playerTrackAdapter.onMessageEvent(downloadResult);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This is paired with the unregister in onStop, so events reach the adapter only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

}
