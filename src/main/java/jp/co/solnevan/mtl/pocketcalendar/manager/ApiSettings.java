/*
 * Loads api.properties from this class's package on first use and answers key lookups from that
 * one cached Properties.
 */
package jp.co.solnevan.mtl.pocketcalendar.manager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The addresses and keys of the app's services, from api.properties beside this class.
 */
final class ApiSettings {

	private static Properties sSettings;

	private ApiSettings() {
	}

	/**
	 * Synchronized, so concurrent first calls load the file once. An unknown name returns null.
	 */
	static synchronized String get(String name) {
		if (sSettings == null) {
			final Properties settings = new Properties();
			try {
				final InputStream in = ApiSettings.class.getResourceAsStream("api.properties");
				try {
					settings.load(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				// A read failure becomes unchecked, so callers need no checked exception for a
				// file bundled with the app.
				throw new IllegalStateException(e);
			}
			sSettings = settings;
		}
		return sSettings.getProperty(name);
	}
}
