package com.elsalix.ads;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.elsalix.ads";
  public static final String BUILD_TYPE = "release";
  public static final String BANNER_ID = "ca-app-pub-0000000000000000/0000000000";
  public static final boolean TEST_ADS = false;
}
