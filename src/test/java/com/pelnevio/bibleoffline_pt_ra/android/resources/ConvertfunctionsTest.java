package com.pelnevio.bibleoffline_pt_ra.android.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import utils.BibleUtils;

@RunWith(RobolectricTestRunner.class)
public class ConvertfunctionsTest {

    @Test
    public void bookNameCodeAndIndexAgree() {
        Context context = RuntimeEnvironment.getApplication();
        String[] names = BibleUtils.getBookNames("acf", context);
        assertEquals(66, names.length);
        String[][] books = {{"01O", "0", "Gênesis"}, {"19O", "18", "Salmos"}, {"43N", "42", "João"},
                {"50N", "49", "Filipenses"}, {"57N", "56", "Filemom"}, {"66N", "65", "Apocalipse"}};
        for (String[] b : books) {
            int index = Integer.parseInt(b[1]);
            assertEquals(b[0], index, BibleUtils.getBookIndex(b[0]));
            assertEquals(b[0], BibleUtils.getBookCode(index));
            assertEquals(b[2], names[index]);
            assertEquals(b[0], BibleUtils.bookCode(b[2] + " 1:1"));
        }
    }

    @Test
    public void shortKeysOfEveryBookLeadBackToIt_filipensesIsNotFilemom() {
        for (int i = 0; i < 66; i++) {
            String code = Convertfunctions.getIndexBibleR(i);
            assertEquals(code, Convertfunctions.getLivroDicAppIndex(Convertfunctions.getLivroDicAppIndexR(code)));
        }
        assertEquals("50N", Convertfunctions.getLivroDicAppIndex("Filipenses"));
        assertEquals("57N", Convertfunctions.getLivroDicAppIndex("Filemom"));
        assertEquals("50N", BibleUtils.bookFromLink("fil"));
        assertEquals("57N", BibleUtils.bookFromLink("57"));
    }

    @Test
    public void versionsPickTheirLanguagesBookNames() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Génesis", BibleUtils.getBookNames("spanish_reina_valera_1909", context)[0]);
        assertEquals("Gênesis", BibleUtils.getBookNames("sqlite_acf", context)[0]);
        assertEquals("Genèse", BibleUtils.getBookNames("french_lsg", context)[0]);
    }
}
