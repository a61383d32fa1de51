/*
 * Builds the pages of a paged icon tray from a list of icon categories, each page a grid of up to
 * twelve touchable icons in rows of six. Each category takes its icon count divided by twelve,
 * rounded up, as pages, or one page when it has no icons, and the pages of all categories are laid
 * end to end. getPageCount, getCategoryStartIndex, getCategory and getCategoryPages all apply that
 * same rule, so instantiateItem can map a pager position to a category and a page within it. With
 * more than one page the pager reports a large fixed count and positions wrap modulo the page
 * count, so the tray can be swiped round repeatedly. The touch listener is attached to icons only
 * when a page is built, so it must be set before pages are created.
 */
package jp.co.solnevan.mtl.pocketcalendar.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconCategoryEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;
import jp.co.solnevan.mtl.pocketcalendar.view.EventIconImageView;

public class EventIconTrayPagerAdapter extends PagerAdapter {
	private static final String TAG = EventIconTrayPagerAdapter.class.getSimpleName();
	
	/**
	 * Cells per page; rows are closed at six cells, so a full page is two rows.
	 */
	public static final int sIconsPerPage = 12;
	
	private Context mContext = null;
	/**
	 * Categories in display order, which decides page order; clear() empties this same list
	 * object, since the constructor keeps the caller's list rather than a copy.
	 */
	private List<EventIconCategoryEntity> mEventIconCategory = null;
	private View.OnTouchListener mEventIconTouchListener = null;

	public EventIconTrayPagerAdapter(Context context, List<EventIconCategoryEntity> eventIcons) {
		this.mContext = context;
		this.mEventIconCategory = eventIcons;
	}
	
	public void setEventIconTouchListener(View.OnTouchListener onTouchListener) {
		mEventIconTouchListener = onTouchListener;
	}

	@Override
    public Object instantiateItem(ViewGroup container, int position) {
		// Folds the large virtual position back to a real page: with 5 pages, position 7 becomes
		// page 2.
		int virtualPosition = position % getPageCount();
		
		TableLayout tableLayout = new TableLayout(mContext);
		// The layout itself is the page key: isViewFromObject compares it by identity and
		// destroyItem removes it from the container.
		container.addView(tableLayout);
		tableLayout.setPadding(
				mContext.getResources().getDimensionPixelSize(R.dimen.event_icon_tray_pager_padding_horizontal), 
				mContext.getResources().getDimensionPixelSize(R.dimen.event_icon_tray_pager_padding_vertical), 
				mContext.getResources().getDimensionPixelSize(R.dimen.event_icon_tray_pager_padding_horizontal), 
				mContext.getResources().getDimensionPixelSize(R.dimen.event_icon_tray_pager_padding_vertical));
        
		TableRow tableRow = addNewRow(tableLayout);
		
		final int category = this.getCategory(virtualPosition);
		EventIconCategoryEntity eventIconCategoryEntity = this.mEventIconCategory.get(category);
		ArrayList<EventIconEntity> eventIcons = eventIconCategoryEntity.eventIcons;
		
		// Index of the first icon on this page within its category. Example with categories of 25,
		// 0 and 12 icons (3, 1 and 1 pages): page 2 is in category 0, whose start index is 0, so
		// icons begin at 24; only icon 24 exists and the other 11 cells become placeholders.
		int startIndex = (virtualPosition - this.getCategoryStartIndex(category)) * sIconsPerPage;
		// A null or empty icon list, or a start index past the end, leaves the page with a single
		// empty row.
		if (eventIcons != null && eventIcons.size() > startIndex) {
			int iconNum = eventIcons.size();
			
			// Always walks twelve cells so a short page keeps the same grid; cells past the last
			// icon become invisible placeholders.
			for (int i = startIndex; i < startIndex + sIconsPerPage; i++) {
				if (i > iconNum - 1) {
					addSpaceToRow(tableRow);
					// Opens a new row once the current one holds six cells, unless this was the
					// twelfth cell, so no empty row is left at the bottom.
					if (tableRow.getChildCount() == 6 && i != startIndex + sIconsPerPage - 1) {
						tableRow = addNewRow(tableLayout);
					}
				} else {
					final EventIconEntity eventIconEntity = eventIcons.get(i);
					final EventIconImageView editableIconImageView = new EventIconImageView(mContext, eventIconEntity, EventIconImageView.ParentType.TRAY);
					editableIconImageView.setImageDrawable(eventIconEntity.drawable(mContext, EventIconEntity.ICON_SIZE_LARGE));
					tableRow.addView(editableIconImageView);
					
					// Layout params are read after addView because the row then supplies TableRow
					// params for the child; width 0 with weight 1 gives the six cells equal
					// widths.
					TableRow.LayoutParams tableRowLayoutParams = (TableRow.LayoutParams) editableIconImageView.getLayoutParams();
					tableRowLayoutParams.width = 0;
					tableRowLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
					tableRowLayoutParams.weight = 1.0f;
					editableIconImageView.setLayoutParams(tableRowLayoutParams);
					editableIconImageView.setPadding(
							mContext.getResources().getDimensionPixelSize(R.dimen.event_icon_tray_margin), 
							mContext.getResources().getDimensionPixelSize(R.dimen.event_icon_tray_margin), 
							mContext.getResources().getDimensionPixelSize(R.dimen.event_icon_tray_margin), 
							mContext.getResources().getDimensionPixelSize(R.dimen.event_icon_tray_margin));
					
					editableIconImageView.setOnTouchListener(mEventIconTouchListener);
					
					if (tableRow.getChildCount() == 6 && i != startIndex + sIconsPerPage - 1) {
						tableRow = addNewRow(tableLayout);
					}
				}
			}
		}

        return tableLayout;
    }
	
