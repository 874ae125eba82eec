/*
 * Binds a list of Book objects to the cards of one horizontal RecyclerView row. Each card shows
 * the cover that ImageLoader loads from the book's jacket URL, along with the title, the author
 * and a rating image. A tap asks the owning BaseFragment to show BrowseBookDescFragment for that
 * book's id. The list is held by reference, so changes the caller makes to it appear only after
 * the adapter is notified.
 */
package com.lorderel.app.adapter;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.Book;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.util.UnivImgCfg;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Adapter for the horizontal row of books inside each browse section. A tap on a book opens its
 * description.
 */
public class BrowseRowAdapter extends RecyclerView.Adapter<BrowseRowAdapter.ViewHolder> {

    /**
     * Used only to open the description screen when a card is tapped.
     */
    private BaseFragment baseFragment;
    private ImageLoader imageLoader;
    private List<Book> booksList;

    public BrowseRowAdapter(BaseFragment baseFragment, ImageLoader imageLoader, List<Book> booksList) {
        this.baseFragment = baseFragment;
        this.imageLoader = imageLoader;
        this.booksList = booksList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item width comes from the layout itself. The space between items comes from the
        // row's ItemSpaceDecorator.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_browse_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // final so that the click listener built below captures this position's book. A new
        // listener is set on every bind, so a recycled card never opens the previous book.
        final Book book = booksList.get(position);

        // The cover image URL comes from the book's ean.
        imageLoader.displayImage(HTTPRequest.getJacketUrl(book.ean), holder.browseIv, UnivImgCfg.getFullImgDp());
        holder.titleTv.setText(book.title);
        holder.authorTv.setText(book.author);
        holder.ratingIv.setImageResource(Config.getRatingImage(book.rating_average));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("bookId", book.id);
                // Books opened from a browse row pass an empty freeListType.
                bundle.putString("freeListType", "");
                baseFragment.showFragment("BrowseBookDescFragment", bundle);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero items instead of a crash.
        return booksList == null ? 0 : booksList.size();
    }

    /**
     * Looks up the four views once per inflated card, so onBindViewHolder does not call
     * findViewById on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView browseIv;
        private TextView titleTv;
        private TextView authorTv;
        private ImageView ratingIv;

        public ViewHolder(View view) {
            super(view);
            browseIv = (ImageView) view.findViewById(R.id.browse_iv);
            titleTv = (TextView) view.findViewById(R.id.title_tv);
            authorTv = (TextView) view.findViewById(R.id.author_tv);
            ratingIv = (ImageView) view.findViewById(R.id.rating_iv);
        }
    }
}
