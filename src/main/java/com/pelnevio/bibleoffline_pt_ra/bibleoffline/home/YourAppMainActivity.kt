/*
 * Hosts the app's main screen: a toolbar and a bottom navigation bar bound to a navigation graph
 * whose reader destinations take their starting book, chapter and verse from launch extras or from
 * the "Options" preferences. onCreate loads preferences into fields and applies the theme before
 * super.onCreate. It then parses the launching intent's URI, builds the graph, subscribes to
 * messaging topics, resolves Firebase dynamic links and routes a "classw" extra through openLink,
 * which maps path fragments to tabs or to other activities. Invitation links show a dialog; when
 * no user is signed in, a FirebaseUI sign-in runs, and its request code picks student or teacher
 * registration. After a successful sign-in, the messaging token, profile fields and any stored
 * purchase record are written to the realtime database.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home

import android.app.backup.BackupManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.NavArgument
import androidx.navigation.NavGraph
import androidx.navigation.NavType
import androidx.navigation.Navigation
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.academia.AcademiaMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads.RemoveAdsActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark.CardBookmark
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca.NewBuscaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.caminho.CaminhoMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.DevocionaisActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional.VerseDayActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario.DicionarioActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.fechar.FecharActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.game.GameMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.igrejas.ShowEventActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.inbox.InboxMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa.MapaActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy.NivLiveBuyActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes.CardNote
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.profetizando.ProfetizandoMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalAulasActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalIntroActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.sal.SalMainActivity
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.talmidim.TalmidimActivityAnimation
import com.facebook.appevents.AppEventsLogger
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.ErrorCodes
import com.firebase.ui.auth.IdpResponse
import com.google.android.gms.tasks.Task
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject
import utils.BibleUtils
import views.ViewIds
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

/**
 * Besides the private link, sign-in and registration flow, it exposes public methods for the
 * toolbar title, app bar expansion, nav tint, progress bar visibility, role checks and the invite
 * code.
 */
class YourAppMainActivity : AppCompatActivity() {

    /**
     * Set in onCreate from the private "Options" file; every use with !! assumes onCreate has
     * already run.
     */
    private var prefs: SharedPreferences? = null
    /**
     * One editor shared by all methods: puts from handleIncomingLinks, openLink, subscribeToTopics
     * and the register methods accumulate here and reach disk only when one of them calls commit.
     */
    private var prefsEditor: SharedPreferences.Editor? = null

    /**
     * After a registration changes the stored role flags, dataChanged is called on this so the
     * platform backup service schedules a backup of the app's data.
     */
    private var backupManager: BackupManager? = null

    /**
     * Theme mode read from "modo". At 0 the manifest theme stays; at 1 or more it is passed to
     * BibleUtils.themeForMode; exactly 1 also gives the bottom nav the noturno colors.
     */
    private var mode: Int = 0

    /**
     * When true, the reader opens at biblia_split instead of biblia_menu, both at start and
     * whenever the Bible tab is selected.
     */
    private var splitEnabled: Boolean = false
    /**
     * Set to true when handleIncomingLinks recognizes a link that carries a reading position.
     */
    private var appLinkOpened: Boolean = false
    /**
     * Taken from an invitedby or codsal dynamic-link parameter. registerAluno dereferences it with
     * !!, while registerProfessor falls back to "qualificado" when it is null.
     */
    private var inviteCode: String? = null
    /**
     * Role flags loaded from sal_professor and sal_aluno in onCreate. They decide whether an
     * invitation dialog appears, and a registration that completes in this instance does not
     * update them.
     */
    private var isProfessor: Boolean = false
    private var isAluno: Boolean = false

    private var analytics: FirebaseAnalytics? = null

    private var bottomNav: BottomNavigationView? = null

    private var apostolicaPurchased: Boolean? = false

    private var saveAds: Boolean?= false

    private var noAdsPurchased: Boolean? = false

    /**
     * Read from "newPush". subscribeToTopics stores false after its first full run, so later
     * launches skip the full topic set.
     */
    private var newPushEnabled: Boolean = true

    /**
     * Replaced in onCreate by "versaob" or by the string resource default; saveUserToken writes it
     * to the user's record as version and under versions.
     */
    private var bibleVersion: String? = "acf"



    /**
     * Returns three FirebaseUI identity providers in this order: Google with the empty list from
     * googleScopes, Facebook asking for the permissions in providerEmails, and email sign-in that
     * requires a display name and allows new accounts.
     */
    private fun buildAuthProviders(): List<AuthUI.IdpConfig> {
        val providers: MutableList<AuthUI.IdpConfig> = ArrayList()
        val googleIdpBuilder: AuthUI.IdpConfig = AuthUI.IdpConfig.GoogleBuilder()
            .setScopes(googleScopes)
            .build()
        providers.add(googleIdpBuilder)

        val facebookIdpBuilder: AuthUI.IdpConfig = AuthUI.IdpConfig.FacebookBuilder()
            .setPermissions(providerEmails)
            .build()
        providers.add(facebookIdpBuilder)

        val emailIdpBuilder: AuthUI.IdpConfig = AuthUI.IdpConfig.EmailBuilder()
            .setRequireName(true)
            .setAllowNewAccounts(true)
            .build()
        providers.add(emailIdpBuilder)
        return providers
    }

    /**
     * Request codes that launchSignIn passes to startActivityForResult. onActivityResult handles
     * only these two, and the code that comes back decides which registration runs after sign-in.
     */
    private val signInRequestCodeAluno = 109
    private val signInRequestCodeProfessor = 110

