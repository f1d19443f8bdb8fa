/*
 * Sells a single in-app product and unlocks the matching Bible version once it is bought or
 * restored. onCreate reads the theme mode from SharedPreferences, builds the collapsing toolbar
 * and promo images, then connects a BillingClient. SKU details are queried only after that
 * connection reports OK, and the cached skuDetails and the price view are filled only when the
 * query returns. New purchases come back through purchasesListener to onPurchasesUpdated, which
 * acknowledges them. Restores start from the toolbar text view and go through Firebase, then Play.
 * Grants from either path go through grantPurchase, which writes the compra_msg flag, notifies
 * BackupManager and opens LangNewActivity.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem

import android.app.backup.BackupManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.core.view.MenuItemCompat
import com.pelnevio.bibleoffline_pt_ra.R
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity
import com.facebook.appevents.AppEventsLogger
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import views.ViewIds
import utils.BibleUtils
import java.math.BigDecimal
import java.util.Currency

/**
 * Tela de compra da versão "Mensagem da Bíblia" (In-App Billing).
 *
 * Fluxo:
 *  1. `setupBillingClient()` cria o [BillingClient] e conecta a Play.
 *  2. `queryProductDetails()` busca o SKU `com.pelnevio.bibleoffline_pt_ra.item.msgpt`
 *     e mostra o preço na tela.
 *  3. Compra confirmada (ou restaurada) →
 *     `SharedPreferences.compra_msg = true`, BackupManager atualiza, e abre
 *     `LangNewActivity` com `versaodownload=msgpt`
 *     para que o usuário possa baixar a versão.
 *
 * Restauração (`restoreFromFirebase` / `restoreFromPlay`) lê o booleano em
 * Realtime Database em `users/{uid}/msgpt`. Sem usuário, com erro ou sem o valor
 * verdadeiro, faz fallback para a consulta direta à Play (`queryPurchasesAsync`).
 */
class BuyMsgActivity : AppCompatActivity() {

    // ---- Banco/prefs ----
    private var prefs: SharedPreferences? = null
    /**
     * Created once in onCreate from prefs and reused by grantPurchase, where commit writes the
     * flag synchronously.
     */
    private var prefsEditor: SharedPreferences.Editor? = null
    /**
     * Receives dataChanged after the purchase flag is written, so the changed preferences are
     * marked for the next backup.
     */
    private var backupManager: BackupManager? = null

    /**
     * Theme mode read from the modo preference. 0 selects the scroll-dependent toolbar colors, and
     * values of 1 or more also pick a theme through BibleUtils.themeForMode.
     */
    private var mode: Int = 0

    /** Botão "Restaurar compra" da Toolbar. */
    private var restoreModeView: TextView? = null

    // ---- Imagens ----
    private var baseUrl = "https://files.example"

    // ---- In-App Billing ----
    private var billingClient: BillingClient? = null
    /**
     * Set only by showSkuDetails after a successful SKU query. While it is null, launchBillingFlow
     * cannot start a purchase and only logs.
     */
    private var skuDetails: SkuDetails? = null

    /**
     * Loaded from the versaob preference, with the string resource as the default. The acf literal
     * applies only if prefs is null.
     */
    private var bibleVersion: String = "acf"

    /**
     * The only SKU queried for price, and the one onOwnedPurchasesResponse matches by index 0 when
     * restoring.
     */
    private val skuPurchaseList = listOf(
        "com.pelnevio.bibleoffline_pt_ra.item.msgpt"
    )

    /**
     * Registered on the BillingClient in setupBillingClient, so every purchase update, including
     * those started by launchBillingFlow, arrives in onPurchasesUpdated.
     */
    private val purchasesListener = PurchasesUpdatedListener { billingResult, purchases ->
        onPurchasesUpdated(billingResult, purchases)
    }

    // -------------------------------------------------------------------------
    //                               onCreate
    // -------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        // Preferences and mode must be read before super.onCreate, because setTheme has to run
        // before the activity creates its views.
        backupManager = BackupManager(this)
        prefs = getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()

        // The ?: 1 fallback applies only when prefs is null. With prefs present, a missing key
        // yields 0.
        mode = prefs?.getInt("modo", 0) ?: 1
        bibleVersion = prefs?.getString("versaob", getString(R.string.versaob)) ?: "acf"

