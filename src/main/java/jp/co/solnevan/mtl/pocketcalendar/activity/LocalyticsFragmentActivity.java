/*
 * Same analytics session handling as LocalyticsActivity, but for AppCompatActivity screens.
 * CommonFragmentActivity and PasscodeActivity build on it: the session opens and uploads on
 * create, reopens on resume, and closes then uploads on pause.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

public class LocalyticsFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalyticsUtil.getLocalyticsSession(this).open(); // open the session
        LocalyticsUtil.getLocalyticsSession(this).upload(); // upload any data
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalyticsUtil.getLocalyticsSession(this).open();
    }

    @Override
    protected void onPause() {
        LocalyticsUtil.getLocalyticsSession(this).close();
        LocalyticsUtil.getLocalyticsSession(this).upload();
        super.onPause();
    }
}
