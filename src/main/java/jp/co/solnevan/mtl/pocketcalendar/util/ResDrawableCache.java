/*
 * Decodes drawable resources into bitmaps and keeps each one in one LRU memory cache, reached
 * through a static instance. Next to each bitmap it keeps a white silhouette made from that
 * bitmap's alpha. getResBitmap does the decoding and fills both cache entries: one keyed by the
 * resource id, the other by that id with the white_ prefix. getWhiteResBitmap reads the prefixed
 * entry and falls back to getResBitmap to build it. The decode settings and the Resources used for
 * decoding are static and fixed by the first context that reaches initOptions.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * リソースから白抜きBitmapDrawableを取得
 */
public class ResDrawableCache {
	public static final String TAG = ResDrawableCache.class.getSimpleName();

	/**
	 * Prefix that turns a resource id key such as "123" into its white entry key "white_123".
	 */
	public static final String KEY_HEAD_WHITE = "white_";
	private static ResDrawableCache mInstance = null;
	private static Context mContext = null;
	private static Resources mResources;
	private static BitmapFactory.Options mOptions = new BitmapFactory.Options();

	private LruCache<String, BitmapDrawable> mMemoryCache;

	/**
	 * The body runs only once, so later contexts are ignored and all decoding uses the first
	 * context's Resources. inScaled false keeps the resource's own pixel size instead of scaling
	 * it to the screen density.
	 */
	private static void initOptions(Context context) {
		if (mContext == null) {
			mContext = context;

			mOptions.inScaled = false;
			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;

			mResources = mContext.getResources();
		}
	}

	private ResDrawableCache(Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		activityManager.getMemoryClass();
		// The cache holds up to 256 entries.
		mMemoryCache = new LruCache<String, BitmapDrawable>(256) {
			@Override
			protected int sizeOf(String key, BitmapDrawable bitmap) {
				return super.sizeOf(key, bitmap);
			}
		};
	}

	/**
	 * Not synchronized; the context is used only when this call creates the instance.
	 */
	public static ResDrawableCache getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ResDrawableCache(context);
		}
		return mInstance;
	}

	public BitmapDrawable getWhiteResBitmap(Context context, int resId) {
		String key = String.valueOf(resId);
		String keyWhite = KEY_HEAD_WHITE + key;

		BitmapDrawable bitmapDrawable = null;

		bitmapDrawable = mMemoryCache.get(keyWhite);
		if (bitmapDrawable == null) {
			// Loading the resource also caches its white version
			mMemoryCache.remove(key);
			getResBitmap(context, resId);
			bitmapDrawable = mMemoryCache.get(keyWhite);
		}
		return bitmapDrawable;
	}

	public BitmapDrawable getResBitmap(Context context, int resId) {
		String key = String.valueOf(resId);

		BitmapDrawable bitmapDrawable = null;
		// メモリキャッシュから読み込む
		bitmapDrawable = mMemoryCache.get(key);
		if (bitmapDrawable == null) {
			initOptions(context);
			Bitmap srcBitmap = BitmapFactory.decodeResource(mResources, resId, mOptions);
			Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), Bitmap.Config.ARGB_4444);
			dstBitmap.setDensity(srcBitmap.getDensity());

			Canvas dstCanvas = new Canvas(dstBitmap);
			// White is drawn first. DST_IN then keeps that white only where the source has alpha,
			// scaled by it, so the result has the source's shape in plain white.
			dstCanvas.drawColor(Color.WHITE);
			final Paint srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			srcPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			dstCanvas.drawBitmap(srcBitmap, 0, 0, srcPaint);
			BitmapDrawable dstBitmapDrawable = new BitmapDrawable(context.getResources(), dstBitmap);
			// Both entries go into the shared instance. This method returns the plain source
			// drawable, not the white one.
			ResDrawableCache.getInstance(context).putBitmapDrawable(KEY_HEAD_WHITE + key, dstBitmapDrawable);
			BitmapDrawable srcBitmapDrawable = new BitmapDrawable(context.getResources(), srcBitmap);
			ResDrawableCache.getInstance(context).putBitmapDrawable(key, srcBitmapDrawable);
			bitmapDrawable = srcBitmapDrawable;
		}
		return bitmapDrawable;
	}

	private void putBitmapDrawable(String key, BitmapDrawable bitmapDrawable) {
		mMemoryCache.put(key, bitmapDrawable);
	}

	public synchronized void clear() {
		mMemoryCache.evictAll();
	}
}
