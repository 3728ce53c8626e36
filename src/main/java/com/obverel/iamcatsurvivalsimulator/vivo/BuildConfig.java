package com.obverel.iamcatsurvivalsimulator.vivo;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obverel.iamcatsurvivalsimulator.vivo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26051311;
  public static final String VERSION_NAME = "0.0.2605131143";
}
