package net.evnelix.mobile.preview;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.evnelix.mobile.preview";
  public static final String BUILD_TYPE = "release";
  public static final String RESOURCE_MANIFEST_URL = "https://resources.example/game-resources/resource-manifest.tsv";
  public static final int VERSION_CODE = 90;
  public static final String VERSION_NAME = "0.63.0-resource-download";
}
