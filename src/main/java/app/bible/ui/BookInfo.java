/*
 * Mutable holder for one list entry's display data, with public fields read and written directly;
 * getters exist only for title, subtitle and key.
 */
package app.bible.ui;

import android.graphics.drawable.Drawable;

public class BookInfo {
    public byte level;
    public int position;
    public int count;
    public int width;
    public int height;
    public String label;
    public String key;
    public String title;
    public String subtitle;
    public String description;
    public String summary;
    public int colorIndex;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    public Boolean enabled;
    public Drawable normalIcon;
    public Drawable selectedIcon;
    public LetterIconDrawable icon;

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getTitle() {
        return this.title;
    }

    public String getKey() {
        return this.key;
    }
}
