package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model;

/** The fields of "apostolica/<uid>" that the restore reads, for any store: tipo, ativado and the expiry. */
public class UserApostolicaIOS {
    public String tipo;
    public boolean ativado;
    public long expirationDateMs;
}
