package com.beltatro.university;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.beltatro.easystaff.unibs";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "unibs";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "5.5";
}
