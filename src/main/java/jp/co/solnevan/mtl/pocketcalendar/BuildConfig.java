package jp.co.solnevan.mtl.pocketcalendar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.solnevan.mtl.pocketcalendar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 14010600;
  public static final String VERSION_NAME = "1.6.0";
}
