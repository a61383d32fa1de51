/*
 * Defines a fixed palette of ten colours as parallel arrays in which the same index selects the
 * display colour, the app widget variant and the name resource. The two SparseArrays re-key the
 * widget colour and the name by the display colour's ARGB value. The static helpers build
 * ColorEntity objects from an index or find one by exact colour value, and addAlpha makes
 * alpha-less colours opaque.
 */
package jp.co.solnevan.mtl.pocketcalendar.model.entity;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.R;

public class ColorEntity {

    /**
     * These are index positions into colors and namesRes. RED = 1, for example, selects colors[1]
     * and namesRes[1] (color_name_red).
     */
    public static class ColorIndexs {

        public static final int RED = 1;
        public static final int ORANGE = 6;
        public static final int YELLOW = 2;
        public static final int GREEN = 3;
        public static final int BLUE = 7;
        public static final int NAVY = 0;
        public static final int PURPLE = 4;
        public static final int PINK = 8;
        public static final int BROWN = 9;
        public static final int BLACK = 5;

    }

    /**
     * The order here must stay index-aligned with appwidget_colors and namesRes, because
     * ColorIndexs and both maps assume the same position means the same colour.
     */
    public static final int[] colors = new int[] {
            Color.parseColor("#2f73fc"), Color.parseColor("#fc2f6a"), Color.parseColor("#fdca2e"),
            Color.parseColor("#67d844"), Color.parseColor("#cb77df"), Color.parseColor("#666666"),
            Color.parseColor("#fc9426"), Color.parseColor("#2aaff5"), Color.parseColor("#ff97e6"),
            Color.parseColor("#a28461"),
    };

    // アプリウィジェット用の色
    public static final int[] appwidget_colors = new int[] {
            Color.parseColor("#2f73fc"), Color.parseColor("#fc2f6a"), Color.parseColor("#F2AD00"),
            Color.parseColor("#58BA2A"), Color.parseColor("#A15DC9"), Color.parseColor("#666666"),
            Color.parseColor("#F2730A"), Color.parseColor("#2aaff5"), Color.parseColor("#F97DE2"),
            Color.parseColor("#a28461"),
    };

    /**
     * The anonymous subclass fills the map in its initializer block. Keys are the opaque ARGB ints
     * from parseColor, so a lookup must use the exact palette value, and any other colour returns
     * null.
     */
    public static final SparseArray<Integer> MAP_APPWIDGET_COLOR = new SparseArray<Integer>() {
        {
            put(colors[0], appwidget_colors[0]);
            put(colors[1], appwidget_colors[1]);
            put(colors[2], appwidget_colors[2]);
            put(colors[3], appwidget_colors[3]);
            put(colors[4], appwidget_colors[4]);
            put(colors[5], appwidget_colors[5]);
            put(colors[6], appwidget_colors[6]);
            put(colors[7], appwidget_colors[7]);
            put(colors[8], appwidget_colors[8]);
            put(colors[9], appwidget_colors[9]);
        }
    };

    /**
     * The name order matches ColorIndexs: index 0 is navy, 1 is red, and so on through 9, brown.
     */
    public static int[] namesRes = new int[] {
            R.string.color_name_navy, R.string.color_name_red, R.string.color_name_yellow,
            R.string.color_name_green, R.string.color_name_purple, R.string.color_name_black,
            R.string.color_name_orange, R.string.color_name_blue, R.string.color_name_pink,
            R.string.color_name_brown,
    };

    /**
     * This map is keyed the same way as MAP_APPWIDGET_COLOR. A colour missing from the palette
     * returns null, not a resource id.
     */
    public static final SparseArray<Integer> MAP_NAME_RES = new SparseArray<Integer>() {
        {
            put(colors[0], namesRes[0]);
            put(colors[1], namesRes[1]);
            put(colors[2], namesRes[2]);
            put(colors[3], namesRes[3]);
            put(colors[4], namesRes[4]);
            put(colors[5], namesRes[5]);
            put(colors[6], namesRes[6]);
            put(colors[7], namesRes[7]);
            put(colors[8], namesRes[8]);
            put(colors[9], namesRes[9]);
        }
    };

    public int color;

    public String name;

    public int id;

    public ColorEntity(int id, int color, String name) {
        super();
        this.color = color;
        this.name = name;
        this.id = id;
    }

    /**
     * Builds a new list on every call. Each entry's id is its palette index, and its name is
     * resolved through the given context, so it follows the current locale.
     */
    public static final List<ColorEntity> createColorItemList(Context context) {
        List<ColorEntity> ret = new ArrayList<ColorEntity>();

        for (int i = 0; i < colors.length; i++) {
            ret.add(new ColorEntity(i, colors[i], context.getString(namesRes[i])));
        }

        return ret;
    }

    /**
     * 一致したカラーのColorEntityを返す. 一致しなければnull
     */
    public static ColorEntity getColorEntityByColor(Context context, int color) {

        // Scans a freshly built list for a match on the exact int, alpha included. For example,
        // 0x2f73fc without alpha does not match the opaque palette value.
        List<ColorEntity> list = createColorItemList(context);

        try {
            for (ColorEntity entity : list) {
                if (entity.color == color) {
                    return entity;// 一致したら即返す
                }
            }
        } finally {
            // This runs both when a match is returned and when nothing matches. Clearing only
            // empties the temporary list, so the returned entity stays valid for the caller.
            list.clear();
        }
        return null;
    }

    public static ColorEntity getColorEntity(Context context, int index) {
        // index must be 0 to 9. Any other value throws ArrayIndexOutOfBoundsException from colors.
        return new ColorEntity(index, colors[index], context.getString(namesRes[index]));
    }

    /**
     * A値が0の色を不透明にする
     * 
     * @param argb
     * @return int
     */
    public static int addAlpha(int argb) {
        // The shift is arithmetic, so alpha values of 0x80 and above come out negative, for
        // example -1 for 0xff. Only the comparison with zero matters, so this still works.
        int alpha = (argb & 0xff000000) >> 24; // A値を取得
        if (alpha == 0x00) {
            // Shift binds tighter than OR, so this is argb | 0xff000000. For example, 0x002f73fc
            // becomes 0xff2f73fc, while 0x802f73fc is returned unchanged.
            return (argb | 0xff << 24);
        } else {
            return argb;
        }
    }

}
