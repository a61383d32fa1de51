/*
 * Shows one calendar as a colored tile: an image filling the view behind centered, single-line
 * white text. The background color and the name come from a CalendarEntity, and a selected flag
 * chooses between two label images. Both setters store their value and then call update, which
 * rebuilds background, image and text from the current fields. In the layout editor the
 * constructor shows a sample tile instead.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.CalendarEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.ColorEntity;

/**
 * カレンダー表示項目用のView
 */
public class SyncCalendarView extends RelativeLayout {

    private CalendarEntity mCalendarEntity;
    private boolean mIsSelected;

    private TextView mTextView;
    private ImageView mImageView;

    public SyncCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The image is added before the text, so the text is drawn on top of it.
        ImageView imageView = new ImageView(context);
        addView(imageView);
        // addView with no params creates default RelativeLayout params, so they are read back
        // after adding, cast and then adjusted.
        LayoutParams imageLayoutParams = (LayoutParams) imageView.getLayoutParams();
        imageLayoutParams.width = LayoutParams.MATCH_PARENT;
        imageLayoutParams.height = LayoutParams.MATCH_PARENT;
        imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        imageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setLayoutParams(imageLayoutParams);
        mImageView = imageView;

        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        // Long names are shortened with an ellipsis in the middle; horizontal scrolling with
        // single line keeps the name on one row instead of wrapping.
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setHorizontallyScrolling(true);
        textView.setSingleLine(true);
        // Equal left and right padding keeps the ellipsized text away from the tile edges.
        int textPadding = getContext().getResources().getDimensionPixelSize(R.dimen.sync_calendar_text_padding);
        textView.setPadding(textPadding, 0, textPadding, 0);
        addView(textView);
        LayoutParams textLayoutParams = (LayoutParams) textView.getLayoutParams();
        textLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        textView.setLayoutParams(textLayoutParams);

        mTextView = textView;

        // Preview values for the layout editor only; at run time nothing is shown until an entity
        // or selection is set.
        if (isInEditMode()) {
            setBackgroundColor(Color.BLUE);
            mImageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.label_selected));
            mTextView.setText("hogehogehogehoge");
        }
    }

    /**
     * 表示対象のカレンダーエンティティを設定します。
     *
     * @param calendarEntity
     * カレンダーエンティティ
     */
    public void setCalendarEntity(CalendarEntity calendarEntity) {
        this.mCalendarEntity = calendarEntity;
        // Redraws at once; null is accepted and shows the fallback color with empty text.
        update();
    }

    /**
     * 表示対象のカレンダーエンティティを取得します。
     *
     * @return カレンダーエンティティ
     */
    public CalendarEntity getCalendarEntity() {
        return this.mCalendarEntity;
    }

    /**
     * このViewが選択状態にあるのかをセットします。
     *
     * @param value 選択状態ならtrue
     */
    public void setIsSelected(boolean value) {
        this.mIsSelected = value;
        // Only the image depends on this flag, but update redraws the color and text as well.
        update();
    }

    /**
     * このViewが選択状態にあるのかを取得します。
     *
     * @return 選択状態ならtrue
     */
    public boolean getIsSelected() {
        return this.mIsSelected;
    }

    /**
     * このViewの表示を最新化します。
     * 表示情報の変更後に、最新状態を表示させたい時に明示的に呼び出してください。
     */
    public void update() {
        // With no entity the tile falls back to the first entry of ColorEntity.colors, and the
        // text is cleared by passing null.
        setBackgroundColor(this.mCalendarEntity != null ? this.mCalendarEntity.mColor : ColorEntity.colors[0]);
        int imageResId = this.mIsSelected ? R.drawable.label_selected : R.drawable.label_normal;
        mImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), imageResId));
        mTextView.setText(this.mCalendarEntity != null ? this.mCalendarEntity.mDisplayName : null);
    }
}
