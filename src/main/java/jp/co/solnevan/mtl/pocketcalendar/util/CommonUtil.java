/*
 * Collects static helpers that the app's screens call directly: runtime permission checks and
 * requests, version and Play services lookups, device state probes, home launcher detection, and
 * the rokuyou label lookup for a day. The permission helpers work in sets: has* reports the grant
 * state, request* asks through a fragment with one of the REQUEST_CODE_* values, and
 * needsSettings* tells whether asking again would show no dialog. Home detection chains
 * getHomeAppInfos, the running task list and a ps-based foreground check. The label lookup chains
 * getElapsedDaysFromMinDate, which uses DateUtil, with a digit string that is read from a raw
 * resource once and cached in a static field.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.TempPrefManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;

import calvizo.core.exception.R2SystemException;
import calvizo.core.util.ApplicationUtil;

public class CommonUtil {

    /**
     * These four request codes come back in the permission result callback, so the receiver can
     * tell which of the requests below has finished.
     */
    public static final int REQUEST_CODE_FIRST_TIME = 1;

    public static final int REQUEST_CODE_CALENDAR = 2;

    public static final int REQUEST_CODE_LOCATION = 3;

    public static final int REQUEST_CODE_STORAGE = 4;

    private static final String[] PERMISSIONS_LOCATION = {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    };
    private static final String[] PERMISSIONS_STORAGE = {
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Both calendar permissions are requested and checked together, so hasCalendarPermissions is
     * true only when both are granted.
     */
    private static final String[] PERMISSIONS_CALENDAR = {
        android.Manifest.permission.READ_CALENDAR,
        android.Manifest.permission.WRITE_CALENDAR
    };

    public static boolean hasCalendarPermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_CALENDAR);
    }

    public static boolean hasLocationPermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_LOCATION);
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, PERMISSIONS_STORAGE);
    }

    /**
     * Returns false at the first permission that is not granted, and true only if every entry is
     * granted; an empty array yields true.
     */
    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestFirstTimePermissions(Activity activity, String[] permissions) {
        // Before Android 6.0, permissions are granted at install time and
        // Activity.requestPermissions does not exist, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, REQUEST_CODE_FIRST_TIME);
        }
    }

    public static void requestCalendarPermissions(Fragment fragment) {
        // The result is delivered to this fragment's own permission callback with
        // REQUEST_CODE_CALENDAR.
        fragment.requestPermissions(PERMISSIONS_CALENDAR, REQUEST_CODE_CALENDAR);
    }

    public static void requestLocationPermissions(Fragment fragment) {
        fragment.requestPermissions(PERMISSIONS_LOCATION, REQUEST_CODE_LOCATION);
    }

    public static void requestStoragePermissions(Fragment fragment) {
        fragment.requestPermissions(PERMISSIONS_STORAGE, REQUEST_CODE_STORAGE);
    }

    public static boolean needsSettingsCalendarPermissions(Activity activity) {
        boolean ret = false;
        UserInfoManager manager = UserInfoManager.getInstance(activity);
        if (manager != null) {
            // True only when the flag stored by UserInfoManager is set and the platform says no
            // rationale is needed. Android also reports no rationale after the user chose not to
            // be asked again, and in that case a new request shows no dialog. Only READ_CALENDAR
            // is tested, not WRITE_CALENDAR, and a null manager gives false.
            if (manager.isRequestCalendarPermissionsAfterFirstTime() &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.READ_CALENDAR)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean needsSettingsLocationPermissions(Activity activity) {
        boolean ret = false;
        UserInfoManager manager = UserInfoManager.getInstance(activity);
        if (manager != null) {
            // Same rule as the calendar check, applied to ACCESS_FINE_LOCATION.
            if (manager.isRequestLocationPermissionsAfterFirstTime() &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                ret = true;
            }
        }
        return ret;
    }

    public static boolean needsSettingsStoragePermissions(Activity activity) {
        boolean ret = false;
        UserInfoManager manager = UserInfoManager.getInstance(activity);
        if (manager != null) {
            // Same rule as the calendar check, applied to WRITE_EXTERNAL_STORAGE.
            if (manager.isRequestStoragePermissionsAfterFirstTime() &&
                !ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ret = true;
            }
        }
        return ret;
    }

    public static int getVersionCode(Context context) {
        // Stays -1 when the package lookup throws, because every exception is swallowed.
        int ver = -1;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            ver = info.versionCode;
        } catch (Exception e) {
        }
        return ver;
    }

    public static String getVersionName(Context context) {
        // Stays empty when ApplicationUtil throws R2SystemException or a runtime exception.
        String ver = "";
        try {
            ver = ApplicationUtil.getVersionName(context);
        } catch (R2SystemException e) {
        } catch (RuntimeException e) {
        }
        ver = ver.trim();
        // Spaces become underscores after trimming; for example, " 1.2 beta " turns into
        // "1.2_beta".
        ver = ver.replace(" ", "_");
        return ver;
    }

    public static boolean checkPlayServices(Context mContext) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        // Any other status, such as services missing or needing an update, counts as unavailable.
        return resultCode == ConnectionResult.SUCCESS;
    }

    /**
     * Adds its own cancel flag on top of AsyncTask, so a task can be marked cancelled even when
     * the platform cancel is not called.
     */
    public static abstract class AsyncTaskCompat<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {

        private boolean isCancelled = false;

        /**
         * The platform cancel is called only while the task is RUNNING. For a pending or finished
         * task only the local flag is set, so a pending task that is executed later still runs,
         * and only isCancelledCompat reports the cancel.
         */
        public void cancelCompat(boolean mayInterruptIfRunning) {
            if (!isCancelledCompat()) {
                if (Status.RUNNING == getStatus()) {
                    isCancelled = true;
                    cancel(mayInterruptIfRunning);
                }
            }
            isCancelled = true;
        }

        protected boolean isCancelledCompat() {
            // True after cancelCompat or after a plain AsyncTask.cancel.
            return isCancelled || isCancelled();
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("unchecked")
        public final void executeCompatPararel(Params... params) {
            // From Honeycomb on, plain execute runs tasks one after another on a serial executor,
            // so the thread pool executor is named to let several tasks run at once; older
            // versions fall back to execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                this.execute(params);
            }
        }
    }

    /**
     * Parses a decimal string with an optional leading minus, and throws NumberFormatException on
     * null, on empty input, on a lone character that is not a digit, and on any non-digit. Example
     * "-42": the minus sets the flag, '4' gives 4, '2' gives 4*10+2 = 42, and the sign makes the
     * result -42. Values past the int range wrap under int arithmetic without an error.
     */
    static int intValueOf(String value) {
        int i_value = 0;
        boolean minus = false;
        if (value == null || 0 >= value.length())
            throw new NumberFormatException(value);
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (i == 0) {
                if ('0' <= ch && '9' >= ch)
                    i_value = ch - 48;
                else if (value.length() == 1)
                    throw new NumberFormatException(value);
                else if (ch == '-')
                    minus = true;
                else
                    throw new NumberFormatException(value);
            }
            else if ('0' <= ch && '9' >= ch) {
                // Right after the minus the value is still 0, so the first digit is simply added.
                if (minus && i == 1)
                    i_value += ch - 48;
                else {
                    i_value *= 10;
                    i_value += ch - 48;
                }
            }
            else
                throw new NumberFormatException(value);
        }
        if (minus) {
            i_value = -i_value;
        }
        return i_value;
    }

    static String pad(int c) {
        // Left-pads a single digit to two characters, so 5 becomes "05" and 12 stays "12", which
        // keeps the month and day fields built by convDate at a fixed width.
        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
    }

    public static int getNumberActivities(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(android.app.Activity.ACTIVITY_SERVICE);
        // Asks for at most one task, the topmost, and returns its activity count. The loop returns
        // on the first entry, and 0 is returned when there is no entry.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (taskInfo != null) {
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                return task.numActivities;
            }
        }
        return 0;
    }

    /**
     * Maps each installed app's package name to its ApplicationInfo. The method returns null, not
     * an empty map, when the context or package manager is null or the list is empty.
     */
    private static Map<String, ApplicationInfo> getApplicationInfoMap(Context context) {
        Map<String, ApplicationInfo> appInfoMap = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            if (pm != null) {
                // GET_UNINSTALLED_PACKAGES also lists apps that were uninstalled but kept their
                // data, so those apps count as installed too.
                List<ApplicationInfo> appInfoList = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
                if (appInfoList != null
                    && appInfoList.size() > 0) {
                    appInfoMap = new HashMap<String, ApplicationInfo>();
                    for (ApplicationInfo appInfo : appInfoList) {
                        appInfoMap.put(appInfo.packageName, appInfo);
                    }
                }
            }
        }
        return appInfoMap;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        // Rebuilds the whole map on each call; a null map means false.
        Map<String, ApplicationInfo> appInfoMap = getApplicationInfoMap(context);
        if (appInfoMap != null) {
            return appInfoMap.containsKey(packageName);
        }
        return false;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static int getResourceId(Context context, String resourcName) {
        // getIdentifier returns 0 when no id resource of that name exists in this package.
        return context.getResources().getIdentifier(resourcName, "id", context.getPackageName());
    }

    public static int getResourceStringId(Context context, String resourcName) {
        return context.getResources().getIdentifier(resourcName, "string", context.getPackageName());
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // isInteractive replaces isScreenOn from API 20 (KITKAT_WATCH) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            return pm.isInteractive();
        } else {
            return pm.isScreenOn();
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo nInfo = cManager.getActiveNetworkInfo();
        // When there is no active network the result is null, which counts as not connected.
        return nInfo != null && nInfo.isConnected();
    }

    /**
     * Wait in milliseconds before getPackageNameCurrentHomeApp reads the running task list.
     */
    private static final long TIME_GET_HOME_PACKAGE_NAME_SLEEP = 600;

    private static final String EXCEPT_PREFIX_PACKAGE_NAME_SETTINGS = "com.android.settings";

    /**
     * Returns the activities that answer a home launcher intent, or null when none are left; an
     * empty list is never returned.
     */
    public static List<ResolveInfo> getHomeAppInfos(Context context) {
        List<ResolveInfo> homeAppInfos = null;
        if (context != null) {
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            int flag;
            // On Android 6.0 and later, MATCH_ALL turns off the platform's filtering of results;
            // earlier versions keep only activities that accept the default category.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag = PackageManager.MATCH_ALL;
            } else {
                flag = PackageManager.MATCH_DEFAULT_ONLY;
            }
            List<ResolveInfo> homeAppInfosTmp = pm.queryIntentActivities(intent, flag);

            if (homeAppInfosTmp != null
                && homeAppInfosTmp.size() > 0) {

                Iterator<ResolveInfo> itr = homeAppInfosTmp.iterator();
                while (itr.hasNext()) {
                    // Removing through the iterator keeps the loop valid while entries whose
                    // package starts with com.android.settings are dropped.
                    if (itr.next().activityInfo.packageName.startsWith(EXCEPT_PREFIX_PACKAGE_NAME_SETTINGS)) {
                        itr.remove();
                    }
                }

                if (homeAppInfosTmp.size() > 0) {
                    homeAppInfos = homeAppInfosTmp;
                }
            }
        }
        return homeAppInfos;
    }

    /**
     * Returns the package of the home app that is in front, or null when the top task cannot be
     * read or is not one of the home candidates.
     */
    public static String getPackageNameCurrentHomeApp(Context context) {
        String packageName = null;
        if (context == null) {
            return null;
        }
        List<ResolveInfo> homeAppInfos = getHomeAppInfos(context);
        if (homeAppInfos != null
            && homeAppInfos.size() > 0) {

            // When there is a single candidate, its package is stored through TempPrefManager even
            // if the checks below later return null.
            if (homeAppInfos.size() == 1) {
                TempPrefManager.setHomeAppPackageName(context, homeAppInfos.get(0).activityInfo.packageName);
            }

            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return null;
            } else {
                try {
                    // Blocks the calling thread for 600 ms before the top task is read; an
                    // interrupt just ends the wait early.
                    Thread.sleep(TIME_GET_HOME_PACKAGE_NAME_SLEEP);
                } catch (InterruptedException e) {
                }

                List<ActivityManager.RunningTaskInfo> taskInfos = manager.getRunningTasks(1);
                if (taskInfos != null
                    && taskInfos.size() > 0) {
                    // Only the topmost task is requested, so this is the package of the activity
                    // currently on top.
                    packageName = taskInfos.get(0).topActivity.getPackageName();
                    if (TextUtils.isEmpty(packageName)) {
                        return null;
                    }

                    boolean isHomeApp = false;
                    for (ResolveInfo resolveInfo : homeAppInfos) {
                        if (packageName.equals(resolveInfo.activityInfo.packageName)) {
                            isHomeApp = true;
                            break;
                        }
                    }
                    if (!isHomeApp) {
                        return null;
                    }

                    // On API levels above KitKat and below N, the ps-based check must also report
                    // the package as foreground. From N on, and on KitKat and earlier, that check
                    // is skipped.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                        && !isForeground(packageName)
                        && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        return null;
                    }
                    return packageName;
                }
            }
        }
        return null;
    }

    /**
     * Above KitKat, both the ps-based check and the foreground flag held by UserInfoManager must
     * be true. On KitKat and earlier, the package is compared with the top activity of the first
     * running task. A null context or an empty package gives false.
     */
    public static boolean isForeground(Context context, String packageName) {
        boolean ret = false;
        if (context != null
            && !TextUtils.isEmpty(packageName)) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                UserInfoManager userInfo = UserInfoManager.getInstance(context);
                if (isForeground(packageName) && userInfo != null) {
                    ret = userInfo.isForeground();
                }
            } else {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // The task list is fetched three times here, once for each check.
                ret = (manager.getRunningTasks(1) != null && !(manager.getRunningTasks(1)).isEmpty() && ((ActivityManager.RunningTaskInfo) manager.getRunningTasks(1).get(0)).topActivity.getPackageName().equals(packageName));
            }
        }
        return ret;
    }

    /**
     * The -P option of ps adds a scheduling policy column, and a process line that contains this
     * marker counts as foreground.
     */
    private static final String PCY_FOREGROUND = " fg ";

    /**
     * Runs ps -P and scans its output line by line. Lines that start with root or contain system
     * are skipped, and the first remaining line ending with the package name decides the result.
     * Any failure to run or read the command gives false.
     */
    private static boolean isForeground(String packageName) {
        boolean ret = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                String[] command = { "ps", "-P" };
                Process process = Runtime.getRuntime().exec(command);
                BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                try {
                    while ((line = br.readLine()) != null) {
                        if (!line.startsWith("root") && !line.contains("system")) {
                            if (line.endsWith(packageName)) {
                                ret = line.contains(PCY_FOREGROUND);
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        br.close();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * Counts the days from 1970-01-01 to the calendar's date with the start excluded, so
     * 1970-01-01 gives 0 and the next day gives 1. Calendar months are 0-based, which is the form
     * convDate expects.
     */
    public static int getElapsedDaysFromMinDate(Calendar cal) {
        int days;
        // The -1 makes getRokuyou return null for such dates.
        if (cal.get(Calendar.YEAR) > 2036) {
            // 2036年より後は計算できないことにする
            days = -1;
        } else {
            int start = DateUtil.convDate(1970, 0, 1);
            int end = DateUtil.convDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
            days = DateUtil.calcElapsedDays(start, end, false);
        }
        return days;
    }

    /**
     * Digit string read from the rokuyou_index raw resource and kept for the life of the process;
     * character n holds the table index for the day n days after 1970-01-01.
     */
    private static String mRokuyouIndexs;

    /**
     * Six labels, selected by the digits 0 to 5 in that string.
     */
    private static final String[] TBL_ROKUYOU = {
        "先勝", "友引", "先負", "仏滅", "大安", "赤口"
    };

    private static String getRokuyou(Context context, Calendar cal) {
        return getRokuyou(context, getElapsedDaysFromMinDate(cal));
    }

    public static String getRokuyou(Context context, int days) {
        if (context == null) {
            return null;
        }
        if (days < 0) {
            return null;
        }

        // Loaded on first use, and loaded again whenever the cached string is empty.
        if (mRokuyouIndexs == null || mRokuyouIndexs.length() <= 0) {
            mRokuyouIndexs = readRawTextFile(context, R.raw.rokuyou_index);
        }
        String rokuyou = null;
        // Days beyond the end of the string give null. Example: if character number days is '3',
        // then '3' - '0' = 3 selects the fourth label.
        if (days < mRokuyouIndexs.length()) {
            rokuyou = TBL_ROKUYOU[mRokuyouIndexs.charAt(days) - '0'];
        }
        return rokuyou;
    }

    private static String inStreamToString(InputStream input) throws IOException {
        // Reads the stream as UTF-8 in chunks of up to 1024 characters and appends each chunk
        // until read returns -1.
        InputStreamReader inputReader = new InputStreamReader(input, "UTF-8");
        BufferedReader bufferReader = new BufferedReader(inputReader);
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[1024];
        while (true) {
            int len = bufferReader.read(buffer);
            if (len < 0) {
                break;
            } else {
                sb.append(buffer, 0, len);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the resource text, or null for a null context or when reading fails with an
     * IOException.
     */
    private static String readRawTextFile(Context context, int rawId) {
        if (context == null) {
            return null;
        }
        String buffer = null;
        InputStream input = context.getResources().openRawResource(rawId);
        try {
            buffer = inStreamToString(input);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer;
    }
}
