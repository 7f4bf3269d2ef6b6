package com.pelvomex.officebox;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelvomex.officebox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "3.1.2";
  public static final String FILE_PROVIDER = "com.pelvomex.officebox.fileprovider";
}
