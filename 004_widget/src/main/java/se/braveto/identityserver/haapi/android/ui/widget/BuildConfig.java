package se.braveto.identityserver.haapi.android.ui.widget;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String BUILD_TYPE = "release";

  public static final String LIBRARY_PACKAGE_NAME = "se.braveto.identityserver.haapi.android.ui.widget";

  public static final String LIBRARY_PACKAGE_VERSION = "5.5.0";

  public static final boolean DEBUG = false;
}
