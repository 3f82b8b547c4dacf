package org.welvavio.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mapapp.android.test";
  public static final String BUILD_TYPE = "debug";
  public static final String GIT_HASH = "ea8f6bf60-debug";
  public static final int VERSION_CODE = 80000;
  public static final String VERSION_NAME = "0.8.0";
}
