package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import utils.BibleUtils.getBookIndex
import utils.BibleUtils.convertSQL
import utils.BibleUtils.getBookNames
import utils.BibleUtils.lightTema
import utils.BibleUtils.getColorFromAttr

class TextoBiblicoActivity : AppCompatActivity() {

    private var mContext: Context? = null
    private var loaderC: ApostolicaDatabaseHelper? = null
    private var bound: Boolean = false // TRUE if bound to the service
    private lateinit var titlivro: String
    private var chapterNumber: Int? = null
    private var language: String? = null

    private var bannerRect: Boolean = false
    private var book: String? = null
    private var bookAbbrev: String? = null
    private var chapter: Int? = null
    private var modo: Int? = null
    private var book2: String? = null
    private var history: ArrayList<String>? = null

    private var menuFlag: Boolean? = null
    lateinit var aponote: Array<String>

    //Default Ver Biblia
    private var linguaBan: String = "acf"
    private var fontIndex = 1

    private var analytics: FirebaseAnalytics? = null
    private lateinit var modeMenuItem3: MenuItem
    private lateinit var modeMenuItem2: MenuItem
    private var adView: AdView? = null
    //Conexao com Audio
    private val audioConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Called asynchronously after bindService; until then bound stays false.
            bound = true
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bound = false
        }
    }
    private var audioHelper: BibleDatabaseHelper? = null
    private var audioEnabled: Boolean = false
    private lateinit var textnotas: TextView
    private var accentColor: Int = 0

    private val langClickListener = View.OnClickListener {
        startActivity(Intent(this, LangSplitDialogActivity::class.java))
    }

    val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = this
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            // activeNetworkInfo is null when there is no active network, which counts as offline.
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        }

    val isReady: Boolean
        get() = bannerRect

    fun getVerses(): ArrayList<String>? {
        return history
    }

    fun shareExplanation() {
        val explanation = textnotas.text.toString()
        val explanationMenu = getString(R.string.apo_biblia_menu)
        // Reads the books list that onCreateOptionsMenu fills from linguaBan.
        val book = books[getBookIndex(book)]
        val chapter = chapter

        // The two escapes form one supplementary character as a surrogate pair; every occurrence
        // is removed from the note text before it is shared.
        val explanationClean = explanation.replace("\ud83d\udcac", "")
        val text = "Explicação da passagem $book $chapter:$explanationClean - $explanationMenu"

        var intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        // If no app handles ACTION_SEND, startActivity throws; the exception is swallowed, so
        // sharing silently does nothing.
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)))
        } catch (e: Exception) {
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (menu != null) {
            // The menu can be created again after invalidation; clearing first keeps items from
            // being inflated twice.
            menu.clear()
            val inflater = menuInflater
            inflater.inflate(R.menu.new_menu_bible, menu)
            // modo must be set before the menu is built, or the non-null assertion throws.
            if (lightTema(modo!!)) {
                val total = menu.size()
                for (i in 0 until total) {
                    val item = menu.getItem(i)
                    // Items without an icon are skipped.
                    val icon = item.icon ?: continue
                    // mutate() gives this item its own drawable, so the white filter does not tint
                    // other users of the same icon resource.
                    icon.mutate()
                    icon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }

            // Book names are reloaded on every menu build so titles follow the current linguaBan.
            books = getBookNames(linguaBan, mContext!!)

            modeMenuItem = menu.findItem(R.id.bible_livros)
            val bookLayout = MenuItemCompat.getActionView(modeMenuItem)
            val livroView = bookLayout.findViewById<View>(R.id.bible_mode_livro)
            val livroButton = livroView as Button
            // With no book set, the button keeps the text from the layout.
            if (book != null) {
                titlivro = books[getBookIndex(book)]
                livroButton.text = titlivro
            }

            val capMenu = menu.findItem(R.id.bible_cap)
            modeMenuItem2 = capMenu
            val capView = MenuItemCompat.getActionView(modeMenuItem2).findViewById<View>(R.id.bible_mode_cap)
            val capButton = capView as Button
            if (chapter != null) {
                capButton.text = chapter.toString()
            }

            val searchMenu = menu.findItem(R.id.imagebusca)
            searchMenu.isVisible = false

            val versionMenu = menu.findItem(R.id.changeVer)
            versionMenu.isVisible = false

            val langMenu = menu.findItem(R.id.bible_lang)
            modeMenuItem3 = langMenu
            modeMenuItem3.isVisible = false
            val langView = MenuItemCompat.getActionView(modeMenuItem3).findViewById<View>(R.id.bible_mode_cap)
            val langButton = langView as Button
            if (book2 != null) {
                langButton.text = book2.toString()
            } else {
                langButton.text = convertSQL(linguaBan)
            }
            langButton.setOnClickListener(langClickListener)
            langButton.visibility = View.GONE

            // cor do texto de acordo com o tema
            if (lightTema(modo!!)) {
                capButton.setTextColor(Color.WHITE)
                livroButton.setTextColor(Color.WHITE)
                langButton.setTextColor(Color.WHITE)
            } else {
                capButton.setTextColor(Color.BLACK)
                livroButton.setTextColor(Color.BLACK)
                langButton.setTextColor(Color.BLACK)
            }
            // Resource id 0 removes the button backgrounds, leaving only the text.
            capButton.setBackgroundResource(0)
            livroButton.setBackgroundResource(0)
            langButton.setBackgroundResource(0)
            // Both flags are reset each time the menu is rebuilt.
            audioEnabled = false
            menuFlag = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        //Encerra o Ads
        adView?.destroy()

        audioHelper?.close()
        loaderC?.close()
        // bound is true only after onServiceConnected, so unbindService is called only for a live
        // connection.
        if (bound) {
            unbindService(audioConnection)
            bound = false
        }
        Log.v(logTag, "Entrei e Destroy o app")
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            android.R.id.home -> {
                //Fecha e Retorna para Activity Activity
                onBackPressed()
                return true
            }
            R.id.imagebusca -> {
                //Ativa a busca por palavra-chave
                val intent = Intent(this, NewBuscaActivity::class.java)
                startActivity(intent)
                return true
            }
            R.id.imageaudio -> {
                playAudio(true)
                return true
            }
            R.id.changeFont -> {
                //Registra no Firebase
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "main")
                    params.putString("versionsid", linguaBan)
                    // If analytics is null, the assertion throws inside the try, so only the event
                    // is lost and the font screen still opens.
                    analytics!!.logEvent("changeFont", params)
                } catch (e: Exception) {
                    //Erro ignorado
                }

                val settingsFonts = Intent(this@TextoBiblicoActivity,
                        FontMainActivity::class.java)
                settingsFonts.putExtra("bibleoffline.sal.LIVRO", book)
                settingsFonts.putExtra("bibleoffline.sal.CAP", bookAbbrev)
                settingsFonts.putExtra("bibleoffline.sal.VER", language)
                settingsFonts.putExtra("bibleoffline.sal.BOL", true)
                // Opens the font screen without a transition animation.
                settingsFonts.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                startActivity(settingsFonts)
                return true
            }
            R.id.changeVer -> {
                //Registra no Firebase
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "main")
                    params.putString("versionsid", linguaBan)
                    // Same handling as changeFont: a logging failure does not block opening the
                    // language dialog.
                    analytics!!.logEvent("changeSplit", params)
                } catch (e: Exception) {
                    //Erro ignorado
                }

                //Ativa Activity Dialog Lang
                val splitIntent = Intent(this@TextoBiblicoActivity,
                        LangSplitDialogActivity::class.java)
                startActivity(splitIntent)
                return true
            }

            R.id.imageclear -> {
                refreshVerses()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }

    }

    override fun onPause() {
        super.onPause()
        Log.v(logTag, "Entrei final Pause")
        adView?.pause()
    }


    override fun onResume() {
        super.onResume()
        // chapterNumber returns to 1 on every resume, including coming back from the font or
        // language screens.
        chapterNumber = 1
        adView?.resume()
    }

    override fun onStart() {
        super.onStart()
        Log.v(logTag, "START")
        try {
            val audio = Intent(this, AudioPlaybackService::class.java)
            // BIND_AUTO_CREATE starts the service if it is not running. Any failure is ignored, so
            // the screen still opens without audio and bound stays false.
            bindService(audio, audioConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            //Erro ignorado
        }

    }

    /**
     * Reads the theme's accent color.
     */
    fun loadAccentColor() {
        accentColor = getColorFromAttr(mContext!!, R.attr.colorAccent)
    }

    /**
     * Label for a playback speed; other values show as 1.00x.
     */
    fun formatSpeedLabel(speed: Float): String {
        // Matches use exact float equality, so a speed computed by arithmetic that lands near but
        // not exactly on, say, 0.9f falls through to 1.00x.
        if (speed == 0.75f) {
            return "0.75x"
        } else if (speed == 0.9f) {
            return "0.90x"
        } else if (speed == 1f) {
            return "1.00x"
        } else if (speed == 1.25f) {
            return "1.25x"
        } else if (speed == 1.5f) {
            return "1.50x"
        } else {
            // Any speed not in the list, such as 2f or 0f, is labelled 1.00x.
            return "1.00x"
        }
    }

    companion object {
        private val logTag = TextoBiblicoActivity::class.java.simpleName
    }

}
