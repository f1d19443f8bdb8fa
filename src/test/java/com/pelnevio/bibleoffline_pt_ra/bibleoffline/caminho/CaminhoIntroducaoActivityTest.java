package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho;

import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.map;
import static com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.CourseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CaminhoIntroducaoActivityTest {

    private static final String P = "https://project-db.example/";

    private static DatePicker picker(View v) {
        if (v instanceof DatePicker) return (DatePicker) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            DatePicker found = picker(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void answer(PreferenceFragmentCompat form, String key, Object value) {
        Preference p = form.findPreference(key);
        if (!p.callChangeListener(value)) return;
        if (p instanceof TwoStatePreference) ((TwoStatePreference) p).setChecked((Boolean) value);
        else if (p instanceof ListPreference) ((ListPreference) p).setValue((String) value);
        else ((EditTextPreference) p).setText((String) value);
    }

    @Test
    public void signIn_thenTheEnrolmentForm_opensTheFirstLessons() throws Exception {
        CourseData.deviceHasPushToken("fcm-token-of-this-device-0001");
        CaminhoIntroducaoActivity intro = Robolectric.buildActivity(CaminhoIntroducaoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, intro.findViewById(R.id.video_layout).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.sign_in_layout).getVisibility());

        intro.findViewById(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(intro).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(StandInSignInActivity.class,
                new Intent(signIn).putExtra(StandInSignInActivity.EXTRA_EMAIL, "ana@local.example")).setup().get();
        shadowOf(intro).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, intro.findViewById(R.id.sign_in_layout).getVisibility());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        PreferenceFragmentCompat form = (PreferenceFragmentCompat) intro.getSupportFragmentManager().findFragmentById(R.id.settings_caminho);
        answer(form, "cp_termos_switch", true);
        answer(form, "cp_formulario_1", "1");
        answer(form, "cp_formulario_P7", "Ana");
        answer(form, "cp_formulario_P8", "ana@local.example");
        answer(form, "cp_formulario_P9", "5555-0000");
        form.findPreference("cp_formulario_P10").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        picker(dialog.getWindow().getDecorView()).updateDate(2001, 0, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        form.findPreference("cp_enviar_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> student = (Map<?, ?>) CourseData.read(P, "cp/users/" + uid);
        assertEquals(true, student.get("aluno"));
        assertEquals("aula00", student.get("lastclass"));
        Map<?, ?> answers = (Map<?, ?>) student.get("questionario");
        assertEquals(1L, ((Number) answers.get("religiao")).longValue());
        assertEquals("Ana", answers.get("nome"));
        assertEquals(true, CourseData.read(P, "cp/tarefas/" + uid + "/aula01/ativo"));
        assertEquals(true, CourseData.read(null, "users/" + uid + "/cpaluno"));
        assertEquals("android", CourseData.read(null, "users/" + uid + "/os"));
        assertTrue(intro.isFinishing());

        // The course home opens lesson 1 and keeps lesson 2 locked
        CourseData.picasso();
        RecyclerView lessons = Robolectric.buildActivity(CaminhoMainActivity.class).setup().get().findViewById(R.id.lessonList);
        assertEquals(View.GONE, row(lessons, 1).findViewById(R.id.lockIcon).getVisibility());
        assertEquals(View.VISIBLE, row(lessons, 2).findViewById(R.id.lockIcon).getVisibility());
    }

    @Test
    public void stoppedScreen_stopsFollowingTheSignIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "");
        ActivityController<CaminhoIntroducaoActivity> controller = Robolectric.buildActivity(CaminhoIntroducaoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View signIn = controller.get().findViewById(R.id.sign_in_layout);
        assertEquals(View.GONE, signIn.getVisibility());

        controller.pause().stop();
        FirebaseAuth.getInstance().signOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, signIn.getVisibility());

        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, signIn.getVisibility());
    }

    @Test
    public void pausedAndResumedAfterAStop_stillFollowsTheSignIn() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "");
        ActivityController<CaminhoIntroducaoActivity> controller = Robolectric.buildActivity(CaminhoIntroducaoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View signIn = controller.get().findViewById(R.id.sign_in_layout);

        controller.pause().stop().restart().resume(); // restart() runs onRestart and onStart
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, signIn.getVisibility());
        FirebaseAuth.getInstance().signOut();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, signIn.getVisibility());
    }
}
