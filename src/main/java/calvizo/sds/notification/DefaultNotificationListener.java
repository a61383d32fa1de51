/*
 * Default handler for the server's update and notice lists: it shows one message in a plain OK
 * dialog. Subclasses get helpers to open the app's store page and to end the app. killApp records
 * the termination time in the same preference key the crash handler uses.
 */
package calvizo.sds.notification;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import calvizo.sds.util.NotificationUtil.AppNotificationInfo;
import calvizo.sds.util.NotificationUtil.AppVersionInfo;
import calvizo.sds.util.NotificationUtil.OnNotificationListener;

/**
 * Shows what the server holds for this app: the first version entry, else the first notice.
 */
public class DefaultNotificationListener implements OnNotificationListener {

    protected Context mContext;

    public DefaultNotificationListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onNotify(List<AppVersionInfo> versionInfoList, List<AppNotificationInfo> notificationInfoList) {
        // A dialog needs a live activity window, so an application context or a finishing activity
        // shows nothing.
        if (!(mContext instanceof Activity) || ((Activity) mContext).isFinishing()) {
            return;
        }
        // The message is taken from the version list first; the notice list is read only when
        // there is no version entry. A null message shows no dialog.
        String message = null;
        if (!versionInfoList.isEmpty()) {
            message = versionInfoList.get(0).message;
        } else if (!notificationInfoList.isEmpty()) {
            message = notificationInfoList.get(0).getProperty("title");
        }
        if (message != null) {
            // The null click listener means OK only dismisses the dialog.
            new AlertDialog.Builder(mContext).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }

    protected void showGooglePlay() {
        final String pkg = mContext.getPackageName();
        try {
            // The market scheme opens the store app. With no store app the
            // ActivityNotFoundException falls back to the web page, and NEW_TASK lets this work
            // from a non-activity context.
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * Ends the app. The time is kept so that NotificationUtil.init can tell a relaunch right after it.
     */
    protected void killApp() {
        // commit is synchronous, so the time is on disk before the process is killed two lines
        // below.
        mContext.getSharedPreferences("sds", Context.MODE_PRIVATE).edit().putLong("sds_termination_time", System.currentTimeMillis()).commit();
        if (mContext instanceof Activity) {
            ((Activity) mContext).finish();
        }
        // Killing the process only after finish() ends the activity as well as every other
        // component of the app.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
