/*
 * Robolectric tests of the app's network clients against a local Tenki server filled with area
 * data: area lookup by position and by prefecture, weather fetching and keeping, and the
 * recommended-app list. Each test starts from a fresh process state in Japan's time zone, and
 * tearDown stops the server. Task callbacks put their results into mAnswers, which awaitAnswer
 * drains one at a time, so a test can issue one request after another in sequence. The parcel test
 * checks that both area request types carry the parent's key through writeToParcel and CREATOR.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import hosts.TenkiServer;
import jp.co.solnevan.mtl.pocketcalendar.model.api.WeatherData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByGpsDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.request.ApiRequestLocationByPrefDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseLocationDto;
import jp.co.solnevan.mtl.pocketcalendar.model.api.response.ApiResponseRecommendAppDto;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.DayEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.WeatherEntity;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestLocationByGpsTask;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestLocationByPrefTask;
import jp.co.solnevan.mtl.pocketcalendar.task.ApiRequestRecommendAppTask;
import testsupport.Device;
import testsupport.Tenki;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class ApiClientsTest {

	private Application mApp;
	private TenkiServer mServer;
	private final List<Object> mAnswers = new ArrayList<Object>();

	@Before
	public void setUp() throws Exception {
		// Resets static singletons and the default time zone before the application is fetched, so
		// nothing is carried over from an earlier test.
		Device.newProcessInJapan();
		mApp = RuntimeEnvironment.getApplication();
		// Stopped in tearDown; the weather test stops it itself and so has to start it again.
		mServer = Tenki.startWithAreas();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Waits for at least one answer, then removes the oldest, so the next call waits for a new one
	 * instead of returning the same result again.
	 */
	private Object awaitAnswer() throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return !mAnswers.isEmpty();
			}
		});
		return mAnswers.remove(0);
	}

	private ApiResponseLocationDto areaAt(double lat, double lon) throws Exception {
		final ApiRequestLocationByGpsDto request = new ApiRequestLocationByGpsDto();
		request.lat = String.valueOf(lat);
		request.lon = String.valueOf(lon);
		request.count = "10";
		new ApiRequestLocationByGpsTask(new ApiRequestLocationByGpsTask.TaskCallback() {
			@Override
			public void onFinishTask(ApiResponseLocationDto response) {
				mAnswers.add(response);
			}
		}).execute(request);
		return (ApiResponseLocationDto) awaitAnswer();
	}

	@Test
	public void areaByPositionIsTheNearestFirst() throws Exception {
		// A position in central Tokyo: the nearest area, 130010 in 東京都, comes first, and five
		// areas are returned in all.
		ApiResponseLocationDto found = areaAt(35.68, 139.76);
		assertTrue(found.result);
		assertEquals("130010", found.itemList.get(0).metsCode);
		assertEquals("東京都", found.itemList.get(0).prefName);
		assertEquals(5, found.itemList.size());

		// A position in Osaka: the nearest area is 大阪, and the second has code 271000.
		found = areaAt(34.70, 135.50);
		assertEquals("大阪", found.itemList.get(0).name);
		assertEquals("271000", found.itemList.get(1).metsCode);
	}

	@Test
	public void areaByPrefectureListsItsCities() throws Exception {
		final ApiRequestLocationByPrefDto request = new ApiRequestLocationByPrefDto();
		// Prefecture code 27 lists two cities, 大阪 then 堺, in that order.
		request.pref = "27";
		new ApiRequestLocationByPrefTask(new ApiRequestLocationByPrefTask.TaskCallback() {
			@Override
			public void onFinishTask(ApiResponseLocationDto response) {
				mAnswers.add(response);
			}
		}).execute(request);
		final ApiResponseLocationDto found = (ApiResponseLocationDto) awaitAnswer();
		assertTrue(found.result);
		assertEquals(2, found.itemList.size());
		assertEquals("大阪", found.itemList.get(0).name);
		assertEquals("堺", found.itemList.get(1).name);
	}

	private static <T extends Parcelable> T throughAParcel(T request, Parcelable.Creator<T> creator) {
		final Parcel parcel = Parcel.obtain();
		request.writeToParcel(parcel, 0);
		// Rewinds to the start after writing; without this, createFromParcel would read from the
		// end of the data.
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	@Test
	public void areaRequestsKeepTheirKeyThroughAParcel() {
		final ApiRequestLocationByGpsDto byPosition = new ApiRequestLocationByGpsDto();
		byPosition.key = "key1";
		byPosition.lat = "35.68";
		final ApiRequestLocationByGpsDto position = throughAParcel(byPosition, ApiRequestLocationByGpsDto.CREATOR);
		assertEquals("key1", position.key);
		assertEquals("35.68", position.lat);

		final ApiRequestLocationByPrefDto byPrefecture = new ApiRequestLocationByPrefDto();
		byPrefecture.key = "key2";
		byPrefecture.pref = "27";
		final ApiRequestLocationByPrefDto prefecture = throughAParcel(byPrefecture, ApiRequestLocationByPrefDto.CREATOR);
		assertEquals("key2", prefecture.key);
		assertEquals("27", prefecture.pref);
	}

	/**
	 * Builds a DayEntity for the current moment and reads the weather kept for it, through a newly
	 * set up WeatherData.
	 */
	private WeatherEntity todaysWeather() {
		final DayEntity today = new DayEntity();
		today.setValues(Calendar.getInstance());
		final WeatherData weather = new WeatherData(mApp);
		weather.setup();
		return weather.getWeatherEntity(mApp, today);
	}

	@Test
	public void weatherIsFetchedKeptAndKeptWhenTheServiceFails() throws Exception {
		// The method name is used as it stands; it sets the user's area to 東京 with code 130010.
		UserInfoManager.getInstance(mApp).seAreaInfo("東京都", "東京", "130010");
		// The assertions below expect this object to yield the rain icon, a high of 18 and a low
		// of 9.
		mServer.putObject("weather", "130010.json", Tenki.weather("130010", 300, 18, 9));

		// A non-null result means the fetch succeeded and was kept; the kept entity is then read
		// back through todaysWeather.
		assertNotNull(TenkiApiManager.requestWeather(mApp, "130010"));
		WeatherEntity today = todaysWeather();
		assertEquals(WeatherData.IconID.RAIN, today.id);
		assertEquals(18, today.highestTemperature);
		assertEquals(9, today.lowestTemperature);

		// No object for the area (404), then no service at all: nothing new, the kept weather stays.
		assertNull(TenkiApiManager.requestWeather(mApp, "999999"));
		mServer.stop();
		assertNull(TenkiApiManager.requestWeather(mApp, "130010"));
		assertEquals(18, todaysWeather().highestTemperature);
		// Restarted so that tearDown has a running server to stop.
		mServer = Tenki.startWithAreas();
	}

	@Test
	public void recommendedAppsAreKeptForLater() throws Exception {
		// One app entry, whose package and name are checked against the copy kept afterwards.
		mServer.addApp("{\"package_name\":\"com.example.memo\",\"app_name\":\"Memo\",\"description\":\"Notes\",\"icon_image\":\"http://127.0.0.1:18766/icon.png\"}");
		new ApiRequestRecommendAppTask(mApp, new ApiRequestRecommendAppTask.TaskCallback() {
			@Override
			public void onFinishTask(ApiResponseRecommendAppDto response) {
				mAnswers.add(response);
			}
		}).execute(new ApiRequestDto());
		assertTrue(((ApiResponseRecommendAppDto) awaitAnswer()).result);

		// The task keeps the response in UserInfoManager, so the list can be read later without
		// another request.
		final ApiResponseRecommendAppDto kept = UserInfoManager.getInstance(mApp).getRecommendApps();
		assertEquals(1, kept.apps.size());
		assertEquals("com.example.memo", kept.apps.get(0).package_name);
		assertEquals("Memo", kept.apps.get(0).app_name);
	}
}
