package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano

import app.main.MainCardAdapter
import android.app.backup.BackupManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.isGone
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.AudioPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.model.RowItem
import app.model.VerseItem
import utils.BibleUtils
import views.ViewIds

class NewPlanoTexto : AppCompatActivity() {

	companion object {
		private val TAG = ""
		private val MAX_VERSES = 0
	}

	private var highlightColor: Int? = null
	private var bookAbbrev: String? = null
	private var preferencesEditor: SharedPreferences.Editor? = null
	private var preferences: SharedPreferences? = null
	private var bookCode = "01O"
	private var currentBook = 1
	private var chapter = 1
	private var verseCount = 0
	private var chapterKey: String? = null
	private var versionId = "acf"
	private var context: Context? = null
	private var analytics: FirebaseAnalytics? = null
	private var playbackState: PlaybackStateCompat? = null
	lateinit var floatingButton: FloatingActionButton
	private var currentPosition = 0
	private var readingList: ArrayList<String>? = null
	private var verseItems: List<VerseItem>? = null
	private var verseAdapter: MainCardAdapter? = null
	private var autoScroll = false

	private var extraContent: String? = null
	private var extraFlag = false
	private var extraStart = 0

	private var backupManager: BackupManager? = null
	lateinit var noteCounts: Array<Int>
	private var planItems: ArrayList<RowItem>? = null
	private var audioPrepared = false
	private var verseTexts: MutableList<String> = ArrayList()
	private lateinit var textnotas: TextView
	private lateinit var scrollnotas: ScrollView
	private var textColorId: Int? = null
	lateinit var fontSizes: Array<Int>
	lateinit var bookNames2: Array<String>
	lateinit var bookTitles: Array<String>
	lateinit var bookmarkFlags: Array<Int>
	lateinit var verseValues: Array<Int>
	private var typefaces: Array<Typeface> = arrayOf(
			Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF,
			Typeface.SERIF)

	private var audioFiles: List<String>? = null
	private var mediaBrowser: MediaBrowserCompat? = null
	private var fontIndex: Int = 0
	private var currentChapter: Int = 1
	private var mediaCallback: MediaCallback? = null

