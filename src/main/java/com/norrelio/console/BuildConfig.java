package com.norrelio.console;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrelio.console.general";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "general";
  public static final int VERSION_CODE = 536887298;
  public static final String VERSION_NAME = "2.1.2-118+general";
}
