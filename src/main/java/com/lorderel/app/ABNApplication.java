/*
 * Keeps one process-wide Context and a UI-alive flag in static fields, so code with no context of
 * its own can reach resources and can check whether the UI is up. onCreate fills the context
 * before any activity, service or receiver of the app is created, and it also sets up the shared
 * image loader. The flag changes only through setContextValid.
 */
package com.lorderel.app;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Holds the application context for the classes that have none of their own (the local data
 * classes, BookUtil), and the flag that tells them whether the UI is alive.
 */
public class ABNApplication extends Application {

    /**
     * Null until onCreate runs. Because it is static, it lives as long as the process.
     */
    private static Context context;

    /**
     * HomeActivity sets this true in onCreate and false in onDestroy. While it is false, every
     * local data lookup is skipped and every write returns -1.
     */
    private static boolean contextValid = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: BookUtil.BASE_PATH and BaseData's context field read it when they load.
        context = this;

        // The image loader must be initialised once before any displayImage or loadImage call.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isContextValid() {
        return contextValid;
    }

    public static void setContextValid(boolean valid) {
        contextValid = valid;
    }
}
