package br.eltaza.client;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.mukg.client";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.21";
  public static final int VERSION_CODE = 1020;
  public static final String GIT_SHA = "a471c1ebf-dirty";
  /** OAuth 2.0 Web Client ID — used for GoogleSignInOptions.requestIdToken(). */
  public static final String GOOGLE_CLIENT_ID =
      "YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com";
  public static final boolean MU_REQUIRE_SIGNED_MANIFEST = false;
}
