/*
 * Shows a list of lesson cards in one of two modes, picked by the "tipo" extra. onCreate reads
 * theme options from shared preferences, sets up the grid and progress bar, then calls
 * loadLessons. In Professor mode, fourteen fixed items are built on a background thread and the
 * adapter is attached on the UI thread. In any other mode, a Firebase listener rebuilds the list
 * from the user's gep/tarefas entries on every change and adds a certificate card after lesson
 * fourteen. Taps open SalPerguntasActivity or the certificate screen, and the listener kept in
 * fields is removed in onDestroy.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import adapters.CaminhoAdapter
import android.app.backup.BackupManager
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import app.model.Exercise
import app.model.VideoItem
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import utils.BibleUtils
import views.ViewIds

class SalAulasActivity : AppCompatActivity() {

    /**
     * Opened in onCreate and shared with the erase-history dialog, which writes through
     * prefsEditor.
     */
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var modo: Int = 0
    private var compraNoAds: Boolean? = null
    private var versaoBiblia: String? = null
    /**
     * Drives both the loading branch and the menu: "Professor" builds a static list, while
     * anything else, null included, takes the Firebase branch.
     */
    var tipo: String? = null
        private set

    /**
     * Backs the adapter in both modes, and is cleared and refilled on every Firebase update in the
     * student branch.
     */
    val aulas: ArrayList<VideoItem> = ArrayList()

    /**
     * Both fields are kept only so onDestroy can detach the listener that loadLessons registers.
     */
    private var lessonsRef: DatabaseReference? = null
    private var lessonsListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        compraNoAds = prefs?.getBoolean("compra_noads", false)
        modo = prefs!!.getInt("modo", 0)
        versaoBiblia = prefs?.getString("versaob", getString(R.string.versaob))
        // The theme must be set before super.onCreate so that the views inflated below pick it up;
        // mode 0 keeps the manifest theme.
        if (modo >= 1) {
            setTheme(BibleUtils.themeForMode(modo, true))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profetizando_main)
        findViewById<LinearLayoutCompat>(ViewIds.linearLayout).visibility = View.GONE
        val bundle = intent.extras
        // With no extras at all, tipo stays null and the student branch is taken; with extras but
        // no "tipo" key, it defaults to "Professor".
        if (bundle != null) {
            tipo = bundle.getString("tipo", "Professor")
        }
        findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)
        // A span of 1 lays out as a single column; landscape switches to two columns, for example
        // two lesson cards per row.
        var layoutManager: LinearLayoutManager = GridLayoutManager(this, 1)
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = GridLayoutManager(this, 2)
        }
        layoutManager.orientation = RecyclerView.VERTICAL

        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = layoutManager
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        loadLessons()
    }

    private fun loadLessons() {
        title = getString(R.string.sal_perguntas_aulas_professor)
        val titulos = resources.getStringArray(R.array.sal_titulos)
        val nPerguntasProf = resources.getIntArray(R.array.sal_nperguntas_prof)
        val nPerguntasAluno = resources.getIntArray(R.array.sal_nperguntas_aluno)
        val url = BibleUtils.getBaseUrl()
        if (tipo == "Professor") {
            doAsync {
                // Indexes titulos with i - 1, so sal_titulos needs at least 14 entries; for i = 3
                // the id is "aula03" and the cover is url + "/gep/aulas/3.jpg".
                for (i in 1..14) {
                    val item = VideoItem(
                        getString(R.string.sal_aula) + " " + i,
                        getString(R.string.sal_professor1),
                        titulos[i - 1],
                        String.format("aula%02d", i),
                        url + "/gep/aulas/" + i + ".jpg",
                        false
                    )
                    aulas.add(item)
                }
                // The index is the adapter position, so index 0 sends the title "1. " + titulos[0]
                // and nPerguntasProf[0] as the question count.
                val onItemClick = { itemDto: VideoItem, index: Int ->
                    Log.e("MyActivity", "Clicked on item  " + itemDto.tituloLabel + " at position " + index)
                    val proIntent = Intent(this@SalAulasActivity, SalPerguntasActivity::class.java)
                    proIntent.putExtra("EXTRA_SAL_TITLE", (index + 1).toString() + ". " + titulos[index])
                    proIntent.putExtra("EXTRA_SAL_ITEM", itemDto.videoID)
                    proIntent.putExtra("EXTRA_SAL_URL", itemDto.capaImageURL)
                    proIntent.putExtra("EXTRA_SAL_PER", nPerguntasProf.get(index))
                    proIntent.putExtra("EXTRA_SAL_TIPO", tipo)
                    startActivity(proIntent)
                }
                // The adapter and progress bar are touched only here, because views may be changed
                // only from the main thread.
                uiThread {
                    findViewById<RecyclerView>(ViewIds.recyclerView).adapter = CaminhoAdapter(
                        aulas, this@SalAulasActivity,
                        onItemClick
                    )
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                }
            }
        } else {
            // Aluno
            title = getString(R.string.sal_perguntas_aulas_aluno)
            val database = FirebaseDatabase.getInstance("https://lessons-db.example/")
            val myRef = database.getReference("")
            val user = FirebaseAuth.getInstance().currentUser
            // The path is keyed by the signed-in user's uid; with no user, the key becomes the
            // text "null".
            lessonsRef = myRef.child("gep").child("tarefas").child(user?.uid.toString())
            // addValueEventListener fires once with the current data and again on every later
            // change, so this callback must rebuild the list from scratch.
            lessonsListener = lessonsRef!!.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Clearing first stops repeated callbacks from stacking duplicate cards.
                    aulas.clear()
                    var i = 1
                    for (postSnapshot in dataSnapshot.children) {
                        val data = postSnapshot.getValue(Exercise::class.java)
                        // Each child must read as an Exercise with a non-null ativo, or this throws.
                        // The child count must not exceed the length of sal_titulos.
                        val item = VideoItem(
                            getString(R.string.sal_aula) + " " + i,
                            getString(R.string.sal_aluno1),
                            titulos[i - 1],
                            String.format("aula%02d", i),
                            url + "/gep/aulas/" + i + ".jpg", false, data!!.ativo!!
                        )
                        aulas.add(item)
                        // the certificate entry follows the last lesson
                        if (String.format("aula%02d", i).contentEquals("aula14")) {
                            // The certificate's active flag comes from the fourteenth child's
                            // certificado field and counts as false when that field is missing.
                            val itemcertificado = VideoItem(
                                getString(R.string.sal_certificado),
                                getString(R.string.sal_aluno1),
                                getString(R.string.sal_certificao_conclusao),
                                "certificado",
                                url + "/gep/aulas/15.jpg", false,
                                data.certificado ?: false
                            )
                            aulas.add(itemcertificado)
                        }
                        i++
                    }
                    System.out.print("Entrei no certificado 1")
                    // A new adapter is built on each update. The callback already runs on the main
                    // thread, so no thread switch is needed here.
                    findViewById<RecyclerView>(ViewIds.recyclerView).adapter = CaminhoAdapter(
                        aulas,
                        this@SalAulasActivity, { item: VideoItem, index: Int ->
                            if (item.viewAtivo) {
                                // position 14 is the certificate entry
                                if (index == 14) {
                                    val proIntent = Intent(this@SalAulasActivity, CertificadoSal::class.java)
                                    proIntent.putExtra("tipo", true)
                                    startActivity(proIntent)
                                } else {
                                    val proIntent = Intent(this@SalAulasActivity, SalPerguntasActivity::class.java)
                                    // Same extras as the Professor branch, but the question count
                                    // comes from sal_nperguntas_aluno at the same position.
                                    proIntent.putExtra("EXTRA_SAL_TITLE", (index+1).toString() + ". " + titulos[index])
                                    proIntent.putExtra("EXTRA_SAL_ITEM", item.videoID)
                                    proIntent.putExtra("EXTRA_SAL_URL", item.capaImageURL)
                                    proIntent.putExtra("EXTRA_SAL_PER", nPerguntasAluno.get(index))
                                    proIntent.putExtra("EXTRA_SAL_TIPO", tipo)
                                    startActivity(proIntent)
                                }
                            }
                        })
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                }

                // On a read failure, only the spinner is hidden, so the list keeps whatever the
                // last successful update built.
                override fun onCancelled(databaseError: DatabaseError) {
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                }
            })
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.history, menu)
        // For light modes, every menu icon is tinted white. mutate gives each drawable its own
        // state, so the tint does not spread to other users of the same resource.
        if (BibleUtils.lightTema(modo)) {
            for (i in 0 until menu.size()) {
                val drawable = menu.getItem(i).icon
                if (drawable != null) {
                    drawable.mutate()
                    drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        // The erase item is visible only in "Aluno" mode; a null or "Professor" tipo hides it.
        if (tipo != "Aluno") {
            menu.findItem(R.id.erasehistory).isVisible = false
        }
        return true
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        // Detaching here stops later database updates from touching the views of a destroyed
        // activity.
        lessonsListener?.let { lessonsRef?.removeEventListener(it) }
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.erasehistory -> {
                AlertDialog.Builder(this).setTitle(getString(R.string.sal_remover_title))
                    .setMessage(getString(R.string.sal_remover_message))
                    .setPositiveButton(getString(R.string.sal_remover)) { _: DialogInterface, _: Int ->
                        prefsEditor?.putBoolean("sal_aluno", false)
                        // apply writes the preference asynchronously. dataChanged then asks the
                        // backup service to schedule a backup of the changed settings.
                        prefsEditor?.apply()
                        backupManager?.dataChanged()
                        val inPrincipal = Intent(applicationContext, YourAppMainActivity::class.java)
                        // Starting an activity from the application context requires
                        // FLAG_ACTIVITY_NEW_TASK; this activity itself is left on the back stack.
                        inPrincipal.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(inPrincipal)
                    }
                    .setNegativeButton(getString(android.R.string.cancel)) { _: DialogInterface, _: Int -> }.show()
                return true
            }
            else -> {
            }
        }
        // Items other than erasehistory, including the home button, fall through to the default
        // handling.
        return super.onOptionsItemSelected(item)
    }
}
