/*
 * Runs audiobook playback as a bound Android service that owns an ABPlayer, a media session, audio
 * focus and a media-style notification. Activities bind through bindService. Once
 * AudioServiceConnection reports the binder, they call initMediaSession to publish track metadata,
 * take audio focus and post the notification a second later. Notification buttons come back as
 * start intents whose actions drive 30-second skips or play/pause in onStartCommand, while
 * hardware media keys arrive through the session callback. Bluetooth disconnects, some media keys
 * and toggles made here are announced with an "updateBookmark" broadcast whose flag says whether
 * the receiver should still toggle playback itself.
 */
package com.lorderel.app.bas;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.lorderel.app.ABPlayer;
import com.lorderel.app.HomeActivity;
import com.lorderel.app.R;
import com.lorderel.app.RemoteReceiver;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.util.ImageUtil;

public class AudioService extends Service {
    public static final String TAG = AudioService.class.getSimpleName();

    /**
     * Fixed id, so each updateNotification call replaces the single notification instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 101;

    /**
     * Used both on the notification and for the channel created on Android O and later.
     */
    public static final String CHANNEL_ID = "abn-sp";

    /**
     * Action strings shared by the notification buttons and onStartCommand; PLAY and PAUSE both
     * lead to the same toggle.
     */
    public static final String PLAY = "Play";

    public static final String PAUSE = "Pause";

    public static final String REWIND = "Rewind";

    public static final String FORWARD = "Forward";

    private MediaSessionCompat mMediaSession;

    private ABPlayer mMediaPlayer;

    private IBinder mServiceBinder = new ServiceBinder();

    /**
     * album, albumArt, track, libraryModel and currentSongIndex are captured in initMediaSession
     * so updateNotification can rebuild the notification later without arguments.
     */
    private String album;

    private Bitmap albumArt;

    private String track;

    private LibraryModel libraryModel;

    /**
     * Binds with BIND_AUTO_CREATE, so the service is created if it is not running. Returns null
     * and binds nothing when activity is null. The caller keeps the connection to reach the
     * service after onServiceConnected fires.
     */
    public static AudioServiceConnection bindService(Activity activity, AudioServiceListener listener) {
        AudioServiceConnection connection = null;

        if (activity != null) {
            connection = new AudioServiceConnection(listener);
            Intent intent = new Intent(activity, AudioService.class);
            activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        }

        return connection;
    }

    /**
     * Sends a start intent with no action, which onStartCommand skips apart from returning
     * START_NOT_STICKY.
     */
    public static void startService(Activity activity) {
        Intent service = new Intent(activity, AudioService.class);
        activity.startService(service);
    }

    @Override
    public void onCreate() {
        // The player exists before the receiver and session are set up, so their callbacks can
        // reach it. The receiver registered here is unregistered in onDestroy.
        mMediaPlayer = new ABPlayer();

        // handle Bluetooth playing/pausing
        registerReceiver(bluetoothReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED));

        // The session is created here but stays inactive until initMediaSession gives it a state
        // and activates it.
        createMediaSession();

