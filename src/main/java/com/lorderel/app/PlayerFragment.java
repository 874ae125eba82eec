/*
 * Runs the audiobook player screen for one library entry. It plays either chapter files extracted
 * on this device or a server stream, both through the shared player held in HomeActivity. Local
 * playback goes from playSong to on-demand zip extraction into the cache, then to prepare and
 * start. A repeating handler task refreshes the time views and saves a resume bookmark every 30
 * seconds of position. Bookmarks are written locally first and sent to the server when online, and
 * on open the newer of the server and local copies picks the starting track and offset. Streaming
 * mode installs its own play, seek, progress and completion listeners, and finished downloads
 * arrive as EventBus events.
 */
package com.lorderel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorderel.app.adapter.ManualBookmarkAdapter;
import com.lorderel.app.adapter.PlayerTrackAdapter;
import com.lorderel.app.bas.AudioService;
import com.lorderel.app.dialog.BookDetailDialog;
import com.lorderel.app.dialog.ThreeOptionsDialog;
import com.lorderel.app.localdata.BaseData;
import com.lorderel.app.localdata.BookmarkData;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.ManualBookmarkData;
import com.lorderel.app.model.BookmarkModel;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.ManualBookmarkModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.ManualBookmarkParser;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.FileUtility;
import com.lorderel.app.util.KillNotificationsService;
import com.lorderel.app.util.PlayerUtil;
import com.lorderel.app.util.UnivImgCfg;
import com.lorderel.app.util.ViewUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.core.ZipFile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for clicks, server replies, track-list play requests, local
 * track completion, seek-bar drags and the sleep timer. All of those callbacks land in this one
 * object and share its fields, above all currentSongIndex, so a change in one path is seen by
 * every other.
 */
