/*
 * Drives a RecyclerView of genre rows built by browseMain.buildGenreList, keeping the full list
 * and a filtered copy that binding reads from. setSearch rebuilds the copy: header and show-all
 * rows always stay, matching names are added, and placeholder rows marked as no-data fill sections
 * left empty. Binding styles headers, normal rows and placeholders differently. Only normal rows
 * report their id and name to the listener when tapped.
 */
package com.lorderel.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorderel.app.FictionNonFictionFragment;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.Genre;

import java.util.ArrayList;
import java.util.List;

public class FictionNonFictionAdapter extends RecyclerView.Adapter<FictionNonFictionAdapter.ViewHolder> {

    private FictionNonFictionFragment.FictionNonFictionListener fictionNonFictionListener;
    private List<Genre> genres;
    /**
     * A separate ArrayList copy, so clearing it in setSearch leaves genres intact.
     */
    private List<Genre> filteredGenres;

    public FictionNonFictionAdapter(FictionNonFictionFragment.FictionNonFictionListener fictionNonFictionListener, final BrowseMain browseMain) {
        this.fictionNonFictionListener = fictionNonFictionListener;
        this.genres = browseMain.buildGenreList();
        this.filteredGenres = new ArrayList<>(genres);
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position. Ids do not follow a genre when filtering moves it.
        return i;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_fiction_nonfiction, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final Genre genre = filteredGenres.get(position);
        boolean isHeader = genre.isHeader();

        holder.titleTv.setText(genre.name);

        // Placeholder rows from setSearch have noData set. Every other row is styled here as a
        // header or a selectable genre.
        if (!genre.noData) {
            holder.titleTv.setTextColor(holder.titleTv.getContext().getResources().getColor(isHeader ? R.color.white : R.color.black));
            holder.titleTv.setBackgroundColor(holder.titleTv.getContext().getResources().getColor(isHeader ? R.color.colorPrimary : R.color.white));
            holder.arrowIv.setVisibility(isHeader ? View.GONE : View.VISIBLE);
            // Headers get a null listener. This clears any listener left on a recycled row that
            // last showed a selectable genre.
            holder.itemView.setOnClickListener(!isHeader ? new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (fictionNonFictionListener != null)
                        fictionNonFictionListener.onSelection(genre.id, genre.name);
                }
            } : null);
        } else {
            // Placeholders get grey text, no arrow and no click, which also resets recycled rows
            // that showed a selectable genre.
            holder.titleTv.setTextColor(holder.titleTv.getContext().getResources().getColor(R.color.textColorSecondary));
            holder.titleTv.setBackgroundColor(holder.titleTv.getContext().getResources().getColor(R.color.white));
            holder.arrowIv.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return filteredGenres == null ? 0 : filteredGenres.size();
    }

    public void setSearch(String searchText) {
        // An empty or null search restores every genre in its built order.
        filteredGenres.clear();
        if (TextUtils.isEmpty(searchText)) {
            filteredGenres.addAll(genres);
        } else {
            // Matching is a case-insensitive substring test: "sci" matches "Science Fiction".
            final String searchTxtLowerCase = searchText.toLowerCase();
            for (Genre genre : genres) {
                // Header and show-all rows pass whatever the text, so section headings stay in
                // place even when nothing under them matches.
                if (genre.isShowAll() || genre.isHeader() || genre.name.toLowerCase().contains(searchTxtLowerCase)) {
                    filteredGenres.add(genre);
                }
            }
            // To show no data row
            // If index 2 is a header, the first section is empty and a placeholder with id "-1" is
            // inserted there. If the last row is a header, its section is empty and a placeholder
            // is appended.
            Genre lastGenre = filteredGenres.get(filteredGenres.size() - 1);
            // Example: filtered [Header A, ShowAll A, Header B, ShowAll B] has a header at index
            // 2, so a placeholder goes in at index 2. The last row is not a header, so nothing is
            // appended.
            if (filteredGenres.size() > 2 && filteredGenres.get(2).isHeader())
                filteredGenres.add(2, new Genre("-1", "No matching genres found!", true));
            // lastGenre was read before the insert above. Example: [Header A, ShowAll A, X, Header
            // B] ends in a header, so a placeholder is appended after it.
            if (lastGenre.isHeader())
                filteredGenres.add(new Genre("-1", "No matching genres found!", true));
        }
        // A single full refresh after the whole rebuild, since rows may have been removed,
        // inserted and appended.
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTv;
        private ImageView arrowIv;

        /**
         * Looks up the title and arrow views once per created holder.
         */
        public ViewHolder(View view) {

            super(view);

            titleTv = (TextView) view.findViewById(R.id.title_tv);
            arrowIv = (ImageView) view.findViewById(R.id.arrow_iv);
        }
    }
}
