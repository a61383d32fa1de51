/*
 * Persists the calendar app's user settings, counters, cached server responses and per-widget
 * state in one private SharedPreferences file, with a getter and setter pair for most entries.
 * Every accessor reopens the file through getPrefs and builds its key from a KEYS constant's name.
 * Some keys also join a widget id, provider name or METS code with KEY_SEPARATOR, so one file
 * holds many independent entries. Each write changes one key in its own edit and calls commit.
 * Callers normally reach the class through getInstance, which creates one shared instance on the
 * first call that passes a non-null context. The weather cache depends on seAreaInfo having stored
 * a METS code first, since both weather accessors build their key from it.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseRecommendAppDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseWeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.parser.api.ApiParserWeather;

import com.google.gson.Gson;

public class UserInfoManager {

	/**
	 * Name of the preferences file that getPrefs opens on every call; changing it points every
	 * accessor at a new, empty file.
	 */
	private static final String PREFS_NAME_SETTING = "setting";
	/**
	 * Shared instance created lazily by either getInstance overload; nothing here resets it, so
	 * the context captured by the first successful call stays in use.
	 */
	private static UserInfoManager sInstance;
	/**
	 * Context used only to open the preferences file.
	 */
	private Context mContext;
	/**
	 * Static lock, so seAreaInfo calls on different instances still serialize with each other.
	 */
	private static final Object mAreaInfoLock = new Object();
	/**
	 * Joins a KEYS name to a suffix; for example, widget 42's selected month is stored under
	 * "app_widget_selected_month-42".
	 */
	public static final String KEY_SEPARATOR = "-";
	/**
	 * Lower bound meaning "unset" for the selected week. 24*60*60*1000 is 86,400,000 ms per day,
	 * and the 28L makes the multiplication long, giving -2,419,200,000 ms (28 days). Without the
	 * L, the product 2,419,200,000 would overflow int (max 2,147,483,647) and wrap before
	 * negation.
	 */
	private static final long MIN_APP_WIDGET_SELECTED_MONTH_TIMEMILLIS = -((24 * 60 * 60 * 1000) * 28L);
    /**
     * Background alpha values indexed by the stored per-widget index. Index 0 gives 255 (opaque,
     * also the unset default), 1 gives 208, 2 gives 128 and 3 gives 0; this order sets the cycle
     * of switchAppWidgetBackgroundAlphaIndex.
     */
    private static final int[] TBL_APP_WIDGET_BACKGROUND_ALPHA = {AppWidgetBackgroundAlpha.H_FF, AppWidgetBackgroundAlpha.H_D0, AppWidgetBackgroundAlpha.H_80, AppWidgetBackgroundAlpha.H_00};

    // セッティング情報
    private enum KEYS {
        /**
         * Each constant's name(), not its ordinal, is the stored key, so constants can be
         * reordered freely. Renaming one makes values already saved under the old name
         * unreachable.
         */
        liaison_oshare_tenki,
        notification_time,
        state,
        city,
        mets_code,
        recommend_apps,
        first_cal_type,
        first_cal_id,
        weather_info,
        all_notification,
        read_guide,
        show_rating_dialog_cnt,
        last_login_time,
        week_login_cnt,
        register_event_cnt,
        show_rating_dialog,
        show_oshare_tenki_popup,
        liaison_oshare_tenki_manual_setting,
        show_oshare_tenki_request_popup_cnt,
        display_calendar_type,
        display_weather,
        refresh_alarm,
        notification_interval_timer,
        register_all_event_notification,
        weather_info_time_success,
        connectivity_change_time,
        app_widget_selected_month,
        app_widget_selected_week,
        app_widget_selected_ymd,
        app_widget_home_package_name,
        app_widget_reset_home_package_name,
        app_widget_width,
        app_widget_height,
        passcode_locked,
        passcode_encrypt,
        display_rokuyou,
        event_text_size,
        app_widget_first_time,
        request_calendar_permissions_first_time,
        request_location_permissions_first_time,
        request_storage_permissions_first_time,
        app_widget_background_alpha_index,
		is_foreground
    }

    /**
     * AppWidget背景色アルファ範囲.
     */
    public static final class AppWidgetBackgroundAlpha {
        /** AppWidget背景色アルファ値: 0x00(透明). */
        public static final int H_00 = 0;
        /** AppWidget背景色アルファ値: 0x80(透明度50%). */
        public static final int H_80 = 128;
        /** AppWidget背景色アルファ値: 0xD0(透明度約20%). */
        public static final int H_D0 = 208;
        /** AppWidget背景色アルファ値: 0xFF(透明度0%). */
        public static final int H_FF = 255;
    }

	/**
	 * Public, so callers can also build separate instances; they still read and write the same
	 * file because all state lives in the preferences, not in fields.
	 */
	public UserInfoManager(Context context) {
		mContext = context;
	}

	/**
	 * インスタンスを取得
	 * 
	 * @param activity
	 * @return インスタンス
	 */
	public static synchronized UserInfoManager getInstance(Activity activity) {
		// Keeps the application context rather than the activity itself. Once an instance exists
		// the argument is ignored, and a null activity yields null only while no instance exists
		// yet.
		if (sInstance == null) {
			if (activity == null)
				return null;
			sInstance = new UserInfoManager(activity.getApplicationContext());
		}
		return sInstance;
	}
	
	/**
	 * インスタンスを取得
	 * 
	 * @param context
	 * @return インスタンス
	 */
	public static synchronized UserInfoManager getInstance(Context context) {
		// Unlike the Activity overload, the context is stored as given. A null context yields null
		// only before the first instance exists; afterward any argument, including null, returns
		// the existing instance.
		if (sInstance == null) {
			if (context == null)
				return null;
			sInstance = new UserInfoManager(context);
		}
		return sInstance;
	}
	
	/**
	 * 地域情報を設定
	 * 
	 * @param state 都道府県
	 * @param city 都市
	 * @param metsCode METSコード
	 */
	public void seAreaInfo(String state, String city, String metsCode) {
		// The three values are written under one lock so concurrent seAreaInfo calls do not
		// interleave their values, but each setter commits in its own edit and the getters read
		// without the lock. Storing the METS code changes which cached weather entry
		// getWeatherInfo and setWeatherInfo use.
		synchronized(mAreaInfoLock) {
			setState(state);
			setCity(city);
			setMetsCode(metsCode);
		}
	}

	/**
	 * 連携おしゃれ天気アプリの利用設定取得
	 * 
	 * @return true：連携おしゃれ天気アプリ使う false：使わない
	 */
	public boolean getLiaisonOshareTenki(){
		// Defaults to false until setLiaisonOshareTenki stores a choice.
		return getPrefs().getBoolean(KEYS.liaison_oshare_tenki.name(), false);
	}
	
	/**
	 * 連携おしゃれ天気アプリ表示設定
	 * 
	 * @param setFlag true：連携おしゃれ天気アプリ使う false：使わない
	 */
	public void setLiaisonOshareTenki(boolean setFlag){
		getPrefs().edit().putBoolean(KEYS.liaison_oshare_tenki.name(), setFlag).commit();
	}

	/**
	 * 通知時刻設定取得
	 * 
	 * @return 通知設定
	 */
	public int getSettingNotificationTime() {
		// Returns 2 when nothing has been stored.
		return getPrefs().getInt(KEYS.notification_time.name(), 2);
	}
	
	/**
	 * 通知時刻設定
	 * 
	 * @param setTime
	 *            通知時間
	 */
	public void setSettingNotificationTime(int setTime) {
		getPrefs().edit().putInt(KEYS.notification_time.name(), setTime).commit();
	}

	/**
	 * 現在地情報都市名
	 * 
	 * @return 都市名
	 */
	public String getCity() {
		// Null until seAreaInfo has stored a city.
		return getPrefs().getString(KEYS.city.name(), null);
	}
	
	/**
	 * 現在地情報都市名
	 * 
	 * @param city
	 *            都市名
	 */
	private void setCity(String city) {
		getPrefs().edit().putString(KEYS.city.name(), city).commit();
	}
	
	/**
	 * 現在地情報都道府県
	 * 
	 * @return 都道府県
	 */
	public String getState() {
		// Null until seAreaInfo has stored a prefecture.
		return getPrefs().getString(KEYS.state.name(), null);
	}
	
	/**
	 * 現在地情報都道府県
	 * 
	 * @param state
	 *            都道府県
	 */
	private void setState(String state) {
		getPrefs().edit().putString(KEYS.state.name(), state).commit();
	}

	/**
	 * METSコード
	 * 
	 * @return METSコード
	 */
	public String getMetsCode() {
		// Null until seAreaInfo stores a code; isMetsCodeSet and both weather accessors depend on
		// this value.
		return getPrefs().getString(KEYS.mets_code.name(), null);
	}

	/**
	 * METSコード
	 * 
	 * @param metsCode
	 */
	private void setMetsCode(String metsCode) {
		getPrefs().edit().putString(KEYS.mets_code.name(), metsCode).commit();
	}
	
	/**
	 * METSコード存在
	 * 
	 * @return true存在 false未登録
	 */
	public boolean isMetsCodeSet() {
		// Only null counts as unset; an empty string stored through seAreaInfo reports true.
		return getMetsCode() != null;
	}

	/**
	 * recommendApps
	 * 
	 * @return recommendApps
	 */
	public ApiResponseRecommendAppDto getRecommendApps() {
		// The JSON string stored by setRecommendApps is kept raw and parsed with Gson on every
		// read, so each call returns a new object and a malformed string surfaces as a Gson parse
		// exception here.
		String apps =  getPrefs().getString(KEYS.recommend_apps.name(), null);
		if (apps != null) {
			return new Gson().fromJson(apps, ApiResponseRecommendAppDto.class);			
		}
		
		return null;
	}

	/**
	 * recommendApps
	 * 
	 * @param apps
	 */
	public void setRecommendApps(String apps) {
		getPrefs().edit().putString(KEYS.recommend_apps.name(), apps).commit();
	}
	
	/**
	 * 選択中カレンダータイプ取得
	 * 
	 * @return 選択中カレンダータイプ
	 */
	public int getFirstCalendarType() {
		// Defaults to 1 when unset.
		return getPrefs().getInt(KEYS.first_cal_type.name(), 1);
	}
	
	/**
	 * 選択中カレンダータイプ設定
	 * 
	 * @param type
	 */
	public void setFirstCalendarType(int type) {
		getPrefs().edit().putInt(KEYS.first_cal_type.name(), type).commit();
	}
	
	/**
	 * 選択中カレンダーID取得
	 * 
	 * @return 選択中カレンダーID
	 */
	public int getFirstCalendarId() {
		// Defaults to 0 when unset.
		return getPrefs().getInt(KEYS.first_cal_id.name(), 0);
	}
	
	/**
	 * 選択中カレンダーID設定
	 * 
	 * @param calId
	 */
	public void setFirstCalendarId(int calId) {
		getPrefs().edit().putInt(KEYS.first_cal_id.name(), calId).commit();
	}

	/**
	 * 天気情報
	 * 
	 * @return 天気情報
	 */
	public ApiResponseWeatherDto getWeatherInfo() {
		String metsCode = getMetsCode();
		// The key carries the current METS code: "weather_info-" followed by the code. When no
		// code is stored, Java string concatenation yields "weather_info-null", so all reads and
		// writes made before seAreaInfo share that one key. Entries for earlier codes stay in the
		// file after the area changes.
		String weatherInfo =  getPrefs().getString(KEYS.weather_info.name() + KEY_SEPARATOR + metsCode, null);
		if (weatherInfo != null) {
			// Parsing is delegated to ApiParserWeather.parserWeather on every read; only a missing
			// entry returns null directly here.
			return ApiParserWeather.parserWeather(weatherInfo);
		}
		
		return null;
	}

	/**
	 * 天気情報
	 * 
	 * @param weatherInfo
	 */
	public void setWeatherInfo(String weatherInfo) {
		String metsCode = getMetsCode();
		// Must follow seAreaInfo: the data is filed under whatever METS code is stored at call
		// time. A write made before the area is set, or after it changes, lands under a different
		// key than a read made under another code.
		getPrefs().edit().putString(KEYS.weather_info.name() + KEY_SEPARATOR + metsCode, weatherInfo).commit();
	}
	
	/**
	 * 終日イベント通知時間取得
	 * 
	 * @return 終日イベント通知設定時間
	 */
	public int getSettingOneDayNotificationTime() {
		// Defaults to 20 when unset.
		return getPrefs().getInt(KEYS.all_notification.name(), 20);
	}
	
	/**
	 * 終日イベント通知時間設定
	 * 
	 * @param setTime
	 *            通知時間
	 */
	public void setSettingOneDayNotificationTime(int setTime) {
		getPrefs().edit().putInt(KEYS.all_notification.name(), setTime).commit();
	}
	
	/**
	 * 使い方ガイドの閲覧状態取得
	 * 
	 * @return 使い方ガイドの閲覧状態
	 */
	public boolean getReadGuide() {
		return getPrefs().getBoolean(KEYS.read_guide.name(), false);
	}
	
	/**
	 * 使い方ガイドの閲覧状態設定
	 * 
	 * @param value
	 *           閲覧状態
	 */
	public void setReadGuide(boolean value) {
		getPrefs().edit().putBoolean(KEYS.read_guide.name(), value).commit();
	}
	
	/**
	 * 評価ダイアログ表示回数取得
	 * 
	 * @return 評価ダイアログ表示回数
	 */
	public int getShowRatingDialogCnt() {
		// Defaults to 3 when nothing is stored.
		return getPrefs().getInt(KEYS.show_rating_dialog_cnt.name(), 3);
	}
	
	/**
	 * 評価ダイアログ表示回数設定
	 * 
	 * @param setTime
	 *            評価ダイアログ表示回数
	 */
	public void setShowRatingDialogCnt(int setTime) {
		getPrefs().edit().putInt(KEYS.show_rating_dialog_cnt.name(), setTime).commit();
	}
	
	/**
	 * 最終ログイン時間取得
	 * 
	 * @return 最終ログイン時間
	 */
	public long getLastLoginTime() {
		// 0 means no login time has been recorded yet.
		return getPrefs().getLong(KEYS.last_login_time.name(), 0);
	}
	
	/**
	 * 最終ログイン時間設定
	 * 
	 * @param login
	 *            最終ログイン時間
	 */
	public void setLastLoginTime(long login) {
		getPrefs().edit().putLong(KEYS.last_login_time.name(), login).commit();
	}

	/**
	 * 週ログイン回数リセット
	 * 
	 */
	public void resetLoginCnt() {
		getPrefs().edit().putInt(KEYS.week_login_cnt.name(), 0).commit();
	}
	
	/**
	 * 週ログイン回数アップ
	 * 
	 */
	public void addLoginCnt() {
		// Counts up from 0 when unset, so the first call stores 1; only resetLoginCnt brings it
		// back to 0. The read and the write are separate steps.
		getPrefs().edit().putInt(KEYS.week_login_cnt.name(), getLoginCnt() + 1).commit();
	}
	
	/**
	 * 週ログイン回数取得
	 * 
	 * @return 週ログイン回数
	 */
	public int getLoginCnt() {
		return getPrefs().getInt(KEYS.week_login_cnt.name(), 0);
	}

	/**
	 * カレンダー登録回数アップ
	 * 
	 */
	public void addRegisterEventCnt() {
		// The first call on an unset counter stores 1; nothing in this class resets it.
		getPrefs().edit().putInt(KEYS.register_event_cnt.name(), getRegisterEventCnt() + 1).commit();
	}
	
	/**
	 * カレンダー登録回数取得
	 * 
	 * @return カレンダー登録回数
	 */
	public int getRegisterEventCnt() {
		return getPrefs().getInt(KEYS.register_event_cnt.name(), 0);
	}
	
	/**
	 * 評価ダイアログ表示状態設定
	 * 
	 * @param flag
	 *            true 表示 false 非表示（ユーザーアクションにより）
	 */
	public void setShowRatingDialog(boolean flag) {
		getPrefs().edit().putBoolean(KEYS.show_rating_dialog.name(), flag).commit();
	}

	/**
	 * 評価ダイアログ表示状態取得
	 * 
	 * @return true 表示 false 非表示（ユーザーアクションにより）
	 */
	public boolean getShowRatingDialog() {
		// Defaults to true, so the dialog counts as shown until setShowRatingDialog(false) is
		// stored.
		return getPrefs().getBoolean(KEYS.show_rating_dialog.name(), true);
	}
	
	/**
	 * 連携おしゃれアプリ有効無効ダイアログ表示設定
	 * 
	 * @param flag
	 *            true 表示 false 非表示（ユーザーアクションにより）
	 */
	public void setShowOshareTenkiDialog(boolean flag) {
		getPrefs().edit().putBoolean(KEYS.show_oshare_tenki_popup.name(), flag).commit();
	}
	
	/**
	 * 連携おしゃれ天気アプリ導線表示可否取得
	 * 
	 * @return true:表示する false:表示しない 
	 */
	public boolean getShowOshareTenkiDialog() {
		// Defaults to false.
		return getPrefs().getBoolean(KEYS.show_oshare_tenki_popup.name(), false);
	}

	/**
	 * 連携おしゃれ天気アプリの手動設定 
	 * 
	 * @param flag true:手動設定済み false:手動設定していない
	 */
	public void setLiaisonOshareTenkiManualSetting(boolean flag) {
		getPrefs().edit().putBoolean(KEYS.liaison_oshare_tenki_manual_setting.name(), flag).commit();
	}
	
	/**
	 * 連携おしゃれ天気アプリの手動設定 
	 * 
	 * @return true:手動設定済み false:手動設定していない
	 */
	public boolean getLiaisonOshareTenkiManualSetting() {
		return getPrefs().getBoolean(KEYS.liaison_oshare_tenki_manual_setting.name(), false);
	}
	
	/**
	 * おしゃれ天気アプリインストールリクエスト回数を１増やす
	 */
	public void addRequestOshareTenkiPopupCnt() {
		// Same read-then-write increment as addLoginCnt, starting from 0.
		getPrefs().edit().putInt(KEYS.show_oshare_tenki_request_popup_cnt.name(), getRequestOshareTenkiPopupCnt() + 1).commit();
	}
	
	/**
	 * おしゃれ天気アプリインストールリクエスト回数を取得する
	 * 
	 */
	public int getRequestOshareTenkiPopupCnt() {
		return getPrefs().getInt(KEYS.show_oshare_tenki_request_popup_cnt.name(), 0);
	}
	
	/**
	 * カレンダー表示設定
	 * 
	 * @param type
	 *        カレンダー表示設定
	 */
	public void setDisplayCalendarType(int type) {
		getPrefs().edit().putInt(KEYS.display_calendar_type.name(), type).commit();
	}

	/**
	 * カレンダー表示設定
	 * 
	 * @return カレンダー表示設定（未設定の場合は0）
	 */
	public int getDisplayCalendarType() {
		// 0 when unset.
		return getPrefs().getInt(KEYS.display_calendar_type.name(), 0);
	}
	
	/**
	 * 天気表示設定
	 * 
	 * @param flag
	 *            true 表示 false 非表示（ユーザーアクションにより）
	 */
	public void setDisplayWeather(boolean flag) {
		getPrefs().edit().putBoolean(KEYS.display_weather.name(), flag).commit();
	}

	/**
	 * 天気表示設定
	 * 
	 * @return true 表示 false 非表示（ユーザーアクションにより）
	 */
	public boolean getDisplayWeather() {
		// Defaults to true, so weather shows until turned off.
		return getPrefs().getBoolean(KEYS.display_weather.name(), true);
	}

	/**
	 * notificationIntervalTimer
	 * 
	 * @return notificationIntervalTimer
	 */
	public long getNotificationIntervalTimer() {
		// 0 when unset.
		return getPrefs().getLong(KEYS.notification_interval_timer.name(), 0);
	}
	
	/**
	 * notificationIntervalTimer
	 * 
	 * @param value
	 */
	public void setNotificationIntervalTimer(long value) {
		getPrefs().edit().putLong(KEYS.notification_interval_timer.name(), value).commit();
	}
	
	/**
	 * registerAllEventNotification
	 * 
	 * @return registerAllEventNotification
	 */
	public long getRegisterAllEventNotification() {
		// 0 when unset.
		return getPrefs().getLong(KEYS.register_all_event_notification.name(), 0);
	}
	
	/**
	 * registerAllEventNotification
	 * 
	 * @param value
	 */
	public void setRegisterAllEventNotification(long value) {
		getPrefs().edit().putLong(KEYS.register_all_event_notification.name(), value).commit();
	}
	
    /**
     * AppWidget選択中の年月を取得するためのキーを取得.
     * @return AppWidget選択中の年月を取得するためのキー
     */
	private String getKeyAppWidgetSelectedMonth(int appWidgetId) {
		// Per-widget key, such as "app_widget_selected_month-7" for widget id 7, so each widget
		// keeps its own month.
		return KEYS.app_widget_selected_month.name() + KEY_SEPARATOR + appWidgetId;
	}
	
	/**
	 * AppWidget選択中の年月取得
	 * 
	 * @return 年月timemillis
	 */
    public long getAppWidgetSelectedMonthTimeMillis(int appWidgetId) {
	    // AppWidget選択中の年月timemillisを取得
	    long ymTimeMillis = getPrefs().getLong(getKeyAppWidgetSelectedMonth(appWidgetId), -1L);
	    // -1 is the unset default, and any negative value falls here. Because the setter clamps to
	    // 0 or above, values written through it never reach this branch.
	    if(ymTimeMillis < 0) {
	        // 未設定の場合は現在時刻を設定
	        Calendar calUtc = EventEntity.getUtcCalendar();
	        Calendar mCal = new GregorianCalendar();
	        // The current time is passed through EventEntity.convToUtcMillis into the UTC
	        // calendar, and that calendar's millis are returned. Nothing is stored, so this
	        // fallback is recomputed on every call until a month is set.
	        EventEntity.convToUtcMillis(mCal, calUtc, System.currentTimeMillis());
	        ymTimeMillis = calUtc.getTimeInMillis();
	    }
	    return ymTimeMillis;
    }
    
	/**
	 * AppWidget選択中の年月を設定
	 * 
	 * @param appWidgetId AppWidgetID
	 * @param ymTimeMillis 年月timemillis
	 */
	public void setAppWidgetSelectedMonthTimeMillis(int appWidgetId, long ymTimeMillis) {
        // Negative and zero inputs are stored as 0. For example, setting -86,400,000 stores 0, and
        // the getter then returns 0 rather than the current time.
        if(ymTimeMillis <= 0) {
            ymTimeMillis = 0;
        }
		getPrefs().edit().putLong(getKeyAppWidgetSelectedMonth(appWidgetId), ymTimeMillis).commit();
	}
	
	/**
	 * AppWidget選択中の年月を削除
	 * 
	 * @param appWidgetId AppWidgetID
	 */
	public void clearAppWidgetSelectedMonthTimeMillis(int appWidgetId) {
		// After removal the getter falls back to the current time again.
		getPrefs().edit().remove(getKeyAppWidgetSelectedMonth(appWidgetId)).commit();
	}
	
	/**
	 * AppWidget選択中の週を取得するためのキーを取得.
	 * @param appWidgetId AppWidgetID
	 * @return キー
	 */
	private String getKeyAppWidgetSelectedWeek(int appWidgetId) {
		// Per-widget week key, kept separate from the month key for the same id.
		return KEYS.app_widget_selected_week.name() + KEY_SEPARATOR + appWidgetId;
	}
    
	/**
	 * AppWidget選択中の年週を取得
	 * 
	 * @param appWidgetId AppWidgetID
	 * @return 選択timemillis
	 */
    public long getAppWidgetSelectedWeekTimeMillis(int appWidgetId) {
        // AppWidget選択中の日付timeMillisを取得
	    long ymTimeMillis = getPrefs().getLong(getKeyAppWidgetSelectedWeek(appWidgetId), MIN_APP_WIDGET_SELECTED_MONTH_TIMEMILLIS);
	    // A value at or below minus 28 days counts as unset, and a missing key returns exactly
	    // that bound. The week setter does not clamp, so a stored -1 or 0 is returned as is. A
	    // stored -3,000,000,000 is replaced by the current time.
	    if(ymTimeMillis <= MIN_APP_WIDGET_SELECTED_MONTH_TIMEMILLIS) {
	        // 未設定の場合は現在日時を設定
	        Calendar calUtc = EventEntity.getUtcCalendar();
	        Calendar mCal = new GregorianCalendar();
	        // Same current-time fallback as the month getter, again not written back.
	        EventEntity.convToUtcMillis(mCal, calUtc, System.currentTimeMillis());
	        ymTimeMillis = calUtc.getTimeInMillis();
	    }
        return ymTimeMillis;
    }
    
	/**
	 * AppWidget選択中の年週を設定
	 * 
	 * @param appWidgetId AppWidgetID
	 * @param ymTimeMillis 年週timemillis
	 */
	public void setAppWidgetSelectedWeekTimeMillis(int appWidgetId, long ymTimeMillis) {
		// Stores the value unchanged, with no lower clamp.
		getPrefs().edit().putLong(getKeyAppWidgetSelectedWeek(appWidgetId), ymTimeMillis).commit();
	}
	
	/**
	 * AppWidget選択中の年週を削除
	 * 
	 * @param appWidgetId AppWidgetID
	 */
	public void clearAppWidgetSelectedWeekTimeMillis(int appWidgetId) {
		getPrefs().edit().remove(getKeyAppWidgetSelectedWeek(appWidgetId)).commit();
	}
	
	/**
	 * AppWidget選択中の日付を取得
	 * 
	 * @return 日付文字列
	 */
    public String getAppWidgetSelectedYmd() {
	    // 選択中の日付を取得
	    String ymd = getPrefs().getString(KEYS.app_widget_selected_ymd.name(), null);
	    // One key shared by all widgets, unlike the month and week selections; null when unset or
	    // cleared.
	    return ymd;
    }
    
	/**
	 * AppWidget選択中の日付を設定
	 * 
	 * @param ymdString 年月文字列
	 */
	public void setAppWidgetSelectedYmd(String ymdString) {
		getPrefs().edit().putString(KEYS.app_widget_selected_ymd.name(), ymdString).commit();
	}
	
	/**
	 * AppWidget選択中の日付を削除
	 */
	public void clearAppWidgetSelectedYmd() {
		getPrefs().edit().remove(KEYS.app_widget_selected_ymd.name()).commit();
	}
	
    /**
     * 天気情報取得成功時間
     * 
     * @return 天気情報取得成功時間
     */
    public long getWeatherInfoTimeSuccess() {
	    return getPrefs().getLong(KEYS.weather_info_time_success.name(), 0);
    }
    
    /**
     * 天気情報取得成功時間更新
     */
    public void setWeatherInfoTimeSuccess() {
        // Stamped with the device clock at the moment of the call rather than taken as a
        // parameter.
        long timeNow = System.currentTimeMillis();
        getPrefs().edit().putLong(KEYS.weather_info_time_success.name(), timeNow).commit();
    }
    
    /**
     * ネットワーク接続状態変化時間を取得
     * 
     * @return ネットワーク接続状態変化時間
     */
    public long getConnectivityChangeTime() {
	    return getPrefs().getLong(KEYS.connectivity_change_time.name(), 0);
    }
    
    /**
     * ネットワーク接続状態変化時間を更新
     */
    public void setConnectivityChangeTime() {
        // Also uses the device clock at call time.
        long timeNow = System.currentTimeMillis();
        getPrefs().edit().putLong(KEYS.connectivity_change_time.name(), timeNow).commit();
    }

	/**
     * AppWidgetのホームパッケージ名を取得するためのキーを取得します.
     * @return AppWidgetのホームパッケージ名を取得するためのキー
     */
    private String getKeyAppWidgetHomePackageName(int appWidgetId) {
        // Per-widget key, so each widget id keeps its own home package name.
        return KEYS.app_widget_home_package_name.name() + KEY_SEPARATOR + appWidgetId;
    }
    
    /**
     * AppWidgetのホームパッケージ名を取得します.
     * @return ホームパッケージ名
     */
    public String getAppWidgetHomePackageName(int appWidgetId) {
        return getPrefs().getString(getKeyAppWidgetHomePackageName(appWidgetId), null);
    }

    /**
     * AppWidgetのホームパッケージ名を保存します.
     * 保存済の場合は何もしません(取り直しによる都度上書きはしない)
     * @param homePackageName ホームパッケージ名
     */
    public void setAppWidgetHomePackageName(int appWidgetId, String homePackageName) {
        // 保存済判定
        String savedHomePackageName = getAppWidgetHomePackageName(appWidgetId);
        // Writes only when nothing, or an empty string, is saved, so a later call with a different
        // name keeps the first one. Call clearAppWidgetHomePackageName first to replace it.
        if (TextUtils.isEmpty(savedHomePackageName)) {
            getPrefs().edit()
                    .putString(getKeyAppWidgetHomePackageName(appWidgetId), homePackageName)
                    .commit();
        }
    }

    /**
     * AppWidgetのホームパッケージ名の保存を削除します.
     */
    public void clearAppWidgetHomePackageName(int appWidgetId) {
        // Routes through clear, which removes only this widget's key.
        clear(getKeyAppWidgetHomePackageName(appWidgetId));
    }
    
    /**
     * AppWidgetでのホームパッケージ再設定要求を保存するためのキーを取得します.
     * @return AppWidgetでのホームパッケージ再設定要求を保存するためのキー
     */
    private String getKeyResetAppWidgetHomePackageName(int appWidgetId) {
        return KEYS.app_widget_reset_home_package_name.name() + KEY_SEPARATOR + appWidgetId;
    }
    
    /**
     * AppWidgetでホームパッケージ再設定が要求されているかを取得します.
     * @return ホームパッケージ再設定要求フラグ
     */
    public boolean getAppWidgetResetHomePackageName(int appWidgetId) {
        // false when never set for this widget.
        return getPrefs().getBoolean(getKeyResetAppWidgetHomePackageName(appWidgetId), false);
    }

    /**
     * AppWidgetでのホームパッケージ再設定要求を保存します.
     * @param isReset 再設定要求フラグ
     */
    public void setAppWidgetResetHomePackageName(int appWidgetId, boolean isReset) {
        getPrefs().edit()
                .putBoolean(getKeyResetAppWidgetHomePackageName(appWidgetId), isReset)
                .commit();
    }

    /**
     * AppWidgetでのホームパッケージ再設定要求の保存を削除します.
     * @param appWidgetId AppWidget ID
     */
    public void clearAppWidgetResetHomePackageName(int appWidgetId) {
        clear(getKeyResetAppWidgetHomePackageName(appWidgetId));
    }

    /**
     * 横幅を保存する為のキーを取得
     * @return 横幅を保存する為のキー
     */
    public static String getAppWidgetWidthKeyName() {
        // Returns the bare key name with no widget id, so a size saved under it is shared by every
        // widget. Callers pass it to getAppWidgetSize or setAppWidgetSize.
        return UserInfoManager.KEYS.app_widget_width.name();
    }

    /**
     * 縦幅を保存する為のキーを取得
     * @return 縦幅を保存する為のキー
     */
    public static String getAppWidgetHeightKeyName() {
        return UserInfoManager.KEYS.app_widget_height.name();
    }

    /**
     * @param widthOrHeightName 幅か高さかのKeyName
     * @return 横幅or縦幅
     */
    public int getAppWidgetSize(String widthOrHeightName) {
        // The caller supplies the raw key, so any key in the file can be read as an int. A null or
        // empty name returns 0 without touching the file.
        if (TextUtils.isEmpty(widthOrHeightName)) {
            return 0;
        }

        return getPrefs().getInt(widthOrHeightName, 0);
    }

    /**
     * @param widthOrHeightName 幅か高さかのKeyName
     * @param widthOrHeight 横幅or縦幅
     */
    public void setAppWidgetSize(String widthOrHeightName, int widthOrHeight) {
        // A null or empty name makes the call a no-op instead of writing under an empty key.
        if (TextUtils.isEmpty(widthOrHeightName)) {
            return;
        }

        getPrefs().edit().putInt(widthOrHeightName, widthOrHeight).commit();
    }
    
    /**
     * パスコードのロック状態を変更.
     * @param value true:ロック状態、false:ロック解除
     */
    public void setPasscodeLocked(boolean value) {
        getPrefs().edit().putBoolean(UserInfoManager.KEYS.passcode_locked.name(), value).commit();
    }

    /**
     * パスコードのロック済判定を取得.
     * @return true:ロック済、false:ロック未済
     */
    public boolean isLockedPasscode() {
        // false when never stored.
        return getPrefs().getBoolean(UserInfoManager.KEYS.passcode_locked.name(), false);
    }

    /**
     * パスコードをセット.
     * @param value パスコード
     */
    public void setPasscodeEncrypt(String value) {
        // Stored exactly as the caller passes it; this class applies no transformation.
        getPrefs().edit().putString(UserInfoManager.KEYS.passcode_encrypt.name(), value).commit();
    }

    /**
     * パスコードを取得.
     * @return パスコード：未設定の場合はnull
     */
    public String getPasscodeEncrypt() {
        return getPrefs().getString(UserInfoManager.KEYS.passcode_encrypt.name(), null);
    }

    /**
     * 六曜の表示設定.
     * @param flag true：表示、false：非表示
     */
    public void setDisplayRokuyou(boolean flag) {
        getPrefs().edit().putBoolean(UserInfoManager.KEYS.display_rokuyou.name(), flag).commit();
    }

    /**
     * 六曜の表示判定取得.
     * @return 六曜の表示状態 true：表示、false：非表示
     */
    public boolean getDisplayRokuyou() {
        // Defaults to false.
        return getPrefs().getBoolean(UserInfoManager.KEYS.display_rokuyou.name(), false);
    }

    /**
     * イベントテキストサイズを変更.
     * @param textSizeType イベントテキストサイズ（3より大きい場合は1を保存）
     */
    public void setEventTextSize(int textSizeType) {
        // Only values above 3 are replaced: 4 is stored as 1, while 0 or negative values pass
        // through unchanged.
        if(textSizeType > 3) {
            textSizeType = 1;
        }
        getPrefs().edit().putInt(UserInfoManager.KEYS.event_text_size.name(), textSizeType).commit();
    }

    /**
     * イベントテキストサイズ取得.
     * @return イベントテキストサイズ（未設定の場合は1）
     */
    public int getEventTextSize() {
        // Defaults to 1.
        return getPrefs().getInt(UserInfoManager.KEYS.event_text_size.name(), 1);
    }
    
    /**
     * AppWidgetのプロバイダークラスごとのフラグを保存しておくためのキー値を取得します.
     *
     * @param keySimpleName AppWidgetのプロバイダークラス名
     * @return AppWidgetのプロバイダークラスごとのフラグの保存キー
     */
    private String getAppWidgetFirstTimeKeyName(String keySimpleName) {
        // Keyed by the provider name string rather than a widget id: "app_widget_first_time-"
        // followed by the name.
        return KEYS.app_widget_first_time.name() + KEY_SEPARATOR + keySimpleName;
    }

    /**
     * 指定したAppWidgetのプロバイダーに保存されたフラグを取得します.
     *
     * @param appWidgetProvider AppWidgetのプロバイダークラス
     * @return true ... 保存値がtrue
     *          false .. 保存値がfalse、未保存、またはプロバイダー名が空
     */
    public boolean isAppWidgetFirstTime(String appWidgetProvider) {
        boolean ret = false;
        // A null or empty provider name returns false without reading.
        if (!TextUtils.isEmpty(appWidgetProvider)) {
            ret = getPrefs().getBoolean(getAppWidgetFirstTimeKeyName(appWidgetProvider), false);
        }
        return ret;
    }

    /**
     * 指定したAppWidgetのプロバイダーのフラグにtrueを保存します.
     *
     * @param appWidgetProvider AppWidgetのプロバイダークラス
     */
    public void setAppWidgetFirstTime(String appWidgetProvider) {
        // Delegates to the two-argument overload with true.
        setAppWidgetFirstTime(appWidgetProvider, true);
    }

    /**
     * 指定したAppWidgetのプロバイダーのフラグを保存します.
     *
     * @param appWidgetProvider AppWidgetのプロバイダークラス
     * @param isSetFlg true→true設定、false→false設定
     */
    public void setAppWidgetFirstTime(String appWidgetProvider, boolean isSetFlg) {
        // A null or empty provider name skips the write.
        if (!TextUtils.isEmpty(appWidgetProvider)) {
            getPrefs().edit().putBoolean(getAppWidgetFirstTimeKeyName(appWidgetProvider), isSetFlg).commit();
        }
    }

    /**
     * カレンダーパーミッション許可の初回リクエスト済みかを取得
     * @return true:初回リクエスト済み
     */
    public boolean isRequestCalendarPermissionsAfterFirstTime() {
        // Defaults to false until setRequestCalendarPermissionsFirstTime(true) is stored; the
        // location and storage pairs below follow the same pattern with their own keys.
        return getPrefs().getBoolean(KEYS.request_calendar_permissions_first_time.name(), false);
    }

    /**
     * カレンダーパーミッション許可の初回リクエスト済みかを設定
     * @param isSetFlg true→true設定、false→false設定
     */
    public void setRequestCalendarPermissionsFirstTime(boolean isSetFlg) {
        getPrefs().edit().putBoolean(KEYS.request_calendar_permissions_first_time.name(), isSetFlg).commit();
    }

    /**
     * 位置情報パーミッション許可の初回リクエスト済みかを取得
     * @return true:初回リクエスト済み
     */
    public boolean isRequestLocationPermissionsAfterFirstTime() {
        return getPrefs().getBoolean(KEYS.request_location_permissions_first_time.name(), false);
    }

    /**
     * 位置情報パーミッション許可の初回リクエスト済みかを設定
     * @param isSetFlg true→true設定、false→false設定
     */
    public void setRequestLocationPermissionsFirstTime(boolean isSetFlg) {
        getPrefs().edit().putBoolean(KEYS.request_location_permissions_first_time.name(), isSetFlg).commit();
    }

    /**
     * ストレージパーミッション許可の初回リクエスト済みかを取得
     * @return true:初回リクエスト済み
     */
    public boolean isRequestStoragePermissionsAfterFirstTime() {
        return getPrefs().getBoolean(KEYS.request_storage_permissions_first_time.name(), false);
    }

    /**
     * ストレージパーミッション許可の初回リクエスト済みかを設定
     * @param isSetFlg true→true設定、false→false設定
     */
    public void setRequestStoragePermissionsFirstTime(boolean isSetFlg) {
        getPrefs().edit().putBoolean(KEYS.request_storage_permissions_first_time.name(), isSetFlg).commit();
    }

    /**
     * AppWidget背景色index保存キー名取得.
     * @see TBL_APP_WIDGET_BACKGROUND_ALPHA
     * @param appWidgetId AppWidgetID
     * @return AppWidget背景色index保存キー名
     */
    private String getKeyAppWidgetBackgroundAlphaIndex(int appWidgetId) {
        // Key per widget id, so each widget cycles its own alpha.
        return KEYS.app_widget_background_alpha_index.name() + KEY_SEPARATOR + appWidgetId;
    }

    /**
     * AppWidget背景色アルファ値取得.
     * @param appWidgetId AppWidgetID
     * @return AppwWidget背景色アルファ値（未設定の場合は H_FF を返却）
     */
    public int getAppWidgetBackgroundAlpha(int appWidgetId) {
        // 設定済のAlphaインデックスを取得（未設定の場合は0）
        int alphaIndex = getPrefs().getInt(getKeyAppWidgetBackgroundAlphaIndex(appWidgetId), 0);
        // alpha starts as the raw index, so a negative stored index skips the table and is
        // returned unchanged; for example, a stored -1 returns -1.
        int alpha = alphaIndex;
        if(alphaIndex >= 0) {
            // An index past the table, such as 4, is read as 0 and returns 255; the stored value
            // itself is left as it is.
            if (alphaIndex >= TBL_APP_WIDGET_BACKGROUND_ALPHA.length) {
                alphaIndex = 0;
            }
            alpha = TBL_APP_WIDGET_BACKGROUND_ALPHA[alphaIndex];
        }
        return alpha;
    }

    /**
     * AppWidget背景色Alphaインデックス値を次のインデックスへ.
     * @param appWidgetId AppWidgetID
     */
    public void switchAppWidgetBackgroundAlphaIndex(int appWidgetId) {
        // 未設定の場合はインデックス0(AppWidgetBackgroundAlpha.H_FF)とみなす
        int alphaIndex = getPrefs().getInt(getKeyAppWidgetBackgroundAlphaIndex(appWidgetId), 0);
        // Advances 0→1→2→3→0, so repeated calls cycle 255, 208, 128, 0 and back to 255. An unset
        // key counts as 0, so the first call stores 1 (208).
        alphaIndex++;
        if (alphaIndex >= TBL_APP_WIDGET_BACKGROUND_ALPHA.length) {
            alphaIndex = 0;
        }
        getPrefs().edit().putInt(getKeyAppWidgetBackgroundAlphaIndex(appWidgetId), alphaIndex).commit();
    }

    /**
     * AppWidget背景色Alpha値保存クリア.
     */
    public void clearAppWidgetBackgroundAlpha(int appWidgetId) {
        // Removing the index restores the default index 0, which is alpha 255.
        getPrefs().edit().remove(getKeyAppWidgetBackgroundAlphaIndex(appWidgetId)).commit();
    }

	/**
	 * Foregroundかを取得します.
	 * 
	 * @return true:Foreground
	 */
	public boolean isForeground() {
		// Defaults to false. The value lives in the file, so it persists across process restarts
		// until setIsForeground changes it.
		return getPrefs().getBoolean(KEYS.is_foreground.name(), false);
	}

	/**
	 * Foregroundかを設定します.
	 * 
	 * @param value true:Foreground
	 */
	public void setIsForeground(boolean value) {
		getPrefs().edit().putBoolean(KEYS.is_foreground.name(), value).commit();
	}

	
	/**
	 * すべてのデータを取得
	 * 
	 * @return すべてのデータ
	 */
	public Map<String, ?> getAll() {
		// Returns every entry in the file, including the composed per-widget, per-provider and
		// per-code keys.
		return getPrefs().getAll();
	}

	/**
	 * keyに紐づくデータ削除
	 * 
	 * @param key 削除するキー
	 */
	public void clear(String key) {
		// Removes any key, including composed ones; a missing key leaves the file unchanged.
		getPrefs().edit().remove(key).commit();
	}

	/**
	 * shared preference
	 * 
	 * @return 設定用SharedPreferences
	 */
	private SharedPreferences getPrefs() {
		// Opened by name on each call with MODE_PRIVATE, which keeps the file private to the app.
		// Each setter's commit writes synchronously, and no method here checks its boolean result.
		return mContext.getSharedPreferences(PREFS_NAME_SETTING,
				Context.MODE_PRIVATE);
	}
}
