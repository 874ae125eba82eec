/*
 * Lists the Genres of one BrowseMain using the shared row_browse_search layout, reusing rows
 * through a ViewHolder tag. setList supplies the BrowseMain and its genres together and triggers a
 * redraw. Tapping a row opens BrowseDetailFragment with the tapped genre and that BrowseMain as
 * serializable extras.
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
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.Genres;

import java.util.List;

public class BrowseSubGenreAdapter extends BaseAdapter {

    private Context context;
    private BaseFragment baseFragment;
    private List<Genres> lstGenres;
    private BrowseMain browseMain;

    public BrowseSubGenreAdapter(Context context, BaseFragment baseFragment) {
        this.context = context;
        this.baseFragment = baseFragment;
    }

    /**
     * Sets both fields before the redraw so rows and clicks see a matching BrowseMain and genre
     * list.
     */
    public void setList(BrowseMain browseMain, List<Genres> genres) {
        this.browseMain = browseMain;
        lstGenres = genres;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A list that has not been set yet counts as empty, so the adapter can be attached before
        // data arrives.
        return lstGenres == null ? 0 : lstGenres.size();
    }

    @Override
    public Object getItem(int position) {
        return lstGenres.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The index of the first equal genre, which is i unless an earlier entry is equal to it.
        return lstGenres.indexOf(getItem(i));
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

        final Genres genres = lstGenres.get(position);

        // The name is trimmed so surrounding whitespace from the data does not show.
        holder.titleTv.setText(genres.name.trim());

        // A fresh listener is made on each bind and captures this position's genre. browseMain is
        // the field, read when the click happens, so a later setList changes what every row sends.
        holder.rowBrowseLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("genres", genres);
                bundle.putSerializable("browseMain", browseMain);
                baseFragment.showFragment("BrowseDetailFragment", bundle);
            }
        });

        return convertView;
    }

    private class ViewHolder {

        LinearLayout rowBrowseLl;
        TextView titleTv;
    }
}
