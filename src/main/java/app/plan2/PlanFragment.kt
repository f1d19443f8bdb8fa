/*
 * Shows one day of a reading plan as a checklist. onCreateView reads the saved options and the
 * fragment arguments (plan code, day, total days) and sets up the list. Each onResume then calls
 * loadPlanDays, which reads that day's Firestore document, turns up to sixteen line maps into
 * RowItem rows according to each line's "cod", and sets a DayCheckAdapter. Row texts are picked by
 * the device language through getLocalizedText, and each checkbox state is read from
 * SharedPreferences under a key made of plan code, day and line index. Tapping a row opens the
 * activity for that row's type and passes the whole row list along, so onCreateView must run
 * before any load, since rootView, prefs and books are set there.
 */
package app.plan2

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import utils.BibleUtils
import app.model.PlanInt
import app.model.RowItem
import app.plans.DayCheckAdapter
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.DevPlanoTextoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.NewPlanoTexto
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.ReflexaoTextoActivityAnimation
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.AudioPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.ImagemPlanoActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.newplano.boasvindas.VideoPlanoActivity
import com.google.firebase.firestore.FirebaseFirestore
import views.ViewIds
import java.util.Locale

class PlanFragment : Fragment() {
    private var currentBook: String? = null
    private var bibleVersion: String? = null
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    var recyclerView: RecyclerView? = null
    private var ready = false
    private var purchasedLevel = false
    /**
     * Book names for the chosen Bible version, indexed by the position BibleUtils.getBookIndex
     * returns; verse rows build their titles from it.
     */
    lateinit var books: Array<String>
    lateinit var bookNames: Array<String>
    lateinit var bookIndices: Array<Int?>
    lateinit var bookOrder: Array<Int?>
    private var sortMode = 0
    private var mode = 0
    private var positionA = 0
    private var positionB = 0
    lateinit var rootView: View

    /**
     * Day of the plan, taken from the "dia_plano" argument; it names the Firestore document and is
     * part of every checkbox key and every extra sent on a tap.
     */
    var dayNumber = 0
    private var totaldias = 0
    /**
     * Rows of the day last loaded, rebuilt on each successful load; the click listener looks rows
     * up here by adapter position, so it must hold the same list the adapter was given.
     */
    var items2: MutableList<RowItem>? = null

    /**
     * Flipped on every onResume; both branches load the day, so its value does not change what is
     * shown.
     */
    private var toggle2 = true
    private var planoCod = "icf_boasvindas_1"
    /**
     * Language code used to choose texts; replaced by the device locale's language in onCreateView
     * and kept as "en" if that throws.
     */
    private var varlanguage = "en"

