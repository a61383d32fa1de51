package jp.co.solnevan.mtl.pocketcalendar.view;

import android.content.Context;
import android.support.v4.widget.CircularProgressDrawable;
import android.view.View;

/**
 * The spinning progress circle, 40dp across.
 */
public class MaterialProgressDrawableEx extends CircularProgressDrawable {

	private final int mSize;

	public MaterialProgressDrawableEx(Context context, View parent) {
		super(context);
		setStyle(DEFAULT);
		mSize = (int) (40 * context.getResources().getDisplayMetrics().density);
	}

	@Override
	public int getIntrinsicWidth() {
		return mSize;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}
}
