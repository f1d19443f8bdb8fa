package app.model;

public class EventData {

    public String nome;
    public String desc;
    public String uid;
    public String endereco;
    public String url_image;
    public long dataini;
    public long datafim;
    public String place_name;
    public String place_id;
    public Integer freq;

    /**
     * With this constructor, dataini and datafim stay 0 and freq stays null.
     */
    public EventData() {
    }

    /**
     * The parameter order differs from the field order: place_name comes before url_image, which
     * comes before place_id.
     */
    public EventData(String nome, String desc, String uid, String endereco, long dataini, long datafim, String place_name, String url_image, String place_id, Integer freq) {
        this.nome = nome;
        this.desc = desc;
        this.uid = uid;
        this.endereco = endereco;
        this.dataini = dataini;
        this.datafim = datafim;
        this.place_name = place_name;
        this.place_id = place_id;
        this.url_image = url_image;
        this.freq = freq;
    }
}
