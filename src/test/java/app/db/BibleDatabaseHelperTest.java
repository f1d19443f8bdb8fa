package app.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BibleDatabaseHelperTest {

    private Locale before;
    private BibleDatabaseHelper helper;

    @Before
    public void portugueseDevice() {
        before = Locale.getDefault();
        Locale.setDefault(new Locale("pt", "BR"));
    }

    @After
    public void restore() {
        if (helper != null) helper.close();
        Locale.setDefault(before);
    }

    private String verse(SQLiteDatabase db, String book, int chapter, int verse) {
        try (Cursor c = db.query("bible", new String[]{"texto"}, "livro = ? and capitulo = ? and versiculo = ?",
                new String[]{book, String.valueOf(chapter), String.valueOf(verse)}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void readsAVerseFromTheShippedDatabase_andNothingForAnAbsentOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        helper = new BibleDatabaseHelper(context);
        helper.prepareDatabase();
        helper.openReadOnly();
        SQLiteDatabase db = helper.getReadableDatabase();

        assertTrue(verse(db, "43N", 3, 16).startsWith("Porque Deus amou o mundo"));
        assertEquals(null, verse(db, "43N", 3, 99));
        assertEquals(null, verse(db, "66N", 22, 21));
        assertEquals("acf", context.getSharedPreferences("Options", Context.MODE_PRIVATE).getString("versaob", null));
    }

    @Test
    public void prepareKeepsAnExistingCopy_createDatabaseReplacesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        helper = new BibleDatabaseHelper(context);
        helper.prepareDatabase();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("DELETE FROM bible WHERE livro = ?", new Object[]{"19O"});
        helper.close();

        helper = new BibleDatabaseHelper(context);
        helper.prepareDatabase();
        assertFalse(hasPsalm23(helper.getReadableDatabase()));
        helper.close();

        helper = new BibleDatabaseHelper(context);
        helper.createDatabase();
        helper.close();
        helper = new BibleDatabaseHelper(context);
        assertTrue(hasPsalm23(helper.getReadableDatabase()));
    }

    private boolean hasPsalm23(SQLiteDatabase db) {
        return verse(db, "19O", 23, 1) != null;
    }
}
