package jp.co.solnevan.mtl.pocketcalendar.util;

/**
 * A width and a height in pixels.
 */
public final class Size {

    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
