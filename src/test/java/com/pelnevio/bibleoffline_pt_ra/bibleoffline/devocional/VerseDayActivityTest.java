package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.ClipboardManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.FacebookSdk;
import com.facebook.internal.FacebookInitProvider;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.share.ShareImageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import utils.BibleUtils;

@RunWith(RobolectricTestRunner.class)
public class VerseDayActivityTest {

    private VerseDayActivity activity;
    private int today;

    @Before
    public void setUp() {
        FacebookSdk.setExecutor(command -> { });
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        today = Integer.parseInt(new SimpleDateFormat("D", Locale.US).format(new Date()));
        activity = Robolectric.buildActivity(VerseDayActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** "Book - chap.verse: " of a day of the year, from the bundled list. */
    private String reference(int day) {
        String[] entry = activity.getResources().getStringArray(R.array.verseswidget)[day - 1].split("\\|");
        String book = BibleUtils.getBookNames("acf", activity)[BibleUtils.getBookIndex(entry[0])];
        return book + " - " + entry[1] + "." + entry[2] + ": ";
    }

    private String verseText() {
        return ((TextView) activity.findViewById(R.id.verseText)).getText().toString();
    }

    @Test
    public void verseOfTheDayMovesCopiesSharesAndOpens() {
        assertTrue(verseText(), verseText().startsWith(reference(today)));

        ShadowActivity shadow = shadowOf(activity);
        int tomorrow = today == 366 ? 1 : today + 1;
        shadow.clickMenuItem(R.id.devocional_avancar);
        assertTrue(verseText().startsWith(reference(tomorrow)));
        Calendar label = Calendar.getInstance();
        label.add(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("dd/MM").format(label.getTime()),
                ((TextView) activity.findViewById(R.id.devotional_data)).getText().toString());
        shadow.clickMenuItem(R.id.devocional_voltar);
        assertTrue(verseText().startsWith(reference(today)));
        assertEquals(new SimpleDateFormat("dd/MM").format(new Date()),
                ((TextView) activity.findViewById(R.id.devotional_data)).getText().toString());

        activity.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(verseText() + " - " + activity.getString(R.string.app_name), clipboard.getText().toString());

        activity.findViewById(R.id.shareImageButton).performClick();
        Intent image = shadow.getNextStartedActivity();
        assertEquals(ShareImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(activity.getVerse(), image.getStringExtra("verd"));

        activity.findViewById(R.id.verseText).performClick();
        Intent reader = shadow.getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity", reader.getComponent().getClassName());
        SharedPreferences prefs = activity.getSharedPreferences("Options", 0);
        assertEquals(activity.getBookCode(), prefs.getString("livro", null));
        assertEquals(Integer.parseInt(activity.getChapter()), prefs.getInt("cap", 0));
        assertEquals(Integer.parseInt(activity.getVerse()), prefs.getInt("ver", 0));
    }

    @Test
    public void sharedLinksPointAtTheVerseShown() {
        activity.findViewById(R.id.shareButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        String link = "/" + activity.getBookCode() + "/" + activity.getChapter() + "/" + activity.getVerse();
        assertTrue(whatsApp.getStringExtra(Intent.EXTRA_TEXT), whatsApp.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
    }
}
