/*
 * Starts the weather server with five areas and a rating-dialog count of 3. It also builds the
 * JSON of an area's forecast: today, tomorrow and six more days under week, all with the same
 * weather code, high and low.
 */
package testsupport;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import hosts.TenkiServer;

/** The weather service's stand-in with a few areas, and weather objects as the service keeps them. */
public final class Tenki {

	/** The key the app's api.properties gives. */
	public static final String API_KEY = "local-api-key";

	private Tenki() {
	}

	public static TenkiServer startWithAreas() throws java.io.IOException {
		final TenkiServer server = TenkiServer.start(API_KEY);
		server.addArea("130010", "東京", "13", "東京都", 35.6895, 139.6917, true);
		server.addArea("130020", "八王子", "13", "東京都", 35.6664, 139.3160, true);
		server.addArea("270000", "大阪", "27", "大阪府", 34.6937, 135.5023, true);
		server.addArea("271000", "堺", "27", "大阪府", 34.5733, 135.4831, true);
		server.addArea("016010", "札幌", "01", "北海道", 43.0618, 141.3545, true);
		server.setShowRatingDialogCnt(3);
		return server;
	}

	/** The weather object of an area: today's and the coming days' forecast with this code and high/low. */
	public static String weather(String metsCode, int weatherCode, int high, int low) {
		final SimpleDateFormat ymd = new SimpleDateFormat("yyyyMMdd", Locale.US);
		// Dates come from the default zone, which Device.newProcessInJapan sets to JST before Host
		// calls this, so today is the Tokyo day.
		final Calendar day = Calendar.getInstance();
		final String today = item(ymd.format(day.getTime()), weatherCode, high, low);
		day.add(Calendar.DAY_OF_MONTH, 1);
		final String tomorrow = item(ymd.format(day.getTime()), weatherCode, high, low);
		final StringBuilder week = new StringBuilder();
		// day already stands on tomorrow and each pass adds a day first, so week holds days +2 to
		// +7, matching its fixed count of 6.
		for (int i = 0; i < 6; i++) {
			day.add(Calendar.DAY_OF_MONTH, 1);
			week.append(i > 0 ? "," : "").append(item(ymd.format(day.getTime()), weatherCode, high, low));
		}
		// The area name is empty, and every number is written as a JSON string.
		return "{\"data\":{\"result\":0,\"weather\":{\"area\":{\"code\":\"" + metsCode + "\",\"name\":\"\"},"
				+ "\"item\":{\"day\":" + today + ",\"tomorrow\":" + tomorrow + "}},\"week\":{\"count\":\"6\",\"item\":[" + week + "]}}}";
	}

	private static String item(String date, int weatherCode, int high, int low) {
		return "{\"date\":\"" + date + "\",\"weather_code\":\"" + weatherCode + "\",\"high\":\"" + high + "\",\"low\":\"" + low + "\"}";
	}
}
