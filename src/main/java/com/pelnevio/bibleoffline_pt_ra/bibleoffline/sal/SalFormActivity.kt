/*
 * Hosts a questionnaire built from preference screens. It keeps each question enabled only when
 * earlier answers allow it, and on submission writes the answers to a Firebase Realtime Database
 * node under the signed-in user's uid before moving to another activity. The activity picks the
 * theme, prefills the name and email answers from the Firebase user in the default shared
 * preferences, then mounts the fragment. The fragment inflates the preference XML, looks up each
 * question by key, and wires change listeners that cascade enabled state from the terms switch
 * through P1, P2, P3/P4, E5, E51/E52 and E6 to the personal section. Answers live in the default
 * shared preferences, while the "Options" file holds the flags this code writes: salqualificado
 * becomes 0, 1 or 2 depending on which completed path ran. SubmitClickListener uses the fragment's
 * editor, backup manager and analytics, so it only works after the fragment's onCreate has set
 * them.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import app.lesson.DatePickerDialogFragment
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import utils.BibleUtils
import java.text.SimpleDateFormat

/**
 * Holds the activity-wide flags read from the "Options" file and hosts SalFormFragment; everything
 * it sets up happens in onCreate.
 */
class SalFormActivity : AppCompatActivity() {
    /**
     * Opened on the "Options" file in onCreate; the answers of the form itself are kept in the
     * default shared preferences instead, which is where the fragment's preferences persist.
     */
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null

    /**
     * Null until onCreate reads "compra_noads", then false when the key is absent.
     */
    private var purchasedNoAds: Boolean? = null
    /**
     * Value of "modo"; 0 leaves the manifest theme in place, and any value of 1 or more selects a
     * theme through BibleUtils before the layout is inflated.
     */
    private var mode: Int = 0
    /**
     * Falls back to the R.string.versaob text when "versaob" was never saved.
     */
    private var bibleVersion: String? = null

    @JvmField
    val views: MutableMap<Int, View> = mutableMapOf<Int, View>()

    /**
     * Order matters here: the theme is chosen before super.onCreate and setContentView, and the
     * name and email prefill runs before the committed fragment transaction executes. Any
     * IllegalStateException raised along the way ends the rest of the setup without a message.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            backupManager = BackupManager(this)

            prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE)
            prefsEditor = prefs?.edit()
            purchasedNoAds = prefs?.getBoolean("compra_noads", false)
            mode = prefs?.getInt("modo", 0) ?: 0
            bibleVersion = prefs?.getString("versaob", getString(R.string.versaob))

            // setTheme only affects views inflated afterwards, so it must come before
            // super.onCreate and setContentView; placed later, this screen would keep the manifest
            // theme.
            if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true))

            super.onCreate(savedInstanceState)
            setContentView(R.layout.settings_activity)
            // replace removes whatever already occupies R.id.settings, so a recreated activity
            // still shows one form fragment; commit() only schedules the transaction, so the
            // fragment's onCreate runs after this method returns.
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SalFormFragment())
                .commit()
            this.supportActionBar?.setDisplayHomeAsUpEnabled(true)

            if (purchasedNoAds == false) {
            }


            // Seeds P7 and P8, the keys the fragment's name and email EditTextPreferences read,
            // from the signed-in Firebase user. A key is written only while it is null or empty,
            // so an answer the user already typed survives. With no user, both sources are "" and
            // the keys remain empty, which keeps the submit check failing until the user fills
            // them.
            val user = FirebaseAuth.getInstance().currentUser
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            val editor = preferences.edit()
            val name = user?.displayName ?: ""
            if (preferences.getString("sal_formulario_P7", "").isNullOrEmpty()) editor.putString("sal_formulario_P7", name)
            val email = user?.email ?: ""
            if (preferences.getString("sal_formulario_P8", "").isNullOrEmpty()) editor.putString("sal_formulario_P8", email)
            // apply() updates the in-memory preferences at once, so the fragment sees the seeded
            // values even before the disk write finishes.
            editor.apply()
        } catch (err: java.lang.IllegalStateException) {}
    }

    /**
     * Preference screen for the form. It inflates sal_form_preferences, wires the enabled-state
     * cascade between questions, and hands the submit button a SubmitClickListener that reaches
     * back into this fragment's editor, backup manager and analytics.
     */
    class SalFormFragment : PreferenceFragmentCompat() {


        /**
         * Set in onCreate; reading it earlier throws, which matters for SubmitClickListener and
         * saveQuestionnaire.
         */
        private lateinit var firebaseAnalytics: FirebaseAnalytics
        /**
         * Opened on the same "Options" file as the activity; saveQuestionnaire and
         * SubmitClickListener write the salqualificado and sal_professor flags through this
         * editor, applying after each put.
         */
        private var prefs: SharedPreferences? = null
        private var prefsEditor: SharedPreferences.Editor? = null
        /**
         * Created in onCreate; dataChanged() is called after the flag writes to request a backup
         * of the changed data.
         */
        private var backupManager: BackupManager? = null

