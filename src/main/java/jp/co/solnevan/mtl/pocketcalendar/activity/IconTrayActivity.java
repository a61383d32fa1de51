/*
 * Shows an EventIconTrayView as an icon picker and returns the choice as the activity's result
 * code. Lifting a finger on an icon sets the result to that icon entity's id. The close button and
 * a tap outside the tray both set 0. Every path finishes with only the icon_tray_down_exit
 * animation as the exit.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconImageView;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconTrayView;

public class IconTrayActivity extends LocalyticsActivity {
    public static final String TAG = IconTrayActivity.class.getSimpleName();

    @Override
    protected void onCreate(final Bundle savedInstance) {
        LogUtil.d(TAG, "onCreate");
        super.onCreate(savedInstance);
        setContentView(R.layout.icon_tray_activity);
        final EventIconTrayView eventIconTrayView = (EventIconTrayView)findViewById(R.id.icon_tray);
        final Activity activity = this;
        // The listener returns true for every event, so the icon view consumes the whole touch
        // sequence and receives the ACTION_UP that makes the choice. The cast means the tray must
        // attach this listener only to EventIconImageView instances.
        View.OnTouchListener listener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EventIconImageView eventIconImageView = (EventIconImageView) v;
                    EventIconEntity iconEntity = eventIconImageView.iconEntity;
                    // The caller reads the icon id from resultCode. The close and outside-tap
                    // paths below send 0 instead.
                    activity.setResult(iconEntity.id);
                    activity.finish();
                    // With 0 as the enter animation and icon_tray_down_exit as the exit, the tray
                    // appears to slide away as it closes.
                    activity.overridePendingTransition(0, R.anim.icon_tray_down_exit);
                }
                return true;
            }
        };
        eventIconTrayView.setEventIconTouchListener(listener);

        eventIconTrayView.setup();

        // The close button is looked up inside the tray view, after setup() has run on the tray.
        final ImageButton closeButton = (ImageButton)eventIconTrayView.findViewById(R.id.icon_tray_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(0);
                activity.finish();
                activity.overridePendingTransition(0, R.anim.icon_tray_down_exit);
            }
        });

        FrameLayout outside = (FrameLayout)findViewById(R.id.icon_tray_outside);
        // Clearing the touch listener leaves the click listener below to handle taps on the area
        // around the tray.
        outside.setOnTouchListener(null);
        outside.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(0);
                activity.finish();
                activity.overridePendingTransition(0, R.anim.icon_tray_down_exit);
            }
        });
    }
}
