package com.pelnevio.bibleoffline_pt_ra.bibleoffline.progress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import utils.BibleUtils;

@RunWith(RobolectricTestRunner.class)
public class ProgressActivityTest {

    private SharedPreferences options;

    @Before
    public void setUp() throws Exception {
        com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.fileProviderRoots();
        options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", Context.MODE_PRIVATE);
        // the certificate image is asked from this machine, where nothing answers
        options.edit().putBoolean("compra_noads", true).putString("server_url", "http://127.0.0.1:9").commit();
        // what the manifest's PicassoProvider does on a device (Robolectric starts no providers)
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private static View row(ProgressActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.myList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 20000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent certificate(ProgressActivity progress) {
        progress.findViewById(R.id.certificado).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(progress).getNextStartedActivity();
    }

    @Test
    public void overallAndPerBook_completeOrResetABook_resetAll() {
        options.edit().putInt("readtotal_01O", 50).commit();
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        assertEquals("4%", ((TextView) progress.findViewById(R.id.procentagem_text)).getText().toString());
        assertEquals("50/1189 lidos", ((TextView) progress.findViewById(R.id.lidos_text)).getText().toString());
        View oldTestament = row(progress, 0);
        assertEquals("Antigo Testamento", text(oldTestament, R.id.txt_name));
        assertEquals("50/929", text(oldTestament, R.id.completos));
        assertEquals("Livros", text(row(progress, 11), R.id.txt_name)); // the header over the books, the whole Bible
        assertEquals("50/1189", text(row(progress, 11), R.id.completos));
        View genesis = row(progress, 12);
        assertEquals("Gênesis", text(genesis, R.id.txt_name));
        assertEquals("100%", text(genesis, R.id.porcentagem));
        assertEquals("50/50", text(genesis, R.id.completos));

        row(progress, 13).performClick();
        press(DialogInterface.BUTTON_NEGATIVE); // complete Exodus
        assertEquals(40, options.getInt("readtotal_02O", 0));
        assertTrue(options.getBoolean("read_02O_40", false));
        assertEquals(ProgressActivity.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
        row(progress, 12).performClick();
        press(DialogInterface.BUTTON_POSITIVE); // reset Genesis
        assertEquals(0, options.getInt("readtotal_01O", -1));
        assertFalse(options.getBoolean("read_01O_1", true));

        shadowOf(progress).clickMenuItem(R.id.item_progress_reset);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(options.contains("readtotal_02O") || options.contains("read_02O_40"));
        // a section row has no book behind it: a tap offers nothing
        int dialogs = ShadowDialog.getShownDialogs().size();
        row(progress, 0).performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void booksSortedByName_sectionsStillCountTheirOwnBooks() {
        options.edit().putInt("sort", 1).putInt("readtotal_19O", 150).commit();
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        assertEquals("150/929", text(row(progress, 0), R.id.completos)); // Antigo Testamento
        assertEquals("0/260", text(row(progress, 6), R.id.completos)); // Novo Testamento
        assertEquals("1 Coríntios", text(row(progress, 12), R.id.txt_name));
    }

    @Test
    public void certificate_exampleBelowFullReading_fullWithTheNameAtFullReading_sharedAsPng() {
        options.edit().putInt("readtotal_01O", 50).commit();
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class).setup().get();
        assertEquals(null, certificate(progress)); // first the dialog offers the example
        press(DialogInterface.BUTTON_POSITIVE);
        Intent example = shadowOf(progress).getNextStartedActivity();
        assertFalse(example.getBooleanExtra("tipo", true));
        CertificadoActivity exampleScreen = Robolectric.buildActivity(CertificadoActivity.class, example).setup().get();
        assertEquals(View.INVISIBLE, exampleScreen.findViewById(R.id.nome).getVisibility());

        SharedPreferences.Editor all = options.edit();
        for (int i = 0; i < 66; i++) {
            String book = BibleUtils.getBookCode(i);
            all.putInt("readtotal_" + book, BibleUtils.getChapterCount(book));
        }
        all.commit();
        Intent full = certificate(Robolectric.buildActivity(ProgressActivity.class).setup().get());
        assertTrue(full.getBooleanExtra("tipo", false));

        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "").getResult().getUser()
                .updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ana Souza").build());
        CertificadoActivity certificate = Robolectric.buildActivity(CertificadoActivity.class, full).setup().get();
        TextView name = certificate.findViewById(R.id.nome);
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("Ana Souza", name.getText().toString());

        shadowOf(certificate).clickMenuItem(R.id.menu_item_share);
        Intent chooser = shadowOf(certificate).getNextStartedActivity();
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri png = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelnevio.bibleoffline_pt_ra.provider", png.getAuthority());
        assertTrue(new File(certificate.getExternalCacheDir(), "toshare.png").length() > 0);
    }
}
