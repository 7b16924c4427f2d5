package com.veltavio.guesthousemanager;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.veltavio.guesthousemanager";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1183;
    public static final String VERSION_NAME = "0.18.0";
}
