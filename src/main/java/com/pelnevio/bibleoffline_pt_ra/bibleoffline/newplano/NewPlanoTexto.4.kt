package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import android.app.ActivityOptions
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.Html
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.anotacoes.AnotacoesNew
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.AudioPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import app.db.ApostolicaDatabaseHelper
import app.db.BibleDatabaseHelper
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import app.model.RowItem
import app.model.VerseItem
import views.ViewIds
import utils.BibleUtils

/**
 * This screen shows one reading step of a plan, and saveAndAdvance moves on to the next step.
 */
class NewPlanoTexto : androidx.appcompat.app.AppCompatActivity() {

    private var extraContent: String? = null
    private var extraStart: Int = 0
    private var currentPosition: Int = 0
    private var stepCount = 0
    private var initialVerse = 0
    private var nivPurchased: Boolean? = null
    lateinit var fontSizes: Array<Int>
    private var context: Context? = null
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var readingList: ArrayList<String>? = null
    lateinit var bookMenuItem: MenuItem

    private var audioReady: Boolean = false

    private lateinit var database: BibleDatabaseHelper
    private lateinit var chapterStore: ApostolicaDatabaseHelper
    lateinit var bookNames2: Array<String>
    private var verseTexts: MutableList<String> = mutableListOf()
    private var fontFamilies = arrayOf(Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF)

    private var bookCode = "01O"
    private var bookTitle: String? = null
    lateinit var floatingButton: FloatingActionButton
    private var bookAbbrev: String? = null
    lateinit var fabBookmark: FloatingActionButton
    private var versionId = "acf"
    private var book2: String? = null
    private lateinit var scrollnotas: ScrollView
    lateinit var bookTitles: Array<String>
    private lateinit var tokens1anot: String
    lateinit var noteCounts: Array<Int>
    lateinit var bookmarkFlags: Array<Int>
    lateinit var noteFlags: Array<Int>
    private var chapter = 1

    private var textColorId: Int? = null
    private var adView: AdView? = null
    private var backgroundColorId: Int? = null
    private var verseCount: Int = 0
    private var planItems: ArrayList<RowItem>? = null
    private var highlightColor: Int? = null
    private var versions: List<String>? = null
    private var scrollPosition: Int = 0
    private var fontColor: Int? = null
    private var analytics: FirebaseAnalytics? = null
    // Progress bar
    private var scheduledTask: ScheduledFuture<*>? = null
    private var verseItems: MutableList<VerseItem>? = null

    private var deepLink: Boolean? = null
    private var speedRequested: Boolean? = null
    private lateinit var handler:Handler
    private lateinit  var  positionUpdater: Runnable
    private lateinit var scheduler:ScheduledExecutorService
    private var mediaCallback: MediaCallback? = null

