/*
 * Sells and restores a one-time "no ads" in-app product through Google Play Billing, recording
 * ownership as the "compra_noads" flag in the "Options" preferences. onCreate applies the saved
 * theme, builds the collapsing toolbar and cover image, and creates the billing client; a
 * successful connection queries the product details, which are stored and shown as title and
 * price. Buy taps launch the billing flow from those stored details, and purchase updates lead
 * through acknowledgement to grantNoAds. Restore first reads the signed-in user's "noads" value in
 * Firebase and falls back to the purchases Play reports as owned. Companion functions serve as
 * callbacks that take the activity as an explicit argument.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.ads

import android.app.backup.BackupManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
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
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.pelnevio.bibleoffline_pt_ra.R
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import java.math.BigDecimal
import java.util.ArrayList
import java.util.Currency
import utils.BibleUtils

/**
 * Screen for buying or restoring ad removal; its state is filled in step by step by asynchronous
 * billing, Firebase and menu callbacks.
 */
class RemoveAdsActivity : AppCompatActivity() {

    private var prefs: SharedPreferences? = null
    /**
     * Shared editor used by grantNoAds to write the ownership flag.
     */
    private var prefsEditor: SharedPreferences.Editor? = null

    private var backupManager: BackupManager? = null
    /**
     * Theme mode read from "modo"; 0 selects the offset-dependent toolbar colours in setupToolbar,
     * any other value a fixed white style.
     */
    private var mode = 0

    private var billingClient: BillingClient? = null
    /**
     * Stays null until onSkuDetailsLoaded runs; launchBillingFlow needs it, so buying does nothing
     * before the product query has answered.
     */
    private var skuDetails: SkuDetails? = null
    /**
     * Set only in onCreateOptionsMenu, so toolbar colour updates that run before the menu exists
     * skip it through the safe calls.
     */
    private var restoreModeView: TextView? = null

    /**
     * Replaced in onCreate by BibleUtils.getBaseUrl() before setupToolbar builds the image URL
     * from it.
     */
    private var baseUrl = "https://media.example"
    private var bibleVersion = "acf"
    /**
     * Every purchase result from the billing flow reaches onPurchasesUpdated through this
     * listener.
     */
    private val purchasesListener = PurchasesUpdatedListener { billingResult, purchases ->
        onPurchasesUpdated(this@RemoveAdsActivity, billingResult, purchases)
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        backupManager = BackupManager(this@RemoveAdsActivity)
        prefs = this.getSharedPreferences("Options", Context.MODE_PRIVATE)
        prefsEditor = prefs?.edit()
        // The preference default is 0, so 1 is used only when prefs itself is null.
        mode = prefs?.getInt("modo", 0) ?: 1
        bibleVersion = prefs?.getString("versaob", resources.getString(R.string.versaob)) ?: "acf"
        // The theme is set before super.onCreate and setContentView so that the layout inflates
        // with it; mode 0 keeps the theme the manifest declares.
        if(mode >= 1) {
            setTheme(BibleUtils.themeForMode(mode, false))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_ads)
        baseUrl = BibleUtils.getBaseUrl()
        setupToolbar()
        // The floating button and the whole buy layout both start the same checkout.
        findViewById<FloatingActionButton>(R.id.buy_fab).setOnClickListener { view -> onBuyButtonClicked(this, view) }
        findViewById<LinearLayout>(R.id.buy_layout).setOnClickListener { view -> onBuyLayoutClicked(this, view) }
        // Billing setup comes last, so the product query it triggers can fill in views that
        // already exist.
        initBillingClient()
    }

