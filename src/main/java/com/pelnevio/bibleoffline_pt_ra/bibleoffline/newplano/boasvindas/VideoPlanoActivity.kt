/*
 * Shows one video step of a reading plan and moves the user on to the plan's next step. onCreate
 * reads the step list and the tab and step indices from the launching intent, then loads the
 * step's YouTube thumbnail and sets up the play and next buttons. Playing hands the video id to
 * the YouTube app, or opens a web link when that fails. goToNextPage marks the step as done in
 * shared preferences. It then starts the activity matching the next step's type with the same
 * extras, or finishes and may cancel the plan's reminder alarm.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.Notification_Plano_Receiver
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.youtube.player.YouTubeIntents
import com.squareup.picasso.Picasso
import app.model.RowItem
import utils.BibleUtils
import java.util.Calendar

class VideoPlanoActivity : AppCompatActivity() {

    /**
     * Points to the "Options" preferences file, and the editor below is created once in onCreate.
     * goToNextPage relies on both, so onCreate must run first.
     */
    private var sharedPreferences: SharedPreferences? = null
    private var sharedPreferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: android.app.backup.BackupManager? = null
    private var modo: Int = 0
    private var ads: Boolean? = null
    private var versaob: String? = null

    /**
     * Steps of the current tab, each with a type in namecod. The list is forwarded unchanged to
     * every following step screen.
     */
    private var mDevPlano: ArrayList<app.model.RowItem>? = null
    private var idPlano: String? = null
    private var idPlanoTab_Atual: Int = 0
    private var idPlanoTab_Versiculo_Atual: Int = 0
    /**
     * Size of mDevPlano, or 0 when the intent carried no list.
     */
    private var stepCount: Int = 0
    private var idPlanoTab_Total: Int = 0

    private var mAdView: AdView? = null
    /**
     * Guards loadBanner, because the global layout listener that calls it fires on every layout
     * pass.
     */
    private var adsLoaded = false
    /**
     * Default id, replaced in onCreate by the current row's nota when it is not null.
     */
    private var VIDEO_ID = "J7sgH1qfZVY"

    private fun goToNextPage() {

        // The key joins plan, tab and step. For example, plan "p1", tab 2, step 0 gives "p1_2_0" =
        // true. commit writes synchronously, so the flag is stored before the next screen opens.
        sharedPreferencesEditor?.putBoolean(idPlano + "_" + idPlanoTab_Atual + "_" + idPlanoTab_Versiculo_Atual, true)
        sharedPreferencesEditor?.commit()

        // The prefix increment moves to the next step before comparing. With 3 steps (stepCount 3),
        // step 1 opens step 2, while step 2 takes the else branch.
        if (++idPlanoTab_Versiculo_Atual < stepCount) {
            // Fallback screen, used when namecod is null or matches none of the five types below.
            var nextScreen: Intent = Intent(this, NewPlanoTexto::class.java)

            // This reads the already incremented index, so it gets the next step's type. Only one
            // comparison can match, because each one compares the exact string.
            mDevPlano?.get(idPlanoTab_Versiculo_Atual)?.namecod?.let {
                if ("texto".contentEquals(it)) nextScreen = Intent(this, DevPlanoTextoActivity::class.java)
                if ("versiculo".contentEquals(it)) nextScreen = Intent(this, NewPlanoTexto::class.java)
                if ("video".contentEquals(it)) nextScreen = Intent(this, VideoPlanoActivity::class.java)
                if ("audio".contentEquals(it)) nextScreen = Intent(this, AudioPlanoActivity::class.java)
                if ("imagem".contentEquals(it)) nextScreen = Intent(this, ImagemPlanoActivity::class.java)
            }

            // The next screen receives the same list and indices, so it can repeat this step
            // logic.
            nextScreen.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, mDevPlano)
            nextScreen.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, idPlano)
            nextScreen.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, idPlanoTab_Atual)
            nextScreen.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, idPlanoTab_Versiculo_Atual)
            nextScreen.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, idPlanoTab_Total)
            nextScreen.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

            // finish() right after starting the next screen keeps finished steps off the back
            // stack.
            startActivity(nextScreen, ActivityOptions.makeCustomAnimation(this, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left).toBundle())
            finish()

        } else {
            // The plan's reminder alarm is cancelled only after the last step of the last tab
            // (EXTRA_PLANO_TAB_TOTAL carries the number of days).
            if (idPlanoTab_Atual == idPlanoTab_Total - 1) {
                // Cancels with empty title and image, which is enough because only the plan id is
                // used to rebuild the matching PendingIntent.
                idPlano?.let { cancelAlarm(it, "", "", false) }
            }
            idPlanoTab_Versiculo_Atual--
            finish()
        }
    }

    private val adSize: AdSize
        get() {
            // The banner width in dp is the container width divided by density. The container
            // reads 0 before layout, so the screen width is used instead. For example, 1080 px at
            // density 2.625 gives 411 dp.
            val display = windowManager.defaultDisplay
            val outMetrics = DisplayMetrics()
            display.getMetrics(outMetrics)

            val density = outMetrics.density

            var adWidthPixels = findViewById<FrameLayout>(R.id.ad_viewversao).width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = outMetrics.widthPixels.toFloat()
            }

            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, (adWidthPixels / density).toInt())
        }

    private fun loadBanner() {
        val adRequest: AdRequest = AdRequest.Builder().build()
        // The ad unit and size must both be set before loadAd is called.
        mAdView?.setAdUnitId(getString(R.string.banner_versoes))
        mAdView?.setAdSize(adSize)

        mAdView?.loadAd(adRequest)
    }

    /** Called when returning to the activity */
    override fun onResume() {
        super.onResume()
        mAdView?.let { mAdView?.resume() }
    }

    /** Called when leaving the activity  */
    public override fun onPause() {
        super.onPause()
        mAdView?.let { mAdView?.pause() }
    }

    private fun loadBannerOnce() {
        if (!adsLoaded) {
            adsLoaded = true
            loadBanner()
        }
    }

    /**
     * The thumbnail and the play icon both route to playVideo.
     */
    private fun onPlayImageClick(v: View) {
        playVideo()
    }

    private fun onPlayButtonClick(v: View) {
        playVideo()
    }

    private fun onNextClick(v: View) {
        goToNextPage()
    }

    fun playVideo() {
        val idVideo = VIDEO_ID

        // The intent targets the YouTube app. When no app handles it, startActivity throws and the
        // catch blocks open the short link instead, titled with the activity title.
        val intent: Intent = YouTubeIntents.createPlayVideoIntent(this, idVideo)

        // Fallback link used when no app can play the video
        val urlw = "https://youtu.be/" + idVideo
        val mWebPageTitle = this.title

        try {
            this.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            BibleUtils.openLink(this, urlw, mWebPageTitle.toString())
        } catch (e: Exception) {
            BibleUtils.openLink(this, urlw, mWebPageTitle.toString())
        }
    }

    /**
     * The cancel only matches the scheduled alarm if the receiver class and the request code, the
     * plan id's hashCode, are the same as when the alarm was set. PendingIntent matching ignores
     * extras, so the title and image values do not matter here.
     */
    protected fun cancelAlarm(cod_Plano: String, TituloCard: String, Imagem: String, restart: Boolean) {

        Calendar.getInstance()

        val myIntent: Intent
        myIntent = Intent(applicationContext, Notification_Plano_Receiver::class.java)
        myIntent.putExtra("notId", cod_Plano.hashCode())
        myIntent.putExtra("titPlano", TituloCard)
        myIntent.putExtra("imgPlano", Imagem)

        val flags: Int
        // From Android 12 on, a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is
        // added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            flags = PendingIntent.FLAG_UPDATE_CURRENT

        val pendingIntent = PendingIntent.getBroadcast(applicationContext, cod_Plano.hashCode(), myIntent, flags)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The preferences are read before super.onCreate because the theme has to be chosen before
        // that call.
        backupManager = BackupManager(this)
        sharedPreferences = getSharedPreferences("Options", MODE_PRIVATE)
        sharedPreferencesEditor = sharedPreferences?.edit()
        ads = true

        modo = sharedPreferences?.getInt("modo", 0)!!
        versaob =
            sharedPreferences?.getString("versaob", getString(R.string.versaob))

        // Mode 0 keeps the theme declared for the activity.
        if (modo >= 1)
            setTheme(BibleUtils.themeForMode(modo, ads))
        super.onCreate(savedInstanceState)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        setContentView(R.layout.activity_video_plano)

        val it = intent
        // Missing extras default to 0, which means the first tab and the first step.
        idPlanoTab_Atual = it.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        idPlano = it.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        idPlanoTab_Versiculo_Atual = it.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        idPlanoTab_Total = it.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0)
        mDevPlano = it.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)
        stepCount = mDevPlano?.size ?: 0

        if (mDevPlano != null) {
            // The step index must lie inside the list, or get throws. The row supplies the video
            // id in nota and the screen title in name.
            val rowTemplate = mDevPlano?.get(idPlanoTab_Versiculo_Atual)

            VIDEO_ID = rowTemplate?.nota ?: "J7sgH1qfZVY"

            this.title = rowTemplate?.name

            // The thumbnail URL is built from the video id. The same grey drawable shows while
            // loading and on failure.
            Picasso.get()
                .load("https://img.youtube.com/vi/" + VIDEO_ID + "/hqdefault.jpg")
                .placeholder(R.drawable.degrade_bgrey)
                .error(R.drawable.degrade_bgrey)
                .into(findViewById<ImageView>(R.id.youtube_thumbnail_image_view))

            findViewById<ImageView>(R.id.youtube_thumbnail_image_view)
                .setOnClickListener { onPlayImageClick(it) }

            findViewById<ImageView>(R.id.youtube_play).setOnClickListener { onPlayButtonClick(it) }
        }

        // The tint comes from the theme's colorAccent attribute, so it follows the theme chosen
        // above.
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_next)
            .backgroundTintList = ColorStateList.valueOf(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))

        // On the last step (index stepCount - 1) the button shows a check instead of a chevron,
        // because pressing it finishes the sequence.
        val d = if (idPlanoTab_Versiculo_Atual == stepCount - 1)
            VectorDrawableCompat.create(resources, R.drawable.ic_check_black_24dp, theme)
        else
            VectorDrawableCompat.create(resources, R.drawable.ic_chevron_right_black_24dp, theme)

        // The vector icon is tinted white with SRC_ATOP, which keeps its shape and replaces its
        // colour.
        d?.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_next).setImageDrawable(d)

        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_next)
            .setOnClickListener { onNextClick(it) }

        // Raises the button above its sibling views in the same parent, so the thumbnail cannot
        // cover it.
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.fab_next).bringToFront()

        // banner ads
        if (ads == false) {
            // The AdView is created in code and added to the ad_viewversao frame. Once an ad
            // loads, the frame background turns black.
            mAdView = AdView(this)
            mAdView?.setAdListener(object : AdListener() {

                override fun onAdLoaded() {
                    findViewById<android.widget.FrameLayout>(R.id.ad_viewversao).setBackgroundColor(Color.BLACK)
                }
            })
            (findViewById<android.widget.FrameLayout>(R.id.ad_viewversao)).addView(mAdView)

            // Delay loading the banner ad until after the view is drawn
            findViewById<android.widget.FrameLayout>(R.id.ad_viewversao).viewTreeObserver.addOnGlobalLayoutListener {
                // Runs after layout, so the container width used by adSize is known by then.
                loadBannerOnce()
            }
        }
    }

    public override fun onDestroy() {
        // The ad view is released before the activity's own teardown.
        mAdView?.let { mAdView?.destroy() }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The up arrow acts like back, so it leaves the step without marking it done.
                onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
