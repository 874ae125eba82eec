/*
 * Runs HTTPS requests on a background AsyncTask and hands the text response to a URLListener on
 * the main thread, with static helpers for query strings, connectivity type and TLS setup. A
 * URLConnector holds the loader, timeout and retry settings, and executeAsync builds a URLTask
 * that reads these outer fields. The task shows the loader, sends a GET, POST or multipart body,
 * reads the reply line by line and publishes progress. On failure it starts a clone of itself
 * until the attempt count reaches the retry limit. Listeners get the result only on success or
 * after the last failed attempt.
 */
package com.lorderel.app.server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.lorderel.app.BaseActivity;
import com.lorderel.app.BaseFragment;
import com.lorderel.app.widget.Utils;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * A utility class to retrieve content from internet.
 */
@SuppressLint("DefaultLocale")
public class URLConnector {

    private final String TAG = URLConnector.class.getSimpleName();
    private final int MAX_RETRY = 3;
    /**
     * Milliseconds, used for both the connect and the read timeout of each attempt.
     */
    private final int TIMEOUT = 15000;
    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";
    public static final String METHOD_MULTIPART_POST = "MULTIPART-POST";
    public final static int TYPE_NOT_CONNECTED = 0;
    public final static int TYPE_WIFI = 1;
    public final static int TYPE_MOBILE = 2;
    public final static int TYPE_ETHERNET = 3;


    private URLTask urlTask;
    private Activity activity;
    private Context context;
    private int connTimeout = TIMEOUT;
    /**
     * Every constructor overwrites this with MAX_RETRY or the caller's value, so the default of 1
     * is never used.
     */
    private int maxRetryCount = 1;
    /**
     * Number of the attempt in progress for the current request, compared with maxRetryCount in
     * retry() and onPostExecute.
     */
    private int execCount = 1;

    private View loaderView;
    private Dialog dialog = null;
    private Fragment fragment;

    /**
     * Public interface for response listener
     */
    public interface URLListener {
        public void onResponse(HTTPRequest.RequestCode reqCode, String response);

        public void onCancel(boolean cancelReq);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// MEMBER FUNCTIONS STARTS ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    public URLConnector(Context ctx, Dialog d) {
        context = ctx;
        dialog = d;

        maxRetryCount = MAX_RETRY;
        connTimeout = TIMEOUT;
    }

    public URLConnector(Fragment fragment, Dialog d) {
        this.fragment = fragment;
        // Takes the fragment's context at construction time; if it is null then, displayLoader
        // never touches the loader.
        context = fragment.getContext();
        dialog = d;

        maxRetryCount = MAX_RETRY;
        connTimeout = TIMEOUT;
    }

    public URLConnector(Activity ctx, Dialog d) {
        activity = ctx;
        // Keeps the application context for the null check in displayLoader, while the activity
        // itself is kept only to test whether it has finished.
        context = ctx.getApplicationContext();
        dialog = d;

        maxRetryCount = MAX_RETRY;
        connTimeout = TIMEOUT;
    }

    /**
     * No dialog or fragment is set here, so a loader appears only if setLoader is called later.
     */
    public URLConnector(Context ctx, int maxRetry, int timeoutMillis) {
        context = ctx;

        maxRetryCount = maxRetry;
        connTimeout = timeoutMillis;
    }

    public void setLoader(View loader) {
        loaderView = loader;
    }

    public void setLoader(Dialog d) {
        dialog = d;
    }

    /**
     * Show or hide the loader view or dialog
     *
     * @param runInBg true if the request runs in background, then no loader is touched
     * @param show    true to show the loader, false to hide it
     */
    public void displayLoader(boolean runInBg, boolean show) {
        // Creates a placeholder task when no request has run yet, so the loader can be toggled
        // before executeAsync.
        if (urlTask == null) {
            urlTask = new URLTask(HTTPRequest.RequestCode.REQ_CODE_DOWNLOAD, METHOD_POST, "", runInBg, null, null);
        }
        urlTask.displayLoader(runInBg, show);
    }

