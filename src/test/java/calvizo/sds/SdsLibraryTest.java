/*
 * Robolectric tests that drive the library against a local SdsServer: the version and notice
 * check, feedback sending, and crash reporting. Every test starts from a cleared check time stamp,
 * and tearDown stops whatever server the test started. The feedback and crash tests first act
 * while no server runs, so the library must keep the entry in a file, then start the server and
 * wait for it to arrive. Because sending and parsing run off the test thread, each test collects
 * callbacks into lists and polls them with Waits.until before asserting.
 */
package calvizo.sds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import calvizo.sds.util.FeedbackUtil;
import calvizo.sds.util.NotificationUtil;
import calvizo.sds.util.NotificationUtil.AppNotificationInfo;
import calvizo.sds.util.NotificationUtil.AppVersionInfo;
import calvizo.sds.ws.callback.feedback.FeedbackCallback;
import calvizo.sds.ws.callback.feedback.FeedbackParser;
import calvizo.sds.ws.dto.feedback.FeedbackRequestDto;
import calvizo.sds.ws.dto.feedback.FeedbackResponseDto;
import calvizo.sds.ws.task.feedback.FeedbackSendingTask;
import hosts.SdsServer;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class SdsLibraryTest {

	private Application mApp;
	/**
	 * Started inside each test rather than in setUp, because some tests need the first steps to
	 * fail with no server listening.
	 */
	private SdsServer mServer;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// Without this, a check done by an earlier test within the interval would make the first
		// check here return false.
		NotificationUtil.clearCheckTimeStamp();
	}

	@After
	public void tearDown() {
		// A test that fails before starting its server leaves this null.
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void checkGetsTheServersEntriesOncePerInterval() throws Exception {
		mServer = SdsServer.start();
		// Two version entries and two notices; the second notice has a number that is not numeric.
		// The assertions expect only "1.10.0" to be offered against the installed version noted
		// below, so versions must be compared part by part: as plain strings, "1.10.0" would sort
		// before "1.6.0".
		mServer.putApplication(mApp.getPackageName(), "{\"version\":["
				+ "{\"app_version\":\"1.5.0\",\"versionup_cd\":\"1\",\"versionup_message\":\"old\"},"
				+ "{\"app_version\":\"1.10.0\",\"versionup_cd\":\"1\",\"versionup_message\":\"please update\",\"locale\":\"ja\"}],"
				+ "\"notification\":[{\"number\":\"5\",\"term_from\":\"2026-01-01T00:00:00.000+0900\",\"term_to\":\"2027-01-01T00:00:00.000+0900\","
				+ "\"data\":[{\"name\":\"title\",\"value\":\"maintenance\"}]},{\"number\":\"x\"}]}");
		final List<AppVersionInfo> versions = new ArrayList<AppVersionInfo>();
		final List<AppNotificationInfo> notices = new ArrayList<AppNotificationInfo>();

		assertTrue(NotificationUtil.check(mApp, new NotificationUtil.OnNotificationListener() {
			@Override
			public void onNotify(List<AppVersionInfo> versionInfoList, List<AppNotificationInfo> notificationInfoList) {
				versions.addAll(versionInfoList);
				notices.addAll(notificationInfoList);
			}
		}));
		// The listener is called after the request finishes, so the test waits for it before
		// reading the lists.
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return !notices.isEmpty();
			}
		});

		// 1.6.0 is installed: only the newer entry is offered, and the broken notice is skipped.
		assertEquals(1, versions.size());
		assertEquals("1.10.0", versions.get(0).version);
		assertEquals("please update", versions.get(0).message);
		assertEquals(1, notices.size());
		assertEquals(5, notices.get(0).number);
		assertEquals("maintenance", notices.get(0).getProperty("title"));

		// A second check inside the interval returns false and makes no request, which the request
		// count of one confirms.
		assertFalse(NotificationUtil.check(mApp, null));
		assertEquals(1, mServer.applicationRequests.get());
	}

	@Test
	public void feedbackIsSentAndKeptWhileTheServerIsDown() throws Exception {
		// The file the library keeps unsent feedback in.
		final File kept = mApp.getFileStreamPath("R2FEEDBACK.txt");
		// No server is running yet, so this send fails and the entry should be written to the kept
		// file.
		FeedbackUtil.send(mApp, "later please", 3);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return kept.exists();
			}
		});

		mServer = SdsServer.start();
		// This send should carry the kept entry first, so the server receives two opinions.
		FeedbackUtil.send(mApp, "works well", 8);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return mServer.opinions.size() == 2;
			}
		});
		// The kept entry goes first, then the new one, each with the app's id.
		assertEquals("later please", mServer.opinions.get(0).get("opinionInfo"));
		assertEquals("works well", mServer.opinions.get(1).get("opinionInfo"));
		assertEquals("8", mServer.opinions.get(1).get("rate"));
		assertEquals(mApp.getPackageName(), mServer.opinions.get(1).get("appIdText"));
		// Once the kept entry has been delivered, the file is removed.
		assertFalse(kept.exists());
	}

	@Test
	public void feedbackTheServerAnswersWithAStatusOtherThanOkIsAnError() throws Exception {
		mServer = SdsServer.start();
		// Makes the server answer with a status other than OK.
		mServer.keptStatus = "NG";
		final String url = "http://127.0.0.1:" + SdsServer.PORT + "/sds-api/opinion/";
		final FeedbackRequestDto request = new FeedbackRequestDto("refused", null, null);
		request.addSystemValues("key", mApp.getPackageName(), "1.0", "device", "15", "phone", "model");
		final List<Object> answers = new ArrayList<Object>();
		// Either outcome is added to answers, so the wait below ends on success or error alike,
		// and the assertion then tells which one arrived.
		new FeedbackSendingTask(new FeedbackCallback(mApp, null, request, new ArrayList<FeedbackRequestDto>(), url) {
			@Override
			public void onSuccess(FeedbackResponseDto result) {
				answers.add(result);
			}

			@Override
			public void onError(int errorCode) {
				answers.add(errorCode);
			}
		}, new FeedbackParser()).addParams(request.toParam()).execute(url);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return !answers.isEmpty();
			}
		});
		assertEquals(FeedbackParser.ERROR_API, answers.get(0));
	}

	@Test
	public void feedbackKeptOfflineIsResentWhenTheNextActivityComesUp() throws Exception {
		final File kept = mApp.getFileStreamPath("R2FEEDBACK.txt");
		// A null rate is accepted; the opinion is still kept and later sent.
		FeedbackUtil.send(mApp, "sent later", null);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return kept.exists();
			}
		});
		mServer = SdsServer.start();
		// Starting the server alone triggers no resend.
		assertTrue(mServer.opinions.isEmpty());

		// Bringing up any activity is what makes the library resend the kept feedback.
		Robolectric.buildActivity(Activity.class).setup();
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return mServer.opinions.size() == 1;
			}
		});
		assertEquals("sent later", mServer.opinions.get(0).get("opinionInfo"));
	}

	@Test
	public void crashIsSavedThenReportedAtTheNextInit() throws Exception {
		final List<Throwable> seenByPrevious = new ArrayList<Throwable>();
		// Records the handler that was in place before init, to show that init passes crashes on
		// to it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				seenByPrevious.add(e);
			}
		});
		R2ExceptionHandler.init(mApp);
		final IllegalStateException crash = new IllegalStateException("boom");
		// Calling the installed handler directly stands in for an uncaught throw, so the test
		// thread keeps running; the handler should save the crash and then forward the same
		// Throwable.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		assertSame(crash, seenByPrevious.get(0));

		mServer = SdsServer.start();
		// A second init, now with the server running, sends the report saved by the first.
		R2ExceptionHandler.init(mApp);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return mServer.reports.size() == 1;
			}
		});
		assertEquals("java.lang.IllegalStateException", mServer.reports.get(0).get("errorName"));
		assertEquals("0", mServer.reports.get(0).get("exceptionType"));
		assertTrue(mServer.reports.get(0).get("stackTrace").contains("boom"));
		assertEquals(mApp.getPackageName(), mServer.reports.get(0).get("appIdText"));
	}
}
