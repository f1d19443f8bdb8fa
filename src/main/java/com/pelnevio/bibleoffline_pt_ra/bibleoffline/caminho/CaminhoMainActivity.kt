/*
 * Shows the course's lesson menu as a list and unlocks entries from the signed-in user's task
 * records in Firebase Realtime Database. It also shows the user's mentor above the list. onCreate
 * reads the Options preferences, applies the theme, picks a one- or two-column grid, shows the
 * loading bar and starts a one-shot mentor read. Each onResume calls loadMenu, which rebuilds the
 * items from string and int resources and attaches a fresh CaminhoAdapter. loadMenu then reads
 * cp/tarefas/<uid> once to set viewAtivo per item and hides the loading bar. Tapping an active
 * item opens the introduction, certificate or questions screen, chosen by its position.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho

import adapters.CaminhoAdapter
import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import app.model.Exercise
import app.model.UserProfile
import app.model.VideoItem
import utils.BibleUtils
import app.bible.ui.CircleTransform
import views.ViewIds

class CaminhoMainActivity: AppCompatActivity() {
    /* preferences */
    private var preferences: SharedPreferences? = null
    private var editor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode: Int = 0
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null
    /* Others variables */
    private var userType: String? = null
    private var adapter: CaminhoAdapter? = null
    /**
     * Shared list: loadMenu refills it, the adapter displays it, and the tasks listener flips its
     * viewAtivo flags through itemList().
     */
    private val items = ArrayList<VideoItem>() // Lista de todos os items
    /* Functions */
    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        editor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
// modo diurno ou noturno
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))

        // setTheme must run before super.onCreate and setContentView so the layout inflates with
        // that theme; mode 0 keeps the manifest theme.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profetizando_main)
/* Get intent starter */
        val intentStarter = intent.extras
        if (intentStarter != null) {
            userType = intentStarter.getString("tipo", "Professor")
        }
        userType = "Aluno"
/* Aqui chamamos ao RecyclerView */
        val recyclerView: RecyclerView = findViewById(ViewIds.lessonList)
        recyclerView.setHasFixedSize(true)
/* Usamos um layout diferente caso esteja no retrato ou no horizontal */
        var mLayoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLayoutManager = GridLayoutManager(this, 2)
        }
        mLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = mLayoutManager
/* Aparecemos o loading*/
        findViewById<ProgressBar>(ViewIds.loadingBar).visibility = View.VISIBLE
