package company.greenergrass.dicemancer.china;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "company.greenergrass.dicemancer.china";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 60205006;
  public static final String VERSION_NAME = "6.2.5";
}
