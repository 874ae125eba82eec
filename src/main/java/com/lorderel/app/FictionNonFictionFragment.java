/*
 * Lists the entries of one browse category in a vertical RecyclerView, with a header search bar
 * that filters the list. newInstance keeps the category, onCreateView titles the action bar with
 * it and wires the back and search buttons, and onViewCreated builds the adapter. A row selection
 * is passed on to whatever listener was set through setFictionNonFictionListener.
 */
package com.lorderel.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorderel.app.adapter.FictionNonFictionAdapter;
import com.lorderel.app.model.BrowseMain;

public class FictionNonFictionFragment extends BaseFragment {
    public static final String TAG = FictionNonFictionFragment.class.getSimpleName();
    /**
     * Set only through newInstance, not through fragment arguments. onCreateView reads its title
     * and the adapter receives it, so it must be non-null before the view is built.
     */
    private BrowseMain browseMain;
    private FictionNonFictionAdapter fictionNonFictionAdapter;
    private FictionNonFictionListener fictionNonFictionListener;


    public static FictionNonFictionFragment newInstance(BrowseMain browseMain) {
        FictionNonFictionFragment fragment = new FictionNonFictionFragment();
        fragment.browseMain = browseMain;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fiction_nonfiction, container, false);
        getABNActionBar(view).setTitle(browseMain.title)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popFragment();
                    }
                }).setRight(R.drawable.search_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Search text goes to the adapter through setSearch, and cancelling clears
                        // the filter with null. Both use the adapter field set in onViewCreated,
                        // which runs before these buttons can be tapped.
                        getHeader().showSearchViews(R.string.search, new Header.SearchListener() {
                            @Override
                            public void onSearch(String search, boolean soft) {
                                fictionNonFictionAdapter.setSearch(search);
                            }
                        }, R.string.cancel, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                fictionNonFictionAdapter.setSearch(null);
                            }
                        });
                    }
                });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        RecyclerView genericRv = (RecyclerView) view.findViewById(R.id.generic_rv);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        genericRv.setLayoutManager(layoutManager);
        fictionNonFictionAdapter = new FictionNonFictionAdapter(
                new FictionNonFictionListener() {
                    @Override
                    public void onSelection(String categoryQuery, String genre) {
                        if (fictionNonFictionListener != null) {
                            fictionNonFictionListener.onSelection(categoryQuery, genre);
                        }
                    }
                }, browseMain);
        genericRv.setAdapter(fictionNonFictionAdapter);
    }

    /**
     * Callback for a chosen row, carrying the category query and genre that the adapter supplies.
     */
    public interface FictionNonFictionListener {
        void onSelection(String categoryQuery, String genre);
    }

    public void setFictionNonFictionListener(FictionNonFictionListener fictionNonFictionListener) {
        this.fictionNonFictionListener = fictionNonFictionListener;
    }
}
