/*
 * Holds eight public strings: the one-letter fields a to d plus explicacao, rcerta, titulo and
 * perguntaid. The full constructor sets each one in parameter order, and the empty constructor
 * leaves all of them null.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models;

public class ModoJogo {

    public String a;
    public String b;
    public String c;
    public String d;
    public String explicacao;
    public String rcerta;
    public String titulo;
    public String perguntaid;

    public ModoJogo() {
    }

    public ModoJogo(String a, String b, String c, String d, String explicacao, String rcerta, String titulo, String perguntaid) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.explicacao = explicacao;
        this.rcerta = rcerta;
        this.titulo = titulo;
        this.perguntaid = perguntaid;
    }
}
