/*
 * Groups five strings and one value into a public-field record. vcap is a boxed Integer, so unlike
 * a primitive it can be null, while vver is kept as a String.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models;

public class Talmidim {

    public String texto;
    public String vtexto;
    public String video;
    public String vlivro;
    public String vver;
    public Integer vcap;

    public Talmidim() {
    }

    public Talmidim(String texto, String vtexto, String video, String vlivro, String vver, Integer vcap) {
        this.texto = texto;
        this.vtexto = vtexto;
        this.video = video;
        this.vlivro = vlivro;
        this.vver = vver;
        this.vcap = vcap;
    }
}
