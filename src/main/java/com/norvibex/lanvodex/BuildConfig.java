package com.norvibex.lanvodex;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norvibex.lanvodex";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lanvodex";
  public static final int VERSION_CODE = 1302205554;
  public static final String VERSION_NAME = "5.3.12.23230";
  public static final String BUILD_FLAVOR = "prod";
  public static final long BUILD_TIME = 1794420088909L;
  public static final String BRANCH_KEY = "BRANCH_KEY_PLACEHOLDER";
  public static final boolean delayNotificationsFromUpdatesChannel = false;
  public static final boolean enableSwrve = false;
  public static final boolean enableErrorReporting = true;
  public static final boolean enableMetrics = true;
  public static final String recaptchaKey = "RECAPTCHA_KEY_PLACEHOLDER";
  public static final boolean testRevokeSubscription = false;
  public static final boolean testProTurnedOn = false;
  public static final boolean disableSharing = false;
  public static final boolean disablePhoneContactsInCompose = false;
  public static final boolean printStandbyBuckets = false;
  public static final boolean disableRemoveFlashInExtremeNotif = true;
  public static final boolean displayAutomaticGainControl = false;
  public static final boolean displayNoiseSuppression = false;
  public static final String HTTP2_DEV_HOST_OVERRIDE = "";
  public static final String HTTP2_TEST_USER_1 = "";
  public static final String HTTP2_TEST_USER_2 = "";
  public static final String HTTP2_TEST_PASSWORD = "";
  public static final String gitCommitHash = "";
  public static final String gitBranch = "";
  public static final boolean SENTRY_DEBUG_ENABLED = false;
  public static final boolean ENABLE_SENTRY_FILE_IO_TRACING = false;
  public static final boolean USE_FAKE_AGE_VERIFIER = false;
  public static final String FAKE_AGE_VERIFIER_SCENARIO = "VERIFIED";
}
