/*
 * Lets the user pan and zoom a bitmap by editing one Matrix and passing it to setImageMatrix.
 * onTouchEvent turns one-finger drags into translation and two-finger moves into translation plus
 * scaling about the fingers' midpoint. A second ACTION_DOWN within mDoubleTapInterval jumps to the
 * next entry of mDoubleTapScales. While no finger is down, a Handler loop started by startInertia
 * calls redraw every mInterval ms, carrying the last move delta onward while it decays.
 * correctPosition clamps the scale and keeps the image edges in place after touch handling and
 * each inertia step, using the fit scale and fitted size that onMeasure derives from the bitmap.
 */
package calvizo.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.lang.reflect.Method;

import calvizo.core.R;

/**
 * ImageView of range of dragging
 * ドラッグの範囲を拡大したImageView.
 */
@TargetApi(Build.VERSION_CODES.DONUT)
public class ExtendableImageView extends ImageView {

    /** デフォルトの減衰率. */
    private static final float DEFAULT_DECREASE_RATIO = 0.8f;

    /** デフォルトの更新間隔. */
    private static final int DEFAULT_INTERVAL = 20;

    /**  none mode. */
    private static final int MODE_NONE = 0;

    /** 1-poit touch mode. */
    private static final int MODE_ONE_POINT = 1;

    /** 2-point touch mode. */
    private static final int MODE_TWO_POINT = 2;

    /**
     * アクションのマスク. APIレベルが異なるので ActionMasked ActionIndexのnamingを使う
     */
    public static final int ACTION_MASK = 0xff;

    /** 2-point touch. */
    public static final int ACTION_POINTER_DOWN = 5;

    /** 2-point releas. */
    public static final int ACTION_POINTER_UP = 6;

    /** デフォルトの最大拡大率. */
    private static final float DEFAULT_MAX_SCALE_RATIO = 5;

    /** デフォルトの最小拡大率. */
    private static final float DEFAULT_MIN_SCALE_RATIO = 1;

    /** 慣性を掛けるハンドラ. */
    private Handler mHandler = null;

    /** 変形のベース. */
    private final Matrix mMatrix = new Matrix();

    /**
     * 2点以上のタッチ時の画面の中心点.
     */
    private final PointF mMiddlePoint = new PointF();

    /**
     * 点間の距離.
     */
    private float mPreviousDist;

    /** 現在の倍率. */
    private float mCurrentRatio = 1;

    /**
     * 単点ドラッグ時の以前カーソルの位置.
     */
    private final PointF mPreviousPoint = new PointF();

    /** カーソルの直前の移動距離. */
    private PointF mSpeed = new PointF();

    /** ドラッグソースのビットマップ. */
    private Bitmap mBitmap;

    /** 減衰率. */
    private float mDecreaseRatio = DEFAULT_DECREASE_RATIO;

    /** 更新間隔. */
    private int mInterval = DEFAULT_INTERVAL;

    /** 最小拡大率. */
    private float mMinScaleRatio = DEFAULT_MIN_SCALE_RATIO;

    /** 最大拡大率. */
    private float mMaxScaleRatio = DEFAULT_MAX_SCALE_RATIO;

    /** タッチモード. */
    private int mMode = MODE_NONE;

    /** ダブルタップの拡大率のポジション. */
    private int mDoubleTapScaleIndex = 0;

    /** ダブルタップの拡大率. */
    private float[] mDoubleTapScales = {
        1, 2, 3
    };

    /** 前回ダブルタップダウンを検知した時間(ミリ秒). */
    private long mPreviousTapDownTime = 0;

    /** ダブルタップ時間(ミリ秒). */
    private long mDoubleTapInterval = 250;

    /** 使用スクリーンサイズ幅. */
    private int mScreenWidth = 0;

    /** 使用スクリーンサイズ高さ. */
    private int mScreenHeight = 0;

    /** MotionEvent.getX(int)メソッド. */
    private Method getXMethod;

