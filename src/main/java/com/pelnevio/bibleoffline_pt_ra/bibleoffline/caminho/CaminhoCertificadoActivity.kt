/*
 * Shows a course completion certificate by filling the activity layout's name, professor, date and
 * background image views, and lets the user share the finished layout as a PNG. onCreate reads the
 * "tipo", "nomeAluno" and "userkey" extras. When "tipo" is true, fetchReferrerName first reads the
 * referrer's name from the realtime database in two chained reads; otherwise populateCertificate
 * runs at once. populateCertificate opens showNameInputDialog, whose OK button copies the edited
 * names into the certificate, and the share menu item renders the layout to a bitmap in
 * shareCertificate and hands it to a chooser.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho

import android.app.backup.BackupManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import utils.BibleUtils
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.R.id as Id
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Picasso
import views.ViewIds
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CaminhoCertificadoActivity : AppCompatActivity() {
    private lateinit var prefs: SharedPreferences
    private lateinit var prefsEditor: SharedPreferences.Editor
    private lateinit var backupManager: BackupManager
    /**
     * Theme mode read from the "Options" preferences in onCreate; 0 keeps the default theme, and
     * the value also decides icon tinting in onCreateOptionsMenu.
     */
    private var mode: Int = 0
    private lateinit var certificateImage: ImageView
    private lateinit var dataText: TextView
    private lateinit var subtitleText:TextView
    private lateinit var titleText:TextView
    private lateinit var studentNameText: TextView
    private lateinit var professorText: TextView
    private lateinit var language: String
    /**
     * Student record key from the "userkey" extra, used by the baptism switch; it is assigned only
     * when the intent has extras, which is also the only path that opens the dialog.
     */
    private lateinit var studentId: String
    /**
     * Uid read from the signed-in user's referred_by node; it stays unassigned when type is false.
     */
    private lateinit var referredBy: String
    /**
     * Always set before populateCertificate runs in the true case (empty on failure or a missing
     * value); only the true branch of showNameInputDialog reads it.
     */
    private lateinit var professorName: String

    /**
     * The dialog does not block, so the date and image are filled while it is still open, and the
     * name views keep their layout text until OK is pressed.
     */
    private fun populateCertificate(type: Boolean, studentName: String) {
        dataText.visibility = View.VISIBLE
        studentNameText.visibility = View.VISIBLE
        subtitleText.visibility = View.VISIBLE
        titleText.visibility = View.VISIBLE
        professorText.visibility = View.VISIBLE
        showNameInputDialog(type, studentName)

        // Day number, full month name and four-digit year, with the month name in the resources'
        // configured locale rather than the default Locale.
        val currentDate = SimpleDateFormat("d MMMM yyyy", resources.configuration.locale).format(Calendar.getInstance().time)

        // The resource is a format string whose single placeholder receives the formatted date.
        val date = String.format(getString(R.string.certificate_date_cp), currentDate)

        dataText.text = date

        // Picasso loads the image asynchronously into certificateImage, so the text can appear
        // before the background does.
        val certificateUrl = ("${BibleUtils.getBaseUrl()}/caminhoperfeito/certificado.jpg")
        Picasso.get()
            .load(certificateUrl)
            .into(certificateImage)
    }

    /**
     * Every exit path (either onCancelled or the final onDataChange) calls populateCertificate and
     * hides the progress bar, so the certificate still shows when the name can't be read, just
     * with an empty professor name.
     */
    private fun fetchReferrerName(type: Boolean, studentName: String){

        findViewById<ProgressBar>(ViewIds.loadingProgress).visibility = View.VISIBLE
        val ref = FirebaseDatabase.getInstance("https://bible-offline-gep.firebaseio.com/").getReference("")

        val auth = FirebaseAuth.getInstance().currentUser

        //fetch name of professor who referred you
        val getReferredBy = object : ValueEventListener{
            override fun onCancelled(error: DatabaseError) {
                professorName = ""
                populateCertificate(type, studentName)
                findViewById<ProgressBar>(ViewIds.loadingProgress).visibility = View.GONE
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing value becomes an empty string instead of null.
                referredBy = snapshot.getValue(String::class.java) ?: ""

                val getReferredByName = object : ValueEventListener{
                    override fun onCancelled(error: DatabaseError) {
                        professorName = ""
                        populateCertificate(type, studentName)
                        findViewById<ProgressBar>(ViewIds.loadingProgress).visibility = View.GONE
                    }
                    override fun onDataChange(snapshot: DataSnapshot) {
                        professorName = snapshot.getValue(String::class.java) ?: ""

                        populateCertificate(type, studentName)
                        findViewById<ProgressBar>(ViewIds.loadingProgress).visibility = View.GONE
                    }
                }
                // The second read starts only after the first returns, because its path needs
                // referredBy.
                ref.child("gep").child("users").child(referredBy).child("questionario").child("nome").addListenerForSingleValueEvent(getReferredByName)


            }
        }

        ref.child("gep").child("users").child(auth?.uid.toString()).child("referred_by").addListenerForSingleValueEvent(getReferredBy)

    }

    /**
     * When type is true, the dialog prefills the account display name as the student and the
     * fetched professorName, and hides the professor field, the baptism controls and the
     * activity's extra label and view. When type is false, it prefills the passed student name,
     * puts the account display name in the professor field and shows the baptism switch.
     */
    private fun showNameInputDialog(type: Boolean, studentName: String) {
        // The activity's root content view serves only as the parent for layout params;
        // attachToRoot is false, so the dialog view is not added to it.
        val viewGroup = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val dialogBuilder = androidx.appcompat.app.AlertDialog.Builder(this)
        val dialogView = LayoutInflater.from(this).inflate(R.layout.name_input, viewGroup, false)

        val input = dialogView.findViewById<EditText>(Id.input)
        val professorInput = dialogView.findViewById<EditText>(Id.input2)

        val baptismName = dialogView.findViewById<TextView>(Id.nomebatizmo)
        val baptismSwitch = dialogView.findViewById<Switch>(Id.switchbatizmo)

        // Each toggle writes the batizado flag at once, whether or not the dialog is later
        // confirmed or cancelled.
        baptismSwitch.setOnCheckedChangeListener { _, isChecked ->
            val ref1 = FirebaseDatabase.getInstance("https://bible-offline-gep.firebaseio.com/").getReference("")
            val auth = FirebaseAuth.getInstance().currentUser
            ref1.child("cp").child("users").child(auth?.uid.toString()).child("listaalunos").child(studentId).child("batizado").setValue(isChecked)
        }

        val auth = FirebaseAuth.getInstance().currentUser

        if(type){
            input.setText(auth?.displayName)
            professorInput.setText(professorName)
            professorInput.visibility = View.GONE
            baptismName.visibility = View.GONE
            baptismSwitch.visibility = View.GONE
            findViewById<TextView>(ViewIds.extraLabel).visibility = View.GONE
            findViewById<View>(ViewIds.extraView).visibility = View.GONE
        }
        else{
            input.setText(studentName)
            professorInput.setText(auth?.displayName)
            baptismName.visibility = View.VISIBLE
            baptismSwitch.visibility = View.VISIBLE
        }

        dialogBuilder.setView(dialogView)

        // Only OK copies the field texts into the certificate; cancel leaves the certificate views
        // as they were.
        dialogBuilder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
            studentNameText.text = input.text.toString()
            professorText.text = professorInput.text.toString()
        }

        dialogBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }

        dialogBuilder.show()

    }

    protected fun shareCertificate() {
        // Any exception during the capture, file write or share is printed and otherwise ignored.
        try {
            val view = findViewById<View>(Id.shareImage)
            view.isDrawingCacheEnabled = true
            val constraintLayout = findViewById<View>(Id.shareImage) as ConstraintLayout
            val height = constraintLayout.getChildAt(0).height
            // Lays the view out at its first child's height and that child's width plus 100
            // pixels, so the capture covers that area.
            view.layout(0, 0, constraintLayout.getChildAt(0).width + 100, height)
            view.buildDrawingCache(true)

            // Copies the cache bitmap so it stays usable after the drawing cache is turned off on
            // the next line.
            val b = Bitmap.createBitmap(view.drawingCache)
            view.isDrawingCacheEnabled = false
            val folder = applicationContext.externalCacheDir
            // Each share overwrites the same file name in the external cache.
            val f = File(folder, "toshare.png")
            // The authority packageName + ".provider" must match a FileProvider declared for the
            // app, with this cache path exposed; otherwise getUriForFile throws and the catch
            // below swallows it.
            val bmpUri = FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".provider", f)
            val ostream = FileOutputStream(f)
            ostream.use {
                b.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.flush()
            }
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri)
            // Gives the receiving app read access to the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))

        } catch (e: Exception) { e.printStackTrace() }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options",MODE_PRIVATE)
        prefsEditor = prefs.edit()
        mode = prefs.getInt("modo", 0)
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        if (mode >= 1) setTheme(BibleUtils.themeForMode(mode, true))

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certificado)

        if(supportActionBar != null){
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
        }

        certificateImage = findViewById(Id.imageCertificado)
        dataText = findViewById(Id.data)
        studentNameText = findViewById(Id.nome)
        professorText = findViewById(Id.professor)
        subtitleText = findViewById(Id.textosub)
        titleText = findViewById(Id.textotit)
        subtitleText.text = getString(R.string.certificate_aulas)

        // Defaults to "en" and switches to "pt" for any default locale whose language starts with
        // "pt".
        language = "en"

        try {
            val locale = Locale.getDefault()
            locale.language?.let { locLang ->
                if (locLang.startsWith("pt")) language = "pt"
            }

        } catch (e: Exception) {
        }

        // Without extras nothing is fetched or shown, and the dialog never opens.
        if (intent.extras != null) {
            val type = intent.extras!!.getBoolean("tipo", false)
            val studentName = intent.extras!!.getString("nomeAluno", "")
            studentId = intent.extras?.getString("userkey","") ?: ""

            if(type) fetchReferrerName(type, studentName)
            else populateCertificate(type, studentName)
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_share, menu)

        // In light-theme modes the icons are tinted white; mutate keeps the tint from reaching
        // other users of the same drawable.
        if(BibleUtils.lightTema(mode)){
            val menuSize = menu.size()
            var i = 0
            while (i < menuSize) {
                val d = menu.getItem(i).icon
                if (d != null) {
                    d.mutate()
                    d.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP)
                }
                i++
            }
        }
        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                // The home/up arrow behaves like the back button.
                super.onBackPressed()
                return true
            }

            Id.menu_item_share ->{
                shareCertificate()
                return true
            }

        }
        return super.onOptionsItemSelected(menuItem)
    }



}
