/*
 * Draws one month as a grid of day cells into an off-screen bitmap leased from BackBitmapCache at
 * the size of the ViewPagerEx, and onDraw only copies that bitmap to the screen. update() swaps in
 * a new list of DayEntity cells, recycles the old list on a background thread and merges weather
 * into the new one. It then calls invalidateAll, which lays out the grid and calls drawDay for
 * each cell; drawDay paints the background, the date, a weather icon or rokuyou text, the events
 * (ordered by sortEvents and drawn by drawEvents) and the borders. Every drawing step shares one
 * Paint, so each step sets the colour, alpha and style it needs, and the mIsCanceled flag is
 * checked often so a redraw can stop part way. Touches are mapped from raw screen coordinates to a
 * cell index and sent to the selection listener, and cleanValues/clear return the entities and the
 * bitmap to their pools.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.listener.CalendarDaySelectionListener;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.WeatherEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.BackBitmapCache;
import jp.co.solnevan.mtl.pocketcalendar.util.CommonUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.DateUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.RecyclerDayEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.ResDrawableCache;
import jp.co.solnevan.mtl.pocketcalendar.util.TabletUtil;

/**
 * The view also acts as its own touch listener. The constructor registers it through setValues,
 * and the same instance can be pointed at another month by calling setValues again.
 */
public class CalendarMonthlyView extends View implements View.OnTouchListener {

    /**
     * Compared directly with DayEntity.month in entityOfDay; todayEntity treats DayEntity.month as
     * 1-based.
     */
    public int year;
    public int month;

    /**
     * Cells in row-major order: index i sits in column i % 7 and row i / 7. getRowNum divides the
     * size by 7, so the list is expected to hold whole weeks.
     */
    private List<DayEntity> mDayEntities;

    /**
     * mCalendarData builds the cells that carry data and merges weather; mCalendarEmptyData only
     * builds the empty layout. Both are created together on the first setValues call and set to
     * null by clear().
     */
    private CalendarData mCalendarData;
    private CalendarData mCalendarEmptyData;

    /**
     * A single Paint used by every drawing step. setColor also replaces alpha, so alpha is always
     * set after the colour, and typeface and stroke width are reset after steps that change them.
     */
    private Paint mPaint;

    private CalendarDaySelectionListener mCalendarDaySelectionListener;

    /**
     * Values 0 to 6 choose Sunday to Saturday as the first column day in drawEvents;
     * getDailyCellRect and getLocalDailyCellRect treat 0 as a Sunday start and every other value
     * as a Monday start.
     */
    private int mCalendarDisplayType;

    private int mTodayBgRectWidth;
    private int mTodayBgRectHeight;
    private int mDayTextSize;
    private int mDayTextPositionX;
    private int mDayTextPositionY;
    private int mRokuyouTextSize;
    private int mRokuyouTextOffsetX;
    private int mRokuyouTextColor;
    /**
     * Alpha of the cell background fill; setValues sets 255 and setAppWidget can override it with
     * a per-widget preference.
     */
    private int mDayBackgroundAlpha;

    private int mWeatherIconOffsetX;
    private int mWeatherIconOffsetY;
    private int mWeatherIconWidth;
    private int mWeatherIconHeight;

    private int mEventIconHeight;
    private int mEventIconWidth;
    private int mEventIconOffsetX;
    private int mEventListOffsetY;
    private int mEventListInterval;
    private int mEventTitleTextSize;
    private int mEventTitlePositionX;
    private int mEventTitleNoIconPositionX;
    private int mEventTitlePositionY;
    private int mEventUnderLinePositionY;

    private int mEventUnderLineBlankWidth;

    private int mEventMoreIconOffsetX;
    private int mEventMoreIconPathLength;
    private int mEventMoreIconColor;

    private int mAppWidgetTodayTextPositionX;

    /**
     * compareEvent sets this during sorting, and drawEvents resets it before each sort, so it
     * describes only the current cell.
     */
    private boolean haveTemp; //pre-startDateの連日イベントが比較対象に含まれていたかどうかのフラグ

    /**
     * The bitmap lease and a Canvas that wraps its bitmap. Both are created lazily by
     * createBitmapAndCanvas, kept across redraws, and released in cleanValues.
     */
    private BackBitmapCache.UseInfo mBitmapUseInfo = null;
    private Canvas mCanvas = null;

    /**
     * Computed from the ViewPagerEx size in initCellSizeAndMaxDisplayEventNum; both stay 0 until
     * the first layout that has entities.
     */
    private float mCellWidth = 0;
    private float mCellHeight = 0;
    /**
     * Stroke width of the pressed frame that widget mode draws around today's cell.
     */
    private float mAppWidgetSelectedStroke = 0;
    /**
     * How many event rows fit in a cell. It starts at 3 and is recomputed from the cell height on
     * every full layout.
     */
    public int maxDisplayEventNum = 3;

    /**
     * Flag for stopping work early: it is checked between drawing steps and inside sorting loops,
     * and setCanceled also passes it to mCalendarData.
     */
    private boolean mIsCanceled = false;

    /**
     * Held only by setWeather while it replaces mDayEntities.
     */
    private final Object mLock = new Object();
    /**
     * Days that start before the minimum or end after the maximum are drawn disabled: half alpha,
     * no today highlight.
     */
    private Calendar mMinRangeCalendar;
    private Calendar mMaxRangeCalendar;
    /**
     * When false, onTouch consumes every event without selecting a day.
     */
    boolean mIsTouchEnabled = true;

    /**
     * Supplies the bitmap and cell size, and its global visible rect is used to turn raw touch
     * coordinates into view-relative ones.
     */
    private ViewPagerEx mCalendarViewPager;

    /**
     * mIsAppWidget switches to widget styling with white halo copies; mIsNotFilledGray draws days
     * outside the month like days inside it and labels day 1 as "month/1"; mDrawFrame lets widget
     * mode draw the pressed frame around today.
     */
    private boolean mIsAppWidget = false;
    private boolean mIsNotFilledGray = false;
    private boolean mDrawFrame = false;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public CalendarMonthlyView(Context context, int year, int month) {
        super(context);
        // This first setValues call finds mCalendarData null, so it also loads every dimension and
        // colour, creates the Paint and registers the touch listener.
        setValues(year, month);
    }

    public float getCellWidth() {
        return mCellWidth;
    }

    public float getCellHeight() {
        return mCellHeight;
    }

    /**
     * The flag is also set on the current CalendarData so that work running inside it can stop.
     */
    public void setCanceled(boolean isCanceled) {
        mIsCanceled = isCanceled;
        if (mCalendarData != null) {
            mCalendarData.setCanceled(mIsCanceled);
        }
    }

    public boolean isCanceled() {
        return mIsCanceled;
    }

    /**
     * The fields are joined without zero padding, so month 5 gives a string ending in "/5".
     */
    public String ymString() {
        return year + "/" + month;
    }

    public void setViewPager(ViewPagerEx viewPager) {
        mCalendarViewPager = viewPager;
    }

