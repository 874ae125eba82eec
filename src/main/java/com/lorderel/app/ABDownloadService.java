/*
 * Queues audiobooks and downloads their chapters one at a time in a started service, each chapter
 * on its own DownloadTask thread. Start intents built by the static factories reach
 * onStartCommand, which queues books, drops one, or switches the current book or chapter.
 * DownloadProgress tracks the current book's chapters and their tries, and DownloadChapter holds
 * one chapter's state. A chapter that finished or failed for good comes back through the task's
 * listener, which picks the next chapter, then the next queued book, and stops the service when
 * none is left. The start commands, the listener and the reconnect resume all lock the service
 * object; progress goes out as DownloadResult events on the default EventBus.
 */
package com.lorderel.app;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.model.ChapterModel;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.util.BookUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.greenrobot.eventbus.EventBus;

/**
 * Started-only service: onBind returns null, so every request arrives as a start intent.
 */
public class ABDownloadService extends Service {

    private static final String TAG = ABDownloadService.class.getSimpleName();
    /**
     * Signed-in user; its id keys the status rows, its token goes into each download URL, and when
     * it is empty onCreate restores no pending list.
     */
    private User user;
    private ContentResolver contentResolver;
    /**
     * The Settings.Secure.ANDROID_ID value, read in onCreate and passed into each DownloadProgress
     * so it can be sent with every download request.
     */
    private String deviceId;
    /**
     * Books waiting after the current one, in request order; addLibraryInQueue skips a book that
     * is already queued or equal to the current one.
     */
    private Queue<LibraryModel> downloadQueue = new LinkedList<>();
    /**
     * State of the book being downloaded; null means idle, and most branches in
     * processDownloadRequest turn on it.
     */
    private DownloadProgress downloadProgress = null;
    /**
     * Thread for the current chapter; a new one is made for every chapter, and the old one is
     * cleared through clearExistingDownload.
     */
    private DownloadTask downloadTask = null;
    /**
     * Name of the file in the app cache dir that carries the pending books from one service run to
     * the next.
     */
    private final String cacheFileName = "pending_downloads";

    public ABDownloadService() {
    }

    /**
     * Builds a start intent for one book. A negative chapterIndex means the current chapter when
     * this book is already downloading, or chapter 0 when the service is idle. redownload makes
     * the task fetch the chapter even when a file of the right size exists.
     */
    public static Intent getMainIntent(Context context, boolean redownload, int chapterIndex, LibraryModel libraryModel) {
        Intent intent = new Intent(context, ABDownloadService.class);
        intent.putExtra("redownload", redownload);
        intent.putExtra("chapterIndex", chapterIndex);
        intent.putExtra("libraryModel", libraryModel);
        return intent;
    }

    /**
     * Builds a request to drop a book: processRequest cancels it if it is the one downloading,
     * otherwise removes it from the queue, then starts the next queued book if the service is
     * idle.
     */
    public static Intent getStopDownloadIntent(Context context, LibraryModel libraryModel) {
        Intent intent = new Intent(context, ABDownloadService.class);
        intent.putExtra("downloadStopped", true);
        intent.putExtra("libraryModel", libraryModel);
        return intent;
    }

    /**
     * Builds a request that queues several books at once; each one passes through
     * addLibraryInQueue, and if nothing is downloading, the head of the queue starts.
     */
    public static Intent getAddLibraryIntent(Context context, ArrayList<LibraryModel> libraryModels) {
        Intent intent = new Intent(context, ABDownloadService.class);
        intent.putExtra("libraryModels", libraryModels);
        return intent;
    }

    /**
     * Carries no extras, so onStartCommand treats it as a plain request. When idle with an empty
     * queue, the service stops itself; when idle with books queued, the first one starts; during a
     * download, nothing changes.
     */
    public static Intent getStopIntent(Context context) {
        return new Intent(context, ABDownloadService.class);
    }

