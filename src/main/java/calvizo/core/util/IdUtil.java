/*
 * Gives the install a stable random id, kept in its own private preferences file. The first call
 * creates and stores the id, and later calls read it back.
 */
package calvizo.core.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class IdUtil {

    private static final String PREF_NAME = "calvizo_id";
    private static final String KEY_UUID = "uuid";

    private IdUtil() {
        // do nothing.
    }

    /**
     * One id for this install: made on the first call and kept in preferences.
     */
    public static synchronized String getUUID(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String uuid = pref.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned. Clearing
            // the app's data removes it, and a new id is made on the next call.
            pref.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
