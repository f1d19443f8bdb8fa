/*
 * Lists the signed-in user's students and lets the user share an invitation link. onCreate applies
 * the saved theme, sets up a one- or two-column grid and calls loadStudents, which keeps a live
 * listener on the user's listaalunos node. Each time that node changes, the listener rebuilds the
 * list without cancelled entries and installs a new UserListAdapter. Tapping a student opens
 * SalListaAlunosAulasActivity with that student's key and name. The invite frame and button both
 * call createInviteLink; when the short link is built, it stores the link in invitationUri and
 * then calls shareInvite, which reads that field.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.gms.ads.AdView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import views.ViewIds
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import app.model.User
import utils.BibleUtils
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import app.lesson.UserListAdapter

/**
 * Preference values are read once in onCreate. invitationUri is written by the link callback and
 * read by shareInvite. studentsRef and studentsListener are kept as a pair so onDestroy can detach
 * the same listener it added.
 */
class SalListaAlunosActivity : AppCompatActivity() {

    // region Instâncias de Preferências e Configurações
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    // false - não tem noads - mostra anuncios
    // true - tem noads - não mostra anuncios
    private var mode: Int = 0                            // Modo Light e Modo Dark
    /**
     * Nullable because it comes through preferences?.getBoolean; it is null only if preferences
     * itself is null.
     */
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null
    // endregion

    private var invitationUri : Uri? = null

    /**
     * studentsRef and studentsListener are set only when loadStudents finds a signed-in user;
     * otherwise both stay null and the cleanup in onDestroy does nothing.
     */
    private var studentsRef: DatabaseReference? = null
    private var studentsListener: ValueEventListener? = null

