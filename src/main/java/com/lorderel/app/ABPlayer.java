/*
 * Wraps one android.media.MediaPlayer, keeping its own resume position, playback rate and current
 * source, and forwards native callbacks to its own listener interfaces with itself as the
 * argument. Play state and position are polled rather than pushed: two runnables re-post
 * themselves on a Handler every 333 ms and notify the play/pause and progress listeners only when
 * the polled value changes. The flag mPlayInProgress gates both polls and isPlaying(); start() and
 * play() set it, and pause(), stop(), reset() and release() clear it. setDataSource() only sets a
 * path, so prepare() must follow before playing, while setDataURL() resets and prepares
 * asynchronously, reporting readiness through the prepared listener.
 */
package com.lorderel.app;

import android.annotation.TargetApi;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;

/**
 * ABPlayer
 */
public class ABPlayer {

    public static final String TAG = ABPlayer.class.getSimpleName();

    /**
     * Replaced by init(); after release() it cannot be used again until init() creates a new one.
     */
    private android.media.MediaPlayer mNativeMediaPlayer;

    // playPauseRunnable allows playPauseChecker to loop so that we get rapid updates from MediaPlayer.isPlaying
    private Runnable mPlayPauseRunnable;
    private OnPlayPauseListener mOnPlayPauseListener;

    // progressChecker allows progressChecker to loop so that we get rapid updates from MediaPlayer.getCurrentPosition
    private Runnable mProgressRunnable;
    /**
     * Last position passed to the progress listener, in ms; starting at -1 means the first poll
     * during play differs from any real position, e.g. 0, and so reports once.
     */
    private int mProgress;
    private OnProgressListener mOnProgressListener;

    private OnCompletionListener mOnCompletionListener;
    private OnPreparedListener mOnPreparedListener;
    private OnErrorListener mOnErrorListener;

    /**
     * Created in init() with no Looper given, so it is bound to the thread that calls init() and
     * both polling runnables run on that thread, which must have a Looper.
     */
    private   android.os.Handler mHandler;

    /**
     * Resume position in ms: set by pause(), seekTo() and setRate(), zeroed by stop(), by
     * completion and by a change of source; start() and play() seek to it.
     */
    private int  mPauseTime;
    /**
     * Playback speed kept across pauses, because start() re-applies it; 1 is normal speed.
     */
    private  float mRate = 1;
    /**
     * At most one of mDataSource and mDataURL is non-null after a set call, and
     * setSpeedUsingPlaybackParams() requires one of them.
     */
    private String mDataSource = null;
    private String mDataURL = null;
    /**
     * True from start() or play() until pause(), stop(), reset() or release(); both polls and
     * isPlaying() read it before touching the native player.
     */
    private  boolean mPlayInProgress = false;
    /**
     * Last play state reported to the play/pause listener, so that listener fires only on a
     * change.
     */
    private boolean mPlaying;


    /**
     * ABPlayer constructor
     */
    public ABPlayer() {
        mProgress = -1;
        mPlaying = false;
        init();
    }


    /**
     * init
     */
    public void init() {
        // instantiate MediaPlayer
        mNativeMediaPlayer = new android.media.MediaPlayer();
        // A new native player holds no stream.
        mDataURL = null;
        // instantiate handler for threading
        mHandler = new android.os.Handler();
    }


    /**
     * With attach, each stored listener is registered again on the current native player and
     * handler, for example after init() replaced them; the two removeCallbacks calls then cancel
     * the polls that setOnProgressListener and setOnPlayPauseListener just scheduled, so neither
     * loop runs until a setter is called again. Without attach, everything is unhooked but the
     * listener fields are kept for a later attach.
     */
    private void setListeners(boolean attach) {
        Log.d(TAG, "setListeners attach=" + attach);
        if (attach) {
            setOnCompletionListener(mOnCompletionListener);
            setOnPreparedListener(mOnPreparedListener);
            setOnProgressListener(mOnProgressListener);
            setOnErrorListener(mOnErrorListener);
            setOnPlayPauseListener(mOnPlayPauseListener);

            mHandler.removeCallbacks(mPlayPauseRunnable);
            mHandler.removeCallbacks(mProgressRunnable);
        } else {
            // local : save state
            OnCompletionListener ocl = mOnCompletionListener;
            OnPreparedListener opl = mOnPreparedListener;
            OnProgressListener opsl = mOnProgressListener;
            OnErrorListener oel = mOnErrorListener;
            OnPlayPauseListener oppl = mOnPlayPauseListener;
            // removes listeners
            setOnCompletionListener(null);
            setOnPreparedListener(null);
            setOnProgressListener(null);
            setOnErrorListener(null);
            setOnPlayPauseListener(null);
            // restore local (this) state without re-attaching
            mOnCompletionListener = ocl;
            mOnPreparedListener = opl;
            mOnProgressListener = opsl;
            mOnErrorListener = oel;
            mOnPlayPauseListener = oppl;
        }
    }


