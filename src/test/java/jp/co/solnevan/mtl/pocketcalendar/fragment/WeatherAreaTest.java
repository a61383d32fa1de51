/*
 * Drives the weather-area settings screen under Robolectric. It checks the ways an area gets
 * chosen (a location fix, the prefecture and city lists, the answer of the system location dialog)
 * and the weather display switch. Each test opens the screen through Flow on the Host rule's app
 * and clicks views. It then polls with Waits until UserInfoManager holds the expected area and
 * weather, because the lookups do not finish inside the click. setUp runs first: it stores weather
 * for area 271000 in the Host's tenki stub, so only a choice that resolves to that code can ever
 * see weather saved.
 */
package jp.co.solnevan.mtl.pocketcalendar.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import testsupport.Host;
import testsupport.Screens;
import testsupport.Tenki;
import testsupport.Waits;

@RunWith(RobolectricTestRunner.class)
public class WeatherAreaTest {

	/**
	 * JUnit wraps every test in this rule; the tests take the app from mHost.app and the stub
	 * store from mHost.tenki.
	 */
	@Rule
	public final Host mHost = new Host();
	/**
	 * Per-test handle on the user settings singleton; every assertion on the saved area, weather
	 * and display flags reads it.
	 */
	private UserInfoManager mUser;

	@Before
	public void setUp() throws Exception {
		// The weather object is keyed by file name "271000.json" in the "weather" bucket, so
		// weatherOf only turns true for an area saved with that code.
		mHost.tenki.putObject("weather", "271000.json", Tenki.weather("271000", 200, 25, 15));
		mUser = UserInfoManager.getInstance(mHost.app);
		mUser.setReadGuide(true);
	}

	private Activity openWeatherArea() {
		// Opens the settings entry for the weather area through Flow and returns the activity that
		// shows the area screen.
		return new Flow(mHost).open(R.id.setting_menu_area_weather);
	}

