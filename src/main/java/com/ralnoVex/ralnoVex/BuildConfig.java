package com.ralnoVex.ralnoVex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralnoVex.ralnoVex";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 108;
  public static final String VERSION_NAME = "1.0.8";
  public static final String UTSVersion = "46354632373938";
  public static final String OAK = "YOUR_OAK_APP_KEY";
}
