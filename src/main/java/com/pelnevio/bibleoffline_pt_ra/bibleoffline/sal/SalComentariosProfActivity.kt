/*
 * Shows and stores a user's comment for one question of one lesson in the Firebase Realtime
 * Database. onCreate reads theme and version preferences, takes the lesson and question ids from
 * the intent extras, and builds the title from their numbers through parseNumberCode. It then
 * issues a one-time read of gep/users/<uid>/comentario/<aula>/<pergunta> into the text field.
 * Pressing the keyboard's done action writes the field back to that same path, so the read and the
 * write share the path built from aulaId, perguntaId and the signed-in user. Both steps are
 * skipped when either id is null or no user is signed in.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.pelnevio.bibleoffline_pt_ra.R
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import utils.BibleUtils
import views.ViewIds

class SalComentariosProfActivity : AppCompatActivity() {

    /**
     * Backed by the "Options" preferences file; onCreate fills these before super.onCreate so the
     * theme can be chosen first.
     */
    private var preferences: SharedPreferences? = null
    private var preferencesEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode from the "modo" preference: 0 keeps the manifest theme, and 1 or more picks a
     * theme through BibleUtils.themeForMode.
     */
    private var mode = 0
    private var noAds: Boolean? = null
    private var bibleVersion: String? = null
    /**
     * Both ids stay null when the activity starts without extras, which turns off both loading and
     * saving.
     */
    private var aulaId: String? = null
    private var perguntaId: String? = null
    private var user: FirebaseUser? = null

    /**
     * Returns the highest number from "01" to "16" found in the string, or "1" if none is found
     */
    fun parseNumberCode(
        mstring: String
    ):String{
        // The checks run from "01" up to "16" and each match overwrites the result, so the last
        // match wins. "pergunta-12" gives "12", and "aula101" matches both "01" and "10" and gives
        // "10". A string with no pair, such as "null", keeps the default.
        var numbercode: String = "1"
        if (mstring.contains("01")) {
            numbercode = "1"
        }
        if (mstring.contains("02")) {
            numbercode = "2"
        }
        if (mstring.contains("03")) {
            numbercode = "3"
        }
        if (mstring.contains("04")) {
            numbercode = "4"
        }
        if (mstring.contains("05")) {
            numbercode = "5"
        }
        if (mstring.contains("06")) {
            numbercode = "6"
        }
        if (mstring.contains("07")) {
            numbercode = "7"
        }
        if (mstring.contains("08")) {
            numbercode = "8"
        }
        if (mstring.contains("09")) {
            numbercode = "9"
        }
        if (mstring.contains("10")) {
            numbercode = "10"
        }
        if (mstring.contains("11")) {
            numbercode = "11"
        }
        if (mstring.contains("12")) {
            numbercode = "12"
        }
        if (mstring.contains("13")) {
            numbercode = "13"
        }
        if (mstring.contains("14")) {
            numbercode = "14"
        }
        if (mstring.contains("15")) {
            numbercode = "15"
        }
        if (mstring.contains("16")) {
            numbercode = "16"
        }
        return numbercode
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        preferences = this.getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        noAds = preferences?.getBoolean("compra_noads", false)
        mode = preferences!!.getInt("modo", 0)
        bibleVersion = preferences?.getString("versaob", getString(R.string.versaob))
        // Apply the theme of the selected mode
        if (mode >= 1) {
            // setTheme must come before super.onCreate and setContentView so the inflated views
            // pick up the selected theme.
            setTheme(BibleUtils.themeForMode(mode, true))
        }

        super.onCreate(savedInstanceState)

        val extras = intent.extras
        if (extras != null) {
            // The defaults apply only when extras exist but lack the key. A null id later becomes
            // "null" through toString, which parseNumberCode maps to "1" in the title.
            aulaId = extras.getString("aulaid", "aula01")
            perguntaId = extras.getString("perguntaid", "pergunta-01")
        }
        setContentView(R.layout.activity_sal_comentarios_prof)
        val firebaseAuth = FirebaseAuth.getInstance()
        user = firebaseAuth.currentUser

        //Set Title
        findViewById<TextView>(ViewIds.titleText).text = String.format("%s %s -> %s %s", getString(R.string.sal_aula), parseNumberCode(aulaId.toString()), getString(R.string.sal_pergunta), parseNumberCode(perguntaId.toString()))

        findViewById<TextInputLayout>(ViewIds.commentInputLayout).setHint(getString(R.string.sal_pergunta_hint))
        // The done action together with a plain text class makes the keyboard show a done key
        // instead of inserting a newline, and that key is what triggers the save listener below.
        findViewById<TextInputEditText>(ViewIds.commentInput).imeOptions = EditorInfo.IME_ACTION_DONE
        findViewById<TextInputEditText>(ViewIds.commentInput).setRawInputType(InputType.TYPE_CLASS_TEXT)
        //Firebase
        val baseUrl = "https://realtime-db.example/"
        val database = FirebaseDatabase.getInstance(baseUrl)
        // Root reference; every read and write below builds its path from here.
        val databaseRef = database.getReference("")

        //Updating firebase Data
        findViewById<TextInputEditText>(ViewIds.commentInput).setOnEditorActionListener { view, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                // The save writes the whole field text as one string, replacing any earlier
                // comment at that path. The snackbar is shown as soon as the write is issued,
                // without waiting for it to finish.
                if((aulaId!=null) && (perguntaId!=null) && (user!=null) && (user!!.uid!=null)) {
                    databaseRef.child("gep").child("users").child(user!!.uid.toString()).child("comentario").child(
                        aulaId.toString()
                    ).child(perguntaId.toString()).setValue(findViewById<TextInputEditText>(ViewIds.commentInput).text.toString())

                    //Show saved anotacoes
                    Snackbar.make(findViewById<CardView>(ViewIds.commentCard), getString(R.string.sal_anotacoes_salvas), Snackbar.LENGTH_LONG)
                        .show()
                }
            }
            // Returning false leaves the action unconsumed, so the default handling of the done
            // key still runs.
            false
        }
        //Get Anotacoes
        if((aulaId!=null) && (perguntaId!=null) && (user!=null) && (user!!.uid!=null)) {
            // One-time read of the same path the save uses. A missing node yields null from
            // getValue, and setText(null) leaves the field empty.
            databaseRef.child("gep").child("users").child(user!!.uid.toString()).child("comentario").child(
                aulaId.toString()
            ).child(perguntaId.toString())
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    // A cancelled read leaves the field as it is.
                    override fun onCancelled(databaseError: DatabaseError) {}
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        findViewById<TextInputEditText>(ViewIds.commentInput).setText(dataSnapshot.getValue(String::class.java))
                    }
                })
        }

        if (noAds == false) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The toolbar's up arrow acts like the back key.
        if (id == android.R.id.home){
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
