/*
 * Plain data holder for one place: name, identifier, a list of integer type codes, address,
 * locale, phone, web address, coordinates and rating. Every field is public, with no getters and
 * no checks.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models;

import java.util.List;

public class Igreja {
    public String place_name;
    public String place_id;
    public List<Integer> place_types;
    public String place_adress;
    public String place_locale;
    public String place_phone;
    public String place_web;
    public double place_lat;
    public double place_lon;
    public float place_rating;

    public Igreja() {
    }

    /**
     * The rating comes before latitude and longitude here, unlike the field order, so positional
     * callers must follow this order. The list is stored as the same reference that was passed,
     * not a copy.
     */
    public Igreja(String place_name, String place_id, List<Integer> place_types, String place_adress, String place_locale, String place_phone, String place_web, float place_rating, double place_lat, double place_lon) {
        this.place_name = place_name;
        this.place_id = place_id;
        this.place_types = place_types;
        this.place_adress = place_adress;
        this.place_locale = place_locale;
        this.place_phone = place_phone;
        this.place_web = place_web;
        this.place_lat = place_lat;
        this.place_lon = place_lon;
        this.place_rating = place_rating;
    }
}
