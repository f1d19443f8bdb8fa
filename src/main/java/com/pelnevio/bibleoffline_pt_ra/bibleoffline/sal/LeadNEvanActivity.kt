/*
 * Shows a lead screen whose text and controls depend on the "tipo" extra, then acts on the
 * continue button. onCreate reads saved options, applies a theme, fills the layout and wires two
 * listeners; the toggle only relabels the button, while the click handler picks the path. With the
 * default audience the click opens an external link. Otherwise a checked toggle marks the
 * signed-in user as a teacher in two Firebase databases and local preferences, logs an analytics
 * event and moves on to SalMainActivity; an unchecked toggle opens a second link.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AppCompatActivity

import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

import utils.BibleUtils

class LeadNEvanActivity : AppCompatActivity() {
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode read from the "modo" preference; 0 keeps the manifest theme, and 1 or more picks
     * one through BibleUtils.themeForMode.
     */
    private var mode: Int = 0
    private var noAdsPurchased: Boolean? = null
    private var bibleVersion: String? = null
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Stays "naoevan" unless the launching intent carries another "tipo" value; any other value
     * enables the teacher toggle and the teacher path in onContinueClicked.
     */
    private var audienceType = "naoevan"

    /**
     * Only isChecked is used: checked shows the pro label on the continue button and unchecked
     * restores the label set in onCreate.
     */
    private fun updateProButtonText(button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            findViewById<Button>(R.id.button).text = getString(R.string.sal_lead_botao_pro)
        } else {
            findViewById<Button>(R.id.button).text = getString(R.string.sal_lead_botao)
        }
    }

    /**
     * Branches first on audienceType and then on the toggle state, so the toggle only matters for
     * audiences other than "naoevan", where it is visible.
     */
    private fun onContinueClicked(view: View) {
        if (audienceType == "naoevan") {
            val i = Intent("android.intent.action.VIEW")
            i.data = Uri.parse("https://m.me/example-page-1")
            startActivity(i)
            }
            else {
            if (findViewById<ToggleButton>(R.id.toggleButton).isChecked) {

                // This is a database instance chosen by URL, separate from the default instance
                // used below for the "users" node.
                val firebase_professor = FirebaseDatabase.getInstance("https://app-database.example/")
                val firebase_bd_professor = firebase_professor.getReference("")
                val currentUser = FirebaseAuth.getInstance().currentUser

                val teacherDataRef = firebase_bd_professor.child("gep")
                    .child("users").child(currentUser?.uid ?: "")

                // Crie o objeto de dados do professor
                val professorDados = HashMap<String, Any>().apply {
                    put("professor", true)
                    put("codigo", "qualificado")
                }
                // updateChildren merges only these two keys, so other fields already stored under
                // the user's node are kept.
                teacherDataRef.updateChildren(professorDados)

                // Conexão com o nó de usuários no Firebase
                val usersReference = FirebaseDatabase.getInstance().reference
                   .child("users")
                    .child(currentUser?.uid ?: "")

                // Dados do usuário geral, incluindo o status de professor
                val userData = HashMap<String, Any>().apply {
                    put("professor", true)
                }

                val bundle = Bundle()
                bundle.putString("codigo", "qualificado")
                bundle.putInt("religiao", 0)
                bundle.putInt("temporel", 0)

                // The event is logged before the writes are queued; neither database write is
                // awaited.
                firebaseAnalytics.logEvent("salentra", bundle)
                // Atualize o nó 'users' no Firebase
                usersReference.updateChildren(userData)
                // Each apply() commits the same shared editor, so the three keys end up stored
                // together and flag the device as a teacher.
                prefsEditor!!.putInt("salqualificado", 0).apply()
                prefsEditor!!.putBoolean("sal_professor", true).apply()
                prefsEditor!!.putString("sal_professor_key", currentUser?.uid).apply()
                // schedule a backup of the changed preferences
                backupManager!!.dataChanged()

                // finish() removes this screen, so Back from SalMainActivity does not come back to
                // the lead page.
                val i = Intent(this, SalMainActivity::class.java)
                i.putExtra("tipo", "Professor")
                startActivity(i)
                finish()

            } else {
                // Redirecionar para o chat do Facebook
                val i = Intent("android.intent.action.VIEW")
                i.data = Uri.parse("https://m.me/example-page-2")
                startActivity(i)

        }
            }
    }

    /**
     * Returns spanned text compatible with below and above platfoforms to Nougat
     */
    @Suppress("DEPRECATION")
    fun toSpanned(htmlText: String): Spanned {
        // Build.VERSION_CODES.N is API 24; FROM_HTML_MODE_LEGACY gives the same parsing as the
        // older single-argument call.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(htmlText)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Preferences are read and the theme is set before super.onCreate, so the theme is in
        // place when the views are inflated.
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        noAdsPurchased = prefs?.getBoolean("compra_noads", false)
        mode = prefs?.getInt("modo", 0)!!
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true))

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lead_nevan)
        // firebaseAnalytics is lateinit and must be set before the click listener can use it.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        var extras : Bundle?
        extras = getIntent().extras
        findViewById<Button>(R.id.button).text = getString(R.string.sal_lead_botao)
        // Without extras, audienceType stays "naoevan" but the text and toggle keep their layout
        // defaults.
        if (extras != null) {
            audienceType = extras.getString("tipo", "naoevan")
            if (audienceType == "naoevan") {
                findViewById<TextView>(R.id.txLead).text = toSpanned(getString(R.string.sal_lead_text_orel))
                findViewById<TextView>(R.id.toggleButtonText).visibility = View.GONE
                findViewById<ToggleButton>(R.id.toggleButton).visibility = View.GONE


            }
            else{
                findViewById<TextView>(R.id.txLead).text = toSpanned(getString(R.string.sal_lead_text_evangelicos))
                findViewById<TextView>(R.id.toggleButtonText).visibility = View.VISIBLE
                findViewById<ToggleButton>(R.id.toggleButton).visibility = View.VISIBLE
            }
        }


        // update text botao
        findViewById<ToggleButton>(R.id.toggleButton).setOnCheckedChangeListener { button, isChecked ->
            updateProButtonText(button, isChecked)
        }
        // The click listener is attached only after firebaseAnalytics and audienceType are set, so
        // onContinueClicked always finds both ready.
        findViewById<Button>(R.id.button).setOnClickListener { view ->
            onContinueClicked(view)
        }




    }
}
