package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.view.View;

import jp.co.solnevan.mtl.pocketcalendar.R;

/**
 * Draws a rectangular outline along the whole view bounds in the calendar's base green, as a frame
 * around a selected day.
 */
public class CalendarDaySelectionView extends View {

    public CalendarDaySelectionView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // 選択枠を描画
        Paint framePaint = new Paint();
        framePaint.setAntiAlias(true);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(ContextCompat.getColor(getContext(), R.color.calendar_green_base));
        framePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.select_box_border_width));

        // The stroke is centred on the bounds, so about half of the border width falls outside the
        // view and is clipped.
        RectF frameRectF = new RectF(0, 0, getWidth(), getHeight());
        canvas.drawRect(frameRectF, framePaint);
    }
}
