/*
 * Shows a three-page picture guide in a ViewFlipper that the user pages through with horizontal
 * flicks, hosted either in the settings flow or in TutorialActivity. onTouch turns a drag past the
 * support_flick_length dimension into nextGuide or prevGuide, and each page change, as well as
 * onResume, refreshes the tutorial header, the page-indicator footer and the close button
 * together. The close button is visible only on the last page; tapping it records the guide as
 * read and either returns to the calendar with the daily notification set again (when opened from
 * the tutorial) or pops back to the previous fragment.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.activity.CalendarFragmentActivity;
import jp.co.solnevan.mtl.pocketcalendar.activity.TutorialActivity;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.util.LocalyticsUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;

public class SupportGuideFragment extends CommonFragment implements View.OnTouchListener, View.OnClickListener {
    private ViewFlipper       mViewFlipper;
    private Animation         inFromRightAnimation, inFromLeftAnimation,
                              outToRightAnimation, outToLeftAnimation;

    /**
     * X position of the last ACTION_DOWN; each move is measured against it.
     */
    private float             mDownPointX;
    /**
     * Set after the first page change in a gesture so one drag turns at most one page; cleared on
     * ACTION_DOWN.
     */
    private boolean           mFlicked;
    private int               mFlickSize;

    /**
     * Page count and order of the guide; nextGuide and setCloseBtn compare the displayed index
     * against its length.
     */
    private static final int[] guideImageResIds = {
                                 R.drawable.kantan01,
                                 R.drawable.kantan02,
                                 R.drawable.kantan03
                              };

    public static final String FROM_TUTORIAL_ACTIVITY = "from_tutorial_activity";

    /**
     * Taken from the FROM_TUTORIAL_ACTIVITY argument; it decides analytics tagging and what the
     * close button does, separately from whether the host is a TutorialActivity.
     */
    private boolean fromTutorial;

    /**
     * Set only when the host is a TutorialActivity; otherwise null, which turns off header updates
     * and picks the other close-button image.
     */
    private TutorialActivity mTutorialActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if(activity instanceof TutorialActivity) {
            mTutorialActivity = (TutorialActivity)activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments(); // 引数のBundleを取得
        fromTutorial = false;
        if (bundle != null) {
            fromTutorial = bundle.getBoolean(FROM_TUTORIAL_ACTIVITY, false);
        }

        // localytics
        if (!fromTutorial) {
            // チュートリアル以外からガイドを開いた場合のみlocalyticsでScreenにtagする
            LocalyticsUtil.tagScreen(getParentActivity(), "guide");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.setting_support_guide_layout, container, false);
        initViews(v);
        // Flick threshold in pixels; onTouch treats a horizontal drag of at least this length as a
        // page change.
        mFlickSize = getParentActivity().getResources().getDimensionPixelSize(R.dimen.support_flick_length);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed here so the tutorial header, footer and close button match the page the
        // flipper currently shows.
        setHeaderView();    // ヘッダー部分の設定;
        setFooterView();	// フッター部分の設定;
        setCloseBtn();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownPointX = event.getX();
            mFlicked = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Example with a 100 px threshold: down at x=300, a move to x=190 is 110 px leftward,
            // so the next page shows; further moves in that gesture are ignored because mFlicked
            // is now true.
            if (Math.abs(mDownPointX - event.getX()) >= mFlickSize && !mFlicked) {
                if(mDownPointX > event.getX()) {
                    // 左へフリック
                    if(mViewFlipper.getDisplayedChild() == 0) {
                        // チュートリアルの1ページ目で左スワイプがあった場合localyticsに計測します
                        LocalyticsUtil.tagEvent(getParentActivity(), "tutorial_1st_swipe");
                    }
                    nextGuide();

                } else if(mDownPointX < event.getX()) {
                    // 右へフリック
                    prevGuide();
                }
                mFlicked = true;
            }
            break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the move events of the gesture coming
        // to this listener.
        return true;
    }

    private void initViews(View v) {
        inFromRightAnimation  = AnimationUtils.loadAnimation(getParentActivity(), R.anim.view_flipper_right_in);
        inFromLeftAnimation   = AnimationUtils.loadAnimation(getParentActivity(), R.anim.view_flipper_left_in);
        outToRightAnimation   = AnimationUtils.loadAnimation(getParentActivity(), R.anim.view_flipper_right_out);
        outToLeftAnimation    = AnimationUtils.loadAnimation(getParentActivity(), R.anim.view_flipper_left_out);

        mViewFlipper = (ViewFlipper)v.findViewById(R.id.guide_viewflipper);
        mViewFlipper.setOnTouchListener(this);
        // One ImageView per resource id is added in array order, so child index equals page index.
        for (int resId : guideImageResIds) {
            ImageView iv = new ImageView(getParentActivity()) ;
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE) ;
            iv.setImageResource(resId);
            mViewFlipper.addView(iv);
        }
        setTitle(getString(R.string.label_support_menu_guide));
        ImageButton imageBtn = ((ImageButton) v.findViewById(R.id.guide_close_btn));
        imageBtn.setOnClickListener(this);
        // The image depends on the host activity, not on the fromTutorial argument.
        imageBtn.setImageResource(mTutorialActivity == null ?
                R.drawable.selector_guide_close_btn01 : R.drawable.selector_guide_close_btn02);
    }

    private void nextGuide() {
        // Stops at the last page: at index 2 of 3 pages, 2+1 is not below 3, so nothing moves.
        if(mViewFlipper != null && mViewFlipper.getDisplayedChild()+1 < guideImageResIds.length) {
            mViewFlipper.setInAnimation(inFromRightAnimation);
            mViewFlipper.setOutAnimation(outToLeftAnimation);
            mViewFlipper.showNext();
            setHeaderView();
            setFooterView();
            setCloseBtn();
        }
    }

    private void prevGuide() {
        // Stops at the first page, where index 0 minus 1 is negative.
        if(mViewFlipper != null && mViewFlipper.getDisplayedChild()-1 >= 0) {
            mViewFlipper.setInAnimation(inFromLeftAnimation);
            mViewFlipper.setOutAnimation(outToRightAnimation);
            mViewFlipper.showPrevious();
            setHeaderView();
            setFooterView();
            setCloseBtn();
        }
    }

    /**
     * ヘッダー部分の設定
     */
    private void setHeaderView() {
        // Only a TutorialActivity host gets header updates: the menu is hidden on index 2 and
        // shown otherwise, and the current index is passed on.
        if(mTutorialActivity != null) {
            int page = mViewFlipper.getDisplayedChild();
            if(page == 2) {	// インデックスは2が3ページ目

                mTutorialActivity.setVisibleMenu(false);

            } else {
                mTutorialActivity.setVisibleMenu(true);
            }
            mTutorialActivity.setPage(page);
        }
    }

    /**
     * フッター部分の設定
     */
    private void setFooterView() {
        if (mViewFlipper != null && getView() != null) {

            ImageView footer;
            int page    = mViewFlipper.getDisplayedChild();
            footer = (ImageView)getView().findViewById(R.id.guide_footer);

            // Indexes 2 and 1 get their own indicator image; index 0 and any other value fall to
            // the first.
            switch(page) {
            case 2:
                footer.setImageResource(R.drawable.pager_03);
                break;
            case 1:
                footer.setImageResource(R.drawable.pager_02);
                break;
            default:
                footer.setImageResource(R.drawable.pager_01);
                break;
            }
        }
    }

    private void setCloseBtn() {
        // ビューが生成されている時
        if (mViewFlipper != null && getView() != null) {
            // 最終ページ以外は閉じるボタンを隠します。
            if(mViewFlipper.getDisplayedChild()+1 == guideImageResIds.length) {
                // With three pages this holds only at index 2.
                getView().findViewById(R.id.guide_close_btn).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(R.id.guide_close_btn).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.guide_close_btn:
            // The read flag is stored in both branches before leaving the guide.
            final UserInfoManager infoManager = UserInfoManager.getInstance(getParentActivity());
            infoManager.setReadGuide(true);

            if(fromTutorial) {
                // 閉じるボタンをタップした時
                // localyticsのタグを計測する
                LocalyticsUtil.tagEvent(getParentActivity(), "tutorial_close_tapped");

                // カレンダー画面に戻る
                Intent intent = new Intent(getParentActivity(), CalendarFragmentActivity.class);
                // With SINGLE_TOP, a calendar activity already on top receives this intent and its
                // first_boot extra instead of a new instance being created.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("first_boot", true);

                // The daily notification alarm is removed and then set again from the stored
                // notification time.
                NotificationUtil.removeAlarm(getParentActivity(),
                        NotificationUtil.ONE_DAY_NOTIFICATION_ALARM_ID);

                NotificationUtil.setOneDayNotification(getParentActivity(),
                        infoManager.getSettingOneDayNotificationTime());

                startActivity(intent);
                getParentActivity().overridePendingTransition(
                        R.anim.fragment_slide_right_enter, R.anim.fragment_slide_left_exit);

                finish();

            } else {
                prevFragment();
            }

            break;
        }
    }

    /**
     * メモリ解放
     */
    @Override
    public void onDestroy() {
        // Removes the pages and the touch listener and drops the flipper, so the flipper no longer
        // references its images or this fragment; the null checks in the paging and footer methods
        // cover the null field.
        if (mViewFlipper != null) {
            mViewFlipper.removeAllViews();
            mViewFlipper.setOnTouchListener(null);
            mViewFlipper = null;
        }

        System.gc();

        super.onDestroy();
    }
}
