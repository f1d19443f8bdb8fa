/*
 * Shows one student's lesson cards and lets the teacher open a lesson's answers or the
 * certificate, or remove the student. onCreate applies the theme, copies the userkey and nomealuno
 * extras into studentKey and studentName, and then calls loadLessons. loadLessons reads
 * gep/tarefas/<studentKey> once and turns each child into a VideoItem, adding a certificate item
 * right after aula14. loadLessons also stores currentUser, which the remove dialog later uses for
 * its writes. Removal flags the student as cancelado in the teacher's list, deletes the student's
 * referred_by, and returns to the previous screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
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
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import views.ViewIds
import app.model.Exercise
import app.model.VideoItem
import utils.BibleUtils
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import app.lesson.NotesAdapter

/**
 * Holds the theme preferences, the signed-in user captured by loadLessons, and the student
 * identity received through the intent extras.
 */
class SalListaAlunosAulasActivity : AppCompatActivity() {

    // region Instâncias de Preferências e Configurações
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    // false - não tem noads - mostra anuncios
    // true - tem noads - não mostra anuncios
    private var mode = 0                        // Modo Light e Modo Dark
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null
    // endregion
    private var currentUser: FirebaseUser? = null
    /**
     * The adapter is given this same list object. The shown code appends to it and never clears
     * it.
     */
    val lessons = ArrayList<VideoItem>()
    /**
     * Written only in onCreate from the extras and then used as a path segment in every database
     * read and write here.
     */
    var studentKey = ""
    private set
    var studentName = ""
    private set

