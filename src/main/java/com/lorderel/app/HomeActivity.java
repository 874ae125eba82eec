/*
 * Hosts the app's screens: a bottom bar picks one of three base fragments, and other screens are
 * pushed over it by name through showFragment and pushFragment, then removed by popFragment or
 * Back. onCreate selects the requested tab, starts the download service, and starts and binds the
 * audio service. The bind callback stores the player and service in public static fields. Other
 * statics hold playback and sleep-timer state, and setSleepTimer schedules a runnable on the
 * static handler that pauses the player when time runs out. mPlayerFragmentActive records whether
 * the player screen is showing, so a notification tap does not push a second one.
 */
package com.lorderel.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.IdRes;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.lorderel.app.bas.AudioService;
import com.lorderel.app.bas.AudioServiceConnection;
import com.lorderel.app.bas.AudioServiceListener;
import com.lorderel.app.localdata.UserLibraryData;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.URLConnector;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;

/**
 * The Fragments are switched by calling
 *  <code>
 *      pushFragment(fragment, fragment_name);
 *      popFragment(); // If back is pressed
 *  </code>
 *
 *  The tab (home fragments) are changed only from bottom bar.
 * when a tab is selected it shall change all the back stack
 * history.
 */

public class HomeActivity extends BaseActivity {
	public static final String TAG = "HomeActivity";
	/**
	 * Bottom-bar positions, also accepted as the tabIndex extra; setCurrentTab ignores any other
	 * value.
	 */
	public static final int TAB_INDEX_BROWSE = 0;
	public static final int TAB_INDEX_MY_LIBRARY = 1;
	public static final int TAB_INDEX_ACCOUNT = 2;

	private BottomBar mTabsBb;

	/**
	 * Null until the onPlayerReady callback registered in onCreate assigns it; audioService below
	 * is set in the same callback.
	 */
	public static ABPlayer mp;

	public static AudioService audioService;
	private AudioServiceConnection mServiceConnection;
	/**
	 * True only from showing PlayerFragment until it is popped, a tab is switched or another
	 * fragment is shown.
	 */
	private boolean mPlayerFragmentActive = false;
	public static String playingRentalId, playingBookId;
	public static boolean isFilteringLibrary = false;
	public static boolean isPausedByTelephony = false;
	public static boolean isSourceAttached;
	public static boolean isEndTrackSleepEnabled = false;

	/**
	 * Static builder for starting this activity on a given tab; onCreate reads the extra back with
	 * TAB_INDEX_BROWSE as default, so an intent without it opens Browse.
	 */
	public static Intent getIntent(Context context, int tabIndex) {
		Intent intent = new Intent(context, HomeActivity.class);
		intent.putExtra("tabIndex", tabIndex);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);
		// Mark the application context as valid
		ABNApplication.setContextValid(true);

		mTabsBb = (BottomBar) findViewById(R.id.tabs_bb);
		// The tab asked for is selected before the listeners are set, which then load its base
		// fragment.
		setCurrentTab(getIntent().getIntExtra("tabIndex", TAB_INDEX_BROWSE));
		mTabsBb.setOnTabSelectListener(new OnTabSelectListener() {
			@Override
			public void onTabSelected(@IdRes int tabId) {
				setTabSelection(tabId);
			}
		});
		// Both the select and reselect listeners call setTabSelection, so tapping the current tab
		// also clears its stack and rebuilds its base fragment.
		mTabsBb.setOnTabReselectListener(new OnTabReselectListener() {
			@Override
			public void onTabReSelected(@IdRes int tabId) {
				setTabSelection(tabId);
			}
		});

		handler = new Handler();
		// Posting defers the download service start to a later main-thread message, so it runs
		// after onCreate has returned.
		handler.post(new Runnable() {
			@Override
			public void run() {
				startService(ABDownloadService.getMainIntent(
						HomeActivity.this, false, -1, null));
			}
		});
		// Start and bind the media control service
		AudioService.startService(this);
		mServiceConnection = AudioService.bindService(this, new AudioServiceListener() {
			@Override
			public void onPlayerReady(ABPlayer mediaPlayer, AudioService audioService) {
				mp = mediaPlayer;
				HomeActivity.audioService = audioService;
			}
		});

		showMyLibrary();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		boolean fromNotification = intent.getBooleanExtra("fromNotification", false);

