package calvizo.core.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.Scroller;

import calvizo.core.R;
import calvizo.core.util.StringUtil;
import calvizo.core.util.ViewUtil;

/**
 * Switch component.<br>
 * <br>
 * Require API level 4 (Android 1.6, Donut).
 */
@Deprecated
@TargetApi(Build.VERSION_CODES.DONUT)
public class SlideButton extends CompoundButton {

	/**
	 * Default width of slider.
	 */
	private static final int SLIDER_WIDTH_DEFAULT = 40;

	/**
	 * If moved distance is less than {@link #IGNORED_DRAG_DISTANCE}, it aren't
	 * treated as drag.<br>
	 */
	public static final int IGNORED_DRAG_DISTANCE = 30;

	/**
	 * State of {@link #mMode}. default state.
	 */
	private static final int NONE = 0;

	/**
	 * State of {@link #mMode}. touched somewhere.
	 */
	private static final int TOUCHED = 1;

	/**
	 * State of {@link #mMode}. touched slider.
	 */
	private static final int TOUCHED_SLIDER = 2;

	/**
	 * State of {@link #mMode}. dragging slider.
	 */
	private static final int DRAGGING = 3;

	/**
	 * Touch mode which can touch only background of switch.
	 */
	public static final int TOUCH_MODE_BACKGROUND = 1;
	/**
	 * Touch mode which can touch only slider of switch.
	 */
	public static final int TOUCH_MODE_SLIDER = 2;
	/**
	 * Touch mode which can move slider by touching any place in switch.
	 */
	public static final int TOUCH_MODE_TOGGLE = 3;

	/**
	 * Drawable when switch is OFF.
	 */
	Drawable mOffBackgroundDrawable;

	/**
	 * Drawable when switch is ON.
	 */
	Drawable mOnBackgroundDrawable;

	/**
	 * Slider drawable.
	 */
	Drawable mSliderDrawable;

	/**
	 * Disabled slider drawable.
	 */
	Drawable mDisabledSliderDrawable;

	/**
	 * Disabled Drawable when switch is OFF.
	 */
	Drawable mDisabledOffBackgroundDrawable;

	/**
	 * Disabled Drawable when switch is ON.
	 */
	Drawable mDisabledOnBackgroundDrawable;

	/**
	 * Slider drawable when slider is dragged.
	 */
	Drawable mDraggedSliderDrawable;

	/**
	 * Text which is displayed at left side.<br>
	 * If it is null, any text isn't displayed.
	 */
	String mOnText;

	/**
	 * Text which is displayed at right side. And it may be displayed with
	 * slider.<br>
	 * If it is null, any text isn't displayed.
	 */
	String mOffText;

	/**
	 * Paint for {@link #mOnText}.
	 */
	Paint mOnTextPaint;

	/**
	 * Paint for {@link #mOffText}.
	 */
	Paint mOffTextPaint;

	/**
	 * Paint for {@link #mOnText} when the slider is in the left half.
	 */
	Paint mOnCheckedTextPaint;

	/**
	 * Paint for {@link #mOffText} when the slider is in the right half.
	 */
	Paint mOffCheckedTextPaint;

	/**
	 * Width of {@link #mOnText}.
	 */
	int mOnTextWidth;

	/**
	 * Width of {@link #mOffText}.
	 */
	int mOffTextWidth;

	/**
	 * Height of {@link #mOnText}.
	 */
	int mOnTextHeight;

	/**
	 * Text size of {@link #mOnText} and {@link #mOffText}.<br>
	 * When set {@link #mIsTextOnTop} to true, text is seen.<br>
	 * Default is 24.0px.
	 */
	float mTextSize = 24f;

	/**
	 * If this value is true, the text which displayed with slider is seen on
	 * slider. Otherwise it is not seen.<br>
	 * This value can be set at
	 * {@link #setTextOnTop(boolean) setTextOnTop(boolean)} method or xml layout
	 * file. And default value is true.
	 */
	boolean mIsTextOnTop = true;

	/**
	 * Touch mode. It can be any of the following values:<br>
	 * <ul>
	 * <li>{@link #TOUCH_MODE_BACKGROUND}</li>
	 * <li>{@link #TOUCH_MODE_SLIDER}</li>
	 * <li>{@link #TOUCH_MODE_TOGGLE}</li>
	 * </ul>
	 *
	 * @see #setSliderTouchMode(int) setSliderTouchMode(int)
	 */
	int mTouchMode = TOUCH_MODE_BACKGROUND;

