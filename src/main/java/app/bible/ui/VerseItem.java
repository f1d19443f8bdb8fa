/*
 * Immutable value holder for one verse entry: title, text, reference, chapter, verse, book, color
 * and note are set once in the constructor and exposed through getters.
 */
package app.bible.ui;

public class VerseItem {

    private final String title;
    private final String text;
    private final Integer chapter;
    private final Integer verse;
    private final Integer book;
    private final String reference;
    private final int color;
    private final String note;

    /**
     * Argument order differs from field order: reference comes third, before chapter, verse and
     * book, which are boxed and may be null.
     */
    public VerseItem(String title, String text, String reference,
                     Integer chapter, Integer verse, Integer book, int color, String note) {
        this.title = title;
        this.text = text;
        this.chapter = chapter;
        this.verse = verse;
        this.book = book;
        this.reference = reference;
        this.color = color;
        this.note = note;
    }

    public Integer getVerse() {
        return verse;
    }

    public int getColor() {
        return color;
    }

    public String getReference() {
        return reference;
    }

    public Integer getChapter() {
        return chapter;
    }

    public String getText() {
        return text;
    }

    public String getNote() {
        return note;
    }

    public String getTitle() {
        return title;
    }

    public Integer getBook() {
        return book;
    }
}