    /**
     * @see MediaPlayer#isPlaying()
     */
    public boolean isPlaying() {
        // only query the native player while a play is in progress
        boolean ret;
        // Answering false here keeps the polls from querying the native player after reset() or
        // release().
        if (!mPlayInProgress) {
            ret = false;
        } else {
            Log.d(TAG, "isPlaying=" + mNativeMediaPlayer.isPlaying());
            ret = mNativeMediaPlayer.isPlaying();
        }
        return ret;
    }


    /**
     * @see MediaPlayer#pause()
     */
    public void pause() {
        // set flag so that loop (runnable) doesn't generate error
        mPlayInProgress = false;
        // The position is captured before pausing so that start() can seek back to it.
        mPauseTime = mNativeMediaPlayer.getCurrentPosition();
        mNativeMediaPlayer.pause();

        Log.d(TAG, "pause="+mNativeMediaPlayer);

    }

    public void start() {
        mPlayInProgress = true;
        // Seeking before starting resumes from mPauseTime, which is 0 after stop() or completion.
        mNativeMediaPlayer.seekTo(mPauseTime);
        mNativeMediaPlayer.start();

        // The rate is applied only now that the player is playing, since
        // setSpeedUsingPlaybackParams() does nothing while paused; e.g. setRate(1.5f) while paused
        // only stores 1.5, which takes effect here.
        if (isPlaybackParamsSupported()) {
            setSpeedUsingPlaybackParams(mRate);
            Log.d(TAG, "PLAYBACK-PARAMS start=" + mNativeMediaPlayer+", mRate="+mRate);
        } else {
            Log.d(TAG, "start=" + mNativeMediaPlayer);
        }
    }


    /**
     * @see MediaPlayer#stop()
     */
    public void stop() {
        // set flag so that loop (runnable) doesn't generate error
        mPlayInProgress = false;
        mNativeMediaPlayer.stop();
        // The next start() plays from the beginning.
        mPauseTime = 0;
        Log.d(TAG, "stop="+mNativeMediaPlayer);
    }

    /** Data-Source Audio --------------------------------------------------------------------------------------------
     */