        @JvmField
        val views: MutableMap<Int, View> = mutableMapOf<Int, View>()

        /**
         * Shows a long snackbar on the fragment's root view. When getView() returns null nothing
         * is shown, and any exception from building or showing it is dropped, so callers never
         * fail because of it.
         */
        private fun showSnackbar(textResId: Int) {
            try {
                val view = getView()
                if (view != null) {
                    val snackbar = Snackbar.make(
                        view,
                        textResId,
                        Snackbar.LENGTH_LONG)
                    snackbar.show()

                }
            } catch (e: Exception) {

            }
        }

        /**
         * Called by PreferenceFragmentCompat during super.onCreate, which is why findPreference
         * works in onCreate right after that call. A null rootKey inflates the whole XML; an
         * IllegalStateException here leaves the screen empty.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            try {
                setPreferencesFromResource(R.xml.sal_form_preferences, rootKey)
            } catch (err: IllegalStateException) {}
        }

        /**
         * Looks up the questions, installs the listeners, then derives each question's enabled
         * state from the values already stored, so a form reopened halfway resumes with the same
         * questions open. Everything runs inside one try; an IllegalStateException stops the
         * wiring at that point, and the remaining listeners are never installed.
         */
        override fun onCreate(savedInstanceState: Bundle?) {
            try {
                super.onCreate(savedInstanceState)

                // activity!! relies on the fragment being attached, which holds while onCreate
                // runs.
                firebaseAnalytics = FirebaseAnalytics.getInstance(activity!!)
                backupManager = BackupManager(requireContext())
                prefs = activity!!.getSharedPreferences("Options", Context.MODE_PRIVATE)
                prefsEditor = prefs?.edit()

                // Find Header1
                val salFormPreference = findPreference<Preference>("sal_termos_lgpd")
                // Find Buttons
                val salFormPreferenceButton1 = findPreference<SwitchPreferenceCompat>("sal_termos_switch")
                // The cast turns a missing "sal_termos_button" key into an exception outside the
                // caught IllegalStateException, so this key and "sal_enviar_button" must exist in
                // the XML. The other lookups stay nullable, and every later use goes through ?.
                val salFormPreferenceButton2 = findPreference<Preference>("sal_termos_button") as Preference
                // Find Formulário preferences
                val salFormularioHeader = findPreference<PreferenceCategory>("sal_formulario_header")
                val salFormularioPreference1 = findPreference<ListPreference>("sal_formulario_1")
                val salFormularioPreference2 = findPreference<ListPreference>("sal_formulario_2")
                val salFormularioPreference3 = findPreference<ListPreference>("sal_formulario_3")
                val salFormularioPreference4 = findPreference<ListPreference>("sal_formulario_4")
                val salFormularioPreferenceE5 = findPreference<ListPreference>("sal_formulario_E5")
                val salFormularioPreferenceE51 = findPreference<ListPreference>("sal_formulario_E51")
                val salFormularioPreferenceE52 = findPreference<EditTextPreference>("sal_formulario_E52")
                val salFormularioPreferenceE6 = findPreference<ListPreference>("sal_formulario_E6")
                // Find Pessoal preferences
                val salPessoalHeader = findPreference<PreferenceCategory>("sal_pessoal_header")
                val salFormularioPreferenceP7 = findPreference<EditTextPreference>("sal_formulario_P7")
                val salFormularioPreferenceP8 = findPreference<EditTextPreference>("sal_formulario_P8")
                val salFormularioPreferenceP9 = findPreference<EditTextPreference>("sal_formulario_P9")
                // Looked up as PreferencesDate; its summary carries the date text that the submit
                // check and the nascimento field read.
                val salFormularioPreferenceP10 = findPreference<PreferencesDate>("sal_formulario_P10")
                // Find Buttons
                val salEnviarButton = findPreference<Preference>("sal_enviar_button") as Preference

                // -- Functions
                // Função abrir página política de privacidade

                salFormPreferenceButton2.setOnPreferenceClickListener {
                    // Returning true marks the click as handled.
                    this.openTermsPage(it)
                }

                // -- Rules
                salFormPreferenceButton1?.setOnPreferenceChangeListener { preference, newValue ->
                    onTermsSwitchChanged(
                        salFormularioHeader,
                        salFormularioPreference1,
                        salPessoalHeader,
                        salFormularioPreferenceE6,
                        preference,
                        newValue
                    )
                }
                // These change listeners run before the new value is saved, so inside each handler
                // the changed preference still reports its old value; the handlers read newValue
                // for it and the stored values for the other questions. Every handler returns
                // true, so the new value is always saved; the terms switch listener above follows
                // the same rule.
                salFormularioPreference1?.setOnPreferenceChangeListener { preference, newValue ->
                    onReligionSelected(
                        salFormularioPreference2,
                        salFormularioPreference3,
                        salFormularioPreference4,
                        preference,
                        newValue)
                }
                // A change of P2 re-evaluates P3 and P4 from P1's stored value.
                salFormularioPreference2?.setOnPreferenceChangeListener { preference, newValue ->
                    onTemporalSelected(salFormularioPreference3, salFormularioPreference1, salFormularioPreference4, preference, newValue)
                }
                // Any non-empty answer to P3 saves a reduced questionnaire and leaves this screen.
                salFormularioPreference3?.setOnPreferenceChangeListener { preference, newValue ->
                    onNotEvangelicalSelected(salFormularioPreference1, salFormularioPreference2, preference, newValue)
                }
                // P4 drives E5, E51/E52 and E6.
                salFormularioPreference4?.setOnPreferenceChangeListener { preference, newValue ->
                    onDenominationChanged(salFormularioPreferenceE5, salFormularioPreferenceE51, salFormularioPreferenceE52, salFormularioPreferenceE6, preference, newValue)
                }
                // E5 switches between the E51 list and the E52 text.
                salFormularioPreferenceE5?.setOnPreferenceChangeListener { preference, newValue ->
                    onPartyChanged(salFormularioPreferenceE51, salFormularioPreferenceE52, preference, newValue)
                }
                // A non-empty E6 opens the personal section.
                salFormularioPreferenceE6?.setOnPreferenceChangeListener { preference, newValue ->
                    onChurchTextChanged(salPessoalHeader, preference, newValue)
                }
                // Enable disable switch

                salFormularioHeader?.isEnabled = (salFormPreferenceButton1?.isChecked ?: false)

                // The initial state mirrors the listeners but works from stored values. With the
                // switch off, P1 starts disabled, while P2 onward still follow their own stored
                // predecessors.
                salFormularioPreference1?.isEnabled = (salFormPreferenceButton1?.isChecked ?: false)
                // Example: stored P1 "2" gives P2 enabled (length 1), P3 enabled (2 > 0) and P4
                // disabled; P1 "0" enables P4 instead; no P1 value falls back to "-1", disabling
                // both P3 and P4.
                salFormularioPreference2?.isEnabled = ((salFormularioPreference1?.value?.length ?: 0) > 0)
                salFormularioPreference3?.isEnabled = ((salFormularioPreference1?.value ?: "-1").toInt() > 0)
                salFormularioPreference4?.isEnabled = ((salFormularioPreference1?.value ?: "-1").toInt() == 0)

                // E5 opens only when P4 is "0", and E51 and E52 are set here only in that case;
                // otherwise they keep the enabled state from the XML. With E5 "1" only E51 opens,
                // with "0" only E52, and with no value neither.
                salFormularioPreferenceE5?.isEnabled = ((salFormularioPreference4?.value ?: "-1").toInt() == 0)
                if ((salFormularioPreference4?.value ?: "-1").toInt() == 0) {
                    salFormularioPreferenceE51?.isEnabled = ((salFormularioPreferenceE5?.value ?: "-1").toInt() == 1)
                    salFormularioPreferenceE52?.isEnabled = ((salFormularioPreferenceE5?.value ?: "-1").toInt() == 0)
                }

                // E6 needs any P4 answer, "0" or otherwise.
                salFormularioPreferenceE6?.isEnabled = ((salFormularioPreference4?.value?.length ?: 0) > 0)

                // The personal section opens once E6 holds a value.
                salPessoalHeader?.isEnabled = ((salFormularioPreferenceE6?.value ?: "").length > 0)

                // The date is shown from the stored "sal_formulario_P10" string. With nothing
                // stored the summary is "", which the submit check treats as missing.
                salFormularioPreferenceP10?.summary = (PreferenceManager.getDefaultSharedPreferences(
                    requireContext()
                ).getString("sal_formulario_P10", ""))

                // One listener instance serves every click. It keeps references to the preference
                // objects found above, so it sees their values at click time rather than values
                // copied now.
                val callback = SubmitClickListener(salFormularioPreferenceP10, salFormPreferenceButton1, salFormularioPreference1,salFormularioPreference2, salFormularioPreference4, salFormularioPreferenceE6, salFormularioPreferenceP7, salFormularioPreferenceP8, salFormularioPreferenceP9, this, salFormularioPreferenceE5, salFormularioPreferenceE51, salFormularioPreferenceE52)

                salEnviarButton.onPreferenceClickListener = callback
            } catch (err: IllegalStateException) {}
        }

