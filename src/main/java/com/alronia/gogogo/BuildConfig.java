package com.alronia.gogogo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fyguiji.prp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 12121;
  public static final String VERSION_NAME = "1.21.21";
  public static final String DOWNLOAD_URL = "https://download.example/";
  public static final String MAPS_API_KEY = "YOUR_API_KEY_HERE";
  public static final String MAPS_SAFE_CODE = "YOUR_SAFE_CODE_HERE";
}
