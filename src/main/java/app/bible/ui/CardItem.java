/*
 * Data for one card: CardAdapter binds title, description, tag, imageName, planId and both
 * drawables from these public fields.
 */
package app.bible.ui;

import android.graphics.drawable.Drawable;

public class CardItem {

    public String description, title;
    public Drawable backgroundDrawable;
    public Drawable iconDrawable;
    public Boolean checked;
    public int progress;
    public String imageName, tag;
    public int visibility;

    public String planId;

    public Boolean getChecked() {
        return checked;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }
}
