/*
 * Shows one lesson item as a scrolling list built from a Firebase Realtime Database node, picking
 * the node and the row layout from the arguments given to newInstance. onCreate reads those
 * arguments and the reading preferences. onCreateView then chooses a collection from the user
 * role, device language and Bible version, and runs at most one loader. Each loader attaches a
 * value listener; on every data change it clears the shared items list, rebuilds it as Exercise
 * rows tagged by tipo, and hands it to a new NoteAdapter. For quiz items the click callback grades
 * the pick, shows an explanation verse from getBibleText, and writes the result back to Firebase.
 * The active query and listener are kept so onDestroyView can detach them.
 */
package app.notes

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import utils.BibleUtils
import app.db.BibleDatabaseHelper
import app.model.Exercise
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import java.io.IOException
import java.util.HashMap
import java.util.Locale

class QuestionsFragment : Fragment() {

    private var lessonId: Int? = null
    /**
     * Key of the lesson node under the chosen collection. Every loader dereferences it with !!,
     * and it is part of every saved answer path, so newInstance must supply param2.
     */
    private var aulaKey: String? = null
    /**
     * Decides which loader runs: names starting with "pergunta" or "item", or one of the fixed
     * names objetivo, conclusao, instrucao and introducao. It is also the child key read under
     * perguntas or perguntasQuiz.
     */
    private var   itemType : String ? = null
    /**
     * Only the exact string "Professor" selects the teacher path. Any other value, including null,
     * takes the student path.
     */
    private var userRole : String ? = null
    /**
     * Passed to loadQuizItem as the row colour value. The click handler later compares it with the
     * item number to decide whether the next lesson unlocks; null becomes 0.
     */
    private var   itemIndex : Int ? = null
    private var listener: QuestionsFragment.FragmentListener? = null
    /**
     * Only one query and listener pair is kept. This works because the type checks in onCreateView
     * let at most one loader run per view.
     */
    private var dbQuery: Query? = null
    private var dbListener: ValueEventListener? = null
    /**
     * The same list instance is handed to each NoteAdapter the loaders build. Every data change
     * clears it, so a remote update replaces rows instead of appending them. The click handler
     * scans it by index to find the correct option's adapter position.
     */
    val items = java.util.ArrayList<Exercise>()
    /**
     * Localised book names for the chosen version, indexed by BibleUtils.getBookIndex when verse
     * references are formatted for display.
     */
    private var bibleBooks: Array<String?>? = null
    private var bibleVersion: String? = null
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    private var noAds: Boolean? = null
    /**
     * Stored preference "modo". It is copied into the cor field of argument rows and defaults to
     * 0.
     */
    private var mode: Int? = null
    /**
     * Base node name under cp. onCreateView replaces it with the result of
     * BibleUtils.checkLinguaGEP before any loader runs.
     */
    private var collectionName : String = "aulas"
    /**
     * Two-letter code passed to checkLinguaGEP. It stays "en" unless the device language starts
     * with pt, es or fr.
     */
    private var language : String = "en"



    companion object Factory {

        /**
         * Packs the arguments under positional keys param1 to param5, which onCreate reads back
         * under the same keys. param2 is the lesson key, param3 the item type, param4 the user
         * role and param5 the item index. Because they go through setArguments, the framework
         * restores them when it re-creates the fragment.
         */
        fun newInstance(lessonId: Int, param2: String, param3: String, param4: String, itemIndex: Int): QuestionsFragment {
            val fragment = QuestionsFragment()
            val args = Bundle()
            args.putInt("param1", lessonId)
            args.putString("param2", param2)
            args.putString("param3", param3)
            args.putString("param4", param4)
            args.putInt("param5", itemIndex)
            fragment.setArguments(args)
            return fragment
        }
    }

override fun onAttach(context: Context) {
    super.onAttach(context)
    // The host is kept as listener only when it implements FragmentListener; otherwise the field
    // stays null.
    if (context is FragmentListener) {
        listener = context
    }
}
    /**
     * Declares no methods, so implementing it only marks the host.
     */
    interface FragmentListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // In practice the arguments are required: onCreateView dereferences itemType with !!, so a
        // fragment created without newInstance throws there.
        if (arguments != null) {
            lessonId = arguments!!.getInt("param1")
            aulaKey = arguments!!.getString("param2")
            itemType = arguments!!.getString("param3")
            userRole = arguments!!.getString("param4")
            itemIndex = arguments!!.getInt("param5")

        }

