/*
 * Lists FreeCategoryModel names and, on tap, routes through showNextScreen. A category with
 * fiction or non-fiction genres first pushes a FictionNonFictionFragment picker. That picker is
 * built on a separate BrowseMain, and its selection callback leads on to the detail screen. Other
 * categories go straight to BrowseDetailFragment. showBrowseDetailScreen builds that bundle from
 * the shared browseMain, the category id as freeListType and an optional genre id and name.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.FictionNonFictionFragment;
import com.lorderel.app.HomeActivity;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.FreeCategoryModel;

import java.util.List;

public class FreeCategoriesAdapter extends BaseAdapter {

    private Context context;
    private BaseFragment baseFragment;
    private List<FreeCategoryModel> lstFreeCategoryModels;
    private BrowseMain browseMain;

    public FreeCategoriesAdapter(Context context, BrowseMain browseMain, BaseFragment baseFragment) {
        this.context = context;
        this.browseMain = browseMain;
        this.baseFragment = baseFragment;
    }

    public void setList(List<FreeCategoryModel> categories) {
        lstFreeCategoryModels = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstFreeCategoryModels == null ? 0 : lstFreeCategoryModels.size();
    }

    @Override
    public Object getItem(int position) {
        return lstFreeCategoryModels.get(position);
    }

    @Override
    public long getItemId(int i) {
        return lstFreeCategoryModels.indexOf(getItem(i));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_browse_search,
                    null);

            holder = new ViewHolder();

            holder.rowBrowseLl = (LinearLayout) convertView.findViewById(R.id.row_browse_ll);
            holder.titleTv = (TextView) convertView
                    .findViewById(R.id.fiction_title_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final FreeCategoryModel freeCategoryModel = lstFreeCategoryModels.get(position);

        holder.titleTv.setText(freeCategoryModel.name.trim());

        holder.rowBrowseLl.setId(position);
        holder.rowBrowseLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener captures the model bound here, so a recycled row opens the category
                // it now shows.
                showNextScreen(freeCategoryModel);
            }
        });

        return convertView;
    }

    /**
     * Any fiction or non-fiction genres send the user through the picker first. Otherwise the
     * detail screen opens directly.
     */
    public void showNextScreen(final FreeCategoryModel freeCategoryModel) {
        // check free book has subgenre or not
        if (freeCategoryModel.hasFiction() || freeCategoryModel.hasNonFiction()) {
            // The picker gets a browseMain of its own with this category's genre names, so the
            // shared one, which the browse sections keep for their "See All", stays unchanged.
            BrowseMain pickerMain = new BrowseMain(null);
            pickerMain.title = browseMain.title;
            pickerMain.genreNames = freeCategoryModel.genreNames;
            pickerMain.genreNamesFiction = freeCategoryModel.genreNamesFiction;
            // The listener is attached after newInstance and before the push, so a genre picked
            // there reaches showBrowseDetailScreen with this category.
            FictionNonFictionFragment fragment = FictionNonFictionFragment.newInstance(pickerMain);
            fragment.setFictionNonFictionListener(new FictionNonFictionFragment.FictionNonFictionListener() {
                @Override
                public void onSelection(String genreId, String genreName) {
                    showBrowseDetailScreen(freeCategoryModel, genreId, genreName);
                }
            });

            ((HomeActivity) baseFragment.getActivity()).pushFragment(fragment, FictionNonFictionFragment.TAG);
        } else {
            // Without a genre choice, "gid" and "gname" are stored as null in the bundle.
            showBrowseDetailScreen(freeCategoryModel, null, null);
        }
    }

    /**
     * Always passes the shared browseMain, not pickerMain. freeListType carries the category id.
     */
    private void showBrowseDetailScreen(final FreeCategoryModel freeCategoryModel, String genreId, String genreName) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("browseMain", browseMain);
        bundle.putString("freeListType", freeCategoryModel.id);
        bundle.putString("gid", genreId);
        bundle.putString("gname", genreName);
        baseFragment.showFragment("BrowseDetailFragment", bundle);
    }

    /**
     * Caches the row container and title so recycled rows skip findViewById.
     */
    private class ViewHolder {

        LinearLayout rowBrowseLl;
        TextView titleTv;
    }
}
