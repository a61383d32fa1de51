/*
 * Drains, in request order, the service starts that the shadow application recorded, and runs each
 * through create and onStartCommand with flags 0 and start id 1. Services started along the way
 * are run by the same loop.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Runs the services the app asked the system to start, as the system would. */
public final class Services {

	private Services() {
	}

	@SuppressWarnings("unchecked")
	public static void runStarted(Application app) throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			final Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}
}
