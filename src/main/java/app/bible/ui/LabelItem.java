/*
 * Plain holder for a list entry's label and subtitle text plus optional drawable resource ids for
 * a flag, an icon, a badge and a person image.
 */
package app.bible.ui;

public class LabelItem {

    public String label;
    public String subtitle;
    public Integer flagDrawable;
    public Integer iconRes;
    public Integer badgeRes;
    public Integer personDrawable;

    public String getLabel() {
        return label;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
