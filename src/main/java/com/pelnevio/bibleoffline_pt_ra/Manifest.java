/*
 * Holds the app's custom permission string for cloud-to-device messaging.
 */
package com.pelnevio.bibleoffline_pt_ra;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pelnevio.bibleoffline_pt_ra.permission.C2D_MESSAGE";
    }
}
