/*
 * Loads one lesson item from a Firebase Realtime Database and shows it as a one-column list of
 * Exercise rows. onCreate unpacks the arguments set by newInstance and reads stored options.
 * onCreateView picks the collection from the user role and the device language, then dispatches on
 * itemType to one of four loaders. Each loader attaches a value listener and keeps it, with its
 * query, in dbListener and dbQuery. On every data change the loader rebuilds the shared items
 * list, installs a new NoteAdapter and hides the progress bar. onDestroyView detaches that
 * listener again.
 */
package app.lesson

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.model.Exercise
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import java.util.Locale
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import views.ViewIds

class LessonFragment : Fragment() {

    private var sectionId: Int? = null
    private var lessonId: String? = null
    private var itemType: String? = null
    private var userRole: String? = null
    /**
     * Set only when the host context implements LessonListener, and cleared again in onDetach.
     */
    private var listener: LessonListener? = null

    /**
     * One list is shared by all loaders and handed to each NoteAdapter; every onDataChange clears
     * it first, so the rows always reflect only the latest snapshot.
     */
    val items = ArrayList<Exercise>()
    /**
     * Book names indexed by BibleUtils.getBookIndex; used to build the label of each verse row.
     */
    private var bibleBooks: Array<String>? = null
    private var bibleVersion: String? = null
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var adsRemoved: Boolean? = null
    /**
     * dbQuery and dbListener form a pair that onDestroyView needs to detach the listener. Only one
     * loader runs per onCreateView, because the itemType tests there cannot match the same value
     * twice.
     */
    private var dbQuery: Query? = null
    private var dbListener: ValueEventListener? = null
    /**
     * Starting value only; onCreateView always replaces it according to the role and
     * BibleUtils.checkLinguaGEP.
     */
    private var collection = "aulas"
    /**
     * Read from the "modo" preference and copied into the cor of script rows; 0 when absent.
     */
    private var viewMode: Int? = null
    private var language: String? = "en"

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is LessonListener) {
            listener = context
        }
    }

    /**
     * Arguments are present only when the fragment was built through newInstance; otherwise the
     * four fields stay null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            sectionId = it.getInt(ARG_PARAM1)
            lessonId = it.getString(ARG_PARAM2)
            itemType = it.getString(ARG_PARAM3)
            userRole = it.getString(ARG_PARAM4)
        }
        backupManager = BackupManager(context)
        prefs = context?.getSharedPreferences(/* name = */"Options",/* mode = */ Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        adsRemoved = prefs?.getBoolean("compra_noads", false)
        viewMode = prefs?.getInt("modo", 0)
        // Falls back to the versaob string resource when no version has been stored, so bibleBooks
        // always follows some version.
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
        bibleBooks = BibleUtils.getBookNames(bibleVersion, context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_perguntas,
            container,
            false
        )

        rootView?.findViewById<RecyclerView>(ViewIds.list)?.apply {
            setHasFixedSize(true)
        }
        // A GridLayoutManager with span 1 and vertical orientation lays rows out as a plain single
        // column.
        val layoutManager = GridLayoutManager(context, 1)
        layoutManager.orientation = RecyclerView.VERTICAL
        rootView?.findViewById<RecyclerView>(ViewIds.list)?.layoutManager = layoutManager


        val progress = rootView?.findViewById<ProgressBar>(ViewIds.progress)
        // Stays visible until a loader callback, success or cancel, sets it to GONE.
        progress?.visibility = View.VISIBLE

        print("Entrei aqui 111 1 $userRole $itemType")
        // Only pt, es and fr replace the current language; anything else keeps it
        try {
            language =
                if(Locale.getDefault().language.startsWith("pt"))
                    "pt"
                else if (Locale.getDefault().language.startsWith("es")) {
                    "es"
                } else if (Locale.getDefault().language.startsWith("fr")) {
                    "fr"
                } else {
                    language
                }
        } catch (e: Exception){
        }
        print("Entrei aqui 111 1 $language $bibleVersion")
        // Role "Professor" starts from "aulas", any other role from "alunos", and checkLinguaGEP
        // may then swap the collection for the language and Bible version. Teachers load only
        // itemType values starting with "pergunta"; everyone else loads only values starting with
        // "item".
        if (userRole == "Professor") {
            collection = "aulas"
            collection = BibleUtils.checkLinguaGEP(bibleVersion,language,collection)
            if (itemType?.startsWith("pergunta")!!) {
                loadTeacherQuestion(itemType!!)
            }
        } else {
            collection = "alunos"
            collection = BibleUtils.checkLinguaGEP(bibleVersion,language,collection)
            if (itemType?.startsWith("item")!!) {
                print("Entrei aqui 111")
                loadStudentQuestion(itemType!!)
            }
        }

        // These three types, and "introducao" below, are loaded for either role. For example, role
        // "Professor" with itemType "conclusao" fails the "pergunta" test above and lands here.
        if (itemType == "objetivo" || itemType == "conclusao" || itemType == "instrucao") {
            loadSimpleItem(itemType!!)
        }
        if (itemType == "introducao") {
            loadIntroduction(itemType!!)
        }

        return rootView
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    override fun onDestroyView() {
        // onCreateView attaches a new listener each time, so the old one goes with its view.
        dbListener?.let { dbQuery?.removeEventListener(it) }
        super.onDestroyView()
    }

    /**
     * Listens on the whole lesson node gep/collection/lessonId and turns it into a single row
     * whose tipo is the requested type. For "objetivo" only, a non-empty imagem adds a second row
     * of tipo "video" carrying the same imagem. A snapshot with imagem set therefore gives 2 rows;
     * a snapshot without it gives 1.
     */
    private fun loadSimpleItem(type: String) {
        val database = FirebaseDatabase.getInstance("https://lessons-db.example/").getReference("")
        // keepSynced(true) on the root reference asks the client to keep that location cached and
        // updated even without listeners, so later reads can come from the local copy.
        database.keepSynced(true)
        val ref: DatabaseReference = database.child("gep").child(collection).child(lessonId!!)

        // also() stores the reference in dbQuery, and addValueEventListener returns the listener
        // stored in dbListener, so both are ready for onDestroyView.
        dbListener = ref.also { dbQuery = it }.addValueEventListener(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                items.clear()
                // getValue yields null when the lesson node has no data; an empty row stands in.
                val note: Exercise? = dataSnapshot.getValue(Exercise::class.java) ?: Exercise()
                note?.tipo = type
                items.add(note!!)
                if (type == "objetivo") {
                    if (note.imagem != null && note.imagem!!.length > 0) {
                        val video = Exercise()
                        video.imagem = note.imagem
                        video.tipo = "video"
                        items.add(video)
                    }
                }
                // view is null once the view is gone, and the ?. chain then makes the adapter and
                // progress updates no-ops.
                view?.findViewById<RecyclerView>(ViewIds.list)?.adapter =
                    NoteAdapter(items, activity) { itemDto: Exercise, i: Int ->
                        Log.e(
                            "MyActivity",
                            "Clicked on item  " + itemDto.tipo + " at position " + i
                        )
                    }
                view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(ViewIds.list)?.adapter?.notifyDataSetChanged()
            }

            // On cancel only the progress bar is hidden; items and the adapter keep whatever the
            // last snapshot produced.
            override fun onCancelled(databaseError: DatabaseError) {
                view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
            }
        })
    }

    /**
     * Reads gep/collection/lessonId/introducao. The rows are: the pergunta script first, then for
     * each aurgumentos entry a row typed with the entry's key when it has a script, followed by an
     * "adicional" row when present. Entries are walked in the map's own order, not sorted as in
     * the teacher loader.
     */
    private fun loadIntroduction(type: String) {
        print(type)
        val database = FirebaseDatabase.getInstance("https://lessons-db.example/").getReference("")
        database.keepSynced(true)
        val ref: DatabaseReference = database.child("gep").child(collection).child(lessonId!!).child("introducao")
        dbListener = ref.also { dbQuery = it }.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                items.clear()
                val intro: Exercise? = dataSnapshot.getValue(Exercise::class.java)

                if (intro?.pergunta != null) {
                    val item = Exercise()
                    item.script = intro.pergunta?.get("script")
                    item.tipo = "pergunta"
                    items.add(item)
                }
                if (intro?.aurgumentos != null) {
                    Log.v("inbox", (intro.aurgumentos!!.toString()))
                    for ((key, value) in intro.aurgumentos!!) {
                        // Each entry's value is treated as a map of fields such as script and
                        // adicional.
                        value as Map<*, *>

                        if (value["script"] != null) {
                            val item = Exercise()
                            item.script = value["script"] as String?
                            item.tipo = key
                            item.cor = viewMode ?: 0
                            items.add(item)
                        }
                        // Only null is tested here, so an empty adicional string still adds an
                        // empty row, unlike in loadTeacherQuestion.
                        if (value["adicional"] != null) {
                            val item = Exercise()
                            item.script = value["adicional"] as String?
                            item.tipo = "adicional"
                            items.add(item)
                        }
                    }
                }
                view?.findViewById<RecyclerView>(ViewIds.list)?.adapter = NoteAdapter(
                    items,
                    activity
                ) { itemDto: Exercise, i: Int ->
                    Log.e(
                        "MyActivity",
                        "Clicked on item  " + itemDto.tipo + " at position " + i
                    )
                }
                view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
            }

            override fun onCancelled(databaseError: DatabaseError) {
                view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
            }

        })
    }

    /**
     * Reads gep/collection/lessonId/perguntas/type, ordered by key. Rows come in this order: the
     * pergunta and an "anotacoes" row; then for each argument its script row, its verse rows and
     * its adicional row; last, the resposta.
     */
    private fun loadTeacherQuestion(type: String) {
        val database = FirebaseDatabase.getInstance("https://lessons-db.example/").getReference("")
        database.keepSynced(true)
        var path = "111 - " + collection + " - " + lessonId + " - perguntas - " + type + " "
        print(path)
        val ref: DatabaseReference = database.child("gep").child(collection).child(lessonId!!).child("perguntas").child(type)
        // Here the ordered query, not the plain reference, is what dbQuery keeps, so removal in
        // onDestroyView targets the same object the listener was added to.
        dbListener = ref.orderByKey().also { dbQuery = it }.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                items.clear()
                val note: Exercise? = dataSnapshot.getValue(Exercise::class.java)
                if (note?.pergunta != null) {
                    val item = Exercise()
                    item.script = note.pergunta?.get("script")
                    item.tipo = "pergunta"
                    items.add(item)

                    // Added only when pergunta exists; it carries the question type and the lesson
                    // id, so the adapter can tie notes to this question.
                    val answer = Exercise()
                    answer.tipo = "anotacoes"
                    answer.perguntaAluno = type
                    answer.aulakey = lessonId
                    items.add(answer)
                }
                if (note?.argumentos != null) {
                    // children are walked in key order
                    for ((key, value) in note.argumentos!!.toSortedMap()) {
                        value as Map<*, *>
                        if (value["script"] != null) {
                            val item = Exercise()
                            item.script = value["script"] as String?
                            item.tipo = key
                            item.cor = viewMode ?: 0
                            items.add(item)
                        }

                        if (value["verisculos"] != null) {
                            // toSortedMap orders String keys lexicographically, so verse keys "1",
                            // "10", "2" come out as 1, 10, 2.
                            for ((key, value) in (value["verisculos"] as Map<String, Any>).toSortedMap()) {
                                value as Map<*, *>
                                val item = Exercise()
                                item.cap = value["cap"] as String?
                                item.livro = value["livro"] as String?
                                item.ver = value["ver"] as String?
                                item.tipo = "versiculo"
                                // With cap "3" and ver "16" the label reads "<book name> 3:16". If
                                // bibleBooks is null, String.format prints "null" in place of the
                                // name.
                                item.script = String.format(
                                    "%s %s:%s",
                                    bibleBooks?.get(BibleUtils.getBookIndex(item.livro)),
                                    item.cap, item.ver
                                )
                                items.add(item)
                            }
                        }
                        // Both null and the empty string are skipped, so no blank adicional row
                        // appears.
                        if (value["adicional"] != null && value["adicional"] != "") {
                            val item = Exercise()
                            item.script = value["adicional"] as String?
                            item.tipo = "adicional"
                            items.add(item)
                        }
                    }
                }
                // The answer row is appended after all arguments, so it always ends the list.
                if (note?.resposta != null) {
                    val item = Exercise()
                    item.script = note.resposta?.get("script")
                    item.tipo = "resposta"
                    items.add(item)


                }
                view?.findViewById<RecyclerView>(ViewIds.list)?.adapter = NoteAdapter(
                    items,
                    activity
                ) { itemDto: Exercise, i: Int ->
                    Log.e(
                        "MyActivity",
                        "Clicked on item  " + itemDto.tipo + " at position " + i
                    )
                }
                view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
            }

            override fun onCancelled(databaseError: DatabaseError) {
                view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
            }

        })
    }

    /**
     * Declares no members; onAttach only keeps a reference when the host implements it.
     */
    interface LessonListener {

    }

    /**
     * Uses the same perguntas/type path as the teacher loader, but without ordering the query. It
     * yields one "perguntaAluno" row, followed by verse rows sorted by key.
     */
    private fun loadStudentQuestion(type: String) {
        val database = FirebaseDatabase.getInstance("https://lessons-db.example/").getReference("")
        database.keepSynced(true)
        var path = collection + " - " + lessonId + " - perguntas - " + type + " "
        print(path)
        val ref: DatabaseReference = database.child("gep").child(collection).child(lessonId!!).child("perguntas").child(type)

        dbListener = ref.also { dbQuery = it }.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                items.clear()
                val note: Exercise? = dataSnapshot.getValue(Exercise::class.java)
                if (note?.perguntaAluno != null) {
                    val item = Exercise()
                    item.perguntaAluno = note.perguntaAluno
                    item.tipo = "perguntaAluno"
                    // alunokey stays null when no user is signed in.
                    item.alunokey = FirebaseAuth.getInstance().currentUser?.uid
                    // respostakey and aulakey record which question and which lesson the student
                    // row belongs to.
                    item.respostakey = type
                    item.aulakey = lessonId
                    items.add(item)
                }
                // the comment is read but not shown
                note?.comentario
                if (note?.verisculos != null) {
                    // children are walked in key order
                    for ((key, value) in note.verisculos!!.toSortedMap()) {
                        // Each verse entry is read as a map holding cap, livro and ver.
                        value as Map<String, Any>
                        val item = Exercise()
                        item.cap = value["cap"] as String?
                        item.livro = value["livro"] as String?
                        item.ver = value["ver"] as String?
                        item.tipo = "versiculo"
                        // The label is built the same way as in loadTeacherQuestion, from the book
                        // name, the chapter and the verse.
                        item.script = String.format(
                            "%s %s:%s",
                            bibleBooks?.get(BibleUtils.getBookIndex(item.livro)),
                            item.cap, item.ver
                        )
                        items.add(item)
                    }
                }
                view?.findViewById<RecyclerView>(ViewIds.list)?.adapter = NoteAdapter(
                    items,
                    activity
                ) { itemDto: Exercise, i: Int ->
                    Log.e(
                        "MyActivity",
                        "Clicked on item  " + itemDto.tipo + " at position " + i
                    )
                }
                view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
            }

            override fun onCancelled(databaseError: DatabaseError) {
                view?.findViewById<ProgressBar>(ViewIds.progress)?.visibility = View.GONE
            }
        })
    }

    /**
     * The keys that newInstance writes into the arguments Bundle and that onCreate reads back.
     */
    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        private const val ARG_PARAM3 = "param3"
        private const val ARG_PARAM4 = "param4"

        /**
         * Use this factory instead of the constructor. Fragment arguments are restored when the
         * system recreates the fragment, so onCreate finds the same four values again.
         */
        fun newInstance(
            sectionId: Int,
            lessonId: String,
            itemType: String,
            userRole: String
        ) =
            LessonFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_PARAM1, sectionId)
                    putString(ARG_PARAM2, lessonId)
                    putString(ARG_PARAM3, itemType)
                    putString(ARG_PARAM4, userRole)
                }
            }
    }
}