    private fun saveAndAdvance(withAudio: Boolean = false) {
        Log.v("Plano: Salvar ", "${extraContent}_${extraStart}_$currentPosition")
        // Each finished step is stored as a true flag under "<plan>_<tab>_<position>". For
        // example, plan "p", tab 3 and position 2 give the key "p_3_2".
        preferencesEditor!!.putBoolean("${extraContent}_${extraStart}_$currentPosition", true)
        // commit writes synchronously, so the flag is stored before this activity finishes.
        preferencesEditor!!.commit()

        currentPosition++

        if (currentPosition < stepCount) {

            // The default target is this activity. A matching namecod overrides it, and an unknown
            // namecod keeps the default.
            val embedAudio = Intent(this, NewPlanoTexto::class.java)

            if (planItems != null) {
                // This reads the already incremented position, so planItems must hold more than
                // currentPosition entries.
                val boasVindas = planItems?.get(currentPosition)?.namecod
                if (boasVindas != null) {
                    if ("texto".contentEquals(boasVindas))
                        embedAudio.setClass(this, DevPlanoTextoActivity::class.java)
                    if ("versiculo".contentEquals(boasVindas))
                        embedAudio.setClass(this, NewPlanoTexto::class.java)
                    if ("video".contentEquals(boasVindas))
                        embedAudio.setClass(this, VideoPlanoActivity::class.java)
                    if ("audio".contentEquals(boasVindas))
                        embedAudio.setClass(this, AudioPlanoActivity::class.java)
                    if ("imagem".contentEquals(boasVindas))
                        embedAudio.setClass(this, ImagemPlanoActivity::class.java)
                }
                // The model list is passed on so the next step can choose its own activity the
                // same way.
                embedAudio.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems)
            } else {
                embedAudio.setClass(this, NewPlanoTexto::class.java)
            }
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, initialVerse)
            embedAudio.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_WITHAUDIO, withAudio)
            embedAudio.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(
                embedAudio,
                ActivityOptions.makeCustomAnimation(
                    context,
                    R.anim.anim_slide_in_left,
                    R.anim.anim_slide_out_left
                ).toBundle()
            )
            // Finishing keeps completed steps off the back stack.
            finish()
        } else {
            if(planItems!=null){
                // With a plan model, the total stays as it was received.
                initialVerse
            }else{
                // The plan's step list is the array resource named by extraContent. getIdentifier
                // returns 0 when no such array exists, and obtainTypedArray then throws
                // Resources.NotFoundException.
                val contentResourceId = resources.getIdentifier(
                    this.extraContent,
                    "array", packageName
                )
                val viewTabArray = resources.obtainTypedArray(contentResourceId)

                // Recupera o tamanho da TAB
                initialVerse = viewTabArray.length() - 1
            }
            Log.v("Plano: Total ", "$initialVerse Tab:Position: $extraStart")
            // The plan's notification is cancelled only when the last tab is finished.
            if (extraStart == initialVerse) {
                extraContent?.let { cancelNotification(it, "", "", false) }
            }
            // No step follows, so the position goes back to the last valid index.
            currentPosition--
            finish()
        }

    }

    private fun onNotesButtonClick(plano: NewPlanoTexto, view: View) {
        plano.openNotes()
    }

    private fun stopPlayback() {


        // Any failure is ignored here, including when no media controller is attached to this
        // activity.
        try {
            val mediaController = MediaControllerCompat.getMediaController(this)

            if (mediaController.c().g() == PlaybackStateCompat.STATE_PLAYING) {

                mediaController.f().b()
                mediaController.f().j()
                // The verse list is redrawn only when playback was actually stopped.
                refreshVerses()
            }
        } catch (ignored: Exception) {

        }

    }

    private fun openNotes() {
        tokens1anot = ""
        var stringbuilder = ""
        var stringbuilderc = ""
        var stringbuilderl = ""
        var countStrings = 0
        // indexes must hold at least verseCount entries, and an entry of 1 marks a selected verse.
        for (verseNumber in 0 until verseCount) {
            // Only the selected verses
            if (indexes[verseNumber] == 1) {
                if (countStrings == 0) {
                    // The label starts at the first selected verse and later selections only
                    // change its end. Selecting verses 3, 4 and 7 gives "3-7".
                    stringbuilderc = "" + (verseNumber + 1)
                    stringbuilderl = "" + (verseNumber + 1)
                    countStrings++
                } else {
                    stringbuilderl = "$stringbuilderc-${verseNumber + 1}"
                }

                // Retrieves the verse text and takes its first word as the verse id
                val contentText =
                    verseItems!![verseNumber].noti
                stringbuilder = Html.fromHtml(contentText).trim().toString()
                val contentLines = stringbuilder.split(" ")
                // The first word of the trimmed plain text is used as the verse token. When
                // several verses are selected, the token and share text come from the last one.
                tokens1anot = contentLines.dropLastWhile(String::isEmpty).toTypedArray()[0]
                // Analytics to track added notes
                try {
                    val params = Bundle()
                    params.putString(
                        FirebaseAnalytics.Param.ITEM_ID,
                        "$bookCode" + "_" + chapter + "_" + tokens1anot
                    )
                    params.putString("versionsid", versionId)
                    // Analytics failures are swallowed, including a null analytics instance, so
                    // opening the notes still proceeds.
                    analytics!!.logEvent("notes", params)
                } catch (ignored: Exception) {
                }
            }
        }
        // Opens the notes activity for a result
        val verseItem: String?
        verseItem =
            preferences!!.getString(
                "anotacoes_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + tokens1anot,
                ""
            )

        Log.v("Tiago", tokens1anot)

        hideAudioBar()
        refreshVerses()
        val intent = Intent(this, AnotacoesNew::class.java)
        intent.putExtra("livrod", bookCode)
        intent.putExtra("capd", chapter)
        intent.putExtra("verd", tokens1anot)
        intent.putExtra("shareText", stringbuilder)
        intent.putExtra("shareText1", stringbuilderl)
        intent.putExtra("shareText3", verseItem)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
        intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
        // MAX_VERSES, which is 999, serves as the request code for the notes result.
        this.startActivityForResult(intent, MAX_VERSES)
    }

    private fun onPlayClick(plano: NewPlanoTexto, view: View) {
        plano.showNotes(true)
    }

    private fun onNextButtonClick(plano: NewPlanoTexto, view: View) {
        plano.saveAndAdvance(false)
    }

    private fun cancelProgressTask() {
        // cancel(false) lets a tick that is already running complete without interrupting it.
        scheduledTask?.cancel(false)
    }

    private fun togglePlayback(fromControl: Boolean) {
        try {
            val mediaController = MediaControllerCompat.getMediaController(this)
            if (fromControl && mediaController.c().g() == PlaybackStateCompat.STATE_PLAYING) {
                if (findViewById<LinearLayout>(ViewIds.audio_control_bar).visibility == View.VISIBLE) {
                    closeAudioPanel()
                } else {
                    Log.v("Tiago", "Entrei aqui no true")
                    showAudioPanel()
                }
                // Returning here skips the refreshVerses call below, because only the control bar
                // was toggled.
                return
            } else {
                // analytics de utilização do audio
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "$bookCode" + "_" + chapter)
                params.putString("versionsid", versionId)
                analytics!!.logEvent("audioverse", params)
                // Collects the text of all verses
                var i: Int
                var highlightedText = ""
                if (fromControl) {
                    try {
                        i = 0
                        while (i < verseCount) {
                            highlightedText = highlightedText + " " + verseItems!![i].noti
                            i++

                        }
                    } catch (ignored: Exception) {
                    }
                }
                // Shows a buy dialog when the NIV version is not owned, except for books 01O and 40N
                if (
                    "niv" != versionId || bookCode == "01O" || bookCode == "40N" || false != nivPurchased
                ) {

                    playAudio(mediaController)

                } else {
                    val texto = this
                    AlertDialog.Builder(this)
                        .setMessage(getString(R.string.nivbuydialogtext))
                        .setTitle(getString(R.string.nivbuydialogtitle))
                        .b(true)
                        .o(
                            this.getString(R.string.nivbuydialogviewprice),
                            DialogInterface.OnClickListener { di,i ->onNivBuyClick(texto,di,i)})
                        .j(
                            getString(R.string.cancel),
                            DialogInterface.OnClickListener { di,i ->onCancelDialogClick(di,i)})
                        .s()
                }
            }
            // Refreshing runs after both the playback branch and the purchase dialog branch.
            refreshVerses()
        } catch (e: Exception) {
            val z=  "Tiago " + e.localizedMessage
            print(z)
        }
    }

    private fun setVerseColor(colorName: String, position: Int) {
        // Choosing "transparent" deletes the stored color key instead of storing the value, so an
        // unmarked verse leaves no entry behind.
        if (colorName.contentEquals("transparent")) {
            verseItems!![position].cores = "transparent"
            verseItems!![position].getBookmarkBack = BibleUtils.bookmarkBackground(
                verseItems!![position].cores, context
            )
            verseItems!![position].getTextColor =
                BibleUtils.textColor(verseItems!![position].cores, context, textColorId)
            preferencesEditor!!.remove(
                "cores_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + verseItems!![position].versiculo
            )
            preferencesEditor!!.commit()
        } else {
            verseItems!![position].cores = colorName
            verseItems!![position].getBookmarkBack = BibleUtils.bookmarkBackground(
                verseItems!![position].cores, context
            )
            verseItems!![position].getTextColor =
                BibleUtils.textColor(verseItems!![position].cores, context, textColorId)
            // Colors are keyed as "cores_<bookIndex>_<chapter>_<versiculo>".
            preferencesEditor!!.putString(
                "cores_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + verseItems!![position].versiculo,
                colorName
            )
            preferencesEditor!!.commit()

            // Analytics to track highlighting
            try {
                val params = Bundle()
                params.putString("color", colorName)
                params.putString(
                    FirebaseAnalytics.Param.ITEM_ID,
                    "$bookCode" + "_" + chapter + "_" + verseItems!![position].versiculo
                )
                params.putString("versionsid", versionId)
                analytics!!.logEvent("highlightverse", params)
            } catch (ignored: Exception) {
            }
        }
    }

    private fun showControls(position: Int) {

        // Shows color picker if hidden
        if (hScrollCores.visibility == View.GONE) {
            hScrollCores.visibility = View.VISIBLE
            // The notes panel opens only for the apostolica version, and only when the tapped
            // verse has a note.
            if ("apostolica" == versionId && aponote[position] != null) {
                scrollnotas.visibility = View.VISIBLE
            }
        }

        // Hides and disables the floating buttons when shown
        if (fabVol.visibility == View.VISIBLE) {
            fabVol.l()
            // The hidden buttons are also made unclickable so they cannot be triggered while
            // hidden.
            fabVol.isClickable = false
        }
        if (fabAva.visibility == View.VISIBLE) {
            fabAva.l()
            fabAva.isClickable = false
        }
        animateReelButton(false)
    }

    private fun onNivBuyClick(plano: NewPlanoTexto, dialog: DialogInterface, id: Int) {
        val intent = Intent(plano, NivLiveBuyActivity::class.java)
        plano.startActivity(intent)
    }

    private fun startProgressUpdates() {
        // Garante que o runner anterior dá o cancel
        cancelProgressTask()
        // Scheduling on a shut-down executor would throw RejectedExecutionException.
        if (!scheduler.isShutdown) {
         val texto = this
            // The first tick comes after 100 ms and the rest follow every 1000 ms.
            scheduledTask = scheduler.scheduleAtFixedRate(
                { texto.postProgressUpdate(texto) }, 100L,
                1000L, TimeUnit.MILLISECONDS
            )
        }
    }

    private fun updateMediaMetadata(metadata: MediaMetadataCompat?) {
        if (metadata == null) {
            return
        }
        val duration = metadata.e(MediaMetadataCompat.METADATA_KEY_DURATION).toInt()
        // A missing or non-positive duration leaves the seek bar and time label unchanged.
        if (duration <= 0) {
            return
        }

        findViewById<SeekBar>(ViewIds.playerSeekBar).max = duration
        findViewById<TextView>(ViewIds.songDurationTextView).text = formatTime(duration)

        val verses = metadata.g(MediaMetadataCompat.METADATA_KEY_ALBUM)
        if (verses != null) {
            verseTexts.clear()

            // The album value holds comma-separated verse entries, and trailing empty entries are
            // dropped, so "1,2,3," gives three entries.
            verseTexts = verses.split(",")
                .dropLastWhile(String::isEmpty).toMutableList()
        }
        else {
            // Without an album value, the list is not cleared and "naotem" is inserted at its
            // front.
            verseTexts.add(0,"naotem")
        }
    }

    private fun onCancelDialogClick(dialog: DialogInterface, id: Int) {

    }

    private fun postProgressUpdate(texto: NewPlanoTexto) {
        // Ticks run on the scheduler thread, so the view update is posted to the handler instead
        // of touching views directly.
        texto.handler.post(texto.positionUpdater)
    }

    private fun checkMediaChanged() {
        // Stops the audio when the loaded track is from another book or chapter
        val mediaController = MediaControllerCompat.getMediaController(this)
        if (mediaController?.b() != null && mediaController.c().g() == PlaybackStateCompat.STATE_PLAYING) {
            // Retrieves info from loaded track
            val mediaId = mediaController.b().g(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
            // The last path segment without ".mp3" is split on "_". For example, ".../01O_3.mp3"
            // gives book "01O" and chapter 3.
            val mediaTrackInfo = mediaId
                .substringAfterLast("/")
                .replace(".mp3", "").split("_")
            if (mediaTrackInfo.size >= 2) {
                val loadedBook = mediaTrackInfo[0]
                // A non-numeric second part throws NumberFormatException, which is not caught in
                // this method.
                val loadedChapter = Integer.parseInt(mediaTrackInfo[1])
                // Audio stops when the loaded track belongs to a different book or chapter than
                // the one shown.
                if (!loadedBook.contentEquals(bookCode )|| chapter != loadedChapter){
                    stopPlayback()
                }
            }
        }
    }

    private fun addBookmark() {
        // The flags mark exactly the verses bookmarked here, so the undo action clears only those.
        val removeBookmarkFlags = IntArray(indexes.size)
        var i = 0
        while (i < verseCount) {
            // Carrega o versículo para salvar nas preferences
            removeBookmarkFlags[i] = 0
            if (indexes[i] == 1) {
                val contentText = verseItems!![i].noti
                val contentTextToHtml =
                    Html.fromHtml(contentText).toString()
                val contentTextTitle = contentTextToHtml.trim().split(" ")
                // The first word can be a range such as "5-6". In that case the key uses only its
                // first number.
                val verseItem =
                    contentTextTitle.dropLastWhile(String::isEmpty).toTypedArray()[0].trim()
                val selectedVerses = verseItem.split("-".toRegex()).dropLastWhile(String::isEmpty)
                    .toTypedArray()
                val safedPart =
                    getLivros()[BibleUtils.getBookIndex(bookCode)] + " " + chapter + ": " + contentTextToHtml
                // The stored value has the form "<book name> <chapter>: <verse text>".
                preferencesEditor!!.putString(
                    "bookmark_" + BibleUtils.getBookIndex(bookCode) + "_" + chapter + "_" + selectedVerses[0],
                    safedPart
                )
                preferencesEditor!!.commit()
                // This asks Android backup to include the changed preferences.
                backupManager!!.dataChanged()

                removeBookmarkFlags[i] = 1

                // Analytics to track added bookmarks
                try {
                    val params = Bundle()
                    params.putString(
                        FirebaseAnalytics.Param.ITEM_ID,
                        this.bookCode + "_" + chapter + "_" + selectedVerses[0]
                    )
                    params.putString("versionsid", versionId)
                    analytics!!.logEvent("bookmark", params)
                } catch (e: Exception) {
                }
            }
            ++i
        }
        val removeBookmarkSnackbar =
            Snackbar.make(findViewById<View>(ViewIds.coordinatorLayoutTexto) as CoordinatorLayout,
                this.getString(R.string.bookmarkm), Snackbar.LENGTH_LONG
            )
                .j0(Color.WHITE).setAction(
                    this.getString(R.string.undo),
                    View.OnClickListener { v ->clearBookmarks(this@NewPlanoTexto, removeBookmarkFlags,v)}
                )
        removeBookmarkSnackbar.R()
        hideAudioBar()
        refreshVerses()
    }

    companion object {
        /**
         * This is used as the request code when opening the notes screen.
         */
        private val MAX_VERSES = 999
    }

}