    /**
     * Sets up each service run: resolves the user, content resolver and device id, listens for
     * connectivity changes, and puts the books saved by savePendingDownloads back in the queue, so
     * a later start command resumes them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        user = new User(this);
        contentResolver = getContentResolver();
        deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        // Registered here and unregistered in onDestroy; the receiver resumes a download that was
        // paused while offline.
        registerReceiver(connectivityChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // Pending books are restored only for a signed-in user; with no saved file,
        // retrievePendingDownloads returns null and the queue stays empty.
        if (!user.isEmpty()) {
            ArrayList<LibraryModel> lastPendingList = retrievePendingDownloads();
            if (lastPendingList != null) {
                downloadQueue.addAll(lastPendingList);
            }
        }

        Log.d(TAG, "onCreate deviceId=" + deviceId + ", downloadQueue=" + downloadQueue.size() + ", " + user);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    /**
     * Handles every start intent under the service lock. Books from a list extra are queued first,
     * then the stop flag, redownload flag, chapter index and single book are read. A null intent
     * gives the defaults false, false, -1 and null. START_NOT_STICKY means the system does not
     * recreate a killed service unless start intents are pending; the cache file lets the next run
     * pick up the queue.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, final int startId) {
        boolean downloadStopped = false, redownload = false;
        int chapterIndex = -1;
        Log.d(TAG, "onStartCommand intent=" + intent + ", flags=" + flags + ", startId=" + startId);

        addLibrariesInQueue(intent);

        if (intent != null) {
            downloadStopped = intent.getBooleanExtra("downloadStopped", false);
        }

        if (intent != null) {
            redownload = intent.getBooleanExtra("redownload", false);
        }

        if (intent != null) {
            chapterIndex = intent.getIntExtra("chapterIndex", -1);
        }

        LibraryModel libraryModel = null;
        if (intent != null) {
            libraryModel = (LibraryModel) intent.getSerializableExtra("libraryModel");
        }

        processRequest(downloadStopped, redownload, chapterIndex, libraryModel);

        return START_NOT_STICKY;
    }

    /**
     * Null books are logged and dropped; duplicates are judged by LibraryModel.equals, both
     * against the queue and against the current book.
     */
    private void addLibraryInQueue(LibraryModel libraryModel) {
        if (libraryModel != null) {
            // don't add if the same book is downloading or already in the queue
            boolean downloading = isLibraryDownloading(libraryModel);
            boolean contains = downloadQueue.contains(libraryModel);

            if (!downloading && !contains) {
                downloadQueue.add(libraryModel);
                Log.d(TAG, "addLibraryInQueue added to QUEUE=" + libraryModel);
            } else {
                Log.w(TAG, "addLibraryInQueue not added to QUEUE downloading=" + downloading + ", contains=" + contains);
            }
        } else {
            Log.w(TAG, "addLibraryInQueue not added to QUEUE=" + libraryModel);
        }
    }

    /**
     * True only while a book is active and it equals the given one; the argument must not be null.
     */
    private boolean isLibraryDownloading(LibraryModel libraryModel) {
        return downloadProgress != null && libraryModel.equals(downloadProgress.getDownloadLibrary());
    }

    /**
     * A null intent or a missing list extra queues nothing.
     */
    private void addLibrariesInQueue(Intent intent) {
        ArrayList<LibraryModel> libraryModels = null;
        if (intent != null) {
            libraryModels = (ArrayList<LibraryModel>) intent.getSerializableExtra("libraryModels");
        }

        if (libraryModels != null) {
            for (LibraryModel libraryModel : libraryModels) {
                addLibraryInQueue(libraryModel);
            }
        }
    }

    /**
     * A stop either cancels the current book, when it equals the named one, or removes the named
     * book from the queue. Either way processDownloadRequest then runs with no book, which starts
     * the next queued book when idle. When a queued book is dropped while another downloads, that
     * call ends in the last branch with a null book, which only logs, and then saves the list.
     */
    private void processRequest(boolean downloadStopped, boolean redownload, int chapterIndex, LibraryModel libraryModel) {
        Log.d(TAG, "processRequest downloadStopped=" + downloadStopped);
        if (downloadStopped) {
            if (downloadProgress != null && downloadProgress.getDownloadLibrary().equals(libraryModel)) {
                clearExistingDownload();
                downloadProgress = null;
            } else {
                downloadQueue.remove(libraryModel);
            }
            processDownloadRequest(false, -1, null);
        } else {
            processDownloadRequest(redownload, chapterIndex, libraryModel);
        }
    }