        Log.d(TAG, "onCreate complete");
    }

    @Override
    public void onDestroy() {
        // The player is stopped, released and nulled first. The focus listener, forwardOrRewind
        // and the delayed notification runnable check for null and skip their work afterwards.
        mMediaPlayer.stop();
        mMediaPlayer.release();
        mMediaPlayer = null;

        if (mMediaSession != null) {
            mMediaSession.setActive(false);
            mMediaSession.release();

            // Focus is given back only when a session exists, pairing with the request made in
            // initMediaSession.
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.abandonAudioFocus(mAudioFocusListener);
        }

        unregisterReceiver(bluetoothReceiver);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the playback notification, along with any other notification this app posted.
        notificationManager.cancelAll();

        super.onDestroy();

        Log.d(TAG, "onDestroy complete");
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mServiceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // When the last client unbinds, the service stops itself even if it was also started.
        // Returning false means onRebind is not used for later bindings.
        stopSelf();
        return false;
    }

    /**
     * Returns null after onDestroy.
     */
    public ABPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    private void createMediaSession() {
        Log.d(TAG, "createMediaSession");

        // media button intent receiver
        ComponentName mediaButtonReceiver = new ComponentName(getPackageName(), RemoteReceiver.class.getName());

        // media session
        mMediaSession = new MediaSessionCompat(this, TAG, mediaButtonReceiver, null);
        // These flags let the session take transport controls and media buttons; button intents
        // are also routed to the RemoteReceiver component passed to the constructor.
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
    }

    /**
     * Publishes state and metadata for a new track and makes the session live. The duration
     * written to metadata is read from the player and falls back to 300000 ms (5 minutes) when
     * getDuration throws. pos becomes currentSongIndex for the notification's reopen intent.
     */
    public void initMediaSession(LibraryModel libraryModel, String track, long duration, int pos, int tracks, Bitmap albumArt) {
        Log.d(TAG, "initMediaSession artist=" + libraryModel.book.author + ", album=" + libraryModel.book.title +
                ", track=" + track + ", duration=" + duration + ", pos=" + pos + ", tracks=" + tracks + ", albumArt=" + albumArt);

        long fixedDuration = 300000L; // 5 min

        try {
            fixedDuration = mMediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set the state with the current position, then the metadata with the duration
        PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                .setState((mMediaPlayer != null && mMediaPlayer.isPlaying()) ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 1.0f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND |
                        PlaybackStateCompat.ACTION_FAST_FORWARD)
                .build();
        // State is set before metadata, so controllers see the current position, with speed 1.0,
        // when the metadata arrives.
        mMediaSession.setPlaybackState(state);

        // Metadata gets the bitmap returned by ImageUtil.applyFastBlur, while the notification's
        // large icon uses the unprocessed albumArt field.
        mMediaSession.setMetadata(new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, libraryModel.book.author)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, libraryModel.book.title)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, track)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, fixedDuration)
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, pos)
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, tracks)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, ImageUtil.applyFastBlur(albumArt, .75f, 5))
                .build());

        // Set on every call; a repeat call just installs the same callback object again.
        mMediaSession.setCallback(mMediaSessionCallback);

        // audio focus
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested for the music stream before setActive; later losses and gains arrive
        // at mAudioFocusListener.
        audioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        mMediaSession.setActive(true);

        // updateNotification reads these fields later instead of taking them as arguments.
        this.album = libraryModel.book.title;
        this.track = track;
        this.albumArt = albumArt;
        this.currentSongIndex = pos;
        this.libraryModel = libraryModel;

        // The notification is built one second later using isPlaying at that moment. The null
        // check covers the service being destroyed before the delay ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null)
                    updateNotification(mMediaPlayer.isPlaying());
            }
        }, 1000);
    }

    /**
     * Receivers of "updateBookmark" get handlePlayPause true when they should toggle playback
     * themselves, and false when this service has already changed the player.
     */
    private void sendPlayerBroadcast(boolean handlePlayPause) {
        Intent intent = new Intent("updateBookmark");
        intent.putExtra("handlePlayPause", handlePlayPause);
        sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents without an action fall through. START_NOT_STICKY means the system does not
        // recreate the service after killing it.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())) {
            Log.d(TAG, "onStartCommand action=" + intent.getAction());

            if (mMediaSession == null)
                return START_NOT_STICKY;

            if (FORWARD.equals(intent.getAction())) {
                forwardOrRewind(true);
            } else if (REWIND.equals(intent.getAction())) {
                forwardOrRewind(false);
            } else if (PLAY.equals(intent.getAction()) || PAUSE.equals(intent.getAction())) {
                // The middle notification button carries PLAY or PAUSE depending on the state when
                // it was built. Both reach the same toggle, which decides from the session's
                // state.
                handlePlayPause();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Moves 30 s forward or back within the current track, clamped to [0, duration]. For example,
     * a rewind at 10000 ms gives -20000, clamped to 0. With duration 60000, a forward at 45000 ms
     * gives 75000, clamped to 60000.
     */
    private void forwardOrRewind(boolean forward) {
        if (mMediaPlayer != null) {
            int duration = mMediaPlayer.getDuration();
            int position = mMediaPlayer.getCurrentPosition();
            int forward30 = forward ? 30000 : -30000;
            int newPos = position + forward30;

            // limit skip to end of track, rewind to beginning of track
            if (newPos > duration)
                newPos = duration;
            else if (newPos < 0)
                newPos = 0;
            mMediaPlayer.seekTo(newPos);
            Log.d(TAG, "forwardOrRewind forward=" + forward + ", duration=" + duration + ", position=" + position + ", newPos=" + newPos);
        }
    }

    /**
     * Toggles by the session's recorded state, not the player's, then updates the session, player,
     * broadcast and notification in that order. The pause branch pauses and broadcasts only if the
     * player is actually playing; the play branch calls play whenever a player exists.
     */
    private void handlePlayPause() {
        if (mMediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING) {
            // pause
            mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PAUSED, 0, 0)
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND |
                            PlaybackStateCompat.ACTION_FAST_FORWARD)
                    .build());

            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                // false because the player has already been changed here.
                sendPlayerBroadcast(false);
            }

            updateNotification(false);
        } else {
            // play
            mMediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1)
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_REWIND |
                            PlaybackStateCompat.ACTION_FAST_FORWARD)
                    .build());

            if (mMediaPlayer != null) {
                mMediaPlayer.play();
                sendPlayerBroadcast(false);
            }

            updateNotification(true);
        }
    }

    /**
     * Rebuilds the whole notification from fields captured in initMediaSession and posts it under
     * NOTIFICATION_ID. Tapping it opens HomeActivity with the library model, track index and flags
     * to show the player. FLAG_UPDATE_CURRENT replaces the extras of any matching pending intent
     * that already exists.
     */
    public void updateNotification(boolean playing) {

        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        intent.putExtra("LibraryModel", libraryModel);
        intent.putExtra("fromNotification", true);
        intent.putExtra("currentSongIndex", currentSongIndex);
        intent.putExtra("showPlayerFragment", true);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int rewImg = R.drawable.ic_media_rew;
        // text is the action for the middle button: PAUSE while playing, PLAY while paused. It is
        // also reused as the title of all three actions.
        String text = playing ? PAUSE : PLAY;
        int fwdImg = R.drawable.ic_media_ff;

        // Actions are added in the order rewind, play/pause, forward, matching indices 0, 1 and 2
        // shown in the compact view.
        Notification notification = new android.support.v7.app.NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher_small)
                .setLargeIcon(albumArt)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(track + " - " + album)
                .setChannelId(CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setStyle(new android.support.v7.app.NotificationCompat.MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mMediaSession.getSessionToken()))
                .addAction(new NotificationCompat.Action(rewImg, text, createPendingIntent(REWIND, 1)))
                .addAction(new NotificationCompat.Action(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play, text, createPendingIntent(text, 2)))
                .addAction(new NotificationCompat.Action(fwdImg, text, createPendingIntent(FORWARD, 3)))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. The channel has its sound cleared so repeated
        // updates stay silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(null, null);

            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Wraps an action in a start intent for this service, which onStartCommand dispatches on. The
     * three actions differ, so each button resolves to its own pending intent.
     */
    private PendingIntent createPendingIntent(String action, int requestCode) {
        Context context = getApplicationContext();

        Intent intent = new Intent(context, AudioService.class);
        intent.setAction(action);

        return PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Handles only the first ACTION_DOWN of each media key and ignores key-up and repeats. NEXT
     * and PREVIOUS are used as 30-second skips, and PLAY_PAUSE toggles here. PLAY, PAUSE and
     * HEADSETHOOK are passed on by broadcast with handlePlayPause true. The super call is still
     * made for every event.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            String intentAction = mediaButtonEvent.getAction();
            Log.d(TAG, "onMediaButtonEvent intentAction=" + intentAction);

            if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
                KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                // Without a key event there is nothing to decode, so default handling is used.
                if (event == null)
                    return super.onMediaButtonEvent(mediaButtonEvent);

                int keycode = event.getKeyCode();
                int action = event.getAction();

                if (event.getRepeatCount() == 0 && action == KeyEvent.ACTION_DOWN) {
                    Log.d(TAG, "onMediaButtonEvent keycode=" + keycode);

                    switch (keycode) {
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            Log.d(TAG, "KEYCODE_MEDIA_NEXT");

                            forwardOrRewind(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            Log.d(TAG, "KEYCODE_MEDIA_PREVIOUS");

                            forwardOrRewind(false);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            Log.d(TAG, "KEYCODE_MEDIA_PAUSE");

                            sendPlayerBroadcast(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            Log.d(TAG, "KEYCODE_MEDIA_PLAY");

                            sendPlayerBroadcast(true);
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            Log.d(TAG, "KEYCODE_MEDIA_PLAY_PAUSE");

                            handlePlayPause();
                            break;
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                            Log.d(TAG, "KEYCODE_HEADSETHOOK");

                            sendPlayerBroadcast(true);
                            break;
                        default:
                            break;
                    }
                }
            }
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

        // onPlay and onPause only log; playback changes come from onMediaButtonEvent.
        @Override
        public void onPlay() {
            Log.d(TAG, "onPlay");
        }

        @Override
        public void onPause() {
            Log.d(TAG, "onPause");
        }
    };

    /**
     * pausedByTelephony records that this listener paused the player, so regaining focus resumes
     * only playback it interrupted, not playback the user paused.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        private boolean pausedByTelephony = false;

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                Log.d(TAG, "onAudioFocusChange focusChange=AUDIOFOCUS_LOSS_TRANSIENT");
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                Log.d(TAG, "onAudioFocusChange focusChange=AUDIOFOCUS_GAIN");
            else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
                Log.d(TAG, "onAudioFocusChange focusChange=AUDIOFOCUS_LOSS");
            else
                Log.d(TAG, "onAudioFocusChange focusChange=" + focusChange);

            if (mMediaPlayer != null) {
                // Focus loss constants are negative and gain constants positive, so focusChange <=
                // 0 covers every loss, including transient and ducking losses.
                if (focusChange <= 0) {
                    // focus was lost, pause media
                    if (HomeActivity.isSourceAttached && mMediaPlayer.isPlaying()) {
                        // Acts only while HomeActivity.isSourceAttached is set. The static
                        // HomeActivity.isPausedByTelephony mirrors the local flag so the activity
                        // can see it.
                        mMediaPlayer.pause();
                        pausedByTelephony = true;
                        HomeActivity.isPausedByTelephony = true;
                    }
                } else {
                    // focus was gained, start media
                    if (HomeActivity.isSourceAttached && !mMediaPlayer.isPlaying() && pausedByTelephony) {
                        // Resumes with start, where handlePlayPause uses play.
                        mMediaPlayer.start();
                        pausedByTelephony = false;
                        HomeActivity.isPausedByTelephony = false;
                    }
                }
            }
        }
    };

    /**
     * When a Bluetooth connection drops to disconnected, it broadcasts with handlePlayPause true,
     * but only if HomeActivity.mp and HomeActivity.audioService are set and mp reports playing.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive intent=" + intent);

            if (intent != null && intent.hasExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE)) {
                // Other connection states are ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0)) {
                    case BluetoothAdapter.STATE_DISCONNECTED:
                        // pause
                        if (HomeActivity.mp != null && HomeActivity.audioService != null && HomeActivity.mp.isPlaying())
                            sendPlayerBroadcast(true);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Local binder that hands out the service instance itself; the cast in AudioServiceConnection
     * relies on the client being in the same process.
     */
    public class ServiceBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    /**
     * Callbacks a client receives once bound and when the connection is lost; AudioServiceListener
     * supplies a logging default.
     */
    public interface ServiceListener {
        void onPlayerReady(ABPlayer player, AudioService service);
        void onDisconnected();
    }

    /**
     * Track index stored by initMediaSession and sent in the notification's reopen intent.
     */
    private int currentSongIndex = 0;
    /**
     * Created when the service is constructed, so the delayed notification runnable runs on that
     * thread's looper.
     */
    private Handler handler = new Handler();
}
