/*
 * Draws a horizontal row of small circles for a carousel, with one circle shown in the selected
 * color. setIndicatorNum rebuilds the circles and selects the first. moveTo, next and prev move
 * the highlight by recoloring the old and new circles, and isLoop decides whether stepping past
 * either end wraps around. In the layout editor three circles are shown as a preview.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.solnevan.mtl.pocketcalendar.R;

public class CarouselIndicatorView extends LinearLayout {
    /**
     * Colors are read only when a circle is created or recolored, so changing them later does not
     * repaint circles already drawn.
     */
    public int defaultColor = Color.rgb(0x40, 0x40, 0x40);
    public int selectedColor = Color.rgb(0x80, 0x80, 0x80);

    /**
     * Null until setIndicatorNum is called with more than one circle; moveTo checks for null, but
     * moveToLast, next and prev do not.
     */
    private ArrayList<CircleView> mIndicators;
    public boolean isLoop;
    private int mSelectedIndex;

    public CarouselIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(LinearLayout.HORIZONTAL);
        if(isInEditMode()){
            setIndicatorNum(3);
        }
    }

    /**
     * インジケータの数をセットする
     * 1以下を指定するとインジケータは表示されない
     * @param totalNum 表示するカレットの数
     */
    public void setIndicatorNum(int totalNum) {
        removeAllViews();

        // With 0 or 1 the row is left empty and the method returns; mIndicators keeps whatever
        // list it held before.
        if (totalNum <= 1) {
            return;
        }
        mSelectedIndex = 0;

        ArrayList<CircleView> indicators = new ArrayList<CircleView>(totalNum);
        for (int i = 0; i < totalNum; i++) {
            CircleView cv = new CircleView(getContext());
            cv.setColor(i == mSelectedIndex ? selectedColor : defaultColor);
            // Added before reading the layout params so that LinearLayout has supplied its default
            // params to cast and edit.
            addView(cv);

            LayoutParams layoutParams = (LayoutParams) cv.getLayoutParams();
            int size = getContext().getResources().getDimensionPixelSize(R.dimen.carousel_indicator_diameter);
            layoutParams.width = size;
            layoutParams.height = size;
            int margin = getContext().getResources().getDimensionPixelSize(R.dimen.carousel_indicator_margin);
            layoutParams.setMargins(margin, 0, margin, 0);
            cv.setLayoutParams(layoutParams);

            indicators.add(cv);
        }
        mIndicators = indicators;
    }

    public void moveTo(int index) {
        // Out-of-range indexes, or a call before any circles exist, leave the selection unchanged.
        if (index < 0 || mIndicators == null || index >= mIndicators.size()) {
            return;
        }
        // The old circle is reset before mSelectedIndex changes, so at most one circle shows the
        // selected color.
        mIndicators.get(mSelectedIndex).setColor(defaultColor);
        mSelectedIndex = index;
        mIndicators.get(mSelectedIndex).setColor(selectedColor);
    }

    public void moveToFirst() {
        moveTo(0);
    }

    public void moveToLast() {
        moveTo(mIndicators.size() - 1);
    }

    public void next() {
        // With 3 circles and index 2 selected, next gives 3, which is out of range, so it becomes
        // 0 when isLoop is true and stays at 2 otherwise.
        int index = mSelectedIndex + 1;
        if (index >= mIndicators.size()) {
            if (isLoop) {
                index = 0;
            } else {
                index = mIndicators.size() - 1;
            }
        }
        moveTo(index);

    }

    public void prev() {
        // With index 0 selected and 3 circles, prev wraps to 2 when isLoop is true and stays at 0
        // otherwise.
        int index = mSelectedIndex - 1;
        if (index < 0) {
            if (isLoop) {
                index = mIndicators.size() - 1;
            } else {
                index = 0;
            }
        }
        moveTo(index);
    }

    public class CircleView extends View {
        private int color;

        public CircleView(Context context) {
            super(context);
        }

        public CircleView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setColor(int argb) {
            this.color = argb;
            invalidate();
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(this.color);
            int w = getWidth();
            int h = getHeight();
            // Integer division happens before the float conversion: for a view 15 by 20 the radius
            // is 7.0 and the center is (7, 10).
            float r = Math.min(w, h) / 2;
            canvas.drawCircle(w / 2, h / 2, r, paint);
        }
    }
}