    /**
     * Chooses a case by whether a book is active and how the request relates to it, then saves the
     * pending list in every case. Example: book A is downloading and B is requested with
     * chapterIndex 3; B becomes current, starting at its first pending chapter from 3, and A goes
     * to the end of the queue. The same request with chapterIndex -1 only queues B.
     */
    private void processDownloadRequest(boolean redownload, int chapterIndex, LibraryModel libraryModel) {
        Log.d(TAG, "processDownloadRequest redownload=" + redownload + ", chapterIndex=" + chapterIndex + ", libraryModel=" + libraryModel);

        if (downloadProgress != null) {
            LibraryModel downloadingLibrary = downloadProgress.getDownloadLibrary();

            if (downloadingLibrary.equals(libraryModel)) { // if redownloading same library
                // A negative index means keep the current chapter, so a plain repeat request for
                // the active book starts nothing.
                if (chapterIndex < 0) {
                    chapterIndex = downloadProgress.getDownloadChapter().getChapterIndex();
                }
                ChapterModel chapterToDownload = libraryModel.chapters.get(chapterIndex);
                // A restart is needed only when the requested chapter differs. startNextDownload
                // cancels the running task, then starts the first chapter from chapterIndex that
                // is neither downloaded nor out of tries.
                if (!downloadProgress.getDownloadChapter().getChapterModel().equals(chapterToDownload)) {
                    startNextDownload(chapterIndex, redownload);
                } else {
                    Log.d(TAG, "processDownloadRequest download in progress chapterIndex=" + chapterIndex + ", chapterToDownload=" + chapterToDownload);
                }

            } else if (chapterIndex >= 0) { // redownload a chapter by interrupting current download

                // The requested book replaces the current one and starts at the given chapter;
                // the current one then waits in the queue.
                downloadProgress = new DownloadProgress(deviceId, libraryModel);
                // The replaced book goes back to the tail of the queue; no status is written for
                // it here, only for the new current book on the next line.
                addLibraryInQueue(downloadingLibrary);
                updateBookDownloadStatus(true);
                startNextDownload(chapterIndex, redownload);

            } else { // download after current downloaded

                addLibraryInQueue(libraryModel);

                Log.d(TAG, "processDownloadRequest added in download queue " + chapterIndex + ", " + libraryModel);
            }

        } else {
            // With no book given, the head of the queue is taken, as after a stop or an add-list
            // request.
            if (libraryModel == null && downloadQueue.size() > 0) {
                libraryModel = downloadQueue.poll();
            }

            if (libraryModel != null) {
                Log.d(TAG, "processDownloadRequest starting new download chapterIndex=" + chapterIndex + ", redownload=" + redownload);
                // An index outside the chapter list, including -1, starts the search at chapter 0.
                if (chapterIndex < 0 || chapterIndex >= libraryModel.chapters.size()) {
                    chapterIndex = 0;
                }

                // The book is marked as downloading through UserBookStatusData before its first
                // chapter thread starts.
                downloadProgress = new DownloadProgress(deviceId, libraryModel);
                updateBookDownloadStatus(true);
                startNextDownload(chapterIndex, redownload);

            } else {
                // With nothing active and nothing to start, any leftover task is cancelled, the
                // queue emptied and the service stopped. The save below then finds an empty list
                // and deletes the cache file.
                clearExistingDownload();
                downloadQueue.clear();
                downloadProgress = null;
                stopSelf();
                Log.d(TAG, "processDownloadRequest NOTHING TO DOWNLOAD.");
            }
        }

        savePendingDownloads();
    }

    /**
     * Cancels the running task cooperatively. The flag stops its read loop and its retry loop, and
     * removing the listener keeps a late result from driving the queue. The thread is not joined,
     * so a read already under way still returns.
     */
    private void clearExistingDownload() {
        if (downloadTask != null) {
            downloadTask.setCancelled(true);
            downloadTask.setListener(null);
            downloadTask = null;
            Log.v(TAG, "clearExistingDownload");
        }
    }

    /**
     * Precondition: downloadProgress is set. Picks the chapter and replaces any running task with
     * a fresh DownloadTask, which starts with a new delay and listener; tries are kept in
     * DownloadChapter. Then starts the thread.
     */
    private void startNextDownload(int chapterIndex, boolean redownload) {
        Log.v(TAG, "startNextDownload chapterIndex=" + chapterIndex);

        // Nothing is started for a book with no chapter left to try (none at all, or every one
        // done or out of retries).
        if (downloadProgress.nextDownloadChapter(chapterIndex) < 0) {
            return;
        }

        // The old task is cancelled before the current chapter changes. downloadFile reads
        // downloadProgress.getDownloadChapter() at the start of each attempt, so a live old thread
        // could otherwise start an attempt on the newly chosen chapter.
        clearExistingDownload();

        downloadProgress.setNextChapterToDownload(chapterIndex, redownload);
        downloadTask = new DownloadTask(user, contentResolver, downloadProgress);
        downloadTask.setListener(new DownloadTask.DownloadListener() {
            @Override
            public void onDownload(boolean success, DownloadChapter downloadChapter) {
                // Runs on the download thread after a chapter completes or fails for good, under
                // the lock the start commands take. A task that a start command replaced or
                // stopped meanwhile is ignored. When offline, no next chapter is scheduled; the
                // connectivity receiver later calls resumeDownloadIfAny, which goes on from here.
                synchronized (ABDownloadService.this) {
                    if (downloadProgress == null || downloadProgress.getDownloadChapter() != downloadChapter
                            || !isOnline(getApplicationContext())) {
                        return;
                    }

                    // The search restarts from the index this task was started with. Example: a
                    // 5-chapter book started at 2; once chapter 2 is done the search goes 2, 3 and
                    // picks 3. The task for 3 then leads to 4, and after 4 the search wraps to 0.
                    int nextChapterToDownload = downloadProgress.nextDownloadChapter(chapterIndex);

                    if (nextChapterToDownload >= 0) {
                        startNextDownload(nextChapterToDownload, false);
                    } else {
                        // A book with a chapter that failed for good keeps its downloading status.
                        if (downloadProgress.isBookDownloaded()) {
                            updateBookDownloadStatus(false);
                        }

                        // The next queued book starts from this task's preferred index, wrapped by
                        // its own chapter count. Example: index 7 in a 3-chapter book searches 1,
                        // 2, 0.
                        if (downloadQueue.size() > 0) {
                            LibraryModel library = downloadQueue.poll();
                            downloadProgress = new DownloadProgress(deviceId, library);
                            updateBookDownloadStatus(true);

                            startNextDownload(chapterIndex, false);
                        } else {
                            downloadProgress = null;
                            Log.i(TAG, "startNextDownload FINISHED DOWNLOADING.");
                            // Stops the service from this thread; the save below then finds an
                            // empty list and deletes the cache file.
                            stopSelf();
                        }
                    }

                    savePendingDownloads();
                }
            }
        });
        downloadTask.start();
    }