        /**
         * Opens the terms page through BibleUtils.openLink with the sal_termos_header string as
         * title; the preference argument is not read.
         */
        private fun openTermsPage(preference: Preference): Boolean {
            val url = "https://app.example/terms/"
            BibleUtils.openLink(
                requireContext(),
                url,
                getString(R.string.sal_termos_header)
            )
            return true
        }

        /**
         * Follows the terms switch: the form header and P1 take its new state. Turning it off also
         * disables the personal section. Turning it on re-enables that section only when E6
         * already has a stored answer, so the section never opens ahead of E6.
         */
        private fun onTermsSwitchChanged(salFormularioHeader: PreferenceCategory?,
            salFormularioPreference1: ListPreference?,
            salPessoalHeader: PreferenceCategory?,
            salFormularioPreferenceE6: ListPreference?,
            preference: Preference?,
            newValue: Any?): Boolean {
            // Action when button 1 is clicked
            salFormularioHeader?.isEnabled = (newValue as Boolean)
            salFormularioPreference1?.isEnabled = (newValue as Boolean)

            // if terms switch is changed and if other required fields, also change the pessoal header
            if (!(newValue as Boolean)) salPessoalHeader?.isEnabled = (newValue)
            else if ((salFormularioPreferenceE6?.value ?: "").length > 0) salPessoalHeader?.isEnabled = (true)
            return true
        }