    /**
     * Marks the signed-in user as a student locally and in two databases, then opens the lessons
     * screen with tipo "Aluno". It needs a signed-in user (user!!) and a non-null inviteCode
     * (inviteCode!!); handleDynamicLinks sets the code before it offers the dialog.
     */
    private fun registerAluno() {
        val user = FirebaseAuth.getInstance().currentUser
        // commit writes synchronously, so the flag and uid are on disk by the time dataChanged
        // asks for a backup.
        prefsEditor!!.putBoolean("sal_aluno", true)
        prefsEditor!!.putString("sal_aluno_key", user!!.uid)
        prefsEditor!!.commit()

        backupManager!!.dataChanged()

        // updateChildren merges only the listed key, so other fields under users/<uid> stay as
        // they are.
        var childUpdates: HashMap<String, Any> = HashMap()
        childUpdates.put("aluno", true)

        var databaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user.uid)

        databaseReference.updateChildren(childUpdates)

        // The second database is opened with GameMainActivity.GAMEDBURL. Its gep/users/<uid>
        // record gets the role, a fixed codigo of "aluno" and the inviter's code in referred_by.
        var gepdatabaseReference = FirebaseDatabase.getInstance(GameMainActivity.GAMEDBURL).reference
        var gepchildUpdates: HashMap<String, Any> = HashMap()

        gepdatabaseReference = gepdatabaseReference.child("gep").child("users").child(user.uid)

        gepchildUpdates.put("aluno", true)
        gepchildUpdates.put("codigo", "aluno")
        gepchildUpdates.put("referred_by", inviteCode!!)

        gepdatabaseReference.updateChildren(gepchildUpdates)



