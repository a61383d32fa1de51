/*
 * Process-wide manager for review prompting. login() is called when the calendar opens: it updates
 * the stored login-day count and the last login time in UserInfoManager, and records in memory
 * whether today is a new login day. showEnqueteDialogIfDue reads that flag together with the
 * stored threshold, so it must run after login() in the same process. The other dialogs and the
 * go/send methods are called from the dialogs' button listeners and open the store, the survey,
 * help, the privacy page or a mail draft.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.Calendar;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.SettingActivity;
import jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SupportWebViewFragment;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;

/**
 * Process-wide singleton for the survey, review and opinion dialogs and the pages their buttons
 * lead to. It also keeps the count of days the calendar was opened in the current week.
 */
public class RatingDialogInfoManager {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static RatingDialogInfoManager sInstance;

    private static final String QUESTANT_URL = "https://questant.jp/q/SURVEY_ID";
    private static final String SUPPORT_MAIL = "support@help.example";

    private final Context mContext;
    /** Whether the last login() counted a new login day. */
    private boolean mNewLoginDay;

    private RatingDialogInfoManager(Context context) {
        mContext = context;
    }

    /**
     * Keeps the application context so the singleton does not hold the activity.
     */
    public static synchronized RatingDialogInfoManager getInstance(Activity activity) {
        // Only the first caller's application context is kept; later activities get the same
        // instance.
        if (sInstance == null) {
            sInstance = new RatingDialogInfoManager(activity.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Counts the day as one of this week's login days: a login on a new day adds one, and the
     * first login of a new week starts the count again.
     */
    public void login() {
        UserInfoManager info = UserInfoManager.getInstance(mContext);
        Calendar now = Calendar.getInstance();
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(info.getLastLoginTime());

        // Setting DAY_OF_WEEK on a copy of now moves it to the locale's first day of the current
        // week, and the time is then cleared. On a Wednesday in a Sunday-first locale this gives
        // Sunday 00:00:00.000.
        Calendar weekStart = (Calendar) now.clone();
        weekStart.set(Calendar.DAY_OF_WEEK, weekStart.getFirstDayOfWeek());
        weekStart.set(Calendar.HOUR_OF_DAY, 0);
        weekStart.set(Calendar.MINUTE, 0);
        weekStart.set(Calendar.SECOND, 0);
        weekStart.set(Calendar.MILLISECOND, 0);
        // A last login before this week resets the count, and this happens before the add below,
        // so the first login of a week makes the count 1. With no login ever stored the time is 0,
        // the 1970 epoch, which is also before weekStart.
        if (last.before(weekStart)) {
            info.resetLoginCnt();
        }
        // Year and day of year are both compared, so the same date in another year still counts as
        // new. A second open on the same day leaves the count unchanged and the flag false.
        mNewLoginDay = info.getLastLoginTime() == 0 || last.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || last.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR);
        if (mNewLoginDay) {
            info.addLoginCnt();
        }
        // Always stored, even when the day is not new.
        info.setLastLoginTime(now.getTimeInMillis());
    }

    /**
     * The survey question (1011), when the last login() counted a new login day and this week's
     * count has reached the count the recommended-apps service gives, until the review button of
     * 1012 is tapped: yes leads to the review request, no to the opinion request.
     */
    public void showEnqueteDialogIfDue(Activity activity, FragmentManager fm, MessageFragmentDialog.onClickDialogButtonListener listener) {
        UserInfoManager info = UserInfoManager.getInstance(mContext);
        // mNewLoginDay is not stored, so the dialog shows only when login() in this process
        // counted a new day. With a count of 3 and a threshold of 5, nothing is shown.
        if (!mNewLoginDay || !info.getShowRatingDialog() || info.getLoginCnt() < info.getShowRatingDialogCnt()) {
            return;
        }
        show(activity, fm, listener, 1011, R.string.label_dialog_enquete_title, R.string.label_dialog_enquete_msg,
                R.string.label_dialog_enquete_posi_text, R.string.label_dialog_enquete_nega_text, 0);
    }

    /**
     * The review request (1012): the positive button leads to the store page.
     */
    public void showRatingsDialog(Activity activity, FragmentManager fm, MessageFragmentDialog.onClickDialogButtonListener listener) {
        show(activity, fm, listener, 1012, R.string.label_dialog_review_title, R.string.label_dialog_review_msg,
                R.string.label_dialog_review_posi_text, R.string.label_dialog_review_nega_text, 0);
    }

    /**
     * The opinion request (1013): the survey, help, or cancel.
     */
    public void showOpinionsRequestsDialog(Activity activity, FragmentManager fm, MessageFragmentDialog.onClickDialogButtonListener listener) {
        show(activity, fm, listener, 1013, R.string.label_dialog_opinion_title, R.string.label_dialog_opinion_msg,
                R.string.label_dialog_opinion_posi_text, R.string.cancel, R.string.label_dialog_opinion_neutral_text);
    }

    /**
     * A message dialog that is not cancelable, with two buttons, or three when a neutral text is given.
     */
    private static void show(Activity activity, FragmentManager fm, MessageFragmentDialog.onClickDialogButtonListener listener,
            int dialogId, int title, int message, int posi, int nega, int neutral) {
        Bundle args = new Bundle();
        args.putInt("dialog_id", dialogId);
        // 0 is never a valid resource id, so it means that there is no neutral button.
        args.putInt("dialog_buttons", neutral == 0 ? 2 : 3);
        args.putString("dialog_title_text", activity.getString(title));
        args.putString("dialog_message_text", activity.getString(message));
        args.putString("dialog_posi_text", activity.getString(posi));
        args.putString("dialog_nega_text", activity.getString(nega));
        if (neutral != 0) {
            args.putString("dialog_neutral_text", activity.getString(neutral));
        }
        // Not cancelable, so the dialog closes only through a button and the listener always hears
        // the choice.
        args.putBoolean("dialog_cancelable", false);
        MessageFragmentDialog.show(fm, args, listener);
    }

    public void goToMarket(Activity activity) {
        view(activity, "market://details?id=" + activity.getPackageName());
    }

    public void goToQuestant(Activity activity) {
        view(activity, QUESTANT_URL);
    }

    /**
     * The support menu, where the help page is.
     */
    public void goToHelp(Activity activity) {
        Intent intent = new Intent(activity, SettingActivity.class);
        intent.putExtra(SettingActivity.KEY_INTENT_SETTING_MENU, R.id.setting_menu_support);
        activity.startActivity(intent);
    }

    /**
     * The privacy policy page that ships with the app, over the current screen.
     */
    public void goToPrivacyPolicy(Activity activity) {
        // The activity must be a FragmentActivity whose layout has fragment_layout_container, or
        // the cast or the replace fails. addToBackStack lets Back return to the previous screen.
        SupportWebViewFragment fragment = new SupportWebViewFragment();
        Bundle args = new Bundle();
        args.putString("title", activity.getString(R.string.label_support_privacy_policy));
        args.putString("url", "file:///android_asset/html/privacy.html");
        fragment.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_layout_container, fragment).addToBackStack(null).commit();
    }

    public void sendMail(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + SUPPORT_MAIL));
        // The subject string resource is formatted with the version name, device name and OS
        // release, in that order.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.label_support_mail_subject,
                CommonUtil.getVersionName(activity), Build.DEVICE, Build.VERSION.RELEASE));
        // With no app for mailto, the exception is caught and nothing happens.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no mail app
        }
    }

    private static void view(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK opens the target in its own task instead of on top of this app's stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A URL nothing can handle is ignored rather than crashing the app.
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // nothing can open it
        }
    }
}