    /**
     * @see MediaPlayer#setDataSource(String path)
     */
    public synchronized void setDataSource(String dataSource) {
        // if new data source then reset the pauseTime
        if (mDataSource == null || !mDataSource.equals(dataSource)) {
            mPauseTime = 0;
        }
        mDataSource = dataSource;
        // A path replaces any URL.
        mDataURL = null;

        try {
            mNativeMediaPlayer.setDataSource(dataSource);
            Log.d(TAG, "setDataSource dataSource=" + dataSource);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /** Data-Source URL  ---------------------------------------------------------------------------------------------
     */


    /**
     * @see MediaPlayer#setDataSource(String path)
     */
    public void setDataURL(String dataSource) {
        // if new data source then reset the pauseTime
        if (mDataURL == null || !mDataURL.equals(dataSource)) {
            mPauseTime = 0;
        }
        // A URL replaces any path; because stop() below also sets mPauseTime to 0, a URL always
        // loads from position 0.
        mDataSource = null;
        mDataURL = dataSource;

        try {
            // stop and reset the player before loading the new URL, then prepare asynchronously
            stop();
            reset();
            mNativeMediaPlayer.setDataSource(dataSource);
            // Returns at once; readiness arrives through the prepared listener, so playback should
            // start from there.
            mNativeMediaPlayer.prepareAsync();
            Log.d(TAG, "setDataURL dataSource=" + dataSource);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public  String getDataURL(){
        Log.d(TAG, "getDataURL mDataURL=" + mDataURL);
        return (mDataURL);
    }


    /**
     * @see android.media.MediaPlayer#getDuration()
     */
    public int getDuration() {
        Log.d(TAG, "getDuration="+mNativeMediaPlayer.getDuration());
        return mNativeMediaPlayer.getDuration();
    }


    /**
     * @see MediaPlayer#prepare()
     */
    public void prepare() {
        try {
            // Blocking prepare for a path set by setDataSource(); failures are only printed.
            mNativeMediaPlayer.prepare();
            Log.d(TAG, "prepare="+mNativeMediaPlayer);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Sets the playback rate; applied through PlaybackParams where supported.
     */
    public  void setRate(float rate){
        mRate = rate;
        // Saving the position first lets a later start() resume where the rate changed.
        mPauseTime = getCurrentPosition();
        if (isPlaybackParamsSupported()) {
            setSpeedUsingPlaybackParams(rate);
            Log.d(TAG, "setRate SPEED-SET-PLAYBACK-PARAMS for rate="+rate);
        }else{
            // Below Android 6.0 the rate is stored but never applied.
            Log.w(TAG, "setRate NOT SUPPORTED rate="+rate);
        }


    }


    /**
     * @see MediaPlayer#start()
     */
    public void play() {
        // sets local flag so the runnables check player state again while playing
        mPlayInProgress = true;
        // Unlike start(), this starts before seeking, skips the seek when mPauseTime is 0 and does
        // not re-apply mRate.
        mNativeMediaPlayer.start();

        if (mPauseTime > 0 ) {
            mNativeMediaPlayer.seekTo(mPauseTime);
        }


        Log.d(TAG, "play="+mNativeMediaPlayer);
    }


    /**
     * @see MediaPlayer#reset()
     */
    public void reset() {
        // set flag so that loop (runnable) doesn't generate error
        mPlayInProgress = false;
        try {
            // An IllegalStateException from the native reset is printed and swallowed, so callers
            // carry on.
            mNativeMediaPlayer.reset();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        }
        Log.d(TAG, "reset="+mNativeMediaPlayer);
    }


    /**
     * @see MediaPlayer#release()
     */
    public void release() {
        // set flag so that loop (runnable) doesn't generate error
        mPlayInProgress = false;
        // Both polls are stopped before release so they never run against a released player.
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.removeCallbacks(mPlayPauseRunnable);
        mNativeMediaPlayer.release();
        Log.d(TAG, "release="+mNativeMediaPlayer);

    }


    /**
     * @see MediaPlayer#getCurrentPosition()
     */
    public int getCurrentPosition() {
        Log.d(TAG, "getCurrentPosition getTime="+mNativeMediaPlayer.getCurrentPosition());
        return mNativeMediaPlayer.getCurrentPosition();
    }


    /**
     * @see MediaPlayer#seekTo(int)
     */
    public void seekTo(int time) {
        // Recorded so a later start() resumes here even when the seek happens while paused.
        mPauseTime = time;
        mNativeMediaPlayer.seekTo(time);
        Log.d(TAG, "seekTo time="+time);
    }


    /**
     * @see MediaPlayer#setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener)
     */
    public void setOnCompletionListener(OnCompletionListener listener) {
        Log.d(TAG, "setOnCompletionListener listener="+listener);
        mOnCompletionListener = listener;
        // The wrapper reads the field when the callback fires, so a later setter call changes who
        // receives it.
        if (mOnCompletionListener == null) {
            mNativeMediaPlayer.setOnCompletionListener(null);
        } else {
            mNativeMediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(android.media.MediaPlayer mediaPlayer) {
                    // Zeroing the resume position makes the next start() play from the beginning.
                    mPauseTime = 0;
                    mOnCompletionListener.onCompletion(ABPlayer.this);
                }
            });
        }
    }


    /**
     * @see MediaPlayer#setOnPreparedListener(android.media.MediaPlayer.OnPreparedListener)
     */
    public void setOnPreparedListener(OnPreparedListener listener) {
         Log.d(TAG, "setOnPreparedListener listener="+listener);
        mOnPreparedListener = listener;
        if (mOnPreparedListener == null) {
            mNativeMediaPlayer.setOnPreparedListener(null);
        } else {
            mNativeMediaPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(android.media.MediaPlayer mediaPlayer) {
                    mOnPreparedListener.onPrepared(ABPlayer.this);
                }
            });
        }
    }


    /**
     * setOnProgressListener
     */
    public void setOnProgressListener(OnProgressListener listener) {
        Log.d(TAG, "setOnProgressListener listener="+listener);
        mOnProgressListener = listener;
        if (mOnProgressListener == null) {
            if (mProgressRunnable != null) {
                mHandler.removeCallbacks(mProgressRunnable);
            }
        } else {
            // Each non-null listener gets a fresh runnable and starts its loop;
            // loopProgressChecker() removes any pending run first, so only one poll is queued.
            mProgressRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Reports only while playing and only when the position moved, so a
                        // position that has not advanced gives no update.
                        if (mPlayInProgress && mProgress != mNativeMediaPlayer.getCurrentPosition()) {
                            mProgress = mNativeMediaPlayer.getCurrentPosition();
                            mOnProgressListener.onProgressUpdate(ABPlayer.this);
                        }
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    // Re-posts even after an exception, so the loop ends only when the listener is
                    // set to null or release() runs.
                    loopProgressChecker();
                }
            };
            loopProgressChecker();
        }
    }