    /** MotionEvent.getY(int)メソッド. */
    private Method getYMethod;

    /**
     * Calls initView without attributes, so the default values apply.
     */
    public ExtendableImageView(final Context context) {
        super(context);
        initView(null);
    }

    public ExtendableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }

    public ExtendableImageView(final Context context, final AttributeSet attrs,
                    final int defStyle) {
        super(context, attrs, defStyle);
        initView(attrs);
    }

    private void initView(final AttributeSet attrs) {
        // The MATRIX scale type makes ImageView draw with the matrix given to setImageMatrix;
        // other scale types would ignore it.
        setScaleType(ScaleType.MATRIX);

        if (attrs != null) {
            TypedArray a = null;
            
            try {
                a = getContext().obtainStyledAttributes(attrs,
                                R.styleable.ExtendableImageView);

                // Each setting prefers the styleable attribute, then an un-namespaced attribute of
                // the same name, then the default.
                if (a.hasValue(R.styleable.ExtendableImageView_calvizo_interval)) {
                    mInterval = a.getInt(R.styleable.ExtendableImageView_calvizo_interval,
                                    DEFAULT_INTERVAL);
                } else {
                    mInterval = attrs.getAttributeIntValue(null, "interval", DEFAULT_INTERVAL);
                }

                if (a.hasValue(R.styleable.ExtendableImageView_calvizo_decreaseRatio)) {
                    mDecreaseRatio = a.getFloat(
                                    R.styleable.ExtendableImageView_calvizo_decreaseRatio,
                                    DEFAULT_DECREASE_RATIO);
                } else {
                    mDecreaseRatio = attrs.getAttributeFloatValue(null, "decreaseRatio",
                                    DEFAULT_DECREASE_RATIO);
                }

                if (a.hasValue(R.styleable.ExtendableImageView_calvizo_minScaleRatio)) {
                    mMinScaleRatio = a.getFloat(
                                    R.styleable.ExtendableImageView_calvizo_minScaleRatio,
                                    DEFAULT_MIN_SCALE_RATIO);
                } else {
                    mMinScaleRatio = attrs.getAttributeFloatValue(null, "minScaleRatio",
                                    DEFAULT_MIN_SCALE_RATIO);
                }

                if (a.hasValue(R.styleable.ExtendableImageView_calvizo_maxScaleRatio)) {
                    mMaxScaleRatio = a.getFloat(
                                    R.styleable.ExtendableImageView_calvizo_maxScaleRatio,
                                    DEFAULT_MAX_SCALE_RATIO);
                } else {
                    mMaxScaleRatio = attrs.getAttributeFloatValue(null, "maxScaleRatio",
                                    DEFAULT_MAX_SCALE_RATIO);
                }
            } finally {
                if (a != null) {
                    a.recycle();
                }
            }
        }

        // The inertia loop runs from construction onward, not only after a fling.
        startInertia();

        // 2.0未満は無視
        if (Build.VERSION.SDK_INT > 4) {
            try {
				// MotionEvent.getX(int) and getY(int) exist from API 5 on, so they are looked up
				// by reflection, and a failed lookup makes the constructor throw
				// IllegalStateException. Below API 5 both fields stay null, and getEventX and
				// getEventY fall back to the first pointer.
				getXMethod = MotionEvent.class.getMethod("getX", int.class);
				getYMethod = MotionEvent.class.getMethod("getY", int.class);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
        }
    }

    private void startInertia() {
        // Only one loop is started while mHandler is set. The new Handler binds to the looper of
        // the thread running this call.
        if (mHandler == null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Each tick checks mHandler, so the chain ends at the first tick that finds it
                    // null.
                    if (mHandler != null) {
                        redraw();
                        if (mHandler != null) {
                            mHandler.postDelayed(this, mInterval);
                        }
                    }
                }
            };
            mHandler = new Handler();
            mHandler.postDelayed(runnable, mInterval);
        }
    }

    /**
     * 指定したポインタのX座標を取得する. 取得できない場合は getX() の値を返す.
     *
     * @param event タッチイベント
     * @param pointerIndex ポインタのインデックス
     * @return X座標
     */
    private float getEventX(final MotionEvent event, final int pointerIndex) {
        if (getXMethod != null) {
            try {
                // Pointer index 1 on an event with one pointer, or any other invocation failure,
                // lands in the catch and returns the first pointer's X instead. When both indices
                // give the same value, getPointsDist returns 0.
                return ((Float) getXMethod.invoke(event, pointerIndex)).floatValue();
            } catch (final Exception e) {
                // getX() の値を使う
            }
        }
        return event.getX();
    }

    /**
     * 指定したポインタのY座標を取得する. 取得できない場合は getY() の値を返す.
     *
     * @param event タッチイベント
     * @param pointerIndex ポインタのインデックス
     * @return Y座標
     */
    private float getEventY(final MotionEvent event, final int pointerIndex) {
        if (getYMethod != null) {
            try {
                return ((Float) getYMethod.invoke(event, pointerIndex)).floatValue();
            } catch (final Exception e) {
                // getY() の値を使う
            }
        }
        return event.getY();
    }

    private void redraw() {
        // Inertia moves the image only while no finger is down; during a drag, onTouchEvent alone
        // updates the matrix.
        if (mMode == MODE_NONE) {
            mPreviousPoint.set(mPreviousPoint.x + mSpeed.x, mPreviousPoint.y + mSpeed.y);

            // 移動量を減らす
            mSpeed.set(mSpeed.x * mDecreaseRatio, mSpeed.y * mDecreaseRatio);
            // Decay happens before the move, so a release speed of 10 px gives steps of 8, 6.4,
            // 5.12 and so on. At the 11th tick, 10 × 0.8^11 ≈ 0.86 falls below 1 and is snapped to
            // 0, ending the glide.
            if (-1 < mSpeed.x && mSpeed.x < 1) {
                mSpeed.x = 0;
            }
            if (-1 < mSpeed.y && mSpeed.y < 1) {
                mSpeed.y = 0;
            }

            // 慣性を足す
            mMatrix.postTranslate(mSpeed.x, mSpeed.y);

            // 位置を補正する
            correctPosition();

            // 行列を再設定
            setImageMatrix(mMatrix);
        }
    }

    /**
     * 必要であれば画像の位置やスケールの値を補正する.
     */
    private void correctPosition() {
        // マトリクスの値を取得
        final float[] values = new float[9];
        // The scale is read from MSCALE_X only; every scale call in this class uses equal x and y
        // factors.
        mMatrix.getValues(values);

        float sx = values[Matrix.MTRANS_X];
        float sy = values[Matrix.MTRANS_Y];
        float scale = values[Matrix.MSCALE_X];
        boolean isUpdate = false;
        // スケール補正
        if (scale < mMinScaleRatio) {
            // Clamps to [mMinScaleRatio, mMaxScaleRatio]. onMeasure widens that range to include
            // the fit scale.
            scale = mMinScaleRatio;
            isUpdate = true;
        } else if (scale > mMaxScaleRatio) {
            scale = mMaxScaleRatio;
            isUpdate = true;
        }
        // ・中心点基準に拡大縮小をする
        // ・画像の幅に画面幅は含まれない(ScaleType.MATRIX)
        if (isUpdate) {
            // setScale replaces the whole matrix, dropping the old translation, and scales about
            // the last pinch midpoint.
            mMatrix.setScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
            // マトリクスの値を再取得
            mMatrix.getValues(values);
        }
        // The flag is reused for the translation checks; a clamped scale alone is already in
        // mMatrix and does not cause the values below to be written.
        isUpdate = false;

        // Once onMeasure has run with a bitmap, width and height are the image's size at the fit
        // scale; before that, they are the view's size.
        final float width = mScreenWidth != 0 ? mScreenWidth : getWidth();
        final float height = mScreenHeight != 0 ? mScreenHeight : getHeight();

        // ex and ey are the image's right and bottom edges. Dividing by the fit scale recovers the
        // bitmap size: an 800 px wide bitmap fitted at 0.5 gives mScreenWidth 400, so at scale 1
        // ex is sx + 800.
        final float ex = sx + (mScreenWidth != 0 ? width / mDoubleTapScales[0] : width) * scale;
        final float ey = sy + (mScreenHeight != 0 ? height / mDoubleTapScales[0] : height) * scale;
        // At exactly the fit scale the image is pinned to the top-left corner. Float.compare is
        // exact, so a pinch that ends near the fit scale but not on it is handled by one of the
        // other branches.
        if (Float.compare(scale, mDoubleTapScales[0]) == 0) {
            // デフォルトサイズ状態
            // ・原点基準に拡大縮小をする
            // ・画像の幅に画面幅は含まれない(ScaleType.MATRIX)
            if (sx != 0.0f) {
                sx = 0.0f;
                isUpdate = true;
            }
            if (sy != 0.0f) {
                sy = 0.0f;
                isUpdate = true;
            }
        } else if (scale < mDoubleTapScales[0]) {
            // デフォルトサイズより小さい状態
            if (ex > width) {
                // Places the right edge at width, so that ex == width. With width 400 and a
                // content width of 200, sx is 200.
                sx = width - (ex - sx);
                isUpdate = true;
            }
            // Checked after the right edge, so if both edges fail, the left edge wins and sx ends
            // at 0.
            if (sx < 0) {
                sx = 0.0f;
                isUpdate = true;
            }
            if (ey > height) {
                sy = height - (ey - sy);
                isUpdate = true;
            }
            if (sy < 0) {
                sy = 0.0f;
                isUpdate = true;
            }
        } else {
            // デフォルトサイズより大きい状態
            if (sx > 0) {
                sx = 0.0f;
                isUpdate = true;
            } else if (ex < width) {
                // The same rule applies when zoomed in: width 400 with a content width of 800
                // gives sx -400, so the right edge lands at 400 and no gap shows.
                sx = width - (ex - sx);
                isUpdate = true;
            }
            if (sy > 0) {
                sy = 0.0f;
                isUpdate = true;
            } else if (ey < height) {
                sy = height - (ey - sy);
                isUpdate = true;
            }
        }
        if (isUpdate) {
            // Indices 2 and 5 are MTRANS_X and MTRANS_Y. Only the translation is rewritten, and
            // values holds the re-read matrix when the scale was clamped.
            values[2] = sx;
            values[5] = sy;
            mMatrix.setValues(values);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Masking with 0xff drops the pointer index bits, so the second finger's down and up
        // arrive as 5 and 6, the same values as MotionEvent.ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP.
        switch (event.getAction() & ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // マルチポイントタッチ間隔判定
                final long now = System.currentTimeMillis();
                // A down within mDoubleTapInterval (250 ms by default) of the last recorded down
                // counts as a double tap. The time is reset to 0 so a third quick tap starts a new
                // pair instead of chaining.
                if (now - mPreviousTapDownTime < mDoubleTapInterval) {
                    // マルチポイントタッチ時間
                    mPreviousTapDownTime = 0;
                    // With the default {1, 2, 3}, whose element 0 onMeasure replaces with the fit
                    // scale, successive double taps step to 2, then 3, then back to element 0.
                    mDoubleTapScaleIndex++;
                    if (mDoubleTapScaleIndex >= mDoubleTapScales.length) {
                        mDoubleTapScaleIndex = 0;
                        // マトリクスの値を再取得
                        final float[] values = new float[9];
                        mMatrix.getValues(values);
                        values[Matrix.MTRANS_X] = 0.0f;
                        values[Matrix.MTRANS_Y] = 0.0f;
                        mMatrix.setValues(values);
                        final float scale = mDoubleTapScales[mDoubleTapScaleIndex];
                        // Wrapping back uses setScale without a pivot, which returns to the fit
                        // scale at the origin. setScale rebuilds the matrix, so it also replaces
                        // the translation cleared just above.
                        mMatrix.setScale(scale, scale);
                    } else {
                        final float scale = mDoubleTapScales[mDoubleTapScaleIndex];
                        // Other entries zoom about the tapped point. setScale replaces the matrix,
                        // so any earlier pan or pinch is discarded, and mMode is not changed here,
                        // so this tap starts no drag.
                        mMatrix.setScale(scale, scale, event.getX(), event.getY());
                    }
                } else {
                    // Only single taps record the time and start a drag. The speed is zeroed so
                    // that a touch stops any glide.
                    mPreviousTapDownTime = now;
                    // 単点ダウン
                    mSpeed.set(0, 0);
                    mPreviousPoint.set(event.getX(), event.getY());
                    mMode = MODE_ONE_POINT;
                }
                break;
            // mSpeed is left as the last move delta, so the inertia loop carries the image onward
            // after release. Lifting either finger of a pinch also sets NONE, so a remaining
            // finger's moves are ignored until the next ACTION_DOWN.
            case MotionEvent.ACTION_UP:
            /* first pressed gesture has been up */
            // do nothing to go high-speed scrolling in the direction finger left.
            case ACTION_POINTER_UP:
                /* second pressed gesture has been up */
                mMode = MODE_NONE;
                break;
            case ACTION_POINTER_DOWN:
                /* second pressed gesture has been down */
                // タッチ間隔が広いと判定
                mPreviousDist = getPointsDist(event);

                // 2 fingers down
                if (mPreviousDist > 10f) {
                    // Two-point mode rebases mPreviousPoint on the midpoint, so the next move
                    // translates by the midpoint's motion instead of jumping from the first
                    // finger. Fingers 10 px apart or closer keep one-point mode; this includes the
                    // fallback case where both pointers read the same coordinate and the distance
                    // is 0.
                    updateMiddlePoint(mPreviousPoint, event);
                    mMode = MODE_TWO_POINT;
                } else {
                	// 単点ダウンと同じ
                    mPreviousPoint.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_MOVE:
            {
                final PointF nowPoint;
                if (mMode == MODE_ONE_POINT) {
                    // 単点ドラッグ
                    nowPoint = new PointF(event.getX(), event.getY());
                } else if (mMode == MODE_TWO_POINT) {
                    // 2点ドラッグ
                    nowPoint = new PointF();
                    updateMiddlePoint(nowPoint, event);
                } else {
                    // With no active gesture, the event is rejected before the matrix is corrected
                    // or set.
                    return false;
                }

                final float transX = nowPoint.x - mPreviousPoint.x;
                final float transY = nowPoint.y - mPreviousPoint.y;
                mMatrix.postTranslate(transX, transY);

                // 2点ドラッグの場合は拡大縮小する
                if (mMode == MODE_TWO_POINT) {
                    // Scale is relative to the previous move: fingers going from 100 to 150 px
                    // apart give 1.5, applied with postScale about the current midpoint.
                    // mPreviousDist then becomes 150 for the next comparison.
                    final float dist = getPointsDist(event);
                    updateMiddlePoint(mMiddlePoint, event);
                    // 指定した中点を基準に現在の大きさから指定した倍率にします。
                    // 実行すると元のマトリクスの値に指定した倍率が反映されます。
                    final float scale = dist / mPreviousDist;
                    final float tempRatio = mCurrentRatio * scale;
                    // ・前回から倍率を計算
                    // ・中心点基準にするので、中心点も更新する
                    // ・状態を変化
                    mPreviousDist = dist;
                    mCurrentRatio = tempRatio;
                    mMatrix.postScale(scale, scale, mMiddlePoint.x, mMiddlePoint.y);
                }

                // 移動距離を計算
                mSpeed = new PointF(nowPoint.x - mPreviousPoint.x, nowPoint.y - mPreviousPoint.y);
                // mSpeed, set just above, is this event's movement (the midpoint's movement in a
                // pinch), which redraw replays and decays once no finger is down.
                mPreviousPoint.set(nowPoint.x, nowPoint.y);
                break;
            }
        }

        // 位置,スケール補正
        correctPosition();

        // 行列を設定
        setImageMatrix(mMatrix);

        // Every event that reaches this point is consumed, including actions the switch does not
        // handle, and the matrix is corrected for it.
        return true;
    }

    private float getPointsDist(final MotionEvent event) {
        final float dx = getEventX(event, 0) - getEventX(event, 1);
        final float dy = getEventY(event, 0) - getEventY(event, 1);
        return (float) Math.sqrt((dx * dx) + (dy * dy));
    }

    private void updateMiddlePoint(final PointF point, final MotionEvent event) {
        final float x = getEventX(event, 0) + getEventX(event, 1);
        final float y = getEventY(event, 0) + getEventY(event, 1);
        point.set(x / 2, y / 2);
    }

    public void setDoubleTapScales(final float[] doubleTapScales) {
        // The array is stored by reference, not copied: onMeasure overwrites element 0 in it.
        // correctPosition reads element 0 on every call, so the array needs at least one element.
        this.mDoubleTapScales = doubleTapScales;
    }

    public void setDoubleTapInterval(final long doubleTapInterval) {
        this.mDoubleTapInterval = doubleTapInterval;
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Becoming visible restarts the loop if none is running; hiding clears mHandler, so the
        // next tick finds it null and does not repost.
        if (visibility == View.VISIBLE) {
            startInertia();
        } else {
            mHandler = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }

    private void dispose() {
        mHandler = null;
    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        super.setImageBitmap(bm);
        // Kept so onMeasure can derive the fit scale from the bitmap's size.
        this.mBitmap = bm;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // ウィンドウに表示された時に領域、画像サイズが算出されるので
        // 最小ズーム削除を算出する
        if (mBitmap != null) {
            final int h = getMeasuredHeight();
            final int w = getMeasuredWidth();
            final int bw = mBitmap.getWidth();
            final int bh = mBitmap.getHeight();
            // Zero-sized bitmaps are skipped, which avoids dividing by 0.
            if (bw > 0 && bh > 0) {
                float sc = -1f;
                // The fit scale is the smaller ratio, so the whole bitmap fits: a 480×800 view
                // with a 960×1200 bitmap gives 0.5 and 0.667, hence 0.5 and a fitted size of
                // 480×600. If only one side measures above 1 px, that side alone decides.
                if (w > 1 && h > 1) {
                    // 拡大縮小用スケール算出
                    final float sw = (float) w / bw;
                    final float sh = (float) h / bh;
                    sc = sw < sh ? sw : sh;

                } else if (w > 1) {
                    sc = (float) w / bw;
                } else if (h > 1) {
                    sc = (float) h / bh;
                }
                if (sc > 0.0f) {
                    // The range is widened so clamping in correctPosition never rejects the fit
                    // scale; at most one bound needs to change.
                    if (sc < mMinScaleRatio) {
                        mMinScaleRatio = sc;
                    } else if (sc > mMaxScaleRatio) {
                        mMaxScaleRatio = sc;
                    }
                    if (mDoubleTapScales.length > 0) {
                        mDoubleTapScales[0] = sc;
                    }
                    // These hold the bitmap's size at the fit scale, which correctPosition uses as
                    // the area to fill. The matrix is then reset to that scale at the origin, so
                    // each measure pass with a bitmap discards any earlier pan and zoom.
                    mScreenWidth = (int) (mBitmap.getWidth() * sc);
                    mScreenHeight = (int) (mBitmap.getHeight() * sc);
                    // デフォルトスケールに設定
                    mMatrix.setScale(sc, sc);
                    setImageMatrix(mMatrix);
                }
            }
        }
    }
}
