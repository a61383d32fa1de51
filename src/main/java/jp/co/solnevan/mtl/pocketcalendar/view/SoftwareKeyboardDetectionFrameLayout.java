/*
 * Infers whether the soft keyboard is showing by comparing, on each measure pass, the height
 * offered to this FrameLayout with the display height minus the top of the window's visible frame,
 * and reports what it finds to an optional listener. setActivity must be called before the first
 * measure outside the layout editor, because onMeasure reads that activity's decor view. A visible
 * flag and the last computed gap carry over between passes, so hidden is reported only after
 * shown, and a size change only when the gap moves.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;

/**
 * ソフトキーボード表示判定を行うFrameLayout
 */
public class SoftwareKeyboardDetectionFrameLayout extends FrameLayout {

    /**
     * ソフトキーボード表示状態通知用の interface。
     */
    public static interface SoftwareKeyboardVisibilityListener {
        /**
         * ソフトキーボード表示時にコールされます。
         *
         * @param viewHeight
         *            ソフトキーボード表示開始時画面領域縦ピクセル数
         */
        public void onSoftwareKeyboardShown(int viewHeight);

        /**
         * ソフトキーボード非表示時にコールされます。
         *
         * @param viewHeight
         *            ソフトキーボード非表示開始時画面領域縦ピクセル数
         */
        public void onSoftwareKeyboardHidden(int viewHeight);

        /**
         * ソフトキーボード表示中の画面領域サイズ（ソフトキーボードのバージョン変更等による高さ変更）変更時にコールされます。
         *
         * @param viewHeight
         *            ソフトキーボード変更時画面領域縦ピクセル数
         */
        public void onSoftwareKeyboardSizeChanged(int viewHeight);
    }

    private SoftwareKeyboardVisibilityListener mSoftwareKeyboardVisibilityListener;
    private Activity mActivity;
    private boolean mIsSoftwareKeyboardVisible;
    /**
     * Gap from the previous pass; it starts at 0, so the first pass with any nonzero gap reports a
     * size change.
     */
    private int prevDiff;

    public SoftwareKeyboardDetectionFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSoftwareKeyboardVisibilityListener(SoftwareKeyboardVisibilityListener listener) {
        this.mSoftwareKeyboardVisibilityListener = listener;
    }

    /**
     * ソフトキーボードを制御したいActivityを設定してください。これはViewのサイズを取得する際に使用します。
     *
     * @param activity
     */
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isInEditMode()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            Rect rect = new Rect();
            this.mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            int statusBarHeight = rect.top;

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int screenHeight = metrics.heightPixels;
            // Example: a 1920-pixel display, a visible frame whose top is 72 and an offered height
            // of 1000 give diff 848, so the keyboard counts as shown; an offered height of 1848
            // gives diff 0.
            int diff = screenHeight - statusBarHeight - viewHeight;

            // Shown fires on every pass while the gap stays above 100, not only on the transition,
            // so listeners can get repeated calls.
            if(diff > 100){
                this.mIsSoftwareKeyboardVisible = true;
                if (this.mSoftwareKeyboardVisibilityListener != null) {
                    this.mSoftwareKeyboardVisibilityListener.onSoftwareKeyboardShown(viewHeight);
                }
            } else if(this.mIsSoftwareKeyboardVisible){
                this.mIsSoftwareKeyboardVisible = false;
                if (this.mSoftwareKeyboardVisibilityListener != null) {
                    this.mSoftwareKeyboardVisibilityListener.onSoftwareKeyboardHidden(viewHeight);
                }

            }
            // This check runs whichever branch above was taken, so opening or closing the keyboard
            // also fires a size change, after shown or hidden.
            if(this.prevDiff != diff ) {
                if (this.mSoftwareKeyboardVisibilityListener != null) {
                    this.mSoftwareKeyboardVisibilityListener.onSoftwareKeyboardSizeChanged(viewHeight);
                }
                this.prevDiff = diff;
            }
            // The parent measure runs on every path, so children are always measured against the
            // offered spec.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
