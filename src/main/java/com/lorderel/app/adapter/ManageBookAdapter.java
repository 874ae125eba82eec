/*
 * Backs a list of the user's library books, one row per book, with its title, its download or
 * archive state and, when Config.isLenderApp() is true, an expiry date, plus buttons that hide or
 * show a book, start a download, archive it or extend a loan. setList stores the full list and the
 * shown list together, and getFilter narrows only the shown list. Each action first writes a local
 * status record through UserBookStatusData, then in its callback calls the server or the download
 * service, changes flags on the LibraryModel and calls notifyDataSetChanged so getView redraws
 * from those flags. onMessageEvent puts download progress into shared fields that getView reads
 * for the matching row.
 */
package com.lorderel.app.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.ABDownloadService;
import com.lorderel.app.ABNApplication;
import com.lorderel.app.BaseFragment;
import com.lorderel.app.Config;
import com.lorderel.app.R;
import com.lorderel.app.dialog.OKCancelDialog;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.NewExtensionParser;
import com.lorderel.app.server.parser.ShowHideBookParser;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.FileUtility;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ManageBookAdapter extends BaseAdapter implements Filterable {

	/**
	 * Pattern for the downloaded size label, with two decimals, so a size of 12 formats as 12.00.
	 */
	DecimalFormat df = new DecimalFormat("#.00");
	private Context context;
	private BaseFragment baseFragment;
	/**
	 * The rows shown on screen; a filter run replaces it with a new list, while lstMyBookModels
	 * keeps the full list that filtering and getLibraryModel search.
	 */
	private List<LibraryModel> filteredModels;
	private List<LibraryModel> lstMyBookModels;
	private URLConnector.URLListener httpResponseListener;
	/**
	 * Progress and book from the latest download event; both stay null until the first event, and
	 * getView shows the percentage only on the row equal to downloadLibraryModel.
	 */
	private Integer downloadProgress = null;
	private LibraryModel downloadLibraryModel = null;
	private User user;
	private bookGotArchivedListener bookGotArchivedListener;
	private ShowHideBookParser showHideBookParser = null;

	/**
	 * The context is taken from the fragment, and the user is loaded from that context;
	 * httpResponseListener later receives the archive request's response.
	 */
	public ManageBookAdapter(BaseFragment fragment,
							 URLConnector.URLListener httpResponseListener) {
		this.baseFragment = fragment;
		this.context = fragment.getContext();
		this.httpResponseListener = httpResponseListener;
		user = new User(context);

	}

	/**
	 * Walks the directory depth first, summing file lengths, then integer-divides by 1024 * 1024,
	 * so 3,500,000 bytes gives 3; a directory that does not exist gives 0.
	 */
	private static long dirSize(File dir) {
		long result = 0;
		if (dir.exists()) {
			File[] fileList = dir.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				// Recursive call if it's a directory
				if (fileList[i].isDirectory()) {
					result += dirSize(fileList[i]);
				} else {
					// Sum the file size in bytes
					result += fileList[i].length();
				}
			}
			result = result / (1024 * 1024);
			return result;    // return result in MB
		}
		return result;
	}

	public void setArchivedListener(bookGotArchivedListener bookGotArchivedListener) {
		this.bookGotArchivedListener = bookGotArchivedListener;
	}

	/**
	 * Both fields point at the same list until a filter runs, so the full list and the shown list
	 * start out identical.
	 */
	public void setList(List<LibraryModel> myBookModelList) {
		lstMyBookModels = myBookModelList;
		filteredModels = lstMyBookModels;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return filteredModels == null ? 0 : filteredModels.size();
	}

	@Override
	public Object getItem(int position) {
		return filteredModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Index of the item within the shown list, which equals position unless an equal item sits
		// earlier in the list.
		return filteredModels.indexOf(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;
		// Rows are recycled: the holder caches the child view lookups in the row's tag, so only a
		// new row pays for inflating and finding them.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.row_manage_books, null);
			holder = new ViewHolder();
			holder.titleTv = (TextView) convertView.findViewById(R.id.book_title_tv);
			holder.expiresTv = (TextView) convertView.findViewById(R.id.expires_tv);
			holder.statusTv = (TextView) convertView.findViewById(R.id.book_status_tv);
			holder.showHideTv = (TextView) convertView.findViewById(R.id.show_hide_tv);
			holder.manageTv = (TextView) convertView.findViewById(R.id.manage_tv);
			holder.manageBookLl = (LinearLayout) convertView.findViewById(R.id.manage_book_ll);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final LibraryModel libraryModel = filteredModels.get(position);
		holder.titleTv.setText(libraryModel.book.title);

		// The book's download directory, keyed by its ean; it may not exist yet, so each branch
		// below checks exists() before reading it.
		File file = BookUtil.getDownloadFile(libraryModel.book.ean);

		// Three states, checked in order: downloaded, downloading, otherwise archived; the manage
		// button label names the action its dialog offers.
		if (libraryModel.isBookDownloaded) {
			holder.manageTv.setText("Archive");
			if (file.exists()) {
				holder.statusTv.setText("Downloaded: " + df.format(dirSize(file)) + "MB");
			} else {
				holder.statusTv.setText("");
			}
		} else if (libraryModel.isDownloading) {
			holder.manageTv.setText("Archive");
			// Entries in the download directory count as fetched chapters, so 4 files of 10
			// chapters shows "Downloading: 4/10".
			int fileNo = 0;
			int chapterCount = libraryModel.chapters.size();
			if (file.exists()) {
				File[] files = file.listFiles();
				fileNo = files.length;
			}

			// A percentage appears only on the row the last event was for, and only for values 0
			// to 99; 100 or a negative value shows just the count.
			if (downloadProgress != null && libraryModel.equals(downloadLibraryModel)) {
				if (downloadProgress >= 0 && downloadProgress < 100) {
					holder.statusTv.setText("Downloading: " + fileNo + "/" + chapterCount + " - " + downloadProgress + "%");
				} else {
					holder.statusTv.setText("Downloading: " + fileNo + "/" + chapterCount);
				}
			} else {
				// With no chapters known yet there is nothing to count, so the row reads as
				// pending.
				if (chapterCount > 0) {
					holder.statusTv.setText("Downloading: " + fileNo + "/" + chapterCount);
				} else {
					holder.statusTv.setText("Download pending");
				}
			}
		} else {
			holder.manageTv.setText("Download");
			holder.statusTv.setText("Archived");
		}

		// The hidden state is captured at bind time, and the click passes this captured value to
		// showHide as the current state.
		final boolean hidden = libraryModel.isHidden();
		holder.showHideTv.setText(hidden ? R.string.Show : R.string.Hide);
		holder.showHideTv.setBackgroundResource(hidden ? R.drawable.selector_red_button : R.drawable.selector_gray_button);

		holder.showHideTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showHide(hidden, libraryModel);
			}
		});

		// The dialog's OK action depends on the state at click time: downloaded or downloading
		// books are archived, and archived books are marked for download.
		View.OnClickListener manageClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				final Dialog dialog = new Dialog(context);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setContentView(R.layout.ok_cancel_dialog);

				TextView titleTv = (TextView) dialog.findViewById(R.id.title_tv);
				TextView messageTv = (TextView) dialog.findViewById(R.id.message_tv);
				Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
				Button cancelBtn = (Button) dialog.findViewById(R.id.cancel_btn);
				okBtn.setTag(dialog);

				cancelBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});

				if (libraryModel.isBookDownloaded || libraryModel.isDownloading) {
					titleTv.setText(R.string.archive_audiobooks);
					messageTv.setText(R.string.archived_audiobook_desc);
					okBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();

							// The running download is stopped through the application context,
							// only when that context is valid, before archiveBook clears the
							// files.
							final Context mContext = ABNApplication.getContext();
							if (ABNApplication.isContextValid()) {
								mContext.startService(ABDownloadService.getStopDownloadIntent(mContext, libraryModel));
							}
							archiveBook(libraryModel);
						}
					});
				} else {
					titleTv.setText(R.string.download_audiobook);
					messageTv.setText(R.string.download_audiobook_desc);
					okBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The button stays disabled until the local status write returns, and
							// only then does the download start and the dialog close.
							v.setEnabled(false);
							new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
								@Override
								public void onUserBookStatusChange(long result) {
									v.setEnabled(true);
									startBookDownloading(libraryModel);
									notifyDataSetChanged();
									dialog.dismiss();
								}
							}).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id, "n", "y", "n");
						}
					});
				}
				dialog.show();
				notifyDataSetChanged();
			}
		};

		// Each manage button's view id is set to its row position.
		holder.manageTv.setId(position);
		holder.manageTv.setOnClickListener(manageClickListener);

		// Tapping the row opens the player, passing the model serialized in the bundle under
		// "LibraryModel".
		holder.manageBookLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Bundle args = new Bundle();
				args.putSerializable("LibraryModel", libraryModel);
				baseFragment.showFragment("PlayerFragment", args);
			}
		});

		// In the lending build the expiry date is shown, and show/hide becomes invisible but keeps
		// its space; an expired book gets the Extend label and a listener that replaces the manage
		// dialog set above.
		if (Config.isLenderApp()) {
			holder.expiresTv.setVisibility(View.VISIBLE);
			holder.showHideTv.setVisibility(View.INVISIBLE);
			holder.expiresTv.setText("Expiration Date: " + libraryModel.getExpiryDate(false));

			if (libraryModel.isExpired()) {
				holder.manageTv.setText(R.string.Extend);
				holder.manageTv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showExtendCancelDialog(libraryModel);
					}
				});
			}
		} else {
			holder.expiresTv.setVisibility(View.GONE);
			holder.showHideTv.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// A new Filter is built on each call; matching is a case-insensitive substring test on
		// author, title or narrator, and an empty constraint yields a copy of the full list.
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				ArrayList<LibraryModel> results = new ArrayList<LibraryModel>();

				if (filteredModels == null) {
					filteredModels = lstMyBookModels;
				}

				// When lstMyBookModels is null, values stay null, publishResults sets
				// filteredModels to null, and getCount then returns 0.
				if (!TextUtils.isEmpty(constraint) && lstMyBookModels != null) {
					String query = constraint.toString().toLowerCase();
					for (LibraryModel libraryModel : lstMyBookModels) {
						if (libraryModel.book.author.toLowerCase().contains(query)
								|| libraryModel.book.title.toLowerCase().contains(query)
								|| libraryModel.book.narrator.toLowerCase().contains(query)) {
							results.add(libraryModel);
						}
					}
					filterResults.values = results;
				} else if (lstMyBookModels != null) {
					results.addAll(lstMyBookModels);
					filterResults.values = results;
				}

				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence contraint, FilterResults results) {
				filteredModels = (ArrayList<LibraryModel>) results.values;
				notifyDataSetChanged();
			}


		};
	}

	/**
	 * The confirmation text is the string resource with book.extension formatted in; OK starts
	 * extendLend.
	 */
	private void showExtendCancelDialog(LibraryModel deatails) {
		final LibraryModel libraryModel = deatails;
		String message = String.format(baseFragment.getString(R.string.Do_you_want_to_extend_), deatails.book.extension);


		new OKCancelDialog(baseFragment.getContext(), new OKCancelDialog.OKListener() {
			@Override
			public void onOKClick() {
				extendLend(libraryModel);
			}
		}).show(R.string.Extend_Audiobook, message, R.string.Extend);
	}

	/**
	 * Query parameters come from the base params for the new-extension request; the POST body
	 * carries the auth token, the device's ANDROID_ID and the rental id, with empty strings in
	 * place of null.
	 */
	private void extendLend(LibraryModel model) {

		final LibraryModel libraryModel = model;
		List<NameValue> queryStringPairs = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_NEW_EXTENSION);
		StringBuilder builder = new StringBuilder();
		builder.append("https://www.sample-host.example/index.php?");
		builder.append(URLConnector.toGetURLString(queryStringPairs));

		List<NameValue> postParams = new ArrayList<NameValue>();
		String uniqueID = Settings.Secure.getString(baseFragment.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		postParams.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
		postParams.add(new NameValue("device_id", uniqueID));
		postParams.add(new NameValue("rental_id", libraryModel.id != null ? libraryModel.id : ""));

		URLConnector httpConnector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(baseFragment.getContext(), 0));

		httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_NEW_EXTENSION, builder.toString(), "post", false, postParams,
				new URLConnector.URLListener() {
					@Override
					public void onResponse(HTTPRequest.RequestCode reqCode, String response) {
						// The response is dropped once the fragment is no longer visible; on
						// success the new expiry is stored on the model, and on failure a dialog
						// appears only for a non-empty error.
						if (baseFragment.isVisible()) {
							NewExtensionParser parser = new NewExtensionParser();
							if (parser.parse(response)) {
								libraryModel.expires = parser.getNewExpiryDate();
								notifyDataSetChanged();
							} else if ((parser.getError().length() > 0)) {
								DialogUtil.showOkDialog(baseFragment.getContext(), R.string.expiration_date, parser.getError());
							}
						}
					}

					@Override
					public void onCancel(boolean cancelledByUser) {

					}
				});
	}

	/**
	 * Order matters: the local status write runs first, and its callback notifies the archive
	 * listener, sends the archive request, deletes the download directory, then saves the chapters
	 * with "n" and clears both flags when that write returns. The archive listener must be set
	 * through setArchivedListener before this runs, since it is called without a null check.
	 */
	public void archiveBook(final LibraryModel libraryModel) {

		new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
			@Override
			public void onUserBookStatusChange(long result) {
				bookGotArchivedListener.onArchive(libraryModel.book_id, libraryModel.id);
				String uniqueID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				List<NameValue> queryPairs = HTTPRequest.getArchiveQueryParams(libraryModel.id);
				queryPairs.add(new NameValue("device_id", uniqueID));
				queryPairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
				URLConnector httpConnector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(context, 0));
				httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_ARCHIVE, "https://www.sample-host.example/index.php", "get", false, queryPairs, httpResponseListener);

				// Files are deleted at once, without waiting for the server's archive response.
				File downloadeddDir = BookUtil.getDownloadFile(libraryModel.book.ean);
				FileUtility.deleteRecursive(downloadeddDir);
				//update the chapterslistmodel for archived user info
				new ManageUserBookData(new ManageUserBookData.ChapterInsertedOrUpdateListener() {
					@Override
					public void onChapterInsertedOrUpdated(Map<String, Long> status) {
						libraryModel.isBookDownloaded = false;
						libraryModel.isDownloading = false;
						notifyDataSetChanged();
					}
				}).insertOrUpdateSavedChapter(user.id, libraryModel.id, libraryModel.book_id, ManageUserBookData.toChapterArray(libraryModel.chapters), "n");
			}
		}).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id, "n", "n", "y");
	}

	/**
	 * Asks the local store whether this user's book is already downloading; only when the returned
	 * map holds true for this model are the flag, the status write and the service start done. A
	 * null model does nothing.
	 */
	private void startBookDownloading(final LibraryModel libraryModel) {

		if (libraryModel != null) {
			new UserBookStatusData(new UserBookStatusData.UserBookDownloadingListener() {
				@Override
				public void onUserBookDownloading(Map<LibraryModel, Boolean> status) {
					if (status.get(libraryModel)) {
						libraryModel.isDownloading = true;
						notifyDataSetChanged();
						new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
							@Override
							public void onUserBookStatusChange(long result) {
								final Context mContext = ABNApplication.getContext();
								if (ABNApplication.isContextValid()) {
									// The service intent is built with false and -1 alongside the
									// model.
									mContext.startService(ABDownloadService.getMainIntent(mContext, false, -1, libraryModel));
								}
							}
						}).insertOrUpdateBookStatus(user.id, libraryModel.id, libraryModel.book_id, "n", "y", "n");
					}
				}
			}).isBookDownloading(user.id, libraryModel);
		}
	}

	/**
	 * The book is looked up in the full list by library id and book id; an event for a book not in
	 * that list sets downloadLibraryModel to null, so no row shows a percentage.
	 */
	public void onMessageEvent(ABDownloadService.DownloadResult downloadResult) {
		downloadLibraryModel = getLibraryModel(downloadResult.getLibraryId(), downloadResult.getLibraryBookId());
		if (downloadLibraryModel != null) {
			downloadProgress = downloadResult.getProgress();
			File file = BookUtil.getDownloadFile(downloadLibraryModel.book.ean);
			// A chapter still being written is not counted: the event must report its chapter done.
			boolean downloaded = downloadResult.isDownloaded() && file.exists() && file.listFiles().length == downloadLibraryModel.chapters.size();
			downloadLibraryModel.isBookDownloaded = downloaded;
			downloadLibraryModel.isDownloading = !downloaded;
			notifyDataSetChanged();
		}
	}

	/**
	 * The parser is created on first use and reused. On success the book's library field becomes 1
	 * after showing a hidden book and 2 after hiding one; on failure the returned object's text is
	 * shown, titled with the action.
	 */
	private void showHide(boolean imgHidden, final LibraryModel libraryModel) {

		final boolean hidden = imgHidden;
		if (showHideBookParser == null) {
			showHideBookParser = new ShowHideBookParser();
		}
		showHideBookParser.showHideBook(baseFragment, user, libraryModel.id, hidden, new ShowHideBookParser.ResponseListener() {
			@Override
			public void onResponse(boolean result, Object object) {
				if (result) {
					libraryModel.library = hidden ? 1 : 2;
					notifyDataSetChanged();
				} else {
					DialogUtil.showOkDialog(context, hidden ? R.string.Show : R.string.Hide, object.toString());
				}
			}
		});
	}

	/**
	 * Linear search of the full list returning the first model matching both ids, or null when
	 * none matches or no list is set.
	 */
	private LibraryModel getLibraryModel(String id, String bookId) {
		LibraryModel libraryModel = null;
		if (lstMyBookModels != null) {
			for (LibraryModel model : lstMyBookModels) {
				if (model.id.equals(id) && model.book_id.equals(bookId)) {
					libraryModel = model;
					break;
				}
			}
		}
		return libraryModel;
	}

	/**
	 * Receives the book id first, then the library id, once a book's archive status is written
	 * locally.
	 */
	public interface bookGotArchivedListener {
		void onArchive(String bookId, String libraryId);
	}

	private class ViewHolder {
		TextView titleTv;
		TextView expiresTv;
		TextView statusTv;
		TextView showHideTv;
		TextView manageTv;
		LinearLayout manageBookLl;
	}
}
