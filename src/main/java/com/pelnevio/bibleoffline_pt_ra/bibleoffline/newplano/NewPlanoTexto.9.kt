package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.MenuItemCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangSplitDialogActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.settings.FontMainActivity
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import model.Position
import app.model.VerseItem
import utils.BibleUtils
import java.util.ArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class NewPlanoTexto : AppCompatActivity() {
    private var longClickList = ArrayList<Position>()

    var versionId: String = "acf"

    private var bookCode: String? = "01O"

    private var chapter: Int = 1

    private lateinit var verseItems: List<VerseItem>

    private var paused = false

    lateinit var bookNames2: Array<String>

    lateinit var livros: Array<String>

    lateinit var modeMenuItem: MenuItem

    private lateinit var adView: AdView

    private lateinit var chapterMenuItem: MenuItem

    private lateinit var langMenuItem: MenuItem

    var database: BibleDatabaseHelper? = null
    var dbdate: ApostolicaDatabaseHelper? = null

    var bibleCursor: Cursor? = null
    var dateCursor: Cursor? = null

    private var extraContent: String? = null
    private var extraStart: Int = 0

    private var currentPosition: Int = 0

    private lateinit var bookTitle: String

    private var chapterKey: String? = null

    private var textColorId: Int? = null

    private var appContext: Context? = null

    var lastIndex: Int? = null

    var position: Int = 0

    var loaded: Boolean = false

    lateinit var linearLayout: LinearLayout

    lateinit var noti: Array<String>
    lateinit var note: Array<String>
    lateinit var notc: Array<Int>
    lateinit var radif: IntArray

    lateinit var readkey: String

    lateinit var progressBar: ProgressBar
    private var audioReady = false
    private var pendingLoad: Boolean? = null
    private lateinit var mediaBrowser: MediaBrowserCompat

    private var analytics: FirebaseAnalytics? = null

    private val executorService: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()

    private val fontSizeListener = View.OnClickListener {
        startActivity(Intent(this, LangSplitDialogActivity::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.run {
            clear()
            menuInflater.inflate(R.menu.new_menu_bible, menu)

            // textColorId must be set before the menu is built, since the !! throws otherwise; the
            // same check decides icon tint and button text color below.
            if (BibleUtils.lightTema(textColorId!!)) {
                for (i in 0 until size()) {
                    val drawable = getItem(i).icon
                    // mutate() gives this drawable its own state, so the white filter does not
                    // spill onto other users of the same icon resource.
                    drawable?.mutate()
                    drawable?.setColorFilter(
                        ContextCompat.getColor(
                            this@NewPlanoTexto,
                            R.color.white
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
            bookNames2 = BibleUtils.getBookNames(versionId, appContext!!)

            modeMenuItem = findItem(R.id.bible_livros)

            val bookButton = MenuItemCompat.getActionView(modeMenuItem)
                .findViewById<View>(R.id.bible_mode_livro) as Button

            if (bookCode != null) {
                // livros must already be filled and indexed the same way as BibleUtils.getBookIndex;
                // bookTitle stays unset when bookCode is null.
                bookTitle = livros[BibleUtils.getBookIndex(bookCode)]
                bookButton.text = bookTitle
            }

            chapterMenuItem = findItem(R.id.bible_cap)
            val chapterButton = MenuItemCompat.getActionView(chapterMenuItem)
                .findViewById<View>(R.id.bible_mode_cap) as Button
            chapterButton.text = chapter.toString()

            findItem(R.id.imagebusca).apply {
                isVisible = false
            }

            findItem(R.id.changeVer).apply {
                isVisible = false
            }

            langMenuItem = findItem(R.id.bible_lang)
            langMenuItem.isVisible = false

            // The language item's action view reuses the bible_mode_cap id, so this lookup is
            // scoped to langMenuItem's own view.
            val langButton = MenuItemCompat.getActionView(langMenuItem)
                .findViewById<View>(R.id.bible_mode_cap) as Button
            if (chapterKey != null) {
                langButton.text = chapterKey.toString()
            } else {
                langButton.text = BibleUtils.convertSQL(versionId)
            }
            langButton.setOnClickListener(fontSizeListener)
            // The button is wired and styled but stays hidden, like the item itself.
            langButton.visibility = View.GONE

            if (BibleUtils.lightTema(textColorId!!)) {
                chapterButton.setTextColor(Color.WHITE)
                bookButton.setTextColor(Color.WHITE)
                langButton.setTextColor(Color.WHITE)
            } else {
                chapterButton.setTextColor(Color.BLACK)
                bookButton.setTextColor(Color.BLACK)
                langButton.setTextColor(Color.BLACK)
            }

            // Clearing the background leaves only the tinted text, so the buttons read as plain
            // labels on the toolbar.
            chapterButton.setBackgroundResource(0)
            bookButton.setBackgroundResource(0)
            langButton.setBackgroundResource(0)

            // Each rebuild of the menu resets the audio flags, so audio must be marked ready again
            // after invalidating the menu.
            audioReady = false
            pendingLoad = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        // adView is lateinit and may never be assigned, so it is checked before use here and in
        // onPause and onResume.
        if (this::adView.isInitialized) {
            adView.destroy()
        }
        // The helpers are also closed in onStop, so they get closed again here.
        database?.close()
        dbdate?.close()
        Log.v(TAG, "Entrei e Destroy o app")
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }

            R.id.changeFont -> {
                // Logging sits in its own try so that a null analytics or a logging error never
                // stops the font screen from opening.
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "main")
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("changeFont", params)
                } catch (e: Exception) {
                }
                val fontIntent = Intent(this, FontMainActivity::class.java).apply {
                    // The plan content, start tab and current position go along, so the font
                    // screen has the reading state.
                    putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
                    putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
                    putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
                    addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                }

                startActivity(fontIntent)
                return true
            }

            R.id.changeVer -> {
                try {
                    val params = Bundle()
                    params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "main")
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("changeSplit", params)
                } catch (e: Exception) {
                }
                val intent = Intent(this, LangSplitDialogActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.imageaudio -> {
                togglePlayback(true)
                return true
            }

            R.id.imagebusca -> {
                val intent = Intent(this, NewBuscaActivity::class.java)
                startActivity(intent)
                return true
            }

            R.id.imageclear -> {
                refreshVerses()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        Log.v(TAG, "Entrei final Pause")
        paused = true
        if (this::adView.isInitialized) {
            adView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        paused = false
        // Every return to the foreground resets lastIndex to 1.
        lastIndex = 1
        if (this::adView.isInitialized) {
            adView.resume()
        }
    }

    override fun onStart() {
        super.onStart()
        Log.v(TAG, "START")

        // The browser is only connected once it exists; any exception from connect is ignored.
        try {
            if (this::mediaBrowser.isInitialized) {
                mediaBrowser.connect()
            }
        } catch (e: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        if (this::mediaBrowser.isInitialized) {
            // The callback is unregistered before disconnecting, so no playback updates arrive
            // after the activity has stopped.
            MediaControllerCompat.getMediaController(this)?.unregisterCallback(mediaCallback)
            mediaBrowser.disconnect()
        }
        database?.close()
        dbdate?.close()
    }

    private var mediaCallback =
        object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat) {
                updatePlaybackState(state)
            }

            override fun onMetadataChanged(metadata: MediaMetadataCompat) {
                updateMediaMetadata(metadata)
            }
        }

    fun syncMediaState() {
        val controller = MediaControllerCompat.getMediaController(this)
        // Metadata is applied only when present, but the playback state is passed on even if null.
        val metadata = controller.metadata
        val playbackState = controller.playbackState

        updatePlaybackState(playbackState)
        if (metadata != null) {
            updateMediaMetadata(metadata)
        }
        updateProgress()

        // Periodic progress updates only start while playing or buffering; otherwise only the
        // single updateProgress call runs.
        if (playbackState != null &&
            (playbackState.state == PlaybackStateCompat.STATE_PLAYING
                || playbackState.state == PlaybackStateCompat.STATE_BUFFERING)
        ) {
            startProgressUpdates()
        }
        // The callback is registered last, so changes after this snapshot come in through
        // mediaCallback.
        controller.registerCallback(mediaCallback)
    }

    // Label for the playback speed; speeds not listed fall back to "1.00x"
    fun formatSpeed(speed: Float): String {
        var label = "1.00x"
        // Matching is exact float equality, so a speed such as 1.2f gets "1.00x".
        if (speed != 1.0f) {
            if (speed == 0.75f) {
                label = "0.75x"
            } else if (speed == 0.9f) {
                label = "0.90x"
            } else if (speed == 1.25f) {
                label = "1.25x"
            } else if (speed == 1.5f) {
                label = "1.50x"
            } else if (speed == 1.75f) {
                label = "1.75x"
            } else if (speed == 2.0f) {
                label = "2.00x"
            }
        }
        return label
    }

    fun showBuyDialog() {
        // The dialog can be dismissed with back; the positive button goes to openSubscribe and the
        // negative one to onEmptyDialogClick.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.apobuydialogtext))
            .setTitle(getString(R.string.apobuydialogtitle))
            .setCancelable(true)
            .setPositiveButton(getString(R.string.nivbuydialogviewprice)) { di, i -> openSubscribe(this, di, i) }
            .setNegativeButton(getString(R.string.cancel)) { di, i -> onEmptyDialogClick(di, i) }
            .show()
    }

    companion object {
        private val TAG: String = NewPlanoTexto::class.java.simpleName
    }
}
