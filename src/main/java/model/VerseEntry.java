package model;

/** A passage listed in a book introduction: its title and the chapter and verse where it starts. */
public class VerseEntry {
    public String title;
    public Integer chapter;
    public Integer verse;

    public VerseEntry(String title, Integer chapter, Integer verse) {
        this.title = title;
        this.chapter = chapter;
        this.verse = verse;
    }
}
