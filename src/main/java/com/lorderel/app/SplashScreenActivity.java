/*
 * Shows a splash layout for a fixed delay while it sets up app-wide services and storage, then
 * opens the home screen on the browse tab and closes itself. onCreate colours the status bar on
 * Lollipop and later, starts Crashlytics and gives Firebase its context. It then makes sure the
 * download directory exists and deletes two directory trees under external storage before
 * scheduling the hand-off.
 */
package com.lorderel.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.FileUtility;
import com.crashlytics.android.Crashlytics;
import com.firebase.client.Firebase;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class SplashScreenActivity extends Activity {

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();

            // This flag must be set for setStatusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));
        }
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.splash_screen_activity);

        Firebase.setAndroidContext(this);
        // mkdir creates only the last directory level, so the parent must already exist.
        File f = BookUtil.getDownloadFile();
        if (!f.exists()) {
            f.mkdir();
        }

        File fileOrDir = new File(Environment.getExternalStorageDirectory() + "/com.examplevendor.AudiobookNow");
        FileUtility.deleteRecursive(fileOrDir);

        File fileOrDir1 = new File(Environment.getExternalStorageDirectory() + "/com.lorderel.app/books");
        FileUtility.deleteRecursive(fileOrDir1);

        // Runs on this thread's looper after the delay. finish takes the splash out of the back
        // stack, so Back from the home screen does not return here.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                FabricLogManager.logAppOpen();
                // This method will be executed once the timer is over
                // Start your app main activity
                startActivity(HomeActivity.getIntent(SplashScreenActivity.this, HomeActivity.TAB_INDEX_BROWSE));

                // close this activity
                finish();
            }
        }, SPLASH_TIME_OUT);
    }
}
