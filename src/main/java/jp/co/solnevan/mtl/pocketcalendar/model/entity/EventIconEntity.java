/*
 * Identifies an event icon by category and icon id, and resolves its drawable by building a
 * resource name from both plus a size suffix. imageIdentifier is stored but plays no part in the
 * lookup.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;

public class EventIconEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int ICON_SIZE_SMALL = 1;

    public static final int ICON_SIZE_MEDIUM = 2;

    public static final int ICON_SIZE_LARGE = 3;

    public EventIconEntity(int id, String imageIdentifier, int categoryId) {
        this.id = id;
        this.imageIdentifier = imageIdentifier;
        this.categoryId = categoryId;
    }

    public int id;

    public int categoryId;

    public String imageIdentifier;

    public static String sizeString(int size) {

        switch (size) {
            case ICON_SIZE_SMALL:
                return "s";
            case ICON_SIZE_MEDIUM:
                return "m";
            case ICON_SIZE_LARGE:
                return "l";
            default:
                // An unknown size gives an empty suffix, so the resource name ends in "_" and
                // normally matches nothing.
                return "";
        }

    }

    public Drawable drawable(Context ctx, int size) {

        int resId = resourceId(ctx, size);

        // When no resource matches, resId is 0, and ContextCompat.getDrawable then throws instead
        // of returning null, so the resource must exist.
        return ContextCompat.getDrawable(ctx, resId);
    }

    public int resourceId(Context ctx, int size) {

        // For categoryId 3, id 12 and ICON_SIZE_MEDIUM this gives "ic_event_03_0012_m". Wider
        // numbers are printed in full.
        String resName = String.format("ic_event_%02d_%04d_%s", categoryId, id, sizeString(size));

        int resId = ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
        return resId;
    }

}
