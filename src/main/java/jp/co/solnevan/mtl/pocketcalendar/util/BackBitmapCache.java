/*
 * Hands out reusable ARGB_8888 bitmaps, pooled by size and by app or widget use, and keeps the
 * bitmaps themselves in an LruCache bounded by bytes. getUseInfo returns a slot marked in use,
 * reusing a released slot from the same group before creating a new one, and UseInfo.setUnused
 * releases it. One static lock guards all pool state. removeAppUseInfos drops every app group and
 * leaves widget groups alone.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BackBitmapCache {

	private static BackBitmapCache mInstance = null;

	private static final Object mExclusiveLock = new Object();
	
	private static Map<String, Map<String, UseInfo>> mUseInfosMap = null;
	
	private LruCache<String, Bitmap> mMemoryCache;
	
	private static final String GROUP_KEY_HEAD_APP = "app_";
	private static final String GROUP_KEY_HEAD_WIDGET = "widget_";
	
	public static BackBitmapCache getInstance() {
		if (mInstance == null) {
			mInstance = new BackBitmapCache();
		}
		
		return mInstance;
	}
	
	private BackBitmapCache() {
		mUseInfosMap = new HashMap<String, Map<String, UseInfo>>();
		
		// 使うメモリは300MBに固定
		final int cacheSize = 1024 * 1024 * 300;
		
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Size is counted in bytes, so the 300 MB limit (314,572,800 bytes) holds about 37
				// bitmaps of 1080x1920 at 8,294,400 bytes each.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}
	
	public UseInfo getUseInfo(int width, int height, boolean isAppWidget) {
		
		synchronized (mExclusiveLock) {
			// 生成処理
			String groupKey = "";
			
			// Widget用 or App用の番地プレフィクスを付けてグループKeyにする
			groupKey += (isAppWidget ? GROUP_KEY_HEAD_WIDGET : GROUP_KEY_HEAD_APP);
			// For example, a 320x480 widget request gives the group "widget_320_480".
			groupKey += String.valueOf(width) + "_" + String.valueOf(height);
			
			// グループでまとめて保存 
			Map<String, UseInfo> useInfos = mUseInfosMap.get(groupKey);
			if (useInfos == null) {
				useInfos = new HashMap<String, UseInfo>();
				mUseInfosMap.put(groupKey, useInfos);
			}
			
			// 不使用のものから取得
			UseInfo useInfo = null;
			for (String key : useInfos.keySet()) {
				if (useInfos.get(key).isUsing == false) {
					useInfo = useInfos.get(key);
					break;
				}
			}
			
			// 無ければ新規
			if (useInfo == null) {
				useInfo = new UseInfo();
				useInfo.groupKey = groupKey;
				// Slots are never removed one at a time, only in whole groups, so size + 1 is
				// always a fresh number; the first slot gets the bitmap key "widget_320_480_1".
				useInfo.seqNo = useInfos.size() + 1;
				useInfo.isUsing = true;
				useInfo.bitmapKey = useInfo.groupKey + "_" + String.valueOf(useInfo.seqNo);
				useInfos.put(String.valueOf(useInfo.seqNo), useInfo);
			}
			
			// 使用中とする
			useInfo.isUsing = true;
			// A reused slot looks its bitmap up again because setUnused dropped the reference and
			// the cache may have evicted it. An evicted bitmap is re-created blank, while a cached
			// one keeps its previous pixels.
			useInfo.bitmap = mMemoryCache.get(useInfo.bitmapKey);
			if (useInfo.bitmap == null) {
				// Bitmap生成＆キャッシュ登録 
				useInfo.bitmap = Bitmap.createBitmap(width,height, Bitmap.Config.ARGB_8888); 
				mMemoryCache.put(useInfo.bitmapKey, useInfo.bitmap);
			}
			
			return useInfo;
		}
	}

	public class UseInfo {
		
		// (App)widget用プレフィクス_幅_高さ
		String groupKey;
		
		int seqNo;
		
		boolean isUsing;
		
		String bitmapKey;
		
		Bitmap bitmap;
		
		public Bitmap getBitmap() {
			synchronized (mExclusiveLock) {
				return bitmap;
			}
		}
		
		public void setUnused() {
			synchronized (mExclusiveLock) {
				// The bitmap stays in the LruCache under bitmapKey, so the next caller given this
				// slot gets the same bitmap back.
				isUsing = false;
				bitmap = null;
			}
		}
		
	}

	public void removeAppUseInfos() {
		synchronized (mExclusiveLock) {
			Iterator<String> it = mUseInfosMap.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				if (key.startsWith(GROUP_KEY_HEAD_APP)) {
					Map<String, UseInfo> useInfos = mUseInfosMap.get(key);
					for (String UseInfokey : useInfos.keySet()) {
						UseInfo UseInfo = useInfos.get(UseInfokey);
						mMemoryCache.remove(UseInfo.bitmapKey);
						UseInfo.bitmap = null;
					}
					useInfos.clear();
					
					// Removing through the iterator avoids a ConcurrentModificationException while
					// the map is being scanned.
					it.remove();
				}
			}
		}
	}
}
