package com.dalrilia.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.dalrilia.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 4238110;
    public static final String VERSION_NAME = "11.1";
    public static final String APP_ENV = "production";
}