            backupManager = BackupManager(context)
            // Options come from the private "Options" preferences file. If context is null, prefs
            // stays null and the safe calls below leave noAds and mode null.
            prefs = context?.getSharedPreferences("Options", Context.MODE_PRIVATE)
            prefsEditor = prefs?.edit()
        noAds = prefs?.getBoolean("compra_noads", false)
        mode = prefs?.getInt("modo", 0)
        // The version falls back to the versaob string resource when the preference was never set.
        // It selects the book names here and, through checkLinguaGEP, the Firebase collection.
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
        bibleBooks = BibleUtils.getBookNames(bibleVersion, context)


    }

    /**
     * Builds the list with the progress bar showing. Whichever loader runs hides the bar once data
     * or an error arrives.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                     savedInstanceState: Bundle?): View? {
        val v: View? = inflater.inflate(R.layout.fragment_perguntas, container, false)
        v?.findViewById<RecyclerView>(R.id.my_recycler_view)
            ?.setHasFixedSize(true)

        // A GridLayoutManager with a span count of 1 lays rows out as a plain vertical list.
        val gridLayoutManager = GridLayoutManager(context, 1)
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        v?.findViewById<RecyclerView>(R.id.my_recycler_view)
            ?.layoutManager = gridLayoutManager
        v?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.VISIBLE

        print("Entrei aqui 111 1 $userRole $itemType")
        // Lesson language follows the device locale; English otherwise
        try {
            // Only the language part of the default locale is checked, so pt-BR and pt-PT both
            // select "pt". Any exception leaves the default "en".
            val linguatemp = Locale.getDefault().language
            if (linguatemp.startsWith("pt")) {
                language = "pt"
            } else if (linguatemp.startsWith("es")) {
                language = "es"
            } else if (linguatemp.startsWith("fr")) {
                language = "fr"
            }
        } catch (e: Exception) {
        }
        print("Entrei aqui 111 1 $language $bibleVersion")

        // Teachers read the "aulas" tree and only load question items; every other role reads the
        // "alunos" tree and only loads quiz items. A type that matches neither prefix nor the
        // fixed names below leaves the list empty with the progress bar still showing.
        if(userRole.equals("Professor")) {
            collectionName = "aulas"
            collectionName =  BibleUtils.checkLinguaGEP(bibleVersion,language,"aulas")
            if (itemType!!.startsWith("pergunta")) {
                loadQuestionWithNotes(itemType as String)
            }
        }else{
            collectionName = "alunos"
            collectionName =  BibleUtils.checkLinguaGEP(bibleVersion,language,"alunos")
            if (itemType!!.startsWith("item")) {
                print("Entrei aqui 111")
                // itemIndex is passed as the colour value. It later doubles as the last-item
                // number checked for the lesson unlock.
                loadQuizItem(itemType as String, itemIndex ?: 0)
            }
        }

        // These fixed types match neither prefix above, so they load for either role, from the
        // collection chosen above.
        if(itemType == "objetivo" || itemType == "conclusao" || itemType == "instrucao"){
            loadInstructions(itemType!!)
        }
        if(itemType == "introducao"){
            loadIntroduction(itemType!!)
        }

        return v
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
     * Gives feedback for a graded answer: a green check or a red cross, tinted with SRC_IN, on the
     * check_box view. It also makes the explanation text scrollable before that text is filled. It
     * calls requireView, so it must only run while the view exists, as it does from the click
     * callback.
     */
    private fun showResultIcon(correct: Boolean) {
        requireView().findViewById<TextView>(R.id.explicacao_textlog).movementMethod =
            ScrollingMovementMethod()
        if (correct) {
            val icon=VectorDrawableCompat.create(resources, R.drawable.ic_check_black_24dp, requireActivity().theme)
            val imageView=requireView().findViewById<ImageView>(R.id.check_box)
            imageView.setImageDrawable(icon)
            imageView.setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.primary_green
                ), PorterDuff.Mode.SRC_IN
            )
        } else {
             val icon=VectorDrawableCompat.create(resources, R.drawable.ic_close_black_24dp, requireActivity().theme)
            val imageView=requireView().findViewById<ImageView>(R.id.check_box)
            imageView.setImageDrawable(icon)
            imageView.setColorFilter(
                ContextCompat.getColor(
                    requireActivity(),
                    R.color.primary_red
                ), PorterDuff.Mode.SRC_IN
            )
        }
    }
    /**
     * Loads the whole lesson node as one Exercise row tagged with mType. Objectives and
     * instructions that carry an image also get a video row, and conclusions get a whatsapp row.
     */
    private fun loadInstructions(mType: String) {
        Log.v("TAG - fetch", mType)
        val fdb: FirebaseDatabase = FirebaseDatabase.getInstance("https://app-database.example/")
        val dbRef = fdb.getReference("")
        // keepSynced on the root reference keeps that location's data synchronized in the local
        // cache.
        dbRef.keepSynced(true)
        // also records the query before addValueEventListener runs, so onDestroyView removes the
        // returned listener from that same query.
        dbListener = dbRef.child("cp").child(collectionName).child(aulaKey!!).also { dbQuery = it }.addValueEventListener(object : ValueEventListener {
            override fun onCancelled(databaseError: DatabaseError) {
                view?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.GONE
            }

            override fun onDataChange(dataSnapshot: DataSnapshot) {

                items.clear()
                // getValue yields null for a missing node, and an empty Exercise replaces it so
                // the list still shows one row. The null check below therefore always passes.
                val exercise: Exercise? = dataSnapshot.getValue(Exercise::class.java) ?: Exercise()
              if(exercise != null){

                  exercise.tipo = mType
              }
              items.add(exercise!!)
             Log.v("TAG", exercise.toString())
               if(mType == "objetivo" || mType == "instrucao"){
                   print("Entrei Instrucao")
                   print(exercise)
                   // Only a non-empty image value adds the video row, and that row carries the
                   // same image value as the lesson row.
                   if (exercise.imagem!=null && exercise.imagem!!.length > 0 ){
                       val item= Exercise()
                       item.imagem = exercise.imagem
                       item.tipo = "video"
                       items.add(item)
                   }
               }
                if(mType == "conclusao"){
                    val item= Exercise()
                    item.tipo = "whatsapp"
                    items.add(item)
                }
                // A new adapter is created on every data change, so the rows always reflect the
                // latest snapshot. Its click callback here only logs.
                view?.findViewById<RecyclerView>(R.id.my_recycler_view)
                    ?.adapter = NoteAdapter(
                    items,
                    activity
                ) { clicked, position, v -> Log.e(
                    "MyActivity",
                    "Clicked on item  " + clicked.tipo + " at position "
                            + position
                )
                }

                // view is null after the view is destroyed, so these safe calls do nothing in a
                // callback that arrives late.
                view?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.GONE
                view?.findViewById<RecyclerView>(R.id.my_recycler_view)
                    ?.adapter?.notifyDataSetChanged()
            }
        })
    }
    /**
     * Loads the introducao child. It adds a pergunta row first. Then, for each entry of
     * aurgumentos, it adds a script row tagged with the entry key and coloured with mode, plus an
     * adicional row when that entry has one.
     */
    private fun loadIntroduction(mType: String) {
        val fdb: FirebaseDatabase = FirebaseDatabase.getInstance("https://app-database.example/")
        val dbRef = fdb.getReference("")
        print(mType)
        dbRef.keepSynced(true)

        dbListener = dbRef.child("cp").child(collectionName).child(aulaKey!!).child("introducao").also { dbQuery = it }
            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {


                    view?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    items.clear()
                    val registro = dataSnapshot
                        .getValue(Exercise::class.java)


                    if(registro?.pergunta != null){
                        val exercise= Exercise()
                        exercise.script = registro?.pergunta!!["script"] as String?
                        exercise.tipo = "pergunta"
                        items.add(exercise)
                    }
                    if(registro?.aurgumentos != null) {
                        Log.v("inbox", registro?.aurgumentos.toString())
                        // Entries come in the map's own iteration order, not sorted as in
                        // loadQuestionWithNotes. Each value must be a map, or the cast throws.
                        for ((key, value) in registro?.aurgumentos!!) {
                            val values = value as Map<*, *>


                            if(values["script"] != null){
                                val exercise= Exercise()
                                exercise.script = values["script"] as String?
                                exercise.tipo = key
                                exercise.cor = mode ?: 0

                                items.add(exercise)
                            }
                            if(values["adicional"] != null){
                                val exercise= Exercise()
                                exercise.script = values["adicional"] as String?
                                exercise.tipo = "adicional"
                                items.add(exercise)
                            }
                        }
                    }
                    view?.findViewById<RecyclerView>(R.id.my_recycler_view)
                        ?.adapter = NoteAdapter(
                        items,
                        activity
                    ) { clicked, position, v -> Log.e(
                        "MyActivity",
                        "Clicked on item  " + clicked.tipo + " at position "
                                + position
                    )}
                    view?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.GONE
                }
            })
    }
    /**
     * Builds a teacher's view of one question: the question, a notes row, then for each argument
     * in key order its script, its verses and any extra text, and finally the answer row.
     */
    private fun loadQuestionWithNotes(mType: String) {

        val fdb: FirebaseDatabase = FirebaseDatabase.getInstance("https://app-database.example/")
        val dbRef = fdb.getReference("")
        dbRef.keepSynced(true)

         print("111 - $collectionName - $aulaKey - perguntas - $mType ")
        dbListener = dbRef.child("cp").child(collectionName).child(aulaKey!!).child("perguntas").child(mType).orderByKey().also { dbQuery = it }

            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {

                    view?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    items.clear()
                    val registro = dataSnapshot
                        .getValue(Exercise::class.java)


                    if(registro?.pergunta != null){
                        val exercise= Exercise()
                        exercise.script = registro?.pergunta!!["script"] as String?
                        exercise.tipo = "pergunta"
                        items.add(exercise)

                        // The notes row only appears when the question exists. It carries the
                        // question key and the lesson key.
                        val exerciseAnotacoes= Exercise()
                        exerciseAnotacoes.tipo = "anotacoes"
                        exerciseAnotacoes.perguntaAluno = mType
                       exerciseAnotacoes.aulakey = aulaKey
                        items.add(exerciseAnotacoes)
                    }
                    if(registro?.argumentos != null) {

                        // toSortedMap orders arguments by string key, so with keys arg2 and arg1
                        // the arg1 rows come first. Lexical order also puts arg10 before arg2.
                        for ((key, value) in (registro?.argumentos)!!.toSortedMap()) {
                            val values = value as Map<*, *>
                            if(values["script"] != null){
                                val exercise= Exercise()
                                exercise.script = values["script"] as String?
                                exercise.tipo = key
                                exercise.cor=mode ?: 0
                                items.add(exercise)
                            }
                            if( values["verisculos"] != null){
                                // Verses are ordered by their keys too. Each becomes a versiculo
                                // row whose script is the book name, then chapter:verse; for
                                // example, cap "3" and ver "16" give the book name followed by
                                // 3:16.
                                val verisculos = (values["verisculos"] as Map<String, Any>).toSortedMap()
                                for ((key, value) in verisculos) {
                                    val values = value as Map<*, *>
                                    val exercise = Exercise()
                                    exercise.cap = values["cap"] as String?
                                    exercise.livro = values["livro"] as String?
                                    exercise.ver = values["ver"] as String?
                                    exercise.tipo = "versiculo"
                                    exercise.script = String.format(
                                        "%s %s:%s",
                                        bibleBooks?.get(BibleUtils.getBookIndex(exercise.livro)),
                                        exercise.cap,
                                        exercise.ver
                                    )
                                    items.add(exercise)
                                }
                            }
                            // Unlike the introduction, an empty extra text is skipped here as well
                            // as a null one.
                            if(values["adicional"] != null && values["adicional"] != ""){
                                val exerciseAd= Exercise()
                                exerciseAd.script = values["adicional"] as String?
                                exerciseAd.tipo = "adicional"
                                items.add(exerciseAd)
                            }

                        }

                    }
                    // The answer row is added after all arguments, so when present it is the last
                    // row.
                    if(registro?.resposta != null){
                        val exercise= Exercise()
                        exercise.script = registro?.resposta!!["script"] as String?
                        exercise.tipo = "resposta"
                        items.add(exercise)
                    }
                    view?.findViewById<RecyclerView>(R.id.my_recycler_view)
                        ?.adapter = NoteAdapter(
                        items,
                        activity
                    ) { clicked, position, v -> Log.e(
                        "MyActivity",
                        "Clicked on item  " + clicked.tipo + " at position "
                                + position
                    )}
                    view?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.GONE
                }
            })
    }
    /**
     * Builds one quiz question for a student: a title row, one row per option a to d that is
     * present, then verse rows in key order. Each title and option row carries the user's uid, the
     * item key, the lesson key and color. That way whichever option is clicked holds everything
     * needed to save the answer.
     */
    private fun loadQuizItem(mType: String, color: Int) {

        val fdb: FirebaseDatabase = FirebaseDatabase.getInstance("https://app-database.example/")
        val dbRef = fdb.getReference("")
        dbRef.keepSynced(true)

        print("$collectionName - $aulaKey - perguntas - $mType ")
        dbListener = dbRef.child("cp").child(collectionName).child(aulaKey!!).child("perguntasQuiz").child(mType).also { dbQuery = it }

            .addValueEventListener(object : ValueEventListener {
                override fun onCancelled(error: DatabaseError) {

                    view?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.GONE
                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    items.clear()
                    val registro = dataSnapshot
                        .getValue(Exercise::class.java)



                    if(registro?.titulo != null){
                        val exercise= Exercise()
                        exercise.titulo = registro?.titulo
                        exercise.tipo = "titulo"
                        // currentUser is null when nobody is signed in, which leaves alunokey
                        // null.
                        val user = FirebaseAuth.getInstance().currentUser

                        exercise.alunokey = user?.uid
                        exercise.respostakey = mType
                        exercise.aulakey = aulaKey
                        exercise.cor=color
                        items.add(exercise)

                    }

                    if(registro?.a != null){
                        val exercise= Exercise()
                        exercise.a = registro.a
                        exercise.tipo = "a"
                        val user = FirebaseAuth.getInstance().currentUser

                        exercise.alunokey = user?.uid
                        exercise.respostakey = mType
                        exercise.aulakey = aulaKey
                        exercise.cor=color
                        // ativo marks the option whose letter equals rcerta exactly; with rcerta
                        // "c", only the c row is true. The explanation is copied onto every
                        // option, so the correct row can supply it after a wrong pick.
                        if( registro?.rcerta != null) {

                            exercise.ativo = registro.rcerta.equals("a");
                            if(!registro?.explicacao.isNullOrEmpty()){
                                exercise.explicacao = registro?.explicacao;
                            }

                        }
                        items.add(exercise)

                    }
                    if(registro?.b != null){
                        val exercise= Exercise()
                        exercise.b = registro.b
                        exercise.tipo = "b"
                        val user = FirebaseAuth.getInstance().currentUser

                        exercise.alunokey = user?.uid
                        exercise.respostakey = mType
                        exercise.aulakey = aulaKey
                        exercise.cor=color
                        if( registro?.rcerta != null) {

                            exercise.ativo = registro.rcerta.equals("b");
                            if(!registro?.explicacao.isNullOrEmpty()){
                                exercise.explicacao = registro?.explicacao;
                            }

                        }
                        items.add(exercise)

                    }
                    if(registro?.c != null){
                        val exercise= Exercise()
                        exercise.c = registro.c
                        exercise.tipo = "c"
                        val user = FirebaseAuth.getInstance().currentUser

                        exercise.alunokey = user?.uid
                        exercise.respostakey = mType
                        exercise.aulakey = aulaKey
                        exercise.cor=color
                        if( registro?.rcerta != null) {

                            exercise.ativo = registro.rcerta.equals("c");
                            if(!registro?.explicacao.isNullOrEmpty()){
                                exercise.explicacao = registro?.explicacao;
                            }

                        }
                        items.add(exercise)

                    }
                    if(registro?.d != null){
                        val exercise= Exercise()
                        exercise.d = registro.d
                        exercise.tipo = "d"
                        val user = FirebaseAuth.getInstance().currentUser

                        exercise.alunokey = user?.uid
                        exercise.respostakey = mType
                        exercise.aulakey = aulaKey
                        exercise.cor=color
                        if( registro?.rcerta != null) {

                            exercise.ativo = registro.rcerta.equals("d");
                            if(!registro?.explicacao.isNullOrEmpty()){
                                exercise.explicacao = registro?.explicacao;
                            }

                        }
                        items.add(exercise)

                    }
                    // Verse rows are sorted by key and formatted the same way as the question
                    // verses.
                    if(registro?.verisculos != null) {

                        for ((keyA, value) in (registro?.verisculos)!!.toSortedMap()) {
                            val values = value as Map<*, *>

                            val exercise= Exercise()
                            exercise.cap = values["cap"] as String?
                            exercise.livro = values["livro"] as String?
                            exercise.ver = values["ver"] as String?
                            exercise.tipo = "versiculo"
                            exercise.script = String.format("%s %s:%s",bibleBooks?.get(BibleUtils.getBookIndex(exercise.livro)) ,exercise.cap,exercise.ver)

                            items.add(exercise)
                        }

                    }



                    // Tapping an option grades it, shows the explanation verse and saves the answer
                    view?.findViewById<RecyclerView>(R.id.my_recycler_view)
                        ?.adapter = NoteAdapter(
                        items,
                        activity
                    ) { clicked, position, v ->
                        var respostaAluno = clicked
                        // resultado becomes "acertou" or "errou" and is the value written to the
                        // answer node.
                        val resultado: String

                        // ativo is a nullable Boolean here, so only an explicit true counts as
                        // correct.
                        if (clicked.ativo == true) {
                            v.setBackgroundColor(resources.getColor(R.color.primary_green))

                            // Tone failures are caught and printed, so grading continues without
                            // the sound.
                            try {
                                val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100)

                                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
                            } catch (e: Exception) {
                                print(e.message)
                            }
                            showResultIcon(true)
                            resultado = "acertou"
                            respostaAluno = clicked
                        } else {
                            v.setBackgroundColor(resources.getColor(R.color.primary_red))
                            try {
                                val toneGen = ToneGenerator(AudioManager.STREAM_MUSIC, 100)
                                toneGen.startTone(ToneGenerator.TONE_PROP_NACK, 150);
                            } catch (e: Exception) {
                                print(e.message)
                            }



                            // After a wrong pick, the correct row is highlighted and becomes
                            // respostaAluno, so its explanation is the one shown.
                            // findViewByPosition returns null for rows not laid out, and then
                            // nothing is coloured. If no row is marked correct, respostaAluno
                            // stays the clicked row.
                            for ((index, item) in items.withIndex()) {
                                if (item.ativo == true) {
                                    val holder =
                                        view?.findViewById<RecyclerView>(R.id.my_recycler_view)
                                            ?.layoutManager?.findViewByPosition(index)
                                    holder?.setBackgroundColor(resources.getColor(R.color.primary_green))
                                    respostaAluno = item
                                }
                            }

                            showResultIcon(false)
                            resultado = "errou"
                        }
                        // The explanation is expected as book|chapter|verses, and fewer than three
                        // parts shows nothing. For a value with chapter 3 and verses 16-17, the
                        // title reads the book name with 3:16-17 and the text covers verses 16 to
                        // 17.
                        if (respostaAluno.explicacao.isNullOrEmpty() == false) {


                                   // dropLastWhile removes trailing empty parts, so a value ending
                                   // in a separator still counts only its real parts.
                                   val explicacao = respostaAluno.explicacao?.split("\\|".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray() ?: arrayOf("")
                            if (explicacao.size >= 3){

                               var respostaBilia = ""
                            val liredorBilia = explicacao[0]
                            val capituloBilia = explicacao[1]
                            val versiculoBiliaA = explicacao[2]
                            respostaBilia += getBibleText(liredorBilia, capituloBilia, versiculoBiliaA)
                            // Adds blank lines after the verse text inside the explanation card.
                            respostaBilia += "</br></br></br></br>"
                            requireView().findViewById<TextView>(R.id.explicacao_textlog)
                                .setText(HtmlCompat.fromHtml(respostaBilia, 0))
                            val livro: String? = bibleBooks!![BibleUtils.getBookIndex(liredorBilia)]
                            requireView().findViewById<TextView>(R.id.titulo_textlog).setText(
                                String.format(
                                    "%s %s:%s",
                                    livro,
                                    capituloBilia,
                                    versiculoBiliaA
                                )
                            )
                            // The explanation card slides in with the bottom_up animation and is
                            // made visible.
                            val bounceAnim =
                                AnimationUtils.loadAnimation(requireActivity(), R.anim.bottom_up)
                            val card =
                                requireView().findViewById<CardView>(R.id.explicacao_log_list)
                            card.startAnimation(bounceAnim)
                            card.visibility = View.VISIBLE
                            }
                        }
                        // The result is saved under
                        // cp/tarefas/<user>/<lesson>/respostas/<item>/script. All option rows of
                        // one question carry the same keys, so switching respostaAluno to the
                        // correct row does not change the path. A later click overwrites the
                        // earlier result.
                        val fdb: FirebaseDatabase =
                            FirebaseDatabase.getInstance("https://app-database.example/")
                        val dbRef = fdb.getReference("")
                         dbRef.child("cp").child("tarefas").child(respostaAluno.alunokey.toString()).child(respostaAluno.aulakey.toString()).child("respostas").child(respostaAluno.respostakey.toString())
                            .child("script").setValue(resultado)

                        val dvResposa: MutableMap<String, Any> = HashMap()
                        // ServerValue.TIMESTAMP is a placeholder that the database replaces with
                        // its own time when it writes.
                        dvResposa["lastactive"] = ServerValue.TIMESTAMP
                        dvResposa["lastclass"] = respostaAluno.aulakey.toString()
                        dbRef.child("cp").child("users").child(respostaAluno.alunokey.toString()).updateChildren(dvResposa)


                        // Answering the lesson's last item unlocks the next lesson
                        val itemNumber = respostaAluno.respostakey.toString().filter{it.isDigit()}.toInt()
                        // cor holds the item index passed to newInstance. With respostakey
                        // "item05" the digits give 5; if the index was also 5, the lesson key
                        // "aula03" gives 4 and novaAula becomes "aula04". A key with no digits
                        // makes toInt throw.
                        val linhaAtual = respostaAluno.cor
                        if( itemNumber == linhaAtual){
                            val linhaNova = respostaAluno.aulakey.toString().filter{it.isDigit()}.toInt() + 1
                            val novaAula = "aula%02d".format(linhaNova)
                            // Slash-separated keys let updateChildren set ativo and updatedAt
                            // under the new lesson node in one write, without replacing its other
                            // children.
                            val dvResposa: MutableMap<String, Any> = HashMap()
                            dvResposa[novaAula+"/ativo"] = true
                            dvResposa[novaAula + "/updatedAt"] = ServerValue.TIMESTAMP
                            dbRef.child("cp").child("tarefas").child(respostaAluno.alunokey.toString()).updateChildren(dvResposa)



                            // Both branches confirm with a Snackbar; they differ only in whether
                            // the message announces the unlock or the saved answer.
                            Snackbar.make(
                                requireView().findViewById<FrameLayout>(R.id.myCoordinatorLayout),
                                getString(R.string.cp_liberado_aula),
                                Snackbar.LENGTH_LONG
                            ).show()
                        }else{
                            Snackbar.make(
                                requireView().findViewById<FrameLayout>(R.id.myCoordinatorLayout),
                                getString(R.string.sal_resposta_salva),
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    }
                    // Runs on every data change, so the progress bar hides whatever rows were
                    // built.
                    view?.findViewById<ProgressBar>(R.id.estudos_home_progress)?.visibility = View.GONE
                }
            })
    }

    /**
     * Reads verse text from the local SQLite Bible for one book and chapter. It takes either a
     * single verse or an inclusive range written as first-last, and joins the rows into one string
     * with markup removed. Any failure in the query block is caught and returns whatever text was
     * built, often empty.
     */
    fun getBibleText(liredorBilia: String?, capituloBilia: String?, versiculoBilia: String?): String {
        var novaresponsta = ""
        val dbHelper =
            BibleDatabaseHelper(
                requireContext())
        // Preparation and opening errors are ignored. If the database did not open, the failure
        // surfaces as an exception in the query block and yields an empty result.
        try {
            dbHelper.prepareDatabase()
        } catch (ex: IOException) {
        }
        try {
            dbHelper.openReadOnly()
        } catch (ex: SQLException) {
        }
        try {
            val db: SQLiteDatabase = dbHelper.writableDatabase;
            // If versiculoBilia is null, the !! below throws, and the catch turns that into an
            // empty result.
            val vivculos = versiculoBilia?.split("-".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
            var filtro = ("livro = ?"
                    + " and capitulo = ?"
                    + " and versiculo = ?")
            // The selection arguments are bound as parameters rather than spliced into the filter
            // text.
            var filtroArgs = arrayOf(liredorBilia.toString(), capituloBilia.toString(), versiculoBilia.toString())
            // A verse range such as "3-5" selects every verse in between
            if (vivculos!!.size >= 2) {
                // For "16-17" the filter keeps verses from 16 through 17 inclusive. Parts after
                // the second, as in "1-2-3", are ignored.
                filtro = ("livro = ?"
                        + " and capitulo = ?"
                        + " and ( versiculo >= ? and versiculo <= ? )")
                filtroArgs = arrayOf(liredorBilia.toString(), capituloBilia.toString(), vivculos[0], vivculos[1])
            }
            val cursor = db.query(
                "bible",  // Table Name
                arrayOf("texto", "capitulo", "versiculo", "livro"), filtro,
                filtroArgs,  // The values for the WHERE clause
                null,  // don't group the rows
                null,  // don't filter by row groups
                null // sort order
            )
            // Rows are appended in the cursor's order, since no sort order is requested.
            novaresponsta = ""
            var i = 0
            val rowCount: Int = cursor.getCount()
            while (i < rowCount) {
                cursor.moveToPosition(i)
                val resposta = cursor.getString(0)
                // Each row drops "{~}" marks and the text between <n> and </n>, keeping the now
                // empty tags themselves.
                novaresponsta += resposta.replace("\uFFFD", "à").replace(
                    "{~}",
                    ""
                ).replace(
                    "(?<=<n>).*?(?=</n>)".toRegex(),
                    ""
                )
                i++
            }
            cursor.close()
        } catch (e: Exception) {
        }
        // <J> tags are replaced by spaces only on the final joined text, not per row.
        return novaresponsta.replace("<J>", " ").replace("</J>", " ")
    }
}
