/*
 * Hosts the main calendar screen by placing a CalendarMainFragment in the container and tracking
 * whether the app is in the foreground. onCreate copies the launching intent's first-boot flag
 * into the fragment's arguments, and adds the fragment only when the fragment manager does not
 * already hold one. onResume marks the user as foreground, resets both passcode flags on
 * CloseSystemDialogsReceiver and registers one system-dialog receiver. onStop marks the user as
 * background and asks AppWidgetAlarmReceiver to refresh the widget. onDestroy unregisters the
 * receiver, which is the one piece of state shared across these callbacks.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.appwidget.AppWidgetAlarmReceiver;
import jp.co.solnevan.mtl.pocketcalendar.fragment.CalendarMainFragment;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.receiver.CloseSystemDialogsReceiver;

public class CalendarFragmentActivity extends CommonFragmentActivity {
    /** 初回起動 */
    public static final String FIRST_BOOT = "first_boot";

    /**
     * Receiver for ACTION_CLOSE_SYSTEM_DIALOGS. It is created lazily by createCloseSystemDialogs
     * and set back to null after unregistering, so null means it is not registered.
     */
    private BroadcastReceiver mCloseSystemDialogsReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the views inflated
        // below pick it up.
        setTheme(R.style.AppTheme_Calendar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_calendar_layout);

        Fragment fragment = new CalendarMainFragment();
        Intent i = getIntent();
        Bundle b = new Bundle();
        if (i != null && i.hasExtra(FIRST_BOOT)) {
            b.putBoolean(FIRST_BOOT, i.getBooleanExtra(FIRST_BOOT, false));
            i.getExtras().remove(FIRST_BOOT);
        }
        fragment.setArguments(b);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // After a recreation such as rotation, the fragment manager restores the earlier
        // CalendarMainFragment, and adding another one would stack a second copy in the container.
        // In that case the fragment and bundle built above are simply not used.
        boolean isFirst = true;
        List<Fragment> fragList = getSupportFragmentManager().getFragments();
        if (fragList != null) {
            for (Fragment f : fragList) {
                if (f instanceof CalendarMainFragment) {
                    isFirst = false;
                }
            }
        }
        if (isFirst) {
            ft.add(R.id.fragment_layout_container, fragment).commit();
        }

        // The soft keyboard stays hidden on entry, and the window is not resized or panned when a
        // keyboard does appear.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
    }

    @Override
    public void onResume() {
        UserInfoManager u = UserInfoManager.getInstance(getApplicationContext());
        u.setIsForeground(true);
        CloseSystemDialogsReceiver.setIsStartingPasscode(false);
        CloseSystemDialogsReceiver.setIsCreatedPasscode(false);
        // ホームキー押下等を検知するブロードキャストレシーバー
        if (mCloseSystemDialogsReceiver == null) {
            registerReceiver(createCloseSystemDialogs(), new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        super.onResume();
    }

    /**
     * Returns the cached receiver, or creates one, stores it in the field and returns it.
     */
    private BroadcastReceiver createCloseSystemDialogs() {
        return mCloseSystemDialogsReceiver != null ? mCloseSystemDialogsReceiver : (mCloseSystemDialogsReceiver = new CloseSystemDialogsReceiver());
    }

    @Override
    protected void onStop() {
        UserInfoManager u = UserInfoManager.getInstance(getApplicationContext());
        u.setIsForeground(false);
        AppWidgetAlarmReceiver.updateAppWidget(getApplicationContext(), "jp.co.solnevan.mtl.pocketcalendar.APP_WIDGET_MAIN_ON_STOP");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. Catching that here lets
        // super.onDestroy still run.
        try {
            // レシーバーの登録解除
            if (mCloseSystemDialogsReceiver != null) {
                unregisterReceiver(mCloseSystemDialogsReceiver);
                mCloseSystemDialogsReceiver = null;
            }
        } catch (Exception e) {

        }
        super.onDestroy();
    }

}
