package com.pelnevio.bibleoffline_pt_ra.android.models;

/**
 * transId must not be null: the constructor unboxes it into a primitive field.
 */
public class Data {
    public  int imageId;
    public String txt;
    public boolean transId;
    public String url;
    public Data(int imageId, String txt, Boolean transId, String url){
        this.imageId = imageId;
        this.txt = txt;
        this.transId = transId;
        this.url = url;
    }
}
