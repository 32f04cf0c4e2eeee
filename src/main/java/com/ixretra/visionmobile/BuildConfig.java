package com.ixretra.visionmobile;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixretra.visionmobile";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 15;
    public static final String VERSION_NAME = "1.3.2";
}