    /**
     * Switches to widget mode. The constructor has already run setValues, and setValues only
     * reloads resources while mCalendarData is null, so the overrides made here stay in place
     * until clear().
     */
    public void setAppWidget(int widgetId) {
        mIsAppWidget = true;
        Resources res = getResources();
        if (res != null) {
            int alpha = UserInfoManager.getInstance(getContext()).getAppWidgetBackgroundAlpha(widgetId);
            // A negative stored alpha keeps the current background alpha, 255 by default.
            if (alpha >= 0) {
                mDayBackgroundAlpha = alpha;
            }

            mWeatherIconOffsetX = res.getDimensionPixelSize(R.dimen.weather_icon_offset_x_widget);
            mRokuyouTextOffsetX = res.getDimensionPixelSize(R.dimen.day_rokuyou_text_offset_x_widget);
        }
    }

    public void setIsNotFilledGray(boolean isNotFilledGray) {
        mIsNotFilledGray = isNotFilledGray;
    }

    public void setDrawFrame(boolean drawFrame) {
        mDrawFrame = drawFrame;
    }

    /**
     * 日付セルがクリックされたときのリスナーの設定
     *
     * @param listener CalendarDaySelectionListenerインタフェースの実装
     */
    public void setCalendarDailyCellSelectionListener(CalendarDaySelectionListener listener) {
        mCalendarDaySelectionListener = listener;
    }

    /**
     * year and month are updated on every call. Resources, the Paint and the touch listener are
     * loaded only when mCalendarData is null, which happens on the first call and again after
     * clear(); that reload also undoes any widget overrides made by setAppWidget.
     */
    public void setValues(int year, int month) {
        this.year = year;
        this.month = month;

        if (mCalendarData == null) {
            mCalendarData = new CalendarData(getContext());
            mCalendarEmptyData = new CalendarData(getContext());
            Resources resources = getResources();

            mTodayBgRectWidth = resources.getDimensionPixelSize(R.dimen.today_bg_rect_width);
            mTodayBgRectHeight = resources.getDimensionPixelSize(R.dimen.today_bg_rect_height);

            mDayTextSize = resources.getDimensionPixelSize(R.dimen.day_title_size);
            mDayTextPositionX = resources.getDimensionPixelSize(R.dimen.day_title_position_x);
            mDayTextPositionY = resources.getDimensionPixelSize(R.dimen.day_title_position_y);
            mDayBackgroundAlpha = 255;

            mRokuyouTextSize = resources.getDimensionPixelSize(R.dimen.day_rokuyou_text_size);
            mRokuyouTextOffsetX = resources.getDimensionPixelSize(R.dimen.day_rokuyou_text_offset_x);
            mRokuyouTextColor = ContextCompat.getColor(getContext(), R.color.day_rokuyou_text_color);

            mWeatherIconOffsetX = resources.getDimensionPixelSize(R.dimen.weather_icon_offset_x);
            mWeatherIconOffsetY = resources.getDimensionPixelSize(R.dimen.weather_icon_offset_y);
            mWeatherIconWidth = resources.getDimensionPixelSize(R.dimen.weather_icon_width);
            mWeatherIconHeight = resources.getDimensionPixelSize(R.dimen.weather_icon_height);

            // On tablets a different dimension is used for the gap at the ends of multi-day lines.
            boolean tablet = TabletUtil.isTablet(getContext());

            mEventIconOffsetX = resources.getDimensionPixelSize(R.dimen.event_icon_offset_x);
            mEventTitleNoIconPositionX = resources.getDimensionPixelSize(R.dimen.event_title_no_icon_position_x);
            mEventUnderLineBlankWidth = resources.getDimensionPixelSize(tablet ? R.dimen.event_underline_blank_width_tablet : R.dimen.event_underline_blank_width);
            // The "more" triangle sits one pixel in from the right edge of the cell outside widget
            // mode; drawEvents uses 0 in widget mode.
            mEventMoreIconOffsetX = 1;

            mEventMoreIconColor = ContextCompat.getColor(getContext(), R.color.calendar_green_base);
            mEventMoreIconPathLength = resources.getDimensionPixelOffset(R.dimen.event_more_icon_path_length);
            mAppWidgetSelectedStroke = resources.getDimensionPixelSize(R.dimen.appwidget_calendar_selected_stroke);
            mAppWidgetTodayTextPositionX = resources.getDimensionPixelSize(R.dimen.appwidget_calendar_today_title_position_x);
            // The supported date range is read once and is used by drawDay to mark cells disabled.
            mMinRangeCalendar = EventEntity.getMinRangeCalendar();
            mMaxRangeCalendar = EventEntity.getMaxRangeCalendar();

            mPaint = new Paint();

            // Read from preferences only when the view is initialised; setCalendarDisplayType can
            // change it later.
            mCalendarDisplayType = UserInfoManager.getInstance(getContext()).getDisplayCalendarType();
            setOnTouchListener(this);
        }
    }

    /**
     * Chooses the event-row dimension set from the event text-size preference: 2 selects normal, 3
     * selects large, and any other value keeps the small set. It runs on every full layout, so a
     * changed preference takes effect at the next invalidateAll.
     */
    private void calcSize(Context context) {
        if (context != null) {
            int textSize = UserInfoManager.getInstance(context).getEventTextSize();
            int listOffsetYId = R.dimen.event_list_offset_y_small;
            int listIntervalId = R.dimen.event_list_interval_small;
            int titleTextSizeId = R.dimen.event_title_text_size_small;
            int iconWidthId = R.dimen.event_icon_width_small;
            int iconHeightId = R.dimen.event_icon_height_small;
            int titlePositionXId = R.dimen.event_title_position_x_small;
            int titlePositionYId = R.dimen.event_title_position_y_small;
            int underLinePositionYId = R.dimen.event_underline_position_y_small;

            switch (textSize) {
                case 2:
                    listOffsetYId = R.dimen.event_list_offset_y_normal;
                    listIntervalId = R.dimen.event_list_interval_normal;
                    titleTextSizeId = R.dimen.event_title_text_size_normal;
                    iconWidthId = R.dimen.event_icon_width_normal;
                    iconHeightId = R.dimen.event_icon_height_normal;
                    titlePositionXId = R.dimen.event_title_position_x_normal;
                    titlePositionYId = R.dimen.event_title_position_y_normal;
                    underLinePositionYId = R.dimen.event_underline_position_y_normal;
                    break;
                case 3:
                    listOffsetYId = R.dimen.event_list_offset_y_large;
                    listIntervalId = R.dimen.event_list_interval_large;
                    titleTextSizeId = R.dimen.event_title_text_size_large;
                    iconWidthId = R.dimen.event_icon_width_large;
                    iconHeightId = R.dimen.event_icon_height_large;
                    titlePositionXId = R.dimen.event_title_position_x_large;
                    titlePositionYId = R.dimen.event_title_position_y_large;
                    underLinePositionYId = R.dimen.event_underline_position_y_large;
                    break;
            }
            mEventListOffsetY = getResources().getDimensionPixelSize(listOffsetYId);
            mEventListInterval = getResources().getDimensionPixelSize(listIntervalId);
            mEventTitleTextSize = getResources().getDimensionPixelSize(titleTextSizeId);
            mEventTitlePositionX = getResources().getDimensionPixelSize(titlePositionXId);
            mEventTitlePositionY = getResources().getDimensionPixelSize(titlePositionYId);
            mEventUnderLinePositionY = getResources().getDimensionPixelSize(underLinePositionYId);
            mEventIconWidth = getResources().getDimensionPixelSize(iconWidthId);
            mEventIconHeight = getResources().getDimensionPixelSize(iconHeightId);
        }
    }

