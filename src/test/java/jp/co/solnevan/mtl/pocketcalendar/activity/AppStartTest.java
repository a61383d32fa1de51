package jp.co.solnevan.mtl.pocketcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import hosts.TenkiServer;
import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.CalCipherUtil;
import testsupport.Host;
import testsupport.Screens;
import testsupport.Tenki;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public final Host mHost = new Host();

	@Test
	public void firstStartShowsTheTutorialAfterFetchingAppsAreaAndWeather() {
		mHost.tenki.addApp("{\"package_name\":\"com.example.memo\",\"app_name\":\"Memo\",\"description\":\"Notes\",\"icon_image\":\"\"}");
		final Activity screen = mHost.launch();

		assertTrue(screen instanceof TutorialActivity);
		final UserInfoManager user = UserInfoManager.getInstance(mHost.app);
		assertEquals("Memo", user.getRecommendApps().apps.get(0).app_name);
		assertEquals("130010", user.getMetsCode());
		assertEquals("東京都", user.getState());
		assertNotNull(user.getWeatherInfo());
	}

	@Test
	public void firstStartWhereTheServiceKnowsNoAreaStillShowsTheTutorial() throws Exception {
		mHost.tenki.stop();
		mHost.tenki = TenkiServer.start(Tenki.API_KEY);
		assertTrue(mHost.launch() instanceof TutorialActivity);
		assertNull(UserInfoManager.getInstance(mHost.app).getMetsCode());
	}

	@Test
	public void splashAsksForThePermissionsItLacks() {
		shadowOf(mHost.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		final Activity splash = mHost.start(mHost.app.getPackageManager().getLaunchIntentForPackage(mHost.app.getPackageName()));
		final List<String> asked = Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions);
		assertTrue(asked.containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)));
	}

	@Test
	public void guideReadOpensTheCalendarAndAPasscodeOpensTheLock() throws Exception {
		final UserInfoManager user = UserInfoManager.getInstance(mHost.app);
		user.setReadGuide(true);
		assertTrue(mHost.launch() instanceof CalendarFragmentActivity);

		user.setPasscodeEncrypt(CalCipherUtil.encrypt("2580"));
		user.setPasscodeLocked(true);
		assertTrue(mHost.launch() instanceof PasscodeActivity);
	}

	private static void flickLeft(View flipper) {
		final long t = SystemClock.uptimeMillis();
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
		flipper.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, 50, 200, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tutorialsThreePagesCloseIntoTheCalendarWhichOffersToSync() {
		final Activity tutorial = mHost.launch();
		final ViewFlipper pages = (ViewFlipper) tutorial.findViewById(R.id.guide_viewflipper);
		assertEquals(3, pages.getChildCount());
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.guide_close_btn).getVisibility());
		flickLeft(pages);
		flickLeft(pages);
		assertEquals(2, pages.getDisplayedChild());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.guide_close_btn).getVisibility());

		tutorial.findViewById(R.id.guide_close_btn).performClick();
		final Activity calendar = mHost.follow(tutorial);
		assertTrue(calendar instanceof CalendarFragmentActivity);
		assertTrue(UserInfoManager.getInstance(mHost.app).getReadGuide());
		assertEquals(calendar.getString(R.string.label_dialog_title_sync_cal), Screens.dialogTitle());
	}

	@Test
	public void passcodeUnlocksOnlyWithTheRightDigits() throws Exception {
		final UserInfoManager user = UserInfoManager.getInstance(mHost.app);
		user.setReadGuide(true);
		user.setPasscodeEncrypt(CalCipherUtil.encrypt("2580"));
		user.setPasscodeLocked(true);
		final Activity lock = mHost.launch();

		for (char digit : "2581".toCharArray()) {
			Screens.byName(lock, "setting_passcode_ten_key_" + digit).performClick();
			ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		assertEquals(lock.getString(R.string.label_passcode_different), Screens.text(lock, R.id.setting_passcode_message_text));
		assertTrue(mHost.follow(lock) == lock);

		for (char digit : "2580".toCharArray()) {
			Screens.byName(lock, "setting_passcode_ten_key_" + digit).performClick();
			ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
		}
		assertTrue(mHost.follow(lock) instanceof CalendarFragmentActivity);
	}
}