    /**
     * Cancel request async task
     */

    public void cancelRequest() {
        // urlTask is replaced on each retry, so this cancels the newest attempt.
        if (urlTask != null) {
            urlTask.cancel();
        }
    }

    /**
     * Retry the url request
     */
    private void retry() {
        // For example, with maxRetryCount 3 a request can run at most three times: execCount goes
        // 1, 2, 3 and then stops.
        if (execCount < maxRetryCount) {
            execCount++;
            // Clones the task because an AsyncTask instance can be executed only once.
            urlTask = urlTask.cloneURLTask();
            Utils.executeParallel(urlTask);
        }
    }

    /**
     * Execute url request using async task
     *
     * @param reqCode
     * @param urlStr
     * @param method      (POST, GET, MULTIPART-POST)
     * @param runInBg
     * @param listener
     * @param nameValues  request parameters
     */
    public void executeAsync(HTTPRequest.RequestCode reqCode, final String urlStr, final String method,
                             final boolean runInBg, final List<NameValue> nameValues, final URLListener listener) {
        // Resets the attempt counter so retries from an earlier request do not eat into this one's
        // limit.
        execCount = 1;
        urlTask = new URLTask(reqCode, urlStr, method, runInBg, nameValues, listener);
        Utils.executeParallel(urlTask);
    }

    /**
     * One attempt at one request; a field written in doInBackground (exception, multipartConn) is
     * read on the main thread in onPostExecute or cancel.
     */
    private class URLTask extends AsyncTask<String, String, String> {

        String oriUrl = null;
        String url = null;
        String method = null;
        boolean runInBg = false;
        List<NameValue> nameValues = null;
        URLListener listener = null;
        MultipartUtility multipartConn = null;

        HTTPRequest.RequestCode requestCode = null;
        private boolean canceled = false;
        private boolean exception = false;

        public URLTask(final HTTPRequest.RequestCode reqCode, final String urlStr, final String httpMethod, final boolean isRunInBg,
                       final List<NameValue> namevals, final URLConnector.URLListener urlListener) {
            requestCode = reqCode;
            oriUrl = urlStr;
            // POST and multipart send their parameters in the body, so only GET-style methods get
            // them appended to the URL; oriUrl keeps the bare URL so a clone does not append them
            // twice.
            url = (METHOD_POST.equalsIgnoreCase(httpMethod) || METHOD_MULTIPART_POST.equalsIgnoreCase(httpMethod)) ? urlStr : (urlStr + NameValue.toURLParams(true, namevals));
            method = httpMethod;
            runInBg = isRunInBg;
            nameValues = namevals;
            listener = urlListener;

            canceled = false;
            exception = false;
        }

        public URLTask cloneURLTask() {
            return new URLTask(requestCode, oriUrl, method, runInBg, nameValues, listener);
        }

        public void cancel() {
            // The flag is checked between multipart parts and between response lines, so a
            // transfer already in progress stops at the next check.
            canceled = true;
            if (multipartConn != null) {
                multipartConn.cancel();
            }
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "Request url=" + oriUrl + ", method=" + method + ", runInBg=" + runInBg + ", listener=" + listener);
            displayLoader(runInBg, true);

            if (listener != null) {
            }
        }

