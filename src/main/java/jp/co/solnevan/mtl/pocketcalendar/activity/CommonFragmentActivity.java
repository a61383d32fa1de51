/*
 * Base activity for screens built from fragments that replace one another inside
 * R.id.fragment_layout_container. Fragments navigate through the PagingFragmentListener callbacks:
 * next replaces the visible fragment and records the step on the back stack, prev goes through
 * onBackPressed, and onChangeTitle sets the activity title. onBackPressed first offers the back
 * key to the fragment in the container. The analytics session handling comes from
 * LocalyticsFragmentActivity.
 */
package jp.co.solnevan.mtl.pocketcalendar.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.fragment.CommonFragment;
import jp.co.solnevan.mtl.pocketcalendar.receiver.CloseSystemDialogsReceiver;

public class CommonFragmentActivity extends LocalyticsFragmentActivity  implements CommonFragment.PagingFragmentListener{
    @SuppressWarnings("unused")
    private static final String TAG = CommonFragmentActivity.class.getSimpleName();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void next(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_layout_container, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void prev() {
        onBackPressed();
    }

    @Override
    public void onChangeTitle(String title) {
        setTitle(title);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        if (manager == null) {
            super.onBackPressed();
        } else {
            Fragment f = manager.findFragmentById(R.id.fragment_layout_container);
            if (f == null) {
                super.onBackPressed();
            } else if (!(f instanceof CommonFragment.OnBackPressedListener)) {
                super.onBackPressed();
            } else {
                CommonFragment.OnBackPressedListener l = (CommonFragment.OnBackPressedListener)f;
                boolean handled = l.onBackPressed();
                if (!handled) {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (CloseSystemDialogsReceiver.onResume(getApplicationContext())) {

        }
    }
}
