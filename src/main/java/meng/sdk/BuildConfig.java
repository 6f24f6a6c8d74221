package meng.sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "meng.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String APP_ID_PREFIX = "com.qualeza:";
}
