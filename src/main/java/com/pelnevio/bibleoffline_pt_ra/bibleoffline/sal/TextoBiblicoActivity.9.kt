package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.annotation.SuppressLint
import android.database.Cursor
import android.database.SQLException
import android.graphics.Typeface
import android.os.AsyncTask
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.model.VerseItem
import app.bible.ui.AssetLineReader
import utils.BibleUtils
import java.io.IOException

class TextoBiblicoActivity : AppCompatActivity() {
    private var bookNumber: Int? = null
    private var book: String? = null
    private var chapter: Int? = null
    private var book2: String? = null
    private var chapter2: Int? = null
    private var chapterCount: Int? = null
    private var colorIndex: Int? = null
    private var menuFlag: Boolean? = null
    private var newsCount: Int? = null
    private var bookNames: Array<String?>? = null
    var noteColors: Array<Int?>? = null
    private var chapterNames: Array<String?>? = null
    var myDbHelper: BibleDatabaseHelper? = null
    var myDbHelperAPO: ApostolicaDatabaseHelper? = null
    var Query: Cursor? = null
    var QueryTitulos: Cursor? = null

    var finished: Boolean? = null
    private var audioEnabled: Boolean = false
    private var adLoaded: Boolean = false

    private var verseCount: Int = 0

    var zapa: ArrayList<String>? = null

    private var verses: MutableList<VerseItem>? = null

    var typefaces = arrayOf(
        Typeface.DEFAULT,
        Typeface.MONOSPACE,
        Typeface.SANS_SERIF,
        Typeface.SERIF
    )

    var versionId: String = "acf"

    var fontIndex = 1

    var apoNotes: Array<String?>? = null
    var verseNotes: Array<String?>? = null
    var noteTexts: Array<String?>? = null

    private var alternateMode = 2
    var selectionArray: IntArray? = null
    lateinit var langClickListener: View.OnClickListener

    lateinit var clickListener: View.OnClickListener
    var autoScroll: Boolean = true
    var lastChapter: Int? = null
    var chapterEnd: Int? = null

