package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import hosts.SdsServer;
import hosts.TenkiServer;

/**
 * The phone the app runs on, as a host runs it (a test's rule): in Tokyo, online, with calendar and location
 * permissions granted, one calendar account, the network location provider on, and the app's
 * servers (stand-ins) up. It starts the screens the app asks for.
 */
public final class Host extends ExternalResource {

	public Application app;
	private final java.util.Map<Activity, ActivityController<? extends Activity>> mScreens = new java.util.HashMap<Activity, ActivityController<? extends Activity>>();
	public SdsServer sds;
	public TenkiServer tenki;

	@Override
	protected void before() throws IOException {
		Device.newProcessInJapan();
		app = RuntimeEnvironment.getApplication();
		Device.withCalendar(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		sds = SdsServer.start();
		tenki = Tenki.startWithAreas();
		tenki.putObject("weather", "130010.json", Tenki.weather("130010", 100, 20, 10));
	}

	@Override
	protected void after() {
		sds.stop();
		tenki.stop();
	}

	/** Taps the launcher icon and follows the app to the screen it settles on. */
	public Activity launch() {
		final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return follow(start(launcher));
	}

	/** Starts the activity an intent names. */
	@SuppressWarnings("unchecked")
	public Activity start(Intent intent) {
		try {
			final Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
			mScreens.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The user leaves the screen (another app or screen on top), then comes back to it. */
	public void comeBackTo(Activity screen) {
		mScreens.get(screen).pause().stop().restart().start().resume();
	}

	/**
	 * The system ends the app's process while the screen is in the background; the user comes
	 * back and the screen is made again, in a new process, from the state it saved.
	 */
	public Activity restoreInNewProcess(Activity screen) {
		final Bundle saved = new Bundle();
		mScreens.remove(screen).pause().stop().saveInstanceState(saved).destroy();
		Device.newProcessInJapan();
		final ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(saved);
		mScreens.put(controller.get(), controller);
		return controller.get();
	}

	/**
	 * Lets time pass, with the location fixes a phone in Tokyo gets, and starts each screen the
	 * app asks for, until it asks for none for three seconds; gives the last screen started.
	 */
	public Activity follow(Activity current) {
		final long end = System.currentTimeMillis() + 30000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			final Location fix = new Location(LocationManager.NETWORK_PROVIDER);
			fix.setLatitude(35.681);
			fix.setLongitude(139.767);
			fix.setAccuracy(30);
			fix.setTime(System.currentTimeMillis());
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
			final Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())) {
				current = start(next);
				quietSince = System.currentTimeMillis();
			}
		}
		return current;
	}
}
