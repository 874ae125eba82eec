/*
 * Robolectric launch tests for HomeActivity, each reading the fragment shown in R.id.container_fl:
 * a plain launch expects the browse tab, an offline launch with a saved user expects the library,
 * and an intent for the account tab expects the account screen. The fragment's string form is the
 * failure message, so a wrong fragment names itself.
 */
package com.lorderel.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import com.lorderel.app.model.User;
import com.lorderel.app.util.BookUtil;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchOpensHomeWithServicesAndTheBrowseTab() {
        HomeActivity home = Host.start();

        // A plain launch must also leave the download folder created, the application context
        // valid and the static mp and audioService fields set.
        assertTrue(BookUtil.getDownloadFile().isDirectory());
        assertTrue(ABNApplication.isContextValid());
        assertNotNull(HomeActivity.mp);
        assertNotNull(HomeActivity.audioService);
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.container_fl);
        assertTrue(String.valueOf(shown), shown instanceof BrowseFragment);
    }

    @Test
    public void offlineLaunchShowsMyLibrary() throws Exception {
        Host.network(false);
        // The user is saved before Host.start, so it already exists while the offline launch runs.
        new User(new JSONObject("{\"id\":\"7\",\"email\":\"offline@mail.example\"}")).persist(RuntimeEnvironment.getApplication());

        HomeActivity home = Host.start();

        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.container_fl);
        assertTrue(String.valueOf(shown), shown instanceof MyLibraryFragment);
    }

    @Test
    public void launchForTheAccountTabShowsMyAccount() {
        Host.start();
        // The assertions read this second activity, built from HomeActivity.getIntent with
        // TAB_INDEX_ACCOUNT after Host.start; Host.idle runs before its container is read.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getIntent(
                RuntimeEnvironment.getApplication(), HomeActivity.TAB_INDEX_ACCOUNT)).setup().get();
        Host.idle();

        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.container_fl);
        assertTrue(String.valueOf(shown), shown instanceof MyAccountFragment);
    }
}
