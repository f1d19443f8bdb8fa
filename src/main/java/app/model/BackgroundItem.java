package app.model;

/**
 * transId must not be null: the constructor unboxes it into a primitive field.
 */
public class BackgroundItem {
    public  int imageId;
    public String txt;
    public boolean transId;
    public String url;
    public BackgroundItem(int imageId, String txt, Boolean transId, String url){
        this.imageId = imageId;
        this.txt = txt;
        this.transId = transId;
        this.url = url;
    }
}