    /**
     * Nothing is attached when no user is signed in, so neither data callback runs and the
     * progress bar stays as onCreate left it.
     */
    fun loadStudents() {
        val database: FirebaseDatabase
        val myRef: DatabaseReference
        database = FirebaseDatabase.getInstance("https://app-database.example/")
        myRef = database.getReference("")
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser

        if (currentUser != null) {
            // This listener stays attached until onDestroy, so every later change under
            // listaalunos rebuilds the list and replaces the adapter. That is how a student marked
            // cancelado on the lessons screen drops out of this list.
            studentsRef = myRef
                .child("gep")
                .child("users")
                .child(currentUser.uid)
                .child("listaalunos")
            // addValueEventListener returns the listener it was given, so the stored object is the
            // one removeEventListener needs later.
            studentsListener = studentsRef!!
                .addValueEventListener(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // A new list is built for every snapshot, so the screen always shows the
                        // full current set of children rather than applying changes to an old
                        // list.
                        val users = ArrayList<User?>()
                        Log.v("Entrei", "3")
                        for (ds in dataSnapshot
                            .children) {
                            // If a child maps to null, user?.cancelado is null, the flag falls
                            // back to false, and the null entry is still added.
                            val user = ds.getValue(
                                User::class.java
                            )
                            // The key is copied onto the object because the click handler sends
                            // item.key as the userkey extra.
                            user?.key = ds.key
                            // region Checar se esta cancelado
                            val cancelado: Boolean =
                                if (user?.cancelado != null) user.cancelado as Boolean else false
                            if (cancelado != true) {
                                users.add(user)
                            }
                            // endregion
                        }
                        // This is re-evaluated on every snapshot, so the empty card comes back
                        // when the last remaining student is cancelled.
                        if (users.isEmpty()) {
                            findViewById<CardView>(ViewIds.emptyCard).visibility = View.VISIBLE
                        } else {
                            findViewById<CardView>(ViewIds.emptyCard).visibility = View.GONE
                        }
                        // Replacing the adapter resets the scroll position and gives each rebuild
                        // a fresh click handler bound to the new list.
                        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = UserListAdapter(
                            users,
                            this@SalListaAlunosActivity
                        ) { item, index ->
                            Log.e(
                                "MyActivity",
                                "Clicked on item  " + item?.displayName + " at position " + index
                            )
                            val myIntent =
                                Intent(
                                    this@SalListaAlunosActivity,
                                    SalListaAlunosAulasActivity::class.java
                                )
                            // These extra names must match the ones SalListaAlunosAulasActivity
                            // reads in its onCreate.
                            myIntent.putExtra("userkey", item?.key)
                            myIntent.putExtra("nomealuno", item?.displayName)
                            this@SalListaAlunosActivity.startActivity(
                                myIntent
                            )
                        }
                        // The bar is hidden after the first snapshot; later snapshots set it to
                        // GONE again, which has no visible effect.
                        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    }

                    // On a read error only the progress bar changes; the list and the empty card
                    // keep their previous state.
                    override fun onCancelled(databaseError: DatabaseError) {
                        // Failed to read value
                        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    }
                })
        }
    }

    /**
     * Requires a signed-in user. The uid becomes the invitedby query value of the long link. Link
     * creation is asynchronous and has only a success listener, so each tap starts a new request
     * and shares only once that request succeeds.
     */
    fun createInviteLink(){
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        if (currentUser != null) {
            val referralID: String = currentUser.uid
            val inviteUri: String
            val longLink: Uri?
            // Create referral Dynamic Link
            inviteUri = "https://app-site.example/?invitedby=$referralID"
            longLink = Uri.parse(inviteUri)
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(longLink)
                .setDomainUriPrefix("https://app-links.example")
                .setAndroidParameters(DynamicLink.AndroidParameters.Builder("com.example.androidapp").setMinimumVersion(752).build())
                .setIosParameters(DynamicLink.IosParameters.Builder("com.example.iosapp").setAppStoreId("APP_STORE_ID").setMinimumVersion("6.5.5").build())
                .buildShortDynamicLink()
                .addOnSuccessListener {
                    // The field must be set before shareInvite runs, because shareInvite reads
                    // invitationUri rather than taking a parameter.
                    invitationUri = it.shortLink
                    shareInvite()
                }
        }
    }

    /**
     * Builds a subject from the user's display name and a plain and an HTML body from the stored
     * invitation link, then hands them to a send chooser.
     */
    fun shareInvite(){
        val auth = FirebaseAuth.getInstance()
        val currentUser = auth.currentUser
        val displayName = currentUser?.displayName
        val subject = String.format(getString(R.string.sal_convida_subject), displayName)
        val invitationLink = invitationUri.toString()
        val msg =
            String.format(getString(R.string.sal_convida_corpo), invitationLink)
        val msgHtml = String.format(
            getString(R.string.sal_convida_corpo_html),
            invitationLink
        )

        // Let's invite the user
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.putExtra(Intent.EXTRA_TEXT, msg)
        // Both the plain text and the HTML version go into the intent; with the type set to
        // text/plain, the receiving app chooses which one to use.
        intent.putExtra(Intent.EXTRA_HTML_TEXT, msgHtml)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.type = "text/plain"
        startActivity(Intent.createChooser(intent, getString(R.string.sal_convite)))

    }

    /**
     * Preferences are read and the theme is set before super.onCreate so the chosen theme is in
     * force when the layout is inflated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        // region Inicializar infos Preferences
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))
        // Mode 0 keeps the activity's default theme; any value of 1 or more is mapped through
        // BibleUtils.themeForMode.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        // endregion
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sal_lista_alunos)


        findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)

        var layoutManager: LinearLayoutManager?

        val orientation: Int
        orientation = resources.configuration.orientation
        // Landscape uses two columns and every other orientation uses one. GridLayoutManager
        // extends LinearLayoutManager, which is why the variable can have that type.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = GridLayoutManager(this, 2)
        } else {
            layoutManager = GridLayoutManager(this, 1)
        }
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = layoutManager

        // region Load Students

        // Criando Listeners para o Firebase
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        // Called after the layout manager is attached, so the adapter set inside the callback has
        // a layout to use.
        loadStudents()
        // endregion

        // region Adds
        if (noAds == false) {
            // Nenhuma ação: o anúncio fica sempre oculto
        }
        // The ad view is hidden whether or not noAds is set.
        findViewById<AdView>(ViewIds.adView).visibility = View.GONE
        // endregion

        // region SAL - Criar Botão de Convite
        val btConvida = findViewById<FrameLayout>(ViewIds.inviteFrame)
        // The accent is resolved from the current theme attribute, so it follows the theme set
        // earlier in onCreate.
        btConvida!!.setBackgroundColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent))
        btConvida.setOnClickListener { createInviteLink() }
        // The frame and the button trigger the same invite flow.
        findViewById<Button>(ViewIds.inviteButton).setOnClickListener { createInviteLink() }
        // endregion

    }

    override fun onDestroy() {
        // Removes only the listener this activity added; if loadStudents attached nothing, both
        // references are null and nothing happens.
        studentsListener?.let { studentsRef?.removeEventListener(it) }


        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {

        super.onResume()
    }

}