        val intent = Intent(
            this,
            SalAulasActivity::class.java
        )
        intent.putExtra("tipo", "Aluno")
        startActivity(intent)
    }

    /**
     * Follows the same steps as registerAluno for the teacher role: local flag and uid, the main
     * users record, the gep record, then SalMainActivity with tipo "Professor". A missing invite
     * code is stored as "qualificado", and the name and email go into questionario, as empty
     * strings when absent.
     */
    private fun registerProfessor() {
        val user = FirebaseAuth.getInstance().currentUser
        prefsEditor!!.putInt("salqualificado", 0).apply()
        prefsEditor!!.putBoolean("sal_professor", true)
        prefsEditor!!.putString("sal_professor_key", user!!.uid)
        prefsEditor!!.commit()

        backupManager!!.dataChanged()

        var childUpdates: HashMap<String, Any> = HashMap()
        childUpdates.put("professor", true)

        var databaseReference = FirebaseDatabase.getInstance().reference.child("users").child(user.uid)

        databaseReference.updateChildren(childUpdates)

        var gepdatabaseReference = FirebaseDatabase.getInstance(GameMainActivity.GAMEDBURL).reference
        var gepchildUpdates: HashMap<String, Any> = HashMap()

        gepdatabaseReference = gepdatabaseReference.child("gep").child("users").child(user.uid)

        gepchildUpdates.put("professor", true)
        gepchildUpdates.put("codigo", inviteCode ?: "qualificado")
        // updateChildren treats keys that contain slashes as paths, so these two write nested
        // children questionario/nome and questionario/email.
        gepchildUpdates.put("questionario/nome/", user.displayName ?: "")
        gepchildUpdates.put("questionario/email/", user.email ?:"")

        gepdatabaseReference.updateChildren(gepchildUpdates)


        val intent = Intent(
            this,
            SalMainActivity::class.java
        )
        intent.putExtra("tipo", "Professor")
        startActivity(intent)
    }


    /**
     * Reads the launching intent's URI and does one of four things: stores a reading position,
     * opens an event or the caminho screen, hands other web links to BibleUtils.openLink, or does
     * nothing for link kinds that handleDynamicLinks and openLink deal with. Any exception is
     * swallowed. Puts made before the exception then stay pending in the shared editor until the
     * next commit.
     */
    private fun handleIncomingLinks() {
        try {
            val deepLinkIntent = intent
            // deep_link is cleared first, so it stays false unless a branch below recognizes a
            // reading-position link.
            prefsEditor!!.putBoolean("deep_link", false)
            Log.v("App Links", deepLinkIntent.data.toString()) //prints the full Deep link that will launch the app
            if (deepLinkIntent.data != null) {
                val elements =
                    deepLinkIntent.data.toString().split("/").toTypedArray()
                // Event links carry the id between "&id=" and "&url="; for example,
                // ...&id=42&url=x gives partes[0] = "42". If "&id=" is missing, index [1] throws
                // and the catch absorbs it.
                if (deepLinkIntent.data.toString().contains("eventos.php")) {
                    val partes = deepLinkIntent.data.toString().split("&id=")
                        .toTypedArray()[1].split("&url=").toTypedArray()
                    Log.v("App Links", partes[0])
                    if (partes[0].isNotEmpty()) {
                        val newIntent2 = Intent(this, ShowEventActivity::class.java)
                        val b = Bundle()
                        b.putString("id", partes[0])
                        newIntent2.putExtras(b)
                        startActivity(newIntent2)
                    }
                } else if (deepLinkIntent.data.toString().contains("/app/")) {
                    // The loop visits every index, but each check fires only at one specific idx,
                    // so a link sets book, chapter and verse only as far as its path reaches. For
                    // example, a path that ends at the chapter index sets livro, then cap, and
                    // leaves ver at 1.
                    for (idx in elements.indices) {
                        // For an http or https link whose first path segment is appkja or app, the
                        // book is at index 5, the chapter at 6 and the verse at 7.
                        if (((elements[0].contentEquals("http:") || elements[0].contentEquals("https:")) && (elements[3].contentEquals(
                                "appkja"
                            ) || elements[3].contentEquals("app")))
                        ) {
                            Log.v("App Links", "Entrei APP")
                            if (idx == 5) {
                                prefsEditor!!.putInt("ver", 1)
                                prefsEditor!!.putInt("cap", 1)
                                prefsEditor!!.putString(
                                    "livro",
                                    BibleUtils.bookFromLink(elements[5])
                                )
                            }
                            if (idx == 6) {
                                prefsEditor!!.putInt("ver", 1)
                                prefsEditor!!.putInt("cap", elements[6].toInt())
                            }
                            if (idx == 7) {
                                prefsEditor!!.putInt("ver", elements[7].toInt())
                            }
                            prefsEditor!!.putBoolean("deep_link", true)
                            appLinkOpened = true
                        } else if (((elements[0].contentEquals("http:") || elements[0].contentEquals("https:")))) {
                            Log.v("App Links", "Entrei Biblia")
                            if (idx == 4) {
                                prefsEditor!!.putInt("ver", 1)
                                prefsEditor!!.putInt("cap", 1)
                                prefsEditor!!.putString(
                                    "livro",
                                    BibleUtils.bookFromLink(elements[4])
                                )
                            }
                            if (idx == 5) {
                                prefsEditor!!.putInt("ver", 1)
                                prefsEditor!!.putInt("cap", elements[5].toInt())
                                prefsEditor!!.putString(
                                    "livro",
                                    BibleUtils.bookFromLink(elements[4])
                                )
                            }
                            prefsEditor!!.putBoolean("deep_link", true)
                            appLinkOpened = true
                        }
                        // The bibliajfa: scheme is tested separately from the branches above: the
                        // book is at index 3 and the chapter at 4.
                        if (elements[0].contentEquals("bibliajfa:")) {
                            if (idx == 3) {
                                prefsEditor!!.putInt("ver", 1)
                                prefsEditor!!.putInt("cap", 1)
                                prefsEditor!!.putString(
                                    "livro",
                                    BibleUtils.bookFromLink(elements[3])
                                )
                            }
                            if (idx == 4) {
                                prefsEditor!!.putInt("ver", 1)
                                prefsEditor!!.putInt("cap", elements[4].toInt())
                                prefsEditor!!.putString(
                                    "livro",
                                    BibleUtils.bookFromLink(elements[3])
                                )
                            }
                            prefsEditor!!.putBoolean("deep_link", true)
                            appLinkOpened = true
                        }
                        Log.v("App Links", "$idx: ${elements[idx]}")
                    }
                } else if (deepLinkIntent.data.toString().contains("invitedby")
                ) {
                    //nothing
                } else if (deepLinkIntent.data.toString().contains("codsal")
                ) {
                    //nothing
                } else if (deepLinkIntent.data.toString().contains("/plano/")
                ) {
                    //nothing
                } else if (deepLinkIntent.data.toString().contains("/gepsal/")
                ) {
                    //nothing
                } else if (deepLinkIntent.data.toString().contains("/noads/")
                ) {
                    //nothing
                } else if (deepLinkIntent.data.toString().contains(".page.link/")
                ) {
                    //nothing
                } else if (deepLinkIntent.data.toString().contains("/caminhoperfeito/")
                ) {
                    // The empty branches above keep those link kinds out of the generic web-link
                    // case at the end; caminhoperfeito opens its screen straight from the raw
                    // intent.
                    val intent = Intent(this, CaminhoMainActivity::class.java)
                    startActivity(intent)
                } else if (deepLinkIntent.data.toString().contains("http") || deepLinkIntent.data.toString().contains("https") )
                {
                    // Any remaining link containing "http" is passed to BibleUtils.openLink, with
                    // the app name as the title.
                    BibleUtils.openLink(this, deepLinkIntent.data.toString(), getString(R.string.app_name))
                }
                // This commit is needed before onCreate calls setReaderPosition, which reads
                // livro, cap and ver back through prefs and would not see uncommitted puts.
                prefsEditor!!.commit()

                // This runs only when the intent has a URI: a "push" bundle is reported to the
                // Facebook app events logger as a notification open, together with the intent's
                // action.
                val extra = deepLinkIntent.getBundleExtra("push")
                if (extra != null) {
                    AppEventsLogger.newLogger(this).logPushNotificationOpen(extra, deepLinkIntent.getAction())
                }
            }
        } catch (ex: Exception) {
        }
    }

    /**
     * Builds a fresh list on each access, holding the single permission "email" for the Facebook
     * provider.
     */
    private val providerEmails: MutableList<String>
        private get() {
            val providerEmails: MutableList<String> = ArrayList()
            providerEmails.add("email") //Adicionar outros e-mails
            return providerEmails
        }

    /**
     * Returns an empty list on each access, so the Google provider requests no extra scopes.
     */
    private val googleScopes: MutableList<String>
        private get() {
            return ArrayList()
        }

    /**
     * Resolves a Firebase dynamic link from the intent asynchronously, with the success listener
     * tied to this activity. An invitedby parameter leads to the student invitation and codsal to
     * the teacher invitation; any other resolved link goes to openLink. When no link is found, the
     * result or its link is null and only a log line is written.
     */
    private fun handleDynamicLinks() {
        FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(
                this
            ) { pendingDynamicLinkData ->
                // Get deep link from result (may be null if no link is found)
                var deepLink: Uri? = null
                if (pendingDynamicLinkData != null) {
                    deepLink = pendingDynamicLinkData.link
                }
                // getBooleanQueryParameter returns false both when the parameter is absent and
                // when its value is "false" or "0", so invitedby=0 is not treated as an
                // invitation.
                if ((deepLink != null) && deepLink.getBooleanQueryParameter(
                        "invitedby",
                        false
                    )
                ) {
                    val sponsoredBy: String? =
                        deepLink.getQueryParameter("invitedby")
                    // The code is stored before the dialog so that registerAluno can read it,
                    // whether it runs from the dialog or after sign-in returns.
                    setInviteCode(sponsoredBy)
                    // A user who is already a teacher gets only a snackbar; a user who is already
                    // a student is still offered the dialog.
                    if (isProfessor) {
                        showSnackbar(R.string.sal_ja_professor)
                    } else {
                        val dialog = AlertDialog.Builder(
                            this
                        )
                        dialog.setTitle(getString(R.string.sal_convidado_titulo))
                            .setMessage(getString(R.string.sal_convidado_texto))

                        dialog.setPositiveButton(
                            "Aceito",
                            DialogInterface.OnClickListener { _, _ ->
                                val mAuth = FirebaseAuth.getInstance()
                                // A signed-in user registers at once. Anyone else goes through
                                // sign-in with the student request code, and onActivityResult then
                                // resumes the registration.
                                if (mAuth.currentUser != null) {
                                    registerAluno()
                                } else {
                                    // not signed in
                                    launchSignIn(signInRequestCodeAluno)
                                }
                            }).setNegativeButton("Cancelar", DialogInterface.OnClickListener { _, _ -> })
                            .show();
                    }
                } else if ((deepLink != null) && deepLink.getBooleanQueryParameter(
                        "codsal",
                        false
                    )
                ) {
                    val sponsoredBy: String? =
                        deepLink.getQueryParameter("codsal")
                    setInviteCode(sponsoredBy)
                    // The teacher invitation appears only to users who hold neither role; for
                    // everyone else nothing is shown.
                    if (!isProfessor && !isAluno) {
                        val dialog = AlertDialog.Builder(
                            this
                        )
                        dialog.setTitle(getString(R.string.sal_convidado_titulo))
                            .setMessage(getString(R.string.sal_convidado_texto_prof))



                        dialog.setPositiveButton(
                            "Aceito",
                            DialogInterface.OnClickListener { _, _ ->
                                val mAuth = FirebaseAuth.getInstance()
                                if (mAuth.currentUser != null) {
                                    registerProfessor()
                                } else {
                                    // not signed in
                                    launchSignIn(signInRequestCodeProfessor)
                                }
                            }).setNegativeButton("Cancelar", DialogInterface.OnClickListener { _, _ -> })
                            .show();
                    }
                } else {
                    Log.v("Dynamic TESTE", "Entrei 12")
                    // Any other resolved link, including kinds that handleIncomingLinks passed
                    // over, is routed by openLink.
                    if (deepLink != null) {
                        Log.v("Dynamic TESTE", deepLink.toString())
                        openLink(deepLink)
                    }
                }
            }
    }

    /** Opens what a link names; a caller's "classw" extra names the same places ("lang" as "/lang/"). */
    private fun openLink(deepLink: Uri) {
        // Branches test substrings in order and the first match wins, so a link containing both
        // /app/ and /plano/ is handled as /app/, and the "land" test matches that text anywhere in
        // the URI.
        val deeplink = deepLink.toString()
        val titulo = deepLink.toString()
        if (deeplink.contains("/blog/")
        ) {
            BibleUtils.openLink(this, deeplink, titulo)
        }else if (deeplink.contains("/app/")
        ) {
            // Uses the same index positions as the app branch of handleIncomingLinks, but only the
            // segment "app" is accepted, the editor is used null-safely and deep_link is not
            // touched.
            val elements = deeplink.split("/").toTypedArray()
            for (idx in elements.indices) {
                if (((elements[0].contentEquals("http:") || elements[0].contentEquals(
                        "https:"
                    )) && elements[3].contentEquals("app"))
                ) {
                    Log.v("Dynamic", "Entrei APP")
                    if (idx == 5) {
                        prefsEditor?.putInt("ver", 1)
                        prefsEditor?.putInt("cap", 1)
                        prefsEditor?.putString(
                            "livro",
                            BibleUtils.bookFromLink(elements[5])
                        )
                    }
                    if (idx == 6) {
                        prefsEditor?.putInt("ver", 1)
                        prefsEditor?.putInt("cap", elements[6].toInt())
                    }
                    if (idx == 7) {
                        prefsEditor?.putInt("ver", elements[7].toInt())
                    }
                }
                Log.v("Dynamic", "$idx: ${elements[idx]}")
            }
            // After this commit, setReaderPosition sees the new position when it reads prefs,
            // which happens when the Bible tab is selected.
            prefsEditor?.commit()


        }else if (deeplink.contains("/plano/") || deeplink.contains("/newplano/")
        ) {
            // codplano is read from the query only when getBooleanQueryParameter reports it
            // present and not "false" or "0"; otherwise it is an empty string. For example,
            // ?codplano=ab12 gives "ab12".
            val codplano =
                if (deepLink.getBooleanQueryParameter(
                        "codplano",
                        false
                    )
                ) deepLink.getQueryParameter("codplano") ?: "" else ""

            // The code is attached as a default argument only around the tab switch: it is added,
            // picked up by the navigation that setSelectedItemId triggers, and then removed, so
            // later visits to the plans tab start without it.
            val navController = Navigation.findNavController(this, R.id.nav_host_fragment)
            val navGraph = navController.graph
            val planoDest = navGraph.findNode(R.id.plano_menu)
            if (planoDest != null) {
                planoDest.addArgument("cod_plano", NavArgument.Builder().setType(NavType.StringType).setDefaultValue(codplano).build())
            };
            // Selecting the tab runs the bottom-nav listener set in onCreate, which shows the
            // progress bar and navigates; the temas, perfil and more branches below work the same
            // way.
            findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.plano_menu)
            if (planoDest != null) {
                planoDest.removeArgument("cod_plano")
            };
        }
        else if (deeplink.contains("/gepsal/")) {
            val newIntent2 =
                Intent(this, SalIntroActivity::class.java)
            startActivity(newIntent2)
        }

        else if (deeplink.contains("/temas/")
        ) {
            findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.temas_menu)
        }
        else if (deeplink.contains("/perfil/")
        ) {
            findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.perfil_menu)
        }
        else if (deeplink.contains("/more/")
        ) {
            findViewById<BottomNavigationView>(R.id.nav_view).setSelectedItemId(R.id.more_menu)
        }
        else if (deeplink.contains("land")
        ) {
            // The intent's extras are swapped for an empty bundle before the subscription screen
            // opens, so later reads of this intent, such as livrow, capw and verw in
            // setReaderPosition, find none of the caller's extras.
            getIntent().replaceExtras(Bundle())
            val intent = Intent(this, SubApostolicaActivity::class.java)
            startActivity(intent)
        }
        else if (deeplink.contains("/nivlivebuy/")) {
            val newIntent2 =
                Intent(this, NivLiveBuyActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/versedayshare/") || deeplink.contains("/versedayimgshare/")) {
            // Image-share links pass "imageshareimage" and plain verse-of-the-day share links pass
            // "share" as intentshare.
            startActivity(Intent(this, VerseDayActivity::class.java)
                .putExtra("intentshare", if (deeplink.contains("/versedayimgshare/")) "imageshareimage" else "share"))
        }
        else if (deeplink.contains("/devocional/")) {
            val newIntent2 =
                Intent(this, DevocionaisActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/mapa/")) {
            val newIntent2 =
                Intent(this, MapaActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/lang/")) {
            val newIntent2 =
                Intent(this, LangNewActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/academia/")) {
            val newIntent2 =
                Intent(this, AcademiaMainActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/bookmark/")) {
            val newIntent2 =
                Intent(this, CardBookmark::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/busca/")) {
            val newIntent2 =
                Intent(this, NewBuscaActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/dicionario/")) {
            val newIntent2 =
                Intent(this, DicionarioActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/notes/")) {
            val newIntent2 =
                Intent(this, CardNote::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/inbox/")) {
            val newIntent2 =
                Intent(this, InboxMainActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/games/")) {
            val newIntent2 =
                Intent(this, GameMainActivity::class.java)
            startActivity(newIntent2)
        }
        else if (deeplink.contains("/profetizando/")) {
            // Several paths open ProfetizandoMainActivity and differ only in tipo: profetizando,
            // miaf, lumo, and tab_devocionais_nmn_1 for /nmm/.
            val newIntent =
                Intent(this, ProfetizandoMainActivity::class.java)
            newIntent.putExtra("tipo", "profetizando")
            startActivity(newIntent)
        }
        else if (deeplink.contains("/talmidim/")) {
            val newIntent =
                Intent(this, TalmidimActivityAnimation::class.java)
            startActivity(newIntent)
        }
        else if (deeplink.contains("/miaf/")) {
            val newIntent =
                Intent(this, ProfetizandoMainActivity::class.java)
            newIntent.putExtra("tipo", "miaf")
            startActivity(newIntent)
        }
        else if (deeplink.contains("/lumo/")) {
            val newIntent =
                Intent(this, ProfetizandoMainActivity::class.java)
            newIntent.putExtra("tipo", "lumo")
            startActivity(newIntent)
        }
        else if (deeplink.contains("/nmm/")) {
            val newIntent = Intent(this, ProfetizandoMainActivity::class.java)
            newIntent.putExtra("tipo", "tab_devocionais_nmn_1")
            startActivity(newIntent)
        }
        else if (deeplink.contains("/noads/")) {
            val newIntent = Intent(this, RemoveAdsActivity::class.java)
            startActivity(newIntent)
        }
        else if (deeplink.contains("/caminhoperfeito/")) {
            val newIntent = Intent(this, CaminhoMainActivity::class.java)
            startActivity(newIntent)
        }
    }

    /**
     * On RESULT_OK it starts the asynchronous token fetch and then runs the registration chosen by
     * the request code; the two proceed independently. Otherwise, a null response means the user
     * backed out, a NO_NETWORK error gets its own message, and any other failure gets a generic
     * one.
     */
    private fun handleSignInResult(resultCode: Int, data: Intent?, requestCode: Int) {
        val response = IdpResponse.fromResultIntent(data)
        if (resultCode == RESULT_OK) {
            // Successfully signed in
            fetchFcmToken()
            onSignInSuccess(requestCode)
            return
        } else {
            // Sign in failed
            if (response == null) {
                // User pressed back button
                showSnackbar(R.string.sign_in_cancelled)
                return
            }
            // When a response exists and the result is not OK, its error is dereferenced with !!.
            if (response.error!!.errorCode == ErrorCodes.NO_NETWORK) {
                showSnackbar(R.string.no_internet_connection)
                return
            }
            showSnackbar(R.string.unknown_error)
        }
    }


    /**
     * The language code is "pt" when the default locale's language contains "pt" and "en" for any
     * other language, for example "es" gives "en". An exception also falls back to "pt".
     */
    private fun subscribeToTopics() {
        var languageCode = try {
            val lang: String? = Locale.getDefault().language
            lang?.let { if (lang.contains("pt"))"pt" else "en" } ?: "pt"
        }catch (ex:Exception){
            "pt"
        }
        // Only on the first run, while newPush is still true: subscribes to the five
        // language-prefixed topics plus global, verseday and the bare language code.
        if (newPushEnabled){

            if (languageCode.contentEquals("pt")) {
                FirebaseMessaging.getInstance().subscribeToTopic("PTplano")
                FirebaseMessaging.getInstance().subscribeToTopic("PTdata")
                FirebaseMessaging.getInstance().subscribeToTopic("PTdomingo")
                FirebaseMessaging.getInstance().subscribeToTopic("PTnews")
                FirebaseMessaging.getInstance().subscribeToTopic("PTblog")
            }
            else{
                FirebaseMessaging.getInstance().subscribeToTopic("ENplano")
                FirebaseMessaging.getInstance().subscribeToTopic("ENdata")
                FirebaseMessaging.getInstance().subscribeToTopic("ENdomingo")
                FirebaseMessaging.getInstance().subscribeToTopic("ENnews")
                FirebaseMessaging.getInstance().subscribeToTopic("ENblog")
            }
            FirebaseMessaging.getInstance().subscribeToTopic("global")
            FirebaseMessaging.getInstance().subscribeToTopic("verseday")
            FirebaseMessaging.getInstance().subscribeToTopic(languageCode)

            // The per-type push flags are set to 1 to match the subscriptions just made, and
            // storing newPush as false skips this block on later launches.
            prefsEditor!!.putInt("pushdayF",1)
            prefsEditor!!.putInt("pushplanoF", 1)
            prefsEditor!!.putInt("pushdataF", 1)
            prefsEditor!!.putInt("pushdomingoF", 1)
            prefsEditor!!.putInt("pushnewsF", 1)
            prefsEditor!!.putBoolean("newPush",false)
            prefsEditor!!.commit()
        }

        // Runs on every call regardless of newPushEnabled, so the language's blog topic is
        // subscribed again on each launch.
        if (languageCode.contentEquals("pt")){
            FirebaseMessaging.getInstance().subscribeToTopic("PTblog")
        }
        else{
            FirebaseMessaging.getInstance().subscribeToTopic("ENblog")
        }
    }

    /**
     * Shows a long snackbar on ViewIds.container; any failure, such as the view not being found,
     * is ignored, so callers never handle errors from it.
     */
    private fun showSnackbar(errorMessageRes: Int) {
        try {
            Snackbar.make(
                findViewById<ConstraintLayout>(ViewIds.container),
                errorMessageRes, Snackbar.LENGTH_LONG
            ).show()
        }catch (ex:Exception){
            
        }
    }

    /**
     * Asks the framework to rebuild the options menu, which calls onCreateOptionsMenu again.
     */
    fun refreshMenu() {
        invalidateOptionsMenu()
    }

    /**
     * Request codes other than the two sign-in codes do nothing here.
     */
    private fun onSignInSuccess(requestCode: Int) {
        if (requestCode == signInRequestCodeAluno){
            registerAluno()
            return
        }
        if (requestCode == signInRequestCodeProfessor){
            registerProfessor()
            return
        }

    }

    /**
     * The token arrives asynchronously, and saveUserToken runs on completion whether or not the
     * fetch succeeded.
     */
    private fun fetchFcmToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task -> saveUserToken(this, task) }
    }

    /**
     * Builds the FirebaseUI sign-in screen with the theme for the current mode, the launcher icon,
     * the three providers and the terms and privacy URLs, then starts it for a result. The request
     * code comes back to onActivityResult and selects the registration.
     */
    protected fun launchSignIn(newRequestCode: Int) {
        // Build FirebaseUI sign in intent
        val signInIntent_new = AuthUI.getInstance().createSignInIntentBuilder().setTheme(BibleUtils.themeForMode(mode,false))
            .setLogo(R.mipmap.ic_launcher)
            .setAvailableProviders(buildAuthProviders())
            .setTosUrl(BibleUtils.getTosUrl())
            .setPrivacyPolicyUrl(BibleUtils.getPrivacyPolicyUrl())
            .setIsSmartLockEnabled(true, true)
            .build()
        startActivityForResult(signInIntent_new, newRequestCode)
    }


    /** The reader destinations open at the widget's livrow/capw/verw, else at the stored (or linked) position. */
    private fun setReaderPosition(graph: NavGraph) {
        // Each value falls back on its own: widget extras come first, then prefs livro, cap and
        // ver with their defaults. capw and verw are read with get and toString, so either an Int
        // or a String extra works.
        val extras = intent.extras
        val position = mapOf(
            "bibleoffline.sal.LIVRO" to (extras?.getString("livrow") ?: prefs!!.getString("livro", "01O")),
            "bibleoffline.sal.CAP" to (extras?.get("capw")?.toString() ?: prefs!!.getInt("cap", 1).toString()),
            "bibleoffline.sal.VER" to (extras?.get("verw")?.toString() ?: prefs!!.getInt("ver", 1).toString()))
        // The same three string defaults go onto both reader destinations, so whichever one is the
        // start or is navigated to opens at this position; a missing node is skipped. A later call
        // replaces the defaults, as the Bible tab listener does.
        for (id in listOf(R.id.biblia_menu, R.id.biblia_split)) for ((name, value) in position)
            graph.findNode(id)?.addArgument(name, NavArgument.Builder().setType(NavType.StringType).setDefaultValue(value).build())
    }

    /**
     * Both methods return the role flags as loaded in onCreate.
     */
    fun isAluno():Boolean{
        return isAluno
    }
    fun isProfessor():Boolean{
        return isProfessor
    }
    /**
     * Looks up ViewIds.toolbar on each call and colors the title white when
     * BibleUtils.lightTema(mode) is true, black otherwise.
     */
    fun setToolbarTitle(title:String){
        var toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.setTitle(title)
        if (BibleUtils.lightTema(mode)) toolbar.setTitleTextColor(Color.WHITE) else toolbar.setTitleTextColor(
            Color.BLACK
        )

    }

    fun setToolbarExpanded(expanded: Boolean){
        findViewById<AppBarLayout>(R.id.app_bar).setExpanded(expanded)
    }

    /**
     * Only mode 1 changes the colors. The theme-aware getColorStateList overload is used from API
     * 23 (M) onward and the older overload below it.
     */
    fun applyNavTint() {
        if (mode == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                bottomNav?.setItemTextColor(resources.getColorStateList(R.color.bottom_nav_color_noturno,theme))
                bottomNav?.setItemIconTintList(resources.getColorStateList(R.color.bottom_nav_color_noturno,theme))
            } else {
                bottomNav?.setItemTextColor(resources.getColorStateList(R.color.bottom_nav_color_noturno))
                bottomNav?.setItemIconTintList(resources.getColorStateList(R.color.bottom_nav_color_noturno))
            }
        }
    }

    /**
     * Switches between VISIBLE and GONE, so a hidden bar takes no layout space; tab switches set
     * in onCreate make it VISIBLE.
     */
    fun setProgressVisible(visible: Boolean){
        if (visible) findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(
            View.VISIBLE
        ) else findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(View.GONE)
    }
    fun setInviteCode(code: String?){
        inviteCode = code
    }

    /**
     * Only the two sign-in request codes are handled; any other result just goes to the
     * superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == signInRequestCodeAluno || requestCode == signInRequestCodeProfessor) {
            handleSignInResult(resultCode, data, requestCode)
            return
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Preferences and the theme mode are read before super.onCreate because setTheme has to be
        // applied before the activity creates its views.
        backupManager = BackupManager(this);
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        mode = prefs?.getInt("modo", 0) ?: 0
        saveAds = prefs?.getBoolean("salvarads", false)
        splitEnabled = prefs?.getBoolean("split",false) ?: false
        apostolicaPurchased = prefs?.getBoolean("compra_apostolica", false)
        // The single shared editor is created here, and every later prefsEditor!! relies on it.
        prefsEditor = prefs?.edit()
        this.newPushEnabled = prefs?.getBoolean("newPush", true) ?: true
        this.isProfessor = prefs?.getBoolean("sal_professor",false) ?: false
        this.isAluno = prefs?.getBoolean("sal_aluno",false) ?: false
        this.bibleVersion = prefs?.getString("versaob",getString(R.string.versaob)) ?: getString(R.string.versaob)
        Log.v("Sub - Your APP Main", apostolicaPurchased.toString())
        // Mode 0 keeps the manifest theme.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode,false))
        }

        super.onCreate(savedInstanceState)

        noAdsPurchased = prefs?.getBoolean("compra_noads", false)
        setContentView(R.layout.activity_home)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)


        try {
            setSupportActionBar(toolbar)
        }catch (ex:Exception){

        }

        bottomNav = findViewById<BottomNavigationView>(R.id.nav_view)
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        // The graph is inflated and configured before it is assigned, because the start
        // destination and the argument defaults must be in place when assigning
        // navController.graph opens the start screen.
        var navGraph = navController.navInflater.inflate(R.xml.mobile_navigation)
        // handleIncomingLinks commits any linked position first, so setReaderPosition on the next
        // line reads it, unless widget extras override it.
        handleIncomingLinks()
        setReaderPosition(navGraph)
        if (splitEnabled) navGraph.setStartDestination(R.id.biblia_split) else navGraph.setStartDestination(R.id.biblia_menu)
        // A caller that names the plans tab sees it first, not the reader
        if (intent.getStringExtra("classw") in listOf("plano", "newplano")) navGraph.setStartDestination(R.id.plano_menu)
        navController.graph = navGraph

        // These five destinations show no Up arrow in the action bar; biblia_split is not one of
        // them.
        val topLevel = setOf(R.id.biblia_menu,R.id.plano_menu,R.id.temas_menu,R.id.perfil_menu,R.id.more_menu);

        val appBarConfiguration = AppBarConfiguration(topLevel)

        setupActionBarWithNavController(navController, appBarConfiguration)
        bottomNav?.setupWithNavController(navController)

        // This listener replaces the one set by setupWithNavController, so tab taps go through
        // these branches. The Bible tab refreshes the reader position and picks split or single;
        // the other tabs show the progress bar before navigating. Returning true marks the tapped
        // item as selected.
        if (bottomNav != null) {
            bottomNav!!.setOnNavigationItemSelectedListener{ item ->
                when(item.getItemId()) {
                    R.id.biblia_menu -> {
                        setReaderPosition(navController.graph)
                        navController.navigate(if (splitEnabled) R.id.biblia_split else R.id.biblia_menu)
                    }
                    R.id.perfil_menu -> {
                        findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(
                            View.VISIBLE
                        )
                        navController.navigate(R.id.perfil_menu)
                    }
                    R.id.more_menu -> {
                        findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(
                            View.VISIBLE
                        )
                        navController.navigate(R.id.more_menu)
                    }
                    R.id.plano_menu -> {
                        findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(
                            View.VISIBLE
                        )
                        navController.navigate(R.id.plano_menu)
                    }
                    R.id.temas_menu -> {
                        findViewById<ProgressBar>(ViewIds.progressBar).setVisibility(
                            View.VISIBLE
                        )
                        navController.navigate(R.id.temas_menu)
                    }
                }
                true
            }

        }

        // The dynamic-link lookup finishes asynchronously, so any navigation it triggers can come
        // after the classw routing below.
        subscribeToTopics()
        handleDynamicLinks()
        // The extra becomes a path-only URI so that openLink's substring tests match it; for
        // example, "mapa" becomes "/mapa/" and opens MapaActivity.
        intent.getStringExtra("classw")?.let { openLink(Uri.parse("/$it/")) }
        applyNavTint()
        // While a user is signed in, each creation logs a login analytics event with method
        // "android"; failures are ignored.
        var auth = FirebaseAuth.getInstance();
        if (auth.currentUser != null){
            try {
                analytics = FirebaseAnalytics.getInstance(this);
                val bundle = Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "android");
                analytics?.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
            }catch (ex:Exception){

            }

        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu);
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        // Back on the root task opens the exit screen
        if (keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot()) {
            // The exit screen replaces the default back behavior, and returning true consumes the
            // key even if the start fails.
            try {
                val intentsair = Intent(this, FecharActivity::class.java);
                startActivity(intentsair);
            } catch (ex: java.lang.Exception){
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Writes profile, language, network country, token and Bible version to users/<uid> in one
         * updateChildren call. Then, if a stored purchase JSON and a token both exist, it writes a
         * UserApostolica record under apostolica/<uid>. It needs a signed-in user (currentUser!!)
         * and reads the activity's prefs and bibleVersion, so onCreate must have run.
         */
        private fun saveUserToken(activity: YourAppMainActivity, task: Task<String>) {
            val user = FirebaseAuth.getInstance().currentUser!!
            val userId = user.uid
            // A failed token task gives "", which keeps the token keys out of the update and skips
            // the purchase write.
            val token = if (task.isSuccessful) task.result.toString() else ""
            Log.v("token", token)
            val lang = Locale.getDefault().language
            var country = ""
            try {
                val telephonyManager =
                    activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                if (telephonyManager != null) {
                    // networkCountryIso can be empty when no network country is available; an
                    // empty value is not written.
                    country = telephonyManager.networkCountryIso

                }
            } catch (ex: Exception) {
                country = ""
            }

            val mDatabase = FirebaseDatabase.getInstance().reference
            val databaseReference = mDatabase.child("users").child(userId)
            // Keys with a leading slash act as paths for updateChildren, so
            // /notificationTokens/<token> and /versions/<version> each add one child without
            // replacing siblings already stored.
            val childUpdates: HashMap<String, Any?> = HashMap()
            if (!TextUtils.isEmpty(user.displayName)) childUpdates["username"] =
                user.displayName
            if (!TextUtils.isEmpty(user.email)) childUpdates["email"] =
                user.email
            if (!TextUtils.isEmpty(lang)) childUpdates["language"] = lang
            if (!TextUtils.isEmpty(token)) {
                childUpdates["tokenid"] = token
                childUpdates["/notificationTokens/$token"] = "true"
            }
            if (!TextUtils.isEmpty(country)) childUpdates["country"] =
                country
            if (!TextUtils.isEmpty(activity.bibleVersion)){
                childUpdates["version"] = activity.bibleVersion;
                childUpdates["/versions/"+activity.bibleVersion] = "true";
            }
            childUpdates["os"] = "android"
            databaseReference.updateChildren(childUpdates)

            val purchaseData: String? =
                activity.prefs!!.getString("purchaseData", null)
            if (purchaseData != null && purchaseData !== "" && !TextUtils.isEmpty(token)) {
                try {
                    // All seven fields must be present with the right types; a missing one throws,
                    // and the catch drops the whole purchase write while the profile update has
                    // already been sent.
                    val purchaseObject = JSONObject(purchaseData)
                                val orderId: String = purchaseObject.getString("orderId")
                                val packageName: String =
                                    purchaseObject.getString("packageName")
                                val productId: String = purchaseObject.getString("productId")
                                val purchaseTime: Long = purchaseObject.getLong("purchaseTime")
                                val purchaseState: Int = purchaseObject.getInt("purchaseState")
                                val purchaseToken: String =
                                    purchaseObject.getString("purchaseToken")
                                val autoRenewing: Boolean = purchaseObject.getBoolean("autoRenewing")

                                val platform = "android"
                                // Along with the parsed fields, the record takes the platform
                                // "android", the literal true and the current messaging token.
                                val info = UserApostolica(
                                    orderId,
                                    packageName,
                                    productId,
                                    purchaseTime,
                                    purchaseState,
                                    purchaseToken,
                                    autoRenewing,
                                    platform,
                                    true,
                                    token
                                )
                                val databaseReference_apostolica =
                                    mDatabase.child("apostolica")
                                        .child(userId)

                                // setValue replaces whatever is stored at apostolica/<uid> with
                                // this object.
                                databaseReference_apostolica.setValue(info)

                }catch (ex:Exception){

                }

            }
        }
    }
}
