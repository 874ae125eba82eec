/*
 * Shows wishlist books as rows with a title, an author, a jacket image loaded asynchronously and a
 * rating icon. The buy button switches to the browse tab and opens the book's description. The
 * remove button sends an asynchronous remove request built from the book id, the static
 * WishListFragment device id and the user token. The response goes to the listener given to the
 * constructor; the adapter does not change its own list, so the caller must supply a new list
 * through setList.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.HomeActivity;
import com.lorderel.app.R;
import com.lorderel.app.WishListFragment;
import com.lorderel.app.model.WishListModel;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class WishListAdapter extends BaseAdapter
{

	private Context context;
	/**
	 * This stays null until setList is called; getCount then reports zero rows.
	 */
	private List<WishListModel> lstWishListModels;
	private BaseFragment baseFragment;

	private class ViewHolder
	{
		LinearLayout browseDetailLl;
		TextView titleTv;
		TextView authorTv;
		ImageView browseBookIv;
		ImageView ratingIv;
		Button buyBookBtn;
		Button removeFromWishlistBtn;
	}

	private ImageLoader imageLoader;
	/**
	 * Receives the response of each remove request.
	 */
	URLConnector.URLListener httpResponseListener;


	public WishListAdapter(BaseFragment baseFragment, URLConnector.URLListener httpResponseListener)
	{
		this.context = baseFragment.getContext();
		this.baseFragment = baseFragment;
		this.httpResponseListener = httpResponseListener;
		imageLoader = ImageLoader.getInstance();
	}

	public void setList(List<WishListModel> wishListModels)
	{
		lstWishListModels = wishListModels;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return lstWishListModels == null ? 0 : lstWishListModels.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return lstWishListModels.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		return lstWishListModels.indexOf(getItem(pos));
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent)
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;

		// A new row is inflated and its views are looked up once; recycled rows reuse the holder
		// stored in the tag.
		if (v == null)
		{
			v = mInflater.inflate(R.layout.row_wish_list, null);
			holder = new ViewHolder();
			holder.browseDetailLl = (LinearLayout) v.findViewById(R.id.row_wishlist_ll);
			holder.titleTv = (TextView) v.findViewById(R.id.wishlist_title_tv);
			holder.authorTv = (TextView) v.findViewById(R.id.wishlist_author_tv);
			holder.browseBookIv = (ImageView) v.findViewById(R.id.wishlist_book_iv);
			holder.ratingIv = (ImageView) v.findViewById(R.id.wishlist_rating_iv);
			holder.buyBookBtn = (Button) v.findViewById(R.id.wishlist_buy_btn);
			holder.removeFromWishlistBtn = (Button) v.findViewById(R.id.wishlist_remove_btn);

			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}

		final WishListModel wishListModel = lstWishListModels.get(position);
		// trim is called on the title and author, so the book and both strings must be non-null.
		holder.titleTv.setText(wishListModel.book.title.trim());
		holder.authorTv.setText(wishListModel.book.author.trim());

		// The jacket URL is built from the book's ean, and ImageLoader fills the image view
		// asynchronously.
		imageLoader.displayImage(HTTPRequest.getJacketUrl(wishListModel.book.ean), holder.browseBookIv, UnivImgCfg.getFullImgDp());
		// The rating string is parsed to a float, which Config maps to a rating drawable.
		holder.ratingIv.setImageResource(Config.getRatingImage(ViewUtil.parseFloat(wishListModel.book.rating)));

		holder.buyBookBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The book id goes under the key "bookId", and the tab is switched before the
				// description fragment is shown.
				Bundle bundle = new Bundle();
				bundle.putSerializable("bookId", wishListModel.book.id);
				baseFragment.setCurrentTab(HomeActivity.TAB_INDEX_BROWSE);
				baseFragment.showFragment("BrowseBookDescFragment", bundle);
			}
		});

		holder.removeFromWishlistBtn.setId(position);
		holder.removeFromWishlistBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener uses the model captured in this getView call, so it removes the
				// book shown in this row.
				removeWishList(wishListModel.book.id);
			}
		});

		return v;
	}

	private void removeWishList(String bookId)
	{
		// The base parameters for the remove request code are extended with the action, book id,
		// device id and auth token.
		List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_REMOVE_WISHLIST);
		nameValuePairs.add(new NameValue("action", "remove"));
		nameValuePairs.add(new NameValue("id", bookId));
		nameValuePairs.add(new NameValue("device_id", WishListFragment.deviceId));
		// A missing token is sent as an empty string.
		nameValuePairs.add(new NameValue("auth_token", WishListFragment.user.authToken != null ? WishListFragment.user.authToken : ""));
		// Each removal creates its own connector with a progress dialog.
		URLConnector httpConnector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(context, 0));
		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_REMOVE_WISHLIST, "https://www.service.example/index.php", "get", false, nameValuePairs, httpResponseListener);
	}
}
