package com.wellalor.football;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.wellalor.football";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.52";
    public static final int VERSION_CODE = 52;
    public static final String VER_NUM = "15";
}
