/*
 * Turns the weather API response string into an ApiResponseWeatherDto by walking down the JSON
 * tree. parserWeather reads the data object and the shared header, then builds up to three
 * optional sections: current weather (an area plus day, night and tomorrow entries), the week list
 * and the hourly1 list. Each helper creates its DTO, fills only the keys that hasValue accepts,
 * and returns null if a JSONException reaches its own catch. Because nested helpers catch their
 * own errors, a bad inner object nulls just that field while its siblings still parse.
 */
package jp.co.solnevan.mtl.pocketcalendar.parser.api;

import java.util.ArrayList;

import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseWeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.AreaDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.HourlyDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.HourlyItemDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.WeatherDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.WeatherItemDayDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.WeatherItemDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.WeekDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.WeekItemDto;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiParserWeather extends ApiParser {

	public static ApiResponseWeatherDto parserWeather(String response)
	{
		ApiResponseWeatherDto dto = null;
		try
		{
			dto = new ApiResponseWeatherDto();
			JSONObject json = new JSONObject(response);
			JSONObject jsonData = json.getJSONObject(DATA);

			parseHeadScrion(jsonData, dto);

			if(hasValue(jsonData,WEATHER))
			{
				// If weather is present but not an object, getJSONObject throws inside this try
				// and the whole response becomes null, not just this field.
				JSONObject wetherJson  = jsonData.getJSONObject(WEATHER);
				dto.weather = parseWeather(wetherJson);
			}

			if(hasValue(jsonData,WEEK))
			{
				// The same applies to week and hourly1: a non-object value fails the whole parse,
				// while errors inside the helper only null that section.
				dto.week = parserWeek(jsonData.getJSONObject(WEEK));
			}

			if(hasValue(jsonData,HOURLY1))
			{
				dto.hourly = parserHourly(jsonData.getJSONObject(HOURLY1));
			}

		}
		catch (JSONException e)
		{
			dto = null;
		}

		return dto;
	}

	private static WeatherDto parseWeather(JSONObject json)
	{
		WeatherDto dto = null;
		try
		{
			dto= new WeatherDto();
			if(hasValue(json,UPDATED))
			{
				dto.updated = json.getString(UPDATED);
			}
			if(hasValue(json,TODAY))
			{
				dto.today = json.getString(TODAY);
			}
			if(hasValue(json,AREA))
			{
				// parseArea catches its own errors, so a bad area leaves areaDto null but updated,
				// today and item still parse; only a non-object area value nulls the whole
				// WeatherDto.
				dto.areaDto = parseArea(json.getJSONObject(AREA));
			}
			if(hasValue(json,ITEM))
			{
				dto.itemDto = parseItem(json.getJSONObject(ITEM));
			}
		}
		catch (JSONException e)
		{
			dto = null;
		}

		return dto;
	}
	private static AreaDto parseArea(JSONObject json)
	{
		AreaDto dto = null;
		try
		{
			dto = new AreaDto();
			if(hasValue(json,CODE))
			{
				dto.code = json.getString(CODE);
			}
			if(hasValue(json,NAME))
			{
				dto.name = json.getString(NAME);
			}
			if(hasValue(json,DISTRICT_CODE))
			{
				dto.districtCode = json.getString(DISTRICT_CODE);
			}
			if(hasValue(json,TEMP_DISTRICT_CODE))
			{
				dto.tempDistrictCode = json.getString(TEMP_DISTRICT_CODE);
			}
		}
		catch (JSONException e)
		{
			dto = null;
		}
		return dto;
	}
	private static WeatherItemDto parseItem(JSONObject json)
	{
		WeatherItemDto dto = null;
		try
		{
			dto = new WeatherItemDto();

			if(hasValue(json,DAY))
			{
				// Day, night and tomorrow share one shape and one parser, so a key missing from
				// one entry leaves that field unset only in that entry.
				dto.day = parseWeatherOfDay(json.getJSONObject(DAY));
			}
			if(hasValue(json,NIGHT))
			{
				dto.night = parseWeatherOfDay(json.getJSONObject(NIGHT));
			}
			if(hasValue(json,TOMORROW))
			{
				dto.tomorrow = parseWeatherOfDay(json.getJSONObject(TOMORROW));
			}

		}
		catch (JSONException e)
		{
			dto = null;
		}
		return dto;
	}
	/**
	 * Fills one day-level entry; every field is taken with getString, and a key missing or null in
	 * the JSON leaves its field at the DTO default.
	 */
	private static WeatherItemDayDto parseWeatherOfDay(JSONObject json)
	{
		WeatherItemDayDto dto = null;
		try
		{
			dto = new WeatherItemDayDto();

			if(hasValue(json,DATE))
			{
				dto.date = json.getString(DATE);
			}
			if(hasValue(json,DAY_OF_WEEK))
			{
				dto.dayOfWeek = json.getString(DAY_OF_WEEK);
			}
			if(hasValue(json,WEATHER_CODE_ROW))
			{
				dto.weatherCodeRaw = json.getString(WEATHER_CODE_ROW);
			}
			if(hasValue(json,WEATHER_CODE))
			{
				dto.weatherCode = json.getString(WEATHER_CODE);
			}
			if(hasValue(json,WEATHER_NAME))
			{
				dto.weatherName = json.getString(WEATHER_NAME);
			}
			if(hasValue(json,HIGH))
			{
				dto.high = json.getString(HIGH);
			}
			if(hasValue(json,LOW))
			{
				dto.low = json.getString(LOW);
			}
			if(hasValue(json,RAINPROB))
			{
				dto.rainprob = json.getString(RAINPROB);
			}
			if(hasValue(json,SYNOP_HIGH))
			{
				dto.synopHigh = json.getString(SYNOP_HIGH);
			}
			if(hasValue(json,SYNOP_LOW))
			{
				dto.synopLow = json.getString(SYNOP_LOW);
			}
			if(hasValue(json,CLOTH))
			{
				dto.cloth = json.getString(CLOTH);
			}
			if(hasValue(json,UMBRELLA0_12))
			{
				dto.umbrella0_12 = json.getString(UMBRELLA0_12);
			}
			if(hasValue(json,UMBRELLA12_18))
			{
				dto.umbrella12_18 = json.getString(UMBRELLA12_18);
			}
			if(hasValue(json,UV))
			{
				dto.uv = json.getString(UV);
			}
			if(hasValue(json,UMBRELLA))
			{
				dto.umbrella = json.getString(UMBRELLA);
			}
		}
		catch (JSONException e)
		{
			dto = null;
		}
		return dto;
	}
	private static WeekDto parserWeek(JSONObject json)
	{
		WeekDto dto = null;
		try
		{
			dto = new WeekDto();
			if(hasValue(json,COUNT))
			{
				dto.count = json.getString(COUNT);
			}
			if(hasValue(json,ITEM))
			{
				// A new list is built on each call and follows the order of the item array; an
				// empty array gives an empty list.
				dto.itemList = new ArrayList<WeekItemDto>();
				JSONArray jsonItem  = json.getJSONArray(ITEM);
				int cnt = jsonItem.length();
				for(int i=0 ; i<cnt ; i++)
				{
					// A non-object element nulls the whole WeekDto, while an element that fails
					// inside parseItemOfWeek adds a null entry, so a returned list has one entry
					// per array element.
					dto.itemList.add(parseItemOfWeek(jsonItem.getJSONObject(i)));
				}
			}
		}
		catch (JSONException e)
		{
			dto = null;
		}
		return dto;
	}
	/**
	 * Week entries add index and read the day-entry keys only up to rainprob, leaving out the
	 * synop, cloth, umbrella and uv fields.
	 */
	private static WeekItemDto parseItemOfWeek(JSONObject json)
	{
		WeekItemDto dto = null;
		try
		{
			dto = new WeekItemDto();

			if(hasValue(json,INDEX))
			{
				dto.index = json.getString(INDEX);
			}
			if(hasValue(json,DATE))
			{
				dto.date = json.getString(DATE);
			}
			if(hasValue(json,DAY_OF_WEEK))
			{
				dto.dayOfWeek = json.getString(DAY_OF_WEEK);
			}
			if(hasValue(json,WEATHER_CODE_ROW))
			{
				dto.weatherCodeRaw = json.getString(WEATHER_CODE_ROW);
			}
			if(hasValue(json,WEATHER_CODE))
			{
				dto.weatherCode = json.getString(WEATHER_CODE);
			}
			if(hasValue(json,WEATHER_NAME))
			{
				dto.weatherName = json.getString(WEATHER_NAME);
			}
			if(hasValue(json,HIGH))
			{
				dto.high = json.getString(HIGH);
			}
			if(hasValue(json,LOW))
			{
				dto.low = json.getString(LOW);
			}
			if(hasValue(json,RAINPROB))
			{
				dto.rainprob = json.getString(RAINPROB);
			}
		}
		catch (JSONException e)
		{
			dto = null;
		}
		return dto;
	}

	private static HourlyDto parserHourly(JSONObject json)
	{
		HourlyDto dto = null;
		try
		{
			dto = new HourlyDto();

			if(hasValue(json,COUNT))
			{
				dto.count = json.getString(COUNT);
			}
			if(hasValue(json,ITEM))
			{
				dto.itemList = new ArrayList<HourlyItemDto>();
				JSONArray jsonItem  = json.getJSONArray(ITEM);
				int cnt = jsonItem.length();
				for(int i=0 ; i<cnt ; i++)
				{
					// Follows the same list rule as the week section: a non-object element fails
					// the whole HourlyDto, and a failing item adds null.
					dto.itemList.add(parseItemOfHourly(jsonItem.getJSONObject(i)));
				}
			}

		}
		catch (JSONException e)
		{
			dto = null;
		}
		return dto;
	}
	/**
	 * Hourly entries share date, dayofweek and the weather code and name keys with day entries,
	 * and add timelevel, hour, temperature, rain, humidity and wind.
	 */
	private static HourlyItemDto parseItemOfHourly(JSONObject json)
	{
		HourlyItemDto dto = null;
		try
		{
			dto = new HourlyItemDto();
			if(hasValue(json,DATE))
			{
				dto.date = json.getString(DATE);
			}
			if(hasValue(json,DAY_OF_WEEK))
			{
				dto.dayOfWeek = json.getString(DAY_OF_WEEK);
			}
			if(hasValue(json,TIMELEVEL))
			{
				dto.timelevel = json.getString(TIMELEVEL);
			}
			if(hasValue(json,HOUR))
			{
				dto.hour = json.getString(HOUR);
			}
			if(hasValue(json,WEATHER_CODE_ROW))
			{
				dto.weatherCodeRaw = json.getString(WEATHER_CODE_ROW);
			}
			if(hasValue(json,WEATHER_CODE))
			{
				dto.weatherCode = json.getString(WEATHER_CODE);
			}
			if(hasValue(json,WEATHER_NAME))
			{
				dto.weatherName = json.getString(WEATHER_NAME);
			}
			if(hasValue(json,TEMPERATURE))
			{
				dto.temperature = json.getString(TEMPERATURE);
			}
			if(hasValue(json,RAIN))
			{
				dto.rain = json.getString(RAIN);
			}
			if(hasValue(json,HUMIDITY))
			{
				dto.humidity = json.getString(HUMIDITY);
			}
			if(hasValue(json,WIND))
			{
				dto.wind = json.getString(WIND);
			}
		}
		catch (JSONException e)
		{
			dto = null;
		}
		return dto;
	}
}
