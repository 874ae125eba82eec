package com.lorderel.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.audiobooklender.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "audiobooklender";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.1.4";
  public static final String FLAVOR_AUDIOBOOK_LENDER = "audiobooklender";
  public static final String SERVER_URL = "catalog.example";
  public static final String FLAVOR_AUDIOBOOKS_NOW = "lorderel";
}
