package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaminhoCertificadoActivityTest {

    private static final String GEP = "https://bible-offline-gep.firebaseio.com/";

    @Test
    public void certificate_isRenderedWithTheStudentsName_andShared() throws Exception {
        CourseData.fileProviderRoots();
        CourseData.picasso();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "").getResult().getUser()
                .updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Ana Souza").build());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        CourseData.write(GEP, "gep/users/" + uid + "/referred_by", "t1");
        CourseData.write(GEP, "gep/users/t1/questionario/nome", "Paulo");
        CaminhoCertificadoActivity certificate = Robolectric.buildActivity(CaminhoCertificadoActivity.class,
                new Intent().putExtra("tipo", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog names = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ana Souza", ((EditText) names.findViewById(R.id.input)).getText().toString());
        assertEquals(View.GONE, names.findViewById(R.id.switchbatizmo).getVisibility());
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana Souza", ((TextView) certificate.findViewById(R.id.nome)).getText().toString());
        assertTrue(((TextView) certificate.findViewById(R.id.data)).getText().toString().startsWith("Concluído em "));
        assertEquals(View.GONE, certificate.findViewById(R.id.loadingProgress).getVisibility());

        certificate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent share = shadowOf(certificate).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue(new File(certificate.getExternalCacheDir(), "toshare.png").length() > 0);
    }
}