        /**
         * Reacts to a new P1 answer, and P2 opens for any non-empty value. P3 and P4 are switched
         * only when P2 already has a stored answer. Example: new P1 "0" with P2 answered enables
         * P4 and disables P3. With P2 unanswered, P3 and P4 keep their state until P2's own
         * handler runs.
         */
        private fun onReligionSelected(salFormularioPreference2: ListPreference?,
            salFormularioPreference3: ListPreference?,
            salFormularioPreference4: ListPreference?,
            preference: Preference?,
            newValue: Any?): Boolean {
            // Action when salFormularioPreference1 is clicked
            val value = newValue as String
            salFormularioPreference2?.isEnabled = (value.length > 0)
            if ((salFormularioPreference2?.value ?: "").length > 0) {
                salFormularioPreference3?.isEnabled = (value.toInt() > 0)
                salFormularioPreference4?.isEnabled = (value.toInt() == 0)}
            return true
        }

        /**
         * Reacts to a new P2 answer, reading P1 from storage. A non-empty value repeats the
         * initial rule: P1 > 0 opens P3, P1 == 0 opens P4, and a missing P1, read as -1, opens
         * neither. An empty value closes both.
         */
        private fun onTemporalSelected(salFormularioPreference3: ListPreference?,
            salFormularioPreference1: ListPreference?,
            salFormularioPreference4: ListPreference?,
            preference: Preference?,
            newValue: Any?): Boolean {
            // Action when salFormularioPreference2 is clicked
            if (newValue as String != "") {
                salFormularioPreference3?.isEnabled = ((salFormularioPreference1?.value ?: "-1").toInt() > 0)
                salFormularioPreference4?.isEnabled = ((salFormularioPreference1?.value ?: "-1").toInt() == 0)
            }
            else {
                salFormularioPreference3?.isEnabled = (false)
                salFormularioPreference4?.isEnabled = (false)
            }
            return true
        }

        /**
         * Runs as soon as P3 gets a non-empty answer. It stores the short questionnaire, opens
         * LeadNEvanActivity with tipo "naoevan" and finishes this activity, so the submit button
         * is never reached on this path. An empty value does nothing.
         */
        private fun onNotEvangelicalSelected(salFormularioPreference1: ListPreference?,
            salFormularioPreference2: ListPreference?,
            preference: Preference?,
            newValue: Any): Boolean {
            // Action when salFormularioPreference3 is clicked

            if (newValue as String != "") {
                var desevanl = false
                // desevanl is true only for the answer "0"; any other number gives false.
                if (newValue.toInt() == 0) desevanl = true
                // P1 and P2 are read from storage and become -1 when unanswered.
                val temporal = (salFormularioPreference2?.value ?: "-1").toInt()
                val religiao = (salFormularioPreference1?.value ?: "-1").toInt()

                // Called before the activity is finished, while the fragment still holds its
                // editor and analytics.
                saveQuestionnaire(desevanl, religiao, temporal)

                val i = Intent(requireContext(), LeadNEvanActivity::class.java)
                i.putExtra("tipo", "naoevan")
                activity!!.startActivity(i)
                activity!!.finish()
            }
            return true
        }

        /**
         * Reacts to a new P4 answer: E5 opens only for "0". For "1", E51 and E52 are closed as
         * well; for "0" they are left for E5's handler to decide. Any non-empty answer opens E6.
         */
        private fun onDenominationChanged(salFormularioPreferenceE5: ListPreference?,
            salFormularioPreferenceE51: ListPreference?,
            salFormularioPreferenceE52: EditTextPreference?,
            salFormularioPreferenceE6: ListPreference?,
            preference: Preference?,
            newValue: Any): Boolean {
            // Action when salFormularioPreference4 is clicked
            if (newValue as String != "") {
                salFormularioPreferenceE5?.isEnabled = (newValue.toInt() == 0)
                if (newValue.toInt() == 1) {
                    salFormularioPreferenceE51?.isEnabled = (false)
                    salFormularioPreferenceE52?.isEnabled = (false)
                }
                salFormularioPreferenceE6?.isEnabled = (true)
            }
            return true
        }

