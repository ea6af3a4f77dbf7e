package com.pritadex.msg100.android.kna2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pritadex.msg100.android.kna2";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.5.1.r313";
    public static final int VERSION_CODE = 313;
}
