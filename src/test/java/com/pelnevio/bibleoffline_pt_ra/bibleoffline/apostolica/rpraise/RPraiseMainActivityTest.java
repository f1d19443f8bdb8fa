package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.rpraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testing.Screens.laidOut;
import static testing.Screens.row;
import static testing.Screens.rowText;
import static testing.Screens.shownTexts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.personagens.PersonagensInsideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import app.adapter.StudyAdapter;
import app.model.BookItem;
import testing.LocalServer;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class RPraiseMainActivityTest {

    @Test
    public void songsFromTheServer_listSearchAndOpenOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String json = "[{\"titulo\":\"Álbum 1\",\"musicas\":[{\"titulo\":\"Canção A\",\"letra\":\"Louvai\\nao Senhor\"},"
                + "{\"titulo\":\"Canção B\",\"letra\":\"Santo\\nSanto\"}]},"
                + "{\"titulo\":\"Álbum 2\",\"musicas\":[{\"titulo\":\"Canção C\",\"letra\":\"Aleluia\"}]}]";
        try (LocalServer server = new LocalServer(context).serve("/res/xml/renascerpraise.json", json.getBytes("UTF-8"))) {
            RPraiseMainActivity activity = Robolectric.buildActivity(RPraiseMainActivity.class).setup().get();
            RecyclerView list = activity.findViewById(R.id.temasList);
            Wait.until(() -> list.getAdapter() != null);
            laidOut(list);
            assertEquals(3, list.getAdapter().getItemCount());
            assertEquals("Canção A", rowText(list, 0, R.id.title));
            assertEquals("RP1", rowText(list, 1, R.id.nota));
            assertEquals("RP2", rowText(list, 2, R.id.nota));

            MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.action_search);
            search.expandActionView();
            ((SearchView) search.getActionView()).setQuery("canção b", false);
            laidOut(list);
            assertEquals(1, list.getAdapter().getItemCount());

            row(list, 0).findViewById(R.id.card_view).performClick();
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxDetailActivity", open.getComponent().getClassName());
            assertEquals("Canção B", open.getStringExtra("titulo"));
            assertEquals("Santo<br>Santo", open.getStringExtra("conteudo"));
            assertEquals("detail", open.getStringExtra("tipo"));
        }
    }

    @Test
    public void aCardThatIsNoSong_opensTheCharacterPageWithItsText() {
        BookItem paulo = new BookItem();
        paulo.title = "Paulo";
        paulo.nota = "Atos 9";
        paulo.verses = "Apóstolo dos gentios<br>Atos 9";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new StudyAdapter(Collections.singletonList(paulo), RuntimeEnvironment.getApplication()));
        host.setContentView(list);
        laidOut(list);

        row(list, 0).findViewById(R.id.card_view).performClick();
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(PersonagensInsideActivity.class.getName(), open.getComponent().getClassName());
        PersonagensInsideActivity page = Robolectric.buildActivity(PersonagensInsideActivity.class, open).setup().get();
        assertEquals("Personagens", page.getTitle().toString());
        assertTrue(shownTexts(page).contains("Apóstolo dos gentios\nAtos 9"));
    }
}
