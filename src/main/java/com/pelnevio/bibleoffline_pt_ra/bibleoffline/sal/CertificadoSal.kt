/*
 * Displays a completion certificate over a downloaded background image, lets the user confirm the
 * names printed on it, and shares it as a PNG. onCreate reads the theme mode and the intent
 * extras. When the "tipo" extra is true, it first fetches a name through two chained single-value
 * Firebase reads; otherwise it fills the certificate at once with the passed student name.
 * fillCertificate reveals the text views, stamps today's date and opens a dialog whose confirmed
 * values become the name and professor lines. The share menu item renders the certificate
 * container to a bitmap, writes it to the external cache and hands it to a chooser through
 * FileProvider.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal

import android.app.backup.BackupManager
import android.content.Context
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.pelnevio.bibleoffline_pt_ra.R
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.squareup.picasso.Picasso

import utils.BibleUtils

import views.ViewIds

import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CertificadoSal : AppCompatActivity() {
    private var prefs: SharedPreferences? = null
    private var prefsEditor: SharedPreferences.Editor? = null
    private var backupManager: BackupManager? = null
    /**
     * Theme mode read from the "Options" preferences key "modo"; 0 keeps the default theme, and
     * the same value later decides whether menu icons are tinted.
     */
    private var mode = 0
    private lateinit var certificateImage: ImageView
    private lateinit var dateView: TextView
    private lateinit var nameView: TextView
    private lateinit var professorView: TextView
    private lateinit var subtitleView: TextView
    private lateinit var titleView: TextView
    /**
     * Assigned only on the teacher path after both Firebase reads succeed; being lateinit, reading
     * it before that throws.
     */
    private lateinit var professorName: String
    private lateinit var referredBy: String
    private lateinit var language: String
    /**
     * Key of the student whose baptism flag the dialog switch writes; it is empty when the
     * "userkey" extra is absent.
     */
    private lateinit var studentId: String
    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs!!.edit()
        mode = prefs!!.getInt("modo", 0)
        // The theme has to be applied before super.onCreate and setContentView, or the inflated
        // views would keep the manifest theme.
        if (mode > 0) {
            setTheme(BibleUtils.themeForMode(mode, true))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certificado)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.setHomeButtonEnabled(true)
        }
        certificateImage = findViewById(R.id.imageCertificado)
        dateView = findViewById(R.id.data)
        nameView = findViewById(R.id.nome)
        professorView = findViewById(R.id.professor)
        subtitleView = findViewById(R.id.textosub)
        titleView = findViewById(R.id.textotit)
        subtitleView.setText(getString(R.string.certificate_aulas))
        // Defaults to "en"; only a default locale whose language code starts with "pt" switches it
        // to "pt", and any exception leaves "en".
        language = "en"
        try {
            val ling = Locale.getDefault().language
            if (ling != null && ling.startsWith("pt")) {
                language = "pt"
            }
        } catch (e: Exception) {
        }
        // Without extras nothing is filled and no dialog opens, so the layout stays as inflated.
        if (intent.getExtras() != null) {
            val teacher = intent.getExtras()!!.getBoolean("tipo", false)
            val nomeAluno: String = intent.getExtras()!!.getString("nomeAluno", "")
            studentId = intent.getExtras()?.getString("userkey", "") ?: ""
            // The teacher path defers filling until the lookup finishes; the other path fills
            // immediately with the "nomeAluno" extra.
            if (teacher) {
                loadReferrerName(teacher, nomeAluno)
            } else {
                fillCertificate(teacher, nomeAluno)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_share, menu)
        val modern = BibleUtils.lightTema(mode)
        if (modern) {
            for (i in 0 until menu.size()) {
                val icon = menu.getItem(i).icon
                if (icon != null) {
                    // mutate gives the icon its own drawable state so the white filter does not
                    // spread to other users of the same drawable.
                    icon.mutate()
                    icon.setColorFilter(
                        ContextCompat.getColor(this, R.color.white),
                        PorterDuff.Mode.SRC_ATOP
                    )
                }
            }
        }
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menu_item_share -> {
                shareCertificate()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Makes the five text views visible, opens the name dialog, writes the date line and starts an
     * asynchronous Picasso load of the background image under the base URL.
     */
    private fun fillCertificate(teacher: Boolean, studentName: String) {
        dateView.visibility = View.VISIBLE
        nameView.visibility = View.VISIBLE
        subtitleView.visibility = View.VISIBLE
        titleView.visibility = View.VISIBLE
        professorView.visibility = View.VISIBLE
        showNameDialog(teacher, studentName)
        // The pattern gives an unpadded day, the full month name in the configuration locale and a
        // four-digit year; the result fills the certificate_date string's format placeholder.
        val df = SimpleDateFormat("d MMMM yyyy", resources.configuration.locale)
        val dateString = df.format(Calendar.getInstance().time)
        var string = getString(R.string.certificate_date)
        string = String.format(string, dateString)
        dateView.text = string
        val baseUrl = BibleUtils.getBaseUrl()
        Picasso.get().load("$baseUrl/gep/certificado/certificado.png").into(certificateImage)
    }

    /**
     * Shows the progress bar, reads referred_by for the signed-in user, then uses that value as a
     * user key to read questionario/nome, which becomes the second argument of fillCertificate. A
     * cancellation of either read fills with an empty name instead. With no signed-in user, the
     * uid segment becomes the string "null".
     */
    private fun loadReferrerName(teacher: Boolean, studentName: String) {
        findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.VISIBLE
        val fbRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference("")
        val mFirebaseAuth = FirebaseAuth.getInstance()
        val user = mFirebaseAuth.currentUser
        fbRef.child("gep").child("users").child(user?.uid.toString()).child("referred_by")
            .addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {
                    if (isFinishing || isDestroyed) return
                    fillCertificate(teacher, "")
                    findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                }
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing or non-string value becomes empty and is still used as the child
                    // key of the second read.
                    referredBy = dataSnapshot.getValue(String::class.java) ?: ""
                    val ref = fbRef.child("gep").child("users")
                    ref.child(referredBy).child("questionario").child("nome")
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) {
                                if (isFinishing || isDestroyed) return
                                fillCertificate(teacher, "")
                                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                            }
                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                // Skips view work when the activity is finishing or destroyed,
                                // since the callback can arrive after the user has left.
                                if (isFinishing || isDestroyed) return
                                professorName = dataSnapshot.getValue(String::class.java) ?: ""
                                fillCertificate(teacher, professorName)
                                findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
                            }
                        })
                }
            })
    }

    /**
     * Seeds an input dialog by role. For teachers, the first field gets the signed-in display name
     * and the second gets the fetched name, with the baptism controls hidden. Otherwise, the first
     * field gets the student name and the second the signed-in display name, and the switch is
     * shown.
     */
    private fun showNameDialog(teacher: Boolean, studentName: String) {
        // The first child of the content frame serves only as the inflation parent so layout
        // params resolve; the dialog view is not attached to it.
        val content = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val dialogView: View =
            inflater.inflate(R.layout.name_input, content, false)
        val nameInput = dialogView.findViewById<EditText>(R.id.input)
        val professorInput = dialogView.findViewById<EditText>(R.id.input2)
        val nomebatizmo = dialogView.findViewById<TextView>(R.id.nomebatizmo)
        val switchbatizmo = dialogView.findViewById<Switch>(R.id.switchbatizmo)
        // Stores the student's baptism flag under the current user's student list
        switchbatizmo.setOnCheckedChangeListener { _, isChecked ->
            val fbRef = FirebaseDatabase.getInstance("https://app-database.example/").getReference("")
            val mFirebaseAuth = FirebaseAuth.getInstance()
            val user = mFirebaseAuth.currentUser
            val ref = fbRef.child("gep").child("users")
            // Writes on every toggle, whether or not the dialog is later confirmed or cancelled.
            ref.child(user?.uid.toString()).child("listaalunos").child(studentId).child("batizado").setValue(isChecked)
        }
        val mFirebaseAuth = FirebaseAuth.getInstance()
        val user = mFirebaseAuth.currentUser

        if (teacher) {
            nameInput.setText(user?.displayName)
            professorInput.setText(studentName)
            nomebatizmo.visibility = View.GONE
            switchbatizmo.visibility = View.GONE
        } else {
            nameInput.setText(studentName)
            professorInput.setText(user?.displayName)
            nomebatizmo.visibility = View.VISIBLE
            switchbatizmo.visibility = View.VISIBLE
        }
        builder.setView(dialogView)
        builder.setPositiveButton(
            android.R.string.ok
        ) { dialog, _ ->
            dialog.dismiss()
            // Only OK copies the edited fields onto the certificate; cancel leaves the name and
            // professor views with whatever text they already had.
            nameView.text = nameInput.text.toString()
            professorView.text = professorInput.text.toString()
        }
        builder.setNegativeButton(
            android.R.string.cancel
        ) { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    /**
     * Captures the shareImage container as a bitmap through the drawing cache, saves it as
     * toshare.png in the external cache directory and sends it with ACTION_SEND.
     */
    protected fun shareCertificate() {
        try {
            val viewToShare = findViewById<View>(R.id.shareImage)
            viewToShare.isDrawingCacheEnabled = true
            val viewToShareContainer = findViewById<View>(R.id.shareImage) as ConstraintLayout
            val imageHeight = viewToShareContainer.getChildAt(0).height
            // Forces a layout sized from the container's first child, with 100 extra pixels of
            // width, so the capture follows the certificate image rather than the on-screen
            // bounds.
            viewToShare.layout(0, 0, viewToShareContainer.getChildAt(0).width+100, imageHeight)
            viewToShare.buildDrawingCache(true)
            // Copies the cached bitmap before the cache is disabled on the next line.
            val b = Bitmap.createBitmap(viewToShare.drawingCache)
            viewToShare.isDrawingCacheEnabled = false
            val out: FileOutputStream
            // Note: Above code is to take screen shot of your view.
            val cachePath = File(applicationContext.externalCacheDir, "toshare.png")
            // The authority is the package name plus ".provider" and must match the app's declared
            // FileProvider; the same file is overwritten on each share.
            val imageUri = FileProvider.getUriForFile(
                applicationContext,
                applicationContext.packageName + ".provider",
                cachePath
            )
            out = FileOutputStream(cachePath)
            out.use {
                // PNG is lossless, so the quality value of 100 does not change the output.
                b.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.flush()
            }
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "image/*"
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri)
            // Lets the receiving app read the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
