package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.snackbar.SnackbarContentLayout
import org.robolectric.RuntimeEnvironment
import com.facebook.FacebookSdk
import app.db.BibleDatabaseHelper
import app.db.SecondDatabaseHelper
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.CheckViewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import views.ViewIds
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class TextoBiblicoActivityTest {

    /** What the manifest's FacebookInitProvider does on a device (Robolectric starts no providers). */
    @Before
    fun initFacebook() {
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication())
    }

    /** Opens the reader as its callers do and waits until the chapter task has filled the list. */
    private fun open(book: String, chapter: String): TextoBiblicoActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TextoBiblicoActivity::class.java)
            .putExtra("bibleoffline.sal.LIVRO", book).putExtra("bibleoffline.sal.CAP", chapter)
        val activity = Robolectric.buildActivity(TextoBiblicoActivity::class.java, intent).setup().get()
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (activity.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE &&
                activity.findViewById<RecyclerView>(R.id.verses).adapter!!.itemCount > 0) break
            Thread.sleep(20)
        }
        idle(activity)
        return activity
    }

    /** Texts of the verse rows (the adapter gives each verse view its position as id) or of their titles. */
    private fun texts(activity: TextoBiblicoActivity, id: Int?, listId: Int = R.id.verses): List<String> {
        val list = activity.findViewById<RecyclerView>(listId)
        return (0 until list.childCount).map { list.getChildAt(it) }
            .mapNotNull { it.findViewById<TextView>(id ?: list.getChildAdapterPosition(it)) }
            .filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
    }

    private fun swipe(activity: TextoBiblicoActivity, fromX: Float, toX: Float) {
        val row = activity.findViewById<RecyclerView>(R.id.verses).getChildAt(0)
        val t = SystemClock.uptimeMillis()
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100f, 0))
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100f, 0))
    }

    @Test
    fun readsAChapterWithNumbersAndTitlesAndCrossesBooks() {
        val john = open("43N", "3")
        val verses = texts(john, null)
        assertTrue(verses[0], verses[0].trim().startsWith("1 E havia entre os fariseus um homem chamado Nicodemos"))
        assertTrue(verses.any { it.trim().startsWith("16 Porque Deus amou o mundo") })
        assertEquals(listOf("Jesus e Nicodemos", "O amor de Deus"), texts(john, R.id.mainnewtitulo))

        // Filemom has one chapter: swiping to the next chapter opens Hebreus 1, and back again.
        val philemon = open("57N", "1")
        swipe(philemon, 900f, 100f)
        val next = shadowOf(philemon).nextStartedActivity
        assertEquals("58N", next.getStringExtra("bibleoffline.sal.LIVRO"))
        assertEquals("1", next.getStringExtra("bibleoffline.sal.CAP"))
        val hebrews = open("58N", "1")
        assertTrue(texts(hebrews, null)[0].trim().startsWith("1 Havendo Deus, antigamente"))
        swipe(hebrews, 100f, 900f)
        val previous = shadowOf(hebrews).nextStartedActivity
        assertEquals("57N", previous.getStringExtra("bibleoffline.sal.LIVRO"))
        assertEquals("1", previous.getStringExtra("bibleoffline.sal.CAP"))
    }

    @Test
    fun showsTheChapterInTheSecondVersionBelow() {
        // the second version is chosen in the split dialog as LangSplitDialogActivityTest does it
        val app = RuntimeEnvironment.getApplication()
        val versions = File(app.getExternalFilesDir(null), "/" + app.packageName + "/versions/")
        versions.mkdirs()
        app.assets.open("bible_pt_ra.jpg").use { input -> File(versions, "arc.jpg").outputStream().use { input.copyTo(it) } }
        BibleDatabaseHelper(app).prepareDatabase()
        val dialog = Robolectric.buildActivity(LangSplitDialogActivity::class.java).setup().get()
        dialog.findViewById<ListView>(R.id.listview).performItemClick(null, 1, 1)
        // the copy is the same text: mark it so that its rows can be told apart
        SecondDatabaseHelper(app).use { it.writableDatabase.execSQL("update bible set texto = 'ARC: ' || texto") }

        val reader = open("43N", "3")
        idle(reader)
        val first = texts(reader, null)
        val second = texts(reader, null, R.id.secondaryList)
        assertEquals(17, first.size)
        assertEquals(first.map { it.replaceFirst(Regex("\\d+ "), "$0ARC: ") }, second)
        assertEquals(listOf("ARC"), texts(reader, R.id.mainnewtitulo, R.id.secondaryList))
    }

    private fun row(activity: TextoBiblicoActivity, position: Int): View {
        idle(activity)
        return activity.findViewById<RecyclerView>(R.id.verses).findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Runs what is posted and lays the screen out tall enough for every row of a chapter. */
    private fun idle(activity: TextoBiblicoActivity) {
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 20000)
    }

    private fun marker(activity: TextoBiblicoActivity, name: String): View {
        val bar = activity.findViewById<RecyclerView>(R.id.rvColors)
        return (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as TextView).text == name }
    }

    @Test
    fun verseActions() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0)
        val reader = open("43N", "3")

        // highlight verse 16 in yellow, then clear it by choosing the same marker again
        row(reader, 15).performClick()
        idle(reader)
        assertEquals(View.VISIBLE, reader.findViewById<View>(R.id.hscrollcores).visibility)
        marker(reader, "Amarelo").performClick()
        assertEquals("amarelo", prefs.getString("cores_42_3_16", null))
        row(reader, 15).performClick()
        idle(reader)
        marker(reader, "Amarelo").performClick()
        assertEquals(null, prefs.getString("cores_42_3_16", null))

        // bookmark verses 1 and 2, then undo
        row(reader, 0).performClick()
        row(reader, 1).performClick()
        reader.findViewById<View>(R.id.imageButton3).performClick()
        idle(reader)
        assertTrue(prefs.getString("bookmark_42_3_1", "")!!.replace(Regex("[\\s\u00A0]+"), " ").startsWith("João 3: 1 E havia entre os fariseus"))
        assertTrue(prefs.contains("bookmark_42_3_2"))
        val coordinator = reader.findViewById<ViewGroup>(R.id.coordinator)
        val snackbar = (0 until coordinator.childCount).map { coordinator.getChildAt(it) }.filterIsInstance<Snackbar.SnackbarLayout>().last()
        (snackbar.getChildAt(0) as SnackbarContentLayout).actionView.performClick()
        assertEquals(listOf<String>(), prefs.all.keys.filter { it.startsWith("bookmark_") })

        // copy verse 16 with its link
        row(reader, 15).performClick()
        reader.findViewById<View>(R.id.imageButton1).performClick()
        val clip = (reader.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("João 3:16 Porque Deus amou o mundo"))
        assertTrue(clip, clip.endsWith("https://bible-app.example/app/acf/43N/3/16"))

        // share verse 16 through the chooser
        row(reader, 15).performClick()
        reader.findViewById<View>(R.id.imageButton2).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        val chooser = shadowOf(reader).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val sent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(sent, sent.startsWith("João 3: 16 Porque Deus amou o mundo"))

        // write a note on verse 3, see its icon in the reader, then delete it
        row(reader, 2).performClick()
        reader.findViewById<View>(R.id.imageButton4).performClick()
        val editorIntent = shadowOf(reader).nextStartedActivity
        val editor = Robolectric.buildActivity(AnotacoesNew::class.java, editorIntent).setup().get()
        editor.findViewById<EditText>(R.id.anotacoesTexto).setText("Nascer de novo")
        editor.findViewById<View>(R.id.anotacoesSalvar).performClick()
        assertEquals("Nascer de novo", prefs.getString("anotacoes_42_3_3", null))
        val reopened = open("43N", "3")
        assertEquals(View.VISIBLE, row(reopened, 2).findViewById<View>(R.id.imageEdit).visibility)
        assertEquals(View.GONE, row(reopened, 3).findViewById<View>(R.id.imageEdit).visibility)
        row(reopened, 2).findViewById<View>(R.id.imageEdit).performClick()
        val again = Robolectric.buildActivity(AnotacoesNew::class.java, shadowOf(reopened).nextStartedActivity).setup().get()
        assertEquals("Nascer de novo", again.findViewById<EditText>(R.id.anotacoesTexto).text.toString())
        again.findViewById<View>(R.id.anotacoesApagar).performClick()
        assertEquals(false, prefs.contains("anotacoes_42_3_3"))
    }

    @Test
    fun marksAChapterReadAndCountsItInTheBook() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0)
        prefs.edit().putBoolean("read_43N_1", true).commit()
        val reader = open("43N", "3")
        val readRow = row(reader, 17)
        val button = readRow.findViewById<Button>(R.id.btnappinvite)
        assertEquals("Marcar como lido", button.text.toString())
        button.performClick()
        assertEquals(true, prefs.getBoolean("read_43N_3", false))
        assertEquals(2, prefs.getInt("readtotal_43N", 0))
        assertEquals("Capítulo lido", button.text.toString())
        val check = Robolectric.buildActivity(CheckViewActivity::class.java, shadowOf(reader).nextStartedActivity).setup().get()
        assertEquals("João 3 lido", check.findViewById<TextView>(R.id.checkCapitulo).text.toString())
        assertEquals("2 capítulos lidos neste livro", check.findViewById<TextView>(R.id.checkTotal).text.toString())
        button.performClick()
        assertEquals(false, prefs.getBoolean("read_43N_3", true))
        assertEquals(1, prefs.getInt("readtotal_43N", 0))
    }

    @Test
    fun apostolicaNotesStayBehindTheirPurchase() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0)
        val unpaid = open("43N", "3")
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        assertEquals(View.VISIBLE, unpaid.findViewById<View>(R.id.fabbuy).visibility)
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity",
            shadowOf(unpaid).nextStartedActivity.component!!.className)
        prompt.dismiss()

        prefs.edit().putBoolean("compra_apostolica", true).commit()
        val paid = open("43N", "3")
        assertEquals(null, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing })
        assertEquals(View.VISIBLE, paid.findViewById<View>(R.id.fabcopiarnota).visibility)
    }

    @Test
    fun playsTheChapterAudioThroughTheBoundService() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(AudioPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AudioPlaybackService::class.java), service.onBind(Intent()))
        // the chapter's audio file as the app downloads it, its verse times (album) and version (composer) tags
        val file = File(app.getExternalFilesDir(null), "/" + app.packageName + "/acf/mp3/43N_3.mp3")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(2048))
        val source = DataSource.toDataSource(app, Uri.fromFile(file))
        ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(60000, 0))
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "3,6,9,12,15,18,21")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_COMPOSER, "16")

        val reader = open("43N", "3")
        reader.findViewById<View>(R.id.imageButton5).performClick()
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.hasExtra("audio_url") }
        assertEquals("/" + app.packageName + "/acf/mp3/43N_3.mp3", start.getStringExtra("audio_url"))
        service.onStartCommand(start, 0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(service.isPlaying)
        assertEquals(View.VISIBLE, reader.findViewById<View>(ViewIds.audioPanel).visibility)
        assertEquals("01:00", reader.findViewById<TextView>(ViewIds.playRemainingTime).text.toString())

        reader.findViewById<View>(ViewIds.playVerses).performClick()
        assertEquals(false, service.isPlaying)
        reader.findViewById<View>(ViewIds.playVerses).performClick()
        assertTrue(service.isPlaying)

        reader.findViewById<View>(ViewIds.next_verse).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(service.currentPosition >= 3000)
        // copying while verse 3 plays copies that verse alone, not every verse played before it
        reader.findViewById<View>(ViewIds.next_verse).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        reader.findViewById<View>(R.id.imageButton1).performClick()
        val clip = (reader.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("João 3:3 Jesus respondeu"))

        reader.findViewById<View>(ViewIds.Speed).performClick()
        assertEquals("1.25x", reader.findViewById<Button>(ViewIds.Speed).text.toString())
        assertEquals(1.25f, app.getSharedPreferences("Options", 0).getFloat("speed_tipo", 0f))

        reader.findViewById<View>(ViewIds.exit).performClick()
        assertEquals(false, service.isPlaying)
        assertEquals(View.GONE, reader.findViewById<View>(ViewIds.audioPanel).visibility)
    }

    @Test
    fun anAudioDownloadCutOffMidwayIsNotKept() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.getExternalFilesDir(null), "/" + app.packageName + "/acf/mp3/43N_3.mp3")
        // the server announces 4096 bytes: the length check's request gets them all, the download's own
        // connection is reset once 1024 of them have been written to the file
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            var request = 0
            while (!server.isClosed) try {
                server.accept().use { socket ->
                    val reader = socket.getInputStream().bufferedReader()
                    while (reader.readLine()?.isNotEmpty() == true) continue
                    val out = socket.getOutputStream()
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 4096\r\n\r\n".toByteArray())
                    out.write(ByteArray(if (request++ == 0) 4096 else 1024))
                    out.flush()
                    if (request == 1) return@use
                    val end = System.currentTimeMillis() + 30_000
                    while (file.length() < 1024 && System.currentTimeMillis() < end) Thread.sleep(10)
                    socket.setSoLinger(true, 0)
                }
            } catch (e: IOException) {
            }
        }
        val reader = open("43N", "3")
        app.getSharedPreferences("Options", 0).edit().putString("server_url", "http://127.0.0.1:${server.localPort}").commit()
        reader.findViewById<View>(R.id.imageButton5).performClick()
        val progress = ShadowDialog.getLatestDialog()
        testing.Wait.until { !progress.isShowing }
        server.close()
        assertEquals(false, file.exists())
    }
}