    /**
     * Writes the current book's status through UserBookStatusData. The first flag is "y" only when
     * downloading is false, the second only when it is true, and the third is always "n". The
     * result callback is empty, so the outcome of the write is not checked.
     */
    private void updateBookDownloadStatus(boolean downloading) {
        final LibraryModel library = downloadProgress.getDownloadLibrary();

        if (library != null) {
            UserBookStatusData userBookStatusData = new UserBookStatusData(new UserBookStatusData.UserBookStatusInsertUpdateListener() {
                @Override
                public void onUserBookStatusChange(long result) {
                }
            });
            userBookStatusData.insertOrUpdateBookStatus(user.id, library.id, library.book_id,
                    (!downloading) ? "y" : "n", (downloading) ? "y" : "n", "n");
        }
    }

    /**
     * Stops listening, cancels the task and forgets the current book. The pending list is not
     * saved here, so the cache file keeps what the last request or chapter result wrote, and that
     * is what onCreate restores.
     */
    @Override
    public synchronized void onDestroy() {
        unregisterReceiver(connectivityChangeReceiver);

        clearExistingDownload();
        downloadProgress = null;
        super.onDestroy();
        Log.d(TAG, "onDestroy downloadProgress=" + downloadProgress + ", downloadTask=" + downloadTask);
    }

