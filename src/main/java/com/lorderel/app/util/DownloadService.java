package com.lorderel.app.util;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This is a book download services.
 *
 */
public class DownloadService extends IntentService {

    /**
     * This result code is sent with every progress bundle.
     */
    public static final int UPDATE_PROGRESS = 8344;

    private ResultReceiver resultReceiver;

    public DownloadService() {
        super("DownloadService");
    }

    /**
     * An intent carrying only a receiver and no "url" registers that receiver and starts no
     * download.
     */
    public static Intent getRRIntent(Context context, ResultReceiver rr) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("resultReceiver", rr);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver rr = intent.getParcelableExtra("resultReceiver");
        String urlToDownload = intent.getStringExtra("url");
        Log.d("DownloadService" ,"onHandleIntent rr=" + rr + ", urlToDownload=" + urlToDownload);
        if(rr != null && TextUtils.isEmpty(urlToDownload)){
            resultReceiver = rr;
        } else {
            int retryCount = intent.getIntExtra("retryCount", 0);
            boolean forceRedownload = intent.getBooleanExtra("forceRedownload", false);

            String ean = intent.getStringExtra("ean");
            String audioFileName = intent.getStringExtra("audioFileName");
            String id = intent.getStringExtra("id");
            String bookId = intent.getStringExtra("bookId");
            int chapterIndex = intent.getIntExtra("chapterIndex", -1);
            long size = intent.getLongExtra("size", 0L);
            // Each download intent replaces the stored receiver with its own "receiver" extra.
            resultReceiver = intent.getParcelableExtra("receiver");
            Log.d("DownloadService" ,"onHandleIntent resultReceiver=" + resultReceiver + ", retryCount=" + retryCount + ", ean=" + ean + ", audioFileName=" + audioFileName + ", id=" + id + ", bookId=" + bookId + ", chapterIndex=" + chapterIndex + ", size=" + size);


            int finalProgress = 100;
            try {
                File mp3ToBeDwnld = BookUtil.getMP3DownloadFile(ean, audioFileName);
                File zipToBeDwnld = BookUtil.getZipDownloadFile(ean, audioFileName);
                // The download is skipped when either the .mp3 or the .zip already exists at the
                // expected size, unless a re-download is forced or this is a retry.
                if (!forceRedownload && retryCount < 1 && size > 0 && (mp3ToBeDwnld.length() == size || zipToBeDwnld.length() == size)) {
                    // Already downloaded: report completion and stop
                    Bundle resultData = new Bundle();
                    resultData.putInt("progress", 100);
                    resultData.putString("id", id);
                    resultData.putString("bookId", bookId);
                    resultData.putInt("chapterIndex", chapterIndex);
                    resultData.putString("ean", ean);
                    resultReceiver.send(UPDATE_PROGRESS, resultData);
                    return;
                }
                URL url = new URL(urlToDownload);

                URLConnection connection = url.openConnection();
                connection.connect();
                String contentType = connection.getContentType();

                if ("application/zip".equalsIgnoreCase(contentType)) {
                }

                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(connection.getInputStream());
                // mkdir creates only the ean folder, so BASE_PATH itself must already exist.
                File downloadFolder = BookUtil.getDownloadFile(ean);
                if(!downloadFolder.exists()){
                    downloadFolder.mkdir();
                }
                OutputStream output =  BookUtil.getDownloadStream(ean, audioFileName, contentType);

                byte data[] = new byte[1024];

                long total = 0L;
                int count;
                int lastProgress = -1;
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // The percentage comes from bytes read over content length. For example,
                    // 512000 of 1024000 bytes gives 50. A bundle is sent only when the percentage
                    // changes, so a reply without a length sends none.
                    int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : lastProgress;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        Bundle resultData = new Bundle();
                        resultData.putInt("progress", progress);
                        resultData.putString("id", id);
                        resultData.putString("bookId", bookId);
                        resultData.putInt("chapterIndex", chapterIndex);
                        resultReceiver.send(UPDATE_PROGRESS, resultData);
                        // This fires at 0, 33, 66 and 99 percent.
                        if(0 == progress % 33){
                            System.gc();
                        }
                    }
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();

                // There is one retry when the byte count differs from the expected size. The
                // incremented retryCount makes the nested call skip the existence check and stops
                // a second retry; the nested call sends the final bundle.
                if(retryCount < 1 && size > 0 && size != total){
                    intent.putExtra("retryCount", retryCount + 1);
                    onHandleIntent(intent);
                    return;
                } else if (size > 0 && size != total) {
                    finalProgress = -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                finalProgress = -1;
            }

            // This final bundle is sent after every attempt: 100 on success, -1 when the attempt
            // threw or its byte count still differs from the expected size.
            Bundle resultData = new Bundle();
            resultData.putInt("progress", finalProgress);
            resultData.putString("id", id);
            resultData.putString("bookId", bookId);
            resultData.putInt("chapterIndex", chapterIndex);
            resultReceiver.send(UPDATE_PROGRESS, resultData);
        }
    }

}
