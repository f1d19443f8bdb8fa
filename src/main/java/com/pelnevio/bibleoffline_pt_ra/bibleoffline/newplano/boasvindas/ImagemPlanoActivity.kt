/*
 * Shows one image item from a reading plan day, loaded from a URL stored in the item, and lets the
 * user share that image or move on to the day's next item. onCreate reads the theme, the ad
 * preference and the plan position from the "Options" preferences and from the launching intent.
 * The item list travels in the intent, so advance can pass the same extras to whichever activity
 * matches the next item's namecod. Sharing starts in shareWithPermissionCheck; below API 33 it may
 * ask for storage permissions and then continue in onRequestPermissionsResult. A banner ad is
 * built only when the no-ads flag is false, is loaded on the first layout pass, and follows the
 * activity's pause, resume and destroy calls.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import utils.BibleUtils
import app.model.RowItem
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.Notification_Plano_Receiver
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import java.util.Calendar

class ImagemPlanoActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * Theme mode read from preferences; 0 keeps the default theme and any value of 1 or more picks
     * a theme through BibleUtils.themeForMode.
     */
    private var backupManager: BackupManager? = null
    private var mode: Int = 0

    /**
     * Ads are created only when this is exactly false, and the stored flag defaults to false, so a
     * missing key means ads are shown.
     */
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null

    /**
     * The current day's items from the intent; advance forwards this same list to the next
     * activity.
     */
    private var planItems: ArrayList<RowItem>? = null

    private var planCode: String? = null

    /**
     * planIndex is the day within the plan, itemIndex is the position in planItems, itemCount is
     * the list size (0 when no list arrived) and planLength is the day total passed in the intent.
     */
    private var planIndex: Int = 0
    private var itemIndex: Int = 0
    private var itemCount: Int = 0
    private var planLength: Int = 0

    /**
     * Matched in onRequestPermissionsResult to tell a storage request apart from the
     * permissionRequestCode path.
     */
    private val storagePermissionRequestCode = 23

    private val permissionRequestCode = 107
    private val missingPermissions = ArrayList<String>()
    private val requiredPermissions = ArrayList<String>()

    /**
     * Stays null unless assigned, and the result loop in onRequestPermissionsResult is skipped
     * while it is null.
     */
    private var permissionsToRequest: ArrayList<String>? = null

    /**
     * Initialized only when ads are shown, so each lifecycle method checks isInitialized before
     * using it.
     */
    private lateinit var adView: com.google.android.gms.ads.AdView
    /**
     * Set on the first layout callback so that later layout passes do not load the ad again.
     */
    private var adRequested = false

    /**
     * Fallback image source used when the current item has no nota.
     */
    private var imageUrl = "J7sgH1qfZVY"

    // Views of activity_imagem_plano.
    private val image: ImageView get() = findViewById(R.id.image)
    /**
     * Each of these getters calls findViewById on every access, so they work only after
     * setContentView in onCreate.
     */
    private val fab: FloatingActionButton get() = findViewById(R.id.fab)
    private val shareFab: FloatingActionButton get() = findViewById(R.id.shareFab)
    private val adContainer: FrameLayout get() = findViewById(R.id.adContainer)
    private val rootLayout: View get() = findViewById(R.id.rootLayout)

    /**
     * The preferences are read before super.onCreate because setTheme has to run before the
     * activity's views are created.
     */
    override fun onCreate(b:Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false)
        mode = prefs!!.getInt("modo", 0)
        bibleVersion = prefs?.getString("versaob",  getString(R.string.versaob))
        if (mode >= 1)
            setTheme(BibleUtils.themeForMode(mode, true))
        super.onCreate(b)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setContentView(R.layout.activity_imagem_plano)

        val intent = intent
        // Missing extras fall back to 0 for the indexes and the total.
        planIndex = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, 0)
        planCode = intent.getStringExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO)
        itemIndex = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, 0)
        planLength = intent.getIntExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, 0)
        planItems = intent.getParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL)
        itemCount = planItems?.size ?: 0

        planItems?.let {
            // The item's nota is used as the image URL and its name becomes the screen title.
            imageUrl = it[itemIndex]?.nota ?: "J7sgH1qfZVY"
            title = it[itemIndex]?.name

            // The gradient drawable is shown while loading and also on failure, so the ImageView
            // still holds a drawable for shareImage to render.
            Picasso.get().load(imageUrl).placeholder(R.drawable.degrade_bgrey).error(R.drawable.degrade_bgrey).into(image)

            // Tapping the image starts the same share flow as the share button.
            image.setOnClickListener {
                shareWithPermissionCheck()
            }
        }

        // next button
        fab.backgroundTintList = ColorStateList.valueOf(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        var drawable: Drawable? = VectorDrawableCompat.create(
                resources, R.drawable.ic_chevron_right_black_24dp, theme)
        // On the last item, for example itemIndex 2 with itemCount 3, the arrow becomes a check,
        // because advance will then close the day instead of opening another item.
        if (itemIndex == itemCount - 1) {
            drawable = VectorDrawableCompat.create(
                    resources, R.drawable.ic_check_black_24dp, theme)
        }
        // The icon is tinted white so it shows against the accent-coloured button background.
        drawable?.setColorFilter(ContextCompat.getColor(
                this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        fab.setImageDrawable(drawable)
        fab.setOnClickListener {
            advance()
        }
        fab.bringToFront()

        // share button
        shareFab.backgroundTintList = ColorStateList
                .valueOf(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        var shareDrawable: Drawable? = VectorDrawableCompat.create(
                resources, R.drawable.ic_share_black_48dp, theme)
        shareDrawable?.setColorFilter(ContextCompat.getColor(
                this, R.color.white), PorterDuff.Mode.SRC_ATOP)
        shareFab.setImageDrawable(shareDrawable)
        shareFab.setOnClickListener {
            shareWithPermissionCheck()
        }
        shareFab.bringToFront()


        // Comparing with false means a null flag would also skip the ad setup.
        if (noAds == false) {
            adView = AdView(this)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    adContainer.setBackgroundColor(Color.BLACK)
                }
            }
            adContainer.addView(adView)

            val vto = adContainer.viewTreeObserver
            // The listener fires on every layout pass; loadAdOnce turns only the first one into a
            // request, and by then the container has the width that getAdSize reads.
            vto.addOnGlobalLayoutListener { loadAdOnce() }
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow behaves like the back button.
        if (id== android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Logs an analytics event with the plan code, draws the shown drawable into a bitmap, inserts
     * that bitmap into MediaStore and offers the resulting URI to a share chooser.
     */
    fun shareImage() {
        val firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        val bundle1 = Bundle()
        bundle1.putString("planosid", planCode)

        firebaseAnalytics.logEvent("planoImagem", bundle1)
        // Any exception here, such as a missing drawable or a failed insert, ends the share with
        // a short message to the user.
        try {
            val dr = image.getDrawable()
            // Drawables with no intrinsic size report -1, and a bitmap cannot be created with a
            // width or height of zero or less, so each side is at least 1 pixel.
            val bitmap = Bitmap.createBitmap(dr.intrinsicWidth.coerceAtLeast(1), dr.intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // Without bounds the drawable would not draw over the bitmap's area; these bounds make
            // it fill the whole bitmap.
            dr.setBounds(0, 0, bitmap.width, bitmap.height)
            dr.draw(Canvas(bitmap))

            val uri = Uri.parse(
                MediaStore.Images.Media.insertImage(
                    contentResolver, bitmap, "temp", "teste"
                )
            )
            // The chooser receives the MediaStore URI of the inserted copy, typed as JPEG.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/jpeg"
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
            this.startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
        } catch (e: Exception) {
            Snackbar.make(
                rootLayout, R.string.error__snackbar_undefined,
                Snackbar.LENGTH_SHORT
            ).show()
        }

    }

    // Checa se tem permissão de ler e gravar arquivos
    private fun hasStoragePermissions(): Boolean {
        val readPermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        val writePermission = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        // Sharing goes ahead only when both the read and the write permission are granted.
        return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED
    }

    // Pede permissão para ler e gravar arquivos
    private fun requestStoragePermissions() {
        val PERMISSIONS_STORAGE = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        ActivityCompat.shouldShowRequestPermissionRationale(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // The outcome comes back to onRequestPermissionsResult under storagePermissionRequestCode.
        ActivityCompat.requestPermissions(
            this,
            PERMISSIONS_STORAGE,
            storagePermissionRequestCode
        )
    }

    @SuppressLint("WrongConstant")
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == storagePermissionRequestCode) {
            // Only the first result, the read permission, decides between the success and the
            // denial message.
            if (grantResults.size > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                Snackbar.make(
                    rootLayout, R.string.permision_available_storage,
                    Snackbar.LENGTH_SHORT
                ).show()
                // After a grant the share continues at once, so the user does not need to tap
                // again.
                shareImage()
            } else {
                Snackbar.make(
                    rootLayout, R.string.permissions_not_granted,
                    Snackbar.LENGTH_SHORT
                ).show()
            }
        }

        // For this request code, each entry of permissionsToRequest that is still denied is added
        // to missingPermissions; if the first missing one calls for a rationale, a dialog is shown
        // whose OK button requests all of them again.
        if (requestCode == permissionRequestCode) {
            try {
                permissionsToRequest?.forEachIndexed { i: Int, _: String ->
                    if (!hasPermission(permissionsToRequest!![i])) {
                        missingPermissions.add(permissionsToRequest!![i])
                    }
                }
            } catch (e: Exception) {
            }

            if (missingPermissions.size > 0) {
                // we need to ask for permissions
                // but have we already asked for them?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(
                        missingPermissions[0]
                    )
                ) {
                    showPermissionRationale(
                        "These permissions are mandatory for the application. Please allow access."
                    ) { dialog, which -> onRationaleConfirmed(dialog, which) }
                }
            }
        }
    }

    fun shareWithPermissionCheck() {
        // On API 33 and later no storage check is made and the image is shared directly.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            if (hasStoragePermissions()) {
                shareImage()
            } else {
                requestStoragePermissions()
            }
        } else {
            shareImage()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::adView.isInitialized) {
            adView.pause()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::adView.isInitialized) {
            adView.resume()
        }
    }

    override fun onDestroy() {
        // The ad is destroyed before super.onDestroy runs.
        if (::adView.isInitialized) {
            adView.destroy()
        }
        super.onDestroy()
    }

    // Marks the current item as read and opens the next one, or closes the plan day
    private fun advance() {
        // The key combines plan, day and item, for example plan "abc", day 2, item 0 gives
        // "abc_2_0". commit writes it synchronously before the next screen opens.
        prefsEditor?.putBoolean("${planCode}_${planIndex}_${itemIndex}", true)
        prefsEditor?.commit()
        // Increment first, then compare: with itemCount 3, index 1 becomes 2 and opens the third
        // item, while index 2 becomes 3 and goes to the else branch.
        itemIndex++
        if (itemIndex < itemCount) {
            var i: Intent
            val namecod = planItems?.get(itemIndex)?.namecod

            // NewPlanoTexto is the default when namecod is null or matches none of the names
            // below.
            i = Intent(this, NewPlanoTexto::class.java)
            if (namecod != null) {
                // Each check needs an exact match, and the names differ, so at most one branch
                // replaces the default intent.
                if ("texto".contentEquals(namecod))
                    i = Intent(this, DevPlanoTextoActivity::class.java)
                if ("versiculo".contentEquals(namecod))
                    i = Intent(this, NewPlanoTexto::class.java)
                if ("video".contentEquals(namecod))
                    i = Intent(this, VideoPlanoActivity::class.java)
                if ("audio".contentEquals(namecod))
                    i = Intent(this, AudioPlanoActivity::class.java)
                if ("imagem".contentEquals(namecod))
                    i = Intent(this, ImagemPlanoActivity::class.java)
            }

            // The next screen gets the same list, plan and day together with the incremented item
            // index.
            i.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL, planItems)
            i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planCode)
            i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, planIndex)
            i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, itemIndex)
            i.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, planLength)
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // The slide animation is passed as options and this screen finishes, so plan items do
            // not pile up on the back stack.
            startActivity(i, ActivityOptions.makeCustomAnimation(this, R.anim.anim_slide_in_left, R.anim.anim_slide_out_left).toBundle())
            finish()
        } else {


            // The reminder alarm for this plan is cancelled when the last day (the total passed in
            // the intent is the number of days) is finished.
            if (planIndex == planLength - 1) {
                // Empty title and image are fine here because a PendingIntent is matched by its
                // intent and request code, not by its extras.
                planCode?.let { cancelNotification(it, "", "", false) }
            }
            // Puts itemIndex back on the last item before the day closes.
            itemIndex--

            finish()

        }
    }

    /**
     * Works out the banner width in dp from the container width, or from the screen width if the
     * container has not been laid out yet. For example, 1080 px at a density of 2.75 gives 392 dp.
     */
    private fun getAdSize(): AdSize {
        val display = windowManager.defaultDisplay
        val outMetrics = DisplayMetrics()
        display.getMetrics(outMetrics)

        val density = outMetrics.density

        var adWidthPixels = adContainer.width.toFloat()
        if (adWidthPixels == 0f) {
            adWidthPixels = outMetrics.widthPixels.toFloat()
        }

        val adWidth = (adWidthPixels / density).toInt()

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
    }

    /**
     * Returns true on API 22 and below, where permissions are granted at install time; on newer
     * versions it asks checkSelfPermission.
     */
    private fun hasPermission(permission: String): Boolean {
        return if (canMakeSmores()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
            }
            true
        } else true
    }

    /**
     * True from API 23 (Marshmallow) onward.
     */
    private fun canMakeSmores(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    private fun loadAd() {
        // The ad unit and the size have to be set before loadAd, and an AdView accepts them only
        // once, which is one more reason loadAdOnce guards this call.
        adView.adUnitId = getString(R.string.banner_versoes)
        adView.adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()

        adView.loadAd(adRequest)
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private fun loadAdOnce() {
        if (!adRequested) {
            adRequested = true
            loadAd()

        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @SuppressLint("WrongConstant")
    private fun showPermissionRationale(message: String, listener: DialogInterface.OnClickListener) {
        val yesString: String = getString(android.R.string.ok)
        val noString: String = getString(android.R.string.cancel)

        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
            .setPositiveButton(yesString, listener)
            .setNegativeButton(noString, null)
            .create()
            .show()
    }

    // when we get the rationale, we just
    // ask for permissions again
    @TargetApi(Build.VERSION_CODES.M)
    private fun onRationaleConfirmed(dialog: DialogInterface, which: Int) {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                // this is only called if we're on Marshmallow
                // or later. So, call the requestPermission
                // method, which is conveniently defined in
                // marshmallow and later
                requestPermissions(
                        missingPermissions.toTypedArray(),
                        permissionRequestCode)
            }
        }
    }

    /**
     * Rebuilds the broadcast PendingIntent for this plan's reminder so that AlarmManager can find
     * the alarm and cancel it.
     */
    protected fun cancelNotification(cod_Plano: String, title:String, image:String, force:Boolean) {

        val calendar = Calendar.getInstance()

        val a = getApplicationContext()
        val intent = Intent(a, Notification_Plano_Receiver::class.java)
        // The plan code's hash serves as the notification id and also as the PendingIntent request
        // code below; both have to match the scheduled alarm.
        intent.putExtra("notId", cod_Plano.hashCode())        //passa o código do Plano para fazer a notificação
        intent.putExtra("titPlano", title)        //passa o titulo do Plano para fazer a notificação
        intent.putExtra("imgPlano", image)        //passa a imagem do Plano para fazer a notificação

        val flags: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 a PendingIntent must state whether it is mutable. The two flags are
            // separate bits, so adding them gives the same value as combining them with or.
            flags = PendingIntent.FLAG_UPDATE_CURRENT + PendingIntent.FLAG_IMMUTABLE
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT
        }
        val pendingIntent = PendingIntent.getBroadcast(a, cod_Plano.hashCode(), intent, flags)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancels any alarm whose PendingIntent matches this receiver intent and request code, and
        // does nothing if no such alarm exists.
        alarmManager.cancel(pendingIntent)
    }


}