	/**
	 * Background bounds when switch is OFF.
	 */
	Rect mOffBackgroundRect;

	/**
	 * Background bounds when switch is ON.
	 */
	Rect mOnBackgroundRect;

	/**
	 * Slider bounds.
	 */
	Rect mSliderRect;

	/**
	 * Disabled slider bounds.
	 */
	Rect mDisabledSliderRect;

	/**
	 * Disabled background bounds when switch is ON.
	 */
	Rect mDisabledOnBackgroundRect;

	/**
	 * Disabled background bounds when switch is OFF.
	 */
	Rect mDisabledOffBackgroundRect;

	/**
	 * Dragged slider bounds.
	 */
	Rect mDraggedSliderRect;

	/**
	 * View height.<br>
	 * use for redraw.
	 */
	int mHeight;

	/**
	 * View width.<br>
	 * use for redraw.
	 */
	int mWidth;

	/**
	 * Slider width.<br>
	 * This value can be set at {@link #setSliderWidth(int)
	 * setSliderWidth(int)} method or xml layout file. And default value is
	 * {@link #SLIDER_WIDTH_DEFAULT}.
	 */
	int mSliderWidth = SLIDER_WIDTH_DEFAULT;

	/**
	 * Current of slider position.
	 */
	int mSliderPosition;

	/**
	 * Current area which user touches.<br>
	 * It can be any of the following values:<br>
	 * <ul>
	 * <li>{@link #NONE}: default state</li>
	 * <li>{@link #TOUCHED}: touched somewhere</li>
	 * <li>{@link #TOUCHED_SLIDER}: touched slider</li>
	 * <li>{@link #DRAGGING}: dragging slider</li>
	 * </ul>
	 */
	int mMode = NONE;

	/**
	 * X position where the touch started.
	 */
	float mStartSliderPosition = 0f;

	/**
	 * X position of previous touch event.<br>
	 */
	float mPrevX = 0f;

	/**
	 * {@link Scroller} for animation.
	 */
	Scroller mScroller;

	/**
	 * Handler which calls for redraw.
	 */
	private Handler mHandler;

	/**
	 * Redraw interval.
	 */
	private int mInterval = 20;

	/**
	 * Context of view.
	 */
	Context mContext;

