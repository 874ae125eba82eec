/*
 * Robolectric tests that drive the app's My Library and Manage Audiobooks lists inside a running
 * HomeActivity, with rentals, expiry dates and paid flags set through Host.call. Each test signs a
 * reader in and rents editions with reader(), then calls launch(), which starts the app and
 * registers the shared Events subscriber on the default EventBus. library() and manage() open a
 * list and wait for its row count, and the other helpers read rows, buttons and chapter files from
 * it. A test may set Events.hold so the download thread blocks on the second chapter. release()
 * opens that latch after every test, and clear() empties the shared download folder and makes a
 * new Events before each one.
 */
package com.lorderel.app;

import static com.lorderel.app.Host.network;
import static com.lorderel.app.Host.shown;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.util.BookUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** My Library, extending a loan, downloading, Manage Audiobooks, archiving. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Parses and formats the full expiry strings the service uses; plusDays() reads its input with
     * this pattern.
     */
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Static so the static helpers can reach them; launch() sets home, and clear() replaces events
     * before every test.
     */
    static HomeActivity home;
    static Events events;

    /** The download events the service posts, as the rows get them. */
    public static class Events {
        /**
         * A copy-on-write list, because onEvent adds to it on the posting thread while the test
         * thread reads it through progress().
         */
        final List<ABDownloadService.DownloadResult> seen = new CopyOnWriteArrayList<>();
        /** When set, the download thread waits here on its first event of the second chapter. */
        volatile CountDownLatch hold;

        /**
         * With the default EventBus thread mode, this runs on the thread that posted the event, so
         * hold.await() blocks that poster.
         */
        @Subscribe
        public void onEvent(ABDownloadService.DownloadResult result) throws InterruptedException {
            seen.add(result);
            // Chapter index 1 is the second chapter. After countDown the latch stays at zero, so
            // later events pass at once, and the 30-second timeout bounds the wait if nobody
            // releases it.
            if (hold != null && result.getChapterIndex() == 1) {
                hold.await(30, TimeUnit.SECONDS);
            }
        }

        /** "chapter:progress" of every event, in order. */
        String progress() {
            // For example, two finished chapters give "[0:100, 0:100, 1:100, 1:100]".
            List<String> list = new ArrayList<>();
            for (ABDownloadService.DownloadResult r : seen) {
                list.add(r.getChapterIndex() + ":" + r.getProgress());
            }
            return list.toString();
        }
    }

    @Before
    public void clear() {
        // Books downloaded by an earlier test of this JVM stay under the same folder.
        BookUtil.deleteAllFiles(BookUtil.getDownloadFile());
        // A new Events per test keeps events posted in an earlier test out of this test's
        // progress().
        events = new Events();
    }

    @After
    public void release() {
        // hold is null unless the test set a latch; opening it lets a thread still blocked in
        // onEvent go on.
        if (events.hold != null) {
            events.hold.countDown();
        }
    }

    /** Launches the app and follows its download events. */
    static void launch() {
        home = Host.start();
        EventBus.getDefault().register(events);
    }

    /** A signed-in reader who has rented these editions (free ones, or paid for when paid). */
    static User reader(boolean paid, String... bookIds) {
        // The reader's paid flag is set first, so the rentals below are made for a reader in that
        // state.
        User user = Host.signedIn();
        Host.call("standin_set_paid", "email", user.email, "paid", paid ? "1" : "0");
        for (String bookId : bookIds) {
            // Without paid, card_number is sent empty, and the other card fields are sent anyway.
            Host.call("new_rental", "auth_token", user.authToken, "book_id", bookId, "card_number", paid ? "4111111111111111" : "",
                    "exp_month", "12", "exp_year", "2030", "cvv", "123", "zip", "10001", "country", "US");
        }
        return user;
    }

    /** Opens the My Library tab and waits for its rows. */
    static ListView library(int rows) {
        home.findViewById(R.id.my_library_tab).performClick();
        Host.idle();
        final ListView lv = (ListView) shown().getView().findViewById(R.id.my_library_lv);
        // Waiting for the exact count makes sure the adapter holds the loaded rentals and not an
        // earlier, shorter list.
        Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == rows);
        return lv;
    }

    /** Opens Manage Audiobooks from the Account tab and waits for its rows (the footer aside). */
    static ListView manage(int rows) {
        home.findViewById(R.id.account_tab).performClick();
        Host.idle();
        shown().getView().findViewById(R.id.manage_audiobooks_tv).performClick();
        Host.idle();
        final ListView lv = (ListView) shown().getView().findViewById(R.id.manage_book_lv);
        // Counts one less than the adapter reports, because the footer row is an adapter item too.
        Host.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() - 1 == rows);
        return lv;
    }

    static View row(ListView lv, int position) {
        // Passing a null convertView builds a new row view each time, so it always shows the
        // item's current state.
        return lv.getAdapter().getView(position, null, lv);
    }

    static LibraryModel item(ListView lv, int position) {
        return (LibraryModel) lv.getAdapter().getItem(position);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(View row, int id) {
        return text(row.findViewById(id));
    }

    /** A Manage Audiobooks row's Download / Archive / Extend button, which the adapter ids by position. */
    static View manageButton(ListView lv, int position) {
        // The button's id equals the row position, so row 0's button is found with
        // findViewById(0).
        return row(lv, position).findViewById(position);
    }

    static String status(ListView lv, int position) {
        return text(row(lv, position), R.id.book_status_tv);
    }

    /** Download (or Archive) from a Manage Audiobooks row, confirmed. */
    static void confirm(ListView lv, int position) {
        manageButton(lv, position).performClick();
        // ok_btn of the newest dialog is the confirmation; without it nothing starts.
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        Host.idle();
    }

    static void typeSearch(String text) {
        shown().getView().findViewById(R.id.hdr_right_iv).performClick();
        ((EditText) shown().getView().findViewById(R.id.hdr_search_et)).setText(text);
        // Moves the main looper clock 400 ms forward so delayed tasks queued by the typing can
        // run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static File chapterFile(LibraryModel book, int index) {
        return BookUtil.getZipDownloadFile(book.book.ean, book.chapters.get(index).chapter);
    }

    static void assertWholeBook(LibraryModel book) {
        // The book folder must hold exactly one file per chapter, and each zip must be as long as
        // its chapter's getSize().
        assertEquals(book.chapters.size(), BookUtil.getDownloadFile(book.book.ean).list().length);
        for (int i = 0; i < book.chapters.size(); i++) {
            assertEquals(book.chapters.get(i).getSize(), chapterFile(book, i).length());
        }
    }

    static String plusDays(String expires, String format, int days) {
        // For example, "2030-06-01 12:00:00" with 7 days and "MM-dd" gives "06-08"; with 0 days it
        // only reformats.
        return LocalDateTime.parse(expires, STAMP).plusDays(days)
                .format(DateTimeFormatter.ofPattern(format));
    }

    @Test
    public void myLibraryListsRentalsSearchesAndShowsTheCachedCopyOffline() {
        // Two free rentals, which show in this order: The Time Machine, then Pride and Prejudice.
        reader(false, "10025", "10026");
        launch();

        ListView lv = library(2);
        assertEquals("The Time Machine", text(row(lv, 0), R.id.title_mylib_tv));
        assertEquals("Pride and Prejudice", text(row(lv, 1), R.id.title_mylib_tv));

        typeSearch("pride");
        // "pride" matches one title, so the list filters down to that single row.
        Host.waitFor(() -> lv.getAdapter().getCount() == 1);
        assertEquals("Pride and Prejudice", text(row(lv, 0), R.id.title_mylib_tv));

        // Offline, leaving the tab and coming back reloads My Library, and it still shows both
        // rows.
        network(false);
        home.findViewById(R.id.browse_tab).performClick();
        ListView offline = library(2);
        assertEquals("The Time Machine", text(row(offline, 0), R.id.title_mylib_tv));
    }

    @Test
    public void myLibraryFollowsADownloadAndDropsAnExpiredLoanWithOnlyItsFiles() {
        reader(false, "10025", "10026");
        launch();
        ListView manage = manage(2);
        final LibraryModel timeMachine = item(manage, 0), pride = item(manage, 1);
        // The latch must be set before confirm, so the thread blocks as soon as chapter 1 starts.
        events.hold = new CountDownLatch(1);
        confirm(manage, 0);
        // A "1:" entry means the download thread is now blocked in onEvent, with the book
        // mid-download.
        Host.waitFor(() -> events.progress().contains("1:"));

        // My Library while that download is under way: its events reach the row's book.
        LibraryModel shown = item(library(2), 0);
        // A new My Library list shows the same book as downloading while that thread is still
        // held.
        assertTrue(shown.isDownloading);
        events.hold.countDown();
        // This waits on the very object shown in My Library, so it only passes if the events reach
        // that row's book.
        Host.waitFor(() -> shown.isBookDownloaded);
        ListView again = manage(2);
        confirm(again, 1);
        // The second book is downloaded in full, so both rentals have had a download start.
        Host.waitFor(() -> status(again, 1).startsWith("Downloaded"));

        // The service now knows both downloads started: the rows offer the loan's extension.
        Host.call("standin_set_expires", "rental_id", timeMachine.id, "expires", LocalDateTime.now().plusSeconds(4).format(STAMP));
        ListView lv = library(2);
        assertTrue(text(row(lv, 0), R.id.hide_archive_btn).endsWith("/ Extend"));
        assertTrue(text(row(lv, 1), R.id.hide_archive_btn).endsWith("/ Extend"));

        // The loan ends while the device is offline: the cached copy still has it.
        Host.pass(4500);
        network(false);
        home.findViewById(R.id.browse_tab).performClick();
        // Offline, only one row is left: the ended loan is gone from the cached list.
        ListView offline = library(1);
        assertEquals("Pride and Prejudice", text(row(offline, 0), R.id.title_mylib_tv));
        // The ended loan's folder is gone, while the other book keeps every chapter file.
        assertFalse(BookUtil.getDownloadFile(timeMachine.book.ean).exists());
        assertWholeBook(pride);
    }

    @Test
    public void extendALoanFromMyLibraryAndFromManageAudiobooks() {
        reader(false, "10028", "10029");
        launch();
        ListView manage = manage(2);
        // Walden is row 1 and The Rabbit row 0 in this list; the model objects keep the expiry
        // read here.
        LibraryModel walden = item(manage, 1), rabbit = item(manage, 0);
        confirm(manage, 1);
        Host.waitFor(() -> status(manage, 1).startsWith("Downloaded"));

        ListView lv = library(2);
        // With 0 days, the expected label is the current expiry reformatted as MM-dd.
        assertEquals("EXP: " + plusDays(walden.expires, "MM-dd", 0) + " / Extend", text(row(lv, 1), R.id.hide_archive_btn));
        row(lv, 1).findViewById(R.id.hide_archive_btn).performClick();
        // The positive button accepts the extension; the label then shows an expiry seven days
        // later.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> text(row(lv, 1), R.id.hide_archive_btn).equals("EXP: " + plusDays(walden.expires, "MM-dd", 7) + " / Extend"));

        // A loan that has ended is offered for extension in Manage Audiobooks, from now on.
        String now = LocalDateTime.now().format(STAMP);
        // The loan is set to have ended a day ago, using the same clock as now.
        Host.call("standin_set_expires", "rental_id", rabbit.id, "expires", plusDays(now, "yyyy-MM-dd HH:mm:ss", -1));
        ListView again = manage(2);
        // A loan that has ended gets an Extend button in place of Download or Archive.
        assertEquals("Extend", text(manageButton(again, 0)));
        manageButton(again, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After extending, the new expiry is counted from now, not from the ended date: now plus 7
        // days, shown as MM-dd-yyyy.
        Host.waitFor(() -> text(row(again, 0), R.id.expires_tv).equals("Expiration Date: " + plusDays(now, "MM-dd-yyyy", 7)));
        assertEquals("Download", text(manageButton(again, 0)));
    }

    @Test
    public void downloadAWholeBookChapterByChapter() {
        // Launched signed out, the download service finds nobody and stops itself; the download
        // after the sign-in goes to a new one, which reads the reader.
        launch();
        reader(false, "10027");
        ListView lv = manage(1);
        LibraryModel hound = item(lv, 0);
        // Before its first download, a rental shows as Archived in Manage Audiobooks.
        assertEquals("Archived", status(lv, 0));
        confirm(lv, 0);
        Host.waitFor(() -> status(lv, 0).startsWith("Downloaded"));

        // Each chapter reports its progress and then its completion, in order.
        assertEquals("[0:100, 0:100, 1:100, 1:100, 2:100, 2:100]", events.progress());
        assertWholeBook(hound);
        // The device's own record of the download is what a new list reads.
        assertTrue(status(manage(1), 0).startsWith("Downloaded"));
    }

    @Test
    public void manageAudiobooksPagesAndSearches() {
        // Eleven paid rentals; the first page shows ten of them.
        User user = reader(true, "10001", "10002", "10003", "10004", "10005", "10006", "10007", "10008", "10009", "10010", "10011");
        launch();
        final ListView lv = manage(10);
        assertEquals("Ashes over Avalon Street", text(row(lv, 0), R.id.book_title_tv));

        // Scrolling to the end of the list loads the next page.
        lv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 1080, 800);
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 700, 0));
        // The finger starts at y 700 and drags upward in 50-pixel steps far past the list's end,
        // so the last row comes into view.
        for (int y = 650; y > -20000; y -= 50) {
            lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 500, y, 0));
        }
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 500, -20000, 0));
        // The second page adds the eleventh rental, and the footer again takes the twelfth adapter
        // slot.
        Host.waitFor(() -> lv.getAdapter().getCount() - 1 == 11);
        assertEquals("The Lantern Room Affair", text(row(lv, 10), R.id.book_title_tv));

        typeSearch("salt");
        // After the search, one match is left besides the footer.
        Host.waitFor(() -> lv.getAdapter().getCount() - 1 == 1);
        assertEquals("The Salt Engine", text(row(lv, 0), R.id.book_title_tv));

        // The same keyword sent again from the keyboard leaves the list as it is.
        ((EditText) shown().getView().findViewById(R.id.hdr_search_et)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.pass(1500);
        assertEquals(1, lv.getAdapter().getCount() - 1);

        // The requests' log lines leave the reader's credential out.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals("search") || item.tag.equals("URLConnector")) {
                assertFalse(item.msg, item.msg.contains(user.authToken));
            }
        }
    }

    @Test
    public void archiveStopsTheDownloadAndDeletesItsFiles() {
        // The user is kept so the service's mybooks list can be read at the end.
        User user = reader(false, "10025");
        launch();
        ListView lv = manage(1);
        LibraryModel pride = item(lv, 0);
        events.hold = new CountDownLatch(1);
        confirm(lv, 0);
        Host.waitFor(() -> events.progress().contains("1:"));
        // Chapter 0 is complete on disk while the thread is held before chapter 1 goes on.
        assertTrue(chapterFile(pride, 0).exists());

        // Archived while its second chapter is on the way.
        assertEquals("Archive", text(manageButton(lv, 0)));
        confirm(lv, 0);
        Host.waitFor(() -> status(lv, 0).equals("Archived"));
        // The held thread is released only after the archive, so the folder must be gone and no
        // chapter 2 event may follow.
        events.hold.countDown();
        Host.pass(1000);
        assertFalse(BookUtil.getDownloadFile(pride.book.ean).exists());
        assertFalse(events.progress().contains("2:"));

        assertEquals("Archived", status(manage(1), 0));
        // The service's rental must carry archive_flag "1", so the archive was recorded there and
        // not only on the device.
        JSONObject rental = Host.call("mybooks", "auth_token", user.authToken, "manageAudiobooks", "1")
                .optJSONObject("response").optJSONArray("rentalsList").optJSONObject(0);
        assertEquals("1", rental.optString("archive_flag"));
    }
}
