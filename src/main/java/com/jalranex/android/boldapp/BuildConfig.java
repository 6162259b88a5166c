package com.jalranex.android.boldapp;

public final class BuildConfig {
    public static final String API_URL_BASE = "http://backend.example/api";
    public static final String APPLICATION_ID = "com.jalranex.android.demoBOLDApp";
    public static final String BUILD_TYPE = "release";
    public static final String CASECLIENTNAME = "";
    public static final String CASETYPE = "";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "demoBOLDApp";
    public static final boolean IS_CONTRACT_LIST_ENABLED = false;
    public static final boolean IS_CONTRACT_SIGN_WITH_CAMERA_ENABLED = true;
    public static final boolean IS_EXCHANGES_ENABLED = true;
    public static final boolean IS_NOTIFICATIONS_ENABLED = false;
    public static final int VERSION_CODE = 1646037969;
    public static final String VERSION_NAME = "v1.9.4.19";
}
