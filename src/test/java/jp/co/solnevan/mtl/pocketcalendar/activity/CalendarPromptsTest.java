/*
 * Checks the prompts the calendar shows as it starts: a notice or version entry served by the fake
 * server, the passcode lock that comes back after the home key, the weekly login count, and the
 * survey, opinion and review dialogs that follow it. Each test seeds state through `Host` or
 * `UserInfoManager`, launches the app with `mHost.launch()`, then waits for a dialog and taps its
 * buttons through `Screens`. After a tap that starts something, the main looper is idled so that
 * the posted work runs before the test asserts on it. `openOnAnotherDayOfTheWeek` moves the
 * default locale's first weekday and the last login time, so a later launch counts as a new login
 * day of the same week.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.CalCipherUtil;
import testsupport.Host;
import testsupport.Screens;
import testsupport.Waits;

/**
 * Runs on Robolectric, so dialogs, broadcasts and started activities are observed through shadows
 * and the main looper rather than on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarPromptsTest {

	/**
	 * Gives each test its own app, fake servers and activity launcher; the rule's lifecycle keeps
	 * tests from sharing state.
	 */
	@Rule
	public final Host mHost = new Host();

	@Before
	public void setUp() throws Exception {
		// Sets the read-guide flag before every test, so each launch starts from the same user
		// state.
		UserInfoManager.getInstance(mHost.app).setReadGuide(true);
	}

	/**
	 * Polls until some dialog has a title, then reads the title once more, so the caller gets the
	 * title that ended the wait.
	 */
	private String awaitDialog() throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return Screens.dialogTitle() != null;
			}
		});
		return Screens.dialogTitle();
	}

	private void serverHolds(String application) {
		// Stores the JSON under this app's package name, which is the key the fake server answers
		// application requests with.
		mHost.sds.putApplication(mHost.app.getPackageName(), application);
	}

	@Test
	public void serverNoticeShowsOnce() throws Exception {
		// A single notice, number 7, whose term runs from well before now to well after, so it
		// counts as current on every run.
		serverHolds("{\"notification\":[{\"number\":\"7\",\"term_from\":\"2020-01-01T00:00:00.000+0900\",\"term_to\":\"2099-01-01T00:00:00.000+0900\","
				+ "\"data\":[{\"name\":\"title\",\"value\":\"メンテナンスのお知らせ\"}]}]}");
		final Activity calendar = mHost.launch();
		assertEquals(calendar.getString(R.string.popup_sds_information_Title), awaitDialog());
		assertEquals("メンテナンスのお知らせ", Screens.dialogMessage());
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		// Lets the dismissal's posted work run, including whatever marks the notice as seen,
		// before the second launch checks again.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// Checked again after the interval: the notice was seen, so nothing shows.
		calvizo.sds.util.NotificationUtil.clearCheckTimeStamp();
		mHost.launch();
		// Two requests show that the second launch really asked the server again, so the missing
		// dialog comes from the notice being seen and not from a skipped check.
		assertEquals(2, mHost.sds.applicationRequests.get());
		assertNull(Screens.dialogTitle());
	}

	@Test
	public void upgradeEntryShowsTheUpgradeDialog() throws Exception {
		// Version code 1 with a higher app version than the installed one; the test expects the
		// update dialog with the served message.
		serverHolds("{\"version\":[{\"app_version\":\"9.0.0\",\"versionup_cd\":\"1\",\"versionup_message\":\"新しいバージョンがあります\"}]}");
		final Activity calendar = mHost.launch();
		assertEquals(calendar.getString(R.string.popup_sds_update_title), awaitDialog());
		assertEquals("新しいバージョンがあります", Screens.dialogMessage());
	}

	@Test
	public void stopEntryEndsTheApp() throws Exception {
		// Version code 9; this test expects the stop-service dialog and then the app ending.
		serverHolds("{\"version\":[{\"app_version\":\"9.0.0\",\"versionup_cd\":\"9\",\"versionup_message\":\"サービスを終了しました\"}]}");
		final Activity calendar = mHost.launch();
		assertEquals(calendar.getString(R.string.popup_sds_stop_service_title), awaitDialog());
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(calendar.isFinishing());
		// The positive button must also store a nonzero time under `sds_termination_time` in the
		// `sds` preferences.
		assertTrue(mHost.app.getSharedPreferences("sds", 0).getLong("sds_termination_time", 0) > 0);
	}

	@Test
	public void homeKeyWithAPasscodeLocksTheAppAgain() throws Exception {
		final UserInfoManager user = UserInfoManager.getInstance(mHost.app);
		// The lock compares against the encrypted form, so the passcode is stored through the same
		// cipher.
		user.setPasscodeEncrypt(CalCipherUtil.encrypt("1357"));
		user.setPasscodeLocked(true);
		final Activity lock = mHost.launch();
		for (char digit : "1357".toCharArray()) {
			Screens.byName(lock, "setting_passcode_ten_key_" + digit).performClick();
			// Idling between digits lets each key press finish before the next one, so all four
			// digits reach the lock screen.
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		}
		// After the right passcode the lock screen hands over to the calendar.
		final Activity calendar = mHost.follow(lock);
		assertTrue(calendar instanceof CalendarFragmentActivity);

		// Other apps may close the system dialogs without giving a reason.
		mHost.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		// After the reasonless broadcast comes the one with reason "homekey"; only the end state
		// is asserted, which is the passcode screen when the calendar comes back.
		ShadowLooper.idleMainLooper();
		mHost.app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		ShadowLooper.idleMainLooper();
		mHost.comeBackTo(calendar);
		assertTrue(mHost.follow(calendar) instanceof PasscodeActivity);
	}

	@Test
	public void loginsAreCountedOncePerDayWithinTheWeek() throws Exception {
		final UserInfoManager user = UserInfoManager.getInstance(mHost.app);
		// Two launches on one day must count as one login.
		mHost.launch();
		mHost.launch();
		assertEquals(1, user.getLoginCnt());
		// A login three weeks after the last starts the week's count again.
		user.setLastLoginTime(System.currentTimeMillis() - 21L * 24 * 60 * 60 * 1000);
		// Bumps the count to 2 first, so reading 1 after the launch proves the count was reset and
		// not simply left alone.
		user.addLoginCnt();
		mHost.launch();
		assertEquals(1, user.getLoginCnt());
		// A later day in the same week adds one, which gives 2.
		openOnAnotherDayOfTheWeek();
		assertEquals(2, user.getLoginCnt());
	}

	/** Opens the calendar on the next login day of the week, which began yesterday. */
	private void openOnAnotherDayOfTheWeek() {
		// Takes yesterday's weekday as a lowercase English abbreviation; for a Wednesday today
		// this is "tue".
		final java.util.Calendar yesterday = java.util.Calendar.getInstance();
		yesterday.add(java.util.Calendar.DAY_OF_MONTH, -1);
		final String weekday = new java.text.SimpleDateFormat("EEE", java.util.Locale.US).format(yesterday.getTime()).toLowerCase(java.util.Locale.US);
		// Builds a Japanese locale whose `fw` keyword names that weekday (ja-JP-u-fw-tue in the
		// example) and makes it the default, so the week is set to begin yesterday.
		java.util.Locale.setDefault(new java.util.Locale.Builder().setLocale(java.util.Locale.JAPAN).setUnicodeLocaleKeyword("fw", weekday).build());
		// With the last login yesterday, the launch that follows falls on a different day of the
		// same week.
		UserInfoManager.getInstance(mHost.app).setLastLoginTime(yesterday.getTimeInMillis());
		mHost.launch();
	}

	@Test
	public void reviewAndOpinionDialogsLeadWhereTheirButtonsSay() throws Exception {
		// Sets the rating-dialog count to 2; the first login shows nothing and the second login
		// day shows the survey dialog.
		mHost.tenki.setShowRatingDialogCnt(2);
		mHost.launch();
		assertNull(Screens.dialogTitle());

		openOnAnotherDayOfTheWeek();
		assertEquals(mHost.app.getString(R.string.label_dialog_enquete_title), awaitDialog());
		// Declining the survey leads to the opinion dialog, whose positive button opens the survey
		// page in a browser.
		Screens.tapDialog(R.id.message_dialog_negabtn_view);
		assertEquals(mHost.app.getString(R.string.label_dialog_opinion_title), awaitDialog());
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("https://questant.jp/q/SURVEY_ID", shadowOf(mHost.app).getNextStartedActivity().getDataString());

		// On the next login day the prompt returns; this time the opinion dialog's neutral button
		// opens the settings screen on the support menu.
		openOnAnotherDayOfTheWeek();
		awaitDialog();
		Screens.tapDialog(R.id.message_dialog_negabtn_view);
		awaitDialog();
		Screens.tapDialog(R.id.message_dialog_neutralbtn_view);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final Intent help = shadowOf(mHost.app).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(R.id.setting_menu_support, help.getIntExtra(SettingActivity.KEY_INTENT_SETTING_MENU, 0));

		// On the third round, accepting the survey leads to the review dialog, whose positive
		// button opens the app's store page.
		openOnAnotherDayOfTheWeek();
		awaitDialog();
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		assertEquals(mHost.app.getString(R.string.label_dialog_review_title), awaitDialog());
		Screens.tapDialog(R.id.message_dialog_posibtn_view);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals("market://details?id=" + mHost.app.getPackageName(), shadowOf(mHost.app).getNextStartedActivity().getDataString());

		// Once the review was accepted, a further login day shows no prompt.
		openOnAnotherDayOfTheWeek();
		assertNull(Screens.dialogTitle());
	}
}
