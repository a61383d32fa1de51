/*
 * Holds one user feedback submission and flattens it into the ordered form fields posted to the
 * feedback service. The constructor fixes the rating, the opinion text and the extra items.
 * addSystemValues fills the app and device fields afterwards, and until then those fields are
 * null. toParam reads all of them, so it is meant to run after addSystemValues. Being
 * Serializable, instances can be written out as a byte stream.
 */
package calvizo.sds.ws.dto.feedback;

import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import calvizo.core.util.StringUtil;

/**
 * フィードバックを送信する際利用するリクエストDTOです。
 */
public class FeedbackRequestDto implements Serializable {

	/**
	 * Fixed stamp for Java serialization; changing it makes previously serialized instances fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 追加定義項目のキーのフォーマット
	 */
	private static final String SDS_EX_ITEM_KEY_FORMAT = "exItems(%s)";

	// コンストラクタによる初期化項目
	/**
	 * ユーザーが選択した評価値
	 */
	private final Integer mRate;

	/**
	 * ご意見内容
	 */
	private final String mOpinionInfo;

	/**
	 * 追加定義項目
	 */
	private final Map<String, String> mExItems;


	// addSystemValuesメソッドで設定される項目
	/**
	 * アプリケーションキー
	 */
	private String mAppKey;

	/**
	 * アプリケーションID
	 */
	private String mAppIdText;

	/**
	 * アプリケーションバージョン
	 */
	private String mVersionName;

	/**
	 * デバイスID
	 */
	private String mDeviceId;

	/**
	 * OSのバージョン
	 */
	private String mOsVersion;

	/**
	 * 端末名
	 */
	private String mDeviceName;

	/**
	 * 端末モデル
	 */
	private String mModelName;


	/**
	 * コンストラクタ。
	 *
	 * rateを選択しなかった場合はrateパラメータは送信しません。
	 * @param opinionInfo ご意見本文
	 * @param rate レートの選択結果
	 * @param exItems 追加定義項目の保持map
	 */
	public FeedbackRequestDto(String opinionInfo, Integer rate, Map<String, String> exItems) {
		this.mOpinionInfo = opinionInfo;
		this.mRate = rate;
		this.mExItems = exItems;
	}

	/**
	 * システムで使用する情報をセットします。
	 * @param appKey アプリケーションキー
	 * @param appIdText アプリケーションID
	 * @param versionName アプリケーションバージョン
	 * @param deviceId デバイスID
	 * @param osVersion OSバージョン
	 * @param deviceName 端末名
	 * @param modelName 端末モデル
	 */
	public void addSystemValues(String appKey, String appIdText, String versionName, String deviceId, String osVersion, String deviceName, String modelName) {
		this.mAppKey = appKey;
		this.mAppIdText = appIdText;
		this.mVersionName = versionName;
		this.mDeviceId = deviceId;
		this.mOsVersion = osVersion;
		this.mDeviceName = deviceName;
		this.mModelName = modelName;
	}


	/**
	 * パラメーターをWSへ送信するための形式へ変換します。
	 * @return WSへ送信するパラメーター
	 */
	public List<Pair<String, String>> toParam() {
		List<Pair<String, String>> param = new ArrayList<Pair<String, String>>();

		// A null rate means the user chose none, and the rate field is then left out entirely
		// rather than sent empty.
		if (mRate != null)
			param.add(new Pair<String, String>("rate", mRate.toString()));
		param.add(new Pair<String, String>("opinionInfo", mOpinionInfo));

		if (mExItems != null) {
			// Extra items follow the map's own iteration order.
			for (String key : mExItems.keySet()) {
				String value = mExItems.get(key);
				// Each extra key is wrapped by SDS_EX_ITEM_KEY_FORMAT, so key color becomes
				// exItems(color).
				key = String.format(SDS_EX_ITEM_KEY_FORMAT, key);
				// Null or empty values are sent as an empty string, so the field is still present.
				if (StringUtil.isEmpty(value))
					value = "";
				param.add(new Pair<String, String>(key, value));
			}
		}
		// System fields are always appended after the user's fields, whether or not
		// addSystemValues has run.
		param.add(new Pair<String, String>("appKey", mAppKey));
		param.add(new Pair<String, String>("appIdText", mAppIdText));
		param.add(new Pair<String, String>("versionName", mVersionName));
		param.add(new Pair<String, String>("deviceId", mDeviceId));
		param.add(new Pair<String, String>("osVersion", mOsVersion));
		param.add(new Pair<String, String>("deviceName", mDeviceName));
		param.add(new Pair<String, String>("modelName", mModelName));

		return param;
	}
}
