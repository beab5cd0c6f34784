package com.norvarix.shmj;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    // 应用id
    public static final String APPLICATION_ID = "com.ftiger.dlmj";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "leledlmj";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.0.1";
}