    /**
     * Uses a single-value read, so changes made after the screen opens do not update the cards.
     * Also stores currentUser in the field for later use by the remove action.
     */
    fun loadLessons() {
        val database: FirebaseDatabase
        val myRef: DatabaseReference
        database = FirebaseDatabase.getInstance("https://app-database.example/")
        myRef = database.getReference("")
        val auth = FirebaseAuth.getInstance()
        currentUser = auth.currentUser
        val baseLocalFolder = BibleUtils.getBaseUrl()
        if (currentUser != null) {
            // Titles are taken by the position of each child, not by its key.
            val titles = resources.getStringArray(R.array.sal_titulos)
            myRef
                .child("gep")
                .child("tarefas")
                .child(studentKey)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        Log.v("Entrei", "3")
                        // lc is both the title index and the image number. titles[lc] is evaluated
                        // before ++lc, so the third child gets titles[2] and the image 3.jpg.
                        var lc = 0
                        for (ds in dataSnapshot
                            .children) {
                            val myExercise: Exercise? = ds.getValue(Exercise::class.java)
                            lessons.add(
                                VideoItem(
                                    ds.key,
                                    studentKey,
                                    titles[lc],
                                    ds.key,
                                    baseLocalFolder + "/gep/aulas/" + ++lc + ".jpg",
                                    myExercise!!.ativo!!
                                )
                            )
                            // Lógica do certificado
                            if (ds.key!!.contentEquals("aula14")) {
                                val certificado = myExercise.certificado
                                if (certificado != null) {
                                    lessons.add(
                                        VideoItem(
                                            "aula15",
                                            studentKey,
                                            getString(R.string.sal_certificado),
                                            "aula15",
                                            "$baseLocalFolder/gep/aulas/15.jpg",
                                            certificado
                                        )
                                    )
                                } else {
                                    lessons.add(
                                        VideoItem(
                                            "aula15",
                                            studentKey,
                                            getString(R.string.sal_certificado),
                                            "aula15",
                                            "$baseLocalFolder/gep/aulas/15.jpg",
                                            false
                                        )
                                    )
                                }
                            }
                        }
                        // The adapter is built after the loop, so it receives every lesson plus
                        // the certificate item in the order they were added.
                        findViewById<RecyclerView>(ViewIds.recyclerView).adapter = NotesAdapter(
                            lessons,
                            this@SalListaAlunosAulasActivity
                        ) { lessonItem, index ->
                            Log.e(
                                "MyActivity",
                                "Clicked on item  " + lessonItem.videoID + " at position " + index
                            )
                            // Positions 0 to 13 open the answers screen and positions 14 and above
                            // open the certificate screen. This lines up with the certificate item
                            // only when it comes right after fourteen lesson items.
                            if (index < 14) {
                                val myIntent =
                                    Intent(
                                        this@SalListaAlunosAulasActivity,
                                        SalRepostasAlunosActivity::class.java
                                    )
                                // SalRepostasAlunosActivity receives the item's commentLabel as
                                // userkey and its videoID as aulakey.
                                myIntent.putExtra("userkey", lessonItem.commentLabel)
                                myIntent.putExtra("aulakey", lessonItem.videoID)
                                this@SalListaAlunosAulasActivity.startActivity(
                                    myIntent
                                )
                            } else {
                                val myIntent =
                                    Intent(
                                        this@SalListaAlunosAulasActivity,
                                        CertificadoSal::class.java
                                    )
                                // CertificadoSal receives tipo as false, the student's name under
                                // the nomeAluno extra, and the item's commentLabel as userkey.
                                myIntent.putExtra("tipo", false)
                                myIntent.putExtra("nomeAluno", studentName)
                                myIntent.putExtra("userkey", lessonItem.commentLabel)
                                this@SalListaAlunosAulasActivity.startActivity(
                                    myIntent
                                )
                            }
                        }
                        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    }

                    // On a read error no cards are shown and only the progress bar is hidden.
                    override fun onCancelled(databaseError: DatabaseError) {
                        // Failed to read value
                        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    }
                })
        }
    }

    /**
     * Inflates the history menu. When BibleUtils.lightTema reports true for the current mode,
     * every menu icon is tinted white.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.history, menu)
        // region Filtro para mudar as cores dos ícones do menu
        val whiteIcons: Boolean = BibleUtils.lightTema(mode)
        if (whiteIcons) {
            for (i in 0 until menu.size()) {
                var item = menu.getItem(i);

                //Get the drawable for the item.
                var itemDrawable = item.icon
                //Don't set a color filter unless there's a drawable (otherwise it crashes)
                if(itemDrawable != null) {
                    //Mutate this drawable so the color only applies to the menu item it's set to.
                    itemDrawable.mutate()
                    //Set the color filter on the mutated drawable.
                    itemDrawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
            }
        }
        // endregion
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // region Inicializar infos Preferences
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        // endregion
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profetizando_main)
        // The extras must be copied before loadLessons runs, because studentKey is part of the
        // path that method reads.
        val extras = intent.extras
        if (extras != null) {
            studentKey = extras.getString("userkey", "")
            studentName = extras.getString("nomealuno", "")
        }
        findViewById<RecyclerView>(ViewIds.recyclerView).setHasFixedSize(true)

        var layoutManager: LinearLayoutManager?
        val orientation: Int
        orientation = resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutManager = GridLayoutManager(this, 2)
        } else {
            layoutManager = GridLayoutManager(this, 1)
        }
        // Landscape gives two columns and portrait one, with vertical scrolling in both cases.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL)
        findViewById<RecyclerView>(ViewIds.recyclerView).layoutManager = layoutManager

        // region Load Lessons
        // Criando Listeners para o Firebase
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        loadLessons()
        // endregion
    }

    /**
     * Nothing needs detaching here, because a single-value listener is removed after it fires
     * once.
     */
    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.getItemId()) {
            // The history menu's erase item is used here to remove the current student after a
            // confirmation dialog.
            R.id.erasehistory -> {
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.sal_remover_alun_title))
                val message: String = String.format(
                    getString(R.string.sal_remover_alun_message),
                    studentName
                )
                builder.setMessage(message)
                builder.setPositiveButton(
                    getString(R.string.sal_remover),
                    DialogInterface.OnClickListener { dialogInterface, i ->
                        val database: FirebaseDatabase
                        val myRef: DatabaseReference
                        database = FirebaseDatabase.getInstance("https://app-database.example/")
                        myRef = database.getReference("")
                        // currentUser is set only by loadLessons. If it is null, both writes are
                        // skipped, but the dialog still closes the screen.
                        val uid = currentUser?.uid
                        if (uid != null) {
                            // marca o aluno como cancelado na lista do usuário
                            myRef
                                .child("gep")
                                .child("users")
                                .child(uid)
                                .child("listaalunos")
                                .child(studentKey)
                                .child("cancelado")
                                .setValue(true)
                            // remove o referred_by do aluno
                            myRef
                                .child("gep")
                                .child("users")
                                .child(studentKey)
                                .child("referred_by")
                                .removeValue()
                        }
                        // Navigation happens right away without waiting for either write to
                        // complete.
                        onBackPressed()
                    })
                builder.setNegativeButton(
                    getString(android.R.string.cancel),
                    DialogInterface.OnClickListener { dialog, which -> })
                builder.show()
            }
            else -> return super.onOptionsItemSelected(menuItem)
        }
        // Returning true marks the erase item as handled; every other item is passed to the
        // superclass.
        return true
    }

}
