/*
 * Loads the event icon catalogue from the icons.json asset into categories and an id-to-icon map.
 * It also keeps a newest-first history of picked icons, stored in the default SharedPreferences as
 * comma-separated ids. The constructor runs setup, which parses the JSON first and then rebuilds
 * the history from preferences, because history ids are resolved through getEventIconEntity. Index
 * 0 of the category list is a history category whose icon list is the history list itself.
 * pushEventIconHistory moves an icon to the front, trims the list and writes it back, while
 * getEventIconHistory can pad a short history with default ids without storing them.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconCategoryEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventIconEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.JSONLoader;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import calvizo.core.util.StringUtil;

/**
 * イベントアイコンの情報を持つクラス
 *
 */
public class EventIconData {

    /**
     * シングルトン設計
     */
    private static EventIconData sEventIconData;
    /**
     * Used to open the asset and the preferences, and compared by reference in getInstance.
     */
    private Context mContext;

    /**
     * アセットファイル名
     */
    private final String assetFileName = "icons.json";;

    /**
     * JSON
     */
    private JSONObject mJSONObject;

    /**
     * カテゴリ
     */
    private ArrayList<EventIconCategoryEntity> mEventIconCategories;

    /**
     * アイコン
     */
    private HashMap<Integer,EventIconEntity> mEventIconMap;

    /**
     * shared preferneceのキー
     */
    public static final String sHistoryPreferenceKey = "EVENT_ICON_HISTORY";

    /**
     * 履歴の最高数
     */
    public static final int sMaxEventIconHistoryNum = 24;

    /**
     * 履歴の最低数(この数未満になると、デフォルトの履歴が補充される）
     */
    private static final int sMinEventIconHistoryNum = 10;

    /**
     * デフォルトの履歴
     */
    private static final String[] sDefaultIconHistory = {"37", "7","8", "95","47", "68","27", "2","10","80"};

    /**
     * 履歴
     */
    private ArrayList<EventIconEntity> mEventIconHistory;

    /**
     * shared preference
     */
    private SharedPreferences mSharedPreferences;

    /**
     * Asset parsing and preference reading happen eagerly here, so every new instance does that
     * I/O.
     */
    public EventIconData(Context context) {
        mContext = context;
        setup();
    }

    /**
     * インスタンスを取得する
     */
    public static EventIconData getInstance(Context context) {

        // The check is by reference, so any other Context object discards the old instance,
        // re-parses the asset and rereads the history.
        if (sEventIconData == null || sEventIconData.mContext != context) {
            sEventIconData = new EventIconData(context);
        }

        return sEventIconData;
    }

