/*
 * Turns the weather response held by UserInfoManager into a map from a y/M/d string to a
 * WeatherEntity holding an icon id and the high and low temperatures. setup fills the map from
 * today, tomorrow and each weekly item. It converts dates with getYmdString and weather codes
 * through one of two code tables. getWeatherEntity(Context, DayEntity) only reads the map. Calling
 * setup again refreshes it from the current response.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.api;

import android.content.Context;
import android.util.SparseIntArray;

import java.util.HashMap;

import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseWeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.WeatherItemDayDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.WeekItemDto;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.WeatherEntity;

/**
 * 天気に関する情報を管理するクラス
 */
public class WeatherData {

    // シングルトン
    private static WeatherData sWeatherData;

    /**
     * Used to reach UserInfoManager in setup and for the reference check in getInstance.
     */
    private Context mContext;

    /* 日付を天気情報のエンティティに変換するためのマップ */
    private HashMap<String, WeatherEntity> weatherEntityHashMap;

    public static WeatherData getInstance(Context context){
        // A different Context reference replaces the instance, which reruns setup against the
        // latest weather info.
        if(sWeatherData == null || sWeatherData.mContext != context){
            sWeatherData = new WeatherData(context);
        }

        return sWeatherData;
    }

    public WeatherData(Context context){
        mContext = context;
        setup();
    }

    /**
     * 天気情報を取得し、マッピングを行う
     */
    public void setup() {
        // 天気情報を取得する
        UserInfoManager info = UserInfoManager.getInstance(mContext);
        ApiResponseWeatherDto weather = info.getWeatherInfo();

        // A repeated setup clears the map rather than replacing it, so a null response leaves it
        // empty instead of keeping old days.
        if (weatherEntityHashMap == null) {
            weatherEntityHashMap = new HashMap<String, WeatherEntity>();
        } else {
            weatherEntityHashMap.clear();
        }

        // 取得した天気情報をマップに登録する
        if (weather != null) {
            // 本日 明日
            weatherEntityHashMap.put(getYmdString(weather.weather.itemDto.day.date),
                    getWeatherEntity(weather.weather.itemDto.day));

            // Order matters for overlapping dates: a weekly item with the same date as today or
            // tomorrow is put later and overwrites it.
            weatherEntityHashMap.put(getYmdString(weather.weather.itemDto.tomorrow.date),
                    getWeatherEntity(weather.weather.itemDto.tomorrow));

            // 週間
            for (WeekItemDto weekItemDto : weather.week.itemList) {
                weatherEntityHashMap.put(getYmdString(weekItemDto.date),
                        getWeatherEntity(weekItemDto));
            }
        }
    }

    /**
     * 天気情報を取得する
     *
     * @param context
     * @param dayEntity
     * @return 天気情報のエンティティ
     */
    public WeatherEntity getWeatherEntity(Context context, DayEntity dayEntity) {

        // The key must match the unpadded y/M/d form built by getYmdString, so DayEntity.ymdString
        // is expected to produce the same form; a day outside the response returns null.
        WeatherEntity weatherEntity = weatherEntityHashMap.get(dayEntity.ymdString());
        return weatherEntity;
    }

    /**
     * エンティティに詰め替える
     *
     * @param weatherItemDayDto DTOクラス
     * @return エンティティ
     */
    private WeatherEntity getWeatherEntity(WeatherItemDayDto weatherItemDayDto) {
        // Daily items use weatherCode2IconId. High and low arrive as strings and are parsed to
        // int, so a non-numeric value throws NumberFormatException.
        WeatherEntity entity = new WeatherEntity(getIconId(weatherItemDayDto.weatherCode),
                Integer.parseInt(weatherItemDayDto.high), Integer.parseInt(weatherItemDayDto.low));
        return entity;
    }

    /**
     * エンティティに詰め替える（週間用）
     *
     * @param weatherItemDayDto DTOクラス
     * @return エンティティ
     */
    private WeatherEntity getWeatherEntity(WeekItemDto weatherItemDayDto) {
        // Weekly items use their own table because one code can map differently, e.g. 102 gives
        // SUN_CLOUD for a daily item but SUN_RAIN for a weekly one.
        WeatherEntity entity = new WeatherEntity(getIconIdForWeek(weatherItemDayDto.weatherCode),
                Integer.parseInt(weatherItemDayDto.high), Integer.parseInt(weatherItemDayDto.low));
        return entity;
    }

    /**
     * 天気情報の年月日(yyyyMMdd)を y/M/d の形式に変換する
     *
     * @param dateString 年月日
     * @return 修正後の年月日
     */
    private String getYmdString(String dateString) {
        String s = "";

        // Any input that is not exactly 8 characters gets the empty key, so such items collide on
        // "" and the last one wins.
        if(dateString.length() != 8){
            return s;
        }

        int year = Integer.parseInt(dateString.substring(0, 4));
        int month = Integer.parseInt(dateString.substring(4, 6));
        int day = Integer.parseInt(dateString.substring(6, 8));

        // Parsing drops leading zeros, e.g. "12340506" becomes "1234/5/6".
        return year + "/" + month + "/" + day;
    }

