package com.garlero.riseliving;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.garlero.northstate";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "oneNorthState";

  public static final int VERSION_CODE = 600840;

  public static final String VERSION_NAME = "21.12.100";

  public static final String MobileKeysVersionLib = "7.5.0";
}
