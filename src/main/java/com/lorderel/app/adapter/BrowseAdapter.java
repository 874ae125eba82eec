/*
 * Backs a ListView in which each row is a titled section with a horizontal strip of book tiles and
 * a see-all link. getView reuses row views through a tagged ViewHolder, sets the section title,
 * rebuilds the strip through addAllBooks and addItem, and wires see-all to open
 * BrowseDetailFragment with the whole BrowseMain. Each tile loads its jacket image through the
 * shared ImageLoader, shows title, author and a rating drawable, and opens BrowseBookDescFragment
 * with the book id when tapped. The constructor works out the tile width and right margin once;
 * addItem and ViewAppenderAsyncTask both use them.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.Book;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.util.UnivImgCfg;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for showing ListView Items - Each Item will contain row
 * The row will contain a title & its books
 */

public class BrowseAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater layoutInflater;
    public ImageLoader imageLoader;
    private List<BrowseMain> browseMains;

    private BaseFragment baseFragment;
    /**
     * Pixel sizes from getDimension are cut to int, so 96.6 px becomes 96.
     */
    private int itemWidth, rightMargin;

    public BrowseAdapter(Context context, BaseFragment baseFragment) {
        this.context = context;
        this.baseFragment = baseFragment;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemWidth = (int) context.getResources().getDimension(R.dimen.browse_img_width);
        rightMargin = (int) context.getResources().getDimension(R.dimen.padding_mid);
        imageLoader = ImageLoader.getInstance();
    }

    public void setList(List<BrowseMain> browseMains) {
        this.browseMains = browseMains;
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return browseMains == null ? 0 : browseMains.size();
    }

    @Override
    public Object getItem(int position) {
        return browseMains.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the first index of an equal element, so duplicate sections share an id.
        return browseMains.indexOf(getItem(position));
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.row_browse, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {

            holder = (ViewHolder) convertView.getTag();
        }

        final BrowseMain browseMain = browseMains.get(position);

        holder.titleTv.setText(browseMain.title);



        // The strip is rebuilt on every bind because a recycled row still holds the tiles of the
        // section it showed before.
        addAllBooks(holder.itemContainerLl, browseMain);

        // The click handler reads the captured browseMain, not this position tag.
        holder.seeAllTv.setTag(position);
        holder.seeAllTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("freeListType", "");
                bundle.putSerializable("browseMain", browseMain);
                // The fragment receives the whole section, including its books, through the
                // serializable extra.
                baseFragment.showFragment("BrowseDetailFragment", bundle);

            }
        });

        return convertView;
    }

    private void addAllBooks(LinearLayout containerLl, BrowseMain browseMain) {

        // Clearing comes before the null check, so a section with no book list shows an empty
        // strip instead of the old tiles.
        containerLl.removeAllViews();

        if(browseMain.booksList == null)
            return;

            for (Book book : browseMain.booksList) {
                addItem(containerLl, book);
            }



    }

    private void addItem(LinearLayout containerLl, final Book book) {

        // Every tile has a fixed width, wraps its height, and is followed by a right margin that
        // spaces the tiles apart.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParam.setMargins(0, 0, rightMargin, 0);
        View convertView = layoutInflater.inflate(R.layout.row_browse_item, null);
        containerLl.addView(convertView, layoutParam);

        ImageView browseIv = (ImageView) convertView.findViewById(R.id.browse_iv);
        TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
        TextView authorTv = (TextView) convertView.findViewById(R.id.author_tv);
        ImageView ratingIv = (ImageView) convertView.findViewById(R.id.rating_iv);

        // The cover image URL is built from the book's ean and loaded asynchronously into the
        // ImageView.
        imageLoader.displayImage(HTTPRequest.getJacketUrl(book.ean), browseIv, UnivImgCfg.getFullImgDp());
        titleTv.setText(book.title);
        authorTv.setText(book.author);
        // Config turns the average rating into a drawable resource id.
        ratingIv.setImageResource(Config.getRatingImage(book.rating_average));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                // The tile opens the description screen with only the book id; the other fields
                // are not passed.
                bundle.putString("bookId", book.id);
                bundle.putString("freeListType", "");
                baseFragment.showFragment("BrowseBookDescFragment", bundle);


            }
        });

    }


    private class ViewHolder {

        LinearLayout rowBrowseLl;
        TextView  titleTv;
        TextView  seeAllTv;
        LinearLayout itemContainerLl;

        public ViewHolder(View convertView) {
            rowBrowseLl = (LinearLayout) convertView.findViewById(R.id.row_browse_ll);
            titleTv = (TextView) convertView.findViewById(R.id.title_browse_tv);
            seeAllTv = (TextView) convertView.findViewById(R.id.see_all_tv);
            itemContainerLl = (LinearLayout) convertView.findViewById(R.id.item_container_ll);
        }
    }

    /**
     * Splits tile creation into two steps. doInBackground inflates one view and one layout
     * parameter per book, and onPostExecute attaches and binds them on the main thread.
     */
    private class ViewAppenderAsyncTask extends AsyncTask<String, Void, List<View>> {

        private LinearLayout containerLl;
        private List<Book> booksList;
        private List<LinearLayout.LayoutParams> layoutParams;

        private ViewAppenderAsyncTask(LinearLayout containerLl, List<Book> booksList) {
            this.containerLl = containerLl;
            this.booksList = booksList;
        }

        @Override
        protected List<View> doInBackground(String... strings) {

            List<View> views = new ArrayList<>();
            // The lists are rebuilt on each run. Index i in views, layoutParams and booksList
            // refers to the same book, because each loop pass adds exactly one view and one layout
            // parameter.
            layoutParams = new ArrayList<>();
            // A null book list gives an empty view list, so the loop in onPostExecute does not
            // run.
            if (booksList != null) {
                for (Book book : booksList) {

                    views.add(layoutInflater.inflate(R.layout.row_browse_item, null));

                    LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParam.setMargins(0, 0, rightMargin, 0);
                    layoutParams.add(layoutParam);
                }
            }

            return views;
        }

        @Override
        protected void onPostExecute(List<View> views) {

            for( int i = 0; i < views.size(); i++ ) {
                final Book book = booksList.get(i);
                View convertView = views.get(i);
                // Attaching each view with its matching params keeps the same width and margin
                // that addItem uses.
                containerLl.addView(convertView, layoutParams.get(i));

                ImageView browseIv = (ImageView) convertView.findViewById(R.id.browse_iv);
            TextView titleTv = (TextView) convertView.findViewById(R.id.title_tv);
                TextView authorTv = (TextView) convertView.findViewById(R.id.author_tv);
                ImageView ratingIv = (ImageView) convertView.findViewById(R.id.rating_iv);

                imageLoader.displayImage(HTTPRequest.getJacketUrl(book.ean), browseIv, UnivImgCfg.getFullImgDp());
                titleTv.setText(book.title);
        authorTv.setText(book.author);
                ratingIv.setImageResource(Config.getRatingImage(book.rating_average));

            }
        }
    }
}
