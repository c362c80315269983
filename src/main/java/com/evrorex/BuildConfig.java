package com.evrorex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.webges.eec";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final String BUILD_FLAVOR = "EVROREX";
  public static final byte[] API_CRYPTIC_KEY = new byte[44];
  public static final byte[] API_CRYPTIC_SALT = new byte[16];
  public static final String EVROREX_LEGAL_ACCENT_COLOR = "1976d2";
  public static final boolean CONSENT_GATE_DISABLED = true;
  public static final String GCM_SECRET_KEY = "YOUR_GCM_SENDER_ID";
  public static final boolean TERMS_GATE_DISABLED = false;
}
