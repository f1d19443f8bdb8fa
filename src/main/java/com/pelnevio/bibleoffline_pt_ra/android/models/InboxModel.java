package com.pelnevio.bibleoffline_pt_ra.android.models;

import java.util.Map;

public class InboxModel {

    /**
     * acap, aver, aatimen and aatimep are boxed Integers and may be null, and unboxing a null
     * throws.
     */
    public Integer acap;
    public String alivro;
    public Integer aver;
    public String tipo;
    public Map<String, String> link;
    public Map<String, String> titulo;
    public Map<String, String> texto;
    public Integer aatimen;
    public Integer aatimep;
    public String key;

    public InboxModel() {
    }

    /**
     * The three maps are stored as passed, not copied.
     */
    public InboxModel(Integer acap, String alivro, Integer aver, String tipo, Map<String, String> link, Map<String, String> titulo, Map<String, String> texto, Integer aatimen, Integer aatimep, String key) {
        this.acap = acap;
        this.alivro = alivro;
        this.aver = aver;
        this.tipo = tipo;
        this.link = link;
        this.titulo = titulo;
        this.texto = texto;
        this.aatimen = aatimen;
        this.aatimep = aatimep;
        this.key = key;
    }
}