		// Acts only on notification intents while no player screen is active, so repeated taps do
		// not stack players. The model, track index and a fromNotification flag are forwarded to
		// PlayerFragment as arguments; a missing index becomes 0.
		if (fromNotification && !mPlayerFragmentActive) {
			LibraryModel libraryModel = (LibraryModel) intent.getSerializableExtra("LibraryModel");
			int currentSongIndex = intent.getIntExtra("currentSongIndex", 0);
			Bundle bundle = new Bundle();
			bundle.putSerializable("LibraryModel", libraryModel);
			bundle.putBoolean("fromNotification", true);
			bundle.putInt("currentSongIndex", currentSongIndex);

			// The library tab is selected first so the player is pushed on top of that tab.
			setCurrentTab(TAB_INDEX_MY_LIBRARY);
			showFragment("PlayerFragment", bundle);
		}
	}

	public interface ElapsedTimeListner {
		public void onTimeUp();
	}
	public static int sleepSelection  = -1;
	/**
	 * Minutes for the timed sleep; with 0, setSleepTimer schedules nothing. sleepSelection is
	 * reset to -1 when the timer pauses playback.
	 */
	public static int sleepdurationInMin = 0;

	/**
	 * Created in onCreate on the main thread, and setSleepTimer uses it, so the timer can only be
	 * set after this activity has been created.
	 */
	public static Handler handler;
	public static ElapsedTimeListner elapsedTimeListner;

	public static void setSleepTimer(ElapsedTimeListner timerListener) {
		// Any pending timer is cancelled first, so each call restarts the countdown, and a call
		// with zero minutes or with end-of-track sleep enabled just stops it. For example, 15
		// minutes becomes 15 * 60 * 1000 = 900000 ms of delay.
		handler.removeCallbacks(runnable);
		elapsedTimeListner = timerListener;
		if(!isEndTrackSleepEnabled &&  HomeActivity.sleepdurationInMin > 0) {
			int sleepdurationInMilliSec = sleepdurationInMin * 60 * 1000;
			handler.postDelayed(runnable, sleepdurationInMilliSec);
		}
	}

	private static Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// If nothing is playing when the timer fires, it does nothing and sleepSelection keeps
			// its value; otherwise it clears the selection, pauses, and notifies the listener from
			// the last setSleepTimer call.
			if (mp.isPlaying()) {
				sleepSelection = -1;
				mp.pause();
				elapsedTimeListner.onTimeUp();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Teardown order: notifications cancelled, playback stopped, the audio service unbound and
		// then stopped, the context marked invalid, and the download service asked to stop.
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
		if (mp != null && mp.isPlaying()) {
			mp.stop();
		}
		unbindService(mServiceConnection);
		if (audioService != null) {
			audioService.stopSelf();
		}

		ABNApplication.setContextValid(false);
		stopService(ABDownloadService.getStopIntent(this));
		super.onDestroy();
	}

	private void showMyLibrary() {
		// Offline, the library tab opens at once. Online, it opens only for a non-empty User whose
		// fetched library data is longer than 120 characters; otherwise the current tab stays.
		if (URLConnector.getConnectivityStatus(getContext()) == URLConnector.TYPE_NOT_CONNECTED) {
			mTabsBb.selectTabAtPosition(TAB_INDEX_MY_LIBRARY);
		} else {
			final User user = new User(this);
			if (!user.isEmpty()) {
				UserLibraryData userLibraryData = new UserLibraryData(new UserLibraryData.UserLibraryGetListener() {
					@Override
					public void onUserLibraryGet(String data) {
						if (data != null && data.length() > 120) {
							mTabsBb.selectTabAtPosition(TAB_INDEX_MY_LIBRARY);
						}
					}
				});
				userLibraryData.getMyLibrary(user.email);
			}
		}
	}

	public void setCurrentTab(int index) {
		if (index == TAB_INDEX_BROWSE) {
			// The false argument turns off the tab-change animation.
			mTabsBb.selectTabAtPosition(TAB_INDEX_BROWSE, false);
		} else if (index == TAB_INDEX_MY_LIBRARY) {
			mTabsBb.selectTabAtPosition(TAB_INDEX_MY_LIBRARY, false);
		} else if (index == TAB_INDEX_ACCOUNT) {
			mTabsBb.selectTabAtPosition(TAB_INDEX_ACCOUNT, false);
		}
	}

	/**
	 * Called when the tabs are changed.
	 * This shall clear the back stack and place the
	 * base fragments.
	 */

	private void setTabSelection(int tabId) {
		if (!isFinished()) {
			// Popping inclusively with a null name empties the whole back stack, so each tab
			// switch drops the screens pushed on the previous tab. The base fragment is not added
			// to the back stack, so Back on it finds an empty stack and leaves the activity. An
			// unknown tabId empties the stack but keeps the current fragment.
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

			mPlayerFragmentActive = false;
			// Replace the base fragment
			if (tabId == R.id.browse_tab) {
				getSupportFragmentManager().beginTransaction().replace(R.id.container_fl, BrowseFragment.newInstance()).commit();
			} else if (tabId == R.id.my_library_tab) {
				getSupportFragmentManager().beginTransaction().replace(R.id.container_fl, MyLibraryFragment.newInstance()).commit();
			} else if (tabId == R.id.account_tab) {
				getSupportFragmentManager().beginTransaction().replace(R.id.container_fl, MyAccountFragment.newInstance()).commit();
			}
		}
	}

	/**
	 * Pushes the fragment to back stack and shows it
	 */
	public void pushFragment(BaseFragment fragment, String fragmentTag) {
		if (!isFinished()) {
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.container_fl, fragment);
			// The tag names the back-stack entry; popFragment compares it with "PlayerFragment",
			// so the name passed to showFragment serves as this tag.
			fragmentTransaction.addToBackStack(fragmentTag);
			fragmentTransaction.commit();
		}
	}

	/**
	 * Pops the top fragment off the back stack
	 */
	public void popFragment() {
		if (!isFinished()) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			int count = fragmentManager.getBackStackEntryCount();
			// Popping the player leaves it. Popping a screen pushed over it (the track list)
			// shows it again.
			if (count > 0 && "PlayerFragment".equals(fragmentManager.getBackStackEntryAt(count - 1).getName())) {
				mPlayerFragmentActive = false;
			}
			// popBackStack runs asynchronously, and on an empty stack it does nothing.
			fragmentManager.popBackStack();
		}
	}

	@Override
	public void onBackPressed() {
		// With no pushed screens, Back falls through to the default handling, which finishes the
		// activity.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			popFragment();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * @see #showFragment(String, Bundle)
	 */
	public void showFragment(String className) {
		showFragment(className, null);
	}

	/**
	 * Pushes a new instance of the fragment with the given class name
	 */
	public void showFragment(String fragmentName, Bundle bundle) {

		// The flag is cleared before the switch, so any name marks the player inactive, even an
		// unknown one that returns without pushing. Only the PlayerFragment case sets it back to
		// true after pushing.
		mPlayerFragmentActive = false;
		switch (fragmentName) {
			// The default label comes first, but a switch matches cases regardless of order, so
			// only names not listed below reach it.
			default:
				return;
			case "BillingHistoryFragment":
				pushFragment(setBundle(BillingHistoryFragment.newInstance(), bundle), fragmentName);
				break;
			case "BillingInfoFragment":
				pushFragment(setBundle(BillingInfoFragment.newInstance(), bundle), fragmentName);
				break;
			case "BrowseBookDescFragment":
				pushFragment(setBundle(BrowseBookDescFragment.newInstance(), bundle), fragmentName);
				break;
			case "BrowseDetailFragment":
				pushFragment(setBundle(BrowseDetailFragment.newInstance(), bundle), fragmentName);
				break;
			case "BrowseFragment":
				pushFragment(setBundle(BrowseFragment.newInstance(), bundle), fragmentName);
				break;
			case "BrowseSearchFragment":
				pushFragment(setBundle(BrowseSearchFragment.newInstance(), bundle), fragmentName);
				break;
			case "ChangePasswordFragment":
				pushFragment(setBundle(ChangePasswordFragment.newInstance(), bundle), fragmentName);
				break;
			case "ContactUsFragment":
				pushFragment(setBundle(ContactUsFragment.newInstance(), bundle), fragmentName);
				break;
			case "EditAccountFragment":
				pushFragment(setBundle(EditAccountFragment.newInstance(), bundle), fragmentName);
				break;
			case "EditBillingInfoFragment":
				pushFragment(setBundle(EditBillingInfoFragment.newInstance(), bundle), fragmentName);
				break;
			case "FilterFragment":
				pushFragment(setBundle(FilterFragment.newInstance(), bundle), fragmentName);
				break;
			case "ForgotPasswordFragment":
				pushFragment(setBundle(ForgotPasswordFragment.newInstance(), bundle), fragmentName);
				break;
			case "HelpFaqFragment":
				pushFragment(setBundle(HelpFaqFragment.newInstance(), bundle), fragmentName);
				break;
			case "ManageAudiobookFragment":
				pushFragment(setBundle(ManageAudiobookFragment.newInstance(), bundle), fragmentName);
				break;
			case "ManageClubPlanFragment":
				pushFragment(setBundle(ManageClubPlanFragment.newInstance(), bundle), fragmentName);
				break;
			case "MyAccountFragment":
				pushFragment(setBundle(MyAccountFragment.newInstance(), bundle), fragmentName);
				break;
			case "MyLibraryFragment":
				pushFragment(setBundle(MyLibraryFragment.newInstance(), bundle), fragmentName);
				break;
			case "SignInFragment":
				pushFragment(setBundle(SignInFragment.newInstance(), bundle), fragmentName);
				break;
			case "SignUpFragment":
				pushFragment(setBundle(SignUpFragment.newInstance(), bundle), fragmentName);
				break;
			case "WhatIsABNFragment":
				pushFragment(setBundle(WhatIsABNFragment.newInstance(), bundle), fragmentName);
				break;
			case "WishListFragment":
				pushFragment(setBundle(WishListFragment.newInstance(), bundle), fragmentName);
				break;
			case "PlayerFragment":
				pushFragment(setBundle(PlayerFragment.newInstance(), bundle), fragmentName);
				mPlayerFragmentActive = true;
				break;
		}
	}

	/**
	 * A null bundle leaves the fragment's arguments unset; the same fragment is returned so the
	 * call can be nested inside pushFragment.
	 */
	private BaseFragment setBundle(BaseFragment fragment, Bundle bundle) {
		if (bundle != null) {
			fragment.setArguments(bundle);
		}
		return fragment;
	}
}