	/**
	 * Ignores null so the last known state stays in playbackState, which updateProgress reads.
	 * Each branch swallows exceptions, so a missing view never escapes this callback.
	 */
	private fun updatePlaybackState(state: PlaybackStateCompat?) {
		if (state == null) return
		playbackState = state
		when (state.g()) {
			PlaybackStateCompat.STATE_PAUSED -> {
				try {
					showSeekBar()
					findViewById<ImageButton>(ViewIds.btnPlay).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
					findViewById<ImageButton>(ViewIds.btnPlayBar).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
					cancelProgressTask()
				} catch (e: Exception) { }
			}
			PlaybackStateCompat.STATE_PLAYING -> {
				try {
					showSeekBar()
					findViewById<ImageButton>(ViewIds.btnPlay).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_pause_black_24dp)
					findViewById<ImageButton>(ViewIds.btnPlayBar).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_pause_black_24dp)
					startProgressUpdates()
				} catch (e: Exception) { }
			}
			PlaybackStateCompat.STATE_STOPPED -> {
				Log.v(TAG, "! STATE_STOPPED")
				try {
					showSeekBar()
					findViewById<ImageButton>(ViewIds.btnPlay).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
					findViewById<ImageButton>(ViewIds.btnPlayBar).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
					cancelProgressTask()
					MediaControllerCompat.a(this).f().j()
					try { closeAudioPanel(); refreshVerses() } catch (e: Exception) { }
					// The flag is cleared before saveAndAdvance(true), so a repeated STOPPED
					// callback advances only once.
					if (autoScroll) {
						autoScroll = false
						saveAndAdvance(true)
					}
				} catch (e: Exception) { }
			}
			PlaybackStateCompat.STATE_NONE -> {
				Log.v(TAG, "! STATE_NONE")
				try {
					showSeekBar()
					findViewById<ImageButton>(ViewIds.btnPlay).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
					findViewById<ImageButton>(ViewIds.btnPlayBar).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
					cancelProgressTask()
					// extraFlag is reset after resumeMediaSync, so only the first NONE state after
					// it is set triggers the resume.
					if (extraFlag) {
						Log.v(TAG, "STATE_ Entrei with audio")
						resumeMediaSync()
						extraFlag = false
					} else {
						Log.v(TAG, "STATE_ NAO Entrei with audio")
					}
				} catch (e: Exception) { }
			}
			PlaybackStateCompat.STATE_BUFFERING -> {
				try {
					if (!audioPrepared) {
						showProgressBar()
						audioPrepared = false
					}
					findViewById<ImageButton>(ViewIds.btnPlay).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
					findViewById<ImageButton>(ViewIds.btnPlayBar).setImageResource(com.pelnevio.bibleoffline_pt_ra.R.drawable.ic_play_arrow_black_24dp)
					cancelProgressTask()
				} catch (e: Exception) { }
			}
			PlaybackStateCompat.STATE_ERROR -> {
				showSeekBar()
				MediaControllerCompat.a(this).f().j()
				try { closeAudioPanel(); refreshVerses() } catch (e: Exception) { }
				cancelProgressTask()
				val layout = findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout)
				Snackbar.f0(layout, getString(
						com.pelnevio.bibleoffline_pt_ra.R.string.isdownload), Snackbar.LENGTH_LONG).R()
			}
			PlaybackStateCompat.STATE_SKIPPING_TO_NEXT -> {
				MediaControllerCompat.a(this).f().b()
				MediaControllerCompat.a(this).f().c()
				checkMediaChanged()
			}
			else -> Log.v(TAG, "Unhandled STATE ${state.g()}")
		}
	}

	/**
	 * raditeste must hold at least verseCount entries. Each entry equal to 1 has its bookmark
	 * preference removed and is then reset to 0. The editor commits and the backup manager is
	 * notified once per verse, not once per call.
	 */
	private fun clearBookmarks(raditeste: IntArray, v: View) {
		for (i in 0 until verseCount) {
			if (raditeste[i] == 1) {
				val noti = Html.fromHtml(verseItems!![i].noti)
				// The verse number is the first word of the note, up to any '-'
				val verseNumber = noti.toString().trim()
					.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()[0].trim()
					.split("-".toRegex()).dropLastWhile { it.isEmpty() }
					.toTypedArray()
				val verseId = verseNumber[0]
				val getBookmarkSet = "bookmark_${BibleUtils.getBookIndex(bookCode)}_${chapter}_$verseId"
				preferencesEditor!!.remove(getBookmarkSet)
				preferencesEditor!!.commit()
				backupManager!!.dataChanged()
				raditeste[i] = 0
			}
		}
	}

	/**
	 * Does nothing until a playback state has been stored. Exceptions are swallowed, so a failing
	 * controller leaves the seek bar unchanged.
	 */
	private fun updateProgress() {
		if (playbackState == null) return
		try {
			val mediaController = MediaControllerCompat.a(this)
			if (mediaController.b() != null) {
				val baseProgress = playbackState?.f() ?: 0L
				val currentPosition = getCurrentPosition()
				val metadataLength = mediaController.b().e(
						"android.media.metadata.DURATION")
				// Verses are highlighted only while the position is below the metadata duration
				// and the controller value equals 3, the PlaybackStateCompat.STATE_PLAYING
				// constant.
				if (currentPosition * 0.001 < metadataLength * 0.001) {
					val mediaState = mediaController.c()
					if (mediaState.g() == 3) {
						if (verseTexts.isNotEmpty() && verseTexts[0] !== "naotem") {
							highlightVerse(currentPosition)
						}
					}
				}
				if (playbackState?.g() == PlaybackStateCompat.STATE_PLAYING) {
					// The time since the state's stored timestamp is scaled by a factor cut to
					// Int, so 1.5 counts as 1. With base 10000 ms, 1500 ms elapsed and factor 1,
					// progress is 11500 and the label reads "00:11".
					val timeDelta = (SystemClock.elapsedRealtime() - (playbackState?.c() ?: 0L)).toInt()
					val progress = baseProgress + timeDelta * (playbackState?.d() ?: 0).toInt()
					findViewById<SeekBar>(ViewIds.seekBar)
						.setProgress(progress.toInt())
					val minutes = TimeUnit.MILLISECONDS.toMinutes(progress)
					// Seconds are the remainder after whole minutes. 125000 ms gives "02:05".
					val seconds = TimeUnit.MILLISECONDS.toSeconds(progress) -
							TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(progress))
					findViewById<TextView>(ViewIds.textCurrentTime).text =
							String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds)
				}
			}
			// Runs even when the controller has no metadata.
			checkMediaChanged()
		} catch (e: Exception) { }
	}

	/**
	 * For each verse flagged 1 in indexes, reloads its colour from
	 * "cores_<book>_<chapter>_<verse>" (verse is 1-based) and recomputes its background and text
	 * colour. Clears the flag, then notifies the adapter once for all changes.
	 */
	private fun refreshVerses() {
		try {
			for (i in 0 until verseCount) {
				if (indexes[i] == 1) {
					if (versionId.contentEquals("niv")) {
						if (notchValues[i]!! > 0) {
							verseItems!![i].noti = notificationTexts[i]
							verseItems!![i].notiHTML = HtmlCompat.fromHtml(
								notificationTexts[i].toString(), HtmlCompat.FROM_HTML_MODE_LEGACY)
						}
					}
					bookAbbrev = preferences!!.getString(
							"cores_${BibleUtils.getBookIndex(bookCode)}_${chapter}_${i+1}", "")
					verseItems!![i].cores = bookAbbrev
					verseItems!![i].getBookmarkBack =
						BibleUtils.bookmarkBackground(verseItems!![i].cores, context)
					val color = BibleUtils.textColor(verseItems!![i].cores,
						context, textColorId)
					verseItems!![i].getTextColor = color
					// Indices from currentBook-1 up to currentChapter-1 get audiobar 0, and all
					// others get 4. With currentBook 3 and currentChapter 5, indices 2, 3 and 4
					// get 0.
					if (i < currentChapter && currentBook - 1 <= i) {
						verseItems!![i].audiobar = 0
					} else {
						verseItems!![i].audiobar = 4
					}
					indexes[i] = 0
				}
			}
			verseAdapter!!.notifyDataSetChanged()
		} catch (e: Exception) { }
		try {
			if (hScrollCores.visibility == View.VISIBLE) {
				hScrollCores.visibility = View.GONE
				if (versionId.contentEquals("apostolica")) {
					scrollnotas.visibility = View.GONE
				}
			}
			// Runs in the same call right after the colour bar is hidden above. The buttons come
			// back only while the player layout is also gone.
			if (hScrollCores.visibility == View.GONE) {
				if (findViewById<LinearLayout>(ViewIds.icplayer).visibility == View.GONE) {
					if (fabVol.isGone) {
						fabVol.t()
						fabVol.isClickable = true
					}
					if (fabAva.isGone) {
						fabAva.t()
						fabAva.isClickable = true
					}
					animateReelButton(true)
				}
			}
			if (currentPosition == 0) {
				fabVol.l()
			}
			invalidateOptionsMenu()
		} catch (e: Exception) { }
	}

	/**
	 * The plan item's namecod picks the next activity. If several checks match, the later one
	 * wins, and an unknown namecod keeps NewPlanoTexto. finish() replaces this screen, so going
	 * back does not stack activities.
	 */
	private fun goToPrevious() {
		currentPosition = currentPosition - 1
		if (currentPosition >= 0) {
			var intent: Intent = Intent(this, NewPlanoTexto::class.java)
			if (planItems != null) {
				val planItem = planItems?.get(currentPosition)
				val isTexto = planItem?.namecod?.let { "texto".contentEquals(it) } ?: false
				val isVersiculo = planItem?.namecod?.let { "versiculo".contentEquals(it) } ?: false
				val isVideo = planItem?.namecod?.let { "video".contentEquals(it) } ?: false
				val isAudio = planItem?.namecod?.let { "audio".contentEquals(it) } ?: false
				val isImagem = planItem?.namecod?.let { "imagem".contentEquals(it) } ?: false
				if (isTexto) { intent = Intent(this, DevPlanoTextoActivity::class.java) }
				if (isVersiculo) { intent = Intent(this, NewPlanoTexto::class.java) }
				if (isVideo) { intent = Intent(this, VideoPlanoActivity::class.java) }
				if (isAudio) { intent = Intent(this, AudioPlanoActivity::class.java) }
				if (isImagem) { intent = Intent(this, ImagemPlanoActivity::class.java) }
				intent.putParcelableArrayListExtra(
						ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems)
			} else {
				intent = Intent(this, NewPlanoTexto::class.java)
			}
			intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, extraContent)
			intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, extraStart)
			// The decremented position is passed on, so the new screen opens at the previous plan
			// item.
			intent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, currentPosition)
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
			startActivity(intent)
			finish()
		}
	}

	private fun copyVerses() {
		val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
		var totalverse = ""
		// Holds the 1-based number of the first selected verse, used as the last path segment of
		// the link. It stays "1" when nothing is selected.
		var tempverse = "1"
		var total = 1
		for (i in 0 until verseCount) {
			if (indexes[i] == 1) {
				val noti = Html.fromHtml(verseItems!![i].noti)
				val verseNum = noti.toString().trim()
				totalverse += " $verseNum"
				if (total == 1) {
					tempverse = "" + (i + 1)
					total = 0
				}
				if (versionId.contentEquals("niv")) {
					if (notchValues[i]!! > 0) {
						// The note is removed from the whole text built so far: contents between
						// braces, then the empty "{}", then double spaces. "3 Text {a note} more"
						// becomes "3 Text more".
						val notisFiltrado = Regex(
								"(?<=\\{).*?(?=\\})").replace(totalverse, "")
						val notisRemovido = Regex(
								"\\{\\}").replace(notisFiltrado, "")
						totalverse = Regex(
								"  ").replace(notisRemovido, " ")
					}
				}
				// One analytics event is sent per copied verse, keyed
				// <bookCode>_<chapter>_<verse>. A failure there does not stop the copy.
				try {
					val order = i
					val bundle = Bundle()
					bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "$bookCode" +
							"_" + chapter + "_" + (order + 1))
					bundle.putString("versionsid", versionId)
					analytics!!.a("copyverse", bundle)
				} catch (e: Exception) { }
			}
		}

		val appNameRaw = getString(com.pelnevio.bibleoffline_pt_ra.R.string.app_name)
		if (versionId.contentEquals("kja")) {
		}
		if (versionId.contentEquals("apostolica")) {
			val apoName = getString(com.pelnevio.bibleoffline_pt_ra.R.string.apo_biblia_menu)
		}

		val verseLabel = livros[BibleUtils.getBookIndex(bookCode)]
		// The link path is versionId/bookCode/chapter/firstVerse. For acf, 01O, chapter 1 and
		// first selected index 2, it ends in /acf/01O/1/3.
		val messageid = ("$verseLabel $chapter:${
			totalverse.replace("\uD83D\uDCAC", "").trim()}\n" +
				" https://scripture.example/app/$versionId/$bookCode/$chapter/$tempverse")

		clipboard.setPrimaryClip(ClipData.newPlainText(
				getString(com.pelnevio.bibleoffline_pt_ra.R.string.versiculo),
				messageid))
		val snackbarView = findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout)
		Snackbar.f0(snackbarView, getString(
				com.pelnevio.bibleoffline_pt_ra.R.string.copiarm), Snackbar.LENGTH_LONG).R()
		// refreshVerses also clears the selection flags set for the copy.
		hideAudioBar()
		refreshVerses()
	}

	private fun copyCommentary() {
		val textToCopy = textnotas.text.toString()
		val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
		val title = getString(
				com.pelnevio.bibleoffline_pt_ra.R.string.apo_biblia_menu)
		val verseLabel = livros[BibleUtils.getBookIndex(bookCode)]
		// The copied commentary reads "Explicação da passagem <book> <chapter>:<text> - <title>",
		// with the marker character stripped.
		val apoLine = ("Explicação da passagem $verseLabel $chapter:${
			textToCopy.replace("\uD83D\uDCAC", "")} - $title")
		clipboard.setPrimaryClip(ClipData.newPlainText(
				getString(com.pelnevio.bibleoffline_pt_ra.R.string.apo_biblia_menu),
				apoLine))
		val snackbarView = findViewById<CoordinatorLayout>(ViewIds.coordinatorLayout)
		Snackbar.f0(snackbarView, getString(
				com.pelnevio.bibleoffline_pt_ra.R.string.copiarm), Snackbar.LENGTH_LONG).R()
		hideAudioBar()
		refreshVerses()
	}

	private fun openLanguages(view: View) {
		try {
			// Playback is stopped before leaving for the language screen. The result comes back
			// under request code 500.
			stopPlayback()
			val intent = Intent(this, LangNewActivity::class.java)
			startActivityForResult(intent, 500)
			overridePendingTransition(
					com.pelnevio.bibleoffline_pt_ra.R.anim.bottom_up,
					com.pelnevio.bibleoffline_pt_ra.R.anim.bottom_down)
		} catch (e: Exception) { }
	}
}
