/*
 * Loads the holiday list from the holidaylist.json asset and indexes each entry by its
 * year-month-day string, so a calendar day can be checked with one map lookup. getInstance shares
 * one instance and rebuilds it when a different Context reference is passed, and the constructor
 * runs setup immediately.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api;

import android.content.Context;

import java.util.HashMap;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.HolidayEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.JSONLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 祝日の情報を持つクラス
 *
 */
public class HolidayData {
	
	/** シングルトン */
	private static HolidayData sHolidayData;
	
	/** コンテクスト */
    private Context mContext;
    
    /** アセットファイル名 */
    private final String assetFileName = "holidaylist.json";
    
    /** JSONObject */
    private JSONObject mJSONObject;
    
    /** エンティティのマップ */
    private HashMap<String, HolidayEntity> mHolidayEntityMap;
	
	/** インスタンスを取得する */
	public static HolidayData getInstance(Context context) {
		
		if (sHolidayData == null || sHolidayData.mContext != context) {
			sHolidayData = new HolidayData(context);
		}
		
		return sHolidayData;
	}
	
	/** コンストラクタ */
	public HolidayData(Context context) {
		mContext = context;
		setup();
	}
	
	/** JSONをパースする */
	public void setup() {
		
		// JSONファイルをロードする
        JSONLoader loader = new JSONLoader(mContext, assetFileName);
        mJSONObject = loader.load();
        
        try {
        	
        	// The rows are nested under HolidayList.Holiday.Row, and each row supplies Name, Year,
        	// Month and Day.
        	JSONArray holidayJSONs = mJSONObject.getJSONObject("HolidayList").
        			   								 getJSONObject("Holiday").
        			   								 getJSONArray("Row");
        	
        	int num = holidayJSONs.length();
        	
        	mHolidayEntityMap = new HashMap<String, HolidayEntity>(num);
        	
        	for (int i = 0; i < num; i++) {
        		
        		JSONObject json = holidayJSONs.getJSONObject(i);
        		
        		HolidayEntity holidayEntity = new HolidayEntity(json.getString("Name"),
        										                json.getInt("Year"),
        										                json.getInt("Month"),
        										                json.getInt("Day"));
        		
        		// The key is the date string alone, so two rows for the same date keep only the
        		// later one.
        		mHolidayEntityMap.put(holidayEntity.ymdString(), holidayEntity);
        	}
        	
        } catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/** 指定日の祝日エンティティを取得する */
	public HolidayEntity getHolidayEntity(DayEntity dayEntity) {
		// A match needs HolidayEntity.ymdString and DayEntity.ymdString to yield the same format;
		// a day with no entry returns null.
		return mHolidayEntityMap.get(dayEntity.ymdString());
	}
}
