/*
 * Stands in for the device around Robolectric: start builds the splash and home activities,
 * registers an AudioService instance for binding, and resets the event bus. Tests then advance the
 * app only through idle, waitFor and pass. idle drains the main looper and delivers every queued
 * service start. It keeps one ABDownloadService controller and one AudioService in static fields
 * until they are stopped, and destroyStopped clears them so the next start intent creates fresh
 * ones. The static fields carry over between calls, so start must run before the view helpers. The
 * call, newAccount and signedIn methods post forms straight to the service so tests can set up
 * accounts and change server state.
 */
package com.lorderel.app;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.lorderel.app.bas.AudioService;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's part, which a device does for the app and Robolectric leaves out: it runs the services
 * that the app starts, hands the bound AudioService over, gives the media player its media info and
 * lets the main looper run while requests go to the service stand-in.
 */
public final class Host {

    /** Length of every piece of audio the media player is given. */
    public static final int MEDIA_DURATION_MS = 120000;

    /**
     * Set by start and read by shown; the view helpers fail with a NullPointerException until
     * start has run.
     */
    private static HomeActivity home;
    /**
     * Stays null until the first download start intent, and is reset whenever the service is
     * stopped, so a later intent creates a new service.
     */
    private static ServiceController<ABDownloadService> downloads;
    private static AudioService audio;
    /**
     * Only ever increases, even across tests, so each startCommand gets a distinct start id.
     */
    private static int startId;

    private Host() {
    }

