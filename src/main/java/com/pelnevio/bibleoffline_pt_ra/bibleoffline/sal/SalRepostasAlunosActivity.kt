/*
 * Shows one student's written answers for a lesson, reading both the questions and the answers
 * from the Firebase Realtime Database. onCreate applies the saved theme, reads the student and
 * lesson keys from the intent, sets up a grid list, shows the spinner and calls loadQuestions.
 * loadQuestions fetches the lesson's questions once, and only on success calls loadAnswers.
 * loadAnswers copies each answer into the question at the same position and then attaches the
 * adapter. The questions list is the shared state that the two loads fill, in that order.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import app.lesson.StudentAnswerAdapter
import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.widget.ProgressBar
import views.ViewIds
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import app.model.Exercise
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import utils.BibleUtils
import java.util.Locale

class SalRepostasAlunosActivity: AppCompatActivity() {

    //variaveis de sistema e preferencias
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var mode : Int = 0
    private var adsRemoved : Boolean? = null
    private var bibleVersion : String? = null

    //Chaves do aluno e da aula e lista de perguntas
    private var userKey : String = ""
    private var lessonKey : String = "aula01"
    val questions = ArrayList<Exercise>()
    private val recyclerViewStudents: RecyclerView get() = findViewById(ViewIds.recyclerView)
    private val progressBar: ProgressBar get() = findViewById(ViewIds.progressBar)

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {

        //Backup das preferencias
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()

        //Le a preferencia de anuncios removidos
        adsRemoved = preferences?.getBoolean("compra_noads", false)

        //Verifica se existe a preferencia de modo diferente de 0 Claro
        mode = preferences?.getInt("modo", 0)!!
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))

        // The theme is set before super.onCreate so that it applies when the layout is inflated;
        // mode 0 keeps the default theme.
        if(mode >= 1){
            setTheme(BibleUtils.themeForMode(mode, true))
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profetizando_main)

        //Setup dos argumentos recebidos
        val extras = intent.extras
        if (extras != null) {
            userKey = extras.getString("userkey", "")
            lessonKey = extras.getString("aulakey", "aula01")
        }


        //Inicializa o recycler view
        recyclerViewStudents.setHasFixedSize(true) // Evita cálculos de disposição desnecessários
        var linearLayoutManager : LinearLayoutManager? = null
        // Landscape gets two columns and portrait gets one. GridLayoutManager extends
        // LinearLayoutManager, which is why this variable can hold either one.
        if(this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            linearLayoutManager = GridLayoutManager(this, 2)
        }
        else{
            linearLayoutManager = GridLayoutManager(this, 1)
        }

        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerViewStudents.layoutManager = linearLayoutManager

        //Deixa com progress bar
        progressBar.visibility = View.VISIBLE

        //Refere o banco realtime
        loadQuestions()

        if (adsRemoved == false) {
            //Sem anuncios nesta tela
        }
    }

    @Suppress("DEPRECATION")
    fun loadQuestions(){
        val db = FirebaseDatabase.getInstance("https://app-database.example/").getReference("")
        var idioma : String
        // Reduces the device language to pt, es, fr or en. Any other language, or an exception
        // while reading the locale, falls back to en; for example, a default language of "it"
        // becomes en.
        try {
            idioma = Locale.getDefault().language
            if (idioma.contains("pt")) {
                idioma = "pt"
            } else if (idioma.contains("es")) {
                idioma = "es"
            } else if (idioma.contains("fr")) {
                idioma = "fr"
            } else {
                idioma = "en"
            }
        } catch (e: Exception) {
            idioma = "en"
        }

        // The version node comes from the saved Bible version combined with the language, so the
        // questions are read from gep/<version>/<lessonKey>/perguntas.
        val versao = BibleUtils.checkLinguaGEP(this.bibleVersion, idioma, "alunos")

        var query = db.child("gep").child(versao).child(lessonKey)

        query = query.child("perguntas")

        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                // On a cancelled read the spinner is hidden and loadAnswers is never called, so no
                // adapter is set and the list stays empty.
                progressBar.visibility = View.GONE
            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The list is cleared first so that a repeated load does not append duplicates.
                // Children are added in snapshot order, and a child that converts to null makes
                // the !! throw.
                questions.clear()
                //1 - percorre as perguntas recebidas
                for (item in dataSnapshot.children) {
                    //Converte cada item em uma pergunta
                    val questionItem = item.getValue(Exercise::class.java)
                    questions.add(questionItem!!)
                }

                //2 - Carregar as repostas
                loadAnswers()
            }
        })
    }

    @Suppress("DEPRECATION")
    fun loadAnswers(){
        // Answers are read from gep/tarefas/<userKey>/<lessonKey>/respostas, a path that does not
        // depend on the language version used for the questions.
        val db = FirebaseDatabase.getInstance("https://app-database.example/").getReference("")

        //1 - Configurar a query
        val query = db.child("gep").child("tarefas").child(userKey).child(lessonKey).child("respostas")

        //2 - Executar a query
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                progressBar.visibility = View.GONE
            }
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // i pairs the n-th answer child with the n-th question, so matching is by position
                // only and the list must already hold at least as many questions as there are
                // answers. A null answer sets that question's script to null.
                var i = 0
                //1 - percorre as respostas recebidas, na ordem das perguntas
                for (item in dataSnapshot.children) {
                    //Copia o texto da resposta para a pergunta correspondente
                    val answerItem = item.getValue(Exercise::class.java)
                    questions[i].script = answerItem?.script
                    i++
                }

                // The adapter is built only here, after both reads have finished; its click
                // handler only logs the item.
                recyclerViewStudents?.adapter = StudentAnswerAdapter(questions, this@SalRepostasAlunosActivity,  { itemDto
                    : Exercise, position: Int ->
                    Log.e("MyActivity", "Clicked on item  " + itemDto.perguntaAluno + " at position " + position)
                })

                progressBar.visibility = View.GONE
                recyclerViewStudents?.adapter?.notifyDataSetChanged()
            }
        })


    }

    /**
     * The toolbar home button behaves like back; every other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }
}
