package com.pelnevio.bibleoffline_pt_ra.android.models;

/**
 * There is no constructor, so key starts null and lat and lon start at 0.0.
 */
public class Geoqueryout {
    public String key;
    public double lat;
    public double lon;
}
