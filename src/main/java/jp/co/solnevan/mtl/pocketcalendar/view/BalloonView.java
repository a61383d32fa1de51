package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom view that paints a white rounded balloon with a soft grey shadow and an optional small
 * triangular pointer whose horizontal position is set from outside. onDraw runs paintBalloon twice
 * with the same geometry, first with a blurred translucent black paint and then with solid white,
 * so the white body sits over its own shadow. Each setter stores its state and invalidates, so the
 * next draw picks up the change.
 */
public class BalloonView extends View {

    public static final int BALLOON_DIRECTION_UP = 1;
    public static final int BALLOON_DIRECTION_DOWN = 2;

    private int mDirection = BALLOON_DIRECTION_DOWN;

    private int mBalloonPositionX; // Xの位置のみ変更するので
    private boolean mIsCursorVisible = true;
    private int mBlur = 5;
    private int mRound = 10;

    public BalloonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // BlurMaskFilter is not applied under hardware acceleration, so the view is rendered on a
        // software layer for the shadow to appear.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Values other than the two constants leave the current direction unchanged, though the view
     * is still invalidated.
     */
    public void setBalloonDirection(int direction) {
        switch (direction) {
            case BALLOON_DIRECTION_UP:
                mDirection = BALLOON_DIRECTION_UP;
                break;
            case BALLOON_DIRECTION_DOWN:
                mDirection = BALLOON_DIRECTION_DOWN;
                break;
        }
        invalidate();
    }

    public void setBalloonPositionX(int positionX) {
        mBalloonPositionX = positionX;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paintShadow = new Paint();
        paintShadow.setStyle(Paint.Style.FILL);
        paintShadow.setAntiAlias(true);
        paintShadow.setColor(Color.argb(128, 0, 0, 0));
        // The blur radius is 2 * mBlur, the same amount the body rectangle is inset from each edge
        // of the view.
        BlurMaskFilter blurMask = new BlurMaskFilter(mBlur * 2, BlurMaskFilter.Blur.NORMAL);
        paintShadow.setMaskFilter(blurMask);
        paintBalloon(canvas, paintShadow);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paintBalloon(canvas, paint);
    }

    private void paintBalloon(Canvas canvas, Paint paint) {
        int viewWidth = getWidth();
        // The body spans the middle 80% of the height, shifted down by 10%, and is inset by 2 *
        // mBlur on every side. Example: a 300x200 view with mBlur 5 gives offset 20, viewHeight
        // 160 and a rectangle from (10, 30) to (290, 170).
        int viewHeight = (int) (getHeight() * 0.8);
        int offset = (int) (getHeight() * 0.1);

        RectF rectF = new RectF(
                mBlur * 2,
                mBlur * 2 + offset,
                viewWidth - mBlur * 2,
                viewHeight + offset - mBlur * 2
        );

        canvas.drawRoundRect(rectF, mRound, mRound, paint);

        int triangleHeight = 17;


        if (mIsCursorVisible) {
            // UP places the 20-pixel-wide, 17-pixel-tall triangle under the body with its tip
            // pointing down; in the example above it runs from y=170 to y=187, centred on
            // mBalloonPositionX.
            if (mDirection == BALLOON_DIRECTION_UP) {
                int y1 = viewHeight + offset - mBlur * 2;
                int y2 = y1 + triangleHeight;

                int x1 = mBalloonPositionX - 10;
                int x2 = mBalloonPositionX + 10;
                int x3 = mBalloonPositionX;
                Path path = new Path();
                path.moveTo(x1, y1);
                path.lineTo(x2, y1);
                path.lineTo(x3, y2);
                path.close();
                canvas.drawPath(path, paint);
            } else {
                // Otherwise the tip points up above the body; in the example above it runs from
                // y=13 to the top edge at y=30.
                int y2 = offset + mBlur * 2;
                int y1 = y2 - triangleHeight;

                int x1 = mBalloonPositionX - 10;
                int x2 = mBalloonPositionX + 10;
                int x3 = mBalloonPositionX;
                Path path = new Path();
                path.moveTo(x3, y1);
                path.lineTo(x1, y2);
                path.lineTo(x2, y2);
                path.close();
                canvas.drawPath(path, paint);

            }
        }

    }

    public void setIsCursorVisible(boolean visible) {
        mIsCursorVisible = visible;
        invalidate();
    }

}