/* Carrega dados do mentor */
        loadMentor()
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
/* Carrega dados do menu */
        loadMenu()
    }

    private fun loadMentor() {
        // Kept hidden until the user record shows a mentor, so the block stays hidden when nobody
        // is signed in or the read is cancelled.
        findViewById<LinearLayoutCompat>(ViewIds.mentorLayout).visibility = View.GONE
        Log.v("CP", "Jonas 1")
        @Suppress("SpellCheckingInspection")
        val database =
            FirebaseDatabase.getInstance("https://db.example/").getReference("")
        val dataUser = FirebaseAuth.getInstance().currentUser
// Get mentor name and image
        if (dataUser != null) {
            // Single-value listener: fires once with the current data and does not keep watching
            // the path.
            database.child("cp").child("users").child(dataUser.uid).addListenerForSingleValueEvent(
                object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val user = dataSnapshot.getValue(UserProfile::class.java)
                        // A missing record makes user null, and null differs from "", so the block
                        // is then shown with "-" as name and the fallback image.
                        if (user?.mentores != "") {
                            findViewById<LinearLayoutCompat>(ViewIds.mentorLayout).visibility = View.VISIBLE
                            findViewById<TextView>(ViewIds.mentorName).text = user?.nomementor ?: "-"
                            // A null or empty imgurlmentor counts as length 0 and selects the
                            // fixed logo URL; otherwise the mentor's own URL is loaded.
                            val mentor = if ((user?.imgurlmentor?.length
                                    ?: 0) > 0
                            ) user?.imgurlmentor.toString() else "https://images.example/logo-top-100x100.png"
                            try {
                                // Picasso loads asynchronously, crops the image round with
                                // CircleTransform and reports to ImageLoadCallback, which shows an
                                // icon on failure; exceptions thrown while building the request
                                // are only logged.
                                Picasso.get()
                                    .load(mentor)
                                    .transform(CircleTransform())
                                    .into(
                                        findViewById<ImageView>(ViewIds.mentorImage),
                                        ImageLoadCallback(this@CaminhoMainActivity)
                                    )
                            } catch (e: Exception) {
                                Log.v("Caminho", e.toString())
                            }
                        }
                    }

                    // Cancellation is ignored, leaving the mentor block hidden.
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
        }
    }

    /**
     * Runs on every onResume, so the unlock state is read again after the user returns from a
     * lesson.
     */
    private fun loadMenu() {
        title = getString(R.string.cp_menu)
        val sal_titles: Array<String> = resources.getStringArray(R.array.cp_titulos)
        val sal_per_aluno: IntArray = resources.getIntArray(R.array.cp_nperguntas_aluno)
        val linkCapa = BibleUtils.getBaseUrl()
        title = getString(R.string.cp_menu)
        // Cleared first so repeated resumes don't append a second copy of every lesson.
        items.clear()
        var second: Boolean
        var position: Int
        second = true
        position = 0
        // Position n gives the title "<sal_aula> n", video id aulaNN and cover
        // <base>/caminhoperfeito/n.jpg. The last constructor flag is true only for position 0.
        for (item in sal_titles) {
            if (position > 0) second = false
            val titulo = getString(R.string.sal_aula) + " " + position
            // Two-digit padding: position 3 gives "aula03", position 12 gives "aula12".
            val videoid = String.format("aula%02d", position)
            val link = "$linkCapa/caminhoperfeito/$position.jpg"
            items.add(VideoItem(titulo, "", item, videoid, link, false, second))
            position++
        }
        // Taps on items whose viewAtivo is false do nothing. Position 0 opens the introduction,
        // position 15 the certificate (with "tipo" = true), and any other position the questions
        // screen.
        adapter = CaminhoAdapter(items, this) { item, position ->
            if (item.viewAtivo) {
                when (position) {
                    0 -> {
                        val intent = Intent(this, CaminhoIntroducaoActivity::class.java)
                        startActivity(intent)
                    }
                    15 -> {
                        // é o certificado
                        val intent = Intent(this, CaminhoCertificadoActivity::class.java)
                        intent.putExtra("tipo", true)
                        startActivity(intent)
                    }
                    else -> {
                        // é a sala de aula
                        val intent = Intent(this, CaminhoPerguntasActivity::class.java)
                        // For position 3 the title is "3. <title>"; EXTRA_SAL_PER comes from
                        // cp_nperguntas_aluno at the same index, and "Aluno" makes
                        // CaminhoPerguntasActivity build the student page layout.
                        intent.putExtra("EXTRA_SAL_TITLE", "$position. ${sal_titles[position]}")
                        intent.putExtra("EXTRA_SAL_ITEM", item.videoID)
                        intent.putExtra("EXTRA_SAL_URL", item.capaImageURL)
                        intent.putExtra("EXTRA_SAL_PER", sal_per_aluno[position])
                        intent.putExtra("EXTRA_SAL_TIPO", "Aluno")
                        startActivity(intent)
                    }
                }
            }
        }
        // A new adapter replaces the previous one on every resume.
        findViewById<RecyclerView>(ViewIds.lessonList).adapter = adapter
        findViewById<ProgressBar>(ViewIds.loadingBar).visibility = View.VISIBLE

        @Suppress("SpellCheckingInspection")
        val database =
            FirebaseDatabase.getInstance("https://db.example/").getReference("")
        val dataUser = FirebaseAuth.getInstance().currentUser
// Obtemos todos os exercícios
        database.child("cp").child("tarefas").child(dataUser?.uid.toString())
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var index = 0
                    // Children arrive in key order and child n drives items[n]. The first child
                    // always unlocks item 0; later ones copy exercise.ativo, false when absent.
                    // Example: children with ativo false, true, false unlock items 0 and 1. Items
                    // past the last child keep their flag.
                    for (aula in dataSnapshot.children) {
                        val exercise = aula.getValue(Exercise::class.java)
                        if (index == 0) {
                            itemList()[index].viewAtivo = true
                        } else {
                            itemList()[index].viewAtivo = exercise?.ativo ?: false
                        }
                        System.out.print(itemList()[index].viewAtivo.toString())
                        index++
                    }
                    System.out.print("Entrei no certificado 1")
                    // One full refresh after all flags are set redraws the lock state.
                    currentAdapter()?.notifyDataSetChanged()
                    findViewById<ProgressBar>(ViewIds.loadingBar).visibility = View.GONE
                }

                // On cancellation only the loading bar is hidden; items keep the flags given at
                // construction.
                override fun onCancelled(databaseError: DatabaseError) {
                    findViewById<ProgressBar>(ViewIds.loadingBar).visibility = View.GONE
                }
            })
    }

    /**
     * Accessors used by the anonymous listener and the click lambda to reach this activity's
     * state.
     */
    fun currentAdapter(): CaminhoAdapter? {
        return this.adapter
    }

    fun itemList(): ArrayList<VideoItem> {
        return this.items
    }
}
