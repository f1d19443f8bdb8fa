/*
 * Shows a themed single-column menu built from three parallel resource arrays and sends each
 * tapped position to its own screen. It also lets users share an invitation as a Firebase short
 * dynamic link. The activity reads its theme mode from the "Options" preferences before
 * super.onCreate so the layout inflates with that theme. A tap on the invite frame or button calls
 * createInviteLink, which runs asynchronously; its success callback stores inviteUri and then
 * calls shareInvite, which reads it. The options menu's erase item asks for confirmation, then
 * removes the stored professor keys and opens the home screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.auth.FirebaseAuth
import app.lesson.MainItemAdapter
import app.model.CardInfo
import utils.BibleUtils
import views.ViewIds

class SalMainActivity : AppCompatActivity() {
    /**
     * Opened on the "Options" file in onCreate; the editor and backup manager below are created
     * alongside it and shared by the removal handler.
     */
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Read from "modo"; 0 keeps the manifest theme, 1 or more selects a theme through BibleUtils,
     * and the same value decides whether menu icons are tinted.
     */
    private var mode = 0
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null
    /**
     * Written only in the short-link success callback, immediately before shareInvite reads it.
     */
    private var inviteUri: Uri? = null
    /**
     * Stays null when the activity was started without extras; only the exact value "Aluno" hides
     * the invite controls.
     */
    private var userType: String? = null
    /**
     * Filled once in onCreate in resource-array order, so an entry's index is the adapter position
     * used for click routing.
     */
    private val menuItems: ArrayList<CardInfo> = ArrayList<CardInfo>()

    /**
     * The clicked view is not used; the frame and the button start the same invite flow.
     */
    private fun onFrameClicked(view: View) {
        createInviteLink()
    }

    private fun onButtonClicked(view: View?) {
        createInviteLink()
    }

    /**
     * Clears both stored professor keys, tells the backup service the preferences changed, then
     * opens the home screen. Both menu layouts ("escolheumenu") open YourAppMainActivity.
     */
    private fun onRemoveProfessorConfirmed(di: DialogInterface?, i: Int) {
        // Both removals go through the shared editor and are committed by the single apply, which
        // writes asynchronously.
        preferencesEditor?.remove("sal_professor")
        preferencesEditor?.remove("sal_professor_key")
        preferencesEditor?.apply()
        // Tells the backup service that the preferences file changed, so the removal can reach the
        // next backup.
        backupManager?.dataChanged()
        val escolheumenu = preferences?.getInt("escolheumenu", 1) ?: 1
        val intentR = Intent(applicationContext, YourAppMainActivity::class.java)
        intentR.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intentR)
    }

    /**
     * Does nothing; the dialog closes on its own when either button is pressed.
     */
    private fun onRemoveProfessorCancelled(di: DialogInterface?, i: Int) {

    }

    /**
     * Does nothing when no Firebase user is signed in, so signed-out users get no link and no
     * share sheet.
     */
    private fun createInviteLink() {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            val uid: String = firebaseUser.uid
            // The signed-in user's uid becomes the invitedby query value, e.g. uid "abc" gives
            // "?invitedby=abc", appended after the base link's trailing slash.
            val invitedBy = "?invitedby=$uid"
            val link = "https://scripture-reader.example/$invitedBy"
            // The builder attaches the deep link, the domain prefix, and Android and iOS app
            // parameters with minimum versions; buildShortDynamicLink returns a Task that
            // completes later over the network.
            val task: Task<ShortDynamicLink> = FirebaseDynamicLinks.getInstance()
                .createDynamicLink()
                .setLink(Uri.parse(link))
                .setDomainUriPrefix("https://scripture-reader-links.example")
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder("com.example.scripturereader")
                        .setMinimumVersion(752)
                        .build())
                .setIosParameters(
                    DynamicLink.IosParameters.Builder("com.example.scripturereader.ios")
                        .setAppStoreId("YOUR_APP_STORE_ID")
                        .setMinimumVersion("6.5.5")
                        .build())
                .buildShortDynamicLink()
            // Sharing is triggered only from the success listener, so shareInvite always reads the
            // link that was just assigned.
            task
                .addOnSuccessListener { shortDynamicLink: ShortDynamicLink ->
                    inviteUri = shortDynamicLink.shortLink
                    shareInvite()
                }
        }
    }

    /**
     * Builds the invitation texts from string resources and opens a system chooser so the user can
     * pick the app to send them with.
     */
    private fun shareInvite() {
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        var referrerName: String? = null
        if (firebaseUser != null) referrerName = firebaseUser.displayName
        // With no user or no display name, referrerName is null and String.format inserts the text
        // "null" into the subject.
        val subject = String.format(getString(R.string.sal_convida_subject), referrerName)
        val invitationLink = inviteUri.toString()
        val msg = String.format(getString(R.string.sal_convida_corpo), invitationLink)
        val msgHtml = String.format(
            getString(R.string.sal_convida_corpo_html),
            invitationLink
        )
        // ACTION_SEND with type text/plain carries the plain body, an HTML body and the subject,
        // and the receiving app picks the fields it supports.
        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, msgHtml)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.setType("text/plain")
        startActivity(Intent.createChooser(intent, getString(R.string.sal_convite)))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))
        // setTheme must run before super.onCreate and setContentView, or the views inflate with
        // the default theme.
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sal_main)
        // handle the Intent
        val extras = intent.extras
        if (extras != null) {
            // When extras exist but have no "tipo" key, the user is treated as "Professor".
            userType = extras.getString("tipo", "Professor")
        }
        findViewById<RecyclerView>(ViewIds.menuRecyclerView).setHasFixedSize(true)
        // single-column grid
        val layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(ViewIds.menuRecyclerView).setLayoutManager(layoutManager)
        val d = DividerItemDecoration(this, layoutManager.orientation)
        findViewById<RecyclerView>(ViewIds.menuRecyclerView).addItemDecoration(d)

        // Titles, descriptions and icons are read as parallel arrays indexed by the title count,
        // so the other two must be at least as long; a missing icon resolves to -1.
        val menu = resources.getStringArray(R.array.sal_menu_titulos)
        val menuDescriptions =
            resources.getStringArray(R.array.sal_menu_desctitulos)
        val menuIcons = resources
            .obtainTypedArray(R.array.sal_menu_imagens)
        for (i in menu.indices) {
            val info = CardInfo(menuIcons.getResourceId(i, -1), menu[i], menuDescriptions[i])
            menuItems.add(info)
        }
        // The TypedArray is recycled once every icon id has been copied into a CardInfo.
        menuIcons.recycle()

        // Routing is by position: 0 and 1 both open SalUsarctivity and differ only in the "tipoID"
        // extra, 2 opens the lessons list as "Professor", 3 opens the student list, 4 opens an
        // external page, and any other position does nothing.
        findViewById<RecyclerView>(ViewIds.menuRecyclerView).setAdapter(
            MainItemAdapter(
                menuItems,
                this
            ) { itemDto, position ->
                Log.e("MyActivity", "Clicked on item  " + itemDto.titleLabel + " at position " + position)

                if (position == 0) {
                    val intentr = Intent(this@SalMainActivity, SalUsarctivity::class.java)
                    intentr.putExtra("tipoID", position)
                    startActivity(intentr)
                }
                if (position == 1) {
                    val intentr = Intent(this@SalMainActivity, SalUsarctivity::class.java)
                    intentr.putExtra("tipoID", position)
                    startActivity(intentr)
                }
                if (position == 2) {
                    val intentr = Intent(this@SalMainActivity, SalAulasActivity::class.java)
                    intentr.putExtra("tipo", "Professor")
                    startActivity(intentr)
                }
                if (position == 3) {
                    val intentr = Intent(this@SalMainActivity, SalListaAlunosActivity::class.java)
                    startActivity(intentr)
                }
                if (position == 4) {
                    val intentr = Intent(Intent.ACTION_VIEW)
                    intentr.data = Uri.parse("https://m.me/100000000000001")
                    startActivity(intentr)
                }
            })
        // The invite frame takes the theme's accent colour, resolved after setContentView so it
        // follows the theme chosen above.
        findViewById<FrameLayout>(ViewIds.inviteFrame).setBackgroundColor(
            BibleUtils.getColorFromAttr(
                this,
                R.attr.colorAccent
            )
        )
        findViewById<FrameLayout>(ViewIds.inviteFrame).setOnClickListener {
            onFrameClicked(it)
        }
        findViewById<Button>(ViewIds.inviteButton).setOnClickListener { v: View ->
            onButtonClicked(v)
        }
        // Both invite controls are hidden for "Aluno"; a null or any other userType leaves them
        // visible.
        if (userType == "Aluno") {
            findViewById<FrameLayout>(ViewIds.inviteFrame).visibility = View.GONE
            findViewById<Button>(ViewIds.inviteButton).visibility = View.GONE
        }
        if (noAds == false) {
        }
    }

    /**
     * Inflates the history menu; when BibleUtils.lightTema reports true for the current mode,
     * every item icon is tinted white.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.history, menu)
        val coloricon = BibleUtils.lightTema(this.mode)
        if (coloricon) {
            val n = menu.size()
            for (i in 0 until n) {
                val item = menu.getItem(i)
                val drawable: Drawable? = item.getIcon()
                if (drawable != null) {
                    // mutate gives this icon its own state, so the white filter does not change
                    // other drawables loaded from the same resource.
                    drawable.mutate()
                    drawable.setColorFilter(
                        ContextCompat.getColor(
                            this,
                            R.color.white
                        ), PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            // This item does not erase history here; it opens a confirmation dialog whose positive
            // button calls onRemoveProfessorConfirmed.
            R.id.erasehistory -> {
                val alert = AlertDialog.Builder(this)
                alert.setTitle(getString(R.string.sal_remover_prof_title))
                    .setMessage(getString(R.string.sal_remover_prof_message))
                    .setPositiveButton(
                        getString(R.string.sal_remover)
                    ) { di, i -> onRemoveProfessorConfirmed(di, i) }
                    .setNegativeButton(getString(android.R.string.cancel),
                        DialogInterface.OnClickListener { di, i ->
                            onRemoveProfessorCancelled(
                                di,
                                i
                            )
                        })
                    .show()
                return true
            }
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
