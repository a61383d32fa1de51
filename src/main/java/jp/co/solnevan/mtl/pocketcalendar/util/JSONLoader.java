package jp.co.solnevan.mtl.pocketcalendar.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads a JSON file from the assets.
 */
public class JSONLoader {

    private final Context mContext;
    private final String mAssetFileName;

    public JSONLoader(Context context, String assetFileName) {
        mContext = context;
        mAssetFileName = assetFileName;
    }

    /**
     * An unreadable file gives an empty object, never null.
     */
    public JSONObject load() {
        try {
            InputStream input = mContext.getAssets().open(mAssetFileName);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int len; (len = input.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, len);
                }
                return new JSONObject(bytes.toString("UTF-8"));
            } finally {
                input.close();
            }
        } catch (IOException e) {
            LogUtil.d(JSONLoader.class.getSimpleName(), "load failed: " + mAssetFileName);
        } catch (JSONException e) {
            LogUtil.d(JSONLoader.class.getSimpleName(), "parse failed: " + mAssetFileName);
        }
        return new JSONObject();
    }
}
