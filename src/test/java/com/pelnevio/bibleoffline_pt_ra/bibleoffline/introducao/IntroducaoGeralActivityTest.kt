package com.pelnevio.bibleoffline_pt_ra.bibleoffline.introducao

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.LinearLayout
import android.widget.TextView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.IntroducaoMsgActivity
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntroducaoGeralActivityTest {

    @Test
    fun showsTheBookIntroductionAndTheMensagemIntroductionAndPreface() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("Options", 0)
        // the picker's introduction button sends the book
        val intro = Robolectric.buildActivity(IntroducaoGeralActivity::class.java,
            Intent(app, IntroducaoGeralActivity::class.java).putExtra("livro", "43N")).setup().get()
        assertEquals("João", intro.title.toString())
        assertEquals("João, filho de Zebedeu", intro.findViewById<TextView>(R.id.subautor).text.toString())
        assertEquals("Testemunho do discípulo amado\nTradição das igrejas da Ásia",
            intro.findViewById<TextView>(R.id.subfontes).text.toString())
        val passages = intro.findViewById<LinearLayout>(R.id.linearpontos).getChildAt(0) as TextView
        assertEquals("Jesus e Nicodemos\n\nO amor de Deus\n", passages.text.toString())
        val spans = (passages.text as Spanned).getSpans(0, passages.text.length, ClickableSpan::class.java)
        spans[1].onClick(passages)
        assertEquals("43N", prefs.getString("livro", null))
        assertEquals(3, prefs.getInt("cap", 0))
        assertEquals(16, prefs.getInt("ver", 0))
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity",
            shadowOf(app).nextStartedActivity.component!!.className)

        // A Mensagem: its introduction of the stored book, and its preface (the copyright row's tipo)
        runCatching { Picasso.setSingletonInstance(Picasso.Builder(app).build()) }
        prefs.edit().putString("livro", "43N").commit()
        val msg = Robolectric.buildActivity(IntroducaoMsgActivity::class.java).setup().get()
        assertTrue(msg.findViewById<TextView>(R.id.textContent).text.toString().startsWith("João\nO quarto evangelho"))
        val preface = Robolectric.buildActivity(IntroducaoMsgActivity::class.java,
            Intent(app, IntroducaoMsgActivity::class.java).putExtra("tipo", "prefacio")).setup().get()
        assertEquals("A MENSAGEM", preface.title.toString())
        assertTrue(preface.findViewById<TextView>(R.id.textContent).text.toString().startsWith("Prefácio\nEsta edição"))
    }
}
