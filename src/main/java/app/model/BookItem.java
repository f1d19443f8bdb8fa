package app.model;

/**
 * There is no explicit constructor, so cap and ver start at 0 and the other fields start null.
 */
public class BookItem {
    public Boolean lida;
    public String nota;
    public String subtitle;
    public String title;
    public String livro;
    public int cap;
    public int ver;
    public String verses;

    /**
     * This returns a boxed Boolean that may be null.
     */
    public Boolean getLida() {
        return lida;
    }

    public String getNota() {
        return nota;
    }

    public String getTitle() {
        return title;
    }

    public String getVerses() {
        return verses;
    }
}
