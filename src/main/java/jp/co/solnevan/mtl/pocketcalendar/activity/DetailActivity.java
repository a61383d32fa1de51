/*
 * Shows the detail and edit screen for one event, using the full window with the toolbar hidden
 * and hosting EditEventDetailFragment. The EVENT_ENTITY, _X, _Y and is_copy extras from the
 * launching intent are copied into the fragment's arguments, with -1, -1 and false as defaults
 * when they are absent. The fragment is added only on first creation, and finish turns off the
 * exit animation.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.EditEventDetailFragment;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;

/**
 * 予定等の詳細Activityクラス
 */
public class DetailActivity extends CommonFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_activity_layout);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setVisibility(View.GONE);
        // The window is stretched to fill the screen in both directions.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        Fragment detailFragment = new EditEventDetailFragment();
        if (getIntent() != null) {
            Bundle b = new Bundle();
            EventEntity entity = (EventEntity)getIntent().getSerializableExtra("EVENT_ENTITY");
            b.putSerializable("EVENT_ENTITY", entity);
            b.putInt("_X", getIntent().getIntExtra("_X", -1));
            b.putInt("_Y", getIntent().getIntExtra("_Y", -1));
            b.putBoolean("is_copy", getIntent().getBooleanExtra("is_copy", false));
            detailFragment.setArguments(b);
        }
        // On recreation the fragment manager restores the earlier fragment, so a new one is added
        // only when there is no saved state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_layout_container, detailFragment)
                    .commit();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Calling overridePendingTransition(0, 0) right after finish replaces the closing
        // animation with none.
        overridePendingTransition(0, 0);
    }
}
