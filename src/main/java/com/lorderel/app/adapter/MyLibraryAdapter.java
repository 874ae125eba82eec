/*
 * Backs the user's library list: each row shows a book's jacket, rating and title, with buttons to
 * open the player, show book details, and either extend a lend (lender app) or hide, archive or
 * download the book. getView binds a LibraryModel to a recycled row and wires its buttons to
 * dialogs. Dialog choices pass through showConfirmationDialog, showHide, archiveBook and
 * startBookDownloading, each answering through a ResponseListener before rows are removed or
 * redrawn. The text filter narrows the shown list while keeping the full list in lstOriginal, and
 * onMessageEvent sets download flags from download service results.
 */
package com.lorderel.app.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.ABDownloadService;
import com.lorderel.app.ABNApplication;
import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.dialog.BookDetailDialog;
import com.lorderel.app.dialog.OKCancelDialog;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.RentalBook;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.NewExtensionParser;
import com.lorderel.app.server.parser.ShowHideBookParser;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.FileUtility;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Shows the rows in one list and filters them by text. Call setList before rows are drawn:
 * getCount copes with a null list, but getItem and getView read it directly.
 */
public class MyLibraryAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Gives the context for inflating rows and building dialogs, the host for player screens, and
	 * the visibility check for network replies.
	 */
	private BaseFragment				baseFragment;
	/**
	 * Gives the id written with each local status change and the auth token sent to the server.
	 */
	private User						user;
	/**
	 * lstMyBookModels is the list being shown. lstOriginal is taken from it the first time a
	 * filter runs after setList, and every later filter searches that list rather than the shown
	 * one.
	 */
	private List<LibraryModel>			lstMyBookModels, lstOriginal;
	/**
	 * Holds the shared image loader singleton that loads each row's jacket image into its
	 * thumbnail.
	 */
	public ImageLoader					imageLoader;
	/**
	 * Holds the extra top padding for the first row only. The 10 is replaced in the constructor by
	 * the padding_mid dimension.
	 */
	private int							topMargin						= 10;
	/**
	 * Created on first use by showHide and reused for every later hide request.
	 */
	private ShowHideBookParser			showHideBookParser				= null;
	/**
	 * May be null. When set, it receives each filtered list after the adapter has been refreshed.
	 */
	private FilterListener				filterListener;

	/**
	 * Reports whether a confirmation, hide or archive step succeeded. Callers chain the next step
	 * only on true.
	 */
	public interface ResponseListener
	{
		void onResponse(boolean isSuccess);
	}

	public interface FilterListener
	{
		void onResult(List<LibraryModel> lstModels);
	}

	/**
	 * The fragment must already have resources here, because topMargin is read from its
	 * dimensions.
	 */
	public MyLibraryAdapter(BaseFragment baseFragment, User user, FilterListener filterListener)
	{
		this.baseFragment = baseFragment;
		this.user = user;
		this.filterListener = filterListener;
		imageLoader = ImageLoader.getInstance();
		topMargin = (int) baseFragment.getResources().getDimension(R.dimen.padding_mid);
	}

	public void setList(List<LibraryModel> myBookModelList)
	{
		this.lstMyBookModels = myBookModelList;
		// The next filter searches the new list.
		this.lstOriginal = null;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return lstMyBookModels == null ? 0 : lstMyBookModels.size();
	}

	@Override
	public Object getItem(int position)
	{
		return lstMyBookModels.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Returns the first index of an equal item, which is the position itself unless an earlier
		// item is equal to it.
		return lstMyBookModels.indexOf(getItem(position));
	}

	/*
	 * ViewHolder cache for listview of Library Items containing:
	 * rowMyLibraryLl: Parent Linear Layout,
	 * thumbnailIv: ImageView for Thumbnail,
	 * ratingIv: ImageView for Rating,
	 * titleTv: TextView for Book Title,
	 * playResumeBtn: Button for play or resume,
	 * bookDetailBtn: Button for book details,
	 * hideArchiveBtn: Button for hide or archive
	 */
	private class ViewHolder
	{
		LinearLayout			rowMyLibraryLl;
		ImageView				thumbnailIv, ratingIv;
		TextView				titleTv;
		Button					playResumeBtn, hideArchiveBtn, bookDetailBtn;

		/**
		 * Looks up every child view once, so recycled rows skip the lookups.
		 */
		public ViewHolder(View convertView)
		{
			rowMyLibraryLl = (LinearLayout) convertView.findViewById(R.id.row_my_library_ll);
			thumbnailIv = (ImageView) convertView.findViewById(R.id.thumb_library_iv);
			ratingIv = (ImageView) convertView.findViewById(R.id.rating_library_iv);
			titleTv = (TextView) convertView.findViewById(R.id.title_mylib_tv);
			playResumeBtn = (Button) convertView.findViewById(R.id.play_resume_btn);
			hideArchiveBtn = (Button) convertView.findViewById(R.id.hide_archive_btn);
			bookDetailBtn = (Button) convertView.findViewById(R.id.book_detail_btn);
		}
	}

	/*
	 * Library Fragment List Items of Book Library User has taken or purchased before.
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The inflater is looked up on every call, and only used when no row is being reused.
		final LayoutInflater mInflater = (LayoutInflater) this.baseFragment.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder = null;
		// Android passes back earlier rows for reuse. Each one carries its ViewHolder as a tag, so
		// only new rows are inflated.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.row_my_library, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		// Sets the top padding on every call, not only on row 0, because a reused row that was
		// once row 0 would otherwise keep the extra space.
		holder.rowMyLibraryLl.setPadding(holder.rowMyLibraryLl.getPaddingLeft(), position == 0 ? topMargin : 0,
				holder.rowMyLibraryLl.getPaddingRight(), holder.rowMyLibraryLl.getPaddingBottom());

		final LibraryModel bookModel = this.lstMyBookModels.get(position);
		holder.titleTv.setText(bookModel.book.title);

		final RentalBook book = bookModel.book;
		// Both the label and the colour follow the bookmark check. For example, a book with a
		// bookmark gets a gray Resume button.
		holder.playResumeBtn.setText(bookModel.isBookmarkExists() ? R.string.Resume : R.string.Play);
		holder.playResumeBtn.setBackgroundResource(bookModel.isBookmarkExists() ? R.drawable.selector_gray_button : R.drawable.selector_red_button);
		// Every listener is set again on each call, so a reused row never acts on the book it
		// showed before.
		holder.playResumeBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("LibraryModel", bookModel);
				bundle.putBoolean("PlaybackResume", true);
				// Opens the player with PlaybackResume set. The row and thumbnail listener below
				// sends no such flag.
				baseFragment.showFragment("PlayerFragment", bundle);
			}
		});
		// In the lender app the side button extends a lend. Otherwise it opens the hide/archive or
		// hide/download menu, depending on whether the book can be archived.
		if (Config.isLenderApp())
		{
			// The extend button appears only after a download has started. Otherwise it is hidden
			// and loses its listener, so a reused row can't extend the wrong book.
			if (bookModel.isDownloadStarted())
			{
				holder.hideArchiveBtn.setVisibility(View.VISIBLE);
				// Builds a label like "EXP: <date> / Extend" from the model's expiry date.
				holder.hideArchiveBtn.setText("EXP: " + bookModel.getExpiryDate(true) + " / Extend");
				holder.hideArchiveBtn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						MyLibraryAdapter.this.showExtendCancelDialog(bookModel);
					}
				});
			}
			else
			{
				holder.hideArchiveBtn.setVisibility(View.GONE);
				holder.hideArchiveBtn.setOnClickListener(null);
			}
		}
		else
		{
			if (bookModel.isArchivable())
			{
				holder.hideArchiveBtn.setText(R.string.Hide_Archive);
				holder.hideArchiveBtn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						showHideArchiveDialog(bookModel);
					}
				});
			}
			else
			{
				holder.hideArchiveBtn.setText(R.string.Hide_Download);
				holder.hideArchiveBtn.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						MyLibraryAdapter.this.showHideDownloadDialog(bookModel);
					}
				});
			}
		}

		holder.bookDetailBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				BookDetailDialog bookDetailDialog = new BookDetailDialog(baseFragment.getContext());
				bookDetailDialog.show();
				bookDetailDialog.setDetails(book);
			}
		});

		// Builds the jacket URL from the book's ean. Rating text is turned into a float before
		// Config picks a rating image.
		imageLoader.displayImage(HTTPRequest.getJacketUrl(bookModel.book.ean), holder.thumbnailIv, UnivImgCfg.getFullImgDp());
		holder.ratingIv.setImageResource(Config.getRatingImage(ViewUtil.parseFloat(bookModel.book.rating_average)));

		View.OnClickListener playerListener = new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("LibraryModel", bookModel);
				MyLibraryAdapter.this.baseFragment.showFragment("PlayerFragment", bundle);
			}
		};
		holder.rowMyLibraryLl.setOnClickListener(playerListener);
		holder.thumbnailIv.setOnClickListener(playerListener);

		return convertView;
	}// getView

	@Override
	public Filter getFilter()
	{
		// Each call returns a new Filter, but all of them share lstOriginal and the shown list
		// through the adapter.
		return new Filter()
		{
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// Runs on the UI thread after performFiltering and replaces the shown list with
				// the matches. Rows removed later come out of both this list and lstOriginal.
				MyLibraryAdapter.this.lstMyBookModels = (ArrayList<LibraryModel>) results.values;
				notifyDataSetChanged();

				if (MyLibraryAdapter.this.filterListener != null)
				{
					MyLibraryAdapter.this.filterListener.onResult(MyLibraryAdapter.this.lstMyBookModels);
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults filterResults = new FilterResults();
				ArrayList<LibraryModel> results = new ArrayList<>();
				// On the first filter after setList, the shown list becomes the source. Later
				// filters search that source, so widening a search brings back earlier matches.
				if (MyLibraryAdapter.this.lstOriginal == null)
				{
					MyLibraryAdapter.this.lstOriginal = MyLibraryAdapter.this.lstMyBookModels;
				}

				if (constraint != null)
				{
					if (MyLibraryAdapter.this.lstOriginal != null && MyLibraryAdapter.this.lstOriginal.size() > 0)
					{
						for (final LibraryModel libraryModel : MyLibraryAdapter.this.lstOriginal)
						{
							// A book matches when its author, title or narrator contains the text,
							// ignoring case. For example, "ann" matches the title "Anna".
							if (libraryModel.book.author.toLowerCase().contains(constraint.toString().toLowerCase())
									|| libraryModel.book.title.toLowerCase().contains(constraint.toString().toLowerCase())
									|| libraryModel.book.narrator.toLowerCase().contains(constraint.toString().toLowerCase()))
							{
								results.add(libraryModel);

							}
						}
					}
					filterResults.values = results;
				}
				return filterResults;
			}
		};
	}

	/**
	 * Matches the result to a row by library id and book id, searching only the rows now shown.
	 * Results for books filtered out of view are ignored.
	 */
	public void onMessageEvent(ABDownloadService.DownloadResult downloadResult)
	{
		final LibraryModel libraryModel = this.getLibraryModel(downloadResult.getLibraryId(), downloadResult.getLibraryBookId());
		if (libraryModel != null)
		{
			final File bookDirectory = BookUtil.getDownloadFile(libraryModel.book.ean);
			// The download counts as complete only when the event reports its chapter done and the
			// folder holds exactly one file per chapter. For example, 12 chapters with 11 files
			// leaves isDownloading true.
			final boolean downloaded = downloadResult.isDownloaded() && (bookDirectory.exists() && bookDirectory.listFiles().length == libraryModel.chapters.size());
			libraryModel.isBookDownloaded = downloaded;
			libraryModel.isDownloading = !downloaded;
			this.notifyDataSetChanged();
		}
	}

	private LibraryModel getLibraryModel(String libraryId, String libraryBookId)
	{
		if (this.lstMyBookModels != null)
		{
			for (LibraryModel libraryModel : this.lstMyBookModels)
			{
				// Returns the first row whose id and book_id both equal the given ids.
				if (libraryModel.id.equals(libraryId) && libraryModel.book_id.equals(libraryBookId))
				{
					return libraryModel;
				}
			}
		}
		return null;
	}

	private void removeLibrary(LibraryModel libraryModel)
	{
		// Removes the row from the list currently shown and from the list the filters search.
		this.lstMyBookModels.remove(libraryModel);
		if (this.lstOriginal != null)
		{
			this.lstOriginal.remove(libraryModel);
		}
		this.notifyDataSetChanged();
	}

	/**
	 * The menu order in Constants.hideArchiveArr must match these cases: 0 hides, 1 archives, 2
	 * archives then hides.
	 */
	private void showHideArchiveDialog(final LibraryModel libraryModel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.baseFragment.getContext());
		builder.setTitle(R.string.Hide_Archive);
		builder.setItems(Constants.hideArchiveArr, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case 0:// Hide
					// Sends the book's current hidden state. The row is removed only after the
					// server accepts the request.
					MyLibraryAdapter.this.showHide(libraryModel.isHidden(), libraryModel, new ResponseListener()
					{

						@Override
						public void onResponse(boolean isSuccess)
						{
							if (isSuccess)
							{
								MyLibraryAdapter.this.removeLibrary(libraryModel);
							}
						}
					});
					break;
				case 1:// Archive
					MyLibraryAdapter.this.showConfirmationDialog(true, new ResponseListener()
					{

						@Override
						public void onResponse(boolean isSuccess)
						{
							if (isSuccess)
							{
								// Asks the download service to stop any running download of this
								// book before the archive request goes out.
								Context context = ABNApplication.getContext();
								if (ABNApplication.isContextValid())
								{
									context.startService(ABDownloadService.getStopDownloadIntent(context, libraryModel));
								}
								MyLibraryAdapter.this.archiveBook(libraryModel, new ResponseListener()
								{
									@Override
									public void onResponse(boolean isSuccess)
									{
										if (isSuccess)
										{
											// archiveBook clears these same flags just before it
											// reports success; refreshing here redraws the row.
											libraryModel.isBookDownloaded = false;
											libraryModel.isDownloading = false;
											MyLibraryAdapter.this.notifyDataSetChanged();
										}
									}
								});
							}
						}
					});
					break;
				case 2:// Archive and Hide
					MyLibraryAdapter.this.showConfirmationDialog(true, new ResponseListener()
					{

						@Override
						public void onResponse(boolean isSuccess)
						{
							if (isSuccess)
							{
								Context context = ABNApplication.getContext();
								if (ABNApplication.isContextValid())
								{
									context.startService(ABDownloadService.getStopDownloadIntent(context, libraryModel));
								}
								MyLibraryAdapter.this.archiveBook(libraryModel, new ResponseListener()
								{

									@Override
									public void onResponse(boolean isSuccess)
									{
										if (isSuccess)
										{
											libraryModel.isBookDownloaded = false;
											libraryModel.isDownloading = false;
											// Hiding starts only after the archive succeeds, so a
											// failed archive leaves the row visible and hidden
											// status unchanged.
											MyLibraryAdapter.this.showHide(libraryModel.isHidden(), libraryModel, new ResponseListener()
											{

												@Override
												public void onResponse(boolean isSuccess)
												{
													if (isSuccess)
													{
														MyLibraryAdapter.this.removeLibrary(libraryModel);
													}
												}
											});
										}
									}
								});
							}
						}
					});
					break;
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * The menu order in Constants.hideDownloadArr must match these cases: 0 hides, 1 confirms and
	 * then downloads.
	 */
	private void showHideDownloadDialog(final LibraryModel libraryModel)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.baseFragment.getContext());
		builder.setTitle(R.string.Hide_Download);
		builder.setItems(Constants.hideDownloadArr, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				switch (item)
				{
				case 0:// Hide
					MyLibraryAdapter.this.showHide(libraryModel.isHidden(), libraryModel, new ResponseListener()
					{

						@Override
						public void onResponse(boolean isSuccess)
						{
							if (isSuccess)
							{
								MyLibraryAdapter.this.removeLibrary(libraryModel);
							}
						}
					});
					break;
				case 1:// Download
					MyLibraryAdapter.this.showConfirmationDialog(false, new ResponseListener()
					{

						@Override
						public void onResponse(boolean isSuccess)
						{
							if (isSuccess)
							{
								// The local status is written first. The download starts only in
								// the callback, once that write has finished.
								UserBookStatusData userBookStatusData = new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener()
								{
									@Override
									public void onUserBookStatusChange(long status)
									{
										MyLibraryAdapter.this.startBookDownloading(libraryModel);
										MyLibraryAdapter.this.notifyDataSetChanged();
									}
								});
								userBookStatusData.insertOrUpdateBookStatus(MyLibraryAdapter.this.user.id, libraryModel.id, libraryModel.book_id, "n", "y",
										"n");
							}
						}
					});
					break;
				}
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showExtendCancelDialog(final LibraryModel libraryModel)
	{

		// Puts the book's extension value into the localized confirm message.
		String message = String.format(this.baseFragment.getString(R.string.Do_you_want_to_extend_), libraryModel.book.extension);

		new OKCancelDialog(this.baseFragment.getContext(), new OKCancelDialog.OKListener()
		{
			@Override
			public void onOKClick()
			{
				MyLibraryAdapter.this.extendLend(libraryModel);
			}
		}).show(R.string.Extend_Audiobook, message, R.string.Extend);
	}

	/*Asks the server to extend the lend of the given library item.
	 * 
	 * @param libraryModel: to extend
	 */
	private void extendLend(final LibraryModel libraryModel)
	{
		HTTPRequest.RequestCode reqCode = HTTPRequest.RequestCode.REQ_CODE_NEW_EXTENSION;
		List<NameValue> nameValuePairs = HTTPRequest.getBaseQueryParams(reqCode);
		// The request code goes into the query string. Token, device id and rental id go in the
		// POST body, and empty strings replace a null token or id.
		String url = "https://www.api-host.example/index.php" + "?" + URLConnector.toGetURLString(nameValuePairs);

		nameValuePairs = new ArrayList<NameValue>();
		String deviceId = Settings.Secure.getString(this.baseFragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		nameValuePairs.add(new NameValue("auth_token", this.user.authToken != null ? this.user.authToken : ""));
		nameValuePairs.add(new NameValue("device_id", deviceId));
		nameValuePairs.add(new NameValue("rental_id", libraryModel.id != null ? libraryModel.id : ""));

		URLConnector httpConnector = new URLConnector(this.baseFragment, DialogUtil.createProgressDialog(this.baseFragment.getContext(), 0));
		httpConnector.executeAsync(reqCode, url, "post", false, nameValuePairs, new URLConnector.URLListener()
		{
			@Override
			public void onCancel(boolean isCancel)
			{
			}

			@Override
			public void onResponse(HTTPRequest.RequestCode reqCode, String response)
			{
				// Replies that arrive after the fragment is no longer visible are dropped, so
				// nothing touches a screen that has left.
				if (MyLibraryAdapter.this.baseFragment.isVisible())
				{
					NewExtensionParser newExtensionParser = new NewExtensionParser();
					// On success the new expiry date is stored, and the row's EXP label is
					// redrawn. An error message is shown only when the parser reports one.
					if (newExtensionParser.parse(response))
					{
						libraryModel.expires = newExtensionParser.getNewExpiryDate();
						MyLibraryAdapter.this.notifyDataSetChanged();
					}
					else if (newExtensionParser.getError().length() > 0)
					{
						DialogUtil.showOkDialog(MyLibraryAdapter.this.baseFragment.getContext(), R.string.expiration_date, newExtensionParser.getError());
					}
				}
			}
		});
	}

	/**
	 * Builds an untitled dialog with a transparent background. isArchive picks either the archive
	 * or the download title and message.
	 */
	private void showConfirmationDialog(boolean isArchive, final ResponseListener listener)
	{
		final Dialog dialog = new Dialog(this.baseFragment.getContext());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.ok_cancel_dialog);
		TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
		TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);
		Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
		Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
		okBtn.setTag(dialog);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Both buttons close the dialog before calling the listener, so any dialog opened
				// next is not covered by this one.
				dialog.dismiss();
				listener.onResponse(false);
			}
		});
		titleTv.setText(isArchive ? R.string.archive_audiobooks : R.string.download_audiobook);
		messageTv.setText(isArchive ? R.string.archived_audiobook_desc : R.string.download_audiobook_desc);
		okBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				dialog.dismiss();
				listener.onResponse(true);
			}
		});
		dialog.show();
	}

	private void showHide(boolean isHidden, final LibraryModel libraryModel, final ResponseListener listener)
	{
		if (this.showHideBookParser == null)
		{
			this.showHideBookParser = new ShowHideBookParser();
		}
		this.showHideBookParser.showHideBook(this.baseFragment, this.user, libraryModel.id, isHidden, new ShowHideBookParser.ResponseListener()
		{

			@Override
			public void onResponse(boolean isSuccess, Object message)
			{
				if (isSuccess)
				{
					// The model's hidden state changes only after the server accepts. A failure
					// shows the server's message and reports false.
					libraryModel.setHidden();
					listener.onResponse(true);
				}
				else
				{
					DialogUtil.showOkDialog(MyLibraryAdapter.this.baseFragment.getContext(), R.string.Hide, message.toString());
					listener.onResponse(false);
				}
			}

		});
	}

	//Archiving the book on the server and in local storage after confirmation.
	public void archiveBook(final LibraryModel libraryModel, final ResponseListener listener)
	{
		// The local status write goes first. The archive request is sent from its callback, so the
		// server is asked only after the local record changes.
		UserBookStatusData userBookStatusData = new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener()
		{
			@Override
			public void onUserBookStatusChange(long status)
			{
				Context context = MyLibraryAdapter.this.baseFragment.getContext();
				String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				List<NameValue> nameValuePairs = HTTPRequest.getArchiveQueryParams(libraryModel.id);
				nameValuePairs.add(new NameValue("device_id", deviceId));
				nameValuePairs.add(new NameValue("auth_token", MyLibraryAdapter.this.user.authToken != null ? MyLibraryAdapter.this.user.authToken : ""));

				URLConnector httpConnector = new URLConnector(MyLibraryAdapter.this.baseFragment, DialogUtil.createProgressDialog(context, 0));
				// The archive request is a GET to the API endpoint. The device id and auth token
				// are added to the archive query parameters.
				httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_ARCHIVE, "https://www.api-host.example/index.php", "get", false, nameValuePairs,
						new URLConnector.URLListener()
						{
							@Override
							public void onCancel(boolean isCancel)
							{
							}

							@Override
							public void onResponse(HTTPRequest.RequestCode reqCode, String response)
							{
								// A refused archive keeps the files and reports the failure.
								BaseParser baseParser = new BaseParser();
								if (!baseParser.parse(response))
								{
									String errorStr = "";
									// Joins all parser errors into one string for a single dialog;
									// trim removes outer whitespace.
									for (String error : baseParser.getErrors())
									{
										errorStr += error;
									}
									DialogUtil.showOkDialog(MyLibraryAdapter.this.baseFragment.getContext(), R.string.archive_audiobooks, errorStr.trim());
									listener.onResponse(false);
									return;
								}
								// Deleting the downloaded book files locally
								File downloadeddDir = BookUtil.getDownloadFile(libraryModel.book.ean);
								// Deletes the book's download folder before the saved-chapter
								// records are rewritten. Success is reported only after those
								// records finish.
								FileUtility.deleteRecursive(downloadeddDir);
								ManageUserBookData manageUserBookData = new ManageUserBookData(new ManageUserBookData.ChapterInsertedOrUpdateListener()
								{
									@Override
									public void onChapterInsertedOrUpdated(Map<String, Long> chapter_ids)
									{
										// Archive on local storage done
										libraryModel.isBookDownloaded = false;
										libraryModel.isDownloading = false;
										listener.onResponse(true);
									}
								});
								manageUserBookData.insertOrUpdateSavedChapter(MyLibraryAdapter.this.user.id, libraryModel.id, libraryModel.book_id,
										ManageUserBookData.toChapterArray(libraryModel.chapters), "n");

							}
						});

			}
		});
		userBookStatusData.insertOrUpdateBookStatus(this.user.id, libraryModel.id, libraryModel.book_id, "n", "n", "y");
	}

	/*
	 * Marks the book as downloading and starts the download service for it,
	 * depending on the stored downloading state of the book.
	 */
	private void startBookDownloading(final LibraryModel libraryModel)
	{
		// Does nothing when the model or its chapter list is null.
		if (libraryModel != null && libraryModel.chapters != null)
		{
			UserBookStatusData userBookStatusData = new UserBookStatusData(new UserBookStatusData.UserBookDownloadingListener()
			{
				@Override
				public void onUserBookDownloading(Map<LibraryModel, Boolean> libraryModelMap)
				{
					// Continues only when the stored state for this model is true. It then marks
					// the row downloading and redraws it.
					if (libraryModelMap.get(libraryModel))
					{
						libraryModel.isDownloading = true;
						MyLibraryAdapter.this.notifyDataSetChanged();

						// Writes the book status again, and starts the download service only after
						// that write finishes and the application context is still valid.
						UserBookStatusData userBookStatusData = new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener()
						{
							@Override
							public void onUserBookStatusChange(long status)
							{
								Context context = ABNApplication.getContext();
								if (ABNApplication.isContextValid())
								{
									context.startService(ABDownloadService.getMainIntent(context, false, -1, libraryModel));
								}
							}
						});
						userBookStatusData.insertOrUpdateBookStatus(MyLibraryAdapter.this.user.id, libraryModel.id, libraryModel.book_id, "n", "y",
								"n");
					}
				}
			});
			userBookStatusData.isBookDownloading(this.user.id, libraryModel);
		}
	}// startBookDownloading

}
