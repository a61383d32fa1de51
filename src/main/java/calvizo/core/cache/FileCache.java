/*
 * Groups a bitmap with the compression format and quality chosen for it, so one object carries
 * everything needed to write that image later.
 */
package calvizo.core.cache;

import android.graphics.Bitmap;

public class FileCache {

    /**
     * A bitmap with the format and quality to write it in.
     */
    public static class BitmapCacheEntry {
        public Bitmap mBitmap;
        public Bitmap.CompressFormat mCompressFormat;
        /**
         * Passed to Bitmap.compress as its quality setting, from 0 to 100; lossless formats such
         * as PNG ignore it.
         */
        public int mQuality;
    }
}
