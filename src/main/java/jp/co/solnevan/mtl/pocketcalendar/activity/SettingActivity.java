/*
 * Hosts a single settings screen, chosen by a menu item id passed as an int intent extra, and adds
 * the matching fragment as the only back-stack entry. The toolbar home button and the back key
 * both go through prev(), which closes the activity once only that root entry is left. Results
 * from activities started by child fragments come back through onActivityResult. They are
 * forwarded by request code to the fragment found under a tag, and that fragment must implement
 * OnFragmentResultListener. Opening and closing both use the fade animations.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.ViewGroup;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.CommonFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingFirstCalendarFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingNotificationTimeFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingOneDayNotificationFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingPasscodeFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingSupportFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingSyncCalendarFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingWeatherAreaFragment;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SupportBackupFragment;

/*
 * 設定ActivityClass
 */
public class SettingActivity extends CommonFragmentActivity implements CommonFragment.PagingFragmentListener {
    public static final String TAG = SettingActivity.class.getSimpleName();

    // 呼び出し元のパターン取得用
    public static final String KEY_INTENT_SETTING_MENU = "menu";

    // バックキーのイベント
    private static boolean mIsLockBackKey = false;

    /**
     * Implemented by fragments that want forwarded activity results; onActivityResult casts
     * whatever fragment it finds under a mapped tag to this type, so such a fragment that does not
     * implement it raises ClassCastException.
     */
    public interface OnFragmentResultListener {
        public abstract void onFragmentResult(int requestCode, int resultCode, Intent data);
    }

    /*
     *  (非 Javadoc)
     * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /*
     * (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity_layout);
        // Fade in on open, matching the fade applied again in finish().
        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);

        // ツールバー
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is only installed when the activity is not already finishing.
        if (!isFinishing()) {
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            }
        }

        // Stretches the window to the full screen in both directions.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The flag is static, so it is cleared for each new instance before any back handling can
        // read it.
        mIsLockBackKey = false;
        Fragment fg = null;
        String fgTag = "";
        // With no extra the value is 0, which matches no menu id, so fg stays null and nothing is
        // added to the container.
        switch (getIntent().getIntExtra(KEY_INTENT_SETTING_MENU, 0)) {
        // Only the weather and sync fragments get a tag, because onActivityResult finds them by
        // tag for request codes 10001, 20002 and 20001. The others are added with an empty tag.
        case R.id.setting_menu_area_weather:
            fg = new SettingWeatherAreaFragment();
            fgTag = SettingWeatherAreaFragment.TAG;
            break;
        case R.id.setting_menu_notification:
            fg = new SettingNotificationTimeFragment();
            break;
        case R.id.setting_menu_all_notification:
            fg = new SettingOneDayNotificationFragment();
            break;
        case R.id.setting_menu_sync_calendar:
            fg = new SettingSyncCalendarFragment();
            fgTag = SettingSyncCalendarFragment.TAG;
            break;
        case R.id.setting_menu_first_setting:
            fg = new SettingFirstCalendarFragment();
            break;
        case R.id.setting_menu_passcode_lock:
            fg = new SettingPasscodeFragment();
            break;
        case R.id.setting_menu_support:
            fg = new SettingSupportFragment();
            break;
        default:
            break;
        }

        if (fg != null) {
            // Clearing earlier entries makes the new fragment the only back-stack entry, which
            // prev() relies on when it treats a count of 1 as the root screen.
            popBackStackAll();

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.fragment_layout_container, fg, fgTag);
            // Putting the root on the back stack gives a count of 1, so a back press reaches
            // prev() and finishes the activity instead of popping to an empty container.
            ft.addToBackStack(null);

            ft.commit();
        }
    }

    /** バックスタックに入っているFragmentを全てpopする
     * @return 残りのバックスタックエントリ数
     */
    public int popBackStackAll() {
        // Pops from the first entry inclusively, which removes that entry and everything above it,
        // then returns the count read afterwards; on an empty stack it returns 0 without popping.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        if (count > 0) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(0);
            if (entry != null) {
                getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
            count = getSupportFragmentManager().getBackStackEntryCount();
        }
        return count;
    }

    @Override
    public void prev() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // One entry means the root settings fragment is showing, so the activity closes instead of
        // popping it.
        if (fragmentManager.getBackStackEntryCount() == 1) {
            finish();
        } else if (fragmentManager.getBackStackEntryCount() == 0) {
            // With no entries, the static lock lets onBackPressed run only once until the flag is
            // reset by onCreate or onDestroy.
            if (!mIsLockBackKey) {
                mIsLockBackKey = true;
                onBackPressed();
            }
        } else {
            // Two or more entries: onBackPressed pops one nested screen.
            onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the toolbar home button, is treated as back navigation.
        prev();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key-up and consumed by returning true, so the key is not processed
        // again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            prev();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = null;

        // Request codes 10001 and 20002 both go to the weather fragment, and 20003 goes to the
        // backup fragment, which this activity does not add itself. When nothing is registered
        // under the tag, the result is dropped.
        switch (requestCode) {
        case 20001:
            fragment = fragmentManager.findFragmentByTag(SettingSyncCalendarFragment.TAG);
            break;
        case 10001:
        case 20002:
            fragment = fragmentManager.findFragmentByTag(SettingWeatherAreaFragment.TAG);
            break;
        case 20003:
            fragment = fragmentManager.findFragmentByTag(SupportBackupFragment.TAG);
            break;
        default:
            break;
        }

        if (fragment != null) {
            OnFragmentResultListener listener = (OnFragmentResultListener)fragment;

            listener.onFragmentResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Fade out on close, mirroring the animation in onCreate.
        overridePendingTransition(R.anim.activity_fadein, R.anim.activity_fadeout);
    }

    @Override
    public void onDestroy() {
        // The lock is static and outlives the instance, so it is reset here as well.
        mIsLockBackKey = false;
        super.onDestroy();
    }
}