public class PlayerFragment extends BaseFragment implements View.OnClickListener, URLConnector.URLListener,
        PlayerTrackAdapter.PlayClickListener, ABPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener,
        HomeActivity.ElapsedTimeListner {

    public static final String TAG = "PlayerFragment";
    /**
     * Period of the progress loop in milliseconds. 120 of these periods, 30,000 ms, is also the
     * gap between automatic bookmark saves, and the track highlight waits this long before it is
     * applied.
     */
    private final int PROGRESS_UPDATE_DURATION_MILLIS = 250;
    /**
     * IC_PLAY is shown while audio is stopped, so a tap plays, and IC_PAUSE while it plays.
     * setPlayIcon stores the one shown in playIcResId, and the streaming handlers treat that value
     * as the state the user wants.
     */
    private final int IC_PLAY = R.drawable.ic_btn_play;
    private final int IC_PAUSE = R.drawable.ic_btn_pause;
    private final String UnableToPlay = "Unable to play. Please try again.";

    private TextView currentTrackTv, playerStatusTv, durationTv;
    private Button rateBookBtn, sleepBtn, playbackRateBtn, bookmarkBtn, trackListBtn, bookDetailBtn;
    private ImageView playIv, backwardIv, forwardIv, thumbIv;
    private TrackListFragment trackListFragment;
    private LibraryModel libraryModel;
    private SeekBar songProgressBar;
    private Dialog dialog, dialogForUnzip;
    private User user;
    /**
     * Star count last sent to the server, computed as 5 minus the row chosen in the rating list.
     */
    private int ratingSelected = 0;
    /**
     * Both come from the screen being reopened through the playback notification. isAlreadyPlaying
     * records whether the shared player was still running then, and only in that case is the view
     * bound to the chapter index from the notification.
     */
    private boolean fromNotification = false;
    private boolean isAlreadyPlaying = false;

    /**
     * Bookmark being applied, kept as strings: a 1-based track number and a position in
     * milliseconds. For example "3" and "45000" resume chapter index 2 at 45 seconds.
     */
    private String trackBookmarked, timeBookmarked;

    /**
     * Static, so it outlives this fragment instance. It holds the chapter file whose download
     * should start playback once onMessageEvent sees that download reach 100 percent, and it is
     * null when nothing is waiting.
     */
    public static File fileToBePlay = null;

    /**
     * Runs mUpdateTimeTask and the delayed notification post on the main thread. Several paths
     * clear every message on it at once, which is why the track highlight uses its own handler.
     */
    private Handler mHandler = new Handler();
    /**
     * Skip distance of the back and forward buttons, 30 seconds in each direction.
     */
    private int seekForwardTime = 30000, seekBackwardTime = 30000;
    /**
     * currentSongIndex is the 0-based chapter index shared by local and streaming playback, the
     * bookmark code and the notification extras. currentPosition is only scratch space for the
     * seek buttons.
     */
    private int currentSongIndex = 0, currentPosition;
    /**
     * Set when the track list is pushed and cleared in onStart. onCreateView runs before onStart,
     * so a view rebuilt on the way back from the track list still sees it true and skips the
     * player reset and the bookmark fetch.
     */
    private boolean fromTrackList = false;
    /**
     * Argument asking for one automatic press of play once the bookmark is known.
     * resumePlaybackIfRequired consumes it.
     */
    private boolean playbackResume = false;
    /**
     * False means the next playSong must seek to timeBookmarked. playSong sets it true after that
     * single seek, so later tracks start at 0 until a new bookmark load clears it.
     */
    private boolean isBookmarkRead = false;
    /**
     * True while the blocking extraction of the current chapter runs. The background prefetch
     * checks it on every pass and stops when it is set.
     */
    private boolean isWithLoaderClicked = false;
    // Set while the note bookmark dialog holds playback paused; only that pause is resumed after it.
    private boolean isPausedForBookmark = false;
    private LinearLayout bottomLoaderLl;
    /**
     * Download folder of this book, with a trailing slash. Chapters are looked up here as the
     * chapter name plus ".zip" or ".mp3".
     */
    private String audioBasePath;
    private FileUtility fileUtility;
    public NotificationManager notificationManager;

    /**
     * Chapter and position threshold of the automatic bookmark. The progress loop saves again once
     * the position passes bookmarkedDuration, then moves the threshold 30 seconds past the saved
     * position.
     */
    private int bookmarkedSongIndex;
    private long bookmarkedDuration;

    private ImageLoader imageLoader;

    /**
     * Kept apart from mHandler, so that highlight updates survive the many
     * mHandler.removeCallbacksAndMessages(null) calls.
     */
    private Handler highlightHandler = new Handler();

    public PlayerFragment() {
    }

    public static PlayerFragment newInstance() {
        PlayerFragment fragment = new PlayerFragment();
        return fragment;
    }

    /**
     * Reads the library entry and the reopen flags from the arguments, then wires the views. It
     * then decides whether the shared player is reused as it is or reset for this book.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        // getArguments() is used without a null check, so the fragment must be created with a
        // bundle that carries a LibraryModel under "LibraryModel".
        Bundle bundle = getArguments();
        libraryModel = (LibraryModel) bundle.getSerializable("LibraryModel");
        fromNotification = bundle.getBoolean("fromNotification", false);
        playbackResume = bundle.getBoolean("PlaybackResume", false);
        imageLoader = ImageLoader.getInstance();
        user = new User(getContext());

        notificationManager = (NotificationManager)
                getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // The track list is created once here and reused each time it is pushed. It reports
        // chapter taps back through onPlayClicked and provides the adapter used for downloads and
        // highlighting.
        trackListFragment = TrackListFragment.newInstance(getContext().getApplicationContext(), libraryModel, this);

        rateBookBtn = (Button) view.findViewById(R.id.rate_book_btn);
        sleepBtn = (Button) view.findViewById(R.id.sleep_btn);
        playbackRateBtn = (Button) view.findViewById(R.id.playback_rate_btn);
        bookmarkBtn = (Button) view.findViewById(R.id.manual_bookmark_btn);
        bookDetailBtn = (Button) view.findViewById(R.id.book_detail_btn);
        trackListBtn = (Button) view.findViewById(R.id.track_list_btn);
        playIv = (ImageView) view.findViewById(R.id.play_iv);
        backwardIv = (ImageView) view.findViewById(R.id.backward_iv);
        forwardIv = (ImageView) view.findViewById(R.id.forward_iv);
        thumbIv = (ImageView) view.findViewById(R.id.player_thumb_iv);
        currentTrackTv = (TextView) view.findViewById(R.id.playing_track_tv);
        playerStatusTv = (TextView) view.findViewById(R.id.play_status_tv);
        durationTv = (TextView) view.findViewById(R.id.duration_tv);
        songProgressBar = (SeekBar) view.findViewById(R.id.songProgressBar);
        bottomLoaderLl = (LinearLayout) view.findViewById(R.id.player_bottom_loader_ll);

        // Blocking dialog shown through displayLoader while the current chapter is extracted. A
        // tap outside it does not close it.
        dialogForUnzip = new ProgressDialog(getContext());
        dialogForUnzip.setCanceledOnTouchOutside(false);

        rateBookBtn.setOnClickListener(this);
        playbackRateBtn.setOnClickListener(this);
        bookmarkBtn.setOnClickListener(this);
        sleepBtn.setOnClickListener(this);
        bookDetailBtn.setOnClickListener(this);
        trackListBtn.setOnClickListener(this);
        playIv.setOnClickListener(this);
        backwardIv.setOnClickListener(this);
        forwardIv.setOnClickListener(this);

        audioBasePath = BookUtil.getDownloadFile(libraryModel.book.ean) + "/";
        fileUtility = new FileUtility();

        // From the notification, the service leaves the foreground state with
        // stopForeground(false), which keeps its notification posted, and the progress loop starts
        // if a player exists. Otherwise, unless returning from the track list, the player is reset
        // and reinitialised with the saved speed. It is then marked as having no source,
        // notifications are cleared and the bookmark fetch begins.
        if (fromNotification) {
            if (HomeActivity.mp != null) {
                HomeActivity.audioService.stopForeground(false);
                isAlreadyPlaying = HomeActivity.mp.isPlaying();
                mHandler.postDelayed(mUpdateTimeTask, PROGRESS_UPDATE_DURATION_MILLIS);
            } else isAlreadyPlaying = false;
        } else if (!fromTrackList) {
            // Pending progress ticks are cleared so none of them reads the player while it is
            // being reset.
            mHandler.removeCallbacksAndMessages(null);
            if (HomeActivity.mp != null) {
                HomeActivity.mp.reset();
                HomeActivity.mp.init();
                HomeActivity.mp.setRate(User.getPlayRate(getContext()));
                playbackRateBtn.setText(User.getPlayRateXFormat(getContext()));
            }
            HomeActivity.isSourceAttached = false;
            notificationManager.cancelAll();
            // The bookmark answer sets currentSongIndex and the seek offset, and may press play
            // through resumePlaybackIfRequired.
            getBookMark();
        }
        imageLoader.displayImage(HTTPRequest.getJacketUrl(libraryModel.book.ean, Boolean.TRUE), thumbIv, UnivImgCfg.getFullImgDp());

        // Speed label: a rate of 1.0 shows "Speed" and any other rate shows its value, so 1.5
        // shows "1.5X". This overrides the label set during the reset above.
        float rate = User.getPlayRate(getContext());
        playbackRateBtn.setText(rate == 1 ? "Speed" : rate + "X");

        setSpeedButtonVisibility(View.VISIBLE);

        currentTrackTv.setText("");
        updateSleepText();
        getABNActionBar(view).setTitle(libraryModel.book.title).
                setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popFragment();
                    }
                });

        songProgressBar.setOnSeekBarChangeListener(this);

        // A non-empty data URL means a stream is loaded, so the streaming listeners are rebound
        // with isPause TRUE, which leaves that stream's position and URL untouched. For local
        // playback this fragment becomes the completion listener, the icon follows play/pause
        // changes, and it is synced at once when a source is already attached.
        if (HomeActivity.mp != null) {
            if (!TextUtils.isEmpty(HomeActivity.mp.getDataURL())) {
                initStreamingPlayerAndPlay(currentSongIndex, Boolean.TRUE);
            } else {
                HomeActivity.mp.setOnCompletionListener(this);
                HomeActivity.mp.setOnPlayPauseListener(new ABPlayer.OnPlayPauseListener() {
                    @Override
                    public void onPlayStateChange(ABPlayer mediaPlayer) {
                        setPlayIcon(!mediaPlayer.isPlaying());
                    }
                });
                if (HomeActivity.isSourceAttached) {
                    setPlayIcon(!HomeActivity.mp.isPlaying());
                }
            }
        }
        // Only a player that was still running is bound to the notification's chapter index. In
        // any other case currentSongIndex keeps its default.
        if (fromNotification && isAlreadyPlaying) {
            currentSongIndex = bundle.getInt("currentSongIndex");
            setPlayerforNotification();
        }
        return view;
    }

    /**
     * Cleared here, so that only the rebuild right after a track-list visit skips the reset. The
     * progress loop restarts only when audio plays, since onPause removed it. The EventBus
     * registration pairs with the unregister call in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        fromTrackList = false;
        if (HomeActivity.mp != null && HomeActivity.mp.isPlaying()) {
            mHandler.postDelayed(mUpdateTimeTask, PROGRESS_UPDATE_DURATION_MILLIS);
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Resumes playback once if it was requested through the arguments.
     *
     * @return true if playback was resumed, false otherwise.
     */
    private boolean resumePlaybackIfRequired() {
        boolean isResumed = false;
        // Clearing the flag first makes this fire once. performClick goes through whichever
        // listener the play button has at that moment, the local onClick or the streaming one.
        if (playbackResume) {
            playbackResume = !playbackResume;
            isResumed = true;
            playIv.performClick();
        }
        return isResumed;
    }

    /**
     * Binds the view to audio that kept playing while the screen was gone. Marking a source as
     * attached lets the progress loop keep rescheduling, and the bar is set to a 0–100 range
     * because that loop reports percentages.
     */
    public void setPlayerforNotification() {
        currentTrackTv.setText(libraryModel.chapters.get(currentSongIndex).chapter);
        HomeActivity.isSourceAttached = true;
        setPlayIcon(false);
        songProgressBar.setMax(100);
        updateProgressBar();
    }

    private void setPlayIcon(boolean isPlay) {
        // An isPlay value of true shows the play icon, meaning playback is stopped. The chosen id
        // is kept for the streaming play button and the prepared callback.
        playIcResId = isPlay ? IC_PLAY : IC_PAUSE;
        playIv.setImageResource(playIcResId);
    }

    /**
     * Function to play a song
     *
     * @param indexToBePlay - index of song
     */
    public void playSong(final int indexToBePlay) {
        // Local playback of chapter indexToBePlay. Labels and the media session use
        // currentSongIndex, so callers set it equal to indexToBePlay first. If the cached
        // extraction is missing, UnzipWithLoader is started and this call attaches nothing,
        // because the extraction task calls playSong again when it finishes. Any exception is
        // printed and leaves the player reset.
        try {
            // Play song
            HomeActivity.playingRentalId = libraryModel.id;
            HomeActivity.playingBookId = libraryModel.book_id;
            currentTrackTv.setText("Track " + String.valueOf(currentSongIndex + 1) + " of " + libraryModel.chapters.size());
            playerStatusTv.setText("0:00");
            durationTv.setText("0:00");
            // The reset clears the previous track before a new source is set.
            HomeActivity.mp.reset();

            // The source is detached first so the progress loop stops rescheduling while no source
            // is set, and any pending ticks are dropped.
            HomeActivity.isSourceAttached = false;
            mHandler.removeCallbacksAndMessages(null);

            ZipFile zipFile = new ZipFile(audioBasePath + libraryModel.chapters.get(indexToBePlay).chapter + ".zip");
            File mp3File;
            // A valid zip in the download folder means the chapter plays from its cached
            // extraction. For index 4 that is the cache file named from the book's ean followed by
            // "4.mp3". If no valid zip is found, a plain chapter mp3 in the download folder is
            // played directly.
            if (zipFile.isValidZipFile()) {
                mp3File = new File(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + indexToBePlay + ".mp3");
                if (mp3File.exists()) {
                    HomeActivity.mp.setDataSource(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + indexToBePlay + ".mp3");

                    // With the current chapter already cached, the background prefetch starts
                    // unless the next chapter's cache file already exists. isWithLoaderClicked is
                    // cleared first so the prefetch is not stopped at once.
                    File nextUnzipFile = new File(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + (currentSongIndex + 1) + ".mp3");
                    if (!nextUnzipFile.exists()) {
                        isWithLoaderClicked = false;
                        new UnzipWithoutLoader().execute("");
                    }
                } else {
                    // The flag is set before the blocking task starts so that a prefetch already
                    // running stops at its next loop check.
                    isWithLoaderClicked = true;
                    new UnzipWithLoader().execute("");
                }
            } else {
                mp3File = new File(audioBasePath + libraryModel.chapters.get(indexToBePlay).chapter + ".mp3");
                HomeActivity.mp.setDataSource(audioBasePath + libraryModel.chapters.get(indexToBePlay).chapter + ".mp3");
            }

            // The source is marked attached and prepared only when the chosen file exists. After
            // an extraction has started, the file is absent and the method ends here with the
            // player reset.
            if (mp3File.exists()) {

                HomeActivity.isSourceAttached = true;

                // Playback starts in the prepared callback. The callback also highlights the track
                // in the list and refreshes the media session once the cover image has loaded.
                HomeActivity.mp.setOnPreparedListener(new ABPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(ABPlayer mediaPlayer) {
                        HomeActivity.mp.start();
                        setHighlightPlayingTrack(indexToBePlay);
                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1),
                                                BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                                    }
                                });
                    }
                });
                HomeActivity.mp.prepare();

                // Applies the loaded bookmark once; for example timeBookmarked "45000" seeks to 45
                // seconds. The flag then stays true, so later tracks start from 0.
                if (!isBookmarkRead) {
                    isBookmarkRead = true;
                    HomeActivity.mp.seekTo(ViewUtil.parseInt(timeBookmarked));
                }

                setPlayIcon(false);

                // Updating progress bar
                songProgressBar.setProgress(0);
                songProgressBar.setMax(100);

                // Clears any posted notification and starts the progress loop, which also writes
                // the automatic bookmarks.
                notificationManager.cancelAll();
                updateProgressBar();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Setup Notification
     */
    private void Notify(String notificationTitle, String notificationMessage) {
        // Builds a notification that reopens HomeActivity with the library entry, fromNotification
        // set and the chapter index, which onCreateView reads to rebind to the running player. The
        // service enters the foreground with it at once. Channel creation and the post run 500 ms
        // later on mHandler, so a removeCallbacksAndMessages(null) within that window drops the
        // post.
        Intent notificationIntent = new Intent(getContext(), HomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("LibraryModel", libraryModel);
        bundle.putBoolean("fromNotification", true);
        bundle.putInt("currentSongIndex", currentSongIndex);
        notificationIntent.putExtras(bundle);
        songProgressBar.setProgress(0);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with request code
        // 1, so the newest chapter index is delivered, and FLAG_ONE_SHOT lets the intent fire
        // once.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 1,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        getContext().startService(new Intent(getContext(), KillNotificationsService.class));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

        builder.setSmallIcon(R.drawable.ic_launcher_small)
                .setLargeIcon(bm)
                .setContentText(notificationMessage)
                .setContentIntent(pendingIntent)
                .setContentTitle(notificationTitle)
                .setChannelId("abn-sp").setAutoCancel(true);

        final Notification notification = builder.build();
        // The same id is used by the foreground service and the posted notification.
        HomeActivity.audioService.startForeground(AudioService.NOTIFICATION_ID, notification);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel("abn", getString(R.string.app_name), importance);
                    // Register the channel with the system; you can't change the importance
                    // or other notification behaviors after this
                    notificationManager.createNotificationChannel(channel);
                }
                notificationManager.notify(AudioService.NOTIFICATION_ID, notification);
            }
        }, 500);
    }

    /*Update timer on seekbar*/
    public void updateProgressBar() {
        // Starts mUpdateTimeTask after 100 ms. The task then reposts itself every 250 ms for as
        // long as a source stays attached.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Runnable that updates the progress views and periodically saves the bookmark
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        // Each tick shows the position and the length and sets the bar as a percentage. While a
        // source is attached it saves bookmarks and reschedules itself. Once the source is
        // detached the chain ends until updateProgressBar starts it again, and an exception such
        // as a null player is printed and also ends it.
        public void run() {
            try {
                long totalDuration = HomeActivity.mp.getDuration();
                long currentDuration = HomeActivity.mp.getCurrentPosition();

                // Displaying time completed playing
                playerStatusTv.setText(PlayerUtil.milliSecondsToTimer(currentDuration));
                // Displaying Total Duration time
                durationTv.setText(PlayerUtil.milliSecondsToTimer(totalDuration));

                // Updating progress bar
                int progress = PlayerUtil.getProgressPercentage(currentDuration, totalDuration);
                songProgressBar.setProgress(progress);

                // Running this again after PROGRESS_UPDATE_DURATION_MILLIS
                if (HomeActivity.isSourceAttached) {
                    // On a track change it saves position 0 for the new track and sets the next
                    // save at 30,000 ms, that is 120 × 250.
                    if (bookmarkedSongIndex != currentSongIndex) {
                        bookmarkedSongIndex = currentSongIndex;
                        setBookmark("0", bookmarkedSongIndex);
                        bookmarkedDuration = PROGRESS_UPDATE_DURATION_MILLIS * 120;
                    }
                    // Example: at 30,250 ms the 30,000 threshold has been passed, so the bookmark
                    // is saved at 30,250 and the next save waits until 60,250 ms.
                    if (currentDuration > bookmarkedDuration) {
                        bookmarkedDuration = currentDuration + PROGRESS_UPDATE_DURATION_MILLIS * 120;
                        setBookmark(String.valueOf(currentDuration), currentSongIndex);
                    }
                    // The label is rewritten every tick, so after a track change it catches up
                    // within 250 ms.
                    currentTrackTv.setText("Track " + String.valueOf(currentSongIndex + 1) + " of " + libraryModel.chapters.size());
                    mHandler.postDelayed(this, PROGRESS_UPDATE_DURATION_MILLIS);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Nothing happens while the thumb is dragged; the seek is applied once, in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Remove message Handler from updating progress bar
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the released bar value back into milliseconds of the current track, seeks
        // there, and restarts the progress loop that was stopped when the drag began.
        mHandler.removeCallbacks(mUpdateTimeTask);
        int totalDuration = HomeActivity.mp.getDuration();
        int currentPosition = PlayerUtil.progressToTimer(seekBar.getProgress(), totalDuration);

        // forward or backward to certain seconds
        HomeActivity.mp.seekTo(currentPosition);
        // update timer progress again
        updateProgressBar();
    }

    @Override
    public void onCompletion(ABPlayer mediaPlayer) {
        // Acts on the end of a local track only while a source is attached and the fragment still
        // has a context. A detached fragment ignores the event.
        if ((HomeActivity.isSourceAttached) && (getContext() != null)) {
            // check for next song is there or not
            if (currentSongIndex < (libraryModel.chapters.size() - 1)) {
                // End-of-track sleep: instead of playing on, the option is consumed and the source
                // detached. The next chapter is saved as the bookmark at position 0 and
                // currentSongIndex moves to it, so the next tap on play starts that chapter from
                // its beginning.
                if (HomeActivity.isEndTrackSleepEnabled) {
                    NotificationManager mNotificationManager = (NotificationManager)
                            getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotificationManager.cancelAll();
                    HomeActivity.isEndTrackSleepEnabled = false;
                    HomeActivity.sleepSelection = -1;
                    HomeActivity.isSourceAttached = false;
                    setBookmark("0", ++currentSongIndex);
                    setPlayIcon(true);
                } else {
                    // Otherwise the next chapter plays only if its mp3 or zip is on disk and the
                    // download record marks it as done. If not, notifications are cleared and
                    // playback stops on the finished track.
                    final String chapter = libraryModel.chapters.get(currentSongIndex + 1).chapter;
                    new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener() {
                        @Override
                        public void onChapterDownloaded(Map<String, Boolean> downloadedChapterList) {
                            File downloadedMp3File = BookUtil.getMP3DownloadFile(libraryModel.book.ean, chapter);
                            File downloadedZipFile = BookUtil.getZipDownloadFile(libraryModel.book.ean, chapter);
                            if (!(downloadedMp3File.exists() || downloadedZipFile.exists()) || !downloadedChapterList.get(chapter)) {
                                notificationManager.cancelAll();
                            } else
                                playSong(++currentSongIndex);//Play next song
                        }
                    }).isChapterDownloaded(user.id, libraryModel.id, libraryModel.book_id, chapter);
                }
            } else {
                // last track finished, start again from the first track
                notificationManager.cancelAll();
                // After the last chapter the index goes back to 0 without starting playback.
                currentSongIndex = 0;
            }
        }
    }

    /**
     * Rows run from most stars down: row 0 sends rating 5 and row 2 sends 3. The rating goes to
     * the server on the tap itself.
     */
    private void showRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Rate Title");
        builder.setSingleChoiceItems(Constants.rateBooKArr, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                ratingSelected = 5 - item;
                setRating(String.valueOf(ratingSelected));
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The preselected row comes from the stored rate. Rows 0 to 4 map to 1.0, 1.25, 1.5, 1.75 and
     * 2.0, and the rate goes to the player and into storage, so the reset in onCreateView
     * reapplies it. Any later row only closes the dialog.
     */
    private void showSetPlaybackRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
        builder.setTitle("Playback Rate");
        builder.setSingleChoiceItems(Constants.PLAY_BACK_RATES, getSelectedPlayingSpeed(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (item <= 4) {
                    playbackRateBtn.setText(Constants.PLAY_BACK_RATES[item]);
                    float rate = 1;
                    switch (item) {
                        case 0:
                            rate = 1.0F;
                            break;
                        case 1:
                            rate = 1.25F;
                            break;
                        case 2:
                            rate = 1.5F;
                            break;
                        case 3:
                            rate = 1.75F;
                            break;
                        case 4:
                            rate = 2.0F;
                            break;
                    }
                    HomeActivity.mp.setRate(rate);
                    User.setPlayRate(getContext(), rate);
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Inverse of the mapping in the rate dialog: 1.75 gives row 3. Any stored rate not in that
     * list falls back to row 0.
     */
    private int getSelectedPlayingSpeed() {
        float rate = User.getPlayRate(getContext());
        return rate == 2F ? 4 : (rate == 1.75F ? 3 :
                (rate == 1.5F ? 2 : (rate == 1.25F ? 1 : 0)));
    }

    /**
     * Rows 0 to 4 set a timer of 15, 30, 60, 90 or 120 minutes, row 5 stops at the end of the
     * current track, and row 6 turns the timer off and resets the selection to -1.
     * HomeActivity.setSleepTimer then acts on these statics with this fragment passed as the
     * listener.
     */
    private void showSleepDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.AlertDialog);
        builder.setTitle("Sleep Timer");
        builder.setSingleChoiceItems(Constants.sleepTimerArr, HomeActivity.sleepSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 15;
                        HomeActivity.sleepSelection = item;
                        break;
                    case 1:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 30;
                        HomeActivity.sleepSelection = item;
                        break;
                    case 2:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 60;
                        HomeActivity.sleepSelection = item;
                        break;
                    case 3:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 90;
                        HomeActivity.sleepSelection = item;
                        break;
                    case 4:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 120;
                        HomeActivity.sleepSelection = item;
                        break;
                    case 5:
                        HomeActivity.isEndTrackSleepEnabled = true;
                        HomeActivity.sleepSelection = item;
                        break;
                    case 6:
                        HomeActivity.isEndTrackSleepEnabled = false;
                        HomeActivity.sleepdurationInMin = 0;
                        HomeActivity.sleepSelection = -1;
                        break;
                }
                HomeActivity.setSleepTimer(PlayerFragment.this);
                updateSleepText();
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A selection of -1 or one outside the array shows the plain label. Row 5 shows its own text,
     * and a timed row shows minutes, so a selection of 30 reads "30 min".
     */
    private void updateSleepText() {
        int index = HomeActivity.sleepSelection;
        if (index < 0 || index >= Constants.sleepTimerArr.length) {
            sleepBtn.setText(R.string.sleep);
            return;
        }

        if (index == 5) {                // will play till end of chapter option so label sets using text.
            sleepBtn.setText(Constants.sleepTimerArr[index]);
        } else {
            sleepBtn.setText((HomeActivity.sleepdurationInMin + " min"));
        }
    }

    /**
     * Row 0 saves a bookmark at once, labelled with the chapter name, a hyphen and the formatted
     * position. Row 1 opens the note dialog at the current position, and row 2 lists the saved
     * bookmarks.
     */
    private void showBookmarkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Bookmark");
        builder.setItems(Constants.bookmarkArr, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                long currentDuration;
                switch (item) {
                    case 0:
                        currentDuration = HomeActivity.mp.getCurrentPosition();
                        String time = PlayerUtil.milliSecondsToTimer(currentDuration);
                        final String divChar = "-";
                        String label;
                        // If the chapter list is missing or too short for the index, the label
                        // uses the index number in place of the chapter name.
                        if (libraryModel != null && libraryModel.chapters != null &&
                                libraryModel.chapters.size() > currentSongIndex) {

                            label = libraryModel.chapters.get(currentSongIndex).chapter + divChar + time;
                        } else {
                            label = currentSongIndex + divChar + time;
                        }
                        // A quick bookmark causes no pause, so the flag is cleared to keep the
                        // server reply from starting playback.
                        isPausedForBookmark = false;
                        setManualBookmark(String.valueOf(currentDuration), currentSongIndex, label);
                        break;
                    case 1:
                        currentDuration = HomeActivity.mp.getCurrentPosition();
                        showDialogToBookmark(String.valueOf(currentDuration), currentSongIndex);
                        break;
                    case 2:
                        getManualBookmark();
                        break;
                }
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /*
         show saved manual bookmark dialog
          */
    private void showSavedManualBookmarkDialog(final List<ManualBookmarkModel> manualBookmarkModels) {
        // Returns when the fragment has no context, since the dialog needs one.
        if (getContext() == null) {
            return;
        }
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getActivity().getLayoutInflater().inflate(R.layout.listview_dialog, null);
        TextView emptyTv = (TextView) view.findViewById(R.id.empty_list_tv);
        final ListView lv = (ListView) view.findViewById(R.id.dialog_list_lv);
        // An empty list shows the empty-state text in place of the list.
        if (manualBookmarkModels.size() < 1) {
            lv.setVisibility(View.GONE);
            emptyTv.setVisibility(View.VISIBLE);
        } else {
            lv.setVisibility(View.VISIBLE);
            emptyTv.setVisibility(View.GONE);
        }
        final ManualBookmarkAdapter manualBookmarkAdapter = new ManualBookmarkAdapter(getContext());
        manualBookmarkAdapter.setList(manualBookmarkModels);
        lv.setAdapter(manualBookmarkAdapter);
        view.findViewById(R.id.cancel_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Picking an entry makes it the pending bookmark: isBookmarkRead false lets
                // playSong seek to its position. track_id is read as a 1-based number, so "2"
                // selects index 1. The list stays disabled until the download check answers, which
                // blocks a second tap.
                isBookmarkRead = false;
                trackBookmarked = manualBookmarkModels.get(position).track_id;
                timeBookmarked = manualBookmarkModels.get(position).marked;
                currentSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                bookmarkedSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                lv.setEnabled(false);

                final String chapter = libraryModel.chapters.get(currentSongIndex).chapter;
                new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener() {
                    @Override
                    public void onChapterDownloaded(Map<String, Boolean> downloadedChapterList) {
                        File downloadedMp3File = BookUtil.getMP3DownloadFile(libraryModel.book.ean, chapter);
                        File downloadedZipFile = BookUtil.getZipDownloadFile(libraryModel.book.ean, chapter);
                        // Plays from disk only when the chapter file exists and its download is
                        // recorded as complete. Otherwise the download-or-stream choice is
                        // offered, and in both cases the dialog closes.
                        if ((downloadedMp3File.exists() || downloadedZipFile.exists()) && downloadedChapterList.get(chapter)) {
                            HomeActivity.mp.start();
                            updateProgressBar();
                            playSong(currentSongIndex);
                            setPlayIcon(false);
                        } else showDownloadOrStreamDialog(downloadedMp3File, currentSongIndex);

                        dialog.dismiss();
                        lv.setEnabled(true);
                    }
                }).isChapterDownloaded(user.id, libraryModel.id, libraryModel.book_id, chapter);
            }
        });
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Show dialog for manually entering manual bookmark
     *
     * @param timeInMillisec - timeframe
     * @param songIndex      - song index
     */
    private void showDialogToBookmark(final String timeInMillisec, final int songIndex) {
        // Cleared first so a value left by an earlier dialog cannot resume playback. It is set
        // again below only if this dialog pauses the player.
        isPausedForBookmark = false;
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = getActivity().getLayoutInflater().inflate(R.layout.add_bookmark_dialog, null);
        final TextView trackTv = (TextView) view.findViewById(R.id.bookmark_track_tv);
        final TextView durationTv = (TextView) view.findViewById(R.id.bookmark_duration_tv);
        final EditText descEt = (EditText) view.findViewById(R.id.bookmark_desc_et);
        Button addManualBookmarkBtn = (Button) view.findViewById(R.id.bookmark_add_btn);
        Button cancelBtn = (Button) view.findViewById(R.id.bookmark_cancel_btn);

        // The keyboard request is posted so it runs after the field is attached and laid out.
        descEt.post(new Runnable() {
            @Override
            public void run() {
                Config.showKeyboard(descEt.getContext());
            }
        });
        addManualBookmarkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Config.hideKeyboard(getContext(), v);
                // A position shown as "0:00", which is also what appears with no source attached,
                // is refused. Otherwise the note must be 1 to 128 characters long. A valid save
                // closes the dialog and leaves the resume to setManualBookmark.
                if (durationTv.getText().toString().equalsIgnoreCase("0:00")) {
                    Toast.makeText(getContext(), "Not valid bookmark!", Toast.LENGTH_LONG).show();
                } else {
                    String desc = descEt.getText().toString();
                    if (desc.length() < 1 || desc.length() > 128) {
                        descEt.setError("Invalid");
                    } else {
                        setManualBookmark(timeInMillisec, songIndex, desc);
                        dialog.dismiss();
                    }
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resumeAfterBookmarkDialog();
                dialog.dismiss();
            }
        });

        // With a source attached, the dialog shows the chapter and position and pauses audio that
        // is playing, which also stops the progress loop. isPausedForBookmark marks that pause for
        // resumeAfterBookmarkDialog.
        if (HomeActivity.isSourceAttached) {
            trackTv.setText("Track " + libraryModel.chapters.get(songIndex).chapter);
            durationTv.setText(PlayerUtil.milliSecondsToTimer(ViewUtil.parseLong(timeInMillisec)));
            if (HomeActivity.mp.isPlaying()) {
                mHandler.removeCallbacksAndMessages(null);
                HomeActivity.mp.pause();
                isPausedForBookmark = true;
            }
        } else {
            trackTv.setText("Track -");
            durationTv.setText("0:00");
        }
        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Resource id last set by setPlayIcon, and 0 before the first call. The streaming play button
     * and the prepared callback compare it with IC_PLAY and IC_PAUSE.
     */
    private int playIcResId;

    /** Resumes playback that the note bookmark dialog paused; any other playback is left as it is. */
    private void resumeAfterBookmarkDialog() {
        // The flag is cleared before starting, so any second call does nothing.
        if (isPausedForBookmark) {
            isPausedForBookmark = false;
            HomeActivity.mp.start();
            setPlayIcon(false);
            updateProgressBar();
        }
    }

    /**
     * Used offline and when the server sends no bookmark. It reads the stored bookmark for this
     * user and entry and turns its 1-based track into currentSongIndex. It places the next
     * automatic save 30 seconds past the stored position and lets playSong seek there. A pending
     * resume request then presses play.
     */
    private void loadLocalBookmark() {
        new BookmarkData(new BookmarkData.BookmarkGetListener() {
            @Override
            public void onBookmarkGet(BookmarkModel bookmarkModel) {
                trackBookmarked = bookmarkModel.trackId;
                timeBookmarked = bookmarkModel.timeBookmarked;

                isBookmarkRead = false;
                currentSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                bookmarkedSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                bookmarkedDuration = ViewUtil.parseLong(timeBookmarked) + PROGRESS_UPDATE_DURATION_MILLIS * 120;
                Log.i(TAG, "Server not connected so using local bookmark");
                resumePlaybackIfRequired();
            }
        }).getBookmark(user.email, libraryModel.id);
    }

    /**
     * Function to set manual bookmark on server
     *
     * @param timeInMillisec - time frame
     * @param songIndex      - index of song
     * @param desc           - selected/entered description
     */
    private void setManualBookmark(final String timeInMillisec, int songIndex, String desc) {
        // Shared by the quick and the note bookmark. songIndex selects the chapter whose name is
        // stored as the track.
        if (URLConnector.getConnectivityStatus(getContext()) == URLConnector.TYPE_NOT_CONNECTED) {
            // When offline the manual bookmark is stored locally and playback that the note dialog
            // paused resumes at once. Online, the REQ_CODE_SET_MANUAL_BOOKMARK response resumes it.
            new ManualBookmarkData().insertManualBookmark(libraryModel.book_id, libraryModel.chapters.get(songIndex).chapter, timeInMillisec, "",
                    desc, user.authToken != null ? user.authToken : "");
            resumeAfterBookmarkDialog();
            return;
        }

        // Online, the bookmark is sent with the chapter name as track_id and the position in
        // milliseconds as marked. The reply is handled in onResponse.
        List<NameValue> nameValuePairs = HTTPRequest.getManualBookmark();
        String device_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue("action", "set_manual_bookmark"));
        nameValuePairs.add(new NameValue("rental_id", libraryModel.id));

        nameValuePairs.add(new NameValue("device_id", device_id));
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        nameValuePairs.add(new NameValue("description", desc));
        nameValuePairs.add(new NameValue("track_id", libraryModel.chapters.get(songIndex).chapter));
        nameValuePairs.add(new NameValue("marked", timeInMillisec));

        URLConnector httpConnector = new URLConnector(this,
                DialogUtil.createProgressDialog(getContext(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SET_MANUAL_BOOKMARK, "https://www.service-host.example/index.php",
                "get", false, nameValuePairs, this);
    }

    /**
     * Last bookmark handed to setBookmark, used to drop an identical repeat. lastMillis starts as
     * null, so the first call always passes.
     */
    private String lastMillis;
    private int lastSongIndex;

    /**
     * Function to set bookmark on server
     *
     * @param timeInMillisec - time frame
     * @param songIndex      - index of song
     */
    public void setBookmark(final String timeInMillisec, final int songIndex) {
        // Returns once isFinished() is true, because the code below needs the fragment's context.
        if (isFinished()) {
            return;
        }
        // Example: the streaming progress callback may fire several times within second 30. Only
        // calls with a different millisecond value or a different track get through.
        if ((timeInMillisec.equalsIgnoreCase(lastMillis)) && (songIndex == lastSongIndex))
            return;
        lastMillis = timeInMillisec;
        lastSongIndex = songIndex;

        // Each accepted call writes the local row first. Only after it is stored does the callback
        // act. Offline it stamps the local creation time in seconds, which onResponse later
        // compares with the server's created_time. Online it sends the same values to the server.
        new BookmarkData(new BookmarkData.BookmarkInsertedOrUpdateListener() {
            @Override
            public void onBookmarkInsertedOrUpdated(long row) {

                if (URLConnector.getConnectivityStatus(getContext()) == URLConnector.TYPE_NOT_CONNECTED) {
                    BookmarkModel.setTimeCreated(getContext(), (int)
                            (Calendar.getInstance().getTimeInMillis() / 1000));
                    return;
                }

                List<NameValue> nameValuePairs = HTTPRequest.getSetBookmarkParams();
                // The base parameters are built into the URL, while a fresh list carries the
                // bookmark fields of the post request.
                final String getParams = "https://www.service-host.example/index.php" + "?" + URLConnector.toGetURLString(nameValuePairs);

                String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                nameValuePairs = new ArrayList<NameValue>();
                nameValuePairs.add(new NameValue("marked", timeInMillisec));
                nameValuePairs.add(new NameValue("rental_id", libraryModel.id));
                nameValuePairs.add(new NameValue("email", user.email));
                nameValuePairs.add(new NameValue("track_id", libraryModel.chapters.get(songIndex).chapter));
                nameValuePairs.add(new NameValue("device_id", deviceId));
                nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

                URLConnector httpConnector = new URLConnector(PlayerFragment.this,
                        DialogUtil.createProgressDialog(getContext(), 0));
                httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_SET_BOOKMARK, getParams, "post",
                        true, nameValuePairs, PlayerFragment.this);
            }
        }).insertOrUpdateBookmark(user.email, libraryModel.id, libraryModel.chapters.get(songIndex).chapter,
                timeInMillisec);
    }

    /**
     * Function to get bookmark from server
     */
    private void getBookMark() {
        // Offline it goes straight to the local bookmark. Online the answer arrives in onResponse
        // under REQ_CODE_GET_BOOKMARK.
        if (URLConnector.getConnectivityStatus(getContext()) == URLConnector.TYPE_NOT_CONNECTED) {
            loadLocalBookmark();
            return;
        }

        List<NameValue> nameValuePairs = HTTPRequest.getBookmarkParams();
        final String getParams = "https://www.service-host.example/index.php" + "?" + URLConnector.toGetURLString(nameValuePairs);

        String deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs = new ArrayList<NameValue>();
        nameValuePairs.add(new NameValue("rental_id", libraryModel.id));
        nameValuePairs.add(new NameValue("device_id", deviceId));
        nameValuePairs.add(new NameValue("email", user.email));
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector httpConnector = new URLConnector(this,
                DialogUtil.createProgressDialog(getContext(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_BOOKMARK, getParams, "post",
                false, nameValuePairs, this);
    }

    /**
     * Function to set rating on server
     *
     * @param value - number  of star selected by user
     */
    private void setRating(String value) {
        // Sends the star count for this book. Only a reply that fails to parse gives visible
        // feedback, in onResponse.
        List<NameValue> nameValuePairs = HTTPRequest.getRateBookParams();
        String device_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue("rating", value));
        nameValuePairs.add(new NameValue("id", libraryModel.book_id));
        nameValuePairs.add(new NameValue("device_id", device_id));
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector httpConnector = new URLConnector(this,
                DialogUtil.createProgressDialog(getContext(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_RATE_BOOK, "https://www.service-host.example/index.php",
                "get", false, nameValuePairs, this);
    }

    /**
     * Function to display saved manual bookmark
     */
    private void getManualBookmark() {
        // Offline it shows only the manual bookmarks stored on the device. Online the server list
        // is fetched, and onResponse appends the local ones to it.
        if (URLConnector.getConnectivityStatus(getContext()) == URLConnector.TYPE_NOT_CONNECTED) {
            new ManualBookmarkData(new ManualBookmarkData.ManualBookmarkGetListener() {
                @Override
                public void onManualBookmarkGet(List<ManualBookmarkModel> manualBookmarkModels) {
                    showSavedManualBookmarkDialog(manualBookmarkModels);
                }
            }).getManualBookmarkList(user.authToken != null ? user.authToken : "", libraryModel.book_id);
            return;
        }
        List<NameValue> nameValuePairs = HTTPRequest.getManualBookmark();
        String device_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        nameValuePairs.add(new NameValue("action", "get_manual_bookmarks"));
        nameValuePairs.add(new NameValue("rental_id", libraryModel.id));
        nameValuePairs.add(new NameValue("device_id", device_id));
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        URLConnector httpConnector = new URLConnector(this,
                DialogUtil.createProgressDialog(getContext(), 0));
        httpConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_MANUAL_BOOKMARK, "https://www.service-host.example/index.php",
                "get", false, nameValuePairs, this);
    }

    /**
     * Dispatches by request code. Codes without a case, such as REQ_CODE_SET_BOOKMARK, are
     * ignored.
     */
    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String strResponse) {
        switch (reqCode) {
            case REQ_CODE_RATE_BOOK:
                BaseParser baseParser = new BaseParser();
                // Parser errors are joined without separators and shown in one dialog.
                if (!baseParser.parse(strResponse)) {
                    String errorStr = "";
                    for (String error : baseParser.getErrors()) {
                        errorStr += error;
                    }
                    DialogUtil.showOkDialog(getContext(), R.string.change_pwd_error, errorStr.trim());
                }
                break;
            case REQ_CODE_GET_MANUAL_BOOKMARK:
                final ManualBookmarkParser manualBookmarkParser = new ManualBookmarkParser();
                if (manualBookmarkParser.parse(strResponse)) {
                    new ManualBookmarkData(new ManualBookmarkData.ManualBookmarkGetListener() {
                        @Override
                        public void onManualBookmarkGet(List<ManualBookmarkModel> manualBookmarkModels) {
                            // Server entries come first and local ones after them, so a bookmark
                            // saved offline appears at the end of the list.
                            List<ManualBookmarkModel> serverBookmarkModels = manualBookmarkParser.getManualBookmarkModelList();
                            serverBookmarkModels.addAll(manualBookmarkModels);
                            showSavedManualBookmarkDialog(serverBookmarkModels);
                        }
                    }).getManualBookmarkList(user.authToken != null ? user.authToken : "", libraryModel.book_id);
                } else {
                    String errorStr = "";
                    for (String error : manualBookmarkParser.getErrors()) {
                        errorStr += error;
                    }
                    DialogUtil.showOkDialog(getContext(), R.string.browse, errorStr.trim());
                }
                break;
            case REQ_CODE_SET_MANUAL_BOOKMARK:
                // The server has stored the note bookmark, so playback paused by the note dialog
                // resumes now.
                resumeAfterBookmarkDialog();
                break;
            case REQ_CODE_GET_BOOKMARK:
                // A null reply, or one that arrives after the fragment is finished, is ignored.
                if (strResponse != null && !isFinished()) {
                    try {
                        JSONObject jsonObject = new JSONObject(strResponse);
                        // Expects the bookmark under "response" and then "bookmark". If either
                        // level is missing, track 1 at 0 is preset and the local bookmark is
                        // loaded.
                        JSONObject response = jsonObject.optJSONObject("response");
                        if (response != null) {
                            response = response.optJSONObject("bookmark");
                        }
                        if (response != null) {
                            trackBookmarked = response.optString("track_id");
                            timeBookmarked = response.optString("marked");
                            final int serverBookmarkTime = response.optInt("created_time", 0);
                            // The literal text "null" means no value: the track becomes 1 and the
                            // time 0, which is the start of the book.
                            if ("null".equalsIgnoreCase(trackBookmarked)) {
                                trackBookmarked = "1";
                            }
                            if ("null".equalsIgnoreCase(timeBookmarked)) {
                                timeBookmarked = "0";
                            }
                            // The newer copy wins. A local creation time above the server's
                            // created_time means an offline save came later, so the local bookmark
                            // is used; for example local 500 against server 400 picks local.
                            // Otherwise the server bookmark is used and copied into the local
                            // store.
                            if (BookmarkModel.getTimeCreated(getContext()) > serverBookmarkTime) {
                                new BookmarkData(new BookmarkData.BookmarkGetListener() {
                                    @Override
                                    public void onBookmarkGet(BookmarkModel bookmarkModel) {
                                        timeBookmarked = bookmarkModel.timeBookmarked;
                                        trackBookmarked = bookmarkModel.trackId;
                                        currentSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                                        bookmarkedSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                                        bookmarkedDuration = ViewUtil.parseLong(timeBookmarked)
                                                + PROGRESS_UPDATE_DURATION_MILLIS * 120;
                                        Log.i(TAG, "Found local bookmark accurate.");
                                        resumePlaybackIfRequired();
                                    }
                                }).getBookmark(user.email, libraryModel.id);
                            } else {
                                currentSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                                bookmarkedSongIndex = ViewUtil.parseInt(trackBookmarked) - 1;
                                bookmarkedDuration = ViewUtil.parseLong(timeBookmarked) + PROGRESS_UPDATE_DURATION_MILLIS * 120;
                                new BookmarkData().insertOrUpdateBookmark(user.email, libraryModel.id, trackBookmarked, timeBookmarked);
                                Log.i(TAG, "Found server bookmark accurate.");
                                resumePlaybackIfRequired();
                            }
                        } else {
                            trackBookmarked = "1";
                            timeBookmarked = "0";
                            loadLocalBookmark();
                        }
                        // Lets the next playSong seek to the chosen position.
                        isBookmarkRead = false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Cancelled requests need no handling here.
     */
    @Override
    public void onCancel(boolean isServiceCall) {
    }

    /**
     * Handles the buttons wired in onCreateView. Once a stream is set up, play, back and forward
     * have streaming listeners instead and no longer reach this method.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sleep_btn:
                showSleepDialog();
                break;
            case R.id.playback_rate_btn:
                showSetPlaybackRateDialog();
                break;
            case R.id.manual_bookmark_btn:
                showBookmarkDialog();
                break;
            case R.id.rate_book_btn:
                showRateDialog();
                break;
            case R.id.backward_iv:
                // Example: at 20,000 ms it seeks to 0, and at 95,000 ms to 65,000.
                currentPosition = HomeActivity.mp.getCurrentPosition();
                // check if seekBackward time is greater than 0 sec
                if (currentPosition - seekBackwardTime >= 0) {
                    // backward song
                    HomeActivity.mp.seekTo(currentPosition - seekBackwardTime);
                } else {
                    // backward to starting position
                    HomeActivity.mp.seekTo(0);
                }
                break;
            case R.id.play_iv:
                // The button is disabled until the action finishes so a quick second tap cannot
                // start two plays. The download-check path re-enables it in its callback.
                playIv.setEnabled(false);
                if (HomeActivity.isSourceAttached) {
                    // check for already playing
                    if (HomeActivity.mp.isPlaying()) {
                        // Pausing stops the progress loop and saves the position before the player
                        // pauses. It then refreshes the media session once the cover has loaded.
                        mHandler.removeCallbacksAndMessages(null);
                        long currentDuration = HomeActivity.mp.getCurrentPosition();
                        setBookmark(String.valueOf(currentDuration), currentSongIndex);
                        HomeActivity.mp.pause();
                        setPlayIcon(true);
                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1),
                                                BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                                    }
                                });

                    } else {
                        // Resume song
                        HomeActivity.mp.start();
                        updateProgressBar();
                        setPlayIcon(false);
                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1),
                                                BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                                    }
                                });
                    }
                    playIv.setEnabled(true);

                } else {
                    // Check for downloaded book
                    if (currentSongIndex < libraryModel.chapters.size()) {
                        final String chapter = libraryModel.chapters.get(currentSongIndex).chapter;
                        new ManageUserBookData(new ManageUserBookData.ChapterDownloadListener() {
                            @Override
                            public void onChapterDownloaded(Map<String, Boolean> downloadedChapterList) {
                                File downloadedMp3File = BookUtil.getMP3DownloadFile(libraryModel.book.ean, chapter);
                                File downloadedZipFile = BookUtil.getZipDownloadFile(libraryModel.book.ean, chapter);
                                if ((downloadedMp3File.exists() || downloadedZipFile.exists()) && downloadedChapterList.get(chapter)) {
                                    playSong(currentSongIndex);
                                } else showDownloadOrStreamDialog(downloadedMp3File, currentSongIndex);
                                playIv.setEnabled(true);
                            }
                        }).isChapterDownloaded(user.id, libraryModel.id, libraryModel.book_id, chapter);
                    }
                }
                break;
            case R.id.forward_iv:
                // Example: near the end, a 30-second jump would pass the track's length, so the
                // seek goes to the duration itself.
                currentPosition = HomeActivity.mp.getCurrentPosition();
                // check if seekForward time stays within the song duration
                if (currentPosition + seekForwardTime <= HomeActivity.mp.getDuration()) {
                    // forward song
                    HomeActivity.mp.seekTo(currentPosition + seekForwardTime);
                } else {
                    // forward to end position
                    HomeActivity.mp.seekTo(HomeActivity.mp.getDuration());
                }
                break;
            case R.id.book_detail_btn:
                // The dialog is shown before setDetails fills it.
                BookDetailDialog bookDetailDialog = new BookDetailDialog(getContext());
                bookDetailDialog.show();
                bookDetailDialog.setDetails(libraryModel.book);
                break;
            case R.id.track_list_btn:
                // When the track list opens, the playing track is highlighted. In streaming mode
                // playing is enough, while locally a source must also be attached; -1 is passed
                // when nothing plays.
                if (getActivity() instanceof HomeActivity) {
                    ((HomeActivity) getActivity()).pushFragment(trackListFragment, "TrackListFragment");
                    fromTrackList = true;
                    boolean isTrackPlaying = HomeActivity.mp != null && !TextUtils.isEmpty(HomeActivity.mp.getDataURL())
                            ? HomeActivity.mp.isPlaying() : (HomeActivity.isSourceAttached && HomeActivity.mp.isPlaying());

                    setHighlightPlayingTrack(isTrackPlaying ? currentSongIndex : -1);
                }
                break;
        }
    }

    /**
     * Called for a track-list tap or a finished download: the loading dialog closes and the index
     * becomes current. A pending resume request takes over by pressing play. Otherwise the
     * bookmark offset is reset to 0, so the chosen chapter starts at its beginning if playSong
     * applies it.
     */
    @Override
    public void onPlayClicked(int audioIndex) {
        dismissLoadingDialog();
        currentSongIndex = audioIndex;
        if (!resumePlaybackIfRequired()) {
            timeBookmarked = "0";
            playSong(audioIndex);
        }
    }

    /**
     * The dialog change is posted to the UI thread and skipped when the fragment or its activity
     * is finishing. It is shown only when not already showing.
     */
    public void displayLoader(final boolean isVisible) {
        if (!isFinished() && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialogForUnzip != null) {
                        if (isVisible && !dialogForUnzip.isShowing()) {
                            dialogForUnzip.show();
                        } else if (!isVisible) {
                            dialogForUnzip.dismiss();
                        }
                    }
                }
            });
        }
    }

    /**
     * All pending progress ticks stop while the screen is paused, and onStart restarts the loop if
     * audio plays.
     */
    @Override
    public void onPause() {
        super.onPause();
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The notification receiver lives from onCreate to onDestroy, so it also acts while the view
     * is paused.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().registerReceiver(bookmarkReceiver, new IntentFilter("updateBookmark"));
    }

    /**
     * Unregisters the receiver registered in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        getActivity().unregisterReceiver(bookmarkReceiver);
    }

    /**
     * The sleep timer has expired: the play icon is shown and the current position saved, so the
     * book resumes here.
     */
    @Override
    public void onTimeUp() {
        setPlayIcon(true);
        long currentDuration = HomeActivity.mp.getCurrentPosition();
        setBookmark(String.valueOf(currentDuration), currentSongIndex);
    }

    /**
     * Option 0 plays the file already on disk. Option 1 downloads the chapter again and records
     * the expected file in fileToBePlay, so playback starts when the download event reports 100.
     * Cancel does nothing.
     */
    @Override
    public void showRedownloadOrPlayDialog(final File downloadedMp3File, final int chapterIndex) {
        if (!isFinished()) {
            ThreeOptionsDialog dialog = new ThreeOptionsDialog(getContext());
            dialog.setText(R.string.Select_the_option, R.string.Play, R.string.Redownload_Play, R.string.cancel);
            dialog.setOnItemSelectionListener(new ThreeOptionsDialog.OnItemSelectionListener() {
                @Override
                public void onItemSelected(int index) {
                    if (index == 0) {
                        onPlayClicked(chapterIndex);
                        setSpeedButtonVisibility(View.VISIBLE);
                    } else if (index == 1) {
                        trackListFragment.getAdapter().startTrackDownloading(libraryModel.chapters.get(chapterIndex),
                                String.valueOf(chapterIndex), Boolean.FALSE, Boolean.TRUE);
                        fileToBePlay = downloadedMp3File;
                        setSpeedButtonVisibility(View.VISIBLE);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * DRM books skip the choice: the download starts directly and its completion plays the
     * chapter. Otherwise download shows the loading dialog and waits the same way, while stream
     * plays from the server and hides the speed button.
     */
    @Override
    public void showDownloadOrStreamDialog(final File downloadedMp3File, final int chapterIndex) {
        if (libraryModel.book.isDRM()) {
            trackListFragment.getAdapter().startTrackDownloading(libraryModel.chapters.get(chapterIndex),
                    String.valueOf(chapterIndex), Boolean.FALSE, Boolean.FALSE);
            fileToBePlay = downloadedMp3File;
            setSpeedButtonVisibility(View.VISIBLE);
        } else if (!isFinished()) {
            ThreeOptionsDialog dialog = new ThreeOptionsDialog(getContext());
            dialog.setText(R.string.Select_the_option, R.string.download, R.string.Stream, R.string.cancel);
            dialog.setOnItemSelectionListener(new ThreeOptionsDialog.OnItemSelectionListener() {
                @Override
                public void onItemSelected(int index) {
                    if (index == 0) {
                        showLoadingDialog();
                        trackListFragment.getAdapter().startTrackDownloading(libraryModel.chapters.get(chapterIndex),
                                String.valueOf(chapterIndex), Boolean.FALSE, Boolean.FALSE);
                        fileToBePlay = downloadedMp3File;
                        setSpeedButtonVisibility(View.VISIBLE);
                    } else if (index == 1) {
                        initStreamingPlayerAndPlay(chapterIndex, Boolean.FALSE);
                        setSpeedButtonVisibility(View.GONE);
                    }
                }
            });
            dialog.show();
        }
    }

    /**
     * Sets up streaming of chapterIndex, and returns without change for an out-of-range index,
     * which is how completion after the last chapter ends. isPause TRUE rebinds the UI and
     * listeners to a stream already loaded. FALSE pauses playing audio, seeks to 0 and loads the
     * new URL behind a progress dialog that cannot be cancelled.
     */
    private void initStreamingPlayerAndPlay(final int chapterIndex, final boolean isPause) {
        if (libraryModel == null || libraryModel.chapters == null || chapterIndex >= libraryModel.chapters.size()
                || isFinished()) {
            return;
        }

        currentSongIndex = chapterIndex;
        dialog = DialogUtil.createProgressDialog(getContext(), 0);
        dialog.setCancelable(false);

        setHighlightPlayingTrack(currentSongIndex);

        String device_id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String trackId;
        // Track ids are 1-based and padded to three digits: index 0 gives "001", index 41 gives
        // "042", and index 149 gives "150".
        int track = chapterIndex + 1;
        if (track < 10) {
            trackId = "00" + track;
        } else if (track < 100) {
            trackId = "0" + track;
        } else {
            trackId = Integer.toString(track);
        }
        List<NameValue> nameValuePairs = HTTPRequest.getDownloadQueryParams(libraryModel.id,
                libraryModel.book_id, trackId);
        nameValuePairs.add(new NameValue("device_id", device_id));
        nameValuePairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));

        String trackUrl = "https://media.service-host.example:8443/index.php" + "?" + URLConnector.toGetURLString(nameValuePairs);
        if (!isPause && HomeActivity.mp != null && HomeActivity.mp.isPlaying()) {
            HomeActivity.mp.pause();
        }

        // The pause icon marks playback as wanted, which onPrepared checks before it starts the
        // stream.
        setPlayIcon(false);
        currentTrackTv.setText("Track " + String.valueOf(track) + " of " + libraryModel.chapters.size());
        playerStatusTv.setText("0:00");
        durationTv.setText("0:00");
        // These listeners replace the fragment's own click handling for the three buttons. Play
        // toggles on the icon shown: from play it resumes the stream, and from pause it clears
        // notifications, pauses and saves the position.
        playIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (IC_PLAY == playIcResId) {
                    try {
                        HomeActivity.mp.play();
                        setPlayIcon(false);
                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1),
                                                BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    NotificationManager notificationManager = (NotificationManager)
                            v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancelAll();
                    setPlayIcon(true);
                    HomeActivity.mp.pause();
                    updateBookmark();
                    imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                                              Bitmap loadedImage) {
                                    HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1),
                                            BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                                }
                            });
                }
            }
        });

        // Back clamps at 0, so at 12,000 ms it seeks to 0.
        backwardIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = HomeActivity.mp.getCurrentPosition();
                currentPosition = currentPosition - seekBackwardTime;
                if (currentPosition < 0) {
                    currentPosition = 0;
                }
                HomeActivity.mp.seekTo(currentPosition);
            }
        });

        // Forward stops one second before the end. At 190,000 ms in a 200,000 ms track, adding
        // 30,000 would pass the end, so it seeks to 199,000.
        forwardIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentPosition = HomeActivity.mp.getCurrentPosition();
                currentPosition = currentPosition + seekForwardTime;
                if (currentPosition >= HomeActivity.mp.getDuration()) {
                    currentPosition = HomeActivity.mp.getDuration() - 1000;
                }
                HomeActivity.mp.seekTo(currentPosition);
            }
        });

        // The bar only displays progress while streaming. Its maximum becomes the duration in
        // milliseconds in the progress callback.
        songProgressBar.setEnabled(false);

        if (!isPause) {
            HomeActivity.mp.seekTo(0);
        }

        // When a stream ends, the next chapter is streamed. Past the last chapter the index check
        // at the top stops the chain.
        HomeActivity.mp.setOnCompletionListener(new ABPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(ABPlayer mediaPlayer) {
                setPlayIcon(true);
                initStreamingPlayerAndPlay(currentSongIndex + 1, Boolean.FALSE);
            }
        });
        // Load or playback failures close the progress dialog, tell the user, and show the play
        // icon so a tap retries through play().
        HomeActivity.mp.setOnErrorListener(new ABPlayer.OnErrorListener() {
            @Override
            public void onError(ABPlayer mediaPlayer) {
                if (!isFinished()) {
                    if ((dialog != null) && (dialog.isShowing())) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getContext(), UnableToPlay, Toast.LENGTH_SHORT).show();
                    setPlayIcon(true);
                }
            }
        });
        // Saves a bookmark whenever the whole-second position is a multiple of 30, for example
        // 30,400 ms, which is second 30. setBookmark drops repeats with the same milliseconds.
        // Here the bar uses raw milliseconds, not the 0–100 range of local playback.
        HomeActivity.mp.setOnProgressListener(new ABPlayer.OnProgressListener() {
            @Override
            public void onProgressUpdate(ABPlayer mediaPlayer) {
                int currentPosition = HomeActivity.mp.getCurrentPosition();
                int duration = HomeActivity.mp.getDuration();
                int currentPositionInSecond = (currentPosition / 1000);

                if ((currentPositionInSecond % 30) == 0) {
                    setBookmark(Integer.toString(currentPosition), currentSongIndex);
                }

                songProgressBar.setMax(duration);
                songProgressBar.setProgress(currentPosition);

                // Displaying time completed playing
                playerStatusTv.setText(PlayerUtil.milliSecondsToTimer(currentPosition));
                // Displaying Total Duration time
                durationTv.setText(PlayerUtil.milliSecondsToTimer(duration));
            }
        });
        HomeActivity.mp.setOnPreparedListener(new ABPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(ABPlayer mediaPlayer) {
                // Closing the load dialog also brings back the pause icon.
                if ((dialog != null) && (dialog.isShowing())) {
                    dialog.dismiss();
                    setPlayIcon(false);
                }
                try {
                    // Starts only while the pause icon shows, which means play was wanted. The
                    // bookmark offset applies only to the bookmarked chapter: a saved 45,000 ms on
                    // that chapter seeks there, and any other chapter starts at 0.
                    if (IC_PAUSE == playIcResId) {
                        int bookmarkTime = ViewUtil.parseInt(timeBookmarked);
                        if ((bookmarkTime != 0) && (currentSongIndex == bookmarkedSongIndex)) {
                            mediaPlayer.seekTo(bookmarkTime);
                            mediaPlayer.play();
                        } else {
                            mediaPlayer.seekTo(0);
                            mediaPlayer.start();
                        }


                        imageLoader.loadImage(HTTPRequest.getJacketUrl(libraryModel.book.ean),
                                new SimpleImageLoadingListener() {
                                    @Override
                                    public void onLoadingComplete(String imageUri, View view,
                                                                  Bitmap loadedImage) {
                                        HomeActivity.audioService.initMediaSession(libraryModel, "Track " + (currentSongIndex + 1),
                                                BaseData.parseInt(libraryModel.book.audio_length), currentSongIndex, libraryModel.chapters.size(), loadedImage);
                                    }
                                });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The URL is loaded only for a fresh stream. The progress dialog stays up until onPrepared
        // or onError closes it.
        if (!isPause) {
            try {
                HomeActivity.mp.setDataURL(trackUrl);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), UnableToPlay, Toast.LENGTH_SHORT).show();
                setPlayIcon(true);
            }
        }
    }


    /**
     * Broadcast receiver binded to listen any changes in the bookmark from
     * notification.
     */
    private BroadcastReceiver bookmarkReceiver = new BroadcastReceiver() {
        // Handles "updateBookmark" broadcasts. It first syncs the icon with the player and saves
        // the position of a paused local track. With handlePlayPause set, it toggles through the
        // play button and saves again if that left the player paused. It then updates the
        // notification with the opposite of the state before the toggle.
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without the shared player and service there is nothing to sync.
            if (HomeActivity.mp == null || HomeActivity.audioService == null) {
                return;
            }
            boolean playing = HomeActivity.mp.isPlaying();
            setPlayIcon(!playing);
            if (HomeActivity.isSourceAttached && !playing) {
                updateBookmark();
            }

            boolean handlePlayPause = intent != null &&
                    intent.getBooleanExtra("handlePlayPause", false);
            Log.d(TAG, "onReceive playing=" + playing + ", handlePlayPause=" + handlePlayPause);
            if (handlePlayPause) {
                if (HomeActivity.isSourceAttached) {
                    playIv.performClick();

                    if (!HomeActivity.mp.isPlaying()) {
                        updateBookmark();
                    }
                }
                HomeActivity.audioService.updateNotification(playing ? Boolean.FALSE : Boolean.TRUE);
            }
        }
    };

    /**
     * Saves the current position of currentSongIndex through setBookmark, which drops exact
     * repeats.
     */
    private void updateBookmark() {
        int currentPosition = HomeActivity.mp.getCurrentPosition();
        setBookmark(Integer.toString(currentPosition), currentSongIndex);
    }

    /**
     * The speed button stays hidden where the player cannot change playback parameters, whatever
     * visibility is requested.
     */
    private void setSpeedButtonVisibility(int visibility) {
        playbackRateBtn.setVisibility(!ABPlayer.isPlaybackParamsSupported()
                ? View.GONE : visibility);
    }

    /**
     * Set position of playing track so can be highlighted when track gallery will be opened.
     *
     * @param index index of playing track.
     */
    private void setHighlightPlayingTrack(final int index) {
        // Posted 250 ms later on highlightHandler, so it survives the clearing of mHandler. It
        // needs the track list fragment and a built view.
        if (trackListFragment != null && playIv != null) {
            highlightHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    final PlayerTrackAdapter adapter = trackListFragment.getAdapter();
                    adapter.setPlayingIndex(index);
                }
            }, PROGRESS_UPDATE_DURATION_MILLIS);
        }
    }

    /**
     * Stops the event delivery registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Download progress arrives on the main thread. Only a 100 percent result for this book closes
     * the loader, and only the chapter file recorded in fileToBePlay starts playback. Clearing it
     * first keeps a repeated 100 event from playing the chapter twice.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ABDownloadService.DownloadResult downloadResult) {
        if (libraryModel != null && downloadResult.getLibraryBookId().equals(libraryModel.book_id)
                && downloadResult.getProgress() == 100) {
            dismissLoadingDialog();
            File downloadedMp3File = BookUtil.getMP3DownloadFile(libraryModel.book.ean, downloadResult.getChapter());
            if (fileToBePlay != null && fileToBePlay.equals(downloadedMp3File)) {
                fileToBePlay = null;
                onPlayClicked(downloadResult.getChapterIndex());
            }
        }
    }

    /**
     * Background extraction of the chapters after the current one. Each chapter's zip entry is
     * written to a temporary cache file named by the index, copied to the ean-prefixed name that
     * playSong looks for, and the temporary file is deleted. Cached chapters are skipped, and a
     * failing chapter is logged while the loop goes on.
     */
    private class UnzipWithoutLoader extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        protected String doInBackground(String... params) {
            String message = "file unzipped to cache";
            // Extracts up to five chapters ahead of the chapter playing when it started, read once,
            // since the main thread may change currentSongIndex meanwhile. It stops early if a
            // foreground extraction has started or the fragment is finished.
            final int currentSongIndex = PlayerFragment.this.currentSongIndex;
            for (int i = 0; i < 5; i++) {
                if (isWithLoaderClicked)
                    break;

                // Indexes past the last chapter are skipped.
                if ((currentSongIndex + i + 1) < libraryModel.chapters.size()) {
                    if(isFinished()){
                        message = "Operation stopped";
                        break;
                    }
                    File srcFile = new File(getContext().getCacheDir().getAbsolutePath() + "/" + (currentSongIndex + i + 1) + ".mp3");
                    File dstFile = new File(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + (currentSongIndex + i + 1) + ".mp3");
                    if (!dstFile.exists()) {
                        String source = audioBasePath + libraryModel.chapters.get(currentSongIndex + i + 1).chapter + ".zip";
                        String password = "ZIP_PASSWORD_PLACEHOLDER";
                        try {
                            ZipFile zipFile = new ZipFile(source);
                            if (zipFile.isEncrypted()) {
                                zipFile.setPassword(password);
                            }
                            // Zip entries are named by 1-based track. With current index 5 and i
                            // 0, chapter index 6 reads entry "007.mp3".
                            String fileToBeDecrypt = String.format("%03d", currentSongIndex + i + 2) + ".mp3";
                            zipFile.extractFile(fileToBeDecrypt, getContext().getCacheDir().getAbsolutePath() + "/", null, (currentSongIndex + i + 1) + ".mp3");
                            fileUtility.copy(srcFile, dstFile);
                            srcFile.delete();
                        } catch (Exception e) {
                            Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                        }
                    }
                }
            }
            return message;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
        }

        protected void onPostExecute(String result) {
        }
    }

    /**
     * Extracts the current chapter in the foreground behind the blocking dialog, with the same
     * entry naming: index 4 reads "005.mp3" and ends up as the ean-prefixed cache file ending in
     * "4.mp3".
     */
    private class UnzipWithLoader extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
            // Hides the bottom loader and shows the blocking dialog while the user waits for this
            // chapter.
            bottomLoaderLl.setVisibility(View.GONE);
            displayLoader(true);
        }

        protected String doInBackground(String... params) {
            String message = "file unzipped to cache";
            // Read once, since the main thread may change currentSongIndex meanwhile.
            final int currentSongIndex = PlayerFragment.this.currentSongIndex;
            String source = audioBasePath + libraryModel.chapters.get(currentSongIndex).chapter + ".zip";
            String password = "ZIP_PASSWORD_PLACEHOLDER";
            try {
                ZipFile zipFile = new ZipFile(source);
                if (zipFile.isEncrypted()) {
                    zipFile.setPassword(password);
                }
                String fileToBeDecrypt = String.format("%03d", currentSongIndex + 1) + ".mp3";
                zipFile.extractFile(fileToBeDecrypt, getContext().getCacheDir().getAbsolutePath() + "/", null, currentSongIndex + ".mp3");
                File srcFile = new File(getContext().getCacheDir().getAbsolutePath() + "/" + currentSongIndex + ".mp3");
                File dstFile = new File(getContext().getCacheDir().getAbsolutePath() + "/" + libraryModel.book.ean + currentSongIndex + ".mp3");
                fileUtility.copy(srcFile, dstFile);
                srcFile.delete();
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getLocalizedMessage()));
                // A failed extraction returns null, so onPostExecute does not start it again.
                message = null;
            }

            return message;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
        }

        protected void onPostExecute(String result) {
            // Both loaders close whatever the outcome.
            bottomLoaderLl.setVisibility(View.GONE);
            displayLoader(false);
            // playSong runs again to attach the freshly extracted chapter. A failure is shown
            // instead, and the play button tries again.
            if (result != null) {
                playSong(currentSongIndex);
            } else if (!isFinished()) {
                Toast.makeText(getContext(), UnableToPlay, Toast.LENGTH_SHORT).show();
                setPlayIcon(true);
            }
        }
    }
}
