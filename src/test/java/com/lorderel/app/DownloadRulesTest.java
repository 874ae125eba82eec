/*
 * Checks how chapter downloads behave when a saved file may or may not match its chapter's size,
 * when the service answers with an error or an attempt throws, and when a second book waits in the
 * queue or across a restart. Each test signs a reader in through LibraryJobsTest's helpers, opens
 * the manage list, confirms rows, and then drives the app through Host's waits until files or
 * progress events settle. Progress is read as the event list that LibraryJobsTest.events records.
 * The network is switched off and on through Host.network, together with connectivity broadcasts.
 * Every test starts from the reset done in clear.
 */
package com.lorderel.app;

import static com.lorderel.app.Host.network;
import static com.lorderel.app.LibraryJobsTest.assertWholeBook;
import static com.lorderel.app.LibraryJobsTest.chapterFile;
import static com.lorderel.app.LibraryJobsTest.confirm;
import static com.lorderel.app.LibraryJobsTest.item;
import static com.lorderel.app.LibraryJobsTest.launch;
import static com.lorderel.app.LibraryJobsTest.manage;
import static com.lorderel.app.LibraryJobsTest.reader;
import static com.lorderel.app.LibraryJobsTest.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.util.BookUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.concurrent.CountDownLatch;

/** The rules the chapter downloads rest on: the size check, the retries and the saved queue. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    @Before
    public void clear() {
        // Reuses LibraryJobsTest's reset, so both classes begin each test from the same cleared
        // state.
        new LibraryJobsTest().clear();
    }

    @Test
    public void aChapterAtItsSizeIsKeptAndOneAtAnotherSizeIsFetchedAgain() throws Exception {
        reader(false, "10025");
        launch();
        ListView lv = manage(1);
        LibraryModel pride = item(lv, 0);
        chapterFile(pride, 0).getParentFile().mkdirs();
        // The array is exactly chapter 0's reported size, so that file must count as already
        // downloaded and be left alone.
        byte[] zeros = new byte[(int) pride.chapters.get(0).getSize()];
        Files.write(chapterFile(pride, 0).toPath(), zeros);
        // Chapter 1 gets a 10-byte file, which the test treats as the wrong size, so it must be
        // fetched again.
        Files.write(chapterFile(pride, 1).toPath(), new byte[10]);

        confirm(lv, 0);
        Host.waitFor(() -> status(lv, 0).startsWith("Downloaded"));
        // The file still holding only the zeros shows that chapter 0 was never downloaded again.
        assertArrayEquals(zeros, Files.readAllBytes(chapterFile(pride, 0).toPath()));
        assertWholeBook(pride);
    }

    @Test
    public void aChapterOfAnotherSizeIsTriedThreeTimesThenReportedFailed() {
        User user = reader(false, "10029");
        launch();
        ListView lv = manage(1);
        // The session ends on the service, which now answers the chapter with an error.
        Host.call("logout", "auth_token", user.authToken);
        confirm(lv, 0);
        // The -1 entry marks the final failure; the second of extra time then shows that no
        // further attempt follows it.
        Host.waitFor(() -> LibraryJobsTest.events.progress().contains("-1"));
        Host.pass(1000);
        String progress = LibraryJobsTest.events.progress();
        // Four entries, all for index 0: three attempts reporting some progress, then one -1.
        assertTrue(progress, progress.matches("\\[0:\\d+, 0:\\d+, 0:\\d+, 0:-1\\]"));
        // The error reply is not kept as the chapter, so the row does not show the book downloaded.
        assertFalse(status(lv, 0), status(lv, 0).startsWith("Downloaded"));

        // The network coming back resumes nothing: the book has no chapter left to try.
        network(false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        network(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pass(1000);
        // The progress list is unchanged after the connectivity change, so nothing was restarted.
        assertEquals(progress, LibraryJobsTest.events.progress());
    }

    @Test
    public void aBookThatFailsForGoodLeavesTheQueuedBookToDownload() {
        reader(false, "10029", "10026");
        launch();
        ListView lv = manage(2);
        LibraryModel timeMachine = item(lv, 0);
        LibraryModel rabbit = item(lv, 1);
        // The loan ends after the list was shown: the service refuses its chapter.
        Host.call("standin_set_expires", "rental_id", rabbit.id, "expires",
                LocalDateTime.now().minusDays(1).format(LibraryJobsTest.STAMP));
        // The rabbit row is confirmed first, so it starts first and the time machine waits in the
        // queue behind it.
        confirm(lv, 1);
        confirm(lv, 0);
        // Waiting for the time machine's last chapter at full size proves the queued book ran
        // after the first one failed.
        Host.waitFor(() -> chapterFile(timeMachine, 1).length() == timeMachine.chapters.get(1).getSize());
        assertTrue(LibraryJobsTest.events.progress().contains("0:-1"));
        assertWholeBook(timeMachine);
        // The failed book is not recorded as downloaded, so the list starts it again, and the reply
        // its new attempt writes does not show it downloaded.
        int before = LibraryJobsTest.events.seen.size();
        ListView again = manage(2);
        Host.waitFor(() -> LibraryJobsTest.events.seen.subList(before, LibraryJobsTest.events.seen.size()).stream()
                .anyMatch(r -> r.getLibraryId().equals(rabbit.id) && r.getProgress() >= 0));
        Host.idle();
        assertFalse(status(again, 1), status(again, 1).startsWith("Downloaded"));
        // The new attempt also ends with a -1 entry, just as the first one did.
        Host.waitFor(() -> LibraryJobsTest.events.progress().endsWith("0:-1]"));
    }

    @Test
    public void anAttemptThatThrowsIsTriedAgain() {
        reader(false, "10029");
        launch();
        ListView lv = manage(1);
        // The books folder is gone when the first attempt comes to write the chapter.
        BookUtil.deleteAllFiles(BookUtil.getDownloadFile());
        confirm(lv, 0);
        // One second lets that attempt fail before the folder is made again, so only a retry can
        // finish the book.
        Host.pass(1000);
        BookUtil.getDownloadFile().mkdirs();
        Host.waitFor(() -> status(lv, 0).startsWith("Downloaded"));
        assertWholeBook(item(lv, 0));
    }

    @Test
    public void aChapterOfAnotherBookGoesFirstAndTheCurrentBookWaits() {
        reader(false, "10025", "10026");
        launch();
        ListView lv = manage(2);
        LibraryModel timeMachine = item(lv, 0), pride = item(lv, 1);
        // The latch is counted down only after the other book's request has been delivered, so
        // that request comes in while this download is held.
        LibraryJobsTest.events.hold = new CountDownLatch(1);
        confirm(lv, 1);
        // An entry starting with 1: shows that the download is under way past its first chapter.
        Host.waitFor(() -> LibraryJobsTest.events.progress().contains("1:"));
        // A chapter of the other book is asked for, as the track list does.
        Application app = RuntimeEnvironment.getApplication();
        app.startService(ABDownloadService.getMainIntent(app, false, 0, timeMachine));
        Host.idle();
        LibraryJobsTest.events.hold.countDown();
        Host.waitFor(() -> chapterFile(pride, 2).length() == pride.chapters.get(2).getSize());
        assertWholeBook(timeMachine);
        assertWholeBook(pride);
    }

    @Test
    public void theNetworkComingBackAfterABooksLastChapterStartsTheQueuedBook() {
        reader(false, "10029", "10026");
        launch();
        ListView lv = manage(2);
        LibraryModel timeMachine = item(lv, 0);
        // The network drops as the first book's one chapter comes in: the second book waits.
        network(false);
        confirm(lv, 1);
        confirm(lv, 0);
        Host.waitFor(() -> LibraryJobsTest.events.progress().contains("0:100"));
        // Sent once the service is running, the first broadcast is the sticky one its receiver drops.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pass(500);
        network(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> chapterFile(timeMachine, 1).length() == timeMachine.chapters.get(1).getSize());
        assertWholeBook(timeMachine);
    }

    @Test
    public void pendingDownloadsAreSavedAndResumedOnTheNextStart() {
        reader(false, "10025", "10026");
        launch();
        ListView lv = manage(2);
        LibraryModel timeMachine = item(lv, 0), pride = item(lv, 1);
        // The network drops as the first chapter comes in: the rest waits, the second book queued.
        network(false);
        confirm(lv, 1);
        confirm(lv, 0);
        // Two events arrive: the first chapter completing, and the same 0:100 seen once more as
        // the rest stalls without a network.
        Host.waitFor(() -> LibraryJobsTest.events.seen.size() == 2);
        Host.pass(500);
        assertEquals("[0:100, 0:100]", LibraryJobsTest.events.progress());
        File first = chapterFile(pride, 0);
        // Marking the finished chapter with a known timestamp lets the last assertion prove the
        // restart did not write it again.
        first.setLastModified(1000);

        network(true);
        // A second launch with the network back must read the saved queue and finish both books.
        launch();
        Host.waitFor(() -> chapterFile(timeMachine, 1).exists() && chapterFile(timeMachine, 1).length() == timeMachine.chapters.get(1).getSize());
        assertWholeBook(pride);
        assertWholeBook(timeMachine);
        assertEquals(1000, first.lastModified());
    }
}
