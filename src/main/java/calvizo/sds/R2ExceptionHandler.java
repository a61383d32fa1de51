/*
 * Crash reporting in two phases. init installs the handler in front of the existing default
 * handler and, on a separate thread, uploads any report file left from an earlier crash. When a
 * thread dies uncaught, uncaughtException writes the crash details as a properties file and
 * records the termination time, then passes the throwable on. The report file name is the only
 * state shared between the crash phase and the upload at the next start.
 */
package calvizo.sds;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import calvizo.core.util.ConfigUtil;
import calvizo.core.util.IdUtil;
import calvizo.sds.util.ReportUtil;

/**
 * Keeps an uncaught exception as a report file, and sends a kept report to the SDS server
 * (R2_SDS_SERVER_URL + "report/") at the next init. The handler that was set before still runs.
 */
public final class R2ExceptionHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * A single fixed file in app-private storage, so a new crash overwrites the previous report
	 * and only the latest is kept.
	 */
	private static final String REPORT_FILE = "R2REPORT.txt";

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPrevious;

	private R2ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previous) {
		this.mContext = context;
		this.mPrevious = previous;
	}

	public static void init(Context context) {
		// When init runs twice, the current default is already one of these handlers. Its
		// predecessor is taken instead, so handlers never chain and a crash is never saved twice.
		Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof R2ExceptionHandler) {
			previous = ((R2ExceptionHandler) previous).mPrevious;
		}
		Thread.setDefaultUncaughtExceptionHandler(new R2ExceptionHandler(context, previous));
		// Runs after the handler is installed; the upload happens on its own thread, so init
		// returns at once.
		sendReport(context);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Any failure while saving is caught so that the earlier handler below still runs; that
		// handler normally ends the process.
		try {
			saveReport(ex);
			// Uses the same preference key that DefaultNotificationListener.killApp writes; commit
			// is synchronous, so the time is stored before the process dies.
			mContext.getSharedPreferences("sds", Context.MODE_PRIVATE).edit().putLong("sds_termination_time", System.currentTimeMillis()).commit();
		} catch (Exception e) {
			if (ConfigUtil.isDebug()) Log.d("r2core", "Failed to save a report.", e);
		}
		if (mPrevious != null) {
			mPrevious.uncaughtException(thread, ex);
		}
	}

	private void saveReport(Throwable ex) throws IOException, PackageManager.NameNotFoundException {
		final PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		final StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		final StackTraceElement[] stack = ex.getStackTrace();

		final Properties report = new Properties();
		report.setProperty(ReportUtil.SDS_APP_ID, mContext.getPackageName());
		// String.valueOf turns a missing versionName into the text "null" rather than failing.
		report.setProperty(ReportUtil.SDS_VERSION_NAME, String.valueOf(info.versionName));
		report.setProperty(ReportUtil.SDS_VERSION_CODE, String.valueOf(info.versionCode));
		report.setProperty(ReportUtil.SDS_OS_VERSION, String.valueOf(Build.VERSION.SDK_INT));
		report.setProperty(ReportUtil.SDS_OS_RELEASE_VERSION, String.valueOf(Build.VERSION.RELEASE));
		report.setProperty(ReportUtil.SDS_VM_VERSION, String.valueOf(ReportUtil.getVmVersion()));
		report.setProperty(ReportUtil.SDS_MODEL_NAME, String.valueOf(Build.MODEL));
		report.setProperty(ReportUtil.SDS_DEVICE_NAME, String.valueOf(Build.DEVICE));
		// Locale.US keeps the digits ASCII whatever the device language. The pattern includes
		// milliseconds and the numeric zone offset.
		report.setProperty(ReportUtil.SDS_DATE, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date()));
		report.setProperty(ReportUtil.SDS_ERROR_NAME, ex.getClass().getName());
		// The top stack frame is the crash location; a throwable with an empty stack gives "".
		report.setProperty(ReportUtil.SDS_ERROR_LOCATION, stack.length > 0 ? stack[0].toString() : "");
		report.setProperty(ReportUtil.SDS_STACKTRACE, trace.toString());
		report.setProperty(ReportUtil.SDS_EXCEPTION_TYPE, ReportUtil.SDS_EXCEPTION_TYPE_CRASH);
		report.setProperty(ReportUtil.SDS_DEVICE_ID, IdUtil.getUUID(mContext));
		report.setProperty(ReportUtil.API_VERSION, "1.0");
		report.setProperty(ReportUtil.SDK_VERSION, "1.0.22");

		final FileOutputStream out = new FileOutputStream(mContext.getFileStreamPath(REPORT_FILE));
		try {
			report.store(out, null);
		} finally {
			out.close();
		}
	}

	/**
	 * Returns at once when no crash has been saved. Reading the file and sending it run on a new
	 * thread, keeping file and network work off the caller's thread.
	 */
	private static void sendReport(final Context context) {
		final File file = context.getFileStreamPath(REPORT_FILE);
		if (!file.exists()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Properties report = new Properties();
					final FileInputStream in = new FileInputStream(file);
					try {
						report.load(in);
					} finally {
						in.close();
					}
					final Map<String, String> params = new HashMap<String, String>();
					// Copies the properties into a plain string map of parameters, sent together
					// with the file itself.
					for (String name : report.stringPropertyNames()) {
						params.put(name, report.getProperty(name));
					}
					ReportUtil.send(getReportUrl(context), params, file);
				} catch (Exception e) {
					if (ConfigUtil.isDebug()) Log.d("r2core", "Failed to read a report.", e);
				}
			}
		}).start();
	}

	private static String getReportUrl(Context context) throws PackageManager.NameNotFoundException {
		final ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		// The R2_SDS_SERVER_URL meta-data entry in the manifest overrides the built-in base
		// address.
		String address = info.metaData != null ? info.metaData.getString("R2_SDS_SERVER_URL") : null;
		if (address == null) {
			address = "https://dev.sds.example/sds-api";
		}
		// withAppendedPath adds "report/" as a new path segment, so a base ending in "/sds-api"
		// gives ".../sds-api/report/".
		return Uri.withAppendedPath(Uri.parse(address), "report/").toString();
	}
}
