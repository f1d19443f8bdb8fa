package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SalComentariosProfActivityTest {

    private static final String R_DB = "https://realtime-db.example/";

    @Test
    public void teacherComment_isShownAndSaved() {
        String uid = FirebaseAuth.getInstance().signInWithEmailAndPassword("paulo@local.example", "").getResult().getUser().getUid();
        CourseData.write(R_DB, "gep/users/" + uid + "/comentario/aula02/pergunta-03", "Explicar com calma");
        SalComentariosProfActivity notes = Robolectric.buildActivity(SalComentariosProfActivity.class, new Intent()
                .putExtra("aulaid", "aula02").putExtra("perguntaid", "pergunta-03")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Aula 2 -> Pergunta 3", ((TextView) notes.findViewById(R.id.titleText)).getText().toString());
        EditText comment = notes.findViewById(R.id.commentInput);
        assertEquals("Explicar com calma", comment.getText().toString());

        comment.setText("Ler João 3 antes");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Ler João 3 antes", CourseData.read(R_DB, "gep/users/" + uid + "/comentario/aula02/pergunta-03"));
    }
}