        /**
         * Reacts to a new E5 answer: "1" opens E51 and closes E52, "0" does the reverse, and any
         * other number closes both. An empty value changes nothing.
         */
        private fun onPartyChanged(salFormularioPreferenceE51: ListPreference?,
            salFormularioPreferenceE52: EditTextPreference?,
            preference: Preference?,
            newValue: Any): Boolean {
            // Action when salFormularioPreferenceE5 is clicked
            if (newValue as String != "") {
                salFormularioPreferenceE51?.isEnabled = (newValue.toInt() == 1)
                salFormularioPreferenceE52?.isEnabled = (newValue.toInt() == 0)
            }
            return true
        }

        /**
         * Opens the personal section for a non-empty E6 answer; clearing E6 does not close it
         * again.
         */
        private fun onChurchTextChanged(salPessoalHeader: PreferenceCategory?,
            preference: Preference?,
            newValue: Any): Boolean {
            // Action when salFormularioPreferenceE6 is clicked
            if (newValue as String != "") {
                salPessoalHeader?.isEnabled = (true)
            }
            return true
        }

        // -- Functions SubmitClickListener
        class SubmitClickListener(private val salFormularioPreferenceP10: PreferencesDate?,
                                  private val salFormPreferenceButton1: SwitchPreferenceCompat?,
                                  private val salFormularioPreference1: ListPreference?,
                                  private val salFormularioPreference2: ListPreference?,
                                  private val salFormularioPreference4: ListPreference?,
                                  private val salFormularioPreferenceE6: ListPreference?,
                                  private val salFormularioPreferenceP7: EditTextPreference?,
                                  private val salFormularioPreferenceP8: EditTextPreference?,
                                  private val salFormularioPreferenceP9: EditTextPreference?,
                                  private val fragment: SalFormFragment,
                                  private val salFormularioPreferenceE5: ListPreference?,
                                  private val salFormularioPreferenceE51: ListPreference?,
                                  private val salFormularioPreferenceE52: EditTextPreference?): Preference.OnPreferenceClickListener {

            /**
             * SubmitClickListener handles the send button; the println lines only write the date
             * state to standard output. All answers must be present, then the first matching rule
             * decides the outcome. P2 at most 1, P4 equal to 1, or E6 equal to 1 records the user
             * as naoqualificado and opens LeadNEvanActivity. Otherwise, unless E5 is 1 without an
             * E51 answer, the user is recorded as professor and SalMainActivity opens.
             */
            override fun onPreferenceClick(preference: Preference): Boolean {
                println(salFormularioPreferenceP10?.getDateText().toString())
                println(salFormularioPreferenceP10?.getDateText().toString())
                println((salFormularioPreferenceP10?.summary.isNullOrEmpty()).toString())
                // Required: the switch is on, and P1, P2, P4, E6, P7, P8, P9 and the P10 summary
                // are non-empty. P3 is not required because its own handler already left the
                // screen; E5, E51 and E52 are optional here and checked further down. Any gap
                // falls through to the incomplete snackbar at the end.
                if ((salFormPreferenceButton1?.isChecked == true) && ((salFormularioPreference1?.value?.length ?: 0) > 0) && ((salFormularioPreference2?.value?.length ?: 0) > 0) && ((salFormularioPreference4?.value?.length ?: 0) > 0) && ((salFormularioPreferenceE6?.value?.length ?: 0) > 0) && ((salFormularioPreferenceP7?.text?.length ?: 0) > 0) && ((salFormularioPreferenceP8?.text?.length ?: 0) > 0) && ((salFormularioPreferenceP9?.text?.length ?: 0) > 0) && ((salFormularioPreferenceP10?.summary?.length ?: 0) > 0)) {
                    // Example: P2 "1" matches here even when P4 and E6 would also match, because
                    // the branches are tested in order and each returns. The !! uses are backed by
                    // the length checks above.
                    if (salFormularioPreference2!!.value.toInt()<=1) {
                        println("Vamos entrar em contato row2")
                        // Each branch writes to this database instance under gep/users/<uid>.
                        // updateChildren with slash keys sets only the listed children of
                        // questionario and leaves the rest of the node as it is.
                        val database = FirebaseDatabase.getInstance("https://YOUR_FIREBASE_PROJECT.firebaseio.com/").getReference("")
                        val user = FirebaseAuth.getInstance().currentUser
                        val userRef = database.child("gep").child("users").child(user?.uid ?:"")
                        val userUpdates = HashMap<String, Any?>()

                        userUpdates["professor"] = false
                        userUpdates["codigo"] = "naoqualificado"
                        // E5 falls back to 0 and E51/E52 to "" when unanswered, so these fields
                        // are always written; the other numeric answers must parse as integers.
                        userUpdates["questionario/religiao/"] = salFormularioPreference1!!.value.toInt()
                        userUpdates["questionario/temporel/"] = salFormularioPreference2!!.value.toInt()
                        userUpdates["questionario/parteigr/"] = salFormularioPreference4!!.value.toInt()
                        userUpdates["questionario/igreja/"] = salFormularioPreferenceE5?.value?.toInt() ?:0
                        userUpdates["questionario/igrejaparte/"] = salFormularioPreferenceE51?.value ?:""
                        userUpdates["questionario/igrejanome/"] = salFormularioPreferenceE52?.text ?:""
                        userUpdates["questionario/evangelizar/"] = salFormularioPreferenceE6!!.value.toInt()
                        userUpdates["questionario/nome/"] = salFormularioPreferenceP7!!.text
                        userUpdates["questionario/email/"] = salFormularioPreferenceP8!!.text
                        userUpdates["questionario/telefone/"] = salFormularioPreferenceP9!!.text
                        // The P10 summary is parsed with the pattern dd-MM-yyyy in the device's
                        // default time zone and stored as whole seconds; for example, a parsed
                        // time of 1,000,000,000,000 ms becomes 1,000,000,000. Text in another
                        // pattern makes parse throw, and nothing in this method catches it.
                        userUpdates["questionario/nascimento/"] = SimpleDateFormat("dd-MM-yyyy").parse(salFormularioPreferenceP10!!.summary.toString()).time / 1000

                        // The update is sent without waiting for its result, and the activity
                        // finishes straight after, so a failed write is not reported here.
                        userRef.updateChildren(userUpdates)

                        // salqualificado 1 marks this naoqualificado outcome from the submit
                        // button; saveQuestionnaire uses 2 and the qualified path uses 0.
                        fragment.prefsEditor!!.putInt("salqualificado", 1).apply()
                        fragment.backupManager!!.dataChanged()

                        val bundle = Bundle()
                        bundle.putString("codigo", "naoqualificado")
                        bundle.putInt("religiao", salFormularioPreference1!!.value.toInt())
                        bundle.putInt("temporel", salFormularioPreference2!!.value.toInt())
                        // The analytics event salentra carries the code and the P1 and P2 answers.
                        fragment.firebaseAnalytics.logEvent("salentra", bundle)

                        // tipo "evan" distinguishes this path from the "naoevan" exit taken from
                        // P3.
                        val i = Intent(fragment.requireContext(), LeadNEvanActivity::class.java)
                        i.putExtra("tipo", "evan")
                        fragment.activity!!.startActivity(i)
                        fragment.activity!!.finish()
                        return true
                    }
                    // Same writes and navigation as the P2 branch, reached only when P2 is 2 or
                    // more.
                    if (salFormularioPreference4!!.value.toInt() == 1) {
                        println("Vamos entrar em contato row2")
                        val database = FirebaseDatabase.getInstance("https://YOUR_FIREBASE_PROJECT.firebaseio.com/").getReference("")
                        val user = FirebaseAuth.getInstance().currentUser
                        val userRef = database.child("gep").child("users").child(user?.uid ?:"")
                        val userUpdates = HashMap<String, Any?>()

                        userUpdates["professor"] = false
                        userUpdates["codigo"] = "naoqualificado"
                        userUpdates["questionario/religiao/"] = salFormularioPreference1!!.value.toInt()
                        userUpdates["questionario/temporel/"] = salFormularioPreference2!!.value.toInt()
                        userUpdates["questionario/parteigr/"] = salFormularioPreference4!!.value.toInt()
                        userUpdates["questionario/igreja/"] = salFormularioPreferenceE5?.value?.toInt() ?:0
                        userUpdates["questionario/igrejaparte/"] = salFormularioPreferenceE51?.value ?:""
                        userUpdates["questionario/igrejanome/"] = salFormularioPreferenceE52?.text ?:""
                        userUpdates["questionario/evangelizar/"] = salFormularioPreferenceE6!!.value.toInt()
                        userUpdates["questionario/nome/"] = salFormularioPreferenceP7!!.text
                        userUpdates["questionario/email/"] = salFormularioPreferenceP8!!.text
                        userUpdates["questionario/telefone/"] = salFormularioPreferenceP9!!.text
                        userUpdates["questionario/nascimento/"] = SimpleDateFormat("dd-MM-yyyy").parse(salFormularioPreferenceP10!!.summary.toString()).time / 1000

                        userRef.updateChildren(userUpdates)

                        fragment.prefsEditor!!.putInt("salqualificado", 1).apply()
                        fragment.backupManager!!.dataChanged()

                        val bundle = Bundle()
                        bundle.putString("codigo", "naoqualificado")
                        bundle.putInt("religiao", salFormularioPreference1!!.value.toInt())
                        bundle.putInt("temporel", salFormularioPreference2!!.value.toInt())
                        fragment.firebaseAnalytics.logEvent("salentra", bundle)

                        val i = Intent(fragment.requireContext(), LeadNEvanActivity::class.java)
                        i.putExtra("tipo", "evan")
                        fragment.activity!!.startActivity(i)
                        fragment.activity!!.finish()
                        return true
                    }
                    // Same again, reached only when P2 is above 1 and P4 is not 1.
                    if (salFormularioPreferenceE6!!.value.toInt() == 1) {
                        println("Vamos entrar em contato row2")
                        val database = FirebaseDatabase.getInstance("https://YOUR_FIREBASE_PROJECT.firebaseio.com/").getReference("")
                        val user = FirebaseAuth.getInstance().currentUser
                        val userRef = database.child("gep").child("users").child(user?.uid ?:"")
                        val userUpdates = HashMap<String, Any?>()

                        userUpdates["professor"] = false
                        userUpdates["codigo"] = "naoqualificado"
                        userUpdates["questionario/religiao/"] = salFormularioPreference1!!.value.toInt()
                        userUpdates["questionario/temporel/"] = salFormularioPreference2!!.value.toInt()
                        userUpdates["questionario/parteigr/"] = salFormularioPreference4!!.value.toInt()
                        userUpdates["questionario/igreja/"] = salFormularioPreferenceE5?.value?.toInt() ?:0
                        userUpdates["questionario/igrejaparte/"] = salFormularioPreferenceE51?.value ?:""
                        userUpdates["questionario/igrejanome/"] = salFormularioPreferenceE52?.text ?:""
                        userUpdates["questionario/evangelizar/"] = salFormularioPreferenceE6!!.value.toInt()
                        userUpdates["questionario/nome/"] = salFormularioPreferenceP7!!.text
                        userUpdates["questionario/email/"] = salFormularioPreferenceP8!!.text
                        userUpdates["questionario/telefone/"] = salFormularioPreferenceP9!!.text
                        userUpdates["questionario/nascimento/"] = SimpleDateFormat("dd-MM-yyyy").parse(salFormularioPreferenceP10!!.summary.toString()).time / 1000

                        userRef.updateChildren(userUpdates)

                        fragment.prefsEditor!!.putInt("salqualificado", 1).apply()
                        fragment.backupManager!!.dataChanged()

                        val bundle = Bundle()
                        bundle.putString("codigo", "naoqualificado")
                        bundle.putInt("religiao", salFormularioPreference1!!.value.toInt())
                        bundle.putInt("temporel", salFormularioPreference2!!.value.toInt())
                        fragment.firebaseAnalytics.logEvent("salentra", bundle)

                        val i = Intent(fragment.requireContext(), LeadNEvanActivity::class.java)
                        i.putExtra("tipo", "evan")
                        fragment.activity!!.startActivity(i)
                        fragment.activity!!.finish()
                        return true
                    }
                    // E5 "1" needs an E51 answer; without one the user stays on the form with the
                    // incomplete snackbar, and nothing is written.
                    if (salFormularioPreferenceE51?.value.isNullOrEmpty()) {
                        if ((salFormularioPreferenceE5?.value?.toInt()?: -1)==1) {
                            println("Entrei 12")
                            fragment.showSnackbar(R.string.sal_incompletos)
                            return true
                        }
                    }

                    // Qualified path, reached with P2 above 1, P4 not 1 and E6 not 1.
                    val database = FirebaseDatabase.getInstance("https://YOUR_FIREBASE_PROJECT.firebaseio.com/").getReference("")
                    val user = FirebaseAuth.getInstance().currentUser
                    val userRef = database.child("gep").child("users").child(user?.uid ?:"")
                    val userUpdates = HashMap<String, Any?>()

                    // Church code depends on the selected church option
                    val codigo: String = if ((salFormularioPreferenceE5?.value?.toInt() ?: -1) == 0) {
                        "qualificado"
                    } else if ((salFormularioPreferenceE5?.value?.toInt() ?: -1) == 1) {
                        // For E5 "1" the code is the E51 answer itself, so E51 value "x" gives
                        // codigo "x"; E5 "0", another number or no answer gives "qualificado".
                        val churchPart = salFormularioPreferenceE51?.value ?: ""
                        // Setting E52 here, before igrejanome is read below, makes that field
                        // "icf" on this path; the text is also persisted as the E52 answer.
                        salFormularioPreferenceE52?.text = "icf"
                        churchPart
                    } else {
                        "qualificado"
                    }

                    // Unlike the earlier branches, professor is true and codigo comes from the
                    // choice above.
                    userUpdates["professor"] = true
                    userUpdates["codigo"] = codigo
                    userUpdates["questionario/religiao/"] = salFormularioPreference1!!.value.toInt()
                    userUpdates["questionario/temporel/"] = salFormularioPreference2!!.value.toInt()
                    userUpdates["questionario/parteigr/"] = salFormularioPreference4!!.value.toInt()
                    userUpdates["questionario/igreja/"] = salFormularioPreferenceE5?.value?.toInt() ?:0
                    userUpdates["questionario/igrejaparte/"] = salFormularioPreferenceE51?.value ?:""
                    userUpdates["questionario/igrejanome/"] = salFormularioPreferenceE52?.text ?:""
                    userUpdates["questionario/evangelizar/"] = salFormularioPreferenceE6!!.value.toInt()
                    userUpdates["questionario/nome/"] = salFormularioPreferenceP7!!.text
                    userUpdates["questionario/email/"] = salFormularioPreferenceP8!!.text
                    userUpdates["questionario/telefone/"] = salFormularioPreferenceP9!!.text
                    userUpdates["questionario/nascimento/"] = SimpleDateFormat("dd-MM-yyyy").parse(salFormularioPreferenceP10!!.summary.toString()).time / 1000

                    userRef.updateChildren(userUpdates)

                    val bundle = Bundle()
                    bundle.putString("codigo", codigo)
                    bundle.putInt("religiao", salFormularioPreference1!!.value.toInt())
                    bundle.putInt("temporel", salFormularioPreference2!!.value.toInt())
                    fragment.firebaseAnalytics.logEvent("salentra", bundle)

                    // A second write goes to the app's default database, setting only
                    // users/<uid>/professor to true there.
                    val defaultDatabase = FirebaseDatabase.getInstance().reference
                    val defaultUserRef = defaultDatabase.child("users").child(user?.uid ?: "")
                    val professorUpdates = HashMap<String, Any>()
                    professorUpdates["professor"] = true
                    defaultUserRef.updateChildren(professorUpdates)

                    // salqualificado 0 plus sal_professor and sal_professor_key record the
                    // qualified outcome locally; with no signed-in user the uid is null, and
                    // putString with null removes that key.
                    fragment.prefsEditor!!.putInt("salqualificado", 0).apply()
                    fragment.prefsEditor!!.putBoolean("sal_professor", true).apply()
                    fragment.prefsEditor!!.putString("sal_professor_key", user?.uid).apply()
                    fragment.backupManager!!.dataChanged()

                    // Opens SalMainActivity with tipo "Professor" and finishes this screen.
                    val i = Intent(fragment.requireContext(), SalMainActivity::class.java)
                    i.putExtra("tipo", "Professor")
                    fragment.activity!!.startActivity(i)
                    fragment.activity!!.finish()
                    return true
                }
                // Reached when any required answer is missing; the form stays open.
                println("Nao está completo")
                fragment.showSnackbar(R.string.sal_incompletos)
                return true
            }

        }

