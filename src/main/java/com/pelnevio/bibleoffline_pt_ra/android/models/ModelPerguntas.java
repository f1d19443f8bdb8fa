/*
 * Stores one record as five public strings, including perguntaNumero held as text rather than a
 * number. The empty constructor leaves all of them null, and the other sets every field.
 */
package com.pelnevio.bibleoffline_pt_ra.android.models;

public class ModelPerguntas {

    public String alternativa;
    public String pergunta;
    public String rcerta;
    public String explicacao;
    public String perguntaNumero;

    public ModelPerguntas() {
    }

    public ModelPerguntas(String alternativa, String pergunta, String rcerta, String explicacao, String perguntaNumero) {
        this.alternativa = alternativa;
        this.pergunta = pergunta;
        this.rcerta = rcerta;
        this.explicacao = explicacao;
        this.perguntaNumero = perguntaNumero;
    }
}
