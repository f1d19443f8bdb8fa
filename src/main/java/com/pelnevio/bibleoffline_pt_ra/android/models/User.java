/*
 * Holds six public string fields for one user record. The full constructor sets them all at once,
 * or the empty constructor leaves them null for later assignment.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models;

public class User {

    public String username;
    public String email;
    public String language;
    public String tokenid;
    public String country;
    public String version;

    public User() {
    }

    public User(String username, String email, String language, String tokenid, String country, String version) {
        this.username = username;
        this.email = email;
        this.language = language;
        this.tokenid = tokenid;
        this.country = country;
        this.version = version;
    }
}
