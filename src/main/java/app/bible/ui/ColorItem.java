package app.bible.ui;

/** A marker entry of the colour spinners: its name, colour and, for custom markers, the hex code (else ""). */
public class ColorItem {

    public final String name;
    public final int color;
    public final String colorCode;

    public ColorItem(String name, int color, String colorCode) {
        this.name = name;
        this.color = color;
        this.colorCode = colorCode;
    }
}
