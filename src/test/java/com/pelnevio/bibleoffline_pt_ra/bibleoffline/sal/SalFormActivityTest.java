package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SalFormActivityTest {

    private static final String Y = "https://YOUR_FIREBASE_PROJECT.firebaseio.com/";
    private String uid;
    private SalFormActivity form;
    private PreferenceFragmentCompat fragment;

    @Before
    public void openTheForm() {
        uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("ana@local.example", "").getResult().getUser().getUid();
        form = Robolectric.buildActivity(SalFormActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragmentCompat) form.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** What the list and text dialogs do with the user's answer. */
    private void answer(String key, String value) {
        Preference p = fragment.findPreference(key);
        if (p.callChangeListener(value)) {
            if (p instanceof ListPreference) ((ListPreference) p).setValue(value);
            else ((EditTextPreference) p).setText(value);
        }
    }

    private void consent() {
        TwoStatePreference terms = fragment.findPreference("sal_termos_switch");
        if (terms.callChangeListener(true)) terms.setChecked(true);
    }

    /** The view showing text (or, with text null, the first view of that class). */
    private static View find(View v, String text, Class<?> type) {
        if (text == null ? type.isInstance(v) : v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void qualifiedTeacher_answersWithTheDatePicker_andOpensTheTeacherMenu() throws Exception {
        consent();
        assertTrue(fragment.findPreference("sal_formulario_1").isEnabled());
        answer("sal_formulario_1", "0");
        answer("sal_formulario_2", "3");
        answer("sal_formulario_4", "0");
        answer("sal_formulario_E5", "0");
        answer("sal_formulario_E6", "0");
        answer("sal_formulario_P7", "Ana");
        answer("sal_formulario_P9", "+55 11 5555-0000");
        assertEquals("ana@local.example", ((EditTextPreference) fragment.findPreference("sal_formulario_P8")).getText());

        fragment.findPreference("sal_formulario_P10").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        DatePicker date = (DatePicker) find(picker.getWindow().getDecorView(), null, DatePicker.class);
        date.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20-5-1990", fragment.findPreference("sal_formulario_P10").getSummary().toString());

        fragment.findPreference("sal_enviar_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Map<?, ?> teacher = (Map<?, ?>) CourseData.read(Y, "gep/users/" + uid);
        assertEquals(true, teacher.get("professor"));
        assertEquals("qualificado", teacher.get("codigo"));
        Map<?, ?> answers = (Map<?, ?>) teacher.get("questionario");
        assertEquals("+55 11 5555-0000", answers.get("telefone"));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").parse("20-05-1990").getTime() / 1000,
                ((Number) answers.get("nascimento")).longValue());
        assertEquals(true, CourseData.read(null, "users/" + uid + "/professor"));
        assertEquals(uid, form.getSharedPreferences("Options", Context.MODE_PRIVATE).getString("sal_professor_key", null));
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(SalMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Professor", next.getStringExtra("tipo"));
    }

    @Test
    public void incompleteForm_saysWhatIsMissing() {
        consent();
        answer("sal_formulario_1", "0");

        fragment.findPreference("sal_enviar_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(find(form.getWindow().getDecorView(), form.getString(R.string.sal_incompletos), null));
        assertEquals(null, shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void answers_routeNewBelieversAndOthersToTheContactPage() {
        consent();
        answer("sal_formulario_1", "0");
        answer("sal_formulario_2", "1");
        answer("sal_formulario_4", "0");
        answer("sal_formulario_E5", "0");
        answer("sal_formulario_E6", "0");
        answer("sal_formulario_P7", "Ana");
        answer("sal_formulario_P9", "5555");
        fragment.findPreference("sal_formulario_P10").setSummary("1-1-2000");
        fragment.findPreference("sal_enviar_button").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("naoqualificado", CourseData.read(Y, "gep/users/" + uid + "/codigo"));
        assertEquals("evan", shadowOf(form).getNextStartedActivity().getStringExtra("tipo"));
        assertEquals(1, form.getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("salqualificado", 0));

        SalFormActivity other = Robolectric.buildActivity(SalFormActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (PreferenceFragmentCompat) other.getSupportFragmentManager().findFragmentById(R.id.settings);
        answer("sal_formulario_1", "2");
        answer("sal_formulario_3", "0");
        assertEquals(true, CourseData.read(Y, "gep/users/" + uid + "/questionario/desevanl"));
        assertEquals("naoevan", shadowOf(other).getNextStartedActivity().getStringExtra("tipo"));
        assertEquals(2, other.getSharedPreferences("Options", Context.MODE_PRIVATE).getInt("salqualificado", 0));
    }
}
