/*
 * Shows a list of BrowseBookModel entries as row_browse_detail rows, reusing each inflated row
 * through a ViewHolder kept in the view's tag. setList swaps in a new list and asks the list view
 * to redraw, and getCount reports 0 while no list has been set. Each bind fills in the title,
 * author, narrator, published date and optional series, loads the jacket image through the shared
 * ImageLoader and sets a rating image. Tapping a row hands the book to the owning fragment's
 * showFragment. The freeListType given to the constructor decides whether the narrator and
 * published rows appear and whether that type goes along on click.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BrowseDetailAdapter extends BaseAdapter {

    private Context context;
    private BaseFragment baseFragment;
    private List<BrowseBookModel> lstBrowseBookModels;
    private ImageLoader imageLoader;
    private String freeListType;

    /**
     * Extra top padding for the first row only. The value 10 is replaced in the constructor by the
     * padding_mid dimension.
     */
    private int topPadding = 10;

    public BrowseDetailAdapter(Context context, BaseFragment baseFragment, String freeListType) {
        this.context = context;
        this.baseFragment = baseFragment;
        this.imageLoader = ImageLoader.getInstance();
        this.freeListType = freeListType;
        // getDimension returns pixels as a float, and the cast drops any fraction.
        topPadding = (int) context.getResources().getDimension(R.dimen.padding_mid);
    }

    public void setList(List<BrowseBookModel> browseBookModels) {
        lstBrowseBookModels = browseBookModels;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lstBrowseBookModels == null ? 0 : lstBrowseBookModels.size();
    }

    @Override
    public Object getItem(int position) {
        return lstBrowseBookModels.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Returns the index of the first element equal to the item at i, so it equals i unless an
        // earlier element is equal to that item.
        return lstBrowseBookModels.indexOf(getItem(i));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_browse_detail,
                    null);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The top padding is set on every bind, not only at position 0, because rows are recycled.
        // A row first bound at position 0 and reused lower down would otherwise keep the extra top
        // gap.
        holder.rowBrowseLl.setPadding(holder.rowBrowseLl.getPaddingLeft(), position == 0 ? topPadding : 0, holder.rowBrowseLl.getPaddingRight(), holder.rowBrowseLl.getPaddingBottom());

        // Compared case-insensitively on the literal, so "PUBLIC" also matches, and a null
        // freeListType falls into the else branch.
        if ("public".equalsIgnoreCase(freeListType)) {
            holder.narratorTr.setVisibility(View.GONE);
            holder.publishedTr.setVisibility(View.GONE);
        } else {
            holder.narratorTr.setVisibility(View.VISIBLE);
            holder.publishedTr.setVisibility(View.VISIBLE);
        }

        // The book for this position. It is captured as final so the click listener below opens
        // this book even after the row is recycled.
        final BrowseBookModel browseBookModel = lstBrowseBookModels.get(position);

        holder.titleTv.setText(browseBookModel.title.trim());
        holder.authorTv.setText(browseBookModel.author.trim());
        holder.narratorTv.setText(browseBookModel.narrator.trim());
        // The trimmed published text goes to Constants.changeDateFormat with the patterns
        // MM/dd/yyyy and MMMM yyyy.
        holder.publishedTv.setText(Constants.changeDateFormat("MM/dd/yyyy", "MMMM yyyy", browseBookModel.published.trim()));
        // The series row appears only when the trimmed series is longer than one character, so a
        // one-character series such as "A" is hidden like an empty one.
        if (browseBookModel.series.trim().length() > 1) {
            holder.seriesTr.setVisibility(View.VISIBLE);

            // An empty number shows only the series name. Otherwise the number is appended: series
            // "Saga" with number "3" shows "Saga #3".
            if (browseBookModel.nowithinseries.trim().length() < 1) {
                holder.seriesTv.setText(browseBookModel.series.trim());
            } else {
                holder.seriesTv.setText(browseBookModel.series.trim() + " #" + browseBookModel.nowithinseries.trim());
            }
        } else {
            // Hiding explicitly matters because a recycled row may still show the series row from
            // an earlier book.
            holder.seriesTr.setVisibility(View.GONE);
        }
        // The jacket URL is built from the book's ean. The image loads with the
        // UnivImgCfg.getFullImgDp display options.
        imageLoader.displayImage(HTTPRequest.getJacketUrl(browseBookModel.ean), holder.thumbnailIv, UnivImgCfg.getFullImgDp());

        // The rating string is parsed to a float by ViewUtil.parseFloat and mapped to a drawable
        // by Config.getRatingImage.
        holder.ratingIv.setImageResource(Config
                .getRatingImage(ViewUtil.parseFloat(browseBookModel.rating)));

        holder.rowBrowseLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bundle = new Bundle();
                bundle.putSerializable("BrowseBook", browseBookModel);
                // Only public lists pass freeListType to the description screen. Other lists send
                // just the book.
                if ("public".equalsIgnoreCase(freeListType)) {
                    bundle.putString("freeListType", freeListType);
                }
                baseFragment.showFragment("BrowseBookDescFragment", bundle);
            }
        });

        return convertView;
    }

    /**
     * Holds each row's child views. The constructor does all findViewById calls once per inflated
     * row.
     */
    private class ViewHolder {

        LinearLayout rowBrowseLl;
        TextView titleTv, authorTv, narratorTv, publishedTv, seriesTv;
        ImageView thumbnailIv, ratingIv;
        TableRow publishedTr, seriesTr, narratorTr, authorTr;

        public ViewHolder(View convertView) {

            rowBrowseLl = (LinearLayout) convertView
                    .findViewById(R.id.row_my_library_ll);
            thumbnailIv = (ImageView) convertView
                    .findViewById(R.id.thumb_library_iv);

            ratingIv = (ImageView) convertView.findViewById(R.id.rating_library_iv);

            titleTv = (TextView) convertView.findViewById(R.id.title_mylib_tv);
            authorTv = (TextView) convertView.findViewById(R.id.author_mylib_tv);
            narratorTv = (TextView) convertView.findViewById(R.id.narrator_mylib_tv);
            publishedTv = (TextView) convertView.findViewById(R.id.published_mylib_tv);
            seriesTv = (TextView) convertView.findViewById(R.id.series_mylib_tv);

            authorTr = (TableRow) convertView.findViewById(R.id.author_tr);
            narratorTr = (TableRow) convertView.findViewById(R.id.narrator_tr);
            publishedTr = (TableRow) convertView.findViewById(R.id.published_tr);
            seriesTr = (TableRow) convertView.findViewById(R.id.series_tr);
        }
    }
}