    /** Launches the app as a user does: splash screen, 3 s, then the home screen. */
    public static HomeActivity start() {
        // Drops any controller left by an earlier launch, so the first download intent after this
        // builds a new service.
        downloads = null;
        newEventBus();
        // Every data source reports a 120000 ms length with no preparation delay, so the player
        // can prepare any chapter.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION_MS, 0);
            }
        });
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Three seconds of main-looper time lets the splash screen's delay run out and start the
        // home activity, whose intent is taken next.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent homeIntent = shadowOf(splash).getNextStartedActivity();

        Application app = RuntimeEnvironment.getApplication();
        audio = Robolectric.buildService(AudioService.class).create().get();
        // Registering the service's binder means a bindService call for AudioService receives this
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent(app, AudioService.class)));
        home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        idle();
        return home;
    }

    /**
     * On a device each launch is a new process. Here EventBus's default bus outlives a test, and a
     * bus whose main-thread delivery was still pending when a test ended delivers nothing on the
     * main thread again: so each start begins with a new bus.
     */
    private static void newEventBus() {
        try {
            // EventBus.getDefault builds a new bus when this static field is null, so clearing it
            // gives the next caller a fresh bus.
            Field bus = EventBus.class.getDeclaredField("defaultInstance");
            bus.setAccessible(true);
            bus.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The screen shown in the home screen's container. */
    public static Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.container_fl);
    }

    /** Waits until a screen of this type is shown with its views. */
    public static void waitForShown(final Class<?> type) {
        waitFor(() -> type.isInstance(shown()) && shown().getView() != null);
    }

    public static View view(int id) {
        // Returns null when the shown screen has no view with this id.
        return shown().getView().findViewById(id);
    }

    public static String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps a view of the shown screen. */
    public static void click(int id) {
        view(id).performClick();
        idle();
    }

    /** Turns the device's network on (Wi-Fi) or off. */
    public static void network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null means there is no active network at all, which the app reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Runs what is due on the main looper and delivers the services' start intents. */
    public static void idle() {
        shadowOf(getMainLooper()).idle();
        Application app = RuntimeEnvironment.getApplication();
        // Stopped services are destroyed before new intents are delivered, so a stop followed by a
        // start gets a fresh instance.
        destroyStopped();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // An intent with no component gives an empty name, matches neither service, and is
            // dropped.
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            if (name.equals(ABDownloadService.class.getName())) {
                if (downloads == null) {
                    // The first intent creates the service; later intents reuse the same
                    // controller until destroyStopped clears it.
                    downloads = Robolectric.buildService(ABDownloadService.class, intent).create();
                }
                downloads.withIntent(intent).startCommand(0, ++startId);
            } else if (name.equals(AudioService.class.getName())) {
                if (audio == null) {
                    audio = Robolectric.buildService(AudioService.class).create().get();
                }
                audio.onStartCommand(intent, 0, ++startId);
            }
            // Each delivery runs the looper and clears stopped services before the next intent, so
            // any starts it posts join this loop.
            shadowOf(getMainLooper()).idle();
            destroyStopped();
        }
    }

    /**
     * As on a device, a service that stopped itself or was stopped is destroyed, and its next
     * start intent creates a new one.
     */
    private static void destroyStopped() {
        Application app = RuntimeEnvironment.getApplication();
        boolean stopped = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            // Every stopped-service intent is drained, but only one for ABDownloadService counts
            // toward destroying it.
            stopped |= intent.getComponent().getClassName().equals(ABDownloadService.class.getName());
        }
        if (downloads != null && (stopped || shadowOf(downloads.get()).isStoppedBySelf())) {
            downloads.destroy();
            downloads = null;
        }
        // The audio service is destroyed only when it stopped itself; stop intents aimed at it are
        // ignored here.
        if (audio != null && shadowOf(audio).isStoppedBySelf()) {
            audio.onDestroy();
            audio = null;
        }
    }

    /** Lets the app work (requests, downloads, the main looper) until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) {
        // The 30-second timeout is wall-clock time, because downloads run on real background
        // threads.
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                idle();
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            // Lets the timeout and failed assertions raised inside the condition pass through
            // unchanged; any other exception, including an interrupt, is wrapped.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits a fixed time while the app works, for things that must not happen. */
    public static void pass(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle delivers work that was posted during the final sleep.
        idle();
    }

    /** Lets the background work a test started end within it, not in the next test's start. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Holds only when the AsyncTask pool has no running or queued task and the main looper is
        // idle.
        waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty() && shadowOf(getMainLooper()).isIdle());
    }

    /**
     * A test's own call to the service stand-in: page plus name/value pairs, posted as a form.
     * Returns the reply's JSON.
     */
    public static JSONObject call(String page, String... nameValues) {
        try {
            StringBuilder body = new StringBuilder("json=1&mobile=1&page=" + page);
            // A trailing name with no value is skipped; only the values are URL-encoded, and the
            // page and names are sent as given.
            for (int i = 0; i + 1 < nameValues.length; i += 2) {
                body.append('&').append(nameValues[i]).append('=')
                        .append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
            }
            HttpsURLConnection connection = (HttpsURLConnection)
                    new URL("https://www.host.example/index.php").openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                // read returns -1 at the end of the stream, and the buffer is never empty, so the
                // loop stops only at the end.
                while ((n = in.read(buffer)) > 0) {
                    reply.write(buffer, 0, n);
                }
            }
            // A reply that is not a JSON object throws, and the catch below turns that into an
            // AssertionError.
            return new JSONObject(reply.toString("UTF-8"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Makes a new account on the stand-in and returns its email; the password is "password1". */
    public static String newAccount() {
        // The nanosecond clock in the local part gives each call a different account.
        String email = "reader" + System.nanoTime() + "@mail.example";
        call("signup", "email", email, "password", "password1", "confirm_password", "password1",
                "first_name", "Ann", "last_name", "Reader");
        return email;
    }

    /** A new account, signed in on the device as SignInFragment leaves it. */
    public static User signedIn() {
        String email = newAccount();
        try {
            User user = new User(call("account_details", "email", email, "password", "password1")
                    .getJSONObject("response"));
            user.persist(RuntimeEnvironment.getApplication());
            HTTPRequest.setAuthToken(user.authToken);
            return user;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