    /**
     * Writes the current book first, then the queued books not already listed and not null, as one
     * serialized ArrayList; an empty list deletes the file instead. Example: current A with queue
     * [B, A, C] gives [A, B, C]. A write error is only printed.
     */
    private void savePendingDownloads() {
        ArrayList<LibraryModel> arrayList = new ArrayList<>();

        if (downloadProgress != null) {
            arrayList.add(downloadProgress.getDownloadLibrary());
        }

        for (LibraryModel libraryModel : downloadQueue) {
            if (!arrayList.contains(libraryModel) && libraryModel != null) {
                arrayList.add(libraryModel);
            }
        }

        if (arrayList.size() > 0) {
            ObjectOutputStream os;
            try {
                File file = new File(getCacheDir(), cacheFileName);
                FileOutputStream fos = new FileOutputStream(file);
                os = new ObjectOutputStream(fos);
                os.writeObject(arrayList);
                os.close();
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            deletePendingDownloads();
        }
        Log.d(TAG, "savePendingDownloads arrayList=" + arrayList.size() + ", downloadQueue=" + downloadQueue.size() + ", " + downloadProgress);
    }

    /**
     * Returns null when the file is absent, or when opening or deserializing it throws; the cast
     * to the list type is unchecked.
     */
    private ArrayList<LibraryModel> retrievePendingDownloads() {
        ArrayList<LibraryModel> arrayList = null;

        try {
            File file = new File(getCacheDir(), cacheFileName);

            if (file.exists()) {
                try (FileInputStream fis = new FileInputStream(file); ObjectInputStream is = new ObjectInputStream(fis)) {
                    arrayList = (ArrayList<LibraryModel>) is.readObject();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "retrievePendingDownloads arrayList=" + (arrayList != null ? arrayList.size() : 0));

        return arrayList;
    }

    /**
     * Used when nothing is pending, so the next onCreate starts with an empty queue.
     */
    private void deletePendingDownloads() {
        File file = new File(getCacheDir(), cacheFileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Reads the active network's NetworkInfo; a null context or no active network counts as
     * offline.
     */
    public boolean isOnline(Context context) {
        boolean isOnline = false;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                isOnline = true;
            }
        }
        return isOnline;
    }

    private final BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
        // Makes the receiver only record the first broadcast after registration; later broadcasts
        // that find a connection resume the download.
        private boolean stickyReceive = true;

        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (isOnline(context)) {
                Log.d(TAG, "onReceive isOnline=true, stickyReceive=" + stickyReceive);
                if (!stickyReceive) {
                    resumeDownloadIfAny();
                }
            } else {
                Log.d(TAG, "onReceive isOnline=false, stickyReceive=" + stickyReceive);
            }

            if (stickyReceive) {
                stickyReceive = false;
            }
        }
    };

    private synchronized void resumeDownloadIfAny() {
        Log.d(TAG, "resumeDownloadIfAny " + downloadProgress);
        if (downloadProgress != null) {
            // Goes on as the task's listener does after a chapter: restarts the chapter that was
            // current, without forcing. If that chapter already finished or failed for good, the
            // next pending one starts, or with none left the next book. Nothing happens if no
            // chapter was ever chosen.
            int chapterIndex = -1;
            if (downloadProgress.getDownloadChapter() != null) {
                chapterIndex = downloadProgress.getDownloadChapter().getChapterIndex();
            }

            LibraryModel libraryModel = downloadProgress.getDownloadLibrary();

            Log.d(TAG, "resumeDownloadIfAny chapterIndex=" + chapterIndex + ", " + libraryModel);

            // Replays the current chapter's result through the last task's listener on this
            // thread. The listener's online check, next-chapter search and queue handling
            // therefore run as after a finished chapter. The listener takes the service lock
            // again, which a Java monitor allows for the thread that already holds it.
            if (libraryModel != null && chapterIndex >= 0) {
                DownloadChapter downloadChapter = downloadProgress.getDownloadChapter();
                downloadTask.notifyListener(downloadChapter.isDownloaded(), downloadChapter);
            }
        }
    }

    /**
     * Snapshot posted on the EventBus for one progress step. The ids and chapter names are copied
     * from the current book and chapter when it is built, and setProgress fills in the index, the
     * percent and the flags; until then, chapterIndex and progress are 0.
     */
    public static class DownloadResult {
        private String libraryId;
        private String libraryBookId;
        private int chapterIndex;
        private String chapterId;
        private String chapter;
        private boolean downloaded;
        private boolean downloading;
        private int progress;

        public DownloadResult(DownloadProgress downloadProgress) {
            this.libraryId = downloadProgress.getDownloadLibrary().id;
            this.libraryBookId = downloadProgress.getDownloadLibrary().book_id;
            DownloadChapter downloadChapter = downloadProgress.getDownloadChapter();
            this.chapterId = downloadChapter.getChapterModel().chapterId;
            this.chapter = downloadChapter.getChapterModel().chapter;
            this.downloaded = downloadChapter.isDownloaded();
        }

        public DownloadResult setProgress(int chapterIndex, int progress, boolean downloaded) {
            this.chapterIndex = chapterIndex;
            this.progress = progress;
            this.downloaded = downloaded;
            // Downloading is true only for 0 to 99; 100 (done) and -1 (failed for good) both give
            // false.
            this.downloading = progress >= 0 && progress < 100;
            return this;
        }

        public String getLibraryId() {
            return libraryId;
        }

        public String getLibraryBookId() {
            return libraryBookId;
        }

        public int getChapterIndex() {
            return chapterIndex;
        }

        public String getChapterId() {
            return chapterId;
        }

        public String getChapter() {
            return chapter;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        public boolean isDownloading() {
            return downloading;
        }

        public int getProgress() {
            return progress;
        }

        @Override
        public String toString() {
            return "DownloadResult{" +
                    "libraryId='" + libraryId + '\'' +
                    ", libraryBookId='" + libraryBookId + '\'' +
                    ", chapterIndex=" + chapterIndex +
                    ", chapterId='" + chapterId + '\'' +
                    ", chapter='" + chapter + '\'' +
                    ", downloaded=" + downloaded +
                    ", downloading=" + downloading +
                    ", progress=" + progress +
                    '}';
        }
    }

    /**
     * Per-book state for the current download: one DownloadChapter per chapter in list order, plus
     * the one being fetched now. A new instance is made each time a book becomes current, so its
     * tries and downloaded flags start over.
     */
    public static class DownloadProgress {
        public LibraryModel downloadLibrary;
        /**
         * Null until setNextChapterToDownload runs; the listener and resumeDownloadIfAny use this
         * object, and the listener compares against it by identity.
         */
        public DownloadChapter downloadChapter;
        private List<DownloadChapter> downloadChapters;
        private String deviceId;

        public DownloadProgress(String deviceId, LibraryModel downloadLibrary) {
            this.deviceId = deviceId;
            this.downloadLibrary = downloadLibrary;
            this.downloadChapters = new ArrayList<>();

            // A book with a null or empty chapter list gets no entries, so nextDownloadChapter
            // returns -1 and startNextDownload starts nothing.
            if (downloadLibrary.chapters != null && downloadLibrary.chapters.size() > 0) {
                for (int i = 0; i < downloadLibrary.chapters.size(); i++) {
                    downloadChapters.add(new DownloadChapter(i, downloadLibrary.chapters.get(i)));
                }
            }
        }

        public LibraryModel getDownloadLibrary() {
            return downloadLibrary;
        }

        public DownloadChapter getDownloadChapter() {
            return downloadChapter;
        }

        private String getDeviceId() {
            return deviceId;
        }

        /**
         * Returns the first chapter, going round from preferredIndex, that is not downloaded and
         * still has tries, or -1 if none. Example: 5 chapters and preferredIndex 3 give the order
         * 3, 4, 0, 1, 2. An index past the end wraps by modulo, and with no chapters the loop does
         * not run.
         */
        private int nextDownloadChapter(int preferredIndex) {
            int nextChapterIndex = -1, size = downloadChapters.size();
            // order: (p, p+1, ..., n-1), (0,1,2,3,..., p-1);
            for (int i = preferredIndex; i < size + preferredIndex; i++) {
                int index = i % size;
                DownloadChapter downloadChapter = downloadChapters.get(index);
                if (!downloadChapter.isDownloaded() && downloadChapter.canRetryDownload()) {
                    nextChapterIndex = index;
                    break;
                }
            }

            return nextChapterIndex;
        }

        /**
         * True only when every chapter has finished; a chapter out of tries keeps it false, and an
         * empty book gives true.
         */
        private boolean isBookDownloaded() {
            for (DownloadChapter downloadChapter : downloadChapters) {
                if (!downloadChapter.isDownloaded()) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Precondition: nextDownloadChapter(preferredIndex) is not -1, since get(-1) would throw;
         * startNextDownload checks this first. The redownload flag goes on the chapter actually
         * chosen, which may lie after preferredIndex.
         */
        private void setNextChapterToDownload(int preferredIndex, boolean redownload) {
            downloadChapter = downloadChapters.get(nextDownloadChapter(preferredIndex));
            downloadChapter.setRedownload(redownload);

            Log.d(TAG, "setNextChapterToDownload preferredIndex=" + preferredIndex + ", redownload=" + redownload);
        }

        @Override
        public String toString() {
            return "DownloadProgress{" +
                    "downloadLibrary=" + downloadLibrary +
                    ", chapterModel=" + downloadChapter +
                    '}';
        }
    }

    /**
     * One chapter's state within a DownloadProgress: its index, whether it is done, whether to
     * fetch even a full-size file, and how many retries it has used.
     */
    public static class DownloadChapter {
        private ChapterModel chapterModel;
        private int chapterIndex;
        private boolean downloaded;
        private boolean redownload;
        private int retryCount;

        public DownloadChapter(int chapterIndex, ChapterModel chapterModel) {
            this.chapterIndex = chapterIndex;
            this.chapterModel = chapterModel;
            // Creating the entry flags the shared ChapterModel as downloading; setDownloaded
            // clears that flag again.
            this.chapterModel.isDownloading = true;

            downloaded = false;
            redownload = false;
            retryCount = 0;
        }

        public ChapterModel getChapterModel() {
            return chapterModel;
        }

        private void incrementRetryCount() {
            retryCount++;
        }

        /**
         * The count goes 0, 1, 2, so two retries follow the first attempt before a chapter is
         * reported failed. nextDownloadChapter never picks a chapter whose count has reached 2.
         */
        private boolean canRetryDownload() {
            return retryCount < 2;
        }

        public boolean isRedownload() {
            return redownload;
        }

        public void setRedownload(boolean redownload) {
            this.redownload = redownload;
        }

        public boolean isDownloaded() {
            return downloaded;
        }

        /**
         * Keeps ChapterModel.isDownloading the inverse of downloaded; downloadFile sets downloaded
         * to false at the start of each attempt.
         */
        public void setDownloaded(boolean downloaded) {
            this.downloaded = downloaded;
            this.chapterModel.isDownloading = !downloaded;
        }

        public int getChapterIndex() {
            return chapterIndex;
        }

        public int getRetryCount() {
            return retryCount;
        }

        @Override
        public String toString() {
            return "DownloadChapter{" +
                    "chapterModel=" + chapterModel +
                    ", chapterIndex=" + chapterIndex +
                    ", downloaded=" + downloaded +
                    ", redownload=" + redownload +
                    ", retryCount=" + retryCount +
                    '}';
        }

        /**
         * A chapter counts as complete only when a positive byte count equals the chapter's size
         * exactly; 0 bytes, a short body or a longer one all fail.
         */
        private boolean isChapterDownloadedFully(long downloadedBytes) {
            long chapterSize = chapterModel.getSize();
            return downloadedBytes > 0 && downloadedBytes == chapterSize;
        }
    }

    /**
     * Thread that fetches the current chapter of its DownloadProgress, retries with a growing
     * pause, and reports back through the listener. Each task serves one chapter; the service
     * makes a new one for the next chapter.
     */
    private static class DownloadTask extends Thread {
        private User user;
        private ContentResolver contentResolver;
        private DownloadProgress downloadProgress;
        private DownloadListener listener;
        /**
         * Volatile because the service sets it from another thread; it is checked before each
         * attempt, between reads, and before any result is reported.
         */
        private volatile boolean cancelled;
        /**
         * Pause in ms before a retry, doubled after each one: 1500, then 3000, for the two retries
         * a chapter allows.
         */
        private int delay = 1500;

        public DownloadTask(User user, ContentResolver contentResolver, DownloadProgress downloadProgress) {
            this.user = user;
            this.contentResolver = contentResolver;
            this.downloadProgress = downloadProgress;
            cancelled = false;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        public void setListener(DownloadListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // downloadFile returns true only when the attempt should be repeated; a success, a
            // final failure or a cancel ends the thread.
            while (!cancelled && downloadFile()) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The log below prints the doubled value, which is the pause before the next
                // retry, not the one just taken.
                delay = delay * 2;

                Log.d(TAG, "doInBackground RETRYING... after " + delay + " ms");
            }
        }

        /**
         * Runs one attempt. It skips the network when a file of the chapter's full size already
         * exists and no redownload is asked; otherwise it streams the body to the output BookUtil
         * opens and then judges the byte count. Returns whether to try again; success and final
         * failure are reported to the listener from here.
         */
        private boolean downloadFile() {
            InputStream input = null;
            OutputStream output = null;
            boolean retry = false;
            LibraryModel libraryModel = downloadProgress.getDownloadLibrary();
            final DownloadChapter downloadChapter = downloadProgress.getDownloadChapter();
            // Each attempt starts with the chapter marked not done, which also marks its
            // ChapterModel as downloading.
            downloadChapter.setDownloaded(false);
            ChapterModel chapterModel = downloadChapter.getChapterModel();
            String downloadUrl = getDownloadUrl(libraryModel, chapterModel);
            String ean = libraryModel.book.ean;
            String audioFileName = chapterModel.chapter;

            Log.d(TAG, "downloadFile cancelled=" + cancelled + ", retryCount=" + downloadChapter.retryCount +
                    ", ean=" + ean + ", audioFileName=" + audioFileName
                    + ", chapterModel=" + downloadChapter + ", libraryModel=" + libraryModel);
            long total = 0;
            try {
                File mp3AudioFile = BookUtil.getMP3DownloadFile(ean, audioFileName);
                File zipAudioFile = BookUtil.getZipDownloadFile(ean, audioFileName);
                long downloadedFileLength = 0L;

                // The mp3 file is checked first; the zip file counts only when no mp3 file exists.
                if (mp3AudioFile.exists()) {
                    downloadedFileLength = mp3AudioFile.length();
                } else if (zipAudioFile.exists()) {
                    downloadedFileLength = zipAudioFile.length();
                }

                Log.i(TAG, "downloadFile isRedownload=" + downloadChapter.isRedownload()
                        + ", size=" + chapterModel.getSize() + ", existingFileLen=" + downloadedFileLength);

                // Example: size 1000 with an existing 1000-byte file and no redownload goes to the
                // else branch, which records the chapter without a request. A 600-byte file, or a
                // redownload request, fetches the whole body again.
                if (downloadChapter.isRedownload() || downloadedFileLength != chapterModel.getSize()) {
                    URL url = new URL(downloadUrl);
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    String type = connection.getContentType();

                    input = new BufferedInputStream(connection.getInputStream());

                    File destDir = BookUtil.getDownloadFile(ean);
                    if (!destDir.exists()) {
                        destDir.mkdir();
                    }
                    // The response's content type is passed to BookUtil, together with the book
                    // and chapter names, to open the output.
                    output = BookUtil.getDownloadStream(ean, audioFileName, type);

                    byte data[] = new byte[4096];
                    int count;
                    long lastUpdateTime = 0L;
                    int progress, lastProgress = -1;

                    while (!cancelled && (count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                        // Percent of the expected size; for example, 2048 of 8192 bytes gives 25.
                        // A body longer than expected can push it past 100.
                        progress = (int) (total * 100 / chapterModel.getSize());
                        // An event goes out at most once a second, and only when the percent has
                        // changed.
                        if (progress != lastProgress && System.currentTimeMillis() - lastUpdateTime >= 1000) {
                            lastProgress = progress;
                            lastUpdateTime = System.currentTimeMillis();
                            notifyDownloadProgress(downloadChapter, progress);
                        }

                        if (progress % 50 == 0){
                            System.gc();
                        }
                    }

                    // A cancelled attempt reports nothing and returns false, so the replaced task
                    // just ends.
                    if (!cancelled) {
                        Log.i(TAG, "downloadFile total=" + total + ", canRetryDownload=" + downloadChapter.canRetryDownload());

                        // A short or long body uses up one try; with no tries left, the chapter
                        // fails for good.
                        if (!downloadChapter.isChapterDownloadedFully(total)) {
                            if (downloadChapter.canRetryDownload()) {
                                downloadChapter.incrementRetryCount();
                                retry = true;
                                Log.w(TAG, "downloadFile DOWNLOAD FAILED RETRYING...");
                            } else {
                                reportFailed(downloadChapter, ean, audioFileName);
                                Log.e(TAG, "downloadFile DOWNLOAD FAILED AFTER retryCount=" + downloadChapter.getRetryCount());
                            }
                        }
                    }
                } else {
                    setDownloadCompletedInDBAndNotify(ean, downloadChapter, libraryModel);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An attempt that throws (a server error, a dropped connection) fails as a body of
                // another size does: tried again while tries are left, then reported failed.
                retry = !cancelled && downloadChapter.canRetryDownload();
                if (retry) {
                    downloadChapter.incrementRetryCount();
                } else if (!cancelled) {
                    reportFailed(downloadChapter, ean, audioFileName);
                }
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.flush();
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Runs after the streams are closed, so the file is complete when the chapter is
            // recorded. total stays 0 on the skip path, so a chapter recorded there is not
            // recorded twice.
            if (!cancelled && downloadChapter.isChapterDownloadedFully(total)) {
                Log.i(TAG, "downloadFile DOWNLOAD SUCCESS");
                setDownloadCompletedInDBAndNotify(ean, downloadChapter, libraryModel);
            }

            return retry;
        }

        /**
         * The query holds HTTPRequest's download params for the book and chapter, plus the device
         * id and the user's auth token, which is empty when the user has none.
         */
        private String getDownloadUrl(LibraryModel libraryModel, ChapterModel chapterModel) {
            List<NameValue> nameValuePairs = HTTPRequest.getDownloadQueryParams(libraryModel.id, libraryModel.book_id,
                                        chapterModel.chapter);
            nameValuePairs.add(new NameValue("device_id", downloadProgress.getDeviceId()));
            nameValuePairs.add(new NameValue("auth_token", (user.authToken != null) ? user.authToken : ""));

            return "https://downloads.example:8443/index.php?" + URLConnector.toGetURLString(nameValuePairs);
        }

        /**
         * Posts a DownloadResult for the current book to the default EventBus; progress is a
         * percent, 100 on success or -1 on final failure.
         */
        private void notifyDownloadProgress(DownloadChapter downloadChapter, int progress) {
            if (downloadProgress != null) {
                DownloadResult downloadResult = new DownloadResult(downloadProgress)
                        .setProgress(downloadChapter.getChapterIndex(), progress, downloadChapter.isDownloaded());
                EventBus.getDefault().post(downloadResult);
                Log.d(TAG, "notifyDownloadProgress " + downloadResult);
            } else {
                Log.d(TAG, "notifyDownloadProgress progress=" + progress + ", isDownloaded=" + downloadChapter.isDownloaded());
            }
        }

        /**
         * A chapter out of tries: the body read is not kept as the chapter, -1 tells subscribers it
         * failed for good, and the listener goes on with the next chapter or book.
         */
        private void reportFailed(DownloadChapter downloadChapter, String ean, String audioFileName) {
            BookUtil.getMP3DownloadFile(ean, audioFileName).delete();
            BookUtil.getZipDownloadFile(ean, audioFileName).delete();
            notifyDownloadProgress(downloadChapter, -1);
            notifyListener(false, downloadChapter);
        }

        /**
         * Calls the listener on the calling thread; once clearExistingDownload has removed it,
         * nothing is called.
         */
        private void notifyListener(boolean success, DownloadChapter downloadChapter) {
            Log.d(TAG, "notifyListener success=" + success + ", chapterModel=" + downloadChapter);
            if (listener != null) {
                listener.onDownload(success, downloadChapter);
            }
        }

        /**
         * Records and announces a finished chapter only if its mp3 or zip file exists. The chapter
         * is saved with "y" through ManageUserBookData and marked done, a 100 event is posted, and
         * then the listener moves on.
         */
        private void setDownloadCompletedInDBAndNotify(String ean, DownloadChapter downloadChapter, LibraryModel libraryModel) {
            ChapterModel chapterModel = downloadChapter.getChapterModel();
            Log.d(TAG, "setDownloadCompletedInDBAndNotify chapterModel=" + chapterModel + ", libraryModel=" + libraryModel);

            File downloadedMp3File = BookUtil.getMP3DownloadFile(ean, chapterModel.chapter);
            File downloadedZipFile = BookUtil.getZipDownloadFile(ean, chapterModel.chapter);

            if (downloadedMp3File.exists() || downloadedZipFile.exists()) {
                long chapterInsertResult = new ManageUserBookData((ManageUserBookData.ChapterInsertedOrUpdateListener) null)
                        .insertOrUpdateSavedChapter(contentResolver, user.id,
                        libraryModel.id, libraryModel.book_id, chapterModel.chapter, "y");
                Log.d(TAG, "setDownloadCompletedInDBAndNotify chapterInsertResult=" + chapterInsertResult);

                downloadChapter.setDownloaded(true);
                notifyDownloadProgress(downloadChapter, 100);
                notifyListener(true, downloadChapter);
            }
        }

        /**
         * Implemented by the service in startNextDownload; called with a chapter result on the
         * task thread, or from resumeDownloadIfAny on the receiver's thread.
         */
        private interface DownloadListener {
            void onDownload(boolean success, DownloadChapter downloadChapter);
        }
    }
}
