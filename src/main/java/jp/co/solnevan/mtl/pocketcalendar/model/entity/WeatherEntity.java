/*
 * Describes one day's weather by an icon id plus high and low temperatures. It resolves the
 * weather icon drawable from a resource name built from the id and a size suffix, and can copy
 * itself for DayEntity.copyObject.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;

public class WeatherEntity implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    public WeatherEntity(int id, int highestTemperature, int lowestTemperature) {
        this.id = id;
        this.highestTemperature = highestTemperature;
        this.lowestTemperature = lowestTemperature;
    }

    public static final int ICON_SIZE_SMALL = 1;

    public static final int ICON_SIZE_MEDIUM = 2;

    public static final int ICON_SIZE_LARGE = 3;

    public int id;

    /**
     * The constructor does not set this field, so it stays null until assigned, and resourceId
     * does not use it.
     */
    public String imageIdentifier;

    public int highestTemperature;

    public int lowestTemperature;

    public static String sizeString(int size) {

        switch (size) {
            case ICON_SIZE_SMALL:
                return "s";
            case ICON_SIZE_MEDIUM:
                return "m";
            case ICON_SIZE_LARGE:
                return "l";
            default:
                // An unknown size gives an empty suffix, so the name ends in "_" and normally
                // resolves to 0.
                return "";
        }

    }

    public Drawable drawable(Context ctx, int size) {

        int resId = resourceId(ctx, size);

        // getIdentifier returns 0 when nothing matches, and this check turns that into a null
        // result instead of an exception.
        if (resId != 0) {
            return ContextCompat.getDrawable(ctx, resId);
        } else {
            return null;
        }
    }

    public int resourceId(Context ctx, int size) {

        // An id of 4 with ICON_SIZE_LARGE gives "ic_weather_04_l". Ids of 100 or more are printed
        // in full.
        String resName = String.format("ic_weather_%02d_%s", this.id, sizeString(size));

        int resId = ctx.getResources().getIdentifier(resName, "drawable", ctx.getPackageName());
        return resId;
    }

    @Override
    public WeatherEntity clone() {

        WeatherEntity clone = null;

        try {
            clone = (WeatherEntity) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }

        clone.id = this.id;
        // imageIdentifier may be null, so it is copied only when present. This clone tolerates a
        // null string, which HolidayEntity.clone does not.
        clone.imageIdentifier = (this.imageIdentifier == null) ? null : (new String(
                this.imageIdentifier));
        clone.highestTemperature = this.highestTemperature;
        clone.lowestTemperature = this.lowestTemperature;
        return clone;
    }

}