    /**
     * 天気情報からIconIDを取得する
     *
     * @param weatherCode 天気コード
     * @return IconID
     */
    private int getIconId(String weatherCode) {
        // SparseIntArray.get returns 0 for an unmapped code, and 0 is replaced by 1 (IconID.SUN),
        // so an unknown code such as 999 shows the sun icon.
        int iconId = weatherCode2IconId.get(Integer.parseInt(weatherCode));

        if (iconId == 0) {
            iconId = 1;
        }
        return iconId;
    }

    /**
     * 天気情報からIconIDを取得する（週間用）
     *
     * @param weatherCode 天気コード
     * @return IconID
     */
    private int getIconIdForWeek(String weatherCode) {
        // Same fallback to 1 as getIconId, applied to the weekly table.
        int iconId = weeklyWeatherCode2IconId.get(Integer.parseInt(weatherCode));

        if (iconId == 0) {
            iconId = 1;
        }
        return iconId;
    }

    /* 天気情報をIconIDにmapにするためのマップ */
    private static SparseIntArray weatherCode2IconId = new SparseIntArray() {
        {
            // sunny
            put(100, IconID.SUN);
            // Daily code table, read by getIconId; codes not listed here fall back to SUN.
            put(102, IconID.SUN_CLOUD);
            put(103, IconID.SUN_RAIN);
            put(104, IconID.SUN_SNOW);
            put(113, IconID.SUN_RAIN);
            put(152, IconID.SUN_CLOUD);
            put(153, IconID.SUN_RAIN);
            put(154, IconID.SUN_SNOW);
            put(163, IconID.SUN_RAIN);

            // cloudy
            put(200, IconID.CLOUD);
            put(201, IconID.SUN_CLOUD);
            put(203, IconID.CLOUD_RAIN);
            put(204, IconID.CLOUD_SNOW);
            put(213, IconID.CLOUD_RAIN);
            put(251, IconID.SUN_CLOUD);
            put(253, IconID.CLOUD_RAIN);
            put(254, IconID.CLOUD_SNOW);
            put(263, IconID.CLOUD_RAIN);

            // rainy
            put(300, IconID.RAIN);
            put(301, IconID.SUN_RAIN);
            put(302, IconID.CLOUD_RAIN);
            put(304, IconID.SNOW);
            put(351, IconID.SUN_RAIN);
            put(352, IconID.CLOUD_RAIN);
            put(354, IconID.SNOW);

            // snow
            put(400, IconID.SNOW);
            put(401, IconID.SNOW);
            put(402, IconID.SNOW);
            put(403, IconID.SNOW);
            put(413, IconID.SNOW);
            put(451, IconID.SNOW);
            put(452, IconID.SNOW);
            put(453, IconID.SNOW);
            put(463, IconID.SNOW);
        }
    };

    /**
     * Weekly code table, read by getIconIdForWeek. It has codes such as 101, 110 and 340 that the
     * daily table lacks, and lacks codes such as 152 and 251 that the daily table has.
     */
    private static SparseIntArray weeklyWeatherCode2IconId = new SparseIntArray() {
        {
            // sunny
            put(100, IconID.SUN);
            put(101, IconID.SUN_CLOUD);
            put(102, IconID.SUN_RAIN);
            put(103, IconID.SUN_RAIN);
            put(104, IconID.SUN_SNOW);
            put(110, IconID.SUN_CLOUD);
            put(112, IconID.SUN_RAIN);
            put(113, IconID.SUN_RAIN);
            put(115, IconID.SUN_SNOW);

            // cloudy
            put(200, IconID.CLOUD);
            put(201, IconID.SUN_CLOUD);
            put(202, IconID.CLOUD_RAIN);
            put(203, IconID.CLOUD_RAIN);
            put(204, IconID.CLOUD_SNOW);
            put(210, IconID.SUN_CLOUD);
            put(212, IconID.CLOUD_RAIN);
            put(213, IconID.CLOUD_RAIN);
            put(215, IconID.CLOUD_SNOW);

            // rainy
            put(300, IconID.RAIN);
            put(301, IconID.SUN_RAIN);
            put(302, IconID.CLOUD_RAIN);
            put(303, IconID.SNOW);
            put(311, IconID.SUN_RAIN);
            put(313, IconID.CLOUD_RAIN);
            put(314, IconID.SNOW);

            // other
            put(340, IconID.SNOW);
            put(361, IconID.SUN_SNOW);
            put(371, IconID.CLOUD_SNOW);
            put(401, IconID.SUN_SNOW);
            put(402, IconID.CLOUD_SNOW);
            put(403, IconID.SNOW);
            put(409, IconID.SNOW);
            put(414, IconID.SNOW);
        }
    };

    /**
     * Icon ids the two tables map to; the values are not contiguous, and 1 is also the fallback in
     * getIconId and getIconIdForWeek.
     */
    public static class IconID {
        public static final int SUN = 1;
        public static final int SUN_CLOUD = 2;
        public static final int SUN_RAIN = 4;
        public static final int SUN_SNOW = 5;
        public static final int CLOUD = 6;
        public static final int CLOUD_RAIN = 9;
        public static final int CLOUD_SNOW = 10;
        public static final int RAIN = 11;
        public static final int SNOW = 15;
    }



}
