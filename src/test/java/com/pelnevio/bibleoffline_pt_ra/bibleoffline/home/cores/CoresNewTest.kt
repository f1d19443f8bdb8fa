package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.cores

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.TextoBiblicoActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CoresNewTest {

    /** The intent the reader's "Mais" marker sends for verses 16 and 17 of João 3. */
    private fun fromReader(): Intent = Intent(RuntimeEnvironment.getApplication(), CoresNew::class.java)
        .putExtra("radif", IntArray(17) { if (it >= 15) 1 else 0 })
        .putExtra("livrod", "43N").putExtra("capd", 3)
        .putExtra("versiculoArray", arrayOf("16", "17"))
        .putExtra("textoArray", arrayOf("Porque Deus amou o mundo", "Porque Deus enviou o seu Filho"))
        .putExtra("bibleoffline.sal.LIVRO", "43N").putExtra("bibleoffline.sal.CAP", "3")
        .putExtra("bibleoffline.sal.VER", "16").putExtra("bibleoffline.sal.BOL", true)

    @Test
    fun appliesAMarkerAndSavesANamedCustomColour() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0)
        val editor = Robolectric.buildActivity(CoresNew::class.java, fromReader()).setup().get()
        assertEquals("João 3:16-17", editor.findViewById<android.widget.TextView>(R.id.verseReference).text.toString())
        val spinner = editor.findViewById<Spinner>(R.id.markerSpinner)
        spinner.adapter.getDropDownView(1, null, ListView(editor)).performClick()
        assertEquals("amarelo", prefs.getString("cores_42_3_16", null))
        assertEquals("amarelo", prefs.getString("cores_42_3_17", null))
        val back = shadowOf(editor).nextStartedActivity
        assertEquals(TextoBiblicoActivity::class.java.name, back.component!!.className)
        assertEquals("3", back.getStringExtra("bibleoffline.sal.CAP"))

        // pick a colour on the picker, save it as a named marker
        val custom = Robolectric.buildActivity(CoresNew::class.java, fromReader()).setup().get()
        val root = custom.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val picker = custom.findViewById<View>(R.id.colorPicker)
        val t = SystemClock.uptimeMillis()
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.width / 3f, 10f, 0))
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, picker.width / 3f, 10f, 0))
        shadowOf(custom).clickMenuItem(R.id.save)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.categoryEditText)!!.setText("Promessa")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val hex = prefs.getStringSet("coresCustom", setOf())!!.single()
        assertEquals("ff00ff00", hex)
        assertEquals("Promessa", prefs.getString("namemarker_$hex", null))
        assertEquals(hex, prefs.getString("cores_42_3_17", null))
    }
}