    /**
     * setOnErrorListener
     */
    public void setOnErrorListener(OnErrorListener listener) {
        Log.d(TAG, "setOnErrorListener listener="+listener);
        mOnErrorListener = listener;
        if (mOnErrorListener == null) {
            mNativeMediaPlayer.setOnErrorListener(null);
        } else {
            mNativeMediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(android.media.MediaPlayer mediaPlayer, int what, int extra) {
                    mOnErrorListener.onError(ABPlayer.this);
                    // Returning false marks the error as unhandled, so MediaPlayer then calls the
                    // completion callback as well.
                    return false;
                }
            });
        }
    }


    /**
     * setOnPlayPauseListener
     *
     * The goal of this method and the playPauseChecker is to provide an easy way for the caller to update any UI when
     * the mNativeMediaPlayer *actually* switches between .play() and.pause()
     * <p/>
     * The state is polled periodically through isPlaying().
     */
    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        Log.d(TAG, "setOnPlayPauseListener listener="+listener);
        mOnPlayPauseListener = listener;
        if (mOnPlayPauseListener == null) {
            if (mPlayPauseRunnable != null) {
                mHandler.removeCallbacks(mPlayPauseRunnable);
            }
        } else {
            mPlayPauseRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // The listener is notified only on a real change of the playing state,
                        // which reads false once pause() or stop() ended the play.
                        if (mPlaying != isPlaying()) {
                            mPlaying = isPlaying();
                            mOnPlayPauseListener.onPlayStateChange(ABPlayer.this);
                        }
                    } catch (IllegalStateException ise) {
                        ise.printStackTrace();
                    }
                    // Re-posts after every check, exceptions included, like the progress loop.
                    loopPlayPauseChecker();
                }
            };
            loopPlayPauseChecker();
        }
    }


    /**
     * Removing before posting keeps one pending run per runnable, so repeated calls do not
     * multiply the 333 ms poll.
     */
    private void loopProgressChecker() {
        if (mProgressRunnable != null) {
            mHandler.removeCallbacks(mProgressRunnable);
            mHandler.postDelayed(mProgressRunnable, 333);
        }
    }


    private void loopPlayPauseChecker() {
        if (mPlayPauseRunnable != null) {
            mHandler.removeCallbacks(mPlayPauseRunnable);
            mHandler.postDelayed(mPlayPauseRunnable, 333);
        }
    }


    /** Listener interfaces -------------------------------------------------------------------------------------------
     */

    /**
     * OnCompletionListener
     */
    public interface OnCompletionListener {
        void onCompletion(ABPlayer abPlayer);
    }


    /**
     * OnPlayPauseListener
     */
    public interface OnPlayPauseListener {
        void onPlayStateChange(ABPlayer abPlayer);
    }


    /**
     * OnPreparedListener
     */
    public interface OnPreparedListener {
        void onPrepared(ABPlayer abPlayer);
    }

    /**
     * OnProgressListener
     */
    public interface OnProgressListener {
        void onProgressUpdate(ABPlayer abPlayer);
    }


    /**
     * OnErrorListener
     */
    public interface OnErrorListener {
        void onError(ABPlayer abPlayer);
    }

    /**
     * PlaybackParams exists from Android 6.0, API level 23.
     */
    public static boolean isPlaybackParamsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setSpeedUsingPlaybackParams(float speed) {
        // Applies only while the native player is playing with a source set; otherwise the rate
        // stays in mRate for start() to apply.
        if (mNativeMediaPlayer != null && mNativeMediaPlayer.isPlaying() && (mDataSource != null || mDataURL != null)) {
            final PlaybackParams playbackParams = new PlaybackParams();
            playbackParams.setSpeed(speed);
            if (mNativeMediaPlayer != null) {
                mNativeMediaPlayer.setPlaybackParams(playbackParams);
            }
        }
    }

}