    /**
     * Logs a checkout-started analytics event; a logging failure is swallowed so it cannot block
     * the purchase.
     */
    private fun startCheckout() {
        try{
            AppEventsLogger.newLogger(this).logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT)
        } catch (ignored: Exception) {}
        launchBillingFlow()
    }

    /**
     * Needs both stored product details and a client; when either is missing it falls through to
     * onBillingUnavailable.
     */
    private fun launchBillingFlow() {
        val details = skuDetails
        if (details != null) {
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(details)
                .build()
            val response = billingClient?.launchBillingFlow(this, billingFlowParams)
            // Any returned result, whatever its code, ends here; the outcome of the flow arrives
            // later through purchasesListener.
            if (response != null) {
                return
            }
        }
        onBillingUnavailable()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        try {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        } catch (ignored: Exception) {}

        val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)
        val appBarLayout = findViewById<AppBarLayout>(R.id.app_bar)
        // In mode 0 the title turns black when collapsed, and icon colours follow the scroll
        // offset through updateToolbarColors; other modes tint the up arrow white once and leave
        // it.
        if(mode == 0) {
            collapsingToolbarLayout.setCollapsedTitleTextColor(Color.BLACK)
            collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE)
            appBarLayout.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout2, i ->

                updateToolbarColors(this@RemoveAdsActivity, toolbar, appBarLayout2, i)
            })
        } else {
            collapsingToolbarLayout.setCollapsedTitleTextColor(Color.WHITE)
            collapsingToolbarLayout.setExpandedTitleColor(Color.WHITE)
            val upArrow = ResourcesCompat.getDrawable(resources, R.drawable.ic_arrow_white_black_24dp, null)
            upArrow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.parseColor("#FFFFFF"), BlendModeCompat.SRC_ATOP)
            supportActionBar?.setHomeAsUpIndicator(upArrow)
        }

        val base = baseUrl
        val book = getString(R.string.ads)
        val photo = "/noads/noads.jpg"
        val requestUrl = "$base$photo"

        title = book
        val coverImageView = findViewById<ImageView>(R.id.noads_image)
        // Shows a grey-accent placeholder while loading and paints the image view grey if loading
        // fails.
        Picasso.get().load(requestUrl)
            .placeholder(R.color.accent_bgrey)
            .into(coverImageView, object : Callback {
                override fun onSuccess() {
                }

                override fun onError(e: Exception) {
                    findViewById<ImageView>(R.id.noads_image).setBackgroundColor(Color.GRAY)
                }
            })

    }

    // Dark icons and restore button once the app bar has scrolled past 200px, light ones otherwise
    private fun updateToolbarColors(
        activity: RemoveAdsActivity,
        toolbar: Toolbar,
        appBarLayout: AppBarLayout,
        i: Int
    ) {
        // A fresh drawable is fetched on every offset change, so each tint starts from the
        // resource instead of a previously tinted copy.
        val upArrow = ResourcesCompat.getDrawable(activity.resources, R.drawable.ic_arrow_white_black_24dp, null)
        // The offset is negative while collapsing: for example, -250 takes the dark branch and
        // -150 the light one.
        if (i < -200) {
            upArrow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("#000000"), BlendModeCompat.SRC_ATOP)
            activity.supportActionBar?.setHomeAsUpIndicator(upArrow)
            var overflowIcon: Drawable? =
                toolbar.overflowIcon?.mutate()
            overflowIcon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                Color.parseColor("#000000"),
                BlendModeCompat.SRC_ATOP
            )
            toolbar.overflowIcon = overflowIcon
            activity.restoreModeView?.setTextColor(Color.BLACK)
            activity.restoreModeView?.setBackgroundResource(R.drawable.border_textview_black)
        } else {
            upArrow?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("#FFFFFF"), BlendModeCompat.SRC_ATOP)
            activity.supportActionBar?.setHomeAsUpIndicator(upArrow)
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            var overflowIcon: Drawable? = toolbar.overflowIcon?.mutate()
            overflowIcon?.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(Color.parseColor("#FFFFFF"), BlendModeCompat.SRC_ATOP)
            toolbar.overflowIcon = overflowIcon
            activity.restoreModeView?.setTextColor(Color.WHITE)
            activity.restoreModeView?.setBackgroundResource(R.drawable.border_textview_white)
        }
    }

    /**
     * A value of 2 shows the restore-failed message; any other value shows the purchase-failed
     * message.
     */
    private fun showPurchaseError(forRestore: Int) {
        if(forRestore == 2) {
            val snackbar = Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.coordinator),
                getString(R.string.restore_purchase_no_config),
                Snackbar.LENGTH_LONG)
            makeSnackbarMultiLine(snackbar).show()
        } else {
            val snackbar = Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.coordinator),
                getString(R.string.purchase_no_successful),
                Snackbar.LENGTH_LONG)
            makeSnackbarMultiLine(snackbar).show()
        }
    }

    /**
     * Persists ownership, then reports it; the argument only selects the message and whether a
     * purchase is logged.
     */
    private fun grantNoAds(fromRestore: Int) {
        Log.v("TAG_INAPP", "compra_no_ads")
        prefsEditor?.putBoolean("compra_noads", true)
        // commit() writes synchronously, so the flag is stored before the message appears.
        prefsEditor?.commit()
        // Tells the backup service the preferences changed, so the flag can be included in the
        // next backup.
        backupManager?.dataChanged()

        // 2 marks a restore: only a restore message, with no purchase event logged.
        if(fromRestore == 2) {
            val snackbar = Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.coordinator),
                getString(R.string.restore_purchase_config),
                Snackbar.LENGTH_LONG)
            snackbar.show()
        } else {
            val snackbar = Snackbar.make(
                findViewById<CoordinatorLayout>(R.id.coordinator),
                getString(R.string.purchase_successful),
                Snackbar.LENGTH_LONG)

            snackbar.show()
            try{
                // Logs the purchase to the Facebook app events logger with a fixed amount;
                // failures are ignored.
                AppEventsLogger.newLogger(this).logPurchase(
                    BigDecimal.valueOf(9.99),
                    java.util.Currency.getInstance("USD"))
            } catch (ignored: Exception) {}
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        Log.v("TAG_INAPP", "handlePurchase : $purchase")
        // Only a completed purchase not yet acknowledged is handled; pending or already
        // acknowledged purchases cause no grant here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()
            // Access is granted only after Play confirms the acknowledgement, in
            // onAcknowledgeResult.
            billingClient?.acknowledgePurchase(acknowledgePurchaseParams) { billingResult ->
                onAcknowledgeResult(this@RemoveAdsActivity, billingResult)
            }
        }
    }

    private fun onBillingUnavailable() {}

    private fun queryInAppPurchases() {
        // Asks Play for the in-app products this account currently owns; the result goes to
        // onPurchaseHistoryResponse.
        billingClient?.queryPurchasesAsync("inapp") { billingResult, compras ->
            onPurchaseHistoryResponse(this@RemoveAdsActivity, billingResult, compras)
        }
    }

    private fun querySkuDetails() {
        val skuList = ArrayList<String>()
        // The single product id queried; onPurchaseHistoryResponse matches owned purchases against
        // the same id.
        skuList.add("com.pelnevio.bibleoffline_pt_ra.item.noads")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build(),
            SkuDetailsResponseListener { billingResult, skuDetailsList ->
                onSkuDetailsResponse(this@RemoveAdsActivity, billingResult, skuDetailsList)
            })
    }

    /**
     * Tries the account record first and asks Play only when Firebase does not report true.
     */
    private fun restorePurchasesFromDatabase() {
        Log.v("TAG_INAPP", "restore 1")
        try {
            val user = FirebaseAuth.getInstance().currentUser
            if (user != null) {
                FirebaseDatabase.getInstance().reference
                    .child("users").child(user.uid).child("noads")
                    .addListenerForSingleValueEvent(
                        object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            // The value at users/<uid>/noads is read once as a Boolean: true
                            // grants through the restore path, while false, absent or a cancelled
                            // read falls back to the Play query.
                            val hasAds = dataSnapshot.getValue(Boolean::class.java)
                            if (hasAds != null) {
                                if (hasAds) {
                                    callGrantNoAds(this@RemoveAdsActivity, 2)
                                } else {
                                    callQueryStoredPurchases(this@RemoveAdsActivity)
                                }
                            } else {
                                callQueryStoredPurchases(this@RemoveAdsActivity)
                            }
                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                            callQueryStoredPurchases(this@RemoveAdsActivity)
                        }
                    })
            } else {
                // Without a signed-in Firebase user the Play purchase query is the only source.
                queryInAppPurchases()
            }
        } catch (e: Exception) {
            // Any exception here is only logged, so the user sees no message.
            Log.v("TAG_INAPP", e.localizedMessage)
        }
    }

    private fun initBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .setListener(purchasesListener)
            .enablePendingPurchases().build()
        startBillingConnection()
    }

    private fun startBillingConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup triggers the product query; on any other result
                // skuDetails stays null and buy taps end in onBillingUnavailable.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("TAG_INAPP", "Setup Billing Done")
                    callQueryInAppProducts(this@RemoveAdsActivity)
                }
            }

            // Disconnection is not handled here; the client is not reconnected by this class.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

    /**
     * A null entry is ignored; with several entries the last one wins.
     */
    private fun onSkuDetailsLoaded(details: SkuDetails?) {
        if (details != null) {
            this.skuDetails = details
            try {
                // View updates are posted to the UI thread, since they are made from a billing
                // callback.
                runOnUiThread { showProductDetails(this@RemoveAdsActivity, details) }
            } catch (ignored: Exception) {}
        }
    }

    fun makeSnackbarMultiLine(snackbar: Snackbar): Snackbar {
        val snackbarView = snackbar.view
        // If the snackbar text view cannot be found or is not a TextView, the snackbar is returned
        // unchanged.
        val textView = snackbarView.findViewById<View>(R.id.snackbar_text) as? TextView
        textView?.setSingleLine(false)
        return snackbar
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        try {
            // The restore entry is an action view; its inner TextView becomes restoreModeView,
            // which updateToolbarColors restyles later.
            menuInflater.inflate(R.menu.nivlivebuy, menu)
            val menuRestoreMode = menu?.findItem(R.id.restore_menu)
            val itemRestoreMode = MenuItemCompat.getActionView(menuRestoreMode)
            itemRestoreMode.findViewById<View>(R.id.restore_mode_niv).also { restoreModeView = it as TextView }
            restoreModeView?.setOnClickListener { view -> onRestoreClicked(this, view) }

            // Light themes tint every menu icon and the restore label white; other themes use a
            // black label and border.
            if (BibleUtils.lightTema(mode)) {
                for (i in 0 until (menu?.size() ?: 0)) {
                    val mi: MenuItem? = menu?.getItem(i)
                    val buttonDrawable: Drawable? = mi?.icon
                    if (buttonDrawable != null) {
                        buttonDrawable.mutate()
                        buttonDrawable.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ContextCompat.getColor(this, R.color.white),
                            BlendModeCompat.SRC_ATOP)
                    }
                }
                restoreModeView?.setTextColor(Color.WHITE)
                restoreModeView?.setBackgroundResource(R.drawable.border_textview_white) }
            else {
                restoreModeView?.setTextColor(Color.BLACK)
                restoreModeView?.setBackgroundResource(R.drawable.border_textview_black)
            }
        } catch (ignored: Exception) {}
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow acts as back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Both buy handlers ignore the clicked view and start the same checkout.
         */
        private fun onBuyButtonClicked(activity: RemoveAdsActivity, view: View) {
            activity.startCheckout() }

        private fun onBuyLayoutClicked(activity: RemoveAdsActivity, view: View) {
            activity.startCheckout() }

        private fun onRestoreClicked(activity: RemoveAdsActivity, view: View) {
            activity.restorePurchasesFromDatabase() }

        /**
         * Maps billing results: OK with a list handles each purchase, an already owned item is
         * granted with the restore message, and cancellation or any other code, including OK with
         * a null list, shows the purchase error.
         */
        private fun onPurchasesUpdated(
            context: RemoveAdsActivity,
            billingResult: BillingResult,
            purchases: MutableList<Purchase>?
        ) {
            Log.v("TAG_INAPP", "billingResult responseCode : ${billingResult.responseCode}")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                && purchases != null) {
                for (purchase in purchases) {
                    context.handlePurchase(purchase)
                }
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
                context.showPurchaseError(1)
            } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                context.grantNoAds(2)
            } else {
                context.showPurchaseError(1)
            }
        }

        /**
         * A successful acknowledgement grants with the purchase message and logs the sale; any
         * other code shows the purchase error.
         */
        private fun onAcknowledgeResult(
            context: RemoveAdsActivity,
            billingResult: BillingResult
        ) {

            val responseCode = billingResult.responseCode
            val debugMessage = billingResult.debugMessage
            Log.v("TAG_INAPP", "response code: $responseCode")
            Log.v("TAG_INAPP", "debugMessage : $debugMessage")
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                context.grantNoAds(1)
                Log.d("TAG_INAPP", " Update the appropriate tables/databases to grant user the items")
            } else {
                Log.w("TAG_INAPP", billingResult.debugMessage)
                context.showPurchaseError(1)
            }
        }

        private fun callGrantNoAds(activity: RemoveAdsActivity, restoreMode: Int) {
            activity.grantNoAds(restoreMode) }

        /**
         * The billing result is only logged; the list alone decides the outcome.
         */
        private fun onPurchaseHistoryResponse(
            context: RemoveAdsActivity,
            billingResult: BillingResult,
            compras: MutableList<Purchase>
        ) {
            Log.v("TAG_INAPP", "$compras - $billingResult")
            // The first purchase listing the product id grants through the restore path and
            // returns; an empty list or no match shows the restore error.
            if (compras.size > 0) {
                for (purchase in compras) {
                    if (purchase.skus.contains("com.pelnevio.bibleoffline_pt_ra.item.noads")
                    ) {
                        context.grantNoAds(2)
                        return
                    }
                }
                context.showPurchaseError(2)

            } else {
                context.showPurchaseError(2)
            }
        }

        private fun callQueryInAppProducts(activity: RemoveAdsActivity) {
            activity.querySkuDetails() }

        /**
         * Product details are used only when the query succeeded and returned at least one entry;
         * the whole list is logged again for each entry.
         */
        private fun onSkuDetailsResponse(
            activity: RemoveAdsActivity,
            billingResult: BillingResult,
            skuDetailsList: List<SkuDetails>?
        ) {
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (!skuDetailsList.isNullOrEmpty()) {
                    for (details in skuDetailsList) {
                        Log.v("TAG_INAPP", "skuDetailsList : ${skuDetailsList}")
                        activity.onSkuDetailsLoaded(details)
                    }
                }
            }
        }

        /**
         * Swaps the loading spinner for the product title and the price string supplied by Play.
         */
        private fun showProductDetails(activity: RemoveAdsActivity, details: SkuDetails) {
            activity.findViewById<ProgressBar>(R.id.price_progress).visibility = View.GONE
            activity.findViewById<TextView>(R.id.product_title).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.product_title).text = details.title
            activity.findViewById<TextView>(R.id.product_price).text = details.price
        }

        /**
         * Fallback used by the Firebase listener when the account record does not confirm
         * ownership.
         */
        private fun callQueryStoredPurchases(activity: RemoveAdsActivity) {
            activity.queryInAppPurchases() }
    }
}
