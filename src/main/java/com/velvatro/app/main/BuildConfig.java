package com.velvatro.app.main;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.greenmushroom.boomblitz.gp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplayGlobal";
  public static final int VERSION_CODE = 2105;
  public static final String VERSION_NAME = "1.68.11";
  public static final String FLAVOR_region = "global";
  public static final String FLAVOR_store = "googleplay";
}