	/**
	 * Condition for Waits.until: it needs both the saved code to match and weather info to be
	 * stored, so it stays false until the area save and the weather fetch have both finished.
	 */
	private Callable<Boolean> weatherOf(final String metsCode) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return metsCode.equals(mUser.getMetsCode()) && mUser.getWeatherInfo() != null;
			}
		};
	}

	/** Taps a row of an area list (rows take taps on their cover view). */
	private static void tapArea(Activity screen, final String name) throws Exception {
		// The list fills asynchronously, so the wait below holds until an adapter exists and a row
		// with the name is present; tapping earlier would find position -1.
		final ListView list = (ListView) screen.findViewById(R.id.setting_area_listview);
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && position(list, name) >= 0;
			}
		});
		// getView with a null convertView builds a fresh row for that position, and the click goes
		// to its cover view because that view, not the row, takes the taps.
		final int position = position(list, name);
		list.getAdapter().getView(position, null, list).findViewById(R.id.area_list_cell_cover_view).performClick();
	}

	/**
	 * Linear scan that builds each row and compares its area name text; it returns the first
	 * matching index, or -1 when none matches.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.area_name_textview)).getText().toString())) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Each fix carries the current time and its accuracy in metres, and is pushed through the
	 * shadow LocationManager to whoever listens on that provider.
	 */
	private void fix(String provider, double lat, double lon, float accuracy) {
		final Location fix = new Location(provider);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mHost.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/**
	 * The area-choice dialog is recognised only by its title matching the current-position label.
	 */
	private void waitForAreaChoice(final Activity screen) throws Exception {
		Waits.until(new Callable<Boolean>() {
			public Boolean call() {
				return screen.getString(R.string.label_dialog_title_current_pos).equals(Screens.dialogTitle());
			}
		});
	}

	@Test
	public void currentPositionOffersTheAreasNearTheBestFixAndSavesTheChosenOne() throws Exception {
		final Activity screen = openWeatherArea();
		screen.findViewById(R.id.setteing_area_weather_menu_current_pos).performClick();
		// Two fixes far apart: GPS accurate to 10 m near Osaka and network accurate to 2000 m far
		// north. The areas offered below are the ones near the GPS fix, the more accurate one.
		fix(LocationManager.GPS_PROVIDER, 34.69, 135.50, 10);
		fix(LocationManager.NETWORK_PROVIDER, 43.06, 141.35, 2000);
		waitForAreaChoice(screen);

		// The choice dialog reuses the event-operations list view for its rows.
		final ListView found = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.event_operations_listview);
		assertEquals("大阪府大阪", found.getAdapter().getItem(0));
		assertEquals("大阪府堺", found.getAdapter().getItem(1));
		// Position 1 picks the second entry, "大阪府堺". It is saved as state and city separately and
		// resolves to code 271000.
		found.performItemClick(null, 1, 1);
		Waits.until(weatherOf("271000"));
		assertEquals("大阪府", mUser.getState());
		assertEquals("堺", mUser.getCity());
		assertEquals("大阪府堺", Screens.text(screen, R.id.setting_area_weather_pos_text));
	}

	@Test
	public void currentPositionNeedsNetworkAndPermission() {
		final Activity screen = openWeatherArea();
		final ConnectivityManager network = (ConnectivityManager) mHost.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network info is kept so the permission half of the test can run online
		// again.
		final NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		screen.findViewById(R.id.setteing_area_weather_menu_current_pos).performClick();
		// The main looper must run before the error dialog exists to be read.
		ShadowLooper.idleMainLooper();
		assertEquals(screen.getString(R.string.label_dialog_network_error_title), Screens.dialogTitle());
		// Closes the network error dialog before the second click.
		Screens.tapDialog(R.id.message_dialog_posibtn_view);

		shadowOf(network).setActiveNetworkInfo(online);
		// With both location permissions denied, the same click has to ask for them instead of
		// starting a search.
		shadowOf(mHost.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		screen.findViewById(R.id.setteing_area_weather_menu_current_pos).performClick();
		assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
	}

	@Test
	public void locationSettingsTurnedOnFromTheSystemDialogResumeTheSearch() throws Exception {
		final Activity screen = openWeatherArea();
		// The answer of the system's location-settings dialog (request 10001), which Play services opens.
		shadowOf(screen).callOnActivityResult(10001, Activity.RESULT_OK, null);
		// Both fixes sit on the same spot. No menu click follows the activity result, so the
		// search must have resumed from that result alone.
		fix(LocationManager.GPS_PROVIDER, 34.69, 135.50, 10);
		fix(LocationManager.NETWORK_PROVIDER, 34.69, 135.50, 10);
		waitForAreaChoice(screen);
	}

	@Test
	public void pickFromListSavesTheCityAndReturnsToTheAreaScreen() throws Exception {
		final Activity screen = openWeatherArea();
		screen.findViewById(R.id.setteing_area_weather_menu_select_pos).performClick();
		ShadowLooper.idleMainLooper();
		final ListView prefectures = (ListView) screen.findViewById(R.id.setting_area_listview);
		// The first list holds the 47 prefecture rows.
		assertEquals(47, prefectures.getAdapter().getCount());
		tapArea(screen, "大阪府");
		// Lets the city list replace the prefecture list before the second tap looks for its row.
		ShadowLooper.idleMainLooper();
		tapArea(screen, "堺");
		Waits.until(weatherOf("271000"));
		assertEquals("大阪府", mUser.getState());
		// After a city is chosen, the container shows the area screen again.
		assertTrue(((FragmentActivity) screen).getSupportFragmentManager().findFragmentById(R.id.fragment_layout_container) instanceof SettingWeatherAreaFragment);
		assertEquals("大阪府堺", Screens.text(screen, R.id.setting_area_weather_pos_text));
	}

	@Test
	public void displaySwitchTurnsWeatherAndTheLinkOffAndOn() {
		final Activity screen = openWeatherArea();
		// The link flag is set on first, so turning the display off can be seen to clear it too.
		mUser.setLiaisonOshareTenki(true);
		screen.findViewById(R.id.setting_display_weather_menu).performClick();
		assertFalse(mUser.getDisplayWeather());
		assertFalse(mUser.getLiaisonOshareTenki());
		assertEquals(screen.getString(R.string.off), Screens.text(screen, R.id.setting_display_weather_value));
		screen.findViewById(R.id.setting_display_weather_menu).performClick();
		assertTrue(mUser.getDisplayWeather());
		assertEquals(screen.getString(R.string.on), Screens.text(screen, R.id.setting_display_weather_value));
	}
}
