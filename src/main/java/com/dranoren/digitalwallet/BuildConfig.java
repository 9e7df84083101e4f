package com.dranoren.digitalwallet;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dranoren.digitalwallet";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "digitalwallet";
  public static final int VERSION_CODE = 21018;
  public static final String VERSION_NAME = "2.1.18";
}
