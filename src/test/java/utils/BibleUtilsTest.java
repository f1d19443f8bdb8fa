package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BibleUtilsTest {

    @Test
    public void baseUrlComesFromTheSettingElseTheDefaultHost() {
        Context context = RuntimeEnvironment.getApplication();
        String standard = BibleUtils.getBaseUrl();
        assertFalse(standard.endsWith("/"));

        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putString("server_url", "http://127.0.0.1:8080/").commit();
        assertEquals("http://127.0.0.1:8080", BibleUtils.getBaseUrl());

        context.getSharedPreferences("Options", Context.MODE_PRIVATE).edit().putString("server_url", " ").commit();
        assertEquals(standard, BibleUtils.getBaseUrl());
    }

    @Test
    public void themeFollowsTheReadingMode() {
        assertEquals(R.style.AppTheme, BibleUtils.themeForMode(0, true));
        assertEquals(R.style.AppTheme_Dark_NoActionBar, BibleUtils.themeForMode(1, false));
        assertEquals(R.style.AppTheme_Dark, BibleUtils.themeForMode(15, true));
        assertEquals(R.style.AppTheme_Color, BibleUtils.themeForMode(3, true));
        assertTrue(BibleUtils.lightTema(3));
        assertFalse(BibleUtils.lightTema(0));
    }

    @Test
    public void courseCollectionsFollowTheLanguage() {
        assertTrue(BibleUtils.isPortuguese("acf"));
        assertTrue(BibleUtils.isSpanish("spanish_reina_valera_1909"));
        assertEquals("aulas", BibleUtils.checkLinguaGEP("acf", "pt", "aulas"));
    }
}