    /**
     * Builds the cells for the current year and month. If year or month changes while
     * mCalendarData is working, for example through setValues from another thread, the result
     * belongs to a month no longer shown and null is returned instead.
     */
    public List<DayEntity> getDisplayDaysOfMonth() {
        List<DayEntity> entities = null;
        if (mCalendarData != null) {
            int tYear = year;
            int tMonth = month;
            entities = mCalendarData.getDisplayDaysOfMonth(year, month, mCalendarDisplayType);
            if (tYear != year || tMonth != month) {
                entities = null;
            }
        }
        return entities;
    }

    /**
     * Returns null once clear() has dropped the empty-data source.
     */
    public List<DayEntity> getDisplayEmptyDaysOfMonth() {
        return (mCalendarEmptyData == null) ? null : mCalendarEmptyData.getEmptyDisplayDaysOfMonth(year, month, mCalendarDisplayType);
    }

    public void update(List<DayEntity> cacheData) {
        update(cacheData, true);
    }

    /**
     * The old list becomes owned by a background thread that recycles and clears it, so a caller
     * must not keep using a list it passed in earlier. Weather is merged before drawing, and the
     * redraw is skipped when the view is cancelled or isInvalidate is false.
     */
    public void update(List<DayEntity> cacheData, boolean isInvalidate) {
        final List<DayEntity> deleteDayEntities = mDayEntities;
        mDayEntities = cacheData;

        if (deleteDayEntities != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    clearDayEntities(deleteDayEntities);
                }

            }).start();
        }

        if (!mIsCanceled) {
            setWeather();
            if (!mIsCanceled && isInvalidate) {
                invalidateAll();
            }
        }
    }

    /**
     * Clears the events of each entity, hands the entities back to the RecyclerDayEntity pool,
     * then empties the list; null and empty lists are ignored.
     */
    private void clearDayEntities(List<DayEntity> deleteDayEntities) {
        if ((deleteDayEntities != null) && (!deleteDayEntities.isEmpty())) {
            for (DayEntity newEntity : deleteDayEntities) {
                newEntity.recycleAndClearEvents(getContext());
            }
            RecyclerDayEntity.getInstance(getContext()).recycleList(deleteDayEntities);
            deleteDayEntities.clear();
        }
    }

    /**
     * Returns true when a bitmap is already held. It returns false while the ViewPagerEx has no
     * size yet or when the cache cannot lend a bitmap, and a caller that gets false draws nothing.
     * A newly leased bitmap is filled with white first.
     */
    private boolean createBitmapAndCanvas() {
        if (mBitmapUseInfo != null) {
            // ビットマップは作成済み
            return true;
        } else if ((mCalendarViewPager == null) || (mCalendarViewPager.getWidth() <= 0) || (mCalendarViewPager.getHeight() <= 0)) {
            // Viewのサイズが設定されていない
            return false;
        }

        mBitmapUseInfo = BackBitmapCache.getInstance().getUseInfo(mCalendarViewPager.getWidth(), mCalendarViewPager.getHeight(), mIsAppWidget);
        if (mBitmapUseInfo == null) {
            // ビットマップの取得に失敗
            return false;
        }

        mCanvas = new Canvas(mBitmapUseInfo.getBitmap());
        mCanvas.drawColor(Color.WHITE);    // 白で塗りつぶす

        return true;
    }

    /**
     * Nothing appears until invalidateAll has obtained a bitmap and drawn into it.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ((canvas == null) || (mBitmapUseInfo == null) || (mBitmapUseInfo.getBitmap() == null)) {
            return;
        }

        // ビットマップをView上に描画
        canvas.drawBitmap(mBitmapUseInfo.getBitmap(), 0, 0, null);
    }

    /**
     * mCalendarData.setWeather returns the list to keep, and it replaces mDayEntities while mLock
     * is held; null and empty lists are left as they are.
     */
    public void setWeather() {
        synchronized(mLock) {
            if ((mDayEntities != null) && (!mDayEntities.isEmpty())) {
                mDayEntities = mCalendarData.setWeather(mDayEntities);
            }
        }
    }

    public void invalidateAll() {
        invalidateAll(null);
    }
    /**
     * イベントデータや祝日、天気情報などを含めたMonthly各日部分を描画
     */
    public void invalidateAll(Map<String, DayEntity> invalidateDayEntityMap) {
        if (mIsCanceled) {
            return;
        } else if (!createBitmapAndCanvas()) {
            return;
        } else if (mIsCanceled) {
            return;
        } else if (mCalendarViewPager == null) {
            return;    // クラッシュ対策
        }

        final int width = mCalendarViewPager.getWidth();
        final int height = mCalendarViewPager.getHeight();

        // Must run before drawDay, which reads mCellWidth, mCellHeight and the event dimensions
        // set here.
        initCellSizeAndMaxDisplayEventNum(width, height);

        if (mDayEntities == null) {
            return;
        }

        //初期化処理
        final int dayNum = mDayEntities.size();

        if (mIsCanceled) {
            return;
        }

        //DrawDay
        Bitmap bitmap = null;
        Canvas canvas = null;
        if (invalidateDayEntityMap != null) {
            // The cell size is truncated for the temporary bitmap: a width of 1080 gives 154.28
            // per cell and a 154-pixel bitmap.
            bitmap = Bitmap.createBitmap((int) mCellWidth, (int) mCellHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
        }

        for (int i = 0; i < dayNum; i++) {
            if (mIsCanceled) {
                break;
            }

            DayEntity dayEntity = mDayEntities.get(i);
            if (invalidateDayEntityMap != null) {
                if (!invalidateDayEntityMap.containsKey(dayEntity.ymdString())) {
                    continue;
                }
            }

            // Example: index 9 maps to column 2, row 1, so left = 2 * mCellWidth and top =
            // mCellHeight.
            final int x = i % 7;
            final int y = i / 7;

            float left = mCellWidth * x;
            float top = mCellHeight * y;

            if (invalidateDayEntityMap != null) {
                // Drawn at the origin because the temporary bitmap is exactly one cell in size;
                // the copy to left, top places it in the grid.
                drawDay(canvas, dayEntity, 0, 0);
                mCanvas.drawBitmap(bitmap, left, top, null);
            } else {
                drawDay(mCanvas, dayEntity, left, top);
            }

            //各セルのLine
            if (!mIsAppWidget) {
                // Outside widget mode a horizontal line is drawn across the whole bitmap on its
                // last pixel row, using the border colour drawDay left in the paint.
                Paint paint = mPaint;
                paint.setAlpha(255);
                paint.setAntiAlias(false);
                paint.setStyle(Paint.Style.STROKE);

                float stopY = mCanvas.getHeight() - 1;
                mCanvas.drawLine(0, stopY, mCanvas.getWidth(), stopY, paint);	// 下側
            }
        }
        // The temporary cell bitmap is used only during this call, so its pixels are freed
        // straight away.
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (invalidateDayEntityMap != null) {
            invalidateDayEntityMap.clear();
        }

        if (!mIsCanceled) {
            invalidate();
        }
    }

    /**
     * Does nothing while there are no entities. maxDisplayEventNum is the whole number of event
     * intervals that fit below the list offset: cell height 200, offset 40 and interval 36 give
     * 160 / 36 = 4.44, so 4 rows.
     */
    public void initCellSizeAndMaxDisplayEventNum(int width, int height) {
        // 初期データチェック
        if ((mDayEntities == null) || (mDayEntities.isEmpty())) {
            return;
        }

        calcSize(getContext());

        //初期化処理
        mCellWidth = width / 7f;
        // Example: 42 entities give 6 rows, so a height of 900 makes each cell 150 tall.
        mCellHeight = height / (float) getRowNum();
        maxDisplayEventNum = (int) ((mCellHeight - mEventListOffsetY) / mEventListInterval);
    }

    /**
     * cellLeft/Topはこのセルが描かれる場所に呼び出し側が設定
     *
     * @param canvas    描画対象のキャンバス
     * @param dayEntity 描画データ
     * @param cellLeft  セルの位置(X)
     * @param cellTop   セルの位置(Y)
     */
    public void drawDay(Canvas canvas, DayEntity dayEntity, float cellLeft, float cellTop) {
        // Passing -1 as gridStartX means widget mode never draws the left border line for this
        // cell.
        drawDay(canvas, dayEntity, cellLeft, cellTop, -1);
    }

    /**
     * Steps in drawing order: background, today box, date, weather icon or rokuyou text, events,
     * borders. Later steps draw over earlier ones, so changing the order changes what stays
     * visible. gridStartX is used only to decide whether widget mode draws the left border line.
     */
    public void drawDay(Canvas canvas, DayEntity dayEntity, float cellLeft, float cellTop, float gridStartX) {
        boolean inMonth = dayEntity.isInMonth(year, month);
        boolean today = dayEntity.isToday();
        // A day counts as disabled when its start is before the minimum range or its end is after
        // the maximum range.
        boolean disable = (dayEntity.getCalendar().compareTo(mMinRangeCalendar) < 0) || (dayEntity.getEndOfDayCalendar().compareTo(mMaxRangeCalendar) > 0);

        if (disable) {
            today = false;
        }

        //DayAlpha
        int alpha = 255;
        // Half alpha (128) for disabled days, and for days outside the month unless
        // mIsNotFilledGray is set.
        if (disable || (!inMonth && !mIsNotFilledGray)) {
            alpha = 128;
        }

        Paint paint = mPaint;
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);
        // White only for enabled days that are in the month or shown as such; a selected day uses
        // its highlight colour in every case.
        paint.setColor(backGroundColor(dayEntity, (inMonth || mIsNotFilledGray) && !disable));
        paint.setAlpha(mDayBackgroundAlpha);


        // The fill reaches one pixel past the cell width and height, so it overlaps the next cell
        // by a pixel; the border drawn at the end of this method reuses this rectangle.
        RectF rect = new RectF(cellLeft, cellTop, cellLeft + mCellWidth + 1, cellTop + mCellHeight + 1);
        canvas.drawRect(rect, paint);

        //Today背景色
        if (today) {
            paint = mPaint;
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // The today box sits in the top-left corner at a fixed size, in a separate colour for
            // widget mode.
            paint.setColor(ContextCompat.getColor(getContext(), mIsAppWidget ? R.color.appwidget_day_today_background : R.color.calendar_green_base));

            paint.setAlpha(alpha);

            RectF todayRect = new RectF(cellLeft, cellTop, cellLeft + mTodayBgRectWidth, cellTop + mTodayBgRectHeight);
            canvas.drawRect(todayRect, paint);
        }

        //Date
        paint = mPaint;
        paint.setAntiAlias(true);
        paint.setTextSize(mDayTextSize);
        paint.setTypeface(today ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

        String dayText = Integer.toString(dayEntity.day);
        int dayTextPositionX = mDayTextPositionX;

        // With mIsNotFilledGray, the first day of a neighbouring month is labelled with its month:
        // month 3 gives "3/1", drawn from the widget today-title x position to make room.
        if (mIsNotFilledGray && !inMonth && (dayEntity.day == 1)) {
            dayText = Integer.toString(dayEntity.month) + "/" + dayText;
            dayTextPositionX = mAppWidgetTodayTextPositionX;
        }

        // In widget mode a white copy is drawn one pixel up and to the left, under the coloured
        // text; today keeps only the coloured text.
        if (mIsAppWidget && !today) {
            paint.setColor(Color.WHITE);
            paint.setAlpha(255);
            canvas.drawText(dayText, cellLeft + dayTextPositionX - 1, cellTop + mDayTextPositionY - 1, paint);
        }

        paint.setColor(dayTextColor(dayEntity, disable));
        paint.setAlpha(alpha);
        canvas.drawText(dayText, cellLeft + dayTextPositionX, cellTop + mDayTextPositionY, paint);
        // Puts back the normal typeface so that later text in this cell, such as rokuyou, is not
        // bold.
        mPaint.setTypeface(Typeface.DEFAULT);

        //Weatherアイコン表示
        if (dayEntity.hasWeatherInfo() && UserInfoManager.getInstance(getContext()).getDisplayWeather()) {
            int resId = dayEntity.weather.resourceId(getContext(), WeatherEntity.ICON_SIZE_SMALL);

            float offsetY = cellTop + mWeatherIconOffsetY;

            float offsetX = cellLeft + mWeatherIconOffsetX;

            if (mIsAppWidget) {
                // In widget mode a white version of the icon is drawn two pixels up and to the
                // left, under the normal icon.
                BitmapDrawable bmp = ResDrawableCache.getInstance(getContext()).getWhiteResBitmap(getContext(), resId);
                bmp.setAlpha(alpha);
                bmp.setBounds((int) offsetX - 2, (int) offsetY - 2, (int) (mWeatherIconWidth + offsetX) - 2, (int) (offsetY + mWeatherIconHeight) - 2);
                bmp.draw(canvas);
            }
            BitmapDrawable bmp = ResDrawableCache.getInstance(getContext()).getResBitmap(getContext(), resId);
            bmp.setAlpha(alpha);
            bmp.setBounds((int) offsetX, (int) offsetY, (int) (mWeatherIconWidth + offsetX), (int) (offsetY + mWeatherIconHeight));
            bmp.draw(canvas);

        } else if (dayEntity.elapsedDays > 0 && UserInfoManager.getInstance(getContext()).getDisplayRokuyou()) {

            float offsetY = cellTop + mDayTextPositionY;

            float offsetX = cellLeft + mRokuyouTextOffsetX;

            paint = mPaint;
            paint.setAntiAlias(true);
            paint.setTextSize(mRokuyouTextSize);

            String rokuyou = CommonUtil.getRokuyou(getContext(), dayEntity.elapsedDays);

            if (mIsAppWidget) {
                paint.setColor(Color.WHITE);
                paint.setAlpha(255);
                canvas.drawText(rokuyou, offsetX - 1, offsetY - 1, paint);

            }
            paint.setColor(mRokuyouTextColor);
            paint.setAlpha(alpha);
            canvas.drawText(rokuyou, offsetX, offsetY, paint);
        }

        // Skips events and borders when the view has been cancelled while this cell was being
        // drawn.
        if (mIsCanceled) {
            return;
        }

        drawEvents(canvas, dayEntity, cellLeft, cellTop, mCellWidth, mCellHeight, alpha);

        paint = mPaint;
        paint.setAlpha(255);
        // Anti-aliasing is turned off for widget borders so the one-pixel grid lines stay sharp.
        paint.setAntiAlias(!mIsAppWidget);
        paint.setStyle(Paint.Style.STROKE);

        //ウィジェットのみ枠線を個別に描画
        if (mIsAppWidget) {
            // The frame is inset by half the stroke width so all of it stays inside the cell: a
            // stroke of 4 insets each side by 2.
            if (today && mDrawFrame) {    // 押されてる時だけ枠線を表示する
                float overlapMargin = mAppWidgetSelectedStroke / 2;
                rect = new RectF(cellLeft + overlapMargin - 0.5f, cellTop + overlapMargin - 0.5f, cellLeft + mCellWidth - overlapMargin, cellTop + mCellHeight - overlapMargin);
                paint.setStrokeWidth(mAppWidgetSelectedStroke);
                paint.setColor(ContextCompat.getColor(getContext(), R.color.appwidget_pressed_stroke));
                canvas.drawRect(rect, paint);

            } else {
                paint.setColor(ContextCompat.getColor(getContext(), R.color.appwidget_daily_cell_border));

                // The path draws the top edge from right to left, and adds the left edge only when
                // gridStartX is positive; the bottom and right edges come from the neighbouring
                // cells.
                Path path = new Path();
                path.moveTo(cellLeft + mCellWidth, cellTop);
                path.lineTo(cellLeft, cellTop);
                if (gridStartX > 0) {    // 左端の縦線も描画
                    path.lineTo(cellLeft, cellTop + mCellHeight);
                }
                canvas.drawPath(path, paint);
            }

        } else {    // 通常
            paint.setColor(ContextCompat.getColor(getContext(), R.color.daily_cell_border));
            // Outside widget mode the full background rectangle is stroked, including its extra
            // pixel.
            canvas.drawRect(rect, paint);
        }

        // Width 0 gives hairline strokes, which are what every other step expects from the shared
        // paint.
        mPaint.setStrokeWidth(0);
    }

    /**
     * Colour priority: today (unless disabled) is white, on top of the today box; otherwise
     * holidays use the Sunday colour, then Saturdays their own, then the default text colour.
     */
    public int dayTextColor(DayEntity dayEntity, boolean disabled) {
        if (dayEntity.isTodayCache && !disabled) {
            return Color.WHITE;
        } else if (dayEntity.isHoliday()) {
            return ContextCompat.getColor(getContext(), R.color.sunday_text_color);
        } else if (dayEntity.isSaturday) {
            return ContextCompat.getColor(getContext(), R.color.saturday_text_color);
        } else {
            return ContextCompat.getColor(getContext(), R.color.day_text_color);
        }
    }

    /**
     * The selection highlight comes before the in-month check; the inMonth argument is the
     * combined flag computed in drawDay, not only month membership.
     */
    public int backGroundColor(DayEntity dayEntity, boolean inMonth) {
        if (dayEntity.isSelected) {
            return ContextCompat.getColor(getContext(), R.color.calendar_green_super_light);
        } else {
            return inMonth ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.daily_cell_bg);
        }
    }

    /**
     * 月カレンダーの行数
     */
    private int getRowNum() {
        // Integer division, so 35 entities give 5 rows. Callers check for an empty list first,
        // because 0 rows would make a divisor of zero in the touch and rectangle maths.
        return mDayEntities.size() / 7;
    }

    /**
     * Returns a slot list where each index is an event row in the cell and null means an empty
     * row; it returns null when the day has no events or the view is cancelled. dayEntity.events
     * itself is sorted in place. Events that continue from an earlier day (MIDDLE, END) are placed
     * first at their stored drawIndexInDailyCell, so a multi-day line can stay on the same row;
     * then the other events fill the lowest free slots in sorted order.
     */
    private ArrayList<EventEntity> sortEvents(DayEntity dayEntity) {
        if (mIsCanceled) {
            return null;
        }

        if (dayEntity.hasEvents()) {
            // 整理後の配列を生成
            ArrayList<EventEntity> sortData = new ArrayList<EventEntity>();
            // One empty slot per event, so each event normally gets a row of its own.
            for (int i = 0; i < dayEntity.events.size(); i++) {
                sortData.add(null);
            }

            // dayEntityのイベントリストをソート
            Collections.sort(dayEntity.events, new Comparator<EventEntity>() {
                @Override
                public int compare(EventEntity lhs, EventEntity rhs) {
                    return compareEvent(lhs, rhs);
                }
            });

            // 配置場所で並び替え
            for (EventEntity event : dayEntity.events) {
                if (mIsCanceled) {
                    return null;
                }

                if (event == null) {
                    continue;
                }
                boolean eventStartsToday = event.startsToday(dayEntity.getCalendar());
                if (mIsCanceled) {
                    return null;
                }
                boolean eventEndsToday = event.endsToday(dayEntity.getEndOfDayCalendar());
                if (mIsCanceled) {
                    return null;
                }
                // Starts and ends today gives NONE, starts only gives START, ends only gives END,
                // neither gives MIDDLE.
                event.drawLineType = eventStartsToday ? (eventEndsToday ? EventEntity.DrawLineType.NONE : EventEntity.DrawLineType.START)
                        : (eventEndsToday ? EventEntity.DrawLineType.END : EventEntity.DrawLineType.MIDDLE);
                if ((event.drawLineType == EventEntity.DrawLineType.END || event.drawLineType == EventEntity.DrawLineType.MIDDLE)) {
                    // Grows the list so the stored index exists: index 5 with 3 slots adds 3
                    // nulls, giving 6.
                    int addSize = (event.drawIndexInDailyCell + 1) - sortData.size();
                    if (addSize > 0) {
                        for (int i = 0; i < addSize; i++) {
                            sortData.add(null);
                        }
                    }

                    if (mIsCanceled) {
                        return null;
                    }

                    // If the stored row is taken, the scan moves down to the next free slot; on
                    // reaching the end it stays at the last slot, and the event replaces whatever
                    // is stored there.
                    while (sortData.get(event.drawIndexInDailyCell) != null) {
                        event.drawIndexInDailyCell++;
                        if (event.drawIndexInDailyCell >= sortData.size()) {
                            event.drawIndexInDailyCell--;
                            break;
                        }
                    }
                    sortData.set(event.drawIndexInDailyCell, event);
                }
            }

            // Second pass, over NONE and START events only, with a cursor that keeps moving
            // forward, so these events keep their sorted order among the free rows.
            int index = 0;
            for (EventEntity event : dayEntity.events) {
                if (event != null) {
                    if (!(event.drawLineType == EventEntity.DrawLineType.END || event.drawLineType == EventEntity.DrawLineType.MIDDLE)) {
                        while (sortData.get(index) != null) {
                            index++;
                            if (index >= sortData.size()) {
                                index--;
                                break;
                            }
                        }
                        sortData.set(index, event);

                        if (event.drawLineType == EventEntity.DrawLineType.START) {
                            // The row is recorded so that later days of this event can be put on
                            // the same row by the first pass.
                            event.drawIndexInDailyCell = index;
                        }
                    }
                }
            }

            return sortData;
        } else {
            return null;
        }
    }

    // EventEntityの比較。イベントの順番を決めるメソッド
    private int compareEvent(EventEntity lhs, EventEntity rhs) {
        int ret = -1;

        if (!lhs.isTemporary && rhs.isTemporary) {//rhsが pre-startDateの連日の場合
            ret = -1;
            haveTemp = true;
        } else if (lhs.isTemporary && !rhs.isTemporary) {//lhsが pre-startDateの連日の場合
            ret = 1; //pre-startDateの連日は後ろにする
            haveTemp = true;
        } else if (lhs.startDate < rhs.startDate) {
            ret = -1;

        } else if (lhs.startDate > rhs.startDate) {
            ret = 1;

        } else if (lhs.allDay && !rhs.allDay) {
            ret = -1;

        } else if (!lhs.allDay && rhs.allDay) {
            ret = 1;

        } else if (!lhs.isSyncEvent() && rhs.isSyncEvent()) {
            ret = -1;

        } else if (lhs.isSyncEvent() && !rhs.isSyncEvent()) {
            ret = 1;

        } else if (lhs.creationDate < rhs.creationDate) {
            ret = -1;

        } else if (lhs.creationDate > rhs.creationDate) {
            ret = 1;

        } else {
            ret = 0;

        }

        return ret;
    }

    /**
     * イベントアイコンとタイトルの描画を行う。
     *
     * @param canvas    描画対象のキャンバス
     * @param dayEntity 描画データ
     * @param cellLeft  セルの位置(X)
     * @param cellTop   セルの位置(Y)
     * @param cellWidth セルの横幅
     * @param alpha     描画時のアルファ値
     */
    private void drawEvents(Canvas canvas, DayEntity dayEntity, float cellLeft, float cellTop, float cellWidth, float cellHeight, int alpha) {
        if (dayEntity.hasEvents()) {
            // Reset before sorting, because compareEvent can only set the flag and never clears
            // it.
            haveTemp = false; //連日予定のフラグを毎回リセット
            ArrayList<EventEntity> sortEvents = sortEvents(dayEntity);
            if (sortEvents == null) {
                return;
            }

            //EventMoreIcon表示判定
            boolean drawMoreIcon = (dayEntity.hasEvents() && (dayEntity.events.size() > maxDisplayEventNum));

            int j = 0; //	TempEvent用のJ
            if (haveTemp && drawMoreIcon) { //TempあってMoreIconある場合だけ考慮すればよく、Temp以外の場合(J=0)ではインデックスがずれてしまう
                // With temporary events and an overflow, drawing starts from the end of the slot
                // list: 5 slots and a limit of 3 give j = 2, so slots 2, 3 and 4 fill rows 0 to 2.
                j = sortEvents.size() - maxDisplayEventNum;
            }

            for (int i = 0; i < sortEvents.size(); i++) {
                if (i > maxDisplayEventNum - 1) {
                    break;    //表示上限
                }
                EventEntity mEvent = sortEvents.get(j);
                j++;

                boolean showEventIcon = true;
                boolean showTitle = true;
                boolean showThroughoutLine = false;

                if (mEvent == null) { //nullの場合は表示するEventがないと判定
                    showEventIcon = showTitle = false;
                } else {
                    //連日ラインの表示有無
                    if (mEvent.drawLineType == EventEntity.DrawLineType.START) { //LineTypeは1: StartDay, 2: InsideDay, 3: EndDay, 0: OnlyOneDay
                        showThroughoutLine = true;
                    }
                    // For MIDDLE and END days the line is always drawn, but the icon and title
                    // appear only in the first weekday column of the display type; type 1, for
                    // example, shows them only on Mondays.
                    if (mEvent.drawLineType == EventEntity.DrawLineType.MIDDLE || mEvent.drawLineType == EventEntity.DrawLineType.END) {
                        boolean showOnWeekStart = false;    // 表示曜日チェック結果

                        switch (mCalendarDisplayType) {
                            case 0:
                                showOnWeekStart = (dayEntity.dayOfWeek == Calendar.SUNDAY);
                                break;
                            case 1:
                                showOnWeekStart = (dayEntity.dayOfWeek == Calendar.MONDAY);
                                break;
                            case 2:
                                showOnWeekStart = (dayEntity.dayOfWeek == Calendar.TUESDAY);
                                break;
                            case 3:
                                showOnWeekStart = (dayEntity.dayOfWeek == Calendar.WEDNESDAY);
                                break;
                            case 4:
                                showOnWeekStart = (dayEntity.dayOfWeek == Calendar.THURSDAY);
                                break;
                            case 5:
                                showOnWeekStart = (dayEntity.dayOfWeek == Calendar.FRIDAY);
                                break;
                            case 6:
                                showOnWeekStart = (dayEntity.dayOfWeek == Calendar.SATURDAY);
                                break;
                            default:
                                break;
                        }

                        if (!showOnWeekStart) {    // 表示しない場合
                            showEventIcon = showTitle = false;
                        }

                        showThroughoutLine = true;
                    }
                    // iconId 0 means the event has no icon, and the title then starts at the
                    // no-icon position.
                    if (mEvent.iconId == 0) {
                        showEventIcon = false;
                    }
                }

                // Row position: offset 40, interval 36 and row i = 2 give cellTop + 112.
                float offsetY = cellTop + mEventListOffsetY + (mEventListInterval * i);

                if (showEventIcon) {
                    int resId = mEvent.eventIcon.resourceId(getContext(), EventIconEntity.ICON_SIZE_SMALL);
                    // In widget mode a white copy of the icon is drawn two pixels up and to the
                    // left, under the normal icon.
                    if (mIsAppWidget) {
                        BitmapDrawable bmp = ResDrawableCache.getInstance(getContext()).getWhiteResBitmap(getContext(), resId);
                        bmp.setAlpha(alpha);
                        bmp.setBounds((int) (cellLeft + mEventIconOffsetX) - 2, (int) offsetY - 2, (int) (mEventIconWidth + cellLeft) - 2, (int) (offsetY + mEventIconHeight) - 2);
                        bmp.draw(canvas);
                    }
                    BitmapDrawable bmp = ResDrawableCache.getInstance(getContext()).getResBitmap(getContext(), resId);
                    bmp.setAlpha(alpha);
                    bmp.setBounds((int) (cellLeft + mEventIconOffsetX), (int) offsetY, (int) (mEventIconWidth + cellLeft), (int) (offsetY + mEventIconHeight));
                    bmp.draw(canvas);
                }

                // In widget mode the title colour is mapped through MAP_APPWIDGET_COLOR; when it
                // has no entry, or outside widget mode, the event's own titleColor is used.
                Integer widgetColor = null;
                if (mIsAppWidget && mEvent != null) {
                    widgetColor = ColorEntity.MAP_APPWIDGET_COLOR.get(mEvent.titleColor);
                }

                if (showTitle) {
                    if (!TextUtils.isEmpty(mEvent.title)) {
                        Paint paint = mPaint;
                        paint.setAntiAlias(true);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(mEventTitleTextSize);

                        // The title starts after the icon when one is shown, and at the no-icon
                        // position otherwise.
                        int x = showEventIcon ? mEventTitlePositionX : mEventTitleNoIconPositionX;

                        paint.setTypeface(Typeface.DEFAULT_BOLD);
                        if (mIsAppWidget) {
                            paint.setColor(Color.WHITE);
                            paint.setAlpha(255);
                            canvas.drawText(mEvent.title, cellLeft + x - 1, offsetY + mEventTitlePositionY - 1, paint);
                        }
                        paint.setColor(widgetColor != null ? widgetColor : mEvent.titleColor);
                        paint.setAlpha(alpha);
                        canvas.drawText(mEvent.title, cellLeft + x, offsetY + mEventTitlePositionY, paint);

                        // Only widget mode resets the bold typeface here; drawDay sets the
                        // typeface again before it draws each date.
                        if (mIsAppWidget) {
                            paint.setTypeface(Typeface.DEFAULT);
                        }
                    }
                }

                if (showThroughoutLine) {
                    Paint paint = mPaint;
                    paint.setStyle(Paint.Style.STROKE);

                    // START lines begin the blank width in from the left and END lines stop the
                    // same width before the right edge, while MIDDLE lines span the whole cell, so
                    // the pieces in neighbouring cells join into one line. NONE events never reach
                    // this point.
                    float leftOffset = mEventUnderLineBlankWidth;
                    float startX = mEvent.drawLineType == EventEntity.DrawLineType.START ? 0 + leftOffset : 0;
                    float stopX = mEvent.drawLineType == EventEntity.DrawLineType.END ? cellWidth - 0 - leftOffset : cellWidth;

                    if (mIsAppWidget) {
                        paint.setColor(Color.WHITE);
                        paint.setAlpha(255);
                        Path path = new Path();
                        path.moveTo(cellLeft + startX, offsetY + mEventUnderLinePositionY - 1);
                        path.lineTo(cellLeft + stopX, offsetY + mEventUnderLinePositionY - 1);
                        canvas.drawPath(path, paint);
                    }

                    paint.setColor(widgetColor != null ? widgetColor : mEvent.titleColor);
                    paint.setAlpha(alpha);
                    Path path = new Path();
                    path.moveTo(cellLeft + startX, offsetY + mEventUnderLinePositionY);
                    path.lineTo(cellLeft + stopX, offsetY + mEventUnderLinePositionY);
                    canvas.drawPath(path, paint);
                }
            }

            // The slot list is local to this call, so it is emptied once the rows are drawn.
            sortEvents.clear();

            //EventMoreIconもここで処理しておく
            if (drawMoreIcon) {
                Paint paint = mPaint;
                paint.setAntiAlias(true);
                paint.setColor(mEventMoreIconColor);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(alpha);

                int marginX = (mIsAppWidget) ? 0 : mEventMoreIconOffsetX;

                Path path = new Path();
                path.moveTo(cellLeft + cellWidth - mEventMoreIconPathLength, cellTop);
                path.lineTo(cellLeft + cellWidth - marginX, cellTop);
                path.lineTo(cellLeft + cellWidth - marginX, cellTop + mEventMoreIconPathLength);
                path.close();
                canvas.drawPath(path, paint);
            }
        }
    }

    public void setIsTouchEnabled(boolean isTouchEnabled) {
        mIsTouchEnabled = isTouchEnabled;
    }

    // タップリスナー
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!mIsTouchEnabled) {
            return true;
        }

        int x = (int) event.getRawX();
        int y = (int) event.getRawY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_UP:
                DayEntity targetDayEntity = getTouchedDayEntity(x, y);
                if (targetDayEntity != null) {
                    DayEntity edgeDayEntity = null;
                    // Days before 1970 or after 2036 are swapped for the first or last supported
                    // day: a pooled temporary entity is set to that date, the matching cell is
                    // looked up with entityOfDay, and the temporary entity goes back to the pool.
                    if (targetDayEntity.year < 1970) {
                        edgeDayEntity = RecyclerDayEntity.getInstance(getContext()).getOrCreateObject();
                        edgeDayEntity.setValues(new GregorianCalendar(1970, Calendar.JANUARY, 1));
                        targetDayEntity = entityOfDay(edgeDayEntity);
                    } else if (targetDayEntity.year > 2036) {
                        edgeDayEntity = RecyclerDayEntity.getInstance(getContext()).getOrCreateObject();
                        edgeDayEntity.setValues(new GregorianCalendar(2036, Calendar.DECEMBER, 31));
                        targetDayEntity = entityOfDay(edgeDayEntity);
                    }
                    if (edgeDayEntity != null) {
                        RecyclerDayEntity.getInstance(getContext()).recycle(edgeDayEntity);
                    }

                    if (mCalendarDaySelectionListener != null) {
                        mCalendarDaySelectionListener.onCalendarDaySelected(targetDayEntity, true);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Raw screen coordinates are made relative to the ViewPagerEx's visible rect, and points
     * outside it return null. The column width is rounded up and the row height rounded down: a
     * width of 1080 gives 155, so x = 500 is column 3; a height of 900 with 6 rows gives 150, so y
     * = 320 is row 2, which makes index 17.
     */
    public DayEntity getTouchedDayEntity(int x, int y) {
        if ((mCalendarViewPager == null) || (mDayEntities == null) || (mDayEntities.isEmpty())) {
            return null;
        }

        Rect rect = new Rect();
        mCalendarViewPager.getGlobalVisibleRect(rect);

        x -= rect.left;
        y -= rect.top;

        if (x < 0 || x > rect.width() || y < 0 || y > rect.height()) {
            return null;
        }

        int cellWidth = (int) Math.ceil(mCalendarViewPager.getWidth() / 7f);
        int cellHeight = mCalendarViewPager.getHeight() / getRowNum();

        int xNum = x / cellWidth;
        int yNum = y / cellHeight;

        int index = yNum * 7 + xNum;

        // The index can pass the end of the list near the right or bottom edges because of the
        // rounding, so it is bounds-checked.
        if (index > (mDayEntities.size() - 1)) {
            return null;
        }

        return mDayEntities.get(index);
    }

    /**
     * Works out the cell from the weekday and weekOfMonth instead of the list index, with the same
     * rounded sizes as getTouchedDayEntity. Type 0 places Sunday in column 0; any other type
     * places Monday in column 0 and Sunday in column 6.
     */
    public Rect getDailyCellRect(DayEntity dailyCellEntity) {
        if ((mCalendarViewPager == null) || (mDayEntities == null) || (mDayEntities.isEmpty())) {
            return null;
        }

        Rect rect = new Rect();
        mCalendarViewPager.getGlobalVisibleRect(rect);

        int cellWidth = (int) Math.ceil(mCalendarViewPager.getWidth() / 7f);
        int cellHeight = mCalendarViewPager.getHeight() / getRowNum();

        int left;
        if (mCalendarDisplayType == 0) {
            // Example: a Tuesday (dayOfWeek 3) with type 0 is in column 2, and the rect starts one
            // pixel to the left of it.
            left = rect.left + (cellWidth * (dailyCellEntity.dayOfWeek - 1)) - 1;
        } else {
            if (dailyCellEntity.dayOfWeek == Calendar.SUNDAY) {
                left = (cellWidth * 6) - 1;
            } else {
                left = (cellWidth * (dailyCellEntity.dayOfWeek - 2)) - 1;
            }
        }

        int row = dailyCellEntity.weekOfMonth - 1;

        // Row fix-up for the Monday-start type 1: when isSundayStartMonth is true, non-Sunday days
        // move down a row; otherwise Sundays move up a row, but never above row 0.
        if (mCalendarDisplayType == 1) {
            if (dailyCellEntity.isSundayStartMonth()) {
                if (!dailyCellEntity.isSunday) {
                    row++;
                }
            } else {
                if (dailyCellEntity.isSunday && row > 0) {
                    row--;
                }
            }
        }
        int top = rect.top + (cellHeight * row);

        return new Rect(left, top, left + cellWidth, top + cellHeight);
    }

    /**
     * イベント一覧上でのデイリーセル位置のRectを返す。イベント一覧はMonthlyから見て0,0位置にあるので、座標系の変換は行わない
     *
     * @param targetEntity 対象の日付データ
     * @return セル位置。エラー時はnullを返す
     */
    public Rect getLocalDailyCellRect(DayEntity targetEntity) {
        if ((mCalendarViewPager == null) || (mDayEntities == null) || (mDayEntities.isEmpty())) {
            return null;
        }

        float cellWidth = mCalendarViewPager.getWidth() / 7f;
        float cellHeight = mCalendarViewPager.getHeight() / (float) getRowNum();

        float left = (mCalendarDisplayType == 0) ? cellWidth * (targetEntity.dayOfWeek - 1)
                : (targetEntity.dayOfWeek == Calendar.SUNDAY) ? cellWidth * 6 : cellWidth * (targetEntity.dayOfWeek - 2);

        // 行位置を検索
        int row = 0;
        for (int i = 0; i < mDayEntities.size(); i++) {
            DayEntity entity = mDayEntities.get(i);
            if (entity.year == targetEntity.year && entity.month == targetEntity.month && entity.day == targetEntity.day) {
                row = i / 7;
            }
        }

        float top = cellHeight * row;

        return new Rect((int) left, (int) top, (int) (left + cellWidth), (int) (top + cellHeight));
    }

    /**
     * Returns the first entry whose day is 1, or the first entry when there is none; it returns
     * null when cancelled or when there are no entities.
     */
    public DayEntity firstDayOfMonthEntity() {
        if (mIsCanceled) {
            return null;
        }

        DayEntity entity = null;
        if (mDayEntities != null && mDayEntities.size() > 0) {
            for (DayEntity evt : mDayEntities) {
                if (mIsCanceled) {
                    return null;
                }

                if (evt.day == 1) {
                    entity = evt;
                    break;
                }
            }
            if (entity == null) {
                entity = mDayEntities.get(0);
            }
        }
        return entity;
    }

    /**
     * DayEntity.month is 1-based and Calendar.MONTH is 0-based, hence the minus 1. When no cell
     * matches today, the first entry is returned.
     */
    public DayEntity todayEntity() {
        if (mIsCanceled) {
            return null;
        }

        DayEntity entity = mDayEntities.get(0);
        Calendar today = DateUtil.getCachedTodaysCalendar();
        for (DayEntity day : mDayEntities) {
            if (mIsCanceled) {
                return null;
            }

            if (day.year == today.get(Calendar.YEAR)
                    && (day.month - 1) == today.get(Calendar.MONTH)
                    && day.day == today.get(Calendar.DATE)) {
                entity = day;
                break;
            }
        }
        return entity;
    }

    /**
     * Searches only when the given day is in this view's year and month, and returns the list's
     * own instance; any other input gives null.
     */
    public DayEntity entityOfDay(DayEntity dayEntity) {
        DayEntity entity = null;
        if (dayEntity != null && !mIsCanceled) {
            if (dayEntity.year == year && dayEntity.month == month) {
                for (DayEntity day : mDayEntities) {
                    if (day.year == dayEntity.year
                            && day.month == dayEntity.month
                            && day.day == dayEntity.day) {
                        entity = day;
                        break;
                    }
                }
            }
        }
        return entity;
    }

    /**
     * Does not redraw; the new type is used from the next layout, draw or getDisplayDaysOfMonth
     * call on.
     */
    public void setCalendarDisplayType(int calendarType) {
        mCalendarDisplayType = calendarType;
    }

    /**
     * Unlike update(), the entities are recycled on the calling thread. The bitmap is marked
     * unused so the cache can lend it again, and the next invalidateAll leases a new one.
     */
    public void cleanValues() {
        mCalendarDaySelectionListener = null;

        if (mDayEntities != null) {
            for (DayEntity entity : mDayEntities) {
                entity.recycleAndClearEvents(getContext());
            }
            RecyclerDayEntity.getInstance(getContext()).recycleList(mDayEntities);
            mDayEntities.clear();

            mDayEntities = null;
        }

        if (mBitmapUseInfo != null) {
            mBitmapUseInfo.setUnused();
            mBitmapUseInfo = null;
        }

        if (mCanvas != null) {
            mCanvas = null;
        }
    }

    /**
     * After cleanValues it also drops the data sources, the Paint and the pager. Because
     * mCalendarData becomes null, the next setValues reloads every resource and creates a new
     * Paint.
     */
    public void clear() {
        cleanValues();

        mCalendarData = null;
        mCalendarEmptyData = null;
        if (mPaint != null) {
            mPaint = null;
        }
        mCalendarViewPager = null;
    }
}
