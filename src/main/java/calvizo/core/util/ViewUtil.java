/*
 * Each getter first asks whether the attribute is a resource reference. If it is, the value is
 * read from Resources; if not, the literal text is parsed, and an absent attribute yields the
 * default, or null for strings.
 */
package calvizo.core.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * Reads plain XML attributes that a view's styleable does not declare: a resource reference is
 * resolved, any other value is parsed from its text.
 */
public final class ViewUtil {

    private ViewUtil() {
        // do nothing.
    }

    public static boolean getAttributeBoolean(Resources res, AttributeSet attrs, String namespace, String name, boolean defValue) {
        // getAttributeResourceValue returns the given 0 when the attribute is missing or is not a
        // reference, and 0 is never a valid resource id.
        final int resId = attrs.getAttributeResourceValue(namespace, name, 0);
        if (resId != 0) {
            return res.getBoolean(resId);
        }
        final String value = attrs.getAttributeValue(namespace, name);
        // parseBoolean returns true only for "true", ignoring case, so any other text gives false
        // rather than the default.
        return value == null ? defValue : Boolean.parseBoolean(value);
    }

    public static String getAttributeString(Resources res, AttributeSet attrs, String namespace, String name) {
        final int resId = attrs.getAttributeResourceValue(namespace, name, 0);
        if (resId != 0) {
            return res.getString(resId);
        }
        return attrs.getAttributeValue(namespace, name);
    }

    public static int getAttributeInteger(Resources res, AttributeSet attrs, String namespace, String name, int defValue) {
        final int resId = attrs.getAttributeResourceValue(namespace, name, 0);
        if (resId != 0) {
            return res.getInteger(resId);
        }
        final String value = attrs.getAttributeValue(namespace, name);
        // Non-numeric text throws NumberFormatException; the default covers only an absent
        // attribute.
        return value == null ? defValue : Integer.parseInt(value);
    }

    /**
     * The theme-less Resources.getColor overload is deprecated on newer API levels, hence the
     * suppression.
     */
    @SuppressWarnings("deprecation")
    public static int getAttributeColor(Resources res, AttributeSet attrs, String namespace, String name, int defValue) {
        final int resId = attrs.getAttributeResourceValue(namespace, name, 0);
        if (resId != 0) {
            return res.getColor(resId);
        }
        final String value = attrs.getAttributeValue(namespace, name);
        // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of color names, and throws
        // IllegalArgumentException for anything else.
        return value == null ? defValue : Color.parseColor(value);
    }
}
