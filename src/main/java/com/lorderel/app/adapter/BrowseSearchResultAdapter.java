/*
 * Shows grouped search results as single-line rows, reusing inflated rows through a ViewHolder in
 * the view's tag. A result counts as an author group when its groupValue equals its first doc's
 * author, ignoring case. Such rows read "Author: name", and the rest show the first doc's title.
 * Tapping a row closes the soft keyboard and opens BrowseDetailFragment with isFromSearch set,
 * plus either the author or the title under "key".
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
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseSearchResultModel;

import java.util.List;

public class BrowseSearchResultAdapter extends BaseAdapter {

    private Context context;
    private BaseFragment baseFragment;
    private List<BrowseSearchResultModel> lstSearchResultModels;

    public BrowseSearchResultAdapter(Context context, BaseFragment baseFragment) {
        this.context = context;
        this.baseFragment = baseFragment;
    }

    public void setList(List<BrowseSearchResultModel> searchResultList) {
        lstSearchResultModels = searchResultList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstSearchResultModels == null ? 0 : lstSearchResultModels.size();
    }

    @Override
    public Object getItem(int position) {
        return lstSearchResultModels.get(position);
    }

    @Override
    public long getItemId(int i) {
        return lstSearchResultModels.indexOf(getItem(i));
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
            holder.titleTv = (TextView) convertView.findViewById(R.id.fiction_title_tv);
            holder.searchResultLl = (LinearLayout) convertView.findViewById(R.id.row_browse_ll);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Every result is read through docs.get(0), so each model needs at least one doc. The
        // author test ignores case: groupValue "tolkien" against author "Tolkien" counts as an
        // author group.
        final BrowseSearchResultModel searchResultModel = lstSearchResultModels.get(position);

        // check groupValue is author or not
        if (lstSearchResultModels.get(position).groupValue.equalsIgnoreCase(searchResultModel.docs.get(0).author)) {
            holder.titleTv.setText("Author: " + searchResultModel.docs.get(0).author);
        } else {
            holder.titleTv.setText(searchResultModel.docs.get(0).title);
        }

        // The row's id is set to its position so the click listener can find its model via
        // view.getId(). It is rewritten on every bind because recycled rows move to new positions.
        holder.searchResultLl.setId(position);
        holder.searchResultLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard using the tapped view before the screen changes.
                Config.hideKeyboard(context, view);
                Bundle bundle = new Bundle();
                bundle.putBoolean("isFromSearch", true);
                // Repeats the author test for the clicked position, so the bundle carries exactly
                // one of "author" or "key". The same decision fixed the row's label.
                if (lstSearchResultModels.get(view.getId()).groupValue.equalsIgnoreCase(lstSearchResultModels.get(view.getId()).docs.get(0).author)) {
                    bundle.putString("author", lstSearchResultModels.get(view.getId()).docs.get(0).author);
                } else {
                    bundle.putString("key", lstSearchResultModels.get(view.getId()).docs.get(0).title);
                }
                baseFragment.showFragment("BrowseDetailFragment", bundle);
            }
        });

        return convertView;
    }

    /**
     * Caches the row container and title so recycled rows skip findViewById.
     */
    private class ViewHolder {

        LinearLayout searchResultLl;
        TextView titleTv;
    }
}
