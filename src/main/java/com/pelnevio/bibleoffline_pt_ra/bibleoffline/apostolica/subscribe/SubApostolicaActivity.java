/*
 * Sells the apostolica subscription through Google Play Billing, restores it from Play or from a
 * Firebase Realtime Database record, then downloads, unzips and installs its database file.
 * Billing starts in onCreate: once connected it queries the subscription's SKU, showPrice stores
 * it, and only after that can the two subscribe buttons open the purchase flow. Purchases pass
 * through onPurchasesUpdated, acknowledgePurchase and onPurchaseSuccess, which marks the purchase
 * in the "Options" preferences and starts DownloadTask. DownloadTask hands off to startUnzip and
 * UnzipTask, which end in finishInstall: it copies the .sql file into the databases folder and
 * then starts FirebaseUI sign-in or opens the main screen. A successful sign-in writes the user
 * and purchase records to the database, and both tasks share the progressDialog field, each
 * replacing it with its own dialog.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe;

import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;

import utils.BibleUtils;
import app.bible.ui.ZipExtractor;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolicaIOS;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.facebook.appevents.AppEventsLogger;
import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.IdpResponse;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

public class SubApostolicaActivity extends AppCompatActivity {

    /**
     * Request code for FirebaseUI sign-in; onActivityResult only reacts to this code, and
     * navigateToMain opens the main screen only when it receives the same value, 101.
     */
    private static final int RC_SIGN_IN = 101;

    /**
     * The "Options" preferences file holds the purchase flags, the installed version keys and the
     * raw purchase data. Every write in this class goes through the single editor created in
     * onCreate and is followed by backupManager.dataChanged(), so the backup service learns of the
     * change.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    private BackupManager backupManager;

    /**
     * Built in saveUserData from the purchase JSON kept in preferences, then written under
     * apostolica/<uid> in the database.
     */
    UserApostolica apostolicaUser;
    Boolean  purchased;
    Button btnSub,btnSub2;
    /**
     * Theme mode read from the "modo" preference in onCreate; it also picks the sign-in screen
     * theme and the colour of the restore menu text.
     */
    Integer mode;
    ProgressBar loadPriceBar;

    /**
     * Routes every purchase update to onPurchasesUpdated; it is registered on the client in
     * initBillingClient, so it receives the outcome of launchBillingFlow.
     */
    private PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> SubApostolicaActivity.this.onPurchasesUpdated(billingResult, purchases);
    BillingClient billingClient;

    /**
     * Stays null until showPrice stores the queried SKU; while it is null, launchBillingFlow does
     * nothing, so a tap on a subscribe button before the price loads has no effect.
     */
    SkuDetails skuDetails;
    /**
     * Filled from the stored purchase JSON in saveUserData just before apostolicaUser is built
     * from them.
     */
    long purchaseTime;
    String purchaseToken,orderId,packageName,productId;
    int purchaseState;
    boolean autoRenewing,saveAds;

    /**
     * onCreate replaces this with a path under BibleUtils.getBaseUrl(); every DownloadTask is
     * started with whatever value the field holds at that moment.
     */
    String zipUrl = "https://cdn.example/tapostolica/apostolica.zip";
    /**
     * All four paths are set in onCreate under getFilesDir(): downloadedZipPath is where
     * DownloadTask writes the archive, filesPath is the folder UnzipTask extracts into.
     */
    String unzipFolderPath = "";
    String downloadedZipPath = "";
    String filesPath = "";
    String absoluteFilesPath = "";

    /**
     * Built-in campaign values; onCreate overwrites the text, days and keys only when Remote
     * Config returns a non-empty string, and always overwrites the enabled flag and the min and
     * max bounds.
     */
    Boolean campaignEnabled = false;
    String campaignText = "Jejum dos Celeiros Transbordantes";
    String campaignDays = "30";
    String campaignKeys = "jejumrenascer,celeiros,riopequeno,radio,tv";
    long campaignMin = 0,campaignMax = 0;

    /**
     * Shared by DownloadTask and startUnzip; each replaces it with a new dialog, and the later
     * dismiss calls act on whichever dialog is current.
     */
    private ProgressDialog progressDialog;

    /**
     * The token arrives asynchronously, and only a successful fetch calls saveUserData, so a
     * failed fetch writes nothing to the database.
     */
    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> saveUserData(token));
    }

    /**
     * The result of the purchase screen does not come back here but through purchaseListener into
     * onPurchasesUpdated.
     */
    private void launchBillingFlow() {

        if (this.skuDetails != null) {
            BillingFlowParams billingParams = BillingFlowParams.newBuilder().setSkuDetails(this.skuDetails).build();

            this.billingClient.launchBillingFlow(this, billingParams);
        }

    }

    /**
     * Copies in 1 KB chunks until read returns a non-positive count, overwriting the destination;
     * a failure while writing closes the output and is rethrown wrapped in an IOException.
     */
    public static void copyFile(File sourceFile, File destFile)
            throws IOException {

        InputStream is = null;
        OutputStream os = null;

        is = new FileInputStream(sourceFile);

        try {
            os = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
            }catch (Exception ae){
                os.close();
                throw new IOException(ae);
            }
            os.flush();
            os.close();
        }catch (Exception ae){
            is.close();
            throw new IOException(ae);
        }
        is.close();
    }

    /**
     * Last step of installation, reached after a successful unzip or directly from onCreate when
     * the extracted .sql file already exists.
     */
    private void finishInstall(String versao,String nomeMontado)
    {
        try {

            String source = this.getFilesDir().toString() + "/unzipFolder/files/bancodedados";
            String finalFileName = "/" + "apostolica" + ".sql";
            String destination = getFilesDir().getPath();
            // Cuts the last path segment from the files directory, so a files dir of /x/app/files
            // gives /x/app, and the copy lands at /x/app/databases/apostolica.split.
            String dba = destination.substring(0, destination.lastIndexOf("/"));
            String dbnovo = dba + "/databases/" + "apostolica" + ".split";
            String sqlPath = (source + finalFileName);
            File arquivoAntigo = new File(sqlPath);
            File arquivoNovo = new File(dbnovo);
            copyFile(arquivoAntigo, arquivoNovo);

            // Records the installed version code and display name; any exception before this
            // point, such as a missing .sql file, skips these writes and shows the download error
            // instead.
            prefsEditor.putString("versaosAPOCOD",versao);
            prefsEditor.putString("versaosAPONAME",nomeMontado);

            prefsEditor.putString("versaob",versao);
            FirebaseMessaging.getInstance().subscribeToTopic("PTapostolica");
            // commit writes the keys synchronously before the sign-in screen or the main screen
            // starts.
            prefsEditor.commit();
            prefsEditor.apply();
            backupManager.dataChanged();

            // With nobody signed in, sign-in runs first and its success then opens the main screen
            // through handleSignInResult; otherwise the main screen opens at once, CLEAR_TOP
            // dropping activities above an existing instance.
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                startSignIn(RC_SIGN_IN);
            } else {
                Intent main = new Intent(SubApostolicaActivity.this, YourAppMainActivity.class);
                main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(main);
            }

        }catch (Exception e){
            // The inner try keeps a failure to show the snackbar, for example when the view is
            // gone, from escaping this method.
            try {
                Snackbar.make(findViewById(android.R.id.content), getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
            }catch (Exception xa){

            }
        }
    }

    /**
     * Code 2 means Play reported no active subscription during a restore, so the database record
     * is checked as a fallback; any other code only reports that the purchase did not succeed.
     */
    private void handleRestoreResult(Integer responseCode) {
        try {
            if (responseCode.intValue() == 2) {
                FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                if (user == null) {
                    Snackbar.make(findViewById(R.id.coordinator), this.getString(R.string.restore_purchase_no_config), Snackbar.LENGTH_LONG).show();
                    return;
                }
                // A single read of apostolica/<uid>; the listener is removed after the first
                // result, so later database changes are not seen here.
                FirebaseDatabase.getInstance().getReference().child("apostolica").child(user.getUid()).addListenerForSingleValueEvent(new ValueEventListener()
                {
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Snackbar.make(SubApostolicaActivity.this.findViewById(R.id.coordinator), SubApostolicaActivity.this.getString(R.string.restore_purchase_no_config), Snackbar.LENGTH_LONG).show();
                    }

                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Boolean booleanValue;
                        try {
                            booleanValue = Boolean.FALSE;
                            // A missing node gives null, which leaves booleanValue false and leads
                            // to the "no purchase found" snackbar.
                            UserApostolicaIOS userApostolicaIOS = dataSnapshot.getValue(UserApostolicaIOS.class);
                            if (userApostolicaIOS != null) {
                                String str = userApostolicaIOS.tipo;
                                boolean bool = userApostolicaIOS.ativado;
                                // iOS subscriptions stay valid up to 40 days past their expiration date
                                if (bool && str.contentEquals("ios") && (new Date().getTime() - userApostolicaIOS.expirationDateMs) / 86400000L >= 40L)
                                    bool = false;
                                booleanValue = bool;
                                if (bool) {
                                    booleanValue = bool;
                                    // this access type is only valid for one day past its expiration date
                                    if (str.contentEquals("senha: PLACEHOLDER_PASSWORD")) {
                                        booleanValue = bool;
                                        // Whole days since expiry are counted with integer
                                        // division: 23 hours past expiry gives 0 and stays valid,
                                        // 25 hours gives 1 and is refused; an expiry still in the
                                        // future gives a negative count and stays valid.
                                        if ((new Date().getTime() - userApostolicaIOS.expirationDateMs) / 86400000L >= 1L)
                                            booleanValue = false;
                                    }
                                }
                            }
                            // A valid record sets both purchase flags, writes them and starts the
                            // download, which ends in finishInstall exactly as a new purchase
                            // does.
                            if (booleanValue) {
                                SubApostolicaActivity.this.prefsEditor.putBoolean("compra_apostolica", true);
                                SubApostolicaActivity.this.prefsEditor.putBoolean("compra_apostolica_ios", true);
                                SubApostolicaActivity.this.prefsEditor.commit();
                                SubApostolicaActivity.this.prefsEditor.apply();
                                SubApostolicaActivity.this.backupManager.dataChanged();
                                new SubApostolicaActivity.DownloadTask().execute(new String[]{SubApostolicaActivity.this.zipUrl});
                            } else {
                                Snackbar.make(SubApostolicaActivity.this.findViewById(R.id.coordinator), SubApostolicaActivity.this.getString(R.string.restore_purchase_no_config), Snackbar.LENGTH_LONG).show();
                            }
                        } catch (Exception exception) {
                        }
                    }
                });
            } else {
                Snackbar.make(findViewById(R.id.coordinator), getString(R.string.purchase_no_successful), Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shared end point of a new purchase (mode 1) and a restore (mode 2): both mark the purchase,
     * keep the purchase text for saveUserData and start the download; only the message and the
     * analytics event differ.
     */
    private void onPurchaseSuccess(Integer mode, String purchasedata) {
        this.prefsEditor.putBoolean("compra_apostolica", true);
        this.prefsEditor.putString("purchaseData", purchasedata);
        this.prefsEditor.commit();
        this.backupManager.dataChanged();

        new DownloadTask().execute(new String[] { this.zipUrl });

        // Mode 2 comes from a restore, so no purchase event is logged and the restore message is
        // shown.
        if (mode.intValue() == 2) {
            Snackbar.make(findViewById(R.id.coordinator), getString(R.string.restore_purchase_config), Snackbar.LENGTH_LONG).show();
        } else {
            try {
                // Logs a fixed value of 9.99 in BRL for every new purchase, whatever price Play
                // showed; a logging failure is ignored so the success message still appears.
                AppEventsLogger.newLogger(this).logPurchase(BigDecimal.valueOf(9.99), Currency.getInstance("BRL"));
            }catch (Exception e){}
            Snackbar.make(findViewById(R.id.coordinator), getString(R.string.purchase_successful), Snackbar.LENGTH_LONG).show();
        }
    }

    private List<String> getEmailScope() {
        List<String> list = new ArrayList();
        list.add("email");
        return list;
    }

    private List<String> getNoScopes() {
        return new ArrayList<>();
    }

    /**
     * Offers Google without extra scopes, Facebook asking for the email permission, and email
     * sign-in that requires a name and allows new accounts.
     */
    private List<AuthUI.IdpConfig> buildAuthProviders() {
        List<AuthUI.IdpConfig> list = new ArrayList();
        list.add(new AuthUI.IdpConfig.GoogleBuilder().setScopes(getNoScopes()).build());
        list.add((new AuthUI.IdpConfig.FacebookBuilder()).setPermissions(getEmailScope()).build());
        list.add((new AuthUI.IdpConfig.EmailBuilder()).setRequireName(true).setAllowNewAccounts(true).build());
        return list;
    }

    /**
     * resultCode -1 is Activity.RESULT_OK; a null response means the user left the sign-in screen,
     * and error code 1 is FirebaseUI's no-network code.
     */
    private void handleSignInResult(int resultCode, Intent data, int requestCode) {
        IdpResponse idpResponse = IdpResponse.fromResultIntent(data);
        if (resultCode == -1) {
            // The token fetch runs asynchronously, so the main screen may open before saveUserData
            // writes the user record.
            fetchFcmToken();
            navigateToMain(requestCode);
        } else if (idpResponse == null) {
            showSnackbar(R.string.sign_in_cancelled);
        } else if (idpResponse.getError().getErrorCode() == 1) {
            showSnackbar(R.string.no_internet_connection);
        } else {
            showSnackbar(R.string.unknown_error);
        }
    }

    /**
     * Only purchases in state 1 (purchased) that are not yet acknowledged are acknowledged;
     * pending or already acknowledged purchases in an update are skipped and do not reach
     * onPurchaseSuccess from here.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == 1 &&
                !purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            billingClient.acknowledgePurchase(acknowledgeParams, billingResult -> SubApostolicaActivity.this.onAcknowledged(purchase, billingResult));
        }
    }

    /**
     * Only a successful acknowledgement (code 0) unlocks content, passing the purchase's text as
     * the data kept for saveUserData.
     */
    private void onAcknowledged(Purchase purchase, BillingResult billingResult) {
        billingResult.getResponseCode();
        billingResult.getDebugMessage();
        if (billingResult.getResponseCode() == 0)
            onPurchaseSuccess(Integer.valueOf(1), purchase.toString());
    }

    /**
     * Billing codes: 0 is OK, 1 means the user cancelled, 7 means the item is already owned;
     * cancellation and every other error show the "purchase not successful" message.
     */
    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == 0 && purchases !=
                null) {
            Iterator<Purchase> iterator = purchases.iterator();
            while (iterator.hasNext())
                acknowledgePurchase(iterator.next());
        } else if (billingResult.getResponseCode() == 1) {
            handleRestoreResult(Integer.valueOf(1));
        } else if (billingResult.getResponseCode() == 7) {
            // Already owned is treated as a restore, but the stored purchase data is then the
            // literal word "purchaseData", which saveUserData's JSON parse rejects, so no
            // apostolica record is written on this path.
            onPurchaseSuccess(Integer.valueOf(2), "purchaseData");
        } else {
            handleRestoreResult(Integer.valueOf(1));
        }
    }

    private void openTerms(View view) {
        BibleUtils.openLink(this, "https://site.example/terms/", getString(R.string.terms_use));
    }

    /**
     * Only one SKU is requested, so showPrice normally runs once; an error code leaves the loading
     * bar visible.
     */
    private void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (billingResult.getResponseCode() == 0 && !skuDetailsList.isEmpty()) {
            Iterator<SkuDetails> iterator = skuDetailsList.iterator();
            while (iterator.hasNext())
                showPrice(iterator.next());
        }
    }


    /**
     * Restore check: the first subscription with the apostolica SKU that is purchased and
     * acknowledged counts as restored; the billing result code is not read, and an empty list
     * falls through to the database check with code 2.
     */
    private void onPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
        if (purchases.size() > 0) {
            Iterator<Purchase> iterator = purchases.iterator();
            while (iterator.hasNext()) {
                Purchase purchase = iterator.next();
                Log.v("TAG_INAPP",purchase.toString());
                if (purchase.getSkus().contains("com.pelnevio.bibleoffline_pt_ra.item.apostolica") &&
                        purchase.getPurchaseState() == 1 && purchase.isAcknowledged()) {
                    Log.v("TAG_INAPP","Entrei No if");
                    onPurchaseSuccess(Integer.valueOf(2), purchase.toString());
                    return;
                }
            }
        }
        Log.v("TAG_INAPP","2 Failed");
        handleRestoreResult(Integer.valueOf(2));
    }


    /**
     * Runs only after a successful sign-in, so getCurrentUser() is expected to return a user here.
     */
    private void saveUserData(String fcmToken) {
        String country = "";

        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        String str = firebaseUser.getUid();
        String language = Locale.getDefault().getLanguage();


        try {
            // Country comes from the network's ISO code; when no telephony service or code is
            // available it stays empty and is left out of the update.
            TelephonyManager telephonyManager = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
            if(telephonyManager != null){
                country = telephonyManager.getNetworkCountryIso();
            }
        }catch (Exception e){
            country = "";
        }

        DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        DatabaseReference ph = ref.child("users").child(str);
        // Keys beginning with "/" are paths, so updateChildren also sets
        // users/<uid>/notificationTokens/<token> and users/<uid>/versions/apostolica in the same
        // merge, leaving other children of the user node untouched.
        Map<String, Object> userMap = new HashMap<>();

        if (!TextUtils.isEmpty(firebaseUser.getDisplayName())) {
            userMap.put("username", firebaseUser.getDisplayName());
        }
        if (!TextUtils.isEmpty(firebaseUser.getEmail())) {
            userMap.put("email", firebaseUser.getEmail());
        }
        if (!TextUtils.isEmpty(language)) {
            userMap.put("language", language);
        }
        if (!TextUtils.isEmpty(fcmToken)) {
            userMap.put("tokenid", fcmToken);
            userMap.put("/notificationTokens/" + fcmToken, "true");
        }
        if (!TextUtils.isEmpty(country)) {
            userMap.put("country", country);
        }
        userMap.put("version","apostolica");
        userMap.put("/versions/apostolica","true");
        userMap.put("os","android");
        ph.updateChildren(userMap);

        // Purchase JSON stored by onPurchaseSuccess; any missing key or parse failure is swallowed
        // and only the apostolica record is skipped.
        String jsonUserApostolica = prefs.getString("purchaseData", null);
        if (jsonUserApostolica != null && jsonUserApostolica != "") {
            try {
                JSONObject jo = new JSONObject(jsonUserApostolica);
                orderId = jo.getString("orderId");
                packageName = jo.getString("packageName");
                productId = jo.getString("productId");
                purchaseTime = jo.getLong("purchaseTime");
                purchaseState = jo.getInt("purchaseState");
                purchaseToken = jo.getString("purchaseToken");
                autoRenewing = jo.getBoolean("autoRenewing");

                apostolicaUser = new UserApostolica(orderId,
                        packageName,
                        productId,
                        purchaseTime,
                        purchaseState,
                        purchaseToken,
                        autoRenewing,
                        "android",
                        true, fcmToken);

                // setValue replaces the whole apostolica/<uid> node, the same node
                // handleRestoreResult later reads on restore.
                ref.child("apostolica").child(str).setValue(apostolicaUser);
            }catch (Exception jexp){
            }

        }
    }

    /**
     * Asks for the single apostolica item as a "subs" subscription; the answer reaches
     * onSkuDetailsResponse.
     */
    private void querySkuDetails() {
        ArrayList<String> arrayList = new ArrayList();
        arrayList.add("com.pelnevio.bibleoffline_pt_ra.item.apostolica");
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(arrayList).setType("subs");
        this.billingClient.querySkuDetailsAsync(builder.build(), (billingResult, skuDetails) -> SubApostolicaActivity.this.onSkuDetailsResponse(billingResult, skuDetails));
    }

    /**
     * Asks Play for the account's current subscriptions; onPurchasesResponse decides between a
     * direct restore and the database fallback.
     */
    private void queryPurchases() {
        Log.v("TAG_INAPP","1");
        this.billingClient.queryPurchasesAsync("subs", (billingResult, purchases) -> SubApostolicaActivity.this.onPurchasesResponse(billingResult, purchases));
    }

    /**
     * Builds the client with the purchase listener and pending purchases enabled, then connects;
     * the price query is chained to the connection callback.
     */
    private void initBillingClient() {
        this.billingClient = BillingClient.newBuilder(this)
                .setListener(this.purchaseListener)
                .enablePendingPurchases()
                .build();
        startBillingConnection();
    }

    /**
     * Any failure to find the content view or show the snackbar is swallowed.
     */
    private void showSnackbar(int stringRes) {
        try {
            Snackbar.make(findViewById(android.R.id.content), stringRes, Snackbar.LENGTH_LONG).show();
        }catch (Exception e){}
    }


    /**
     * Only a successful setup (code 0) leads to the price query; on any other result or a
     * disconnect the loading bar stays visible and skuDetails stays null, so the subscribe buttons
     * do nothing.
     */
    private void startBillingConnection() {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0)
                    SubApostolicaActivity.this.querySkuDetails();
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Only the sign-in request code opens the main screen; any other code does nothing.
     */
    private void navigateToMain(int code) {
                if(code == 101){
                    {
                        Intent main = new Intent(SubApostolicaActivity.this, YourAppMainActivity.class);
                        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(main);
                    }
                }
    }


    /**
     * Runs on the UI thread because it changes views; storing skuDetails here is what enables the
     * subscribe buttons, and the label is Play's formatted price followed by the per-month text.
     */
    private void showPrice(SkuDetails par) {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    skuDetails = par;
                    TextView apo_price = (TextView) findViewById(R.id.apo_price);
                    loadPriceBar.setVisibility(View.GONE);
                    apo_price.setText(String.format("%s %s",skuDetails.getPrice(),SubApostolicaActivity.this.getString(R.string.apo_mes)));
                }
            });
        }catch (Exception e){
            Log.v("TAG_INAPP",e.getLocalizedMessage());
        }
    }

    /**
     * Logs the checkout event before the purchase screen opens; a logging failure does not stop
     * checkout.
     */
    protected void startCheckout() {
        try {
            AppEventsLogger.newLogger(this).logEvent("fb_mobile_initiated_checkout");
        }catch (Exception e){}

        launchBillingFlow();

    }

    /**
     * Themes the FirebaseUI screen from the current mode, enables Smart Lock, and returns the
     * result to onActivityResult under the given code.
     */
    protected void startSignIn(int code) {
        startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()
                        .setTheme(BibleUtils.themeForMode(mode, false))
                        .setLogo(R.mipmap.ic_launcher)
                        .setAvailableProviders(buildAuthProviders())
                        .setTosUrl(BibleUtils.getTosUrl())
                        .setPrivacyPolicyUrl(BibleUtils.getPrivacyPolicyUrl())
                        .setIsSmartLockEnabled(true, true)
                        .build(),
                code);
    }

    /**
     * Only sign-in results are handled; billing results do not come through this method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(resultCode,data,requestCode);
        }
    }

    /**
     * Restore entry point from the menu's action view; any exception from the query is swallowed.
     */
    private View.OnClickListener restoreClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                SubApostolicaActivity.this.queryPurchases();
            }catch (Exception e){

            }
        }
    };


    /**
     * The flow can also start from intent extras: "download" marks the purchase and downloads,
     * while "copy" finishes the install if the .sql file is already extracted and downloads
     * otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.backupManager = new BackupManager(this);
        this.prefs = getSharedPreferences("Options", 0);
        this.saveAds = this.prefs.getBoolean("salvarads", false);
        this.prefsEditor = this.prefs.edit();

        purchased = prefs.getBoolean("compra_apostolica", false);

        // setTheme must run before super.onCreate and setContentView to affect this screen; mode 0
        // keeps the manifest theme.
        this.mode = Integer.valueOf(this.prefs.getInt("modo", 0));
        if (this.mode >= 1)
            setTheme(BibleUtils.themeForMode(this.mode, true));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_apostolica);


        // The download address and the header image are both built from the same base URL.
        String pathUtil = BibleUtils.getBaseUrl();
        zipUrl = pathUtil+"/tapostolica/apostolica.zip";

        setTitle("");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ImageView imagemTopo = (ImageView) findViewById(R.id.imagemTopo);

        Picasso.get()
                .load(pathUtil+"/res/drawable/geral/bibliaapostolica.jpg")
                .placeholder(R.drawable.degrade_bgrey)
                .error(R.drawable.degrade_bgrey)
                .into(imagemTopo);

        unzipFolderPath = getFilesDir() + "/unzipFolder/";
        downloadedZipPath = getFilesDir() + "/DownloadedZip";
        filesPath = getFilesDir() + "/unzipFolder/files/";
        absoluteFilesPath = getFilesDir().getAbsolutePath() + "/unzipFolder/files/";

        loadPriceBar = (ProgressBar) findViewById(R.id.loadPrice);
        loadPriceBar.setVisibility(View.VISIBLE);

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // Empty Remote Config values keep the built-in defaults set on the fields.
        if(!(mFirebaseRemoteConfig.getString("diasapostolica").isEmpty())){
            campaignDays = mFirebaseRemoteConfig.getString("diasapostolica");
        }

        if(!(mFirebaseRemoteConfig.getString("campanhaapostolicatexto").isEmpty())){
            campaignText = mFirebaseRemoteConfig.getString("campanhaapostolicatexto");
        }

        if(!(mFirebaseRemoteConfig.getString("campanhaapostolicakeys").isEmpty())){
            campaignKeys = mFirebaseRemoteConfig.getString("campanhaapostolicakeys");
        }

        // These are always read, so they become whatever Remote Config returns for the keys,
        // defaults included.
        campaignMin = mFirebaseRemoteConfig.getLong("campanhaapostolicamin");
        campaignMax = mFirebaseRemoteConfig.getLong("campanhaapostolicamax");

        campaignEnabled = mFirebaseRemoteConfig.getBoolean("campanhaapostolica");

        this.btnSub = (Button) findViewById(R.id.btnSub);
        this.btnSub.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SubApostolicaActivity.this.startCheckout();
            }
        });

        this.btnSub2 = (Button) findViewById(R.id.btnSub2);

        this.btnSub2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SubApostolicaActivity.this.startCheckout();
            }
        });

        // The second button's label inserts the campaign days, for example "30" when Remote Config
        // has no value.
        btnSub2.setText(getString(R.string.apo_botao,campaignDays));
        // Billing starts only after the buttons are wired, but the buttons stay inert until the
        // price query returns.
        initBillingClient();

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            Boolean download = extras.getBoolean("download",false);
            Boolean copy = extras.getBoolean("copy",false);

            if(download){
                this.prefsEditor.putBoolean("compra_apostolica", true);
                this.prefsEditor.commit();

                this.backupManager.dataChanged();

                new DownloadTask().execute(new String[] { this.zipUrl });
            }

            if(copy){
                String source = getFilesDir().toString()+"/unzipFolder/files/bancodedados";
                String finalFileName = "/"+"apostolica"+".sql";

                // With the extracted .sql file present, installation is finished without
                // downloading again.
                if(new File(source+finalFileName).exists()){
                    finishInstall("apostolica","AP-ARA");
                }else {
                    this.prefsEditor.putBoolean("compra_apostolica", true);
                    this.prefsEditor.commit();

                    this.backupManager.dataChanged();

                    new DownloadTask().execute(new String[] { this.zipUrl });
                }
            }
        }

        ((TextView)findViewById(R.id.apoinfo)).setOnClickListener(view -> SubApostolicaActivity.this.openTerms(view));
    }

    /**
     * The restore entry is a custom action view, so its click listener and dark or light colours
     * are set by hand; any failure here leaves the menu without the restore listener.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.sub_apostolica, menu);
            View view = MenuItemCompat.getActionView(menu.findItem(R.id.restore_menu));
            TextView textView = (TextView) view.findViewById(R.id.restore_mode_niv);
            textView.setOnClickListener(this.restoreClickListener);


            if(BibleUtils.isDarkTheme(mode)){
                textView.setTextColor(Color.WHITE);
                textView.setBackgroundResource(R.drawable.border_textview_white);
            }else{
                textView.setTextColor(Color.BLACK);
                textView.setBackgroundResource(R.drawable.border_textview_black);
            }

        }catch (Exception e){}

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The toolbar's home arrow behaves like the back button; every other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        onBackPressed();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * doInBackground always returns null, so the outcome is passed to onPostExecute through teste,
     * which is "true" only when the whole file was written.
     */
    class DownloadTask extends AsyncTask<String, String, String> {
        String teste = "";
        DownloadTask() {  }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // The connection is used only to read the content length; the data itself is read
                // through a second stream from url.openStream().
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // getContentLength() returns -1 when the server sends no length, which makes the
                // published percentages negative.
                int lenghtOfFile = connection.getContentLength();

                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = null;
                try {
                    output = new FileOutputStream(SubApostolicaActivity.this.downloadedZipPath);

                    byte[] data = new byte[1024];

                    long total = 0;

                    int count;
                    // Progress is total*100/length in long arithmetic, so 524,288 of 2,097,152
                    // bytes gives 25; a length of 0 throws ArithmeticException, which the outer
                    // catch treats as a failed download.
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        // publishing the progress....
                        // After this onProgressUpdate will be called
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        // writing data to file
                        output.write(data, 0, count);
                    }
                } finally {
                    // closing streams
                    if (output != null) {
                        // The output is closed only if it was opened; the input is closed either
                        // way, including after a read failure.
                        output.close();
                    }
                    input.close();
                }

                // Reached only after the full copy, so an interrupted download leaves teste
                // "false" and no unzip starts.
                teste = "true";

            } catch (Exception e) {
                teste = "false";
                return null;
            }
            return null;
        }



        /**
         * Dismisses the download dialog, then starts the unzip only on success; a failed download
         * just closes the dialog without any message.
         */
        @Override
        protected void onPostExecute(String file_url) {
            try {
                progressDialog.dismiss();
                if(teste.equalsIgnoreCase("true")){
                    try {
                        startUnzip();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }catch (Exception e){
            }
        }

        /**
         * Updating progress bar
         * */
        protected void onProgressUpdate(String... progress) {
            // Progress text that does not parse is ignored and the bar keeps its last value.
            try {
                progressDialog.setProgress(Integer.parseInt(progress[0]));
            }catch (Exception e){
            }
        }

        /**
         * Non-cancellable horizontal dialog, so the user cannot leave while the archive downloads.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog = new ProgressDialog(SubApostolicaActivity.this);
                progressDialog.setMessage("Downloading...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }catch (Exception e){
            }
        }

    }

    /**
     * Unzips the downloaded archive off the main thread and reports success as a Boolean to
     * onPostExecute.
     */
    private class UnzipTask extends AsyncTask<String, Void, Boolean> {

        /**
         * A directory that cannot be created throws a RuntimeException, which doInBackground's
         * catch turns into a false result.
         */
        private void ensureDirectory(File dest) {
            if (!dest.exists() && !dest.mkdirs()) {
                throw new RuntimeException("Can not create dir " + dest);
            }
        }

        /**
         * Directory entries only create their folder; file entries first create any missing parent
         * folders, then copy the bytes in 8 KB chunks, closing both streams even on failure.
         */
        private void extractEntry(ZipFile zipFile, ZipEntry zipEntry, String outputDir) throws IOException {
            if (zipEntry.isDirectory()) {
                ensureDirectory(new File(outputDir, zipEntry.getName()));
                return;
            }

            File outputFile = new File(outputDir, zipEntry.getName());

            if (!outputFile.getParentFile().exists()) {
                ensureDirectory(outputFile.getParentFile());
            }

            BufferedInputStream bufferedInputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
            try {
                BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = bufferedInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            } finally {
                bufferedInputStream.close();
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // params[0] is the downloaded archive and params[1] the output folder, as passed by
            // startUnzip.
            String zipPath = params[0];
            String outputDir = params[1];
            File zipFile = new File(zipPath);

            try {
                ZipFile zipFileObj = new ZipFile(zipFile);
                try {
                    for (Enumeration<? extends ZipEntry> e = zipFileObj.entries(); e.hasMoreElements(); ) {
                        ZipEntry zipEntry = e.nextElement();

                        if (!(new File(zipFile.getCanonicalPath(), zipEntry.getName()).getCanonicalPath() + File.separator).startsWith(zipFile.getCanonicalPath() + File.separator)) {
                            return false;
                        }

                        extractEntry(zipFileObj, zipEntry, outputDir);
                    }
                } finally {
                    zipFileObj.close();
                }
                // Runs after every entry is extracted and the ZipFile is closed; any exception
                // from it makes the task report failure.
                ZipExtractor extractor = new ZipExtractor(downloadedZipPath, filesPath, zipFile.getCanonicalPath());
                extractor.extract();

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        /**
         * Success finishes the install, failure shows the download error; the spinner from
         * startUnzip is dismissed in both cases unless an earlier step throws.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            try {
                if (success != null && success) {
                    finishInstall("apostolica","AP-ARA");
                } else {
                    Snackbar.make(findViewById(android.R.id.content), getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
                }
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }
    /**
     * Shows a non-cancellable spinner, then extracts the archive at downloadedZipPath into
     * filesPath on a background thread; any failure while setting this up is swallowed, leaving no
     * result shown.
     */
    public void startUnzip() throws IOException {

        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.show();

            new UnzipTask().execute(downloadedZipPath, filesPath,
                    absoluteFilesPath);
        } catch (Exception e) {
        }
    }
}
