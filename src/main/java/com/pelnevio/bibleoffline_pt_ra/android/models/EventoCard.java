package com.pelnevio.bibleoffline_pt_ra.android.models;

public class EventoCard {
    public String age;
    public String name;
    public int photoId;
    public String igreja;
    public String endereco;

    /**
     * Name comes before age here, although age is declared first.
     */
    public EventoCard(String name, String age, int photoId, String igreja, String endereco){
        this.name = name;
        this.age = age;
        this.photoId = photoId;
        this.igreja = igreja;
        this.endereco = endereco;
    }
}
