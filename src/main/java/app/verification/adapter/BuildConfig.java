package app.verification.adapter;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.obretec.ebs.sdk.adapter";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name, check
   *     AndroidManifest.xml.
   */
  @Deprecated public static final String LEGACY_APPLICATION_ID = "ru.obretec.ebs.sdk.adapter";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "base";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "1.1.0";
}
