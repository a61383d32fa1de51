/*
 * Shows the first-run guide by hosting a SupportGuideFragment under a toolbar, and offers one
 * always-visible toolbar action that ends the guide. Choosing that action marks the guide as read
 * in UserInfoManager and re-registers the one-day notification alarm. It then opens
 * CalendarFragmentActivity flagged as a first boot and finishes this screen. The hosted page can
 * hide or show the action through setVisibleMenu, and reports its current page through setPage,
 * which decides which skip event is tagged.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SupportGuideFragment;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;

public class TutorialActivity extends LocalyticsFragmentActivity {

    /**
     * Menu.FIRST is used as the item id so the same id can be matched in onOptionsItemSelected and
     * removed in setVisibleMenu.
     */
    public final static int START_CALENDAR_ITEM_ID = Menu.FIRST;
    /**
     * Kept from onCreateOptionsMenu; it stays null until the menu is first built, and
     * setVisibleMenu does nothing while it is null.
     */
    private Menu mMenu;
    /**
     * Current guide page as last reported by setPage; it is 0 until setPage is called.
     */
    private int mPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity_layout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SupportGuideFragment();
        Bundle b = new Bundle();
        b.putBoolean("from_tutorial_activity", true);
        fragment.setArguments(b);
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier one, and adding again would stack a second guide.
        if (savedInstanceState == null) {
            ft.add(R.id.fragment_layout_container, fragment).commit();
        }

        LocalyticsUtil.tagScreen(this, "tutorial");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    // バックキーを無効にする
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true without calling super consumes every key-up event, not only the back key.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;

        MenuItem menuItem = menu.add(Menu.NONE, START_CALENDAR_ITEM_ID, 1, "start_calendar");
        menuItem.setTitle(R.string.label_tutorial_start_calendar_menu);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // ツールバーのメニューを表示していないのでmenu.addで追加したもののみ
        case START_CALENDAR_ITEM_ID: {
            // ユーザー情報を取得
            UserInfoManager userInfoManager = UserInfoManager.getInstance(this);
            // 初回起動をfalseにする
            userInfoManager.setReadGuide(true);

            Intent intent = new Intent(this, CalendarFragmentActivity.class);
            // 再利用
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // パラメータ
            intent.putExtra("first_boot", true);
                        
            // 通知を再登録
            NotificationUtil.removeAlarm(this, NotificationUtil.ONE_DAY_NOTIFICATION_ALARM_ID);
            // Scheduled with the time saved in user settings, right after the previous one-day
            // alarm is removed by its id.
            NotificationUtil.setOneDayNotification(this, userInfoManager.getSettingOneDayNotificationTime());
            
            startActivity(intent);
            overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit);
            finish();
            
            // Runs after finish(); only pages 0 and 1 record a skip event, and any other page
            // value tags nothing.
            switch (mPage) {
            case 0:
                LocalyticsUtil.tagEvent(this, "tutorial_1st_skip_tapped");
                break;
            case 1:
                LocalyticsUtil.tagEvent(this, "tutorial_2nd_skip_tapped");
                break;
            }
        }
        default: {
            break;
        }
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Removing before adding means repeated calls never leave two items with this id; passing
     * false just leaves the item removed.
     */
    public void setVisibleMenu(boolean bool) {
        if (mMenu != null) {
            mMenu.removeItem(START_CALENDAR_ITEM_ID);
            if (bool) {
                MenuItem menuItem = mMenu.add(Menu.NONE, START_CALENDAR_ITEM_ID, 1, "start_calendar");
                menuItem.setTitle(R.string.label_tutorial_start_calendar_menu);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
    }

    public void setPage(int page) {
        mPage = page;

    }
}
