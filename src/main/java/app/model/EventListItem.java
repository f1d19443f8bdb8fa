package app.model;

public class EventListItem {
    public String age;
    public String name;
    public int photoId;
    public String igreja;
    public String endereco;

    /**
     * Name comes before age here, although age is declared first.
     */
    public EventListItem(String name, String age, int photoId, String igreja, String endereco){
        this.name = name;
        this.age = age;
        this.photoId = photoId;
        this.igreja = igreja;
        this.endereco = endereco;
    }
}
