/*
 * Base class for the setting screens that adds left-slide animations. Fragment open and close
 * transitions use a fixed enter/exit pair, and other transitions fall back to the parent class.
 * setStartAnimation plays the enter animation on a view once after each onCreate. animationFinish
 * plays the exit animation, then hides the view and finishes the host activity.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import jp.co.solnevan.mtl.pocketcalendar.R;

public class SettingCommonFragment extends CommonFragment {

    /**
     * True from onCreate until the first setStartAnimation call, so the enter animation runs once
     * per creation and not each time a view is rebuilt.
     */
    private boolean fromOnCreate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fromOnCreate = true;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

        Animation animation = null;
        // Open and close both use the same slide pair; only the enter flag decides between the
        // enter and exit animation.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter) {
                animation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fragment_slide_left_enter);

            } else {
                animation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fragment_slide_left_exit);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if (enter) {
                animation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fragment_slide_left_enter);

            } else {

                animation = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.fragment_slide_left_exit);

            }

        }
        // Any other transit value, including none, leaves the choice to the parent class.
        if (animation == null) {
            animation = super.onCreateAnimation(transit, enter, nextAnim);
        }
        return animation;
    }

    protected void setStartAnimation(View v) {

        if (fromOnCreate) {
            Animation animation = AnimationUtils.loadAnimation(getParentActivity(),
                    R.anim.fragment_slide_left_enter);
            v.setAnimation(animation);
            fromOnCreate = false;
        }
    }

    public void animationFinish() {
        Animation animation = AnimationUtils.loadAnimation(getParentActivity(),
                R.anim.fragment_slide_left_exit);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hiding the view stops it from showing again in place once the animation ends,
                // while the activity finishes.
                SettingCommonFragment.this.getView().setVisibility(View.GONE);
                SettingCommonFragment.this.getParentActivity().finish();
            }
        });
        // Needs the fragment's view to exist, so this must be called while the view is alive.
        this.getView().startAnimation(animation);
    }
}