    companion object {
        /**
         * Stores the plan code, day and total day count under the same keys that onCreateView
         * reads back.
         */
        fun newInstance(cod_plano: String,dia_plano: Int,totaldiasplano: Int): PlanFragment {
            val fragment = PlanFragment()
            val args = Bundle()
            args.putString("cod_plano", cod_plano)
            args.putInt("dia_plano", dia_plano)
            args.putInt("totaldiasplano", totaldiasplano)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Maps a line index to the matching linhaNN field of the plan. Any index outside 0 to 15 gives
     * linha00, and a null plan gives null for every index.
     */
    fun getLineMap(plan: PlanInt?, selectedlinha: Int): HashMap<String, Any>? {
        val fullPlan = plan

        when (selectedlinha) {
            0 -> return fullPlan?.linha00
            1 -> return fullPlan?.linha01
            2 -> return fullPlan?.linha02
            3 -> return fullPlan?.linha03
            4 -> return fullPlan?.linha04
            5 -> return fullPlan?.linha05
            6 -> return fullPlan?.linha06
            7 -> return fullPlan?.linha07
            8 -> return fullPlan?.linha08
            9 -> return fullPlan?.linha09
            10 -> return fullPlan?.linha10
            11 -> return fullPlan?.linha11
            12 -> return fullPlan?.linha12
            13 -> return fullPlan?.linha13
            14 -> return fullPlan?.linha14
            15 -> return fullPlan?.linha15
            else -> return fullPlan?.linha00
        }
    }

    // Text for the given language, falling back to "en", then "pt"
    fun getLocalizedText(map: HashMap<String, Any>?,lingua: String, tipo: String): String {
        // A missing line map gives the marker text "NULO", not null, and that text can end up
        // shown in a row.
        if (map == null) {
            return "NULO"
        }

        // The field under tipo is expected to map language codes to texts. A missing field leaves
        // mapsendtipo null, so every lookup below gives null; a field that is not a map makes the
        // cast throw, which inside loadPlanDays drops the whole day.
        val mapsendtipo = map[tipo] as HashMap<String, Any>?
        val language = lingua
        val languageSecond = "en"
        val languageThird = "pt"

        var sendTEXTO = mapsendtipo?.get(language) as String?

        if (sendTEXTO == null) {
            sendTEXTO = mapsendtipo?.get(languageSecond) as String?
        }

        if (sendTEXTO == null) {
            sendTEXTO = mapsendtipo?.get(languageThird) as String?
        }

        // With lingua "fr" and a map holding only "en" and "pt", the "fr" and then the "en"
        // lookups run, and the "en" text is returned; with none of the three keys present, "NULO"
        // is returned.
        return sendTEXTO ?: "NULO"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets this fragment join the options menu, so onCreateOptionsMenu and
        // onOptionsItemSelected get called for it.
        setHasOptionsMenu(true)
    }

    private fun logLoadError(exception: Exception) {
        Log.w("planno", "Error getting documents.", exception)
    }

    /**
     * Starts an asynchronous Firestore read and returns at once; rows and the adapter are only set
     * later, inside the success listener.
     */
    fun loadPlanDays() {
        Log.v("planno GET", "puxadados 1")

        val db = FirebaseFirestore.getInstance()

        // mostra o progresso
        rootView.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE

        // The document id is the day number padded to three digits, so day 7 reads planos,
        // planoCod, dias, 007, and day 120 reads document 120.
        db.collection("planos").document(planoCod).collection("dias").document(dayNumber.toString().padStart(3, '0')).get()
            .addOnSuccessListener { plandia ->
                Log.v("planno GET", "puxadados 3")
                try {
                    Log.v("planno GET", "puxadados 4")
                    // For a document that does not exist, toObject gives null, so getLineMap
                    // returns null for every index and an empty list is shown.
                    if (plandia != null) {
                        Log.v("planno GET", "CHAMEI UMA $dayNumber")
                        // cria item model
                        items2 = mutableListOf<RowItem>()

                        //recupera todas informacoes
                        var getfullPLAN = plandia.toObject(PlanInt::class.java)
                        var getfullPlanLIST = plandia.data

                        // The loop runs once per known line, linha00 to linha15. A line that is
                        // missing from the document is skipped.
                        for (i in 0 until 16) {

                            //recupera a linha
                            var planoLINHA = getLineMap(getfullPLAN, i)
                            // An empty map is skipped as well. The index i still advances, so
                            // later lines keep their own index in the checkbox key.
                            if (planoLINHA.isNullOrEmpty()) continue
                            // A line with no "cod" makes this cast throw. The catch below then
                            // ends the whole day, no adapter is set, and the progress bar is
                            // hidden.
                            var cod = planoLINHA?.get("cod") as String

                            //tratativa item de introdução
                            if (cod.contentEquals("texto")) {
                                // Text row: the title, body, button caption, button link and
                                // header are each localized; any field missing in all three
                                // fallback languages becomes "NULO".
                                var rowItems = RowItem()
                                val titulo = getLocalizedText(planoLINHA,varlanguage, "titulo")
                                rowItems.name = titulo
                                rowItems.checkboxClick = prefs?.getBoolean(planoCod + "_" + dayNumber + "_" + i, false)
                                rowItems.checkboxTAG = planoCod + "_" + dayNumber + "_" + i
                                rowItems.tag = planoCod
                                rowItems.namecod = cod
                                rowItems.imgprogress = dayNumber
                                rowItems.totalplano = totaldias
                                val texto = getLocalizedText(planoLINHA,varlanguage, "texto")
                                rowItems.nota = texto
                                val titulobtn = getLocalizedText(planoLINHA,varlanguage, "titulobtn")
                                rowItems.titulobtn = titulobtn
                                val linkbtn = getLocalizedText(planoLINHA,varlanguage, "linkbtn")
                                rowItems.linkbtn = linkbtn
                                val cabecalho = getLocalizedText(planoLINHA,varlanguage, "header")
                                rowItems.header = cabecalho
                                items2?.add(rowItems)
                            }

                            //tratativa item de texto_versiculo
                            if (cod.contentEquals("versiculo")) {
                                var rowItems = RowItem()
                                var liv = planoLINHA?.get("livro") as String
                                var cap = planoLINHA?.get("cap") as String
                                var ver = planoLINHA?.get("ver") as String
                                // books is indexed by the position BibleUtils.getBookIndex gives for
                                // the code in "livro". "cap" and "ver" must be strings, or the
                                // casts above throw and the day is dropped.
                                var titulover = books[BibleUtils.getBookIndex(liv)] + " " + cap + ":" + ver
                                // Reference code for the opened screen: livro 01O, cap 1, ver 1-3
                                // gives the title book name plus "1:1-3" and the code 01O_1_1_3,
                                // with dashes turned into underscores.
                                var netxtver = liv + "_" + cap + "_" + ver.replace("-","_")

                                // A ver of "0" marks a whole chapter: the title drops the verse
                                // part and the code keeps only book and chapter, e.g. 01O_1.
                                if (ver.contentEquals("0")) {
                                    titulover = books[BibleUtils.getBookIndex(liv)] + " " + cap
                                    netxtver = liv + "_" + cap
                                }

                                rowItems.name = titulover
                                rowItems.checkboxClick = prefs?.getBoolean(planoCod + "_" + dayNumber + "_" + i, false)
                                rowItems.checkboxTAG = planoCod + "_" + dayNumber + "_" + i
                                rowItems.tag = planoCod
                                rowItems.namecod = cod
                                rowItems.imgprogress = dayNumber
                                rowItems.totalplano = totaldias
                                rowItems.nota = netxtver
                                val cabecalho = getLocalizedText(planoLINHA,varlanguage, "header")
                                rowItems.header = cabecalho
                                items2?.add(rowItems)
                            }

                            //tratativa item de texto_video
                            if (cod.contentEquals("video")) {
                                var rowItems = RowItem()
                                // The video reference is localized like any text, so each language
                                // can point to its own video; it is kept in nota.
                                val video = getLocalizedText(planoLINHA,varlanguage, "video")
                                val titulo = getLocalizedText(planoLINHA,varlanguage, "titulo")
                                rowItems.name = titulo
                                rowItems.checkboxClick = prefs?.getBoolean(planoCod + "_" + dayNumber + "_" + i, false)
                                rowItems.checkboxTAG = planoCod + "_" + dayNumber + "_" + i
                                rowItems.tag = planoCod
                                rowItems.namecod = cod
                                rowItems.imgprogress = dayNumber
                                rowItems.totalplano = totaldias
                                rowItems.nota = video
                                val cabecalho = getLocalizedText(planoLINHA,varlanguage, "header")
                                rowItems.header = cabecalho
                                items2?.add(rowItems)
                            }

                            //tratativa item de texto_audio
                            if (cod.contentEquals("audio")) {
                                var rowItems = RowItem()
                                // fonte and narrador are plain strings, not language maps, and are
                                // stored in titulobtn and linkbtn. If either is missing, the cast
                                // throws and the day is dropped.
                                val audio_fonte = planoLINHA?.get("fonte") as String
                                val audio_narrador = planoLINHA?.get("narrador") as String
                                val audio = getLocalizedText(planoLINHA,varlanguage, "audio")
                                val titulo = getLocalizedText(planoLINHA,varlanguage, "titulo")
                                rowItems.name = titulo
                                rowItems.checkboxClick = prefs?.getBoolean(planoCod + "_" + dayNumber + "_" + i, false)
                                rowItems.checkboxTAG = planoCod + "_" + dayNumber + "_" + i
                                rowItems.tag = planoCod
                                rowItems.namecod = cod
                                rowItems.imgprogress = dayNumber
                                rowItems.totalplano = totaldias
                                rowItems.nota = audio
                                val cabecalho = getLocalizedText(planoLINHA,varlanguage, "header")
                                rowItems.header = cabecalho
                                rowItems.titulobtn = audio_fonte
                                rowItems.linkbtn = audio_narrador
                                items2?.add(rowItems)
                            }

                            //tratativa item de texto_imagem
                            if (cod.contentEquals("imagem")) {
                                var rowItems = RowItem()
                                // The localized "link" field is stored in nota as the image
                                // reference.
                                val video = getLocalizedText(planoLINHA,varlanguage, "link")
                                val titulo = getLocalizedText(planoLINHA,varlanguage, "titulo")
                                rowItems.name = titulo
                                rowItems.checkboxClick = prefs?.getBoolean(planoCod + "_" + dayNumber + "_" + i, false)
                                rowItems.checkboxTAG = planoCod + "_" + dayNumber + "_" + i
                                rowItems.tag = planoCod
                                rowItems.namecod = cod
                                rowItems.imgprogress = dayNumber
                                rowItems.totalplano = totaldias
                                rowItems.nota = video
                                val cabecalho = getLocalizedText(planoLINHA,varlanguage, "header")
                                rowItems.header = cabecalho
                                items2?.add(rowItems)
                            }
                        }

                        //preenche a lisa completa
                        recyclerView?.adapter = DayCheckAdapter(items2?.toList() ?: listOf(RowItem()), requireContext(), PlanItemClickListener())

                        //esconde o progresso
                        rootView.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    } else {
                        // In this branch only the log runs, so the progress bar stays visible.
                        Log.d("planno", "No such document")
                    }
                } catch (e: Exception) {
                    // Any throw while building rows lands here. A single malformed line hides the
                    // progress bar and leaves whatever adapter was there before.
                    rootView.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                    Log.d("planno erro:", e.localizedMessage)
                }
            }.addOnFailureListener { exception ->
                rootView.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                // On a failed read, such as a network error, the bar is hidden and the list keeps
                // its earlier contents.
                logLoadError(exception)
            }

        // This log runs before either listener, since the read finishes later.
        Log.v("planno GET", "puxadados 2")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Reads the options and arguments and prepares the list, but loads no data; loading waits for
     * onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_dias_list_boasnovas, container, false)
        backupManager = BackupManager(activity)
        prefs = activity?.getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        // Book code of the last book read, "01O" by default; used only to look up its index below.
        currentBook = prefs?.getString("livro", "01O")
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
        // books depends on bibleVersion, so the version has to be read first.
        books = BibleUtils.getBookNames(bibleVersion, activity)
        bookIndices = arrayOfNulls(books.size)
        bookOrder = arrayOfNulls(books.size)
        sortMode = prefs?.getInt("sort", 0) ?: 0
        mode = prefs?.getInt("modo", 0) ?: 0
        purchasedLevel = prefs?.getBoolean("compra_niv", false) ?: false
        positionA = 0
        positionB = 0

        try {
            // Use the language code (e.g., "en", "pt", "fr")
            varlanguage = Locale.getDefault().language
        } catch (e: Exception) {
        }

        ready = false
        prefs?.getInt("tabcapo", 0)

        // Short book names come from a Portuguese or an English resource array, depending on the
        // chosen version.
        bookNames = if (BibleUtils.isPortuguese(bibleVersion)) {
            resources.getStringArray(R.array.ablivros_pt)
        } else {
            resources.getStringArray(R.array.ablivros_en)
        }

        // Without arguments the defaults stay: plan icf_boasvindas_1, day 0 and total 0, so the
        // load would request document 000.
        arguments?.let {
            planoCod = it.getString("cod_plano")?:"icf_boasvindas_1"
            dayNumber = it.getInt("dia_plano")
            totaldias = it.getInt("totaldiasplano")
        }


        Log.v("planno GET 2", "CHAMEI UMA $dayNumber")


        try {
            Log.v("Plano: ",arguments?.getString("cod_plano") + " " + dayNumber)
            resources
            recyclerView = rootView.findViewById<View>(R.id.myList) as RecyclerView
            // Keeps the same ViewHolder when a row changes, see ReuseItemAnimator.
            recyclerView?.itemAnimator = ReuseItemAnimator()
            val layoutManager = LinearLayoutManager(activity)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            val position = BibleUtils.getBookIndex(currentBook)
            when (sortMode) {
                1 -> {
                    val bookPosition = bookIndices.toList().indexOf(position)
                }
            }
            // The list always starts at its first row.
            layoutManager.scrollToPositionWithOffset(0, 0)
            recyclerView!!.layoutManager = layoutManager
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return rootView
    }

    /**
     * Returning true lets the animator reuse the existing ViewHolder for change animations, so an
     * updated row, such as a toggled checkbox, is redrawn in place rather than cross-faded with a
     * second copy.
     */
    class ReuseItemAnimator : DefaultItemAnimator() {
        override fun canReuseUpdatedViewHolder(viewHolder: RecyclerView.ViewHolder): Boolean {
            return true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reloads the day on every resume, so checkbox states in prefs are read again each time the
     * fragment comes back into view, for example after an opened activity is closed.
     */
    override fun onResume() {
        super.onResume()
        if (toggle2) {
            Log.v("Push", "Entrei aqui 1")
            toggle2 = false
            loadPlanDays()
        } else {
            Log.v("Push", "Entrei aqui 2")
            toggle2 = true
            loadPlanDays()
        }
    }

    /**
     * Given to DayCheckAdapter as its (RowItem?, Int) -> Unit callback; as an inner class it reads
     * items2, planoCod, dayNumber and totaldias from the fragment.
     */
    inner class PlanItemClickListener : Function2<RowItem?, Int, Unit> {
        override fun invoke(item: RowItem?, position: Int) {
            Log.e(
                "MyActivity",
                "Clicked on item  " + item?.checkboxTAG + " at position " + position
            )

            // position is a row position in items2, not the line index used in checkboxTAG. A line with
            // an unknown cod adds no row, so the two can differ. An unknown type keeps the
            // DevPlanoTextoActivity intent.
            var getPlanTYPE = items2?.get(position)?.namecod?:"vazio"
            var newIntent = Intent(activity, DevPlanoTextoActivity::class.java)

            if(getPlanTYPE=="texto") {
                newIntent = Intent(activity, DevPlanoTextoActivity::class.java)
            }
            if(getPlanTYPE=="versiculo") {
                // Verse rows use the fragment's context here; the other types build their intent
                // from the activity.
                newIntent = Intent(requireContext(), NewPlanoTexto::class.java)
            }
            if(getPlanTYPE=="video") {
                newIntent = Intent(activity, VideoPlanoActivity::class.java)
            }
            if(getPlanTYPE=="audio") {
                newIntent = Intent(activity, AudioPlanoActivity::class.java)
            }
            if(getPlanTYPE=="imagem") {
                newIntent = Intent(activity, ImagemPlanoActivity::class.java)
            }


            newIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO, planoCod)
            newIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB, dayNumber)
            // This is the row position the adapter reported, so the receiver can index the row
            // list passed below.
            newIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_VER, position)
            newIntent.putExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_TAB_TOTAL, totaldias)
            // The cast needs items2 to be an ArrayList, which mutableListOf gives; a null items2
            // makes the cast throw. RowItem has to be Parcelable for this extra.
            newIntent.putParcelableArrayListExtra(ReflexaoTextoActivityAnimation.EXTRA_PLANO_MODEL,
                ArrayList(items2 as ArrayList<RowItem>)
            )
            // The new screen opens without the usual transition animation.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            startActivity(newIntent)
        }
    }
}
