package com.pelnevio.bibleoffline_pt_ra.android.models;

public class UserGEP {

    public String displayName;
    public String email;
    public String photoURL;
    public String key;
    /**
     * cancelado is a boxed Boolean and may be null, and unboxing a null throws.
     */
    public Boolean cancelado;

    public UserGEP() {
    }

    public UserGEP(String displayName, String email, String photoURL, String key, Boolean cancelado) {
        this.displayName = displayName;
        this.email = email;
        this.photoURL = photoURL;
        this.key = key;
        this.cancelado = cancelado;
    }
}
