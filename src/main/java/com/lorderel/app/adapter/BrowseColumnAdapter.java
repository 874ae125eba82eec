/*
 * Drives a vertical RecyclerView of sections, each with its own horizontal RecyclerView of books
 * backed by BrowseRowAdapter. Each ViewHolder sets up its inner list once, with a horizontal
 * layout manager, a spacing decoration and the adapter-wide sharedPool. onBindViewHolder sets the
 * title, attaches a new BrowseRowAdapter for the section's books and wires see-all. If the section
 * has fiction or non-fiction, see-all first opens FictionNonFictionFragment, whose selection
 * callback opens BrowseDetailFragment with the chosen id and genre. Otherwise it opens
 * BrowseDetailFragment directly.
 */
package com.lorderel.app.adapter;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.FictionNonFictionFragment;
import com.lorderel.app.HomeActivity;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.util.ItemSpaceDecorator;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Adapter for showing RecyclerView Items - Each Item will contain row
 * The row will contain a title & its books
 */

public class BrowseColumnAdapter extends RecyclerView.Adapter<BrowseColumnAdapter.ViewHolder> {


    /**
     * The single shared instance is passed to each BrowseRowAdapter.
     */
    private ImageLoader imageLoader;



    //Using this we create shared pool
    //In general, the RecyclerView view pool is declared as a
    // single object inside the adapter of the RecyclerView. It is then shared among all
    // inner RecyclerViews, preventing memory and jank problems.
    RecyclerView.RecycledViewPool sharedPool = new RecyclerView.RecycledViewPool();



    private List<BrowseMain> browseMains;

    private BaseFragment baseFragment;


    public BrowseColumnAdapter(BaseFragment baseFragment) {

        this.baseFragment = baseFragment;

        imageLoader = ImageLoader.getInstance();
    }

    public void setList(List<BrowseMain> browseMains) {
        this.browseMains = browseMains;
        notifyDataSetChanged();

    }



    /**
     * This method is not part of RecyclerView.Adapter, and it throws if no list has been set.
     */
    public Object getItem(int position) {
        return browseMains.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Ids are plain positions, so an id follows the slot and not the section.
        return position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.
                from(parent.getContext()).
                inflate(R.layout.row_browse_col_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final BrowseMain browseMain = browseMains.get(position);

        holder.titleTv.setText(browseMain.title);

        // Each bind attaches a new inner adapter, so the strip shows only the current section's
        // books.
        holder.rowRecyclerView.setAdapter(new BrowseRowAdapter(baseFragment, imageLoader, browseMain.booksList));

        holder.seeAllTv.setTag(position);
        holder.seeAllTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showNextScreen(browseMain);
            }
        });

    }


    @Override
    public int getItemCount() {
        return browseMains == null ? 0 : browseMains.size();
    }

    private void showNextScreen(final BrowseMain browseMain) {
        // A section with fiction or non-fiction content asks the user to pick one before the
        // detail screen opens.
        if (browseMain.hasFiction() || browseMain.hasNonFiction()) {
            FictionNonFictionFragment fragment = FictionNonFictionFragment.newInstance(browseMain);
            fragment.setFictionNonFictionListener(new FictionNonFictionFragment.FictionNonFictionListener() {
                @Override
                public void onSelection(String id, String genre) {

                    // The chosen id and genre are stored in the detail bundle under gid and gname.
                    showBrowseDetailScreen(browseMain, id, genre);
                }
            });
            ((HomeActivity) baseFragment.getActivity()).pushFragment(fragment, FictionNonFictionFragment.TAG);
        } else {
            // Without that choice, gid and gname are stored as null.
            showBrowseDetailScreen(browseMain, null, null);
        }
    }

    private void showBrowseDetailScreen(BrowseMain browseMain, String id, String genre) {
        Bundle bundle = new Bundle();
        bundle.putString("freeListType", "");

        bundle.putSerializable("browseMain", browseMain);
        bundle.putString("gid", id);
        bundle.putString("gname", genre);
        baseFragment.showFragment("BrowseDetailFragment", bundle);
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout rowBrowseLl;
        private TextView titleTv;
        private TextView seeAllTv;
        private RecyclerView rowRecyclerView;

        public ViewHolder(View view) {
            super(view);
            rowBrowseLl = (LinearLayout) view.findViewById(R.id.row_browse_ll);
            titleTv = (TextView) view.findViewById(R.id.title_browse_tv);
            seeAllTv = (TextView) view.findViewById(R.id.see_all_tv);
            // The layout manager and decoration are set once per holder, because addItemDecoration
            // adds on top of existing ones and would stack spacing if called on every bind.
            rowRecyclerView = (RecyclerView) view.findViewById(R.id.row_recycler_view);

            //Horizontal layout for the inner row list
            RecyclerView.LayoutManager layoutManager =
                    new LinearLayoutManager(baseFragment.getContext(),
                            LinearLayoutManager.HORIZONTAL, false);

            rowRecyclerView.setLayoutManager(layoutManager);
            // The spacing comes from padding_large, cut to whole pixels.
            rowRecyclerView.addItemDecoration(
                    new ItemSpaceDecorator(0, (int) baseFragment.getResources().getDimension(R.dimen.padding_large)));

            rowRecyclerView.setRecycledViewPool(sharedPool);
        }
    }


}
