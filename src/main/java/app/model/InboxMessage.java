package app.model;

import java.util.Map;

public class InboxMessage {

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

    public InboxMessage() {
    }

    /**
     * The three maps are stored as passed, not copied.
     */
    public InboxMessage(Integer acap, String alivro, Integer aver, String tipo, Map<String, String> link, Map<String, String> titulo, Map<String, String> texto, Integer aatimen, Integer aatimep, String key) {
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
