/*
 * Robolectric tests of the audiobook player. Most tests rent the free two-chapter book 10028 on a
 * new account, start HomeActivity and tap Play on its My Library row, then use the
 * ThreeOptionsDialog. playingBook() downloads both chapter zips and reopens the book so it plays
 * from them. Playback runs through the static HomeActivity.mp and HomeActivity.audioService.
 * later() moves the main looper clock, and the service's rental and bookmark records are read back
 * with Host.call. Sleep-timer tests hold AsyncTask work in a PausedExecutorService while minutes
 * pass at once, then run it in order with send(). settle() runs after each test so a bookmark
 * saved at its end is stored before the next test.
 */
package com.lorderel.app;

import static com.lorderel.app.Host.click;
import static com.lorderel.app.Host.network;
import static com.lorderel.app.Host.shown;
import static com.lorderel.app.Host.text;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorderel.app.bas.AudioService;
import com.lorderel.app.dialog.BookDetailDialog;
import com.lorderel.app.dialog.ThreeOptionsDialog;
import com.lorderel.app.model.BookmarkModel;
import com.lorderel.app.model.User;
import com.lorderel.app.util.BookUtil;

import net.lingala.zip4j.core.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The player jobs, from a free two-chapter book rented on a new account, downloaded through the
 * app and played from its row in My Library.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * The book's EAN names its chapter zips and the extracted cache file EAN + "0.mp3".
     */
    private static final String EAN = "9710000000282";
    /**
     * One minute in milliseconds, as player positions and MediaInfo durations are in milliseconds.
     */
    private static final int MINUTE = 60000;

    /**
     * Both are set by openPlayer() and used by every later helper.
     */
    private User user;
    private HomeActivity home;

    @After
    public void settle() {
        // A bookmark that playback saved as the test ended is stored before the next test starts.
        Host.settle();
    }

    /** Rents Walden (free, two chapters) on a new account and taps Play on its row in My Library. */
    private void openPlayer() {
        user = Host.signedIn();
        // A free rental, so no card fields are sent.
        Host.call("new_rental", "auth_token", user.authToken, "book_id", "10028");
        home = Host.start();
        playFromRow();
    }

    private void playFromRow() {
        playFromRow("Walden");
    }

    /** Taps Play on the row of this book in My Library. */
    private void playFromRow(String title) {
        home.findViewById(R.id.my_library_tab).performClick();
        Host.idle();
        ListView rows = (ListView) home.findViewById(R.id.my_library_lv);
        // A one-slot array, so the lambda can hand the matching row out of waitFor.
        View[] found = new View[1];
        Host.waitFor(() -> {
            // Until the adapter is set, the loop does not run and the wait goes on.
            for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
                found[0] = row(rows, i);
                if (title.equals(((TextView) found[0].findViewById(R.id.title_mylib_tv)).getText().toString())) {
                    return true;
                }
            }
            return false;
        });
        // found[0] holds the matching row, because waitFor returned as soon as the title matched.
        found[0].findViewById(R.id.play_resume_btn).performClick();
        Host.idle();
    }

    /** The book downloaded through the player's download-or-stream dialog, then played from its row. */
    private void playingBook() {
        openPlayer();
        // Option 0 downloads the book; the wait below needs both zips valid and playback running.
        option(0);
        Host.waitFor(() -> valid("001") && valid("002") && HomeActivity.mp.isPlaying());
        // Reopening from the row after the download makes playback use the downloaded files.
        playFromRow();
        Host.waitFor(() -> HomeActivity.mp.isPlaying());
    }

    private static boolean valid(String chapter) throws Exception {
        File zip = BookUtil.getZipDownloadFile(EAN, chapter);
        // A zip that is missing, half written or damaged fails this check, so callers wait until
        // the whole archive is in place.
        return zip.exists() && new ZipFile(zip).isValidZipFile();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks an option of the download-or-stream (or play-or-redownload) dialog once it shows. */
    private void option(int index) {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof ThreeOptionsDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // Index 0, 1 or 2 picks the first, second or third option view.
        int[] ids = {R.id.option_1_tv, R.id.option_2_tv, R.id.option_3_tv};
        ShadowDialog.getLatestDialog().findViewById(ids[index]).performClick();
        Host.idle();
    }

    /** Picks an item of the latest list dialog (sleep, speed, rating, bookmark menus). */
    private static void item(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        Host.idle();
    }

    /** Lets the app's clock run: playback, timers and delayed tasks. */
    private static void later(long millis) {
        // idleFor moves the looper clock and runs everything due in that time, including playback
        // progress and timers.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.idle();
    }

    /**
     * Holds the tasks (local saves, then requests) made while later() runs minutes of playback at
     * once, so that send() makes them in their order, as the minutes between them would on a device.
     */
    private static PausedExecutorService holdRequests() {
        PausedExecutorService requests = new PausedExecutorService();
        // From here on every AsyncTask goes to this executor and waits there until runAll is
        // called.
        ShadowPausedAsyncTask.overrideExecutor(requests);
        return requests;
    }

    /** Runs the held tasks one after the other, each with the tasks its result starts, then lets tasks go again. */
    private static void send(PausedExecutorService requests) {
        // runAll returns how many tasks ran. The loop repeats because a finished task can start
        // more, and Host.idle() delivers their results on the main thread between rounds.
        while (requests.runAll() > 0) {
            Host.idle();
        }
        // A null executor puts AsyncTasks back on their normal executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    private static int position() {
        return HomeActivity.mp.getCurrentPosition();
    }

    /** The picture on the play button: ic_btn_play while paused, ic_btn_pause while playing. */
    private static int icon() {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) Host.view(R.id.play_iv)).getDrawable()).getCreatedFromResId();
    }

    private JSONObject rental() throws Exception {
        // Takes the first rental, which on these new accounts is the Walden loan.
        return Host.call("mybooks", "auth_token", user.authToken).getJSONObject("response")
                .getJSONArray("rentalsList").getJSONObject(0);
    }

    private JSONObject bookmarks(String action) throws Exception {
        return Host.call("add_bookmark", "action", action, "rental_id", rental().getString("id"),
                "auth_token", user.authToken).getJSONObject("response");
    }

    /** The automatic bookmark as the service holds it: "track marked", or "" when there is none. */
    private String serviceBookmark() throws Exception {
        JSONObject bookmark = bookmarks("get_bookmark").optJSONObject("bookmark");
        // For example, track 001 marked at 30000 gives "001 30000"; substring(4) then yields the
        // marked position.
        return bookmark == null ? "" : bookmark.getString("track_id") + " " + bookmark.getString("marked");
    }

    /** The playing book reopened with chapters of 20 minutes, longer than the shortest sleep timer. */
    private void playingLongChapter() {
        playingBook();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Every data source opened from now on reports a 20-minute duration with no
                // preparation delay.
                return new ShadowMediaPlayer.MediaInfo(20 * MINUTE, 0);
            }
        });
        // The new duration only holds for sources opened after the provider is set, so the book is
        // reopened.
        playFromRow();
        Host.waitFor(() -> HomeActivity.mp.isPlaying());
    }

    @Test
    public void playsDownloadedBookWithItsControlsThenTheNextChapter() {
        playingBook();
        assertEquals("Track 1 of 2", text(R.id.playing_track_tv));
        // The first chapter's audio has been written to the app's cache as EAN + "0.mp3".
        assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), EAN + "0.mp3").exists());

        click(R.id.forward_iv);
        // Forward moves 30 seconds ahead and backward 30 seconds back, to 0 here.
        assertEquals(30000, position());
        click(R.id.backward_iv);
        assertEquals(0, position());
        SeekBar bar = (SeekBar) shown().getView().findViewById(R.id.songProgressBar);
        bar.setProgress(50);
        ((PlayerFragment) shown()).onStopTrackingTouch(bar);
        Host.idle();
        // Setting progress 50 and ending the touch seeks to half of Host.MEDIA_DURATION_MS.
        assertEquals(Host.MEDIA_DURATION_MS / 2, position());

        click(R.id.play_iv);
        assertFalse(HomeActivity.mp.isPlaying());
        click(R.id.play_iv);
        assertTrue(HomeActivity.mp.isPlaying());

        // From the midpoint, half the duration plus a second reaches the end of chapter 1, and
        // chapter 2 then starts on its own.
        later(Host.MEDIA_DURATION_MS / 2 + 1000);
        Host.waitFor(() -> HomeActivity.mp.isPlaying() && text(R.id.playing_track_tv).equals("Track 2 of 2"));
    }

    @Test
    public void damagedChapterArchiveIsReportedOnce() throws Exception {
        playingBook();
        File zip = BookUtil.getZipDownloadFile(EAN, "001");
        // The archive's bytes are kept so the finally block can restore them.
        byte[] archive = Files.readAllBytes(zip.toPath());
        // The archive still ends with its directory, but its entry's header is gone.
        try (RandomAccessFile damaged = new RandomAccessFile(zip, "rw")) {
            // 64 zero bytes overwrite the start of the file, where the first entry's local header
            // lies.
            damaged.write(new byte[64]);
        }
        // Without the cached audio, playback has to read the damaged zip again.
        new File(RuntimeEnvironment.getApplication().getCacheDir(), EAN + "0.mp3").delete();
        try {
            playFromRow();
            Host.waitFor(() -> "Unable to play. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
            Host.pass(1000);
            // After a further second, no dialog is left showing, and the button shows play.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(R.drawable.ic_btn_play, icon());
        } finally {
            // The book's folder outlives the test, so the next test gets the archive back.
            Files.write(zip.toPath(), archive);
        }
    }

    @Test
    public void streamsChapterChosenInTheDownloadOrStreamDialog() throws Exception {
        playingBook();
        click(R.id.forward_iv);
        click(R.id.play_iv);
        // Forward 30 seconds, then pause, stores the automatic bookmark at 30000 on track 001.
        Host.waitFor(() -> serviceBookmark().equals("001 30000"));
        Host.call("new_rental", "auth_token", user.authToken, "book_id", "10026");
        playFromRow("The Time Machine");
        // The second option of the dialog streams the new rental's chapter and does not download
        // it.
        option(1);
        Host.waitFor(() -> HomeActivity.mp.isPlaying());

        String url = HomeActivity.mp.getDataURL();
        // The stream URL names chapter 001 as a query parameter.
        assertTrue(url, url.startsWith("https://media.service-host.example:8443/index.php?") && url.contains("&chapter=001&"));
        assertEquals("audio/mpeg", new URL(url).openConnection().getContentType());
        // The playback speed button is hidden while streaming.
        assertEquals(View.GONE, shown().getView().findViewById(R.id.playback_rate_btn).getVisibility());

        // After the stream, the downloaded book plays again from its row, at its bookmark.
        click(R.id.play_iv);
        click(R.id.hdr_left_iv);
        playFromRow("Walden");
        Host.waitFor(() -> HomeActivity.mp.isPlaying());
        // Walden resumes at the 30000 bookmark saved before the stream.
        assertEquals(30000, position());
    }

    @Test
    public void trackListDownloadsPlaysAndRedownloadsTracks() throws Exception {
        openPlayer();
        option(2);
        click(R.id.track_list_btn);
        ListView tracks = (ListView) shown().getView().findViewById(R.id.generic_lv);

        // Row 1 is track 2; its option 0 downloads that track and plays it.
        row(tracks, 1).performClick();
        option(0);
        Host.waitFor(() -> HomeActivity.mp.isPlaying() && valid("002"));
        later(300);
        // 300 ms lets the track list mark the playing row; a newly built row view shows that mark.
        assertEquals(View.VISIBLE, row(tracks, 1).findViewById(R.id.playing_now_tv).getVisibility());

        Host.waitFor(() -> valid("001"));
        row(tracks, 0).performClick();
        option(0);
        Host.waitFor(() -> HomeActivity.mp.isPlaying());
        later(300);
        assertEquals(View.VISIBLE, row(tracks, 0).findViewById(R.id.playing_now_tv).getVisibility());

        // A damaged download of track 2 plays again once it is downloaded anew.
        File zip = BookUtil.getZipDownloadFile(EAN, "002");
        // The zip is overwritten with zeros of the same length, so valid() fails but the file
        // still exists.
        byte[] zeros = new byte[(int) zip.length()];
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(zeros);
        }
        row(tracks, 1).performClick();
        // Option 1 here downloads track 2 again, and it plays once the new zip is valid.
        option(1);
        Host.waitFor(() -> valid("002") && HomeActivity.mp.isPlaying());
        later(300);
        assertEquals(View.VISIBLE, row(tracks, 1).findViewById(R.id.playing_now_tv).getVisibility());
    }

    // The newer of the local and the service copy wins

    @Test
    public void automaticBookmarkIsSavedOnTheServiceAndResumedOnReopening() throws Exception {
        playingBook();
        // After 31 seconds of playback, the service's bookmark must be on track 001 at 30000 to
        // 39999 ms.
        later(31000);
        Host.waitFor(() -> serviceBookmark().matches("001 3\\d{4}"));
        int saved = Integer.parseInt(serviceBookmark().substring(4));

        playFromRow();
        Host.waitFor(() -> HomeActivity.mp.isPlaying());
        // Reopening resumes at exactly the position the service holds.
        assertEquals(saved, position());
    }

    /** Pauses while offline, so the position is kept only on the device, with the time of the save. */
    private int pauseOffline() {
        // The pause happens while offline, so only the device stores it, with its save time.
        network(false);
        click(R.id.forward_iv);
        click(R.id.play_iv);
        // A save time above zero shows the local bookmark was written.
        Host.waitFor(() -> BookmarkModel.getTimeCreated(home) > 0);
        network(true);
        return position();
    }

    private void bookmarkFromAnotherDevice() throws Exception {
        // Sets the service bookmark to track 002 at 45000, as another device would.
        Host.call("add_bookmark", "action", "set_bookmark", "rental_id", rental().getString("id"),
                "track_id", "002", "marked", "45000", "auth_token", user.authToken);
    }

    @Test
    public void newerLocalBookmarkWinsOverTheServiceCopy() throws Exception {
        playingBook();
        bookmarkFromAnotherDevice();
        // The two saves are more than a second apart, so the local pause is the newer one.
        Host.pass(1100);
        int paused = pauseOffline();

        playFromRow();
        Host.waitFor(() -> HomeActivity.mp.isPlaying());
        assertEquals("Track 1 of 2", text(R.id.playing_track_tv));
        // The local copy wins, so track 1 resumes at the paused position.
        assertEquals(paused, position());
    }

    @Test
    public void newerServiceBookmarkWinsOverTheLocalCopy() throws Exception {
        playingBook();
        pauseOffline();
        // Here the service save comes more than a second after the local pause.
        Host.pass(1100);
        bookmarkFromAnotherDevice();

        playFromRow();
        Host.waitFor(() -> HomeActivity.mp.isPlaying());
        assertEquals("Track 2 of 2", text(R.id.playing_track_tv));
        // The service copy wins, so track 2 resumes at 45000.
        assertEquals(45000, position());
    }

    @Test
    public void manualBookmarksQuickAndWithANoteAreListedAndJumpedTo() throws Exception {
        playingBook();
        click(R.id.forward_iv);
        click(R.id.manual_bookmark_btn);
        // Item 0 adds a quick bookmark at once; the service then lists one bookmark.
        item(0);
        Host.waitFor(() -> bookmarks("get_manual_bookmarks").getJSONArray("bookmarks").length() == 1);

        click(R.id.forward_iv);
        click(R.id.manual_bookmark_btn);
        item(1);
        Dialog note = ShadowDialog.getLatestDialog();
        EditText noteEt = (EditText) note.findViewById(R.id.bookmark_desc_et);
        note.findViewById(R.id.bookmark_add_btn).performClick();
        // An empty note is refused with the "Invalid" error, and nothing is saved.
        assertEquals("Invalid", noteEt.getError());
        noteEt.setText("Bean field");
        note.findViewById(R.id.bookmark_add_btn).performClick();
        Host.waitFor(() -> bookmarks("get_manual_bookmarks").getJSONArray("bookmarks").length() == 2);

        click(R.id.manual_bookmark_btn);
        // Item 2 lists the saved bookmarks; a quick one is named by track and time, here
        // "001-0:30".
        item(2);
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_lv) != null);
        ListView saved = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_lv);
        assertEquals("001-0:30", ((TextView) row(saved, 0).findViewById(R.id.bookmark_desc_tv)).getText().toString());
        assertEquals("Bean field", ((TextView) row(saved, 1).findViewById(R.id.bookmark_desc_tv)).getText().toString());
        // Clicking the quick bookmark seeks back to 30 seconds and plays.
        saved.performItemClick(row(saved, 0), 0, 0);
        Host.waitFor(() -> HomeActivity.mp.isPlaying() && position() / 1000 == 30);
    }

    @Test
    public void quickBookmarkLeavesPlaybackAsItWas() throws Exception {
        playingBook();
        click(R.id.forward_iv);
        later(5000);
        click(R.id.manual_bookmark_btn);
        item(0);
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(HomeActivity.mp.isPlaying());
        // Forward 30 seconds plus 5 seconds of playback puts the position at least at 35000, and
        // playback was not interrupted.
        assertTrue(String.valueOf(position()), position() >= 35000);

        click(R.id.play_iv);
        click(R.id.manual_bookmark_btn);
        item(0);
        Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, bookmarks("get_manual_bookmarks").getJSONArray("bookmarks").length());
        // A quick bookmark taken while paused is saved and leaves the player paused.
        assertFalse(HomeActivity.mp.isPlaying());
    }

    // End of track stops there, off cancels the timer

    @Test
    public void sleepTimerPausesAfterItsMinutesAndKeepsThePlace() throws Exception {
        playingLongChapter();
        int start = position();
        click(R.id.sleep_btn);
        item(0);
        // Item 0 of the sleep menu is the 15-minute timer.
        assertEquals("15 min", text(R.id.sleep_btn));

        PausedExecutorService requests = holdRequests();
        // One second before the 15 minutes run out, playback still runs; one second later it has
        // paused.
        later(15 * MINUTE - 1000);
        assertTrue(HomeActivity.mp.isPlaying());
        later(1000);
        assertFalse(HomeActivity.mp.isPlaying());
        send(requests);
        int paused = position();
        // The pause falls at least 15 minutes after the start, and the service bookmark holds that
        // exact position.
        assertTrue(paused >= start + 15 * MINUTE);
        Host.waitFor(() -> serviceBookmark().equals("001 " + paused));
    }

    @Test
    public void endOfTrackSleepStopsAtTheChapterEndAndBookmarksTheNext() throws Exception {
        playingBook();
        click(R.id.sleep_btn);
        // Item 5 stops at the end of the current track.
        item(5);
        assertEquals("End of Track", text(R.id.sleep_btn));

        PausedExecutorService requests = holdRequests();
        later(Host.MEDIA_DURATION_MS + 1000);
        assertFalse(HomeActivity.mp.isPlaying());
        send(requests);
        // Playback stops at the chapter's end, and the bookmark moves to the start of track 002.
        Host.waitFor(() -> serviceBookmark().equals("002 0"));
    }

    @Test
    public void sleepTimerOffCancelsTheTimer() {
        playingLongChapter();
        click(R.id.sleep_btn);
        item(0);
        click(R.id.sleep_btn);
        // Item 6 turns the timer off, and the button reads "Sleep" again.
        item(6);
        assertEquals("Sleep", text(R.id.sleep_btn));

        later(15 * MINUTE + 1000);
        // 15 minutes and a second later, playback is still running.
        assertTrue(HomeActivity.mp.isPlaying());
    }

    @Test
    public void playbackSpeedIsChosenAndKeptForTheNextOpening() {
        playingBook();
        click(R.id.playback_rate_btn);
        item(2);
        // Item 2 is 1.5x; after reopening, the button shows the kept speed as "1.5X".
        assertEquals("1.5x", text(R.id.playback_rate_btn));

        playFromRow();
        assertEquals("1.5X", text(R.id.playback_rate_btn));
    }

    @Test
    public void ratingIsRecordedByTheService() throws Exception {
        playingBook();
        int before = rental().getJSONObject("book").getInt("num_ratings");
        click(R.id.rate_book_btn);
        item(1);
        // One rating adds exactly one to the book's num_ratings on the service.
        Host.waitFor(() -> rental().getJSONObject("book").getInt("num_ratings") == before + 1);
    }

    @Test
    public void bookDetailsPopupShowsTheBook() {
        playingBook();
        click(R.id.book_detail_btn);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(details instanceof BookDetailDialog);
        assertEquals("Henry David Thoreau", ((TextView) details.findViewById(R.id.author_mylib_tv)).getText().toString());
        assertEquals("Two years in a cabin by Walden Pond.", ((TextView) details.findViewById(R.id.synopsis_mylib_tv)).getText().toString());
        // The book's length shows in the abriadged_mylib_tv field as "1 min".
        assertEquals("1 min", ((TextView) details.findViewById(R.id.abriadged_mylib_tv)).getText().toString());
    }

    @Test
    public void notificationTapReopensThePlayerLeftWithBack() throws Exception {
        playingBook();
        later(1000);
        // hdr_left_iv leaves the player, and the notification tap must bring it back.
        click(R.id.hdr_left_iv);
        assertFalse(shown() instanceof PlayerFragment);
        tapNotification();
        assertTrue(String.valueOf(shown()), shown() instanceof PlayerFragment);

        // Back also leaves the player, and the tap must reopen it again.
        home.onBackPressed();
        Host.idle();
        assertFalse(shown() instanceof PlayerFragment);
        tapNotification();
        assertTrue(String.valueOf(shown()), shown() instanceof PlayerFragment);
    }

    private void tapNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent only records the started activity, so it is handed to
        // onNewIntent by hand.
        shadowOf(manager).getNotification(AudioService.NOTIFICATION_ID).contentIntent.send();
        home.onNewIntent(shadowOf(app).getNextStartedActivity());
        Host.idle();
    }

    @Test
    public void notificationMediaButtonsAndFocusControlThePlayerAndTheTapReopensIt() throws Exception {
        playingBook();
        click(R.id.forward_iv);
        click(R.id.play_iv);
        // The service's mMediaSession field is read by reflection to check the playback state it
        // reports.
        MediaSessionCompat session = ReflectionHelpers.getField(HomeActivity.audioService, "mMediaSession");
        Host.waitFor(() -> session.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);
        assertEquals(30000, session.getController().getPlaybackState().getPosition());
        later(1000);

        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(AudioService.NOTIFICATION_ID);
        // Action 1 plays, action 2 skips forward to 60000, and action 0 skips back to 30000.
        notification.actions[1].actionIntent.send();
        Host.idle();
        assertTrue(HomeActivity.mp.isPlaying());
        notification.actions[2].actionIntent.send();
        Host.idle();
        assertEquals(60000, position());
        notification.actions[0].actionIntent.send();
        Host.idle();
        assertEquals(30000, position());

        // The play/pause key toggles playback off, and the play key starts it again.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        Host.idle();
        assertFalse(HomeActivity.mp.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        Host.idle();
        assertTrue(HomeActivity.mp.isPlaying());

        // The listener of the last audio focus request lets the test send focus changes directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        later(400);
        // A transient loss pauses playback and shows the play icon; regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(HomeActivity.mp.isPlaying());
        later(400);
        assertEquals(R.drawable.ic_btn_play, icon());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(HomeActivity.mp.isPlaying());
        later(10000);
        int playedTo = position();

        home.findViewById(R.id.browse_tab).performClick();
        Host.idle();
        // Tapping the notification from the Browse tab reopens the player. Playback goes on from
        // where it was and does not restart the track.
        shadowOf(manager).getNotification(AudioService.NOTIFICATION_ID).contentIntent.send();
        home.onNewIntent(shadowOf(app).getNextStartedActivity());
        Host.idle();
        assertTrue(String.valueOf(shown()), shown() instanceof PlayerFragment);
        later(300);
        assertEquals("Track 1 of 2", text(R.id.playing_track_tv));
        assertTrue(HomeActivity.mp.isPlaying());
        assertTrue(position() + " after " + playedTo, position() >= playedTo);

        // Leaving the app stops the audio service, and its player stops checking its state.
        ABPlayer player = HomeActivity.mp;
        // Stopping the service must also drop the player's pending mPlayPauseRunnable from its
        // mHandler.
        HomeActivity.audioService.stopSelf();
        Host.idle();
        Handler handler = ReflectionHelpers.getField(player, "mHandler");
        assertFalse(handler.hasCallbacks(ReflectionHelpers.<Runnable>getField(player, "mPlayPauseRunnable")));
    }
}