        // Mode 0 keeps the manifest theme. For example, mode 2 passes 2 and false to
        // BibleUtils.themeForMode.
        if (mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, false))
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_msg)
        // The base URL is replaced here, before setupToolbar and loadImages, so their image paths
        // are built from BibleUtils rather than from the field's initial value.
        baseUrl = BibleUtils.getBaseUrl()
        setupToolbar()
        loadImages()

        // Both buy controls lead to startCheckout, so either one starts the same purchase flow.
        findViewById<FloatingActionButton>(ViewIds.buyFab)
            .setOnClickListener { v -> onFabClick(v) }
        findViewById<LinearLayout>(ViewIds.buyLayout)
            .setOnClickListener { v -> onBuyLayoutClick(v) }

        // Billing is set up last. The price stays hidden behind the progress bar until the
        // asynchronous SKU query returns.
        setupBillingClient()
    }

    /**
     * Builds the action bar, picks title and icon colors by mode, and loads the cover image.
     */
    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Any exception from enabling the up button is swallowed, so the rest of the toolbar setup
        // still runs.
        try { supportActionBar?.setDisplayHomeAsUpEnabled(true) } catch (_: Exception) {}

        val collapsingTollbarLayout =
            findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)

        // Com modo 0 as cores da Toolbar acompanham o deslocamento do AppBarLayout;
        // nos outros modos ficam fixas em branco.
        if (mode == 0) {
            collapsingTollbarLayout.setCollapsedTitleTextColor(Color.BLACK)
            collapsingTollbarLayout.setExpandedTitleColor(Color.WHITE)
            // In mode 0, every offset change recolors the up arrow, the overflow icon and the
            // restore button through onAppBarOffsetChanged.
            appBarLayout.addOnOffsetChangedListener(
                AppBarLayout.OnOffsetChangedListener { appBarLayout1, verticalOffset ->
                    onAppBarOffsetChanged(toolbar, appBarLayout1, verticalOffset)
                }
            )
        } else {
            collapsingTollbarLayout.setCollapsedTitleTextColor(Color.WHITE)
            collapsingTollbarLayout.setExpandedTitleColor(Color.WHITE)
            // For modes other than 0, the up arrow is tinted white once and does not change with
            // scrolling.
            val upArrow = ResourcesCompat.getDrawable(
                resources, R.drawable.ic_arrow_white_black_24dp, null
            )
            upArrow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.parseColor("#FFFFFF"), BlendModeCompat.SRC_ATOP
            )
            supportActionBar?.setHomeAsUpIndicator(upArrow)
        }

        // Cover image path under the base URL set in onCreate.
        val imUrl = "$baseUrl/res/drawable/introducao/msgpt.jpg"
        title = getString(R.string.msgbiblia)

        // Picasso shows the accent_bgrey placeholder while loading. On failure the callback paints
        // the cover gray, and success needs no extra work.
        Picasso.get()
            .load(imUrl)
            .placeholder(R.color.accent_bgrey)
            .into(findViewById<ImageView>(ViewIds.coverImage), object : Callback {
                override fun onSuccess() {
                }

                override fun onError(e: Exception?) {
                    findViewById<ImageView>(ViewIds.coverImage).setBackgroundColor(Color.GRAY)
                }
            })
    }

    /**
     * Switches the toolbar icons between black and white depending on how far the app bar has
     * collapsed.
     */
    private fun onAppBarOffsetChanged(
        toolbar: Toolbar,
        appBarLayout: AppBarLayout,
        verticalOffset: Int
    ) {
        val upArrow = ResourcesCompat.getDrawable(
            resources, R.drawable.ic_arrow_white_black_24dp, null
        )
        // Offsets are 0 when the bar is fully expanded and grow more negative while it collapses.
        // For example, -250 passes the -200 threshold and turns the icons black, while -100 keeps
        // them white.
        if (verticalOffset < -200) {
            upArrow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.BLACK, BlendModeCompat.SRC_ATOP
            )
            supportActionBar?.setHomeAsUpIndicator(upArrow)

            // mutate gives the overflow icon its own state before tinting, so the filter is not
            // applied through state shared with other users of that drawable.
            val overflow = toolbar.overflowIcon?.mutate()
            overflow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.BLACK, BlendModeCompat.SRC_ATOP
            )
            toolbar.overflowIcon = overflow

            // restoreModeView is null until onCreateOptionsMenu runs, so offset callbacks before
            // that leave the restore button untouched.
            restoreModeView?.setTextColor(Color.BLACK)
            restoreModeView?.setBackgroundResource(R.drawable.border_textview_black)
        } else {
            upArrow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.WHITE, BlendModeCompat.SRC_ATOP
            )
            supportActionBar?.setHomeAsUpIndicator(upArrow)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)

            val overflow = toolbar.overflowIcon?.mutate()
            overflow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.WHITE, BlendModeCompat.SRC_ATOP
            )
            toolbar.overflowIcon = overflow

            restoreModeView?.setTextColor(Color.WHITE)
            restoreModeView?.setBackgroundResource(R.drawable.border_textview_white)
        }
    }

    // -------------------------------------------------------------------------
    //                            Carregamento imagens
    // -------------------------------------------------------------------------

    /** Carrega as imagens de apresentação da mensagem. */
    private fun loadImages() {
        // Both promo images come from fixed paths under the base URL, with no placeholder or error
        // callback.
        val imPromoUrl = "$baseUrl/mensagem/2.jpg"
        val imUpdate1Url = "$baseUrl/mensagem/1.jpg"

        Picasso.get()
            .load(imPromoUrl)
            .into(findViewById<ImageView>(ViewIds.promoImage))

        Picasso.get()
            .load(imUpdate1Url)
            .into(findViewById<ImageView>(ViewIds.updateImage))
    }

    // -------------------------------------------------------------------------
    //                               Billing
    // -------------------------------------------------------------------------

    private fun setupBillingClient() {
        // The listener built above receives all purchase updates, and pending purchases are
        // enabled on the builder before build.
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesListener)
            .enablePendingPurchases()
            .build()
        startBillingConnection()
    }

    private fun startBillingConnection() {
        // The connection is asynchronous. Only an OK setup result triggers the SKU query, so any
        // other result leaves the price progress bar showing.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("TAG_INAPP", "Setup Billing Done")
                    queryProductDetails()
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /** Consulta os detalhes do SKU na Play. */
    private fun queryProductDetails() {
        // The SKU list is copied into an ArrayList for the params builder.
        val queryProductDetailsParamsList = ArrayList<String>()
        queryProductDetailsParamsList.addAll(skuPurchaseList)

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(queryProductDetailsParamsList).setType(BillingClient.SkuType.INAPP)

        // The result goes to onSkuDetailsResponse, which leaves the views untouched on an error
        // code or an empty list.
        billingClient?.querySkuDetailsAsync(params.build()) { billingResult, skuDetailsList ->
            onSkuDetailsResponse(billingResult, skuDetailsList)
        }
    }

    private fun onSkuDetailsResponse(
        billingResult: BillingResult,
        skuDetailsList: List<SkuDetails>?
    ) {
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) return
        if (skuDetailsList.isNullOrEmpty()) return
        // Each entry overwrites skuDetails and the price text, so the last entry returned is the
        // one that gets bought.
        for (skuDetails in skuDetailsList) {
            Log.v("TAG_INAPP", "skuDetailsList : $skuDetailsList")
            showSkuDetails(skuDetails)
        }
    }

    /** Guarda o SkuDetails retornado e mostra o preço. */
    private fun showSkuDetails(mSkuDetails: SkuDetails?) {
        if (mSkuDetails == null) return
        skuDetails = mSkuDetails
        // The view update is posted to the UI thread. Exceptions from posting are ignored.
        try {
            runOnUiThread { updatePriceView(mSkuDetails) }
        } catch (_: Exception) {
        }
    }

    private fun updatePriceView(details: SkuDetails) {
        // Hides the spinner and shows the formatted price string from the SKU details in its
        // place.
        findViewById<ProgressBar>(ViewIds.priceProgress).visibility = View.GONE
        findViewById<TextView>(ViewIds.priceText).visibility = View.VISIBLE
        findViewById<TextView>(ViewIds.priceText).text = details.price
    }

    /** Compra: botão (FAB ou LinearLayout do preço). */
    private fun onFabClick(view: View) {
        startCheckout()
    }

    private fun onBuyLayoutClick(view: View) {
        startCheckout()
    }

    /**
     * The Facebook checkout event is best effort. A failure in the logger is ignored, and the
     * billing flow still launches.
     */
    private fun startCheckout() {
        try {
            val logger = AppEventsLogger.newLogger(this)
            logger.logEvent("fb_mobile_initiated_checkout")
        } catch (_: Exception) {
        }
        launchBillingFlow()
    }

    private fun launchBillingFlow() {
        // Copied to a local so the smart cast holds even though the field is mutable.
        val details = skuDetails
        if (details != null) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build()
            val result = billingClient?.launchBillingFlow(this, billingFlowParams)
            // A non-null result returns here whatever its response code. The outcome of the
            // purchase then arrives in onPurchasesUpdated.
            if (result != null) return
        }
        // Reached when SKU details have not loaded yet or billingClient is null. Nothing is shown
        // to the user, only a log line.
        logRestoreStep()
    }

    private fun logRestoreStep() {
        Log.v("Restore Function", "2")
    }

    private fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        Log.v("TAG_INAPP", "billingResult responseCode : ${billingResult.responseCode}")
        // Branches are checked in order. OK with a list handles each purchase, and OK with a null
        // list falls through to the failure message. Cancel and unknown codes show the purchase
        // failure message, and ITEM_ALREADY_OWNED is treated as a restore and grants directly.
        when {
            billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                for (purchase in purchases) {
                    handlePurchase(purchase)
                }
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Usuário cancelou o fluxo de compra → aviso de falha.
                showPurchaseFailedSnackbar(1)
            }
            billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                grantPurchase(2) // restauração
            }
            else -> {
                // Demais códigos de erro → aviso de falha.
                showPurchaseFailedSnackbar(1)
            }
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        Log.v("TAG_INAPP", "handlePurchase : $purchase")
        // Only a PURCHASED purchase that is not yet acknowledged is acted on. Pending or already
        // acknowledged purchases return without a grant, because the grant waits for the
        // acknowledgement callback.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken)
                    .build()
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                    onAcknowledgeResult(billingResult)
                }
            }
        }
    }

    private fun onAcknowledgeResult(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Log.v("TAG_INAPP", "response code: $responseCode")
        Log.v("TAG_INAPP", "debugMessage : $debugMessage")
        // The grant happens only after Play confirms the acknowledgement. A failed acknowledgement
        // shows the purchase failure message instead.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            grantPurchase(1)
            Log.d("TAG_INAPP", " Update the appropriate tables/databases to grant user the items")
        } else {
            Log.w("TAG_INAPP", billingResult.debugMessage)
            showPurchaseFailedSnackbar(1)
        }
    }

    // -------------------------------------------------------------------------
    //                        Restauração + concessão
    // -------------------------------------------------------------------------

    private fun onRestoreClick(view: View) {
        // Wired to the toolbar restore text in onCreateOptionsMenu.
        restoreFromFirebase()
    }

    /** Restaura a compra a partir do Realtime Database (`users/{uid}/msgpt`). */
    private fun restoreFromFirebase() {
        Log.v("Restore", "click")
        try {
            val auth = FirebaseAuth.getInstance()
            val user = auth.currentUser
            // The Firebase path is tried only for a signed-in user. The boolean at users/uid/msgpt
            // decides whether Play still needs to be asked.
            if (user != null) {
                val database = FirebaseDatabase.getInstance()
                val databaseReference: DatabaseReference = database.reference
                databaseReference.child("users").child(user.uid).child("msgpt")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(databaseError: DatabaseError) {
                            restoreFromPlay()
                        }

                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // getValue returns null when the node is missing or not a boolean.
                            // Null and false both fall back to Play, and only true grants.
                            val statusPurchase = dataSnapshot.getValue(Boolean::class.java)
                            if (statusPurchase != null) {
                                if (statusPurchase) {
                                    grantPurchase(2)
                                } else {
                                    restoreFromPlay()
                                }
                            } else {
                                restoreFromPlay()
                            }
                        }
                    })
            } else {
                // Sem usuário logado → restaura via Play.
                restoreFromPlay()
            }
        } catch (e: Exception) {
            // Exceptions here are only logged, and no fallback to Play happens for them.
            Log.v("Restore", e.localizedMessage)
        }
    }

    /** Restauração direta pela Play (queryPurchasesAsync). */
    private fun restoreFromPlay() {
        Log.v("Restore Function", "1")
        // Queries owned in-app purchases. The result is checked in onOwnedPurchasesResponse.
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, list ->
            onOwnedPurchasesResponse(billingResult, list)
        }
    }

    private fun onOwnedPurchasesResponse(
        billingResult: BillingResult,
        purchases: List<Purchase>
    ) {
        Log.v("TAG_INAPP", "$purchases - $billingResult")
        // The first purchase whose skus contain the msgpt SKU grants and stops the loop. An empty
        // list, or one holding only other SKUs, shows the restore failure message.
        if (purchases.size > 0) {
            for (purchase in purchases) {
                if (purchase.skus.contains(skuPurchaseList[0])) {
                    grantPurchase(2)
                    return
                }
            }
        }
        showPurchaseFailedSnackbar(2)
    }

    /** Avisa o usuário da falha na compra (1) ou na restauração (2). */
    private fun showPurchaseFailedSnackbar(type: Int) {
        // Type 2 shows the restore message, and any other value shows the purchase message. Both
        // allow multi-line text.
        if (type == 2) {
            Snackbar.make(
                findViewById<CoordinatorLayout>(ViewIds.coordinator),
                getString(R.string.restore_purchase_no_config),
                Snackbar.LENGTH_LONG
            ).makeSnackbarMultiLine().show()
        } else {
            Snackbar.make(
                findViewById<CoordinatorLayout>(ViewIds.coordinator),
                getString(R.string.purchase_no_successful),
                Snackbar.LENGTH_LONG
            ).makeSnackbarMultiLine().show()
        }
    }

    /** Persiste compra usando type 1 (compra) ou 2 (restauração). */
    private fun grantPurchase(type: Int) {
        // The flag is committed synchronously, before the backup notice and before LangNewActivity
        // opens, so the next screen can read it.
        prefsEditor?.putBoolean("compra_msg", true)
        prefsEditor?.commit()
        backupManager?.dataChanged()

        // Type 2 (restore) only shows the restore message. Any other type counts as a new purchase
        // and also logs the Facebook purchase event.
        if (type == 2) {
            Snackbar.make(
                findViewById<CoordinatorLayout>(ViewIds.coordinator),
                getString(R.string.restore_purchase),
                Snackbar.LENGTH_LONG
            ).show()
        } else {
            Snackbar.make(
                findViewById<CoordinatorLayout>(ViewIds.coordinator),
                getString(R.string.purchase_successful),
                Snackbar.LENGTH_LONG
            ).show()
            // Evento de compra para o Facebook SDK.
            try {
                // Logs a fixed 9.99 USD amount rather than the price held in skuDetails. Logger
                // failures are ignored.
                val logger = AppEventsLogger.newLogger(this)
                logger.logPurchase(
                    BigDecimal.valueOf(9.99),
                    Currency.getInstance("USD")
                )
            } catch (_: Exception) {
            }
        }

        // Opens the download screen after either grant type. This activity is not finished, so it
        // stays on the back stack.
        openLangActivity()
    }

    /** Após a compra/restauração, abre a tela de download da versão. */
    private fun openLangActivity() {
        val intent = Intent(this, LangNewActivity::class.java)
        // Passes msgpt under the versaodownload extra for LangNewActivity to read.
        intent.putExtra("versaodownload", "msgpt")
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        try {
            // All menu work runs inside one try. A failure here leaves restoreModeView unset and
            // the restore button without a click listener, while the super call still runs.
            menuInflater.inflate(R.menu.nivlivebuy, menu)
            // Item "Restaurar compra" com action view própria.
            val navItem = menu?.findItem(R.id.restore_menu)
            // The restore item uses its own action view. Its text view receives the clicks and is
            // recolored by onAppBarOffsetChanged.
            val navMenuView = MenuItemCompat.getActionView(navItem)
            restoreModeView = navMenuView.findViewById(R.id.restore_mode_niv)

            restoreModeView?.setOnClickListener { v -> onRestoreClick(v) }

            // Em temas claros, mudamos a cor dos ícones para branco.
            val lightmode = BibleUtils.lightTema(mode)
            // For modes that BibleUtils.lightTema flags, every menu icon is tinted white and the
            // restore button gets the white border. Otherwise the button starts black.
            if (lightmode) {
                val cor = ContextCompat.getColor(this, R.color.white)
                val size = menu?.size() ?: 0
                for (ind in 0 until size) {
                    val drawable = menu?.getItem(ind)?.icon
                    if (drawable != null) {
                        // mutate keeps the tint off other uses of the same icon drawable.
                        drawable.mutate()
                        drawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            cor, BlendModeCompat.SRC_ATOP
                        )
                    }
                }
                restoreModeView?.setTextColor(Color.WHITE)
                restoreModeView?.setBackgroundResource(R.drawable.border_textview_white)
            } else {
                restoreModeView?.setTextColor(Color.BLACK)
                restoreModeView?.setBackgroundResource(R.drawable.border_textview_black)
            }
        } catch (_: Exception) {
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The toolbar up button behaves like the back button.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Permite que o texto do Snackbar ocupe várias linhas.
     */
    fun Snackbar.makeSnackbarMultiLine(): Snackbar {
        // Declared inside the activity, so this extension is available only to this class's
        // snackbar calls.
        val snackbarLayout = view
        val textView = snackbarLayout.findViewById<View>(R.id.snackbar_text)
        if (textView is TextView) {
            // Turning off single-line mode lifts the one-line limit of the default snackbar text.
            // If the view is not a TextView, the snackbar is returned unchanged.
            textView.isSingleLine = false
        }
        return this
    }
}
