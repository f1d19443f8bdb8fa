/*
 * Shows and edits the signed-in Firebase user's profile: name, email, photo, and a campaign code
 * that can grant professor status. onCreate applies the saved theme, reads remote config, and
 * loads the current user into a three-field form through loadProfile and setupForm. It also wires
 * up account deletion. A photo change goes from the image chooser to MyUploadService, whose local
 * broadcast reaches the receiver registered between onStart and onStop; onUploadFinished then
 * writes the returned download URL into the auth profile and loadProfile runs again. Auth failures
 * that need a recent login lead to showReauthDialog, which offers signing out.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.auth

import android.app.Activity
import android.app.ProgressDialog
import android.app.backup.BackupManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.android.services.MyDownloadService
import com.pelnevio.bibleoffline_pt_ra.android.services.MyUploadService
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import form.FormListBuilder
import formmodel.EmailElement
import formmodel.FormElement
import formmodel.TextLineElement

import java.io.IOException
import java.util.Arrays

import utils.BibleUtils
import app.bible.ui.CircleTransform

class LoginProfileActivity : AppCompatActivity() {
    /**
     * Notified through dataChanged after the professor flag is committed, so the Options
     * preferences get scheduled for backup.
     */
    var backupManager: BackupManager? = null
    var preferences: SharedPreferences? = null
    var preferencesEditor: SharedPreferences.Editor? = null
    /**
     * Theme mode read from the Options preference "modo". 0 keeps the default theme and the
     * scroll-dependent toolbar tinting; 1 or more picks a theme through BibleUtils.themeForMode
     * and keeps the toolbar white.
     */
    var mode = 0
    private var coordinatorLayout: CoordinatorLayout? = null
    private var databaseReference: DatabaseReference? = null
    private var recyclerView: RecyclerView? = null
    private var saveButton: Button? = null
    private var photoEditLayout: RelativeLayout? = null
    private var profileImage: ImageView? = null
    private var adapter: FormListBuilder? = null
    /**
     * Cached from the current user by loadProfile. It becomes a single space when the user has no
     * name, and the save button replaces it after a name change.
     */
    private var displayName: String? = null
    private var email: String? = null
    private var storage: FirebaseStorage? = null

    private var storageReference: StorageReference? = null

    // Request code of the image chooser
    private val requestCode = 71
    /**
     * Uri returned by the image chooser in onActivityResult; uploadProfilePicture hands it to the
     * upload service.
     */
    private var selectedFileUri: Uri? = null

    /**
     * Set from the upload result extras in onUploadFinished, saved in onSaveInstanceState and read
     * back in onCreate, so both survive activity recreation.
     */
    private var fileUri: Uri? = null
    private var downloadUrl: Uri? = null

    private var profileChangeRequest: UserProfileChangeRequest? = null
    /**
     * Created in onCreate and dereferenced with !! by registerReceiver and unregisterReceiver,
     * which relies on onCreate running before onStart.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Created lazily by showProgress and shared by every later call.
     */
    private var progressDialog: ProgressDialog? = null

    // Comma-separated codes that grant professor status; may be replaced by remote config
    private var campaignKeys = "professor,aluno,icfanalia,icfaparecida,icfavelino,icfbarueri,icfbutanta,icfcapao,icfcurimata,icffeira,icfguaianases,icfguarulhos,icfibitinga,icfibiuna,icfigarassucentro,icfigarassulot,icfelba,icfmanaus,icfpenha,icfponte,icfsandre,icfsantos,icfsbc,icfteresina,icfvila"

    /**
     * Overwritten from the remote config flag campanhasal in onCreate; when false, a code typed
     * into the tag-4 field is ignored.
     */
    private var campaignEnabled: Boolean = true
    /**
     * Builds the indeterminate dialog on the first call and afterwards only changes its message
     * and shows it again.
     */
    private fun showProgress(msg: String) {
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this)
            progressDialog!!.isIndeterminate = true
        }
        progressDialog!!.setMessage(msg)
        progressDialog!!.show()
    }

    /**
     * Does nothing if the dialog was never created or is already hidden; the receiver calls it for
     * every broadcast it gets.
     */
    private fun hideProgress() {
        if (progressDialog != null && progressDialog!!.isShowing) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * Internal so the companion callbacks and SaveNameListener can use it. Any exception while
     * building the Snackbar, such as coordinatorLayout still being null, is swallowed and no
     * message appears.
     */
    internal fun showSnackbar(errorMessageRes: Int) {
        try {
            Snackbar.make(
                coordinatorLayout!!,
                errorMessageRes,
                Snackbar.LENGTH_LONG
            )
                .show()
        } catch (ex: Exception) {        }
    }

    /**
     * Reads the current Firebase user, chooses a photo URL, sets the title, loads the photo with
     * Picasso and rebuilds the form. With no signed-in user it changes nothing.
     */
    private fun loadProfile() {
        try {
            val user = FirebaseAuth.getInstance().currentUser
            if (user != null) {
                var photoUrl = user.photoUrl
                displayName = user.displayName
                email = user.email

                Log.v("PROFILE", "" + user.email + " " + user.displayName + " " + user.providerId)
                // Walks every linked provider; the provider id check below can replace the account
                // photo with that provider's photo.
                for (profile in user.providerData) {
                    Log.v("PROFILE", "" + profile.email + " " + profile.displayName + " " + user.providerId)
                    val pid = profile.providerId
                    // Use the Facebook photo unless the photo already comes from the app's storage
                    if (pid.contains("facebook.com")) {
                        if (photoUrl.toString().contains("app-storage.example") == false) {
                            photoUrl = profile.photoUrl
                        }
                    }
                }

                // Example: a null or empty display name leaves displayName as " " and uses the app
                // name as the title, so the name field starts as a single space.
                if (!TextUtils.isEmpty(displayName)) {
                    title = displayName
                } else {
                    displayName = " "
                    title = getString(R.string.app_name)
                }
                if (photoUrl != null) {
                    try {
                        // CircleTransform crops the loaded image into a circle. If loading fails,
                        // onError puts the default account vector into the same view instead.
                        Picasso.get().load(photoUrl).transform(CircleTransform()).into(profileImage, object :
                            Callback {
                            override fun onSuccess() {
                                Log.v("PROFILE", "Carreguei a imagem ")
                            }

                            override fun onError(e: Exception) {
                                Log.v("PROFILE", "Deu pau na imagem")
                                val drawable: Drawable? =
                                    VectorDrawableCompat.create(resources, R.drawable.ic_account_circle_black_24dp, theme)
                                    getProfileImage()!!.setImageDrawable(drawable)
                            }
                        })
                    } catch (e: IllegalStateException) {
                    }
                }
                // Runs on every loadProfile call, so a successful photo update through
                // onProfileUpdated builds a fresh FormListBuilder as well.
                setupForm(displayName, email)
            }
        } catch (ex: Exception) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        backupManager = BackupManager(this)
        preferences = getSharedPreferences("Options", Context.MODE_PRIVATE)
        preferencesEditor = preferences?.edit()
        mode = preferences?.getInt("modo", 0) ?: 0
        // The theme has to be applied before super.onCreate and setContentView; otherwise the
        // inflated views keep the default theme.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, false))
        }
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_login_profile)


      val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        databaseReference = FirebaseDatabase.getInstance().reference
        coordinatorLayout = findViewById(R.id.coordinator)
        photoEditLayout = findViewById(R.id.fotoEdit)
        if (photoEditLayout != null) {
            photoEditLayout!!.setOnClickListener { openImageChooser() }
        }
        // Initialize storage ref
        storage = FirebaseStorage.getInstance()
        storageReference = storage?.reference
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        // An empty remote value keeps the built-in key list; any non-empty value replaces the
        // whole list.
        if (mFirebaseRemoteConfig.getString("campanhasalkeys").isNotEmpty()) {
            campaignKeys = mFirebaseRemoteConfig.getString("campanhasalkeys")
        }
        campaignEnabled = mFirebaseRemoteConfig.getBoolean("campanhasal")

        val ab = supportActionBar
        ab?.setDisplayHomeAsUpEnabled(true)
        // Initialize Views
        profileImage = findViewById(R.id.image_profile)
            // profileImage must be found first, because loadProfile loads the photo into it.
            try {
                loadProfile()
            } catch (ex: Exception) {

            }
        // Restore instance state
        if (savedInstanceState != null) {
            // Restores the last upload result after recreation; both values stay null on a fresh
            // start.
            fileUri = savedInstanceState.getParcelable<Uri>(KEY_FILE_URI)
            downloadUrl = savedInstanceState.getParcelable<Uri>(KEY_DOWNLOAD_URL)
        }
        // Handle a download URL delivered with the launching intent
        onNewIntent(intent)
        // Every broadcast first hides the upload spinner. Only upload_completed applies the
        // result; both error actions show the same generic message.
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "onReceive:" + intent)
                hideProgress()
                when (intent.action) {
                    "download_error" -> {
                        showSnackbar(R.string.fui_error_unknown)
                    }
                    "upload_completed" ->
                        onUploadFinished(intent)
                    "upload_error" -> {
                        showSnackbar(R.string.fui_error_unknown)
                    }
                }
            }
        }
        // Title and icon colors depend on the theme mode; any failure finding these views only
        // skips the tinting.
        try {
            val toolBarLayout = findViewById<CollapsingToolbarLayout>(R.id.collapsingToolbarLayout)
            val appBar = findViewById<AppBarLayout>(R.id.app_bar)
            if (mode == 0) {
                toolBarLayout.setExpandedTitleColor(Color.WHITE)
                toolBarLayout.setCollapsedTitleTextColor(Color.BLACK)
                toolbar.navigationIcon?.setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP)
                )
                toolBarLayout.setCollapsedTitleTextColor(Color.BLACK)
                appBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                    Log.v("contato", "" + verticalOffset)
                    try {
                        // verticalOffset is 0 when the bar is fully expanded and grows negative
                        // while it collapses. Past -170 pixels, for example at -200, the icons
                        // turn black to match the black collapsed title; at -100 they stay white
                        // over the expanded header.
                        if (verticalOffset < -170) {
                            toolbar.navigationIcon?.setColorFilter(
                                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    Color.BLACK,
                                    BlendModeCompat.SRC_ATOP
                                )
                            )
                            if (toolbar.menu.getItem(0) != null) {
                                toolbar.menu.getItem(0).icon?.setColorFilter(
                                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                        Color.BLACK,
                                        BlendModeCompat.SRC_ATOP
                                    )
                                )
                            }
                        } else {
                            toolbar.navigationIcon?.setColorFilter(
                                BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP)
                            )
                            if (toolbar.menu.getItem(0) != null) {
                                toolbar.menu.getItem(0).icon?.setColorFilter(
                                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP)
                                )
                            }
                        }
                    } catch (ex: Exception) {

                    }
                })
            } else {
                // Themed modes keep the title and navigation icon white at every scroll position,
                // so no offset listener is added.
                toolBarLayout.setExpandedTitleColor(Color.WHITE)
                toolBarLayout.setCollapsedTitleTextColor(Color.WHITE)
                toolbar.navigationIcon?.setColorFilter(
                    BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.WHITE, BlendModeCompat.SRC_ATOP)
                )

            }
        } catch (ex: Exception) {}
        // Deletes the Firebase account. On success it shows a confirmation and leaves the screen;
        // on failure it reports through the listeners below.
        findViewById<TextView>(R.id.delete_account).setOnClickListener {
            val user = FirebaseAuth.getInstance().currentUser
            // With no signed-in user the safe-call chain is null and the click does nothing.
            user?.delete()?.addOnCompleteListener { task ->
                if (task.isSuccessful) {

                    showSnackbar(R.string.tab_log_e_removeas)
                    try {
                        onBackPressed()
                    } catch (ex: Exception) {

                    }
                } else {
                    showSnackbar(R.string.unknown_error)
                }
            }?.addOnFailureListener { e ->
                if (e is FirebaseAuthException) {
                    val errorCode = e.errorCode
                    // Deletion needs a recent sign-in. The dialog offers signing out so the user
                    // can sign in again and retry.
                    if (errorCode.contentEquals("ERROR_REQUIRES_RECENT_LOGIN")) {
                        val message =
                            getString(R.string.tab_log_e_removea)
                        showReauthDialog(message)
                    } else {
                        if (e.localizedMessage != null) {
                            Snackbar.make(coordinatorLayout!!, e.localizedMessage, Snackbar.LENGTH_LONG)
                                .show()
                        }
                    }
                } else {
                    if (e.localizedMessage != null) {
                        Snackbar.make(coordinatorLayout!!, e.localizedMessage, Snackbar.LENGTH_LONG)
                            .show()
                    }
                }
            }
        }
    }

 override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.profile, menu)
        // On light themes every menu icon is tinted white.
        val isLightTheme = BibleUtils.lightTema(this.mode)
     if (isLightTheme) {
         val len = menu.size()
         for (i in 0 until len) {
             val drawable = menu.getItem(i).icon
             if (drawable != null) {
                 // mutate gives this item its own drawable state, so the white filter does not
                 // tint other places that use the same resource.
                 drawable.mutate()
                 drawable.setColorFilter(
                     ContextCompat.getColor(this, R.color.white),
                     PorterDuff.Mode.SRC_ATOP
                 )
             }
         }
     }
     return super.onCreateOptionsMenu(menu)
    }

    /**
     * Also called directly from onCreate with the launch intent. Only intents carrying
     * extra_download_url are treated as upload results.
     */
    public override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasExtra("extra_download_url")) {
            onUploadFinished(intent)
        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifyIfReturnsStatement
        return if (id == R.id.logout) {

            showLogoutDialog()
            true
        } else if (id == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Confirming signs out through AuthUI and leaves the screen once sign-out completes; cancel
     * only closes the dialog.
     */
    fun showLogoutDialog() {
        val builder = AlertDialog.Builder(this@LoginProfileActivity)
        builder.setPositiveButton(
            R.string.profile_title_logged_out
        ) { dialog, which ->
            AuthUI.getInstance().signOut(this@LoginProfileActivity).addOnCompleteListener {
                try {
                        onBackPressed()
                   } catch (ex: Exception) {

                }
            }
        }
        builder.setNegativeButton(
            R.string.cancel
        ) { dialog, which -> dialog.cancel() }
        builder.setMessage(
            getString(R.string.profile_logout_msg)
        )
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Builds the name, email and campaign-code form and binds the save button. It runs again each
     * time loadProfile runs, replacing the previous adapter.
     */
    private fun setupForm(name: String?, emailUser: String?) {
        recyclerView = findViewById(R.id.recyclerView)
        saveButton = findViewById(R.id.salvar)
        // The callback acts only when the element passed in has tag 4, the campaign-code field,
        // and only while campaigns are enabled.
        adapter = FormListBuilder(this, recyclerView) { element ->
            if (element.tag == 4) {
                if (campaignEnabled) {
                    Log.v("sal", "2")
                    val item: FormElement = adapter!!.getElement(4)
                    val code = item.value
                    if (code.isNotEmpty()) {
                        Log.v("sal", "3")

                        // Splits the key list on commas and drops trailing empty entries; for
                        // example "a,b," gives [a, b]. The entered code must equal one entry
                        // exactly, including case.
                        val perm = campaignKeys.split(",".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        if (Arrays.asList(*perm).contains(code)) {
                            Log.v("sal", "4")
                            // Hides the keyboard from the focused view before the confirmation
                            // snackbar appears.
                            val view = this.currentFocus
                            if (view != null) {
                                val imm =
                                    getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                imm.hideSoftInputFromWindow(view.windowToken, 0)
                            }
                            val auser = FirebaseAuth.getInstance().currentUser
                            // commit writes synchronously before dataChanged asks the backup
                            // manager to back up the changed preferences.
                            preferencesEditor!!.putBoolean("sal_professor", true)
                            preferencesEditor!!.putString("sal_professor_key", auser!!.uid)
                            preferencesEditor!!.commit()
                            backupManager!!.dataChanged()

                            showSnackbar(R.string.profile_prof_snack)
                            val childUpdates: MutableMap<String, Any> =
                                HashMap()
                            // Marks the user as professor under users/uid in the default database,
                            // then records the code in the second database.
                            childUpdates["professor"] = true
                            databaseReference!!.child("users").child(auser.uid).updateChildren(childUpdates)

                            saveCodeToGepDatabase(code)
                        }
                    }
                }
            }
        }
        // Tags 1, 3 and 4 are the values that the save button and the code callback pass to
        // getElement to read these fields back.
        val nameItem: FormElement = TextLineElement.create()
            .setTitle(getString(R.string.profile_nome)).setValue(name)
            .setTag(1)
        val emailItem: FormElement = EmailElement.create()
            .setTitle("E-mail").setValue(emailUser)
            .setTag(3)

        val campaignItem: FormElement = TextLineElement.create()
            .setTitle(getString(R.string.profile_code)).setHint(getString(R.string.profile_code_hint))
            .setTag(4)
        val formElementList: MutableList<FormElement> =
            ArrayList()
        formElementList.add(nameItem)
        formElementList.add(emailItem)
        formElementList.add(campaignItem)
        adapter!!.addElements(formElementList)
        // Reads the current field values on each click and updates only what differs from the
        // values passed into setupForm.
        saveButton!!.setOnClickListener {
            try {
                val auser = FirebaseAuth.getInstance().currentUser
                val myRef: DatabaseReference =
                    databaseReference!!.child("users").child(auser!!.uid)
                val childUpdates: MutableMap<String, Any> =
                    HashMap()
                val nname = adapter!!.getElement(1).value
                val nemail = adapter!!.getElement(3).value
                // Compared case-sensitively with the name given to setupForm. A change updates the
                // auth display name, users/uid/username, the cached displayName and the toolbar
                // title.
                if (!name.equals(nname, ignoreCase = false)) {
                    profileChangeRequest =
                        UserProfileChangeRequest.Builder()
                            .setDisplayName(nname).build()
                    childUpdates["username"] = nname
                    auser.updateProfile(profileChangeRequest!!)
                        .addOnCompleteListener(SaveNameListener(this))
                    myRef.updateChildren(childUpdates)
                    displayName = nname
                    supportActionBar!!.setTitle(nname)
                }
                // A changed email goes to updateEmail. Success and failure are handled by the
                // companion methods, which can open the reauthentication dialog.
                if (!emailUser.equals(nemail, ignoreCase = false)) {
                    Log.d(TAG, nemail)
                    auser.updateEmail(nemail)
                        .addOnCompleteListener { task -> onEmailUpdateComplete(this, task) }
                        .addOnFailureListener { e -> handleEmailUpdateError(this, e) }
                }
                Log.v("sal", "1")
            } catch (ex: Exception) {
                // A missing user, or any other exception in the save path, ends in a generic error
                // snackbar.
                showSnackbar(R.string.unknown_error)
            }
        }
    }

    /**
     * Writes professor and the entered code under gep/users/uid in a second Firebase database
     * instance; any exception is dropped with no message.
     */
    private fun saveCodeToGepDatabase(code: String) {
        Log.v("sal", "5")
        try {
            val appGEP = FirebaseDatabase.getInstance("https://app-records.example/").reference
            val auser = FirebaseAuth.getInstance().currentUser
            val childUpdates: MutableMap<String, Any> =
                HashMap()
                        childUpdates["professor"] = true
            childUpdates["codigo"] = code

            appGEP.child("gep").child("users").child(auser!!.uid).updateChildren(childUpdates)
        } catch (ex: Exception) {}
    }

    /**
     * Takes the download URL and source Uri from the result extras and sets the URL as the auth
     * profile photo; onProfileUpdated reloads the profile once this succeeds.
     */
    private fun onUploadFinished(intent: Intent) {
        downloadUrl = intent.getParcelableExtra<Uri>("extra_download_url")
        fileUri = intent.getParcelableExtra<Uri>("extra_file_uri")
        Log.v("PROFILE", "$downloadUrl @ $fileUri")
        val user = FirebaseAuth.getInstance().currentUser
        val profileUpdates = UserProfileChangeRequest.Builder()
            .setPhotoUri(downloadUrl).build()
        user!!.updateProfile(profileUpdates)
            .addOnCompleteListener { task -> onProfileUpdated(this, task) }
    }

    /**
     * Used by the Picasso error callback to reach the profile image view.
     */
    fun getProfileImage(): ImageView? {
        return profileImage
    }

    /**
     * This broadcast receiver is used for uploading and
     * downloading operations are completed or unsuccessful
     */
    public override fun onStart() {
        // The receiver listens only while the activity is started, so broadcasts sent while
        // stopped are not received here.
        super.onStart()
        registerReceiver()
    }

    public override fun onStop() {
        super.onStop()
        unregisterReceiver()
    }

    /**
     * Keeps both upload Uris so onCreate can restore them.
     */
    public override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)

        out.putParcelable(KEY_FILE_URI, fileUri)
        out.putParcelable(KEY_DOWNLOAD_URL, downloadUrl)
    }

    /**
     * Offers signing out, so the user can sign in again before retrying an action that needs a
     * recent login. Errors while creating or showing the dialog are ignored.
     */
    fun showReauthDialog(message: String) {
        val builder = AlertDialog.Builder(this@LoginProfileActivity)
        builder.setPositiveButton(
            R.string.profile_title_logged_out
        ) { _, _ ->
            AuthUI.getInstance().signOut(this@LoginProfileActivity).addOnCompleteListener {
                try {
                    onBackPressed()
                } catch (ex: Exception) {

                }
            }
        }
        builder.setNegativeButton(
            R.string.cancel
        ) { dialog, _ -> dialog.cancel() }
        builder.setMessage(message)
        try {
        val dialog = builder.create()
        dialog.show()
        } catch (ex: Exception) {

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the chooser request code is handled; a cancelled pick or
        // an empty data Uri does nothing.
        if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.data != null) {
                    selectedFileUri = data.data
                    try {
                        // Decoding the bitmap makes an unreadable Uri fail with IOException before
                        // any upload starts; the decoded bitmap itself is not kept.
                        MediaStore.Images.Media.getBitmap(contentResolver, selectedFileUri)
                        uploadProfilePicture()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Open an intent to gallery app to pick an image to upload.
     */
    private fun openImageChooser() {
        // Asks for any image type through ACTION_GET_CONTENT inside a chooser; the result returns
        // to onActivityResult under requestCode.
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode)
    }

    /**
     * Starts an upload only when a file was picked and a user is signed in. The uid is the file
     * key and "profile" the child name, and the spinner stays up until the receiver gets a
     * broadcast.
     */
    private fun uploadProfilePicture() {
            if (selectedFileUri != null) {
                val user = FirebaseAuth.getInstance().currentUser
                if (user != null) {
                    // Upload the picked file through MyUploadService
                    startService(
                        Intent(this, MyUploadService::class.java)
                            .putExtra("extra_file_uri", selectedFileUri)
                            .putExtra("extra_file_key", user.uid)
                            .putExtra("extra_child_name", "profile")
                            .setAction("action_upload")
                    )
                    // Show loading spinner
                    showProgress(getString(R.string.progress_uploading))
                }
            }
    }

    /**
     * One receiver is registered against both services' filters, so download and upload broadcasts
     * arrive in the same onReceive, and a single unregister removes both.
     */
    private fun registerReceiver() {
        val manager = LocalBroadcastManager.getInstance(this)
        manager.registerReceiver(receiver!!, MyDownloadService.getIntentFilter())
        manager.registerReceiver(receiver!!, MyUploadService.getIntentFilter())
    }

    private fun unregisterReceiver() {
        val manager = LocalBroadcastManager.getInstance(this)
        manager.unregisterReceiver(receiver!!)
    }

    /**
     * The completion helpers take the activity as a parameter because they live in the companion
     * object.
     */
    companion object {
        private const val TAG = "PROFILE"
        private const val KEY_FILE_URI = "key_file_uri"
        private const val KEY_DOWNLOAD_URL = "key_download_url"

        /**
         * Only success reloads the profile, which refreshes the photo and the form; a failed
         * update shows nothing.
         */
        private fun onProfileUpdated(activity: LoginProfileActivity, task: Task<Void>) {
            if (task.isSuccessful) {
                Log.d(TAG, "User profile updated.")
                activity.loadProfile()
            }
        }

        /**
         * Reports the result of updateEmail: a saved-email message on success, a generic error
         * otherwise.
         */
        private fun onEmailUpdateComplete(activity: LoginProfileActivity, task: Task<Void>) {
            if (task.isSuccessful) {
                activity.showSnackbar(R.string.tab_log_e_emailsalvo)
            } else {
                activity.showSnackbar(R.string.unknown_error)
            }
        }

        /**
         * Follows the same pattern as account deletion: a recent-login error opens the
         * reauthentication dialog with an email-specific message, and any other error shows its
         * localized message when one exists.
         */
        private fun handleEmailUpdateError(activity: LoginProfileActivity, e: Exception) {
            if (e is FirebaseAuthException) {
                val errorCode = e.errorCode
                if (errorCode.contentEquals("ERROR_REQUIRES_RECENT_LOGIN")) {
                    val message =
                        activity.getString(R.string.tab_log_e_alteraremm)
                    activity.showReauthDialog(message)
                } else {
                    if (e.localizedMessage != null) {
                        Snackbar
                            .make(
                                activity.coordinatorLayout!!,
                                e.localizedMessage,
                                Snackbar.LENGTH_LONG
                            ).show()
                    }
                }
            } else {
                if (e.localizedMessage != null) {
                    Snackbar.make(
                        activity.coordinatorLayout!!,
                        e.localizedMessage,
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            }
        }
    }
}
