/*
 * Builds and animates an icon tray: setup inflates the layout, loads the icon categories into a
 * looping ViewPager and adds one equal-width button per category. Category button taps and page
 * swipes both end in updatePagerAdapter, which moves the highlight between buttons, while the
 * carousel indicator shows the page within the current category. show and hide run slide
 * animations on the inner panel, and this class listens to them to fade content, swap the
 * underline background, go invisible and tell the EventIconTrayListener the tray closed. The pager
 * position lives in a static field shared by every instance, so a rebuilt tray can return to the
 * last page until clear resets it.
 */
package jp.co.solnevan.mtl.pocketcalendar.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.EventListener;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.adapter.EventIconTrayPagerAdapter;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventIconData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconCategoryEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.TabletUtil;

public class EventIconTrayView extends FrameLayout
        implements Animation.AnimationListener, ViewPager.OnPageChangeListener {
	/**
	 * Static, so the last selected pager position is shared by all tray instances and outlives any
	 * one view; null means no page has been saved since clear or class load.
	 */
	private static Integer mPosition = null;
    private ViewPager mViewPager;
    private EventIconTrayPagerAdapter mPagerAdapter;
    private View.OnTouchListener mEventIconTouchListener;
    private Animation mHideAnimation;

    /**
     * Set by show and read by hide, so the exit animation mirrors the direction of the enter
     * animation.
     */
    private boolean shouldMoveUp;

    private EventIconTrayListener mEventIconTrayListener;

    /**
     * Index of the highlighted category button; it starts at 0, so the first updatePagerAdapter
     * call resets button 0 before highlighting the new one.
     */
    private int mCurrentPagerAdapterIndex;

    public EventIconTrayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventIconTrayView(Context context) {
        super(context);
    }

    public void setup() {
    	
    	// The saved position and the old adapter's page count are read before anything is rebuilt,
    	// because mPagerAdapter is replaced below and page selection during setup can change
    	// mPosition.
    	Integer tempPosition = mPosition;
        removeAllViews();

        int pageCount = (mPagerAdapter != null) ? mPagerAdapter.getPageCount() : 0;

        Context context = getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.calendar_icon_tray, this, false);
        addView(view);

        CarouselIndicatorView carouselIndicatorView = (CarouselIndicatorView) view
                .findViewById(R.id.icon_tray_carousel_indicator);

        carouselIndicatorView.defaultColor = ContextCompat.getColor(getContext(), R.color.calendar_green_super_light);
        carouselIndicatorView.selectedColor = ContextCompat.getColor(getContext(), R.color.calendar_green_base);

        mViewPager = (ViewPager) view.findViewById(R.id.icon_tray_pager);

        ArrayList<EventIconCategoryEntity> eventIconCategoryEntities;
        int categoryNum;

        // In the layout editor preview no category data is loaded, so the tray is built with no
        // pages and no category buttons.
        if(isInEditMode()) {
            eventIconCategoryEntities= new ArrayList<>();
        } else {
            eventIconCategoryEntities = EventIconData.getInstance(context).getEventIconCategories();
        }
        categoryNum = eventIconCategoryEntities.size();

        mPagerAdapter = new EventIconTrayPagerAdapter(context, eventIconCategoryEntities);
        // The icon touch listener is handed to the adapter only here, so setEventIconTouchListener
        // must be called before setup for icons to receive it.
        mPagerAdapter.setEventIconTouchListener(mEventIconTouchListener);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);

        ImageButton cancelButton = (ImageButton) view.findViewById(R.id.icon_tray_close);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                hide();
            }

        });
        
        View outsideView = view.findViewById(R.id.icon_tray_outside);
        outsideView.setOnTouchListener(new OnTouchListener() {
            @Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
            	// Only ACTION_DOWN closes the tray; returning false leaves the event unconsumed.
            	if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            		hide();
            	}
                return false;
            }
        });


        LinearLayout categoryButtonLayout = (LinearLayout) view.findViewById(R.id.icon_tray_category);

        for (int i = 0; i < categoryNum; i++) {
            EventIconCategoryEntity eventIconCategoryEntity = eventIconCategoryEntities.get(i);
            Button button = new Button(context);
            // Width 0 with weight 1 gives every category button an equal share of the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;
            layoutParams.setMargins(
                    context.getResources().getDimensionPixelSize(R.dimen.event_icon_category_margin),
                    context.getResources().getDimensionPixelSize(R.dimen.event_icon_category_margin),
                    context.getResources().getDimensionPixelSize(R.dimen.event_icon_category_margin),
                    context.getResources().getDimensionPixelSize(R.dimen.event_icon_category_margin)
            );

            button.setLayoutParams(layoutParams);
            button.setPadding(0, 0, 0, 0);
            button.setBackgroundResource(R.drawable.bg_icon_category_button);
            button.setText(eventIconCategoryEntity.name);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
            button.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_green_base));
            final int index = i;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Highlights the tapped category's button, then jumps the pager to that
                	// category's first page without animation.
                	updatePagerAdapter(index);
                    setIconTrayPage(index);
                }
            });

            categoryButtonLayout.addView(button);
        }

        // With a saved position the pager returns straight to it, and the button highlight is left
        // to onPageSelected.
        if(tempPosition != null) {
        	mViewPager.setCurrentItem(tempPosition, false);
        }
        else {
            // Without a saved position, the tray opens on the second category (index 1) when a
            // second category exists, else on index 0.
            int index = categoryNum > 1 ? 1 : 0;
            updatePagerAdapter(index);
            setIconTrayPage(index);
        }
        
        //枠内のタッチを消費する
        View inner = findViewById(R.id.icon_tray_frame);
        inner.setOnTouchListener(new OnTouchListener()
		{
        	@Override
			public boolean onTouch(View v, MotionEvent event) {
        		return true;
			}
		});
        
        //タブレットではフッターの高さに合わせる
        if (TabletUtil.isTablet(getContext()))
        {
	        ViewGroup.LayoutParams param = inner.getLayoutParams();
	        param.height = TabletUtil.getFooterHeight(getContext());
	        inner.setLayoutParams(param);    	
    	}
        
        // ページ数が増えた場合は位置をずらす
        if (mPagerAdapter != null && pageCount > 0 && mPagerAdapter.getPageCount() > pageCount) {
        	mPosition += 2;
        }
    }

    private void setIconTrayPage(int category) {
        // Finds the first pager item at or after the middle of the adapter's count whose page
        // (item modulo getPageCount) equals the category's first page, so the looping pager has
        // room to scroll both ways. Example: count 1000 and 7 pages with start page 3 gives 500,
        // since 500 % 7 == 3; start page 5 gives 502. The loop ends only if the start page is
        // below getPageCount.
        int page = mPagerAdapter.getCategoryStartIndex(category);
        int set = mPagerAdapter.getCount() / 2;
        // PagerAdapterの無限ループに使う位置を直す
        while (set % mPagerAdapter.getPageCount() != page) {
            ++set;
        }

        mViewPager.setCurrentItem(set, false);

        CarouselIndicatorView carouselIndicatorView = (CarouselIndicatorView) findViewById(R.id.icon_tray_carousel_indicator);
        carouselIndicatorView.setIndicatorNum(mPagerAdapter.getCategoryPages(category));
        // The indicator gets one dot per page of this category and is reset to the first dot,
        // matching the category's first page.
        carouselIndicatorView.moveTo(0);
    }

    public void updatePagerAdapter(int index) {
        LinearLayout categoryButtonLayout = (LinearLayout) findViewById(R.id.icon_tray_category);
        // Buttons are added in category order, so a child index equals a category index; when
        // index equals the previous one, the same button is reset and then selected again.
        Button prevButton = (Button) categoryButtonLayout.getChildAt(mCurrentPagerAdapterIndex);
        prevButton.setTextColor(ContextCompat.getColor(getContext(), R.color.calendar_green_base));
        // setBackground exists only from API 16, so older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            prevButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_icon_category_button));
        } else {
        	prevButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_icon_category_button));
        }

        Button newButton = (Button) categoryButtonLayout.getChildAt(index);
        newButton.setTextColor(Color.WHITE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        	newButton.setBackgroundDrawable(ContextCompat.getDrawable(getContext(), R.drawable.bg_icon_category_button_selected));
        } else {
        	newButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.bg_icon_category_button_selected));
        }

        mCurrentPagerAdapterIndex = index;
    }

    public void setEventIconTouchListener(View.OnTouchListener eventIconTouchListener) {
        mEventIconTouchListener = eventIconTouchListener;
    }

    public void show(boolean shouldMoveUp) {
        // The view is made visible before the animation starts, and onAnimationStart then restores
        // full content alpha and a plain white background.
        setVisibility(View.VISIBLE);

        this.shouldMoveUp = shouldMoveUp;

        int closeDrawableId;
        if (shouldMoveUp) {
            closeDrawableId = R.drawable.btn_icontray_close;
        } else {
            closeDrawableId = R.drawable.btn_icontray_open;
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.icon_tray_close);
        imageButton.setImageResource(closeDrawableId);

        int animationId;
        if (shouldMoveUp) {
            animationId = R.anim.icon_tray_up_enter;
        } else {
            animationId = R.anim.icon_tray_down_enter;
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(), animationId);
        animation.setAnimationListener(this);

        View view = findViewById(R.id.icon_tray_inner);
        view.startAnimation(animation);
    }

    public void hide() {
        int animationId;
        if (shouldMoveUp) {
            animationId = R.anim.icon_tray_down_exit;
        } else {
            animationId = R.anim.icon_tray_up_exit;
        }

        Animation animation = AnimationUtils.loadAnimation(getContext(), animationId);
        animation.setAnimationListener(this);

        // Kept so the animation callbacks can tell this exit run apart from an enter run started
        // by show.
        mHideAnimation = animation;

        View view = findViewById(R.id.icon_tray_inner);
        view.startAnimation(animation);
    }
    
    public void refresh() {
    	mPagerAdapter.notifyDataSetChanged();
    }

    public void pageingRefresh() {
    	// Jumps without animation to the static saved position; mPosition is unboxed here, so a
    	// page must have been selected since the last clear.
    	mViewPager.setCurrentItem(mPosition, false);
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // An exit run fades the content and reports onClose as it starts; with no listener set,
        // even the exit run takes the else branch and restores the content alpha.
        if (animation == mHideAnimation && mEventIconTrayListener != null) {
            hideContent();
            mEventIconTrayListener.onClose();
        } else {
        	hideUnderline();
            showContent();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Only when the exit run ends does the tray turn invisible and get its underline
        // background back; the enter run needs no end work.
        if (animation == mHideAnimation) {
            setVisibility(View.INVISIBLE);
        	
            showUnderline();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The raw looping position goes into the static field so a rebuilt tray or pageingRefresh
        // can return to it.
        mPosition = position;

        // The looping position is reduced to a real page and then to its category, e.g. position
        // 502 with 7 pages is page 5.
        int pagerAdapterPosition = position % mPagerAdapter.getPageCount();
        int category = mPagerAdapter.getCategory(pagerAdapterPosition);

        setIndicator(pagerAdapterPosition);

        updatePagerAdapter(category);
        mCurrentPagerAdapterIndex = category;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setEventIconTrayListener(EventIconTrayListener eventIconTrayListener) {
        mEventIconTrayListener = eventIconTrayListener;
    }

    private void showContent() {
        View pageView = findViewById(R.id.icon_tray_pager);
        pageView.setAlpha(1.0f);

        View categoryView = findViewById(R.id.icon_tray_category);
        categoryView.setAlpha(1.0f);

        View headerView = findViewById(R.id.icon_tray_header);
        headerView.setAlpha(1.0f);
    }

    private void hideContent() {
        View pageView = findViewById(R.id.icon_tray_pager);
        View categoryView = findViewById(R.id.icon_tray_category);
        View headerView = findViewById(R.id.icon_tray_header);
        for (View view : new View[] {pageView, categoryView, headerView}) {
            // Each of the three views fades from full to zero alpha over 125 ms while the exit
            // slide animation plays.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 1.0f, 0.0f);
            animator.setDuration(125);
            animator.start();
        }
    }

    private void showUnderline() {
        View view = findViewById(R.id.icon_tray_inner);
        view.setBackgroundResource(R.drawable.bg_icon_tray_underline);
    }

    private void hideUnderline() {
        View view = findViewById(R.id.icon_tray_inner);
        view.setBackgroundColor(Color.WHITE);
    }

    private void setIndicator(int pagerAdapterPosition) {
        // The dot index is the page's offset from its category's first page, e.g. with categories
        // starting at pages 0, 3 and 5, page 4 is category 1, dot 1.
        int category = mPagerAdapter.getCategory(pagerAdapterPosition);
        int position = pagerAdapterPosition % mPagerAdapter.getPageCount();
        CarouselIndicatorView carouselIndicatorView = (CarouselIndicatorView) findViewById(R.id.icon_tray_carousel_indicator);
        carouselIndicatorView.setIndicatorNum(mPagerAdapter.getCategoryPages(category));
        carouselIndicatorView.moveTo(position - mPagerAdapter.getCategoryStartIndex(category));
    }

    public interface EventIconTrayListener extends EventListener {

        public void onClose();
    }

    public void clear() {
    	// Resetting the shared static position makes the next setup open on the default category;
    	// the listeners and adapter are dropped, so setup must run again before the pager methods
    	// are used.
    	mPosition = null;
        mEventIconTrayListener = null;
        mEventIconTouchListener = null;
        if (mViewPager != null) {
	        mViewPager.setAdapter(null);
        }
        mViewPager = null;
        if (mPagerAdapter!= null) {
	        mPagerAdapter.clear();
        }
        mPagerAdapter = null;
        mHideAnimation = null;
    }
}