	/**
	 * Rows get height 0 and weight 1 so the rows of a page share its height evenly.
	 */
	private TableRow addNewRow(TableLayout tableLayout) {
		TableRow tableRow = new TableRow(mContext);
		TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		tableRowParams.weight = 1f;
		tableLayout.addView(tableRow, tableRowParams);
		return tableRow;
	}
	
	/**
	 * Appends a hidden cell weighted like an icon cell, so a partly filled row still splits into
	 * six equal widths; INVISIBLE, unlike GONE, keeps the cell in the layout.
	 */
	private void addSpaceToRow(TableRow tableRow) {
		ImageView imageVIew = new ImageView(mContext);
		imageVIew.setImageResource(R.drawable.ic_event_01_0001_l);
		// 空きセルはアイコンと同じ画像を非表示にして埋める
		imageVIew.setVisibility(View.INVISIBLE);
		tableRow.addView(imageVIew);
		TableRow.LayoutParams tableRowLayoutParams = (TableRow.LayoutParams) imageVIew.getLayoutParams();
		tableRowLayoutParams.width = 0;
		tableRowLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		tableRowLayoutParams.weight = 1.0f;
		imageVIew.setLayoutParams(tableRowLayoutParams);
	}

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the page view that instantiateItem returned for this position.
        container.removeView((View) object);
    }
    
    /**
     *  カテゴリごとのスタートindex 
     */
    public int getCategoryStartIndex(int category) {
    	// Sums the pages of every earlier category; with the example sizes 25, 0 and 12 the start
    	// indices are 0, 3 and 4.
    	int index = 0;
    	for (int i = 0; i < category; i++) {
    		index+=mEventIconCategory.get(i).eventIcons.size() / sIconsPerPage;
    		if (mEventIconCategory.get(i).eventIcons.size() % sIconsPerPage != 0) {
    			index++;
    		}
    		if (mEventIconCategory.get(i).eventIcons.size() == 0) {
    			index++; // アイコンが存在しないカテゴリも、一ページ分数える
    		}
    	}
    	return index;
    }
    
    /**
     * 
     *  カテゴリごとの総ページ数の取得 
     */
    public int getCategoryPages(int category) {
    	int pageCount = 0;
    	
    	EventIconCategoryEntity eventIconCategoryEntity = mEventIconCategory.get(category);
    	// Rounds the icon count up to whole pages: 25 icons give 2 + 1 = 3 pages, and an empty
    	// category gives 1.
    	pageCount = eventIconCategoryEntity.eventIcons.size() / sIconsPerPage;
    	if (eventIconCategoryEntity.eventIcons.size() % sIconsPerPage != 0) {
    		pageCount++;
		}
    	if (eventIconCategoryEntity.eventIcons.size() == 0) {
    		pageCount++;
    	}
    	
    	return pageCount;
    }
    
    /**
     * 
     * 総ページ数の取得 
     */
    public int getPageCount() {
    	// Uses the same per-category rule as getCategoryPages; the example sizes 25, 0 and 12
    	// total 3 + 1 + 1 = 5 pages.
    	int pageCount = 0;
    	for (EventIconCategoryEntity eventIconCategoryEntity : mEventIconCategory) {
			pageCount += eventIconCategoryEntity.eventIcons.size() / sIconsPerPage;
			if (eventIconCategoryEntity.eventIcons.size() % sIconsPerPage != 0) {
				pageCount++;
			}
			if (eventIconCategoryEntity.eventIcons.size() == 0) {
				pageCount++;
			}
		}
    	return pageCount;
    }
    
    /**
     * 
     * カテゴリーの取得 
     */
    public int getCategory(int initialPosition) {
    	int pageNum = 0;
    	int category = 0;
    	for (EventIconCategoryEntity eventIconCategoryEntity : mEventIconCategory) {
    		pageNum += eventIconCategoryEntity.eventIcons.size() / sIconsPerPage;
    		if (eventIconCategoryEntity.eventIcons.size() % sIconsPerPage != 0) {
    			pageNum++;
    		}
    		if (eventIconCategoryEntity.eventIcons.size() == 0) {
    			pageNum++;
    		}
    		
    		// Returns the first category whose running page total exceeds the position: position 4
    		// passes totals 3 and 4, then stops at 5 in category 2. A position at or past the
    		// total returns the number of categories.
    		if (pageNum > initialPosition) {
    			return category;
    		}
    		
    		category++;
    	}
    	return category;
    }

    @Override
    public int getCount() {
        // One page, or none, is shown as is with no wrapping; otherwise 10000 virtual positions
        // are reported and instantiateItem folds them with a modulo.
        return getPageCount() > 1 ? 10000 : getPageCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    
    @Override
    public int getItemPosition(Object object){
        // POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, so
        // pages follow changes to the category list.
        return POSITION_NONE;
    }
    
    /**
     * Releases the listener and context and empties the category list given to the constructor;
     * afterwards getPageCount returns zero and mContext is null.
     */
    public void clear() {
		mEventIconTouchListener = null;
		mEventIconCategory.clear();
		mContext = null;
	}

}
