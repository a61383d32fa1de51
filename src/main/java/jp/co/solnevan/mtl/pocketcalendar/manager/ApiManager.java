/*
 * Fetches the recommended-apps list as JSON, parses it with Gson, and on success stores the raw
 * JSON in UserInfoManager.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseRecommendAppDto;

/**
 * The recommended-apps service. The list it gives is kept for the splash screen and the drawer.
 */
public class ApiManager {

	/**
	 * The apps the service recommends now, or null when it can't be reached.
	 */
	public static ApiResponseRecommendAppDto getRecommendApps(Context context, ApiRequestDto dto) {
		final String json = TenkiApiManager.get(ApiSettings.get("recommend_apps_url"), dto);
		// A null body from the HTTP call means the service could not be reached.
		if (json == null) {
			return null;
		}
		try {
			final ApiResponseRecommendAppDto apps = new Gson().fromJson(json, ApiResponseRecommendAppDto.class);
			// A parse that yields no object or no apps list counts as a failure, so a bad response
			// never replaces the stored list.
			if (apps == null || apps.apps == null) {
				return null;
			}
			// result is set only on this path, so a returned object always has it true.
			apps.result = true;
			// The raw JSON is stored, not the parsed object.
			UserInfoManager.getInstance(context).setRecommendApps(json);
			return apps;
		} catch (JsonParseException e) {
			return null;
		}
	}
}
