/*
 * Decides when to prompt about an external app's package and handles the prompt's buttons. cntUp
 * increments a registered-event count kept in UserInfoManager and raises a show flag when the
 * count reaches exactly 10, 100 or 300; canShow reads that flag back. showDialog chooses the
 * dialog from whether a mets code is stored and whether the package is installed, shows it through
 * MessageFragmentDialog with this object as listener, and then clears the flag. showDialog must
 * run before any button callback, because the callbacks use the activity it stores.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.SettingActivity;
import jp.co.solnevan.mtl.pocketcalendar.fragment.MessageFragmentDialog;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

import calvizo.core.util.StringUtil;

public class OshareTenkiDialogInfoManager implements MessageFragmentDialog.onClickDialogButtonListener{

    /**
     * Created by the first getInstance call; the context passed to later calls is ignored.
     */
    private static OshareTenkiDialogInfoManager sInstance;

    private Context mContext;
    /**
     * Set by each showDialog call and used by the button handlers to log and start activities.
     */
    private Activity mActivity;

    private final int SHOW_CNT10 = 10;
    private final int SHOW_CNT100 = 100;
    private final int SHOW_CNT300 = 300;

    public OshareTenkiDialogInfoManager(Context context){

        mContext = context;

    }
    public static synchronized OshareTenkiDialogInfoManager getInstance(Activity activity) {

        if(sInstance == null){
            // Keeps the application context rather than the activity, so the shared instance does
            // not hold an Activity.
            sInstance = new OshareTenkiDialogInfoManager(activity.getApplicationContext());
        }

        return sInstance;
    }

    public static synchronized OshareTenkiDialogInfoManager getInstance(Context context) {

        if(sInstance == null){
            sInstance = new OshareTenkiDialogInfoManager(context);
        }

        return sInstance;
    }

    public void cntUp(){
        UserInfoManager info = UserInfoManager.getInstance(mContext);

        info.addRegisterEventCnt();
        int eventCnt = info.getRegisterEventCnt();

        // Only exact counts raise the flag; e.g. going from 99 to 100 sets it, but 101 does not.
        switch(eventCnt){
            case SHOW_CNT10:
            case SHOW_CNT100:
            case SHOW_CNT300:
                info.setShowOshareTenkiDialog(true);
                break;
        }
    }


    public boolean canShow(){

        boolean can = false;

        boolean isDebug = false;

        if (isDebug){
            can = true;
        }else{
            UserInfoManager info = UserInfoManager.getInstance(mContext);

            can = info.getShowOshareTenkiDialog();
        }

        return can;
    }

    /**
     * With show false and the app installed, nothing happens. With a mets code and the app
     * installed, a one-button notice (id 1000) is shown; with a mets code and no app, a two-button
     * install prompt (id 1002). Without a mets code it returns and leaves the flag unchanged.
     */
    public void showDialog(Activity activity, FragmentManager fm, boolean show){

        mActivity = activity;

        boolean haveApp = haveOshareTenki();
        String mets_code = UserInfoManager.getInstance(mContext).getMetsCode();

        if(!show && haveApp){

            return;
        }

        Bundle args = new Bundle();

        if(mets_code != null && haveApp){
            // メッセージだけ
            args.putInt("dialog_id", 1000);
            args.putInt("dialog_buttons", 1);

            args.putString("dialog_title_text", mContext.getString(R.string.label_dialog_how_to_launch_title));
            args.putString("dialog_message_text", mContext.getString(R.string.label_dialog_how_to_launch_msg));
            args.putString("dialog_posi_text", mContext.getString(R.string.ok));	// OK

        }else if(mets_code != null && !haveApp){

            UserInfoManager info = UserInfoManager.getInstance(mContext);

            // The count is read before it is incremented, so the logged value is the number of
            // earlier displays.
            int cnt = info.getRequestOshareTenkiPopupCnt();

            info.addRequestOshareTenkiPopupCnt();

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("count", String.valueOf(cnt));
            LocalyticsUtil.tagEvent(mContext, "schedule_osharetenki_pu_display", data);

            args.putInt("dialog_id", 1002);
            args.putInt("dialog_buttons", 2);

            args.putString("dialog_title_text", mContext.getString(R.string.label_dialog_not_have_oshare_tenki_area_title));
            args.putString("dialog_message_text", mContext.getString(R.string.label_dialog_not_have_oshare_tenki_area_msg));
            args.putString("dialog_posi_text", mContext.getString(R.string.label_dialog_title_not_have_oshare_tenki_area_posi_text));		// インストール
            args.putString("dialog_nega_text", mContext.getString(R.string.cancel));
        }else{
            return;
        }

        // The dialog cannot be dismissed by back or an outside tap, so one of its buttons must
        // close it.
        args.putBoolean("dialog_cancelable", false);

        MessageFragmentDialog.show(fm, args, this);

        // The flag is cleared only once a dialog has actually been shown.
        UserInfoManager.getInstance(mContext).setShowOshareTenkiDialog(false);
    }

    public void showDialog(Activity activity, FragmentManager fm){
        showDialog(activity, fm, true);
    }

    private void goToMarket(){

        // Opens the store details page for the same package name that haveOshareTenki queries,
        // started as a new task.
        String url = String.format("market://details?id=%s", "jp.co.solnevan.mtl.osharetenki");
        Uri uri = Uri.parse(url);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);

        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mActivity.startActivity(mIntent);
    }

    private void startSettingActivity(int menu_id){

        Intent i = new Intent(mContext, SettingActivity.class);

        i.putExtra("menu", menu_id);
        mActivity.startActivity(i);
    }

    /**
     * Asks the PackageManager for activities of an intent limited to that package; it returns true
     * only when a match with a non-empty class and package name is found, and false for an empty
     * result.
     */
    private boolean haveOshareTenki(){

        String className = null;
        String packegeName = null;
        String appName = "jp.co.solnevan.mtl.osharetenki";

        Intent intent = new Intent();

        intent.setPackage(appName);

        final PackageManager pm = mContext.getPackageManager();

        final List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

        for (ResolveInfo rInfo : resolveInfos) {
            if (appName.equals(rInfo.activityInfo.packageName)) {
                className = rInfo.activityInfo.name;
                packegeName = rInfo.activityInfo.packageName;
                break;
            }
        }
        if(resolveInfos != null)resolveInfos.clear();

        if(StringUtil.isNotEmpty(className) && StringUtil.isNotEmpty(packegeName)){
            return true;	// app installed
        }

        return false;
    }

    @Override
    public void onClickPositiveButton(int id) {
        switch(id){
            case 1002:

                LocalyticsUtil.tagEvent(mActivity, "schedule_install_tapped");
                goToMarket();
                break;

            case 1001:
                startSettingActivity(R.id.setting_menu_area_weather);
                break;
        }
    }

    @Override
    public void onClickNeutralButton(int id) {

    }

    @Override
    public void onClickNegativeButton(int id) {
        switch(id){
            case 1002:

                LocalyticsUtil.tagEvent(mActivity, "schedule_cancel_tapped");
                break;
        }


    }

    @Override
    public ListView createEventOperationsList(int id, ListView listView) {

        return null;
    }

    @Override
    public void onCancel(int id) {
    }
}
