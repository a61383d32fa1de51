/*
 * Holds helpers shared by the API parsers: a presence test that treats JSON null as absent, an
 * int-to-boolean read, and a header step that copies the result flag and error object into a
 * response DTO.
 */
package jp.co.solnevan.mtl.pocketcalendar.parser;

import jp.co.solnevan.mtl.pocketcalendar.model.api.response.BaseDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ErrorDto;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseParser {

	protected static final String DATA = "data";
	protected static final String ERROR = "error";
	protected static final String RESULT = "result";
	protected static final String ERROR_CODE = "error_code";
	protected static final String MESSAGE = "message";

	protected BaseParser() {
		super();
	}

	protected static boolean hasValue(JSONObject json, String key)
	{
		// JSON null counts as absent, so a getter called after this check never receives it.
		return json.has(key) && !json.isNull(key);
	}
	
	protected static boolean getBooleanByInt(JSONObject json, String key) throws JSONException
	{
		// Only exactly 1 gives true; 0 or 2 give false, and a missing or non-numeric value throws.
		return json.getInt(key) == 1;
	}

	public static void parseHeadScrion(JSONObject json, BaseDto dto)
	{
		try
		{
			if (hasValue(json, RESULT))
			{
				// A result code of 0 means success, so 0 gives true and any other number false.
				dto.result = json.getInt(RESULT) == 0;
			}
			if (hasValue(json, ERROR))
			{
				JSONObject jsonError = json.getJSONObject(ERROR);
				dto.error = new ErrorDto(jsonError.getString(ERROR_CODE), jsonError.getString(MESSAGE));
			}
		}
		catch (JSONException e)
		{
		}
	}
}
