package com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InboxMainActivityTest {

    private SharedPreferences options;

    private static Map<String, Object> message(String tipo, int time, String title, String text) {
        Map<String, Object> m = new HashMap<>();
        m.put("tipo", tipo);
        m.put("aatimep", time);
        m.put("titulo", Collections.singletonMap("en", title));
        m.put("texto", Collections.singletonMap("en", text));
        return m;
    }

    @Before
    public void setUp() {
        options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        Map<String, Object> inbox = new HashMap<>();
        inbox.put("m1", message("detail", 1700000000, "Welcome", "Thanks for reading"));
        Map<String, Object> verse = message("versiculo", 1700100000, "For God so loved the world", "Verse of the day");
        verse.put("alivro", "43N");
        verse.put("acap", 3);
        verse.put("aver", 16);
        inbox.put("m2", verse);
        FirebaseDatabase.getInstance().getReference("inbox").setValue(inbox);
        options.edit().putStringSet("inboxLida", Collections.singleton("m1")).commit();
    }

    private static View row(InboxMainActivity inbox, int position) {
        RecyclerView list = inbox.findViewById(R.id.inbox_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean bold(View row) {
        TextView title = row.findViewById(R.id.tituloLabel);
        Typeface face = title.getTypeface();
        return (face != null && (face.getStyle() & Typeface.BOLD) != 0) || title.getPaint().isFakeBoldText();
    }

    @Test
    public void messagesNewestFirst_unreadInBold_aTapMarksReadAndOpensItsTarget() {
        ActivityController<InboxMainActivity> controller = Robolectric.buildActivity(InboxMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        InboxMainActivity inbox = controller.get();
        View verse = row(inbox, 0);
        assertEquals("Verse of the day", ((TextView) verse.findViewById(R.id.tituloLabel)).getText().toString());
        assertTrue(bold(verse));
        assertEquals(false, bold(row(inbox, 1)));

        verse.performClick();
        assertTrue(options.getStringSet("inboxLida", null).contains("m2"));
        assertEquals("43N", options.getString("livro", null));
        assertEquals(3, options.getInt("cap", 0));
        assertEquals(16, options.getInt("ver", 0));
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
                shadowOf(inbox).getNextStartedActivity().getComponent().getClassName());

        row(inbox, 1).performClick();
        Intent detail = shadowOf(inbox).getNextStartedActivity();
        InboxDetailActivity screen = Robolectric.buildActivity(InboxDetailActivity.class, detail).setup().get();
        assertEquals("Welcome", ((TextView) screen.findViewById(R.id.inbox_titulo)).getText().toString());
        assertEquals("Thanks for reading", ((TextView) screen.findViewById(R.id.inbox_conteudo)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.inbox_abrir).getVisibility());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, bold(row(inbox, 0)));
    }

    @Test
    public void aMessagePointingToAScreen_opensIt() {
        String home = "com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity";
        String[][] places = {{"planos", home, "plano"}, {"options", home, "more"},
                {"hinario", "com.pelnevio.hinario.HinarioMainActivity", null},
                {"geochurch", "com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.MainIgrejasActivity", null}};
        for (String[] place : places) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), InboxDetailActivity.class)
                    .putExtra("titulo", "Novidades").putExtra("conteudo", "Veja").putExtra("tipo", place[0]);
            InboxDetailActivity screen = Robolectric.buildActivity(InboxDetailActivity.class, intent).setup().get();

            screen.findViewById(R.id.inbox_abrir).performClick();

            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(place[1], opened.getComponent().getClassName());
            assertEquals(place[2], opened.getStringExtra("classw"));
        }
    }

    @Test
    public void aTitleInNeitherTheDeviceLanguageNorEnglish_stillShowsTheList() {
        Map<String, Object> other = message("detail", 1700200000, "x", "Nur auf Deutsch");
        other.put("titulo", Collections.singletonMap("de", "Hallo"));
        FirebaseDatabase.getInstance().getReference("inbox").child("m3").setValue(other);
        ActivityController<InboxMainActivity> controller = Robolectric.buildActivity(InboxMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        View row = row(controller.get(), 0);
        assertEquals("Nur auf Deutsch", ((TextView) row.findViewById(R.id.textoLabel)).getText().toString());
    }

    @Test
    public void aTappedMessage_isStoredAsRead_inThePreferencesFile() throws Exception {
        FirebaseDatabase.getInstance().getReference("inbox").child("m3")
                .setValue(message("detail", 1700200000, "Novidade", "Leia"));
        ActivityController<InboxMainActivity> controller = Robolectric.buildActivity(InboxMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        row(controller.get(), 0).performClick();

        File stored = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/Options.xml");
        assertTrue(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8).contains(">m3<"));
    }
}
