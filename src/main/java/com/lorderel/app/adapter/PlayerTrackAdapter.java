/*
 * Lists a book's chapters as numbered track rows, each marked as downloaded, downloading or
 * playing now. Tapping a row asks ManageUserBookData whether the chapter is recorded as downloaded
 * and checks for a local MP3 or ZIP file. The PlayClickListener then shows either a
 * redownload-or-play dialog or a download-or-stream dialog. startTrackDownloading flags a chapter,
 * writes the book status and then starts ABDownloadService. onMessageEvent applies that service's
 * progress events to the row flags, the shared progress value and chapterDownloaded.
 * retrieveDownloadStatus seeds chapterDownloaded from stored data.
 */
package com.lorderel.app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorderel.app.ABDownloadService;
import com.lorderel.app.ABNApplication;
import com.lorderel.app.BaseFragment;
import com.lorderel.app.PlayerFragment;
import com.lorderel.app.R;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.ChapterModel;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.ViewUtil;
import com.lorderel.app.widget.DonutProgress;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlayerTrackAdapter extends BaseAdapter
{
	private Context context;
	private List<ChapterModel> lstChapters;
	private PlayClickListener playClickListener;
	/**
	 * One progress value is shared by all rows; only rows flagged isDownloading display it, and it
	 * holds the latest event's progress.
	 */
	private int progress = 0;
	private String ean;
	/**
	 * -1 means no track is playing, and no row position can match it.
	 */
	private int playingIndex = -1;
	private int redColor;
	private int blackColor;
	private User user;
	private LibraryModel libraryModel;
	private String rentalId;
	private String bookId;
	/**
	 * Maps a chapter key to its downloaded flag. Both retrieveDownloadStatus and onMessageEvent
	 * fill it; a missing key counts as not downloaded.
	 */
	private Map<String, Boolean> chapterDownloaded = new HashMap<>();
	private URLConnector httpConnector;

	private class ViewHolder
	{
		RelativeLayout trackRowLl;
		TextView trackTv;
		TextView playingNowTv;
		TextView downloadingTv;
		ImageView iconIv;
		DonutProgress progressDp;

		public ViewHolder(View v)
		{
			trackRowLl = (RelativeLayout) v.findViewById(R.id.row_player_track_ll);
			downloadingTv = (TextView) v.findViewById(R.id.track_dwnlding_tv);
			trackTv = (TextView) v.findViewById(R.id.track_tv);
			playingNowTv = (TextView) v.findViewById(R.id.playing_now_tv);
			progressDp = (DonutProgress) v.findViewById(R.id.progress_dp);
			iconIv = (ImageView) v.findViewById(R.id.icon_iv);
		}
	}

	public PlayerTrackAdapter(Context context, BaseFragment baseFragment, PlayClickListener playClickListener, LibraryModel libraryModel)
	{
		this.context = context;
		this.playClickListener = playClickListener;
		this.libraryModel = libraryModel;
		this.rentalId = libraryModel.id;
		this.bookId = libraryModel.book_id;
		// Without a book the ean is empty; it is used to build the local download file paths.
		this.ean = libraryModel.book != null ? libraryModel.book.ean : "";
		this.user = new User(context);
		// This connector is used only to show or hide the loader around downloads.
		this.httpConnector = new URLConnector(baseFragment, DialogUtil.createProgressDialog(context, 0));
		blackColor = context.getResources().getColor(R.color.black);
		redColor = context.getResources().getColor(R.color.colorPrimary);
	}

	public void setList(List<ChapterModel> chapters)
	{
		lstChapters = chapters;
		notifyDataSetChanged();
	}

	public void setPlayingIndex(int playingIndex)
	{
		this.playingIndex = playingIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return lstChapters == null ? 0 : lstChapters.size();
	}

	@Override
	public Object getItem(int pos)
	{
		return lstChapters.get(pos);
	}

	@Override
	public long getItemId(int pos)
	{
		// The id is the index of the first element equal to this item, so equal chapters share an
		// id.
		return lstChapters.indexOf(getItem(pos));
	}

	@Override
	public View getView(final int position, View v, ViewGroup parent)
	{
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewHolder holder;

		if (v == null)
		{
			v = mInflater.inflate(R.layout.row_player_track, null);
			holder = new ViewHolder(v);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		final ChapterModel chapterModel = lstChapters.get(position);
		final boolean isPlaying = playingIndex >= 0 && playingIndex == position;

		holder.trackTv.setText("Track " + String.valueOf(position + 1));

		// Recycled rows keep their old state, so the icon and progress ring are reset here before
		// the status branches below set them.
		holder.iconIv.setVisibility(View.VISIBLE);
		holder.progressDp.setVisibility(View.GONE);

		if (canPlayBookLocally(position))
		{
			holder.downloadingTv.setText(R.string.Download_Complete);
			holder.iconIv.setImageResource(R.drawable.red_play_icon);
		}
		else
		{
			holder.downloadingTv.setText("");
			holder.iconIv.setVisibility(View.GONE);
		}

		// This runs after the downloaded check, so a chapter that is downloading shows the ring
		// even if it was also marked complete.
		if (chapterModel.isDownloading)
		{
			holder.downloadingTv.setText(R.string.downloading);
			holder.iconIv.setVisibility(View.GONE);
			holder.progressDp.setVisibility(View.VISIBLE);
			holder.progressDp.setProgress(progress);
		}

		holder.playingNowTv.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		holder.trackTv.setTextColor(isPlaying ? Color.WHITE : blackColor);
		holder.trackTv.setTypeface(null, isPlaying ? Typeface.BOLD : Typeface.NORMAL);
		holder.downloadingTv.setTextColor(isPlaying ? Color.WHITE : blackColor);
		holder.trackRowLl.setBackgroundColor(isPlaying ? redColor : Color.WHITE);

		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				// The view stays disabled until the asynchronous lookup calls back, so further
				// taps on it are ignored meanwhile.
				v.setEnabled(false);

				new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener()
				{
					@Override
					public void onChapterDownloaded(Map<String, Boolean> map)
					{
						if (playClickListener != null)
						{
							// The chapter is read again from lstChapters when the callback runs,
							// using the captured position.
							File downloadedMp3File = BookUtil.getMP3DownloadFile(ean, lstChapters.get(position).chapter);
							File downloadedZipFile = BookUtil.getZipDownloadFile(ean, lstChapters.get(position).chapter);

							// The play option needs both a local file and a stored "downloaded"
							// record; otherwise the listener offers download or stream.
							if ((downloadedMp3File.exists() || downloadedZipFile.exists()) && map.get(lstChapters.get(position).chapter))
							{
								playClickListener.showRedownloadOrPlayDialog(downloadedMp3File, position);
							}
							else
							{
								playClickListener.showDownloadOrStreamDialog(downloadedMp3File, position);
							}
						}
						v.setEnabled(true);
					}
				}).isChapterDownloaded(user.id, rentalId, bookId, lstChapters.get(position).chapter);
			}
		};

		holder.trackRowLl.setOnClickListener(onClickListener);
		holder.iconIv.setOnClickListener(onClickListener);

		return v;
	}

	public void startTrackDownloading(ChapterModel selectedChapterModel, final String chapterIndex, final boolean runInBg, final boolean forceRedownload)
	{
		// The flag is set and the list refreshed before the status write, so the row shows the
		// ring at once.
		selectedChapterModel.isDownloading = true;
		notifyDataSetChanged();

		new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener()
		{
			@Override
			public void onUserBookStatusChange(long uId)
			{
				Context context = ABNApplication.getContext();
				// The service starts only inside the status callback and only while the
				// application context is valid; runInBg decides how the loader is shown.
				if (ABNApplication.isContextValid())
				{
					httpConnector.displayLoader(runInBg, true);
					context.startService(ABDownloadService.getMainIntent(context, forceRedownload, ViewUtil.parseInt(chapterIndex), libraryModel));
				}
			}
		}).insertOrUpdateBookStatus(user.id, rentalId, bookId, "n", "y", "n");
	}

	@SuppressWarnings("unused")
	public void onMessageEvent(ABDownloadService.DownloadResult event)
	{
		// Events for other books are ignored.
		if (event.getLibraryBookId().equals(libraryModel.book_id))
		{
			progress = event.getProgress();
			if (getCount() > 0)
			{
				for (ChapterModel chapterModel : lstChapters)
				{
					// Only the chapter whose id matches the event, and only while the event
					// reports downloading, stays flagged; every other chapter is cleared.
					chapterModel.isDownloading = chapterModel.chapterId.equals(event.getChapterId()) && event.isDownloading();
				}
			}

			// Only progress of exactly 100 marks the chapter downloaded; any other value, e.g. 40,
			// records it as not downloaded.
			if (progress == 100)
			{
				httpConnector.displayLoader(false, false);
				chapterDownloaded.put(event.getChapter(), true);

				File downloadedMp3File = BookUtil.getMP3DownloadFile(ean, event.getChapter());
				// If the player was waiting on this chapter's MP3, the field is cleared so
				// playback starts only once, and the listener plays the event's chapter index.
				if (PlayerFragment.fileToBePlay != null && PlayerFragment.fileToBePlay.equals(downloadedMp3File) && playClickListener != null)
				{
					PlayerFragment.fileToBePlay = null;
					playClickListener.onPlayClicked(event.getChapterIndex());
				}
			}
			else
			{
				chapterDownloaded.put(event.getChapter(), false);
			}

			notifyDataSetChanged();
		}
	}

	public void retrieveDownloadStatus()
	{
		// The chapter keys are collected in list order; the array is empty when no list is set.
		String[] chapters = new String[getCount()];
		for (int ii = 0; ii < getCount(); ii++)
		{
			chapters[ii] = lstChapters.get(ii).chapter;
		}

		new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener()
		{
			@Override
			public void onChapterDownloaded(Map<String, Boolean> map)
			{
				if (map != null)
				{
					Iterator<Map.Entry<String, Boolean>> it = map.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry<String, Boolean> entry = it.next();
						// Keys already present, such as those set by download events, keep their
						// values; only unknown chapters take the stored status.
						if (chapterDownloaded.get(entry.getKey()) == null)
						{
							// A new chapterDownloaded status found
							// Update to be new status
							chapterDownloaded.put(entry.getKey(), entry.getValue());
						}
					}
				}

				// The list is refreshed even when the lookup returns null.
				notifyDataSetChanged();
			}
		}).isChapterDownloaded(user.id, rentalId, bookId, chapters);
	}

	private boolean canPlayBookLocally(int position)
	{
		String chapter = lstChapters.get(position).chapter;
		// An absent entry returns null, and unboxing it would throw, so the method checks first
		// and falls back to false.
		if (chapterDownloaded.get(chapter) != null)
		{
			return chapterDownloaded.get(chapter);
		}
		return false;
	}

	public interface PlayClickListener
	{
		void onPlayClicked(int chapterIndex);

		void showDownloadOrStreamDialog(File downloadedMp3File, int position);

		void showRedownloadOrPlayDialog(File downloadedMp3File, int position);
	}
}
