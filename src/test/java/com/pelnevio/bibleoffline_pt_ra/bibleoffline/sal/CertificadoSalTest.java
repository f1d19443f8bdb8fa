package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameMainActivity;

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
public class CertificadoSalTest {

    @Test
    public void certificate_namesStudentAndTeacher_recordsTheBaptism_andIsShared() throws Exception {
        CourseData.fileProviderRoots();
        CourseData.picasso();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("paulo@local.example", "").getResult().getUser()
                .updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Paulo").build());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        CertificadoSal certificate = Robolectric.buildActivity(CertificadoSal.class, new Intent()
                .putExtra("tipo", false).putExtra("nomeAluno", "Maria").putExtra("userkey", "s1")).setup().get();

        AlertDialog names = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Maria", ((EditText) names.findViewById(R.id.input)).getText().toString());
        assertEquals("Paulo", ((EditText) names.findViewById(R.id.input2)).getText().toString());
        ((CompoundButton) names.findViewById(R.id.switchbatizmo)).setChecked(true);
        assertEquals(true, CourseData.read("https://app-database.example/", "gep/users/" + uid + "/listaalunos/s1/batizado"));
        names.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maria", ((TextView) certificate.findViewById(R.id.nome)).getText().toString());
        assertEquals("Paulo", ((TextView) certificate.findViewById(R.id.professor)).getText().toString());
        assertTrue(((TextView) certificate.findViewById(R.id.data)).getText().toString().startsWith("Emitido em "));

        certificate.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent chooser = shadowOf(certificate).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertEquals("content", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        assertTrue(new File(certificate.getExternalCacheDir(), "toshare.png").length() > 0);
    }

    @Test
    public void studentsCertificate_namesTheTeacherWhoInvitedHim() {
        CourseData.picasso();
        FirebaseAuth.getInstance().signInWithEmailAndPassword("maria@local.example", "").getResult().getUser()
                .updateProfile(new UserProfileChangeRequest.Builder().setDisplayName("Maria").build());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The invite link's sign-up and the teacher's form, as the app writes them
        CourseData.write(GameMainActivity.GAMEDBURL, "gep/users/" + uid + "/referred_by", "t1");
        CourseData.write("https://YOUR_FIREBASE_PROJECT.firebaseio.com/", "gep/users/t1/questionario/nome", "Paulo");
        CertificadoSal certificate = Robolectric.buildActivity(CertificadoSal.class, new Intent().putExtra("tipo", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Maria", ((TextView) certificate.findViewById(R.id.nome)).getText().toString());
        assertEquals("Paulo", ((TextView) certificate.findViewById(R.id.professor)).getText().toString());
    }
}