        @Override
        protected String doInBackground(String... params) {
            exception = false;
            String response = "";
            try {
                URL requestUrl = new URL(url);
                // A URL that does not open an HTTPS connection fails this cast, and the outer
                // catch turns that into an error response.
                HttpsURLConnection connection = (HttpsURLConnection) requestUrl.openConnection();

                // Must happen before the connection is used, since the socket factory is read when
                // the connection opens.
                applyTLSSocketFactory(connection);

                connection.setConnectTimeout(connTimeout);
                connection.setReadTimeout(connTimeout);

                if (METHOD_POST.equalsIgnoreCase(method)) {
                    connection.setDoOutput(true);

                    OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());

                    // The parameters are written as the body but the writer is only flushed; the
                    // connection finishes the request when the response is read.
                    wr.write(NameValue.toURLParams(false, nameValues));
                    wr.flush();
                } else if (METHOD_MULTIPART_POST.equalsIgnoreCase(method)) {
                    multipartConn = new MultipartUtility(connection);

                    for (NameValue nv : nameValues) {
                        if (canceled) {
                            break;
                        }

                        // A field whose name ends in _pic and whose value has more than five
                        // characters is sent as a file, with the value used as its path.
                        if (nv.name.endsWith("_pic") && nv.value != null && nv.value.length() > 5) {
                            multipartConn.addFilePart(nv.name, new File(nv.value));
                        } else {
                            multipartConn.addFormField(nv.name, nv.value);
                        }
                    }

                    multipartConn.finish();
                }

                // A cancel seen here still returns an empty response with no error, so
                // onPostExecute passes an empty string to onResponse.
                if (canceled) {
                    publishProgress("-1");
                } else {
                    // Returns -1 when the server sends no length, which turns off progress
                    // reporting below.
                    int contentLen = connection.getContentLength();
                    InputStream stream = connection.getInputStream();

                    if (stream == null) {
                        exception = true;
                        response = "Input stream is NULL";
                    } else {
                        BufferedReader br = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder sb = new StringBuilder();
                        String output;
                        int progress = -1;

                        try {
                            while ((output = br.readLine()) != null) {
                                if (canceled) {
                                    publishProgress("-1");
                                    response = "";
                                    return response;
                                } else {
                                    // readLine drops line endings, so each line is rejoined with a
                                    // single newline.
                                    sb.append(output + "\n");

                                    // An unknown length (-1) or a zero length is skipped, so no
                                    // negative value reaches onProgressUpdate as a cancel.
                                    if (contentLen > 0) {
                                        // Progress is characters read, counting the added
                                        // newlines, against the header length, at most 100. For
                                        // example, 500 characters of a 2000-length body gives 25.
                                        int p = Math.min(sb.length() * 100 / contentLen, 100);
                                        // Publishes only when the whole-number percent changes,
                                        // limiting main-thread callbacks to at most 101.
                                        if (progress != p) {
                                            progress = p;
                                            publishProgress(Integer.toString(progress));
                                        }
                                    }
                                }
                            }

                            response = sb.toString();
                        } catch (IOException e) {
                            e.printStackTrace();
                            exception = true;
                            response = e.getMessage();
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, from the URL to the connection, leaves the exception message as the
                // response and marks the attempt for retry.
                exception = true;
                response = e.getMessage();
            }

            return response;
        }

        @Override
        protected void onPostExecute(String response) {
            displayLoader(runInBg, false);

            // For example, with a limit of 3 the first two failures are silent and only the third
            // reaches onResponse with the error message.
            if (listener != null) {
                if (!exception) {
                    listener.onResponse(requestCode, response);
                } else if (exception && execCount >= maxRetryCount) {
                    listener.onResponse(requestCode, response);
                }
            }

            logFullResponse(response);

            // retry() runs after the listener call, and when the limit is reached it does nothing.
            if (exception) {
                retry();
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (listener != null && values != null && values.length > 0) {
                int progress = parseInt(values[0]);
                // Only the "-1" published on cancel falls outside 0 to 100; real progress values
                // never trigger onCancel.
                if (progress < 0 || progress > 100) {
                    listener.onCancel(true);
                }
            }
        }

        /**
         * Returns 0 for text that is not a number, which counts as normal progress rather than a
         * cancel.
         */
        private int parseInt(String text) {
            int value = 0;
            try {
                value = Integer.parseInt(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return value;
        }

        public void logFullResponse(String response) {
            if (response != null && response.length() > 4 * 1000) {
                // Splits into 4000-character pieces, for example 9500 characters gives ceil(2.375)
                // = 3 logs covering 0-4000, 4000-8000 and 8000-9500.
                int chunkCount = (int) Math.ceil(response.length() / (4 * 1000.0));

                for (int i = 1; i <= chunkCount; i++) {
                    if (i != chunkCount) {
                        Log.i(TAG, "Response= " + response.substring((i - 1) * (4 * 1000), i * (4 * 1000)));
                    } else {
                        Log.i(TAG, "Response= " + response.substring((i - 1) * (4 * 1000), response.length()));
                    }
                }
            } else {
                // Also handles a null response, which is logged as the text "null".
                Log.i(TAG, "Response= " + response);
            }
        }

        public void displayLoader(boolean runInBg, boolean show) {

            // Background requests never show or hide any loader.
            if (runInBg) {

                return;
            }

            // Skips the loader when there is no context or when a BaseFragment or BaseActivity
            // reports it has finished; other fragment or activity types are always treated as
            // live.
            if (!runInBg && context != null && (fragment == null || !(fragment instanceof BaseFragment) || !((BaseFragment) fragment).isFinished()) && (activity == null || !(activity instanceof BaseActivity) || !((BaseActivity) activity).isFinished())) {

                // A loader view takes priority over a dialog when both are set.
                if (loaderView != null) {
                    loaderView.setVisibility(show ? View.VISIBLE : View.GONE);
                } else if (dialog != null) {
                    // Shows the dialog only if it is not already showing, so repeated calls do not
                    // show it twice.
                    if (show && !dialog.isShowing()) {

                        dialog.show();
                    } else if (!show) {

                        dialog.dismiss();
                    }
                }


            }
        }


        // Applies the custom TLS socket factory below API 22
        private void applyTLSSocketFactory(HttpsURLConnection connection) {
            // LOLLIPOP_MR1 is API 22, so only older devices get the custom factory; if that fails,
            // the error is printed and the default factory stays.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    connection.setSSLSocketFactory(new TLSSocketFactory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////// STATIC FUNCTIONS STARTS ///////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Convert list of name-value pair to URL get request string
     *
     * @param nvps
     * @return
     */
    public static String toGetURLString(List<NameValue> nvps) {
        StringBuilder url = new StringBuilder();

        // A null or empty list gives an empty string, and no leading ? is added.
        if (nvps != null && nvps.size() > 0) {
            NameValue nvp;

            for (int i = 0; i < nvps.size(); i++) {
                nvp = nvps.get(i);

                try {
                    // Puts & before every pair except the first, for example [(a,"x y"),(b,"1")]
                    // gives a=x+y&b=1.
                    if (i != 0) {
                        url.append("&");
                    }

                    url.append(nvp.getName()).append("=")
                            .append(URLEncoder.encode(nvp.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        return url.toString();
    }

    /**
     * Check active internet connectivity
     */
    public static int getConnectivityStatus(Context context) {
        // A null context is reported as not connected.
        if (context != null) {
            ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = conManager.getActiveNetworkInfo();
            Log.d("Helper", "getConnectivityStatus status: " + (netInfo == null ? "Unknown or not connected" : netInfo.getState()));

            if (null != netInfo) {
                if (netInfo.isConnected()) {
                    Log.d("NetworkChangeReceiver", "getConnectivityStatus type: " + netInfo.getType());
                    // A connected network of any other type, such as Bluetooth or VPN, also falls
                    // through to TYPE_NOT_CONNECTED.
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        return TYPE_WIFI;

                    if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
                        return TYPE_MOBILE;

                    if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET)
                        return TYPE_ETHERNET;
                }

            }
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Enable all the TLS protocols
     */
    public static void enableTLS(Context ctx) {
        try {
            // Asks Google Play services to update the security provider, which throws if Play
            // services is missing or needs repair.
            ProviderInstaller.installIfNeeded(ctx.getApplicationContext());
            // The TLSv1.2 context and engine are built and then not kept; any exception here or
            // above is printed and ignored, so callers get no failure signal.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
