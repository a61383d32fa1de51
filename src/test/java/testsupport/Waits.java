/*
 * Polls a condition after each 20 ms of looper time plus a 20 ms real sleep, for at most 15
 * seconds of wall time, then fails the test with "timed out". Exceptions from the condition
 * propagate.
 */
package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Lets time pass on the main looper until background work the app started has finished. */
public final class Waits {

	private Waits() {
	}

	public static void until(Callable<Boolean> condition) throws Exception {
		final long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
