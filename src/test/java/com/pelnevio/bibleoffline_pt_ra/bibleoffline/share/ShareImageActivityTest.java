package com.pelnevio.bibleoffline_pt_ra.bibleoffline.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {

    private Locale before;

    @Before
    public void portuguese() throws Exception {
        before = Locale.getDefault();
        // FileProvider caches its roots statically; each Robolectric test has new app directories.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Locale.setDefault(new Locale("pt", "BR"));
    }

    @After
    public void restore() {
        Locale.setDefault(before);
    }

    private static String text(ShareImageActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void chooseVersesAndABackgroundThenShareThePng() {
        // as the theme verse list sends it (NotesAdapter2): book, chapter and verse as text, sver "0"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareImageActivity.class)
                .putExtra("livrod", "43N").putExtra("capd", "3").putExtra("verd", "16").putExtra("sver", "0");
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("João 3:16", text(activity, R.id.textotitulo));
        assertTrue(text(activity, R.id.textoprincipal).startsWith("Porque Deus amou o mundo"));

        LinearLayout verses = activity.findViewById(R.id.linearLayout1);
        assertEquals(17, verses.getChildCount());
        verses.getChildAt(16).performClick();  // verse 17
        assertEquals("João 3:16-17", text(activity, R.id.textotitulo));
        verses.getChildAt(2).performClick();   // verse 3
        assertEquals("João 3:3,16-17", text(activity, R.id.textotitulo));

        ImageView background = activity.findViewById(R.id.profileBg);
        Drawable plain = background.getDrawable();
        RecyclerView backgrounds = activity.findViewById(R.id.horizontal_recycler_view);
        backgrounds.getChildAt(3).findViewById(R.id.imageview).performClick();
        assertTrue(background.getDrawable() != plain);

        activity.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.pelnevio.bibleoffline_pt_ra.provider/cache/toshare.png", png.toString());
        File file = new File(activity.getExternalCacheDir(), "toshare.png");
        assertTrue(BitmapFactory.decodeFile(file.getPath()).getWidth() > 0);

        shadowOf(activity).clickMenuItem(R.id.save);
        ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("João 3:3,16-17", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void oneVerseAndTwoVersesAsTheReaderSendsThem() {
        // the reader sends the first selected verse and the selected numbers without a leading ";"
        Intent one = new Intent(RuntimeEnvironment.getApplication(), ShareImageActivity.class)
                .putExtra("livrod", "19O").putExtra("capd", "23").putExtra("verd", "1").putExtra("sver", "1");
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class, one).setup().get();
        assertEquals("Salmos 23:1", text(activity, R.id.textotitulo));
        assertEquals("O Senhor é o meu pastor; nada me faltará.", text(activity, R.id.textoprincipal).trim());

        activity = Robolectric.buildActivity(ShareImageActivity.class, one.putExtra("sver", "1;2")).setup().get();
        assertEquals("Salmos 23:1-2", text(activity, R.id.textotitulo));
        assertEquals("O Senhor é o meu pastor; nada me faltará. Deitar-me faz em verdes pastos, guia-me mansamente a águas tranquilas.",
                text(activity, R.id.textoprincipal).trim());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void fiveVersesOnTheDefaultScreenArePicturedWholeAndTheChoicesStayOnScreen() throws Exception {
        Intent four = new Intent(RuntimeEnvironment.getApplication(), ShareImageActivity.class)
                .putExtra("livrod", "50N").putExtra("capd", "4").putExtra("verd", "4").putExtra("sver", "4;5;6;9");
        ShareImageActivity activity = Robolectric.buildActivity(ShareImageActivity.class, four).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((LinearLayout) activity.findViewById(R.id.linearLayout1)).getChildAt(7).performClick();  // verse 8
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Filipenses 4:4-6,8-9", text(activity, R.id.textotitulo));
        assertTrue(activity.findViewById(R.id.horizontal_recycler_view).getHeight() > 0);
        assertTrue(activity.findViewById(R.id.nestedscrollview).getHeight() > 0);

        View frame = activity.findViewById(R.id.shareImage);
        TextView verses = activity.findViewById(R.id.textoprincipal);
        View logo = activity.findViewById(R.id.logoshare);
        activity.findViewById(R.id.fab).performClick();
        byte[] bytes = Files.readAllBytes(new File(activity.getExternalCacheDir(), "toshare.png").toPath());
        Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // the text is taller than the part of the screen the picture has, and the picture still holds all of it
        assertTrue(png.getHeight() > ((View) frame.getParent()).getHeight());
        assertEquals(((ViewGroup) frame).getChildAt(0).getHeight(), png.getHeight());
        assertTrue(verses.getTop() >= 0);
        assertTrue(verses.getLayout().getHeight() <= verses.getHeight());
        assertTrue(logo.getBottom() <= png.getHeight());
    }
}
