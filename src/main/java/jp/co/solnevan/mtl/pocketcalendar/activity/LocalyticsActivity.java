/*
 * Base for screens that extend plain Activity. It ties the analytics session from LocalyticsUtil
 * to the lifecycle: the session is opened and an upload requested in onCreate, reopened on every
 * resume, and closed with an upload requested on every pause.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.app.Activity;
import android.os.Bundle;

import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;

public class LocalyticsActivity extends Activity {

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
        // The session is closed and an upload requested before super.onPause. This happens each
        // time the screen leaves the foreground.
        LocalyticsUtil.getLocalyticsSession(this).close();
        LocalyticsUtil.getLocalyticsSession(this).upload();
        super.onPause();
    }
}