        /**
         * PreferencesDate entries open DatePickerDialogFragment with this fragment set as its
         * target. It is shown under the tag PreferenceFragmentCompat uses for its own dialogs.
         * Every other preference gets the standard dialog.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            try {
                if (preference is PreferencesDate) {
                    val dialogFragment = DatePickerDialogFragment.newInstance(preference)
                    dialogFragment.setTargetFragment(this, 0)
                    dialogFragment.show(
                        parentFragmentManager,
                        "androidx.preference.PreferenceDialogFragmentCompat"
                    )
                } else {
                    super.onDisplayPreferenceDialog(preference)
                }
            } catch (err: java.lang.IllegalStateException) {}
        }

        /**
         * Stores the short questionnaire used by the P3 exit: professor false, codigo
         * naoqualificado, the P1, P2 and P3-derived answers, and the name and email taken from the
         * Firebase user rather than from P7 and P8. It then sets salqualificado to 2, requests a
         * backup and logs salentra. An IllegalStateException anywhere stops the remaining steps
         * silently.
         */
        fun saveQuestionnaire(desevanl: Boolean, religiao: Int, temporal: Int) {
            try {
                val database = FirebaseDatabase.getInstance("https://YOUR_FIREBASE_PROJECT.firebaseio.com/").getReference("")
                val user = FirebaseAuth.getInstance().currentUser
                val userRef = database.child("gep").child("users").child(user?.uid ?: "")
                val userUpdates = HashMap<String, Any>()
                userUpdates["professor"] = false
                userUpdates["codigo"] = "naoqualificado"
                // Questions for the questionnaire
                userUpdates["questionario/religiao"] = religiao
                // religiao and temporal arrive as -1 when their questions are unanswered.
                userUpdates["questionario/temporel"] = temporal
                userUpdates["questionario/desevanl"] = desevanl
                // User name and email
                userUpdates["questionario/nome"] = user?.displayName ?: ""
                userUpdates["questionario/email"] = user?.email ?: ""
                // Only these children are replaced, and the write is not awaited; earlier
                // questionario fields under the same uid stay.
                userRef.updateChildren(userUpdates)

                // 2 marks the P3 outcome, unlike the 1 and 0 set by SubmitClickListener.
                prefsEditor!!.putInt("salqualificado", 2).apply()
                // Call backup
                backupManager!!.dataChanged()

                // Log data to analytics
                val bundle = Bundle()
                bundle.putString("codigo", "naoqualificado")
                bundle.putInt("religiao", religiao)
                bundle.putInt("temporel", temporal)
                firebaseAnalytics.logEvent("salentra", bundle)
            } catch (err: java.lang.IllegalStateException) {}
        }
    }
}