	/**
	 * Constructor.<br>
	 *
	 * @param context
	 */
	public SlideButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	/**
	 * Constructor.<br>
	 *
	 * @param context
	 */
	public SlideButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}

	/**
	 * Set each attribute of view.
	 *
	 * @param context
	 *            Context of View.
	 * @param attrs
	 *            AttributeSet of View.
	 */
	private void init(Context context, AttributeSet attrs) {
		this.mContext = context;
		Resources resources = this.mContext.getResources();
		// Drawables, Rects and mScroller are created only when attrs is non-null.
		if (null != attrs) {
			TypedArray a = null;
			try {
				a = this.mContext.obtainStyledAttributes(attrs, R.styleable.SlideButton);

				this.mOffBackgroundDrawable = this.getOffBackgroundDrawable(attrs, resources, a);
				if (a.hasValue(R.styleable.SlideButton_calvizo_disabledOffBackgroundResId)) {
					this.mDisabledOffBackgroundDrawable = a.getDrawable(R.styleable.SlideButton_calvizo_disabledOffBackgroundResId);
				} else {
					int disabledOffResId = attrs.getAttributeResourceValue(null, "disabledOffBackgroundResId", 0);
					if (0 != disabledOffResId) {
						this.mDisabledOffBackgroundDrawable = resources.getDrawable(disabledOffResId);
					}
				}
				if (null == this.mDisabledOffBackgroundDrawable) {
					// The drawable is loaded a second time instead of passing
					// mOffBackgroundDrawable, because createDisabledDrawable sets a filter on the
					// drawable it is given.
					this.mDisabledOffBackgroundDrawable = this.createDisabledDrawable(this.getOffBackgroundDrawable(attrs, resources, a));
				}

				this.mOnBackgroundDrawable = this.getOnBackgroundDrawable(attrs, resources, a);
				if (a.hasValue(R.styleable.SlideButton_calvizo_disabledOnBackgroundResId)) {
					this.mDisabledOnBackgroundDrawable = a.getDrawable(R.styleable.SlideButton_calvizo_disabledOnBackgroundResId);
				} else {
					int disabledOnResId = attrs.getAttributeResourceValue(null, "disabledOnBackgroundResId", 0);
					if (0 != disabledOnResId) {
						this.mDisabledOnBackgroundDrawable = resources.getDrawable(disabledOnResId);
					}
				}
				if (null == this.mDisabledOnBackgroundDrawable) {
					this.mDisabledOnBackgroundDrawable = this.createDisabledDrawable(this.getOnBackgroundDrawable(attrs, resources, a));
				}

				this.mSliderDrawable = this.getSliderDrawable(attrs, resources, a);
				if (a.hasValue(R.styleable.SlideButton_calvizo_disabledSliderResId)) {
					this.mDisabledSliderDrawable = a.getDrawable(R.styleable.SlideButton_calvizo_disabledSliderResId);
				} else {
					int disabledSliderResId = attrs.getAttributeResourceValue(null, "disabledSliderResId", 0);
					if (0 != disabledSliderResId) {
						this.mDisabledSliderDrawable = resources.getDrawable(disabledSliderResId);
					}
				}
				if (null == this.mDisabledSliderDrawable) {
					this.mDisabledSliderDrawable = this.createDisabledDrawable(this.getSliderDrawable(attrs, resources, a));
				}

				if (a.hasValue(R.styleable.SlideButton_calvizo_draggedSliderResId)) {
					this.mDraggedSliderDrawable = a.getDrawable(R.styleable.SlideButton_calvizo_draggedSliderResId);
				} else {
					int draggedResId = attrs.getAttributeResourceValue(null, "draggedSliderResId", 0);
					if (0 != draggedResId) {
						this.mDraggedSliderDrawable = resources.getDrawable(draggedResId);
					}
				}
				if (null == this.mDraggedSliderDrawable) {
					// With no dragged drawable this is the same object as mSliderDrawable, so
					// mDraggedSliderRect and mSliderRect end up as the same Rect.
					this.mDraggedSliderDrawable = this.mSliderDrawable;
				}

				if (a.hasValue(R.styleable.SlideButton_calvizo_drawTextOnTop)) {
					this.mIsTextOnTop = a.getBoolean(R.styleable.SlideButton_calvizo_drawTextOnTop, true);
				} else {
					this.mIsTextOnTop = ViewUtil.getAttributeBoolean(resources, attrs, null, "drawTextOnTop", true);
				}

				if (a.hasValue(R.styleable.SlideButton_calvizo_sliderWidth)) {
					// getDimension returns pixels, and the default of 40 is likewise taken as
					// pixels.
					this.mSliderWidth = (int) a.getDimension(R.styleable.SlideButton_calvizo_sliderWidth, SLIDER_WIDTH_DEFAULT);
				} else {
					String width = ViewUtil.getAttributeString(resources, attrs, null, "sliderWidth");
					// Only a bare integer (taken as px) or a value ending in "dip" or "dp" is
					// accepted. "20dp" becomes 20 times the display density. Any other text makes
					// the parse throw NumberFormatException.
					if (StringUtil.isNotBlank(width) && (width.endsWith("dip") || width.endsWith("dp"))) {
						width = width.replace("dip", "");
						this.mSliderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Float.parseFloat(width.replace("dp", "")), resources.getDisplayMetrics());
					} else if (StringUtil.isNotBlank(width)) {
						this.mSliderWidth = Integer.parseInt(width);
					}
				}

				if (a.hasValue(R.styleable.SlideButton_calvizo_touchMode)) {
					this.mTouchMode = a.getInt(R.styleable.SlideButton_calvizo_touchMode, TOUCH_MODE_BACKGROUND);
				} else {
					this.mTouchMode = ViewUtil.getAttributeInteger(resources, attrs, null, "touchMode", TOUCH_MODE_BACKGROUND);
					// An unknown value from the plain attribute falls back to
					// TOUCH_MODE_BACKGROUND.
					switch (this.mTouchMode) {
					case TOUCH_MODE_BACKGROUND:
					case TOUCH_MODE_SLIDER:
					case TOUCH_MODE_TOGGLE:
						break;
					default:
						this.mTouchMode = TOUCH_MODE_BACKGROUND;
					}
				}

				// getBounds hands back each drawable's own bounds Rect, so draw() and drawSlider()
				// move the drawables by editing these fields without calling setBounds.
				this.mDisabledOffBackgroundRect = this.mDisabledOffBackgroundDrawable.getBounds();
				this.mDisabledOnBackgroundRect = this.mDisabledOnBackgroundDrawable.getBounds();
				this.mDisabledSliderRect = this.mDisabledSliderDrawable.getBounds();
				this.mDraggedSliderRect = this.mDraggedSliderDrawable.getBounds();
				this.mOffBackgroundRect = this.mOffBackgroundDrawable.getBounds();
				this.mOnBackgroundRect = this.mOnBackgroundDrawable.getBounds();
				this.mSliderRect = this.mSliderDrawable.getBounds();

				int offColor;
				if (a.hasValue(R.styleable.SlideButton_calvizo_offTextColor)) {
					offColor = a.getColor(R.styleable.SlideButton_calvizo_offTextColor, Color.WHITE);
				} else {
					offColor = ViewUtil.getAttributeColor(resources, attrs, null, "offTextColor", Color.WHITE);
				}
				int onColor;
				if (a.hasValue(R.styleable.SlideButton_calvizo_onTextColor)) {
					onColor = a.getColor(R.styleable.SlideButton_calvizo_onTextColor, Color.WHITE);
				} else {
					onColor = ViewUtil.getAttributeColor(resources, attrs, null, "onTextColor", Color.WHITE);
				}
				int checkedOnColor;
				if (a.hasValue(R.styleable.SlideButton_calvizo_onCheckedTextColor)) {
					checkedOnColor = a.getColor(R.styleable.SlideButton_calvizo_onCheckedTextColor, Color.WHITE);
				} else {
					checkedOnColor = ViewUtil.getAttributeColor(resources, attrs, null, "onCheckedTextColor", Color.WHITE);
				}

				if (a.hasValue(R.styleable.SlideButton_calvizo_textSize)) {
					this.mTextSize = a.getDimension(R.styleable.SlideButton_calvizo_textSize, 24f);
				} else {
					String text = ViewUtil.getAttributeString(resources, attrs, null, "textSize");
					if (StringUtil.isNotBlank(text)) {
						// The suffixes px, sp, pt and dip are converted. A bare number is used as
						// px, and any other suffix makes parseFloat throw.
						int unit = -1;
						if (text.endsWith("px")) {
							unit = TypedValue.COMPLEX_UNIT_PX;
							text = text.replace("px", "");
						} else if (text.endsWith("sp")) {
							unit = TypedValue.COMPLEX_UNIT_SP;
							text = text.replace("sp", "");
						} else if (text.endsWith("pt")) {
							unit = TypedValue.COMPLEX_UNIT_PT;
							text = text.replace("pt", "");
						} else if (text.endsWith("dip")) {
							unit = TypedValue.COMPLEX_UNIT_DIP;
							text = text.replace("dip", "");
						}
						if (-1 != unit) {
							this.mTextSize = TypedValue.applyDimension(unit, Float.parseFloat(text), resources.getDisplayMetrics());
						} else {
							this.mTextSize = Float.parseFloat(text);
						}
					}
				}

				if (a.hasValue(R.styleable.SlideButton_calvizo_offText)) {
					this.mOffText = a.getString(R.styleable.SlideButton_calvizo_offText);
				} else {
					this.mOffText = ViewUtil.getAttributeString(resources, attrs, null, "offText");
				}
				if (null != this.mOffText) {
					this.mOffTextPaint = new Paint();
					this.mOffTextPaint.setAntiAlias(true);
					this.mOffTextPaint.setTextSize(this.mTextSize);
					this.mOffTextPaint.setColor(offColor);
					// This stores half the text width, so subtracting it from a quarter point
					// centres the text there. Text 40px wide in a 200px view gives x = 50 - 20 =
					// 30.
					this.mOffTextWidth = (int) (this.mOffTextPaint.measureText(this.mOffText) / 2);

					this.mOffCheckedTextPaint = new Paint();
					this.mOffCheckedTextPaint.setAntiAlias(true);
					this.mOffCheckedTextPaint.setTextSize(this.mTextSize);
					this.mOffCheckedTextPaint.setColor(offColor);

				}

				if (a.hasValue(R.styleable.SlideButton_calvizo_onText)) {
					this.mOnText = a.getString(R.styleable.SlideButton_calvizo_onText);
				} else {
					this.mOnText = ViewUtil.getAttributeString(resources, attrs, null, "onText");
				}
				if (null != this.mOnText) {
					this.mOnTextPaint = new Paint();
					this.mOnTextPaint.setAntiAlias(true);
					this.mOnTextPaint.setTextSize(this.mTextSize);
					this.mOnTextPaint.setColor(onColor);
					this.mOnTextWidth = (int) (this.mOnTextPaint.measureText(this.mOnText) / 2);

					Paint.FontMetrics fontMetrics = this.mOnTextPaint.getFontMetrics();
					// ascent is negative, so this is usually negative and subtracting it lowers
					// the baseline. Ascent -22 and descent 6 give -8, so with height 60 the
					// baseline is 30 + 8 = 38. The OFF text uses this value too, and it stays 0
					// when mOnText is null.
					this.mOnTextHeight = (int) ((fontMetrics.descent + fontMetrics.ascent) / 2);

					this.mOnCheckedTextPaint = new Paint();
					this.mOnCheckedTextPaint.setAntiAlias(true);
					this.mOnCheckedTextPaint.setTextSize(this.mTextSize);
					this.mOnCheckedTextPaint.setColor(checkedOnColor);
				}

				this.mScroller = new Scroller(context);
				this.setChecked(this.isChecked());
				// setChecked above started a scroll; ending it here makes the first draw show the
				// end position with no slide-in. onMeasure sets the position again once the width
				// is known.
				this.mScroller.forceFinished(true);

			} finally {
				if (null != a) {
					a.recycle();
				}
			}
		}
	}

	/**
	 * The styleable attribute is tried first, then an attribute of the same name without a
	 * namespace. If neither gives a drawable, an IllegalStateException is thrown.
	 */
	private Drawable getSliderDrawable(AttributeSet attrs, Resources resources, TypedArray a) {
		Drawable drawable = null;
		if (a.hasValue(R.styleable.SlideButton_calvizo_sliderResId)) {
			drawable = a.getDrawable(R.styleable.SlideButton_calvizo_sliderResId);
		} else {
			int sliderResId = attrs.getAttributeResourceValue(null, "sliderResId", 0);
			if (0 != sliderResId) {
				drawable = resources.getDrawable(sliderResId);
			}
		}
		if (null == drawable) {
			throw new IllegalStateException("sliderResId is not set.");
		}
		return drawable;
	}

	private Drawable getOnBackgroundDrawable(AttributeSet attrs, Resources resources, TypedArray a) {
		Drawable drawable = null;
		if (a.hasValue(R.styleable.SlideButton_calvizo_onBackgroundResId)) {
			drawable = a.getDrawable(R.styleable.SlideButton_calvizo_onBackgroundResId);
		} else {
			int onResId = attrs.getAttributeResourceValue(null, "onBackgroundResId", 0);
			if (0 != onResId) {
				drawable = resources.getDrawable(onResId);
			}
		}
		if (null == drawable) {
			throw new IllegalStateException("onBackgroundResId is not set.");
		}
		return drawable;
	}

	private Drawable getOffBackgroundDrawable(AttributeSet attrs, Resources resources, TypedArray a) {
		Drawable drawable = null;
		if (a.hasValue(R.styleable.SlideButton_calvizo_offBackgroundResId)) {
			drawable = a.getDrawable(R.styleable.SlideButton_calvizo_offBackgroundResId);
		} else {
			int offResId = attrs.getAttributeResourceValue(null, "offBackgroundResId", 0);
			if (0 != offResId) {
				drawable = resources.getDrawable(offResId);
			}
		}
		if (null == drawable) {
			throw new IllegalStateException("offBackgroundResId is not set.");
		}
		return drawable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		this.mHeight = this.getMeasuredHeight();
		this.mWidth = this.getMeasuredWidth();
		// Checked puts the slider at the left end and unchecked at the right end. This runs on
		// every measure, so any drag in progress is reset.
		if (this.isChecked()) {
			this.mSliderPosition = 0;
		} else {
			this.mSliderPosition = this.mWidth - this.mSliderWidth;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Drawing background of switch.
		int position = 0;
		// A finished scroller means the position is at rest; otherwise the animated X is used for
		// this frame.
		if (this.mScroller.isFinished()) {
			position = this.mSliderPosition;
		} else {
			this.mScroller.computeScrollOffset();
			position = this.mScroller.getCurrX();
		}
		// The slider's centre splits the two backgrounds. With position 0 and slider 40, the ON
		// part covers 0..20 and the OFF part covers 20..mWidth. OFF is drawn first so ON paints
		// over any overlap.
		int slideThreshold = position + (this.mSliderWidth / 2);
		if (this.isEnabled()) {
			this.mOnBackgroundRect.right = slideThreshold;
			this.mOnBackgroundRect.bottom = this.mHeight;
			this.mOffBackgroundRect.left = slideThreshold;
			this.mOffBackgroundRect.bottom = this.mHeight;
			this.mOffBackgroundRect.right = this.mWidth;
			this.mOffBackgroundDrawable.draw(canvas);
			this.mOnBackgroundDrawable.draw(canvas);
		} else {
			this.mDisabledOnBackgroundRect.right = slideThreshold;
			this.mDisabledOnBackgroundRect.bottom = this.mHeight;
			this.mDisabledOffBackgroundRect.left = slideThreshold;
			this.mDisabledOffBackgroundRect.bottom = this.mHeight;
			this.mDisabledOffBackgroundRect.right = this.mWidth;
			this.mDisabledOffBackgroundDrawable.draw(canvas);
			this.mDisabledOnBackgroundDrawable.draw(canvas);
		}

		// Drawing slider and text.
		if (this.mIsTextOnTop) {
			this.drawSlider(canvas, position);
			this.drawText(canvas);
		} else {
			this.drawText(canvas);
			this.drawSlider(canvas, position);
		}
	}

	private void drawSlider(Canvas canvas, int position) {
		if (this.mMode == DRAGGING) {
			this.mDraggedSliderRect.left = position;
			this.mDraggedSliderRect.bottom = this.mHeight;
			this.mDraggedSliderRect.right = position + this.mSliderWidth;
			this.mDraggedSliderDrawable.draw(canvas);
		} else if (this.isEnabled()) {
			this.mSliderRect.left = position;
			this.mSliderRect.bottom = this.mHeight;
			this.mSliderRect.right = position + this.mSliderWidth;
			this.mSliderDrawable.draw(canvas);
		} else {
			this.mDisabledSliderRect.left = position;
			this.mDisabledSliderRect.bottom = this.mHeight;
			this.mDisabledSliderRect.right = position + this.mSliderWidth;
			this.mDisabledSliderDrawable.draw(canvas);
		}
	}

	private void drawText(Canvas canvas) {
		// The checked flag is taken from the live slider position, so text colours switch as the
		// slider crosses the middle during a drag.
		boolean isChecked = this.isSliderState();
		if (null != this.mOnText) {
			canvas.drawText(this.mOnText, (this.mWidth / 4) - this.mOnTextWidth, (this.mHeight / 2) - this.mOnTextHeight, isChecked ? this.mOnCheckedTextPaint : this.mOnTextPaint);
		}
		if (null != this.mOffText) {
			canvas.drawText(this.mOffText, ((this.mWidth * 3) / 4) - this.mOffTextWidth, (this.mHeight / 2) - this.mOnTextHeight, isChecked ? this.mOffTextPaint : this.mOffCheckedTextPaint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		if (this.isEnabled()) {
			Rect rect = new Rect();
			this.getDrawingRect(rect);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				this.mPrevX = event.getX();
				this.mStartSliderPosition = event.getX();
				// Both bounds are strict, so a touch exactly on the slider's edge counts as the
				// background.
				if (this.mSliderPosition < this.mPrevX && this.mPrevX < (this.mSliderPosition + this.mSliderWidth)) {
					this.mMode = TOUCHED_SLIDER;
				} else {
					this.mMode = TOUCHED;
				}
				// Starts the periodic redraw that animates dragging and the snap after release.
				this.startDrawing();
				break;

			case MotionEvent.ACTION_UP:
				switch (this.mMode) {
				case TOUCHED:
					switch (this.mTouchMode) {
					// In TOUCH_MODE_SLIDER a tap on the background changes nothing.
					case TOUCH_MODE_BACKGROUND:
						this.setCheckedInBounds(rect, event);
						break;
					case TOUCH_MODE_TOGGLE:
						this.setCheckedInBounds(rect, event);
						break;
					default:
						break;
					}
					break;
				case TOUCHED_SLIDER:
					switch (this.mTouchMode) {
					case TOUCH_MODE_BACKGROUND:
						// Releasing inside the view settles to whichever half the slider is in.
						// Releasing outside snaps back to the current state.
						if (this.isInBounds(rect, event)) {
							this.setChecked(this.isSliderState());
						} else {
							this.setChecked(this.isChecked());
						}
						break;
					case TOUCH_MODE_TOGGLE:
						this.setCheckedInBounds(rect, event);
						break;
					case TOUCH_MODE_SLIDER:
						this.setCheckedInBounds(rect, event);
						break;
					default:
						break;
					}
					break;
				case DRAGGING:
					// After a drag the result depends only on which half holds the slider's
					// centre.
					if (this.isSliderState()) {
						this.setChecked(true);
					} else {
						this.setChecked(false);
					}
					break;
				default:
					break;
				}
				this.mMode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:
				if (this.mMode == TOUCHED) {
					// Moves of touches that started outside the slider are
					// ignored.
				} else {
					// Distance is measured from the X of ACTION_DOWN, not from the previous event.
					// Moving back within 30px returns the mode to TOUCHED_SLIDER.
					if (IGNORED_DRAG_DISTANCE <= Math.abs(this.mStartSliderPosition - event.getX())) {
						this.mMode = DRAGGING;
					} else {
						this.mMode = TOUCHED_SLIDER;
					}
					// Stops any running animation so the finger controls the position directly.
					if (!this.mScroller.isFinished()) {
						this.mScroller.abortAnimation();
					}
					float eventX = event.getX();
					float offset = eventX - this.mPrevX;
					this.mPrevX = eventX;
					// Adding a float to an int with a compound assignment truncates toward zero,
					// while mPrevX still advances by the full move.
					this.mSliderPosition += offset;
					// Keeps the slider inside 0..mWidth - mSliderWidth.
					if (this.mSliderPosition < 0) {
						this.mSliderPosition = 0;
						break;
					} else {
						int position = this.mWidth - this.mSliderWidth;
						if (this.mSliderPosition > position) {
							this.mSliderPosition = position;
						}
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture settles to the nearest end, the same way a drag does.
				this.setChecked(this.isSliderState());
				this.mMode = NONE;
				break;
			}
			// Events are consumed only while enabled. A disabled switch returns false for every
			// event.
			result = true;
		}
		return result;
	}

	/**
	 * Check whether the center of the slider is in the left half of the view.
	 *
	 * @return true when the center of the slider is in the left half.
	 */
	private boolean isSliderState() {
		// The slider's left edge is 0 when checked and mWidth - mSliderWidth when unchecked, so
		// this is true exactly when the slider's centre is left of the middle. With width 200 and
		// slider 40, position 70 gives 180 < 200 (checked) and position 80 gives 200, not less, so
		// the exact centre counts as unchecked.
		return ((this.mSliderPosition * 2) + this.mSliderWidth) < this.mWidth;
	}

	/**
	 * Set whether switch is checked with animation.
	 *
	 * @param checked
	 *            The new checked state of switch.
	 * @param animate
	 *            Specify whether use animation or not.
	 */
	public void setChecked(boolean checked, boolean animate) {
		this.setChecked(checked);
		// mSliderPosition already holds the target, so ending the scroller makes the next draw
		// show the end state at once.
		if (!animate) {
			this.mScroller.forceFinished(true);
		}
	}

	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// mScroller is null until init creates it, so a call made before then only changes the
		// checked state and leaves the position alone.
		if (null != this.mScroller) {
			if (!this.mScroller.isFinished()) {
				// Ends the previous animation before a new one starts from mSliderPosition.
				this.mScroller.abortAnimation();
			}
			if (checked) {
				this.mScroller.startScroll(this.mSliderPosition, 0, -this.mSliderPosition, 0);
			} else {
				this.mScroller.startScroll(this.mSliderPosition, 0, this.mWidth - this.mSliderWidth - this.mSliderPosition, 0);
			}
			this.mScroller.computeScrollOffset();
			// mSliderPosition jumps to the target at once, while draw() keeps reading the
			// scroller's current X until the animation ends. Touch code and isSliderState
			// therefore see the final position during the animation.
			this.mSliderPosition = this.mScroller.getFinalX();
			this.startDrawing();
		}
	}

	/**
	 * Set whether the text which displayed on slider is displayed on slider.
	 *
	 * @param isTextOnTop
	 *            a boolean value specifies whether the text which displayed on
	 *            slider is displayed on slider.
	 */
	public void setTextOnTop(boolean isTextOnTop) {
		this.mIsTextOnTop = isTextOnTop;
	}

	/**
	 * Set the width of slider.
	 *
	 * @param width
	 *            The width of slider.
	 */
	public void setSliderWidth(int width) {
		// mSliderPosition is recomputed only in onMeasure or setChecked, and no redraw is
		// requested here.
		this.mSliderWidth = width;
	}

	/**
	 * Set redraw interval.
	 *
	 * @param interval
	 *            redraw interval.
	 */
	public void setInterval(int interval) {
		// Delay in milliseconds between redraws while animating or touching.
		this.mInterval = interval;
	}

	/**
	 * Set touch mode. It can set any of the following values:<br>
	 * <ul>
	 * <li>{@link #TOUCH_MODE_BACKGROUND}</li>
	 * <li>{@link #TOUCH_MODE_SLIDER}</li>
	 * <li>{@link #TOUCH_MODE_TOGGLE}</li>
	 * </ul>
	 * When other value is set, {@link #TOUCH_MODE_BACKGROUND} is set as touch
	 * mode.
	 *
	 * @param mode
	 *            Touch mode.
	 */
	public void setSliderTouchMode(int mode) {
		switch (mode) {
		case TOUCH_MODE_BACKGROUND:
		case TOUCH_MODE_SLIDER:
		case TOUCH_MODE_TOGGLE:
			this.mTouchMode = mode;
			break;
		default:
			this.mTouchMode = TOUCH_MODE_BACKGROUND;
			break;
		}
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Clearing the handler makes the pending runnable stop at its next run. A later touch
		// starts a new loop.
		if (visibility != VISIBLE) {
			this.mHandler = null;
		}
	}

	/**
	 * Start to draw.
	 */
	private void startDrawing() {
		// Only one redraw loop is started at a time.
		if (null == this.mHandler) {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					if (null != SlideButton.this.mHandler && null != SlideButton.this.mScroller) {
						SlideButton.this.invalidate();
						// The loop stops once no animation runs and no touch is in progress.
						// Otherwise it reposts itself every mInterval ms.
						if (SlideButton.this.mScroller.isFinished() && SlideButton.this.mMode == NONE) {
							SlideButton.this.mHandler = null;
						} else {
							SlideButton.this.mHandler.postDelayed(this, SlideButton.this.mInterval);
						}
					}
				}
			};
			this.mHandler = new Handler();
			this.mHandler.postDelayed(runnable, this.mInterval);
		}
	}

	/**
	 * Create disabled drawable.
	 *
	 * @param drawable
	 *            Original drawable.
	 * @return Disabled drawable.
	 */
	private Drawable createDisabledDrawable(Drawable drawable) {
		// Saturation 0 turns the drawable grey. The given drawable is mutated first, so the filter
		// does not reach other drawables sharing its state, and the mutated drawable is returned.
		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0f);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		drawable = drawable.mutate();
		drawable.setColorFilter(filter);
		return drawable;
	}

	/**
	 * Check whether {@link MotionEvent} position is in {@link Rect} object.
	 *
	 * @param rect
	 *            Current present view bounds.
	 * @param event
	 *            Touch event.
	 * @return true when {@link MotionEvent} position is in {@link Rect} object.
	 * @throws NullPointerException
	 *             {@link Rect} object is <code>null</code>.
	 */
	private boolean isInBounds(Rect rect, MotionEvent event) {
		return rect.contains((int) event.getX(), (int) event.getY());
	}

	/**
	 * Toggle value when {@link MotionEvent} position is in {@link Rect} object.
	 *
	 * @param rect
	 *            Current present view bounds.
	 * @param event
	 *            Touch event.
	 * @throws NullPointerException
	 *             {@link Rect} is <code>null</code>.
	 */
	private void setCheckedInBounds(Rect rect, MotionEvent event) {
		if (this.isInBounds(rect, event)) {
			// Toggles only when the finger is lifted inside the view. Otherwise the current state
			// is reapplied, which snaps the slider back.
			this.setChecked(!this.isChecked());
		} else {
			this.setChecked(this.isChecked());
		}
	}
}
