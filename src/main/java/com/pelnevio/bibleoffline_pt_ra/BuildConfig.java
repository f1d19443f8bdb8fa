package com.pelnevio.bibleoffline_pt_ra;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnevio.bibleoffline_pt_ra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pt_ra";
  public static final int VERSION_CODE = 535;
  public static final String VERSION_NAME = "5.3.5";
  public static final String SKU = "com.pelnevio.bibleoffline_pt_ra.item.noads";
  public static final String APP64 = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
  public static final String DBNAME = "bible_pt_ra.jpg";
  public static final String DBNAMEEN = "kjv_apocrypha.jpg";
  public static final String DBNAMEENJPG = "kjv_apocrypha";
}
