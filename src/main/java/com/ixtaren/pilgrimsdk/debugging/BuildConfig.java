package com.ixtaren.pilgrimsdk.debugging;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    @Deprecated
    public static final String APPLICATION_ID = "com.ixtaren.pilgrimsdk.debugging";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
    public static final String LIBRARY_PACKAGE_NAME = "com.ixtaren.pilgrimsdk.debugging";
    public static final boolean ENABLE_DEBUGGING = true;
    public static final String SDK_VERSION = "2.4.0";
    public static final String API_VERSION = "20191130";
}
