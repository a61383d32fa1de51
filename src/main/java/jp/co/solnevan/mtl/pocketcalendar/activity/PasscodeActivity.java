/*
 * Hosts SettingPasscodeFragment as a passcode entry screen with a white background and no visible
 * toolbar or shadow. The fragment's arguments carry from_passcode_activity=true. While the
 * activity is resumed, CloseSystemDialogsReceiver records it as created and no longer starting,
 * and the created flag is cleared in onDestroy. The screen is tagged as "pass" with
 * LocalyticsUtil.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.SettingPasscodeFragment;
import jp.co.solnevan.mtl.pocketcalendar.receiver.CloseSystemDialogsReceiver;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

/**
 * パスコード入力画面Activityクラス
 */
public class PasscodeActivity extends LocalyticsFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_layout);

        findViewById(R.id.fragment_activity_layout).setBackgroundColor(Color.WHITE);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        // INVISIBLE keeps the toolbar's space in the layout, while the shadow is set to GONE and
        // takes no space.
        toolbar.setVisibility(View.INVISIBLE);
        findViewById(R.id.toolbar_shadow).setVisibility(View.GONE);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new SettingPasscodeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_passcode_activity", true);
        fragment.setArguments(bundle);
        // On recreation the fragment manager restores the earlier fragment, so the new one is
        // added only on first creation.
        if (savedInstanceState == null) {
            ft.add(R.id.fragment_layout_container, fragment).commit();
        }
        LocalyticsUtil.tagScreen(this, "pass");
    }


    @Override
    protected void onResume() {
        super.onResume();
        // CalendarFragmentActivity resets both flags to false when it resumes, so they stay true
        // only while this screen is the one in front.
        CloseSystemDialogsReceiver.setIsCreatedPasscode(true);
        CloseSystemDialogsReceiver.setIsStartingPasscode(false);
    }

    @Override
    protected void onDestroy() {
        CloseSystemDialogsReceiver.setIsCreatedPasscode(false);
        super.onDestroy();
    }
}
