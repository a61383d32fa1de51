/*
 * Shows one page of the monthly pager: a CalendarMonthlyView grid with a CalendarDaySelectionView
 * highlight placed over it. setValues builds both children through init on the first call, and
 * after that only passes the new year and month to the existing grid. selectDay sizes the
 * highlight to the cell rectangle the grid reports and moves it there by translation, either at
 * once or with a 250 ms animator. If the cell has no size yet, the day is stored and onLayout runs
 * the selection again. A cancel flag is kept here and copied down to the grid, and clear drops
 * both children so the next setValues runs init again.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;

/**
 * 月表示用ページャーの1ページ
 * 　CalendarMonthlyViewに選択された日のエリアを表示するViewを載せる
 *
 */
public class CalendarMonthlyPagerView extends RelativeLayout {

    /**
     * 日のエリアを表示するView
     */
    private CalendarDaySelectionView mDaySelectionView;

    /**
     * Null until init and again after clear; setValues checks for null to choose between building
     * the page and updating it.
     */
    private CalendarMonthlyView mMonthlyView;

    /**
     * Non-null only while a highlight animation runs; selectDay returns early while it is set, so
     * a selection made during those 250 ms is dropped, not queued.
     */
    private ObjectAnimator mObjectAnimator;

    /**
     * Day still waiting for layout; while it is set, selectDay accepts only this same object
     * (reference comparison) and ignores other days.
     */
    private DayEntity mSelectedDayEntity;

    private static final long ANIMATOR_DURATION = 250;

    // ウィジェットから起動した時のアニメーション開始待ち時間
    private static final long ANIMATOR_START_DELAY = 550;

    private boolean mIsCanceled = false;

    public CalendarMonthlyPagerView(Context context) {
        super(context);
    }

    public CalendarMonthlyPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * キャンセルするかのセット
     * setValuesを実行すると自動的にfalse
     * @param isCanceled　
     */
    public void setCanceled(boolean isCanceled) {
        this.mIsCanceled = isCanceled;
        // The grid does not exist before init, so the flag is stored here and pushed down only
        // when the grid is present.
        if (mMonthlyView != null) {
            mMonthlyView.setCanceled(mIsCanceled);
        }
    }

    public boolean isCanceled() {
        return this.mIsCanceled;
    }

    public void setValues(int year, int month) {
        // The cancel state is reset before every rebuild or update, as the class comment on
        // setCanceled requires.
        setCanceled(false);
        if (mMonthlyView == null) {
            init(year, month);
        } else {
            mMonthlyView.setValues(year, month);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Once layout has given the cells a size, the stored day is selected again without
        // animation, then cleared so later layout passes do not repeat it.
        if(mSelectedDayEntity != null) {
            selectDay(mSelectedDayEntity, false);
            mSelectedDayEntity = null;
        }
    }

    /**
     * 初期化処理
     * 　月カレンダーと日の選択Viewを生成してレイアウトに追加する
     * @param year 表示する年
     * @param month 表示する月
     */
    public void init(int year, int month) {
        mIsCanceled = false;
        // 月のカレンダー表示用のViewを生成してレイアウトに追加
        CalendarMonthlyView monthlyView = new CalendarMonthlyView(getContext(), year, month);
        addView(monthlyView);
        // addView must come first: the parent assigns default RelativeLayout params on adding,
        // which is what makes this cast and edit work.
        LayoutParams layoutParams = (LayoutParams)monthlyView.getLayoutParams();
        layoutParams.height = LayoutParams.MATCH_PARENT;
        layoutParams.width = LayoutParams.MATCH_PARENT;
        monthlyView.setLayoutParams(layoutParams);
        mMonthlyView = monthlyView;

        // 選択された日のエリア表示用Viewを生成してレイアウトに追加
        mDaySelectionView = new CalendarDaySelectionView(getContext());
        // Added after the grid so that RelativeLayout draws it on top of the cells.
        addView(mDaySelectionView);

        // 初期状態は非表示にしておく
        mDaySelectionView.setVisibility(View.GONE);
    }

    /**
     * 日の選択表示Viewを選択した日に移動
     * @param dayEntity セル上の選択状態にする日
     */
    public void selectDay(DayEntity dayEntity, boolean animationEnabled) {
        selectDay(dayEntity, animationEnabled, false);
    }

    /**
     * 日の選択表示Viewを選択した日に移動
     * @param dayEntity セル上の選択状態にする日
     */
    public void selectDay(DayEntity dayEntity, boolean animationEnabled, boolean isStartWidget) {
        // Passes when nothing is pending or when onLayout is replaying the pending day itself.
        if (mSelectedDayEntity == null || mSelectedDayEntity == dayEntity) {
            // 対象の日のセルの形を取得

            Rect frameRect = mMonthlyView.getLocalDailyCellRect(dayEntity);

            // レイアウト前でセルの形が取れない時はonLayoutで再度選択する
            if (frameRect == null || frameRect.width() == 0) {
                mSelectedDayEntity = dayEntity;
                return;
            }

            // This check comes after the pending check, so a day that arrives mid-animation is
            // lost, not stored for later.
            if (mObjectAnimator != null) {
                return;
            }

            // 選択表示Viewの可視化とサイズ変更
            if (mDaySelectionView.getVisibility() == View.GONE) {
                mDaySelectionView.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)mDaySelectionView.getLayoutParams();
            // The highlight takes the exact cell size, so it follows the cell dimensions of
            // whatever layout the grid has.
            layoutParams.width = frameRect.width();
            layoutParams.height = frameRect.height();
            mDaySelectionView.setLayoutParams(layoutParams);

            // The highlight has no RelativeLayout rules, so its layout position is the parent's
            // top-left and translation equals the cell offset; for a cell at left 120, top 300,
            // translationX goes from its current value to 120 and translationY to 300.
            if (animationEnabled == true) {
                // アニメーション

                PropertyValuesHolder pvh1 = PropertyValuesHolder.ofFloat("translationX",
                        mDaySelectionView.getTranslationX(), frameRect.left);
                PropertyValuesHolder pvh2 = PropertyValuesHolder.ofFloat("translationY",
                        mDaySelectionView.getTranslationY(), frameRect.top);

                mObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(mDaySelectionView, pvh1, pvh2);
                // When started from the widget, the slide waits 550 ms before moving.
                if (isStartWidget) {
                    mObjectAnimator.setStartDelay(ANIMATOR_START_DELAY);
                }
                mObjectAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Android calls onAnimationEnd after a cancel as well, so the guard on
                        // mObjectAnimator is always released.
                        mObjectAnimator = null;
                    }
                });

                mObjectAnimator.setDuration(ANIMATOR_DURATION);
                mObjectAnimator.start();

            } else {
                // アニメーション無し
                mDaySelectionView.setTranslationX(frameRect.left);
                mDaySelectionView.setTranslationY(frameRect.top);
            }
        }
    }

    public CalendarMonthlyView getMonthlyView() {
        return this.mMonthlyView;
    }

    /**
     * Needs init to have run, since both children are used without a null check; it hides the
     * highlight and forgets any pending day.
     */
    public void cleanValues() {
        mMonthlyView.cleanValues();
        mDaySelectionView.setVisibility(View.GONE);
        mSelectedDayEntity = null;
    }

    public void prepareToReuse() {
    }

    /**
     * Removes the children and drops every reference, so the next setValues builds a fresh grid
     * through init.
     */
    public void clear() {
        this.removeAllViews();
        if (mMonthlyView != null) {
            mMonthlyView.clear();
        }
        mMonthlyView = null;
        mDaySelectionView = null;
        mSelectedDayEntity = null;
    }
}
