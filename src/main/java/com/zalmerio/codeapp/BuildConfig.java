package com.zalmerio.codeapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalmerio.codeapp015";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "codeapp015";
  public static final int VERSION_CODE = 298;
  public static final String VERSION_NAME = "3.1.31";
}
