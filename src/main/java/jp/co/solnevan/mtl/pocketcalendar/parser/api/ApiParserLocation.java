/*
 * Turns the location API response string into an ApiResponseLocationDto. parserLocation reads the
 * data object, applies the shared header, copies the optional top-level fields, and builds one
 * LocationItemDto per entry of the item array. A missing or null key leaves its field unset. A
 * failure at the top level gives null, while a failure inside one item gives a null list entry.
 */
package jp.co.solnevan.mtl.pocketcalendar.parser.api;

import java.util.ArrayList;

import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseLocationDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.LocationItemDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiParserLocation extends ApiParser {

	public static ApiResponseLocationDto parserLocation(String response) {
		ApiResponseLocationDto dto = null;
		try
		{
			dto = new ApiResponseLocationDto();
			JSONObject json = new JSONObject(response);
			// A response without a data object throws here, so the caller gets null, not a partly
			// filled DTO.
			JSONObject jsonData = json.getJSONObject(DATA);

			parseHeadScrion(jsonData, dto);

			if (hasValue(jsonData, PREF_CODE))
			{
				dto.prefCode = jsonData.getString(PREF_CODE);
			}
			if (hasValue(jsonData, KEYWORD))
			{
				dto.keyword = jsonData.getString(KEYWORD);
			}
			if (hasValue(jsonData, LAT))
			{
				dto.lat = jsonData.getString(LAT);
			}
			if (hasValue(jsonData, LON))
			{
				dto.lon = jsonData.getString(LON);
			}
			if (hasValue(jsonData, COUNT))
			{
				dto.count = jsonData.getString(COUNT);
			}
			if (hasValue(jsonData, ITEM))
			{
				dto.itemList = new ArrayList<LocationItemDto>();
				JSONArray itemArray = jsonData.getJSONArray(ITEM);
				int cnt  = itemArray.length();
				for(int i=0;i<cnt;i++)
				{
					// A non-object element makes getJSONObject throw and the whole result null;
					// with three elements where the second fails inside parseLocationItem, the
					// list is [item, null, item].
					dto.itemList.add(parseLocationItem(itemArray.getJSONObject(i)));
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			dto = null;
		}
		return dto;
	}

	private static LocationItemDto parseLocationItem(JSONObject json)
	{
		LocationItemDto dto = null;
		try
		{
			dto = new LocationItemDto();
			if(hasValue(json, IS_JAPAN))
			{
				// Read with getBoolean, unlike the int-based flags; a value that is not a boolean
				// makes this whole item null.
				dto.is_japan = json.getBoolean(IS_JAPAN);
			}
			if(hasValue(json, METS_CODE))
			{
				dto.metsCode = json.getString(METS_CODE);
			}
			if(hasValue(json, NAME))
			{
				dto.name = json.getString(NAME);
			}
			if(hasValue(json, PREF_CODE))
			{
				dto.prefCode = json.getString(PREF_CODE);
			}
			if(hasValue(json, PREF_NAME))
			{
				dto.prefName = json.getString(PREF_NAME);
			}
			if(hasValue(json, LAT))
			{
				dto.lat = json.getString(LAT);
			}
			if(hasValue(json, LON))
			{
				dto.lon = json.getString(LON);
			}
		}
		catch (JSONException e)
		{
			dto = null;
		}
		return dto;
	}
}