    private var audioVerseLimit = 0
    /**
     * Returns "" when chapterStart is null or non-zero. When several entries match the verse, the
     * last one wins because the scan never stops early.
     */
    private fun findTitle(): String {
        var title = ""
        val ehTitulo = chapterStart

        if (ehTitulo == null) return ""
        if (ehTitulo == 0) {
            // finished is false when the chapter has no "titulos" table, so titles come from the
            // zapa lines. Any other value, including null, reads the titles cursor instead.
            if (finished == false) {
                if (zapa == null) return ""

                // Each line is split on "@": field 2 is the verse number, 3 the title and 4 an
                // optional subtitle. "x@1@3@Title@Sub" gives verse 3 with a subtitle.
                // "x@1@3@Title@" loses its trailing empty field and gives no subtitle.
                for (verseString in zapa!!) {
                    val parts =
                        verseString.split("@".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                    val verseNumber = parts[2]

                    try {
                        // compara como inteiro
                        if (verseNumber.toInt() == Query!!.getString(2).toInt()) {
                            title = if (parts.size > 4) {
                                "<b>${parts[3]}</b><br />${parts[4]}"
                            } else {
                                "<b>${parts[3]}</b>"
                            }
                        }
                    } catch (e: NullPointerException) {
                    }
                }
            } else {
                // A null titles cursor throws inside this try, and the method then returns "".
                val count = try {
                    QueryTitulos!!.count
                } catch (e: Exception) {
                    title = ""
                    return title
                }

                for (z in 0 until count) {
                    try {
                        QueryTitulos!!.moveToPosition(z)
                        val numNota = QueryTitulos!!.getString(2).toInt()
                        if (numNota == Query!!.getString(2).toInt()) {
                            if (QueryTitulos!!.getString(4).isNotEmpty()) {
                                // The Kotlin literal "\\sc" is the two characters backslash-s
                                // followed by c. Each of them is removed from the title text.
                                title = "<b>${QueryTitulos!!.getString(3).replace("\\sc", "")}</b>" +
                                        "<br />${QueryTitulos!!.getString(4)}"
                            } else {
                                title = "<b>${QueryTitulos!!.getString(3).replace("\\sc", "")}</b>"
                            }
                        }
                    } catch (e: NullPointerException) {
                        // Any failure stops the scan, and the method keeps whatever title was
                        // found before it.
                        break
                    } catch (e: Exception) {
                        break
                    }
                }
            }
        }
        return title
    }

    /**
     * The inner task holds a reference to this activity for as long as it runs.
     */
    @SuppressLint("StaticFieldLeak")
    inner class BackgroundLoadTask : AsyncTask<Void?, Void?, String?>() {
        override fun doInBackground(vararg params: Void?): String? {
            Log.v(logTag, "CarregaBanco doInBackground")
            // A failure in loadDatabases is only logged. loadVerses still runs against whatever
            // state was loaded and catches its own failures.
            loadDatabases()?.let {
                Log.v(logTag, "VER 34 ${it.localizedMessage}")
            }
            return loadVerses()
        }
    }

    /**
     * Opens the database and loads the chapter cursors. Returns the exception caught, or null.
     */
    private fun loadDatabases(): Throwable? {
        try {
            Log.v(logTag, "onCreateView 1 Antes DB")

            if (versionId == "apostolica") {
                myDbHelperAPO = ApostolicaDatabaseHelper(contextOf)
                try {
                    myDbHelperAPO!!.prepareDatabase()
                } catch (e: IOException) {
                }

                try {
                    myDbHelperAPO!!.openDatabase()
                } catch (sqle: SQLException) {
                }
            } else {
                myDbHelper = BibleDatabaseHelper(contextOf)
                try {
                    myDbHelper!!.prepareDatabase()
                } catch (e: IOException) {
                    // Error is not an Exception, so the outer catch does not stop it and it leaves
                    // doInBackground.
                    throw Error("Unable to create database")
                }

                try {
                    myDbHelper!!.openReadOnly()
                } catch (sqle: SQLException) {
                    throw sqle
                }
            }

            val prefs = sharedPreferences!!
            // The helper opened above was chosen from versionId before this read. The database
            // picked below follows the value read here.
            versionId = prefs.getString("versaob", getString(R.string.versaob)).toString()
            Log.v(logTag, "lingua: "+  versionId)

            try {
                val db = if (versionId == "apostolica") {
                    myDbHelperAPO!!.writableDatabase
                } else {
                    myDbHelper!!.writableDatabase
                }

                // Only ntlh and msgpt select a fifth column, "rver". loadVerses reads it as column
                // 4 for those versions.
                if (versionId != "ntlh" && versionId != "msgpt") {
                    Query = db.query(
                        "bible",
                        arrayOf("livro", "capitulo", "versiculo", "texto"),
                        "livro = ? and capitulo = ?",
                        arrayOf(bookName.toString(), chapterNumber.toString()),
                        null,
                        null,
                        null
                    )
                } else {
                    // NTLH / MSG
                    Query = db.query(
                        "bible",
                        arrayOf("livro", "capitulo", "versiculo", "texto", "rver"),
                        "livro = ? and capitulo = ?",
                        arrayOf(bookName.toString(), chapterNumber.toString()),
                        null,
                        null,
                        null
                    )
                }
                val columns = arrayOf("livro", "capitulo", "versiculo", "texto")
                // Putting "group by capitulo" in the selection makes the row count the number of
                // distinct chapters. lastChapter counts for the book at currentIndex - 1, and
                // chapterEnd counts for bookName.
                val otherCursor = db.query("bible", columns,
                    "livro = ? group by capitulo",
                    arrayOf(BibleUtils.getBookCode(currentIndex!! - 1).toString()), null, null, null)
                lastChapter = otherCursor.count

                val otherCursor2 = db.query(
                    "bible",
                    arrayOf("livro", "capitulo", "versiculo", "texto"),
                    "livro = ? group by capitulo",
                    arrayOf(bookName.toString()),
                    null,
                    null,
                    null
                )
                chapterEnd = otherCursor2.count
                otherCursor.close()
                otherCursor2.close()

                // títulos e notas
                finished = false
                // A non-empty result means the table "titulos" exists, so titles are read from it
                // and not from the asset lines.
                val cTermino = db.rawQuery(
                    "select DISTINCT tbl_name from sqlite_master where tbl_name = 'titulos'",
                    null
                )
                if (cTermino != null) {
                    if (cTermino.count > 0) {
                        cTermino.close()
                        finished = true
                    }
                    cTermino.close()
                }

                if (finished!!) {
                    QueryTitulos = db.query(
                        "titulos",
                        arrayOf("livro", "capitulo", "versiculo", "texto", "textoadd"),
                        "livro = ? and capitulo = ?",
                        arrayOf(bookName.toString(), chapterNumber.toString()),
                        null,
                        null,
                        null
                    )
                } else {
                    // For versions not in this list zapa is not assigned here, and when it is null
                    // findTitle returns "".
                    if (versionId == "acf" || versionId == "portuguese" || versionId =="kja" || versionId =="ptrecebida" || versionId =="ptantiga" || versionId.contains("sqlite")  || versionId.contains("ntlh")  || versionId.contains("nvipt") || versionId.contains("nvt") || versionId.contains("arc")  ) {
                         zapa = AssetLineReader
                            .readLinesContaining(contextOf!!, bookName + "@" + chapterNumber + "@","3")
                    }
                }
            } catch (sqle: SQLException) {
                // After a query failure the database is recreated, and the SQLException is
                // returned either way. An IOException from createDatabase is ignored.
                try {
                    if (versionId == "apostolica") myDbHelperAPO!!.createDatabase() else myDbHelper!!.createDatabase()
                } catch (e: IOException) {
                } catch (e: Exception) {
                    return e
                }
                return sqle
            }

            // fontIndex must lie in 1..row count, otherwise it resets to 1. With 5 rows, 7 becomes
            // 1.
            fontIndex = if (fontIndex in 1..Query!!.count) {
                fontIndex
            } else {
                1
            }
            // These arrays are sized to the chapter's row count, and loadVerses indexes them by
            // row position.
            verseNotes = arrayOfNulls(Query!!.count)
            noteTexts = arrayOfNulls(Query!!.count)
            selectionArray = IntArray(Query!!.count)
            noteColors = arrayOfNulls(Query!!.count)
            updatePlayerUi()
        } catch (e: Exception) {
            return e
        }

        return null
    }

    /**
     * Build the verse list. Returns the "Done!" marker.
     */
    private fun loadVerses(): String {
        try {
            // NVI: contagem de notas por versículo
            if (versionId == "niv") {
                val rows = Query!!.count
                for (i in 0 until rows) {
                    Query!!.moveToPosition(i)
                    val nota = Query!!.getString(3)
                    var numero = 0
                    // Splitting on "<n>" yields one more piece than there are notes.
                    // "a<n>x</n>b<n>y</n>" splits into 3 pieces, which gives 2 notes.
                    Regex("""<n>""").split(nota, 0).forEach { it ->
                        numero++
                    }
                    noteColors!![i] = numero - 1
                }
            }
            val verseRows = Query!!.count
            for (i in 0 until verseRows) {
                selectionArray!![i] = 0
                Query!!.moveToPosition(i)

                var item = VerseItem().apply {
                    versiculo = Query!!.getString(2)
                    texto = Query!!.getString(3)
                    textoHTML = HtmlCompat.fromHtml(texto, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    tyfontes = typefaces[chapterIndex]
                    modo = noteCount
                    // The audio bar shows for rows from fontIndex - 1 up to, but not including,
                    // fontSizeStep. With fontIndex 2 and fontSizeStep 4, rows 1 to 3 show it.
                    audiobar = if (i < fontSizeStep && fontIndex - 1 <= i) View.VISIBLE else View.INVISIBLE
                    fonte = fontScale
                    cap = chapterNumber
                    livro = bookName
                    linguaBan = versionId
                }

                item.visibilidade = View.VISIBLE

                val prefs = sharedPreferences!!
                val livroClean = BibleUtils.getBookIndex(bookName)
                // Keys have the form "cores_<bookIndex>_<chapter>_<verse>". They default to ""
                // when nothing was stored.
                val keyCores = "cores_${livroClean}_${chapterNumber}_${Query!!.getString(2)}"
                item.cores = prefs.getString(keyCores, "")

                val keyAnot = "anotacoes_${livroClean}_${chapterNumber}_${Query!!.getString(2)}"
                item.anotacoes = prefs.getString(keyAnot, "")

                // NVI notas
                if (versionId == "niv") {
                    var contador = 0
                    Regex("""<n>""").split(Query!!.getString(3), 0).forEach { it ->
                        contador++
                    }
                    noteColors!![i] = contador - 1
                    item.notc = noteColors!![i]

                    // This text keeps each note inline, written as bold "{ note }".
                    noteTexts!![i] =
                        "<b>" + Query!!.getString(2) + ".</b> " +
                                Regex("""</n>""").replace(
                                    Regex("""<n>""").replace(
                                        Query!!.getString(3).replace("\uFFFD", "à")
                                            .replace("{~}", ""),
                                        "<b>{ "
                                    ), " }</b>"
                                )

                    // Each note body becomes a speech-bubble entity while its <n></n> tags remain.
                    // "." does not match a newline, so a note that spans lines is left as it is.
                    verseNotes!![i] =
                        "<b>" + Query!!.getString(2) + ".</b> " +
                                Regex("(?<=<n>).*?(?=</n>)").replace(
                                    Query!!.getString(3).replace("\uFFFD", "à")
                                        .replace("{~}", ""),
                                    "&#128172;"
                                )
                }

                // rver defaults to the verse number. ntlh and msgpt take their own verse label
                // from column 4.
                item.rver = Query!!.getString(2)
                if (versionId == "ntlh" || versionId == "msgpt") {
                    item.rver = Query!!.getString(4)
                }

                var handled = false
                // A NIV verse with at least one note shows the bubble form. Every other row falls
                // through to the generic path below.
                if (versionId == "niv") {
                    val nc = noteColors!![i]!!
                    if (nc > 0) {
                        item.noti = verseNotes!![i]
                        item.notiHTML = HtmlCompat.fromHtml(item.noti ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
                        handled = true
                    }
                }

                if (!handled) {
                    if (versionId == "apostolica") {
                        // apoNotes is indexed by row, so it must hold at least as many entries as
                        // the cursor has rows.
                        val temNota = (apoNotes!![i] != null)
                        val iconeNota = if (temNota) "&#128172;" else ""
                        var convert = "<b>" + item.rver + ".</b> " +
                                Regex("(?<=<n>).*?(?=</n>)").replace(Query!!.getString(3).replace("\uFFFD", "à").replace("{~}", ""), "") +
                                iconeNota
                        // When autoScroll is false, the <J> tags are left in the string passed to
                        // HtmlCompat.
                        if (autoScroll) {
                            convert = convert.replace(
                                "<J>",
                                "<font color=\"" + BibleUtils.highlightColor(
                                    contextOf,
                                    noteCount
                                ) + "\">"
                            ).replace("</J>", "</font>")
                        }
                        item.noti = convert
                        item.notiHTML = HtmlCompat.fromHtml(convert, HtmlCompat.FROM_HTML_MODE_LEGACY)
                    } else {
                        var convert = "&nbsp&nbsp&nbsp&nbsp<small><b>" + item.rver + "</b></small> " +
                                Regex("(?<=<n>).*?(?=</n>)").replace(Query!!.getString(3).replace("\uFFFD", "à").replace("{~}", ""), "")
                        if (autoScroll) {
                            convert = convert.replace(
                                "<J>",
                                "<font color=\"" + BibleUtils.highlightColor(
                                    contextOf,
                                    noteCount
                                ) + "\">"
                            ).replace("</J>", "</font>")
                        }
                        if (versionId == "ntlh"  || versionId == "msgpt") {
                            convert = convert.replace("\n","<br />")
                            item.noti = convert
                            item.notiHTML = HtmlCompat.fromHtml(item.noti ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)
                            // Rows with empty text are hidden here, not dropped, so row positions
                            // still line up with the arrays.
                            if (Query!!.getString(3).isEmpty()) {
                                item.visibilidade = View.GONE
                            }
                        } else {
                            item.noti = convert
                            item.notiHTML = HtmlCompat.fromHtml(convert, HtmlCompat.FROM_HTML_MODE_LEGACY)
                        }
                    }
                }

                Log.v("Titulos", finished!!.toString() + " ")
                val title = findTitle()
                Log.v("Titulos 2", title + " ")
                item.titulo = title

                item.copyright = false
                item.read = false
                item.nvt = false
                item.publicidade = false
                item.audiocopy = false
                item.corAccent = position
                item.getBookmarkBack = BibleUtils.bookmarkBackground(item.cores, contextOf )
                item.getTextColor = BibleUtils.textColor(item.cores, contextOf,noteCount)
                verses!!.add(item)
            }

            // item de leitura do capítulo
            var item2 = VerseItem()
            item2.read = true
            item2.copyright = false
            item2.audiocopy = false
            item2.cap = chapterNumber
            item2.livro = bookName
            item2.linguaBan = versionId
            item2.readkey = readKey
            item2.readtotalkey = readTotalKey
            item2.readchapter = showNotes
            item2.nvt = false
            item2.publicidade = false
            verses!!.add(item2)

            if (versionId == "nvt") {
                val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
                var adText = "Adquira a versão física da NVT"
                var amazonLink = "https://www.amazon.com.br/dp/B07CPDVQTK?&amp;tag=AFFILIATE_TAG"
                // An empty Remote Config value keeps the built-in text or link. getLong returns 0
                // when "nvtTextSize" is unset.
                if (mFirebaseRemoteConfig.getString("nvttext").isNotEmpty())
                    adText = mFirebaseRemoteConfig.getString("nvttext")
                if (mFirebaseRemoteConfig.getString("nvtlink").isNotEmpty())
                    amazonLink = mFirebaseRemoteConfig.getString("nvtlink")
                val textoAdFont = mFirebaseRemoteConfig.getLong("nvtTextSize")

                item2 = VerseItem()
                item2.read = false
                item2.audiocopy = false
                item2.copyright = false
                item2.texto = adText
                item2.fonte = textoAdFont.toFloat()
                item2.titulo = adText
                item2.readkey = amazonLink
                item2.nvt = true
                item2.publicidade = false
                verses!!.add(item2)
            }

            // The publicidade row is added only when isPlaying is false and isReady is true.
            if (!isPlaying && isReady) {
                item2 = VerseItem()
                item2.read = false
                item2.audiocopy = false
                item2.copyright = false
                item2.nvt = false
                item2.publicidade = true
                item2.cap = chapterNumber
                item2.livro = bookName
                item2.linguaBan = versionId
                item2.readkey = readKey
                item2.readtotalkey = readTotalKey
                item2.readchapter = showNotes
                verses!!.add(item2)
            }

            if (versionId == "ara") {
                item2 = VerseItem()
                item2.copyright = false
                item2.audiocopy = true
                item2.read = false
                item2.nvt = false
                item2.linguaBan = versionId
                item2.publicidade = false
                item2.texto = BibleUtils.audioCopyright(versionId,contextOf)
                item2.textoHTML = HtmlCompat.fromHtml(item2.texto, 0)
                verses!!.add(item2)
            }

            item2 = VerseItem()
            item2.copyright = true
            item2.audiocopy = false
            item2.read = false
            item2.nvt = false
            item2.linguaBan = versionId
            item2.publicidade = false
            item2.texto =  BibleUtils.copyrightText(versionId,contextOf)
            item2.textoHTML = HtmlCompat.fromHtml(item2.texto, 0)
            verses!!.add(item2)
        } catch (e: Exception) {
            Log.v(logTag, "VER 33 ${e.localizedMessage}")
        }

        return "Done!"
    }

    companion object{
        private val logTag: String = TextoBiblicoActivity::class.java.simpleName
        private val logTagSecondary: String = TextoBiblicoActivity::class.java.name
    }


}
