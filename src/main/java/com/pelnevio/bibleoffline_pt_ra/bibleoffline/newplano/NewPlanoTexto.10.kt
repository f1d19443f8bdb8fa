package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.os.AsyncTask
import android.support.v4.media.MediaBrowserCompat
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import app.model.VerseItem
import app.bible.ui.AssetLineReader
import utils.BibleUtils
import java.io.IOException

class NewPlanoTexto : AppCompatActivity() {
    private var verseTexts: List<String> = ArrayList()
    private var mediaBrowser: MediaBrowserCompat? = null
    lateinit var noteCounts: Array<Int?>
    lateinit var bookmarkFlags: Array<Int?>
    lateinit var bookNames2: Array<String>
    var bookCode: String? = "01O"
    var languageCode: String? = "acf"
    var currentBook: Int = 1
    private var bookName: String? = null
    var currentChapter: Int = 1
    private var backgroundColorId: Int? = null
    private var verseCount: Int = 0
    var fontIndex: Int = 0
    var typefaces = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)
    private var fontSize: Float? = null
    private var highlightColor: Int? = null
    private var fontColor: Int? = null
    private var fullscreen: Int? = null
    private var configFirst: Boolean? = null
    private var appContext: Context? = null
    private var extraContent: String? = null
    var versionId: String? = null
    var bookId: Int? = null
    var database: BibleDatabaseHelper? = null
    private var audioFiles: List<String>? = null
    private var audioReady = false
    lateinit var floatingButton: FloatingActionButton

    companion object {
        val bookCount: Int
            get() = tamnL
    }

    // Opens the chosen Bible database and builds the verse list of the current chapter.
    inner class CarregaBancoTask : AsyncTask<Void?, Void?, String?>() {
        /**
         * Runs off the main thread. Failures in either try block are only logged, and the method
         * always returns "Done!". A failure in the first block leaves later fields unset, so the
         * second block then fails too and adds nothing to secoes.
         */
        override fun doInBackground(vararg voids: Void?): String? {
            Log.v(versionTag, "CarregaBanco doInBackground")
            try {
                Log.v(versionTag, "onCreateView 1 Antes DB")
                // "apostolica" reads from notesDb and ignores its create and open errors. Every
                // other language uses database and rethrows them, which lands in the outer catch.
                if (languageCode!!.contentEquals("apostolica")) {
                    notesDb = ApostolicaDatabaseHelper(appContext)
                    try {
                        notesDb!!.createDatabase()
                    } catch (ioe: IOException) {
                    }
                    try {
                        notesDb!!.openDatabase()
                    } catch (sqle: SQLException) {
                    }
                } else {
                    database = BibleDatabaseHelper(appContext)
                    try {
                        database!!.createDatabase()
                    } catch (ioe: IOException) {
                        throw Error("Unable to create database")
                    }
                    try {
                        database!!.openDatabase()
                    } catch (sqle: SQLException) {
                        throw sqle
                    }
                }
                versionId = preferences?.getString("versaob", getString(R.string.versaob)).toString()
                Log.v(versionTag, "lingua: " + languageCode!!)
                try {
                    loadReelVerses()
                    val mDb2: SQLiteDatabase
                    // This must match the helper opened above, or the queries run against a
                    // database that was never created or opened.
                    if (languageCode!!.contentEquals("apostolica")) mDb2 = notesDb!!.writableDatabase else mDb2 = database!!.writableDatabase
                    if (!languageCode!!.contentEquals("ntlh") && !languageCode!!.contentEquals("msgpt")) bookCursor = mDb2.query("bible", arrayOf("livro", "capitulo", "versiculo", "texto"), "livro = '" + bookCode + "' and capitulo = '" + currentChapter + "'", null, null, null, null) else bookCursor = mDb2.query("bible", arrayOf("livro", "capitulo", "versiculo", "texto", "rver"), "livro = '" + bookCode + "' and capitulo = '" + currentChapter + "'", null, null, null, null)
                    // bookId is 1-based, hence the -1. Grouping by capitulo yields one row per
                    // chapter, so a book with 50 chapters gives a count of 50.
                    val cursor0 = mDb2.query("bible", arrayOf("livro", "capitulo", "versiculo", "texto"), "livro = '" + BibleUtils.getBookCode(bookId!! - 1) + "' group by capitulo", null, null, null, null)
                    totalChapters = cursor0.count
                    val cursor1 = mDb2.query("bible", arrayOf("livro", "capitulo", "versiculo", "texto"), "livro = '" + bookCode + "' group by capitulo", null, null, null, null)
                    chapterCount = cursor1.count
                    cursor0.close()
                    cursor1.close()
                    hasTitles = false
                    // hasTitles is true only when a table named 'titulos' exists in this database
                    // file.
                    val cursor = mDb2.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'titulos'", null)
                    if (cursor != null) {
                        if (cursor.count > 0) {
                            cursor.close()
                            hasTitles = true
                        }
                        cursor.close()
                    }
                    // A titulos table takes priority. Only the listed languages fall back to asset
                    // lines, matched by the prefix "<bookCode>@<chapter>@", such as "01O@3@".
                    if (hasTitles!!) {
                        cursorC = mDb2.query("titulos", arrayOf("livro", "capitulo", "versiculo", "texto", "textoadd"), "livro = '" + bookCode + "' and capitulo = '" + currentChapter + "'", null, null, null, null)
                    } else if (languageCode!!.contentEquals("acf") || languageCode!!.contentEquals("portuguese") || languageCode!!.contentEquals("kja") || languageCode!!.contentEquals("ptrecebida") || languageCode!!.contentEquals("ptantiga") || languageCode!!.contains("sqlite") || languageCode!!.contains("ntlh") || languageCode!!.contains("nvipt") || languageCode!!.contains("nvt") || languageCode!!.contains("arc")) {
                        titlesList = AssetLineReader.readLines(appContext!!, bookCode + "@" + currentChapter + "@", "3")
                    }
                } catch (sqle: SQLException) {
                    // Fecha o banco antes de repassar o erro
                    if (languageCode!!.contentEquals("apostolica")) {
                        try {
                            notesDb!!.closeDatabase()
                        } catch (ioe: IOException) {
                        }
                    } else {
                        try {
                            database!!.closeDatabase()
                        } catch (ioe: IOException) {
                        }
                    }
                    throw sqle
                }
                if (currentBook >= 1) {
                    if (currentBook > bookCursor!!.count) currentBook = 1
                } else currentBook = 1
                // The four per-verse arrays are indexed by cursor position and must be sized
                // before either loop below fills them.
                notificationTexts = arrayOfNulls(bookCursor!!.count)
                noteTexts = arrayOfNulls(bookCursor!!.count)
                indexes = IntArray(bookCursor!!.count)
                notchValues = arrayOfNulls(bookCursor!!.count)
                stopPlayback()
            } catch (e: Exception) {
                Log.v(versionTag, "VER 34 " + e.localizedMessage)
            }
            try {
                // Splitting on "<n>" yields one piece more than there are notes.
                // "a<n>x</n>b<n>y</n>" gives 3 pieces, so the count is 2. Kotlin keeps trailing
                // empty pieces, so a note at the end is still counted.
                if (languageCode!!.contentEquals("niv")) {
                    // ###################################################################
                    // Conta quantas notificações tem no capítulo
                    // ###################################################################
                    for (indice in 0 until bookCursor!!.count) {
                        bookCursor!!.moveToPosition(indice)
                        val notchValuesStr = bookCursor!!.getString(3)
                        val notchCount = ("<n>".toRegex()).split(notchValuesStr, 0).toTypedArray().size - 1
                        notchValues[indice] = notchCount
                    }
                    // ###################################################################
                }
                var strSpeechBalloon = "&#128172;"
                var strComadaInicial = ""
                for (indice in 0 until bookCursor!!.count) {
                    indexes[indice] = 0
                    bookCursor!!.moveToPosition(indice)
                    val vers = VerseItem()
                    vers.versiculo = bookCursor!!.getString(2)
                    vers.texto = bookCursor!!.getString(3)
                    vers.textoHTML = HtmlCompat.fromHtml(vers.texto, 0)
                    vers.tyfontes = typefaces[fontIndex]
                    vers.modo = themeMode
                    val v_software = currentBook - 1
                    // 0 equals View.VISIBLE. With currentBook = 3 and verses_show = 10, indexes 2
                    // to 9 show the bar and all others are invisible.
                    if (indice < verses_show && v_software <= indice) vers.audiobar = 0 else vers.audiobar = View.INVISIBLE
                    vers.fonte = textSize
                    vers.cap = currentChapter
                    vers.livro = bookCode
                    vers.linguaBan = languageCode
                    vers.visibilidade = View.VISIBLE
                    // Per-verse highlight and note keys have the form
                    // "cores_<bookNumber>_<chapter>_<verse>". A missing entry yields "".
                    vers.cores = preferences!!.getString(
                        "cores_" + BibleUtils.getBookIndex(
                            bookCode
                        ) + "_" + currentChapter + "_" + bookCursor!!.getString(2), ""
                    )
                    vers.anotacoes = preferences!!.getString(
                        "anotacoes_" + BibleUtils.getBookIndex(
                            bookCode
                        ) + "_" + currentChapter + "_" + bookCursor!!.getString(2), ""
                    )
                    // The verse column must parse as an Int. A non-numeric value throws into the
                    // outer catch and ends the whole list build at that verse.
                    vers.reels = ReelsVerses.contains(bookCursor!!.getString(2).toInt())
                    if (languageCode!!.contentEquals("niv")) {
                        // ###################################################################
                        // Conta quantas notificações tem no capítulo
                        // ###################################################################
                        val notchValuesStr = bookCursor!!.getString(3)
                        val notchCount = ("<n>".toRegex()).split(notchValuesStr, 0).toTypedArray().size - 1
                        notchValues[indice] = notchCount
                        vers.notc = notchValues[indice]
                        // noteTexts keeps each note body, wrapped in bold braces.
                        // notificationTexts keeps the <n></n> tags but swaps each body for
                        // strSpeechBalloon. U+FFFD is rewritten as "à" and "{~}" is dropped in
                        // both.
                        noteTexts[indice] = ("<b>" + bookCursor!!.getString(2) + ".</b> "
                                + (bookCursor!!.getString(3)).replace("\uFFFD", "à").replace("{~}", "")
                                .replace("<n>".toRegex(), "<b>{ ").replace("</n>".toRegex(), " }</b>"))
                        notificationTexts[indice] = ("<b>" + bookCursor!!.getString(2) + ".</b> "
                                + (bookCursor!!.getString(3)).replace("\uFFFD", "à").replace("{~}", "")
                                .replace("(?<=<n>).*?(?=</n>)".toRegex(), strSpeechBalloon))
                        // ###################################################################
                    }
                    vers.rver = bookCursor!!.getString(2)
                    // rver defaults to the verse number; only ntlh and msgpt take the separate
                    // rver column.
                    if (languageCode!!.contentEquals("ntlh") || languageCode!!.contentEquals("msgpt")) vers.rver = bookCursor!!.getString(4)
                    // ###################################################################
                    // Verifica se há texto nas notificações para serem removidas do TextView
                    // ###################################################################
                    if (languageCode!!.contentEquals("niv") && notchValues[indice]!! > 0) {
                        vers.noti = notificationTexts[indice]
                        vers.notiHTML = HtmlCompat.fromHtml(vers.noti, 0)
                    } else if (languageCode!!.contentEquals("apostolica")) {
                        // Here the balloon is appended only when aponote has an entry for this
                        // verse index.
                        if (aponote[indice] != null) strSpeechBalloon = "&#128172;" else strSpeechBalloon = ""
                        strComadaInicial = ("<b>" + vers.rver + ".</b> " + (bookCursor!!.getString(3)).replace("\uFFFD", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), "") + strSpeechBalloon)
                        // Text inside <J></J> is wrapped in a font tag whose colour depends on
                        // themeMode.
                        if (jesusWordsColored) {
                            strComadaInicial = strComadaInicial.replace("<J>", "<font color=\"" + BibleUtils.highlightColor(
                                    appContext,
                                    themeMode
                                ) + "\">").replace("</J>", "</font>")
                        }
                        vers.noti = strComadaInicial
                        vers.notiHTML = HtmlCompat.fromHtml(vers.noti, 0)
                    } else {
                        // Note bodies are stripped out, leaving empty <n></n> tags. The verse
                        // number is shown small and bold after the indent.
                        strComadaInicial = ("&nbsp&nbsp&nbsp&nbsp<small><b>" + vers.rver + "</b></small> "
                                + (bookCursor!!.getString(3)).replace("\uFFFD", "à").replace("{~}", "")
                            .replace("(?<=<n>).*?(?=</n>)".toRegex(), ""))
                        if (jesusWordsColored) {
                            strComadaInicial = strComadaInicial.replace("<J>", "<font color=\"" + BibleUtils.highlightColor(
                                    appContext,
                                    themeMode
                                ) + "\">").replace("</J>", "</font>")
                        }
                        if (languageCode!!.contentEquals("ntlh") || languageCode!!.contentEquals("msgpt")) {
                            // HTML rendering collapses raw newlines, so they become <br /> to keep
                            // line breaks.
                            strComadaInicial = strComadaInicial.replace("\n", "<br />")
                            vers.noti = strComadaInicial
                            vers.notiHTML = HtmlCompat.fromHtml(vers.noti, 0)
                            // A verse with empty text is hidden entirely rather than shown as a
                            // blank row.
                            if (bookCursor!!.getString(3).length == 0) vers.visibilidade = View.GONE
                        } else {
                            vers.noti = strComadaInicial
                            vers.notiHTML = HtmlCompat.fromHtml(strComadaInicial, 0)
                        }
                    }
                    var strTitle = ""
                    // ###################################################################
                    // Pega os títulos do capítulo
                    // ###################################################################
                    Log.v("Titulos", "${hasTitles!!} ")
                    // Titles are shown only when titleMode is 0; otherwise strTitle stays "".
                    if (titleMode == 0) {
                        if (hasTitles == false) {
                            if (titlesList != null) for (r in titlesList!!.indices) {
                                try {
                                    // Asset line fields split on "@": 2 is the verse number, 3 the
                                    // title, 4 an optional subtitle. Trailing empty fields are
                                    // dropped, so "…@Title@" has no subtitle. When several lines
                                    // match a verse, the last one wins.
                                    val cursorCompare = titlesList!![r].split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                                    if (cursorCompare[2].toInt() == bookCursor!!.getString(2).toInt()) {
                                        if (cursorCompare.size > 4) {
                                            strTitle = "<b>" + cursorCompare[3] + "</b><br />" + cursorCompare[4]
                                        } else {
                                            strTitle = "<b>" + cursorCompare[3] + "</b>"
                                        }
                                    }
                                } catch (e: NullPointerException) {
                                }
                            }
                        } else {
                            try {
                                // titulos columns by position: 2 verse, 3 title, 4 textoadd
                                // (subtitle). A literal "\sc" marker is removed from the title,
                                // and the last matching row wins. Any error here skips titles for
                                // this verse only.
                                for (ind in 0 until cursorC!!.count) {
                                    cursorC!!.moveToPosition(ind)
                                    if (cursorC!!.getString(2).toInt() == bookCursor!!.getString(2).toInt()) {
                                        if (cursorC!!.getString(4).length > 0) {
                                            strTitle = "<b>" + cursorC!!.getString(3).replace("\\sc", "") + "</b><br />" + cursorC!!.getString(4)
                                        } else {
                                            strTitle = "<b>" + cursorC!!.getString(3).replace("\\sc", "") + "</b>"
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                    Log.v("Titulos 2", "$strTitle ")
                    vers.titulo = strTitle
                    // Verse rows clear every trailer flag, so the adapter treats them as plain
                    // verses.
                    vers.copyright = false
                    vers.read = false
                    vers.nvt = false
                    vers.publicidade = false
                    vers.audiocopy = false
                    vers.corAccent = CorAccent
                    vers.getBookmarkBack = BibleUtils.bookmarkBackground(vers.cores, appContext)
                    vers.getTextColor = BibleUtils.textColor(vers.cores, appContext, themeMode)
                    secoes!!.add(vers)
                }

                // ###################################################################
                // Capítulo Read
                // ###################################################################
                val readItem = VerseItem()
                readItem.read = true
                readItem.copyright = false
                readItem.audiocopy = false
                readItem.cap = currentChapter
                readItem.livro = bookCode
                readItem.linguaBan = languageCode
                readItem.readkey = readkey
                readItem.readtotalkey = readtotalkey
                readItem.readchapter = readchapter
                readItem.nvt = false
                readItem.publicidade = false
                secoes!!.add(readItem)
                // ###################################################################
                // Publicidade NVT
                // ###################################################################
                if (languageCode!!.contentEquals("nvt")) {
                    val rc = FirebaseRemoteConfig.getInstance()
                    var nvt_text = "Adquira a vers\u00e3o f\u00edsica da NVT"
                    var nvt_link = "https://www.amazon.com.br/dp/B07CPDVQTK?&amp;tag=YOUR_ASSOCIATE_TAG"
                    // Remote Config values replace the built-in defaults only when non-empty.
                    // nvtTextSize has no local fallback.
                    if (rc.getString("nvttext").length != 0) nvt_text = rc.getString("nvttext")
                    if (rc.getString("nvtlink").length != 0) nvt_link = rc.getString("nvtlink")
                    val nvt_text_size = rc.getLong("nvtTextSize").toFloat()
                    val vers = VerseItem()
                    vers.read = false
                    vers.audiocopy = false
                    vers.copyright = false
                    vers.texto = nvt_text
                    vers.textoHTML = HtmlCompat.fromHtml(nvt_text, 0)
                    vers.fonte = nvt_text_size
                    vers.titulo = nvt_text
                    // For this row readkey carries the link rather than a read key.
                    vers.readkey = nvt_link
                    vers.nvt = true
                    vers.publicidade = false
                    secoes!!.add(vers)
                }
                // ###################################################################
                // Capítulo publicidade Free
                // ###################################################################
                if (!premium) {
                    if (showAds) {
                        val vers = VerseItem()
                        vers.read = false
                        vers.audiocopy = false
                        vers.copyright = false
                        vers.nvt = false
                        vers.publicidade = true
                        vers.cap = currentChapter
                        vers.livro = bookCode
                        vers.linguaBan = languageCode
                        vers.readkey = readkey
                        vers.readtotalkey = readtotalkey
                        vers.readchapter = readchapter
                        secoes!!.add(vers)
                    }
                }
                // ###################################################################
                // Copyright
                // ###################################################################
                if (languageCode!!.contentEquals("ara")) {
                    val vers = VerseItem()
                    vers.copyright = false
                    vers.audiocopy = true
                    vers.read = false
                    vers.nvt = false
                    vers.linguaBan = languageCode
                    vers.publicidade = false
                    vers.texto = BibleUtils.audioCopyright(languageCode!!, appContext)
                    vers.textoHTML = HtmlCompat.fromHtml(vers.texto, 0)
                    secoes!!.add(vers)
                }
                val vers = VerseItem()
                vers.copyright = true
                vers.audiocopy = false
                vers.read = false
                vers.nvt = false
                vers.linguaBan = languageCode
                vers.publicidade = false
                vers.texto = BibleUtils.copyrightText(languageCode!!, appContext)
                vers.textoHTML = HtmlCompat.fromHtml(vers.texto, 0)
                secoes!!.add(vers)
            } catch (e: Exception) {
                Log.v(versionTag, "VER 33 " + e.localizedMessage)
            }
            return "Done!"
        }
    }
}
