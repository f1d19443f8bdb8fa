/*
 * Holds five public text fields for one item, either left null by the empty constructor or set
 * together by the full one. Each getter returns its field unchanged, so reading the field or its
 * getter gives the same value.
 */
package app.model;

public class DestaqueModel {

    public String caption;
    public String comment;
    public String imagem;
    public String link;
    public String tipo;

    public DestaqueModel() {
    }

    public String getCaption() {
        return caption;
    }

    public String getComment() {
        return comment;
    }

    public String getImagem() {
        return imagem;
    }

    public String getLink() {
        return link;
    }

    public String getTipo() {
        return tipo;
    }

    public DestaqueModel(String caption, String comment, String imagem, String link, String tipo) {
        this.caption = caption;
        this.comment = comment;
        this.imagem = imagem;
        this.link = link;
        this.tipo = tipo;
    }
}