    /**
     * パースする
     */
    public void setup() {

        // JSONファイルをロードする
        JSONLoader loader = new JSONLoader(mContext, assetFileName);
        mJSONObject = loader.load();

        // カテゴリとアイコンをエンティティにする
        try {
            // The categories are read before the icons so that categoryMap exists when each icon
            // is attached; the list gets one extra slot for the history category.
            JSONArray categoryJSONs = mJSONObject.getJSONArray("categories");
            // 履歴列を追加するので+1

            int categoryNum = categoryJSONs.length();
            ArrayList<EventIconCategoryEntity> eventIconCategoryEntities = new ArrayList<EventIconCategoryEntity>(
                    categoryNum + 1);

            HashMap<Integer, EventIconCategoryEntity> categoryMap = new HashMap<Integer, EventIconCategoryEntity>(
                    categoryNum);

            // 履歴
            EventIconCategoryEntity historyCategory = new EventIconCategoryEntity(
                    0, "履歴");
            // The history category (id 0) is placed at index 0, and setup and pushEventIconHistory
            // rely on get(0) being that category.
            eventIconCategoryEntities.add(historyCategory);

            for (int i = 0; i < categoryNum; i++) {
                JSONObject categoryJSON = categoryJSONs.getJSONObject(i);

                EventIconCategoryEntity categoryEntity = new EventIconCategoryEntity(
                        categoryJSON.getInt("identifier"),
                        categoryJSON.getString("name"));
                eventIconCategoryEntities.add(categoryEntity);
                //後でアイコンをマッピングするように保持
                categoryMap.put(new Integer(categoryEntity.id), categoryEntity);
            }

            JSONArray iconJSONs = mJSONObject.getJSONArray("icons");

            int iconNum = iconJSONs.length();
            HashMap<Integer, EventIconEntity> eventIconEntityHashMap = new HashMap<Integer, EventIconEntity>(
                    iconNum);

            // Each icon is attached to the category whose identifier equals its
            // categoryIdentifier, so the JSON is expected to list that category; a category's icon
            // list is created on its first icon.
            for (int i = 0; i < iconNum; i++) {
                JSONObject iconJSON = iconJSONs.getJSONObject(i);
                EventIconEntity eventIconEntity = new EventIconEntity(
                        iconJSON.getInt("identifier"),
                        iconJSON.getString("name"),
                        iconJSON.getInt("categoryIdentifier"));

                EventIconCategoryEntity categoryEntity = categoryMap.get(new Integer(
                        eventIconEntity.categoryId));

                ArrayList<EventIconEntity> eventIconEntities = categoryEntity.eventIcons;
                if (eventIconEntities == null) {
                    eventIconEntities = new ArrayList<EventIconEntity>();
                    categoryEntity.eventIcons = eventIconEntities;
                }

                eventIconEntities.add(eventIconEntity);

                // A repeated icon identifier replaces the earlier icon in the id map, while both
                // stay in their category lists.
                eventIconEntityHashMap.put(new Integer(eventIconEntity.id), eventIconEntity);
            }

            // 参照を変えるのはこの瞬間
            mEventIconCategories = eventIconCategoryEntities;
            mEventIconMap = eventIconEntityHashMap;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<EventIconEntity> eventIconHistory = new ArrayList<EventIconEntity>();

        SharedPreferences sharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(mContext);

        // The stored value is ids joined by commas, e.g. "37,7,8"; with nothing stored, the
        // default "" splits into one empty string, which the check below skips, giving an empty
        // history.
        String[] iconIdStrings = sharedPreferences.getString(sHistoryPreferenceKey,
                "").split(",");

        LogUtil.d(EventIconData.class.getSimpleName(), "read:" + sharedPreferences.getString(sHistoryPreferenceKey,
                ""));

        for (String iconIdString : iconIdStrings) {
            if (!iconIdString.equals("")) {
                int iconId = Integer.parseInt(iconIdString);
                EventIconEntity eventIconEntity = getEventIconEntity(iconId);
                eventIconHistory.add(eventIconEntity);
            }
        }

        // The history category and mEventIconHistory share one list object, so in-place changes
        // made by pushEventIconHistory also show in the category.
        mEventIconCategories.get(0).eventIcons = eventIconHistory;

        mEventIconHistory = eventIconHistory;
        mSharedPreferences = sharedPreferences;
    }

    public ArrayList<EventIconCategoryEntity> getEventIconCategories() {
        return mEventIconCategories;
    }

    /**
     * Lookup by icon identifier; HashMap.get gives null for an id that the JSON did not define.
     */
    public EventIconEntity getEventIconEntity(int id) {
        return mEventIconMap.get(new Integer(id));
    }

	/**
     * 履歴を渡す<br>
	 * @param containDefaultIcons デフォルトの履歴を含むか
     * @return 履歴
     */
    public ArrayList<EventIconEntity> getEventIconHistory(boolean containDefaultIcons) {

		// The live history list is returned here, not a copy, so later pushes are visible through
		// it.
		if(!containDefaultIcons){
			return mEventIconHistory;
		}
		
		// 履歴の数が最低数未満の時はデフォルトアイコンを履歴に入れ込む
		else if(mEventIconHistory.size() < sMinEventIconHistoryNum){
			// Padding works on a copy, so default ids never reach mEventIconHistory or
			// preferences. Example: history [7, 50] gets 37, skips 7 as a duplicate, then adds 8,
			// 95, 47, 68, 27, 2 and 10, and stops at ten before reaching 80.
			ArrayList<EventIconEntity> eventIconEntities = new ArrayList<EventIconEntity>();
			for(EventIconEntity eventIconEntity : mEventIconHistory){
				eventIconEntities.add(eventIconEntity);
			}
			
			// 順番に入れていく
			for(String iconIdString: sDefaultIconHistory){
				// 10個以上になったら終了
				if(eventIconEntities.size() >= sMinEventIconHistoryNum){
					break;
				}
				int iconId = Integer.parseInt(iconIdString);
				
				// 重複チェック
				boolean isContain = false;
				for(int i = 0;i < eventIconEntities.size(); i++){
					EventIconEntity current = eventIconEntities.get(i);
					if(current.id == iconId){
						isContain = true;
						break;
					}
				}
				
				// まだ履歴にない
				if(!isContain){
					EventIconEntity eventIconEntity = getEventIconEntity(iconId);
					eventIconEntities.add(eventIconEntity);
				}
			}
			
			return eventIconEntities;
		}
		
		// 既にデフォルト履歴の数より多い場合はそのまま返す
		else{
			// With ten or more real entries the history is returned unchanged, so defaults appear
			// only while it is short.
			return mEventIconHistory;
		}
		
		
    }

    /**
     * 履歴を入れる
     *
     * @param eventIconEntity
     * @return 新しいアイコンが入り、履歴の数が最低数+3になったか
     */
    public boolean pushEventIconHistory(EventIconEntity eventIconEntity) {
    	
    	boolean isToAddedUpdatedIconToHistory = false;
    	
        // 重複しているか
        int sameIconIndex = -1;

        // An existing entry with the same id is found first, so the icon moves to the front
        // instead of appearing twice.
        for (int i = 0; i < mEventIconHistory.size(); i++) {
            EventIconEntity current = mEventIconHistory.get(i);
            if (current.id == eventIconEntity.id) {
                sameIconIndex = i;
                break;
            }
        }

        // 重複している場合は削除
        if (sameIconIndex >= 0) {
            mEventIconHistory.remove(sameIconIndex);
        }

        // 最高数の場合は最後から削除
        if (mEventIconHistory.size() == sMaxEventIconHistoryNum) {
            // Trimming runs after duplicate removal. At 24 entries, re-pushing an existing icon
            // leaves 23 and needs no trim, while a new icon drops the last, oldest entry so the
            // size stays 24.
            mEventIconHistory.remove(mEventIconHistory.size() - 1);
        }

        // 入れる
        mEventIconHistory.add(0, eventIconEntity);

        // 履歴カテゴリにも入れる
        mEventIconCategories.get(0).eventIcons = mEventIconHistory;

        // True only when a new icon brings the size to exactly 13 (minimum 10 plus 3). Example: 12
        // entries plus a new icon gives 13 and true; re-pushing a present icon keeps 12 and gives
        // false, as does any new icon once the size is past 13.
        if(sameIconIndex < 0 && mEventIconHistory.size() == (sMinEventIconHistoryNum + 3)){
        	isToAddedUpdatedIconToHistory = true;
        }

        // Shared Preferenceに入れる
        String[] iconIdStrings = new String[mEventIconHistory.size()];

        // Ids are written front to back, so the stored order is newest first and setup restores
        // the same order.
        for (int i = 0; i < mEventIconHistory.size(); i++) {
            iconIdStrings[i] = Integer.toString(mEventIconHistory.get(i).id);
        }
        String iconIdString = StringUtil.join(iconIdStrings, ",");
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(sHistoryPreferenceKey,
                iconIdString);

        // commitさせる
        editor.commit();
        LogUtil.d(EventIconData.class.getSimpleName(), "commit:" + iconIdString);

        return isToAddedUpdatedIconToHistory;
    }

    /**
     * アイコンの履歴の数を渡す
     *
     * @return 履歴の数
     */
    public int getHistoryIconSize() {
        return mEventIconHistory.size();
    }
}
