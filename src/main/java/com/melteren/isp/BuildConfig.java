package com.melteren.isp;

/**
 * Compile-time build constants (the launcher activity uses VERSION_CODE for
 * the apk= query).
 */
public final class BuildConfig {
  public static final boolean DEBUG      = false;
  public static final String  BUILD_TYPE = "release";
  public static final String  APPLICATION_ID = "com.melteren.isp";
  public static final int     VERSION_CODE   = 9;
  public static final String  VERSION_NAME   = "9.0.0";
}
