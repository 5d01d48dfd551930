package com.obvatro.player;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.obvatro.player";
  public static final String BUILD_TYPE = "debug";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String SUPABASE_PUBLISHABLE_KEY = "${obvatro.supabaseKey}";
  public static final String SUPABASE_URL = "${obvatro.supabaseUrl}";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.2.4";
  public static final String YOUTUBE_BASE_URL = "${obvatro.youtubeBaseUrl}";
}
