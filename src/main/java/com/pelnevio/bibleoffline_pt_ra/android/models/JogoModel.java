/*
 * Carries one game entry's text fields and two double-valued scores as public fields, built either
 * empty or with every value at once.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models;

public class JogoModel {

    public String foto;
    public String id;
    public String subtitulo;
    public String titulo;
    public String perguntalast;
    public double pontuacaop;
    public double pontuacaopT;

    public JogoModel() {
    }

    /**
     * Scores are stored exactly as passed, and nothing checks their range or how they relate.
     */
    public JogoModel(String foto, String id, String subtitulo, String titulo, String perguntalast, double pontuacaop, double pontuacaopT) {
        this.foto = foto;
        this.id = id;
        this.subtitulo = subtitulo;
        this.titulo = titulo;
        this.perguntalast = perguntalast;
        this.pontuacaop = pontuacaop;
        this.pontuacaopT = pontuacaopT;
    }
}
