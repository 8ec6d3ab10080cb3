package com.valtania.calendar;

/**
 * App build metadata.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valtania.calendar";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;

    /** Default server URL. */
    public static final String DEFAULT_SERVER_URL = "https://calendar.example";
}
