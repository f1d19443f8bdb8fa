package com.pelnevio.bibleoffline_pt_ra.android.resources;

/** A spinner row: its label and the colour resource of its marker. */
public class ItemData {
    final String text;
    final Integer colorId;

    public ItemData(String text, Integer colorId) {
        this.text = text;
        this.colorId = colorId;
    }
}
