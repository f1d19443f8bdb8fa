/*
 * Shows a searchable list of Bible versions, built from a bundled string array plus any "sqlite_"
 * files found in the app's external versions folder, and marks each row as downloaded or not.
 * onCreateView loads the "Options" preferences and builds the static versionItems list and its
 * adapter, and the menu, search, click and resume handlers all rely on those. After a sign-in
 * result, or when the intent carries a "versaodownload" extra, the fragment waits 100 ms and then
 * performs a click on the matching row's item view. A successful sign-in also fetches a messaging
 * token and writes user and purchase data to the Realtime Database, keyed by the user's uid.
 */
package app.audio.download;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.model.UserApostolica;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.file.FileExploreActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import utils.BibleUtils;
import app.bible.ui.BookInfo;
import app.bible.ui.VersionListAdapter;

import org.json.JSONObject;

import com.firebase.ui.auth.IdpResponse;

/**
 * Lista das versões da Bíblia disponíveis, com busca e importação de arquivos.
 */
public class VersionListFragment extends Fragment implements SearchView.OnQueryTextListener {

    /**
     * Read from the "section_number" argument in onCreate; only section 1 inflates the options
     * menu.
     */
    int sectionNumber = 1;
    private BackupManager backupManager;
    /**
     * Editor on the "Options" preferences, created in onCreateView and committed there right after
     * the visited-screen counter is raised.
     */
    private SharedPreferences.Editor prefsEditor;
    View rootView;
    RecyclerView recyclerView;
    /**
     * Static, so every instance shares the full unfiltered list from the latest onCreateView.
     * Search hands the adapter filtered copies, collapsing the search view restores this list, and
     * onViewCreated looks up the intent's version code in it.
     */
    private static List<BookInfo> versionItems;
    private ViewGroup container;
    private SharedPreferences prefs;
    private Context appContext;
    private FirebaseAuth auth;
    /**
     * Parallel arrays indexed by row position, filled from the ";"-separated fields of each entry:
     * code is field 0, name field 1, description field 2, source field 3.
     */
    String[] langNames, langCodes, langDescriptions, langSources;
    /**
     * 1 when the row counts as downloaded (a "<code>.jpg" file exists in the versions folder, or
     * the row is at index 1), otherwise 0.
     */
    Integer[] langDownloaded ;
    /**
     * Version code stored under "versaob", defaulting to the R.string.versaob resource; the row
     * with this code gets the save icon and is scrolled to.
     */
    String savedVersion;
    Integer defaultIndex;
    /**
     * Index of the last row whose code equals savedVersion; stays 0 when no row matches.
     */
    int selectedIndex;
    int selectedPosition;
    int lastIndex;
    int savedViewIndex;
    boolean hasPendingPurchase;
    /**
     * Total row count: bundled entries, plus the one Sqlite header row and one row per imported
     * file when any imported file exists.
     */
    int languageCount;
    /**
     * Filled from the stored purchase JSON inside syncUserProfile before the UserApostolica record
     * is built.
     */
    String purchaseOrderId, purchasePackageName, purchaseProductId, purchaseToken;
    int purchaseState;
    long purchaseTime;
    boolean autoRenewing;
    UserApostolica userPurchase;
    VersionListAdapter adapter;
    /**
     * Value read from "modo". Row icons are tinted white only when it is exactly 1, while the menu
     * passes it to BibleUtils.isDarkTheme instead.
     */
    Integer themeMode;
    Boolean saveAds;

    /**
     * Requires a signed-in user, because that user's uid keys both paths written here. Called from
     * fetchTokenAndSync once the messaging token is known. All profile fields go into one map and
     * one updateChildren call, so they are applied together. Fields absent from the map keep their
     * stored values, unlike with setValue. The result of the write is not observed.
     */
    private void syncUserProfile(String versiondown, String token) {

        Log.v("token", token);

        // Recupera os dados do usuário atualmente logado
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        String userId = firebaseUser.getUid();
        String goldType = "";
        // Device locale language, e.g. "pt". Empty values are left out of the map below, so they
        // never clear a field already stored.
        String language = Locale.getDefault().getLanguage();
        String country = "";
        // The country comes from the network operator's ISO code. Any exception, or a missing
        // telephony service, leaves it empty, so the "country" key is skipped.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                country = telephonyManager.getNetworkCountryIso();
            }
        } catch (Exception ex) {
        }

        // Referência raiz do Realtime Database
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();

        // Referência específica ao nó do usuário
        DatabaseReference userRef = rootRef.child("users").child(userId);

        // Prepara os dados para atualizar no banco
        Map<String, Object> userUpdates = new HashMap<>();

        // Adiciona displayName se disponível
        String displayName = firebaseUser.getDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            userUpdates.put("username", displayName);
        }

        // Adiciona email se disponível
        String email = firebaseUser.getEmail();
        if (!TextUtils.isEmpty(email)) {
            userUpdates.put("email", email);
        }

        // Adiciona idioma
        if (!TextUtils.isEmpty(language)) {
            userUpdates.put("language", language);
        }

        // Adiciona token de notificação
        if (!TextUtils.isEmpty(token)) {
            userUpdates.put("tokenid", token);
            // Keys starting with "/" are child paths in updateChildren. Token T sets "tokenid" to
            // T and adds notificationTokens/T = "true", so earlier tokens stay listed while
            // tokenid holds only the latest.
            userUpdates.put("/notificationTokens/" + token, "true");
        }

        // Adiciona país
        if (!TextUtils.isEmpty(country)) {
            userUpdates.put("country", country);
        }

        // Adiciona versão se fornecida
        if (!TextUtils.isEmpty(versiondown)) {
            // Same pattern as the token: versiondown "ara" overwrites "version" with "ara" and
            // adds versions/ara = "true", so the set of versions keeps growing across sign-ins.
            userUpdates.put("version", versiondown);
            userUpdates.put("/versions/" + versiondown, "true");
        }

        // Adiciona tipo de sistema operacional
        userUpdates.put("os", "android");

        // Atualiza todos os dados de uma só vez
        userRef.updateChildren(userUpdates);

        // Adiciona compra relacionada (se houver)
        String purchaseData = prefs.getString("purchaseData", null);
        // A null "purchaseData" preference skips the purchase write entirely.
        if (purchaseData != null && purchaseData != "") {
            try {
                // Each getX call throws when its key is missing or has the wrong type. The catch
                // then drops the whole purchase write, though fields read before the failure stay
                // set on the fragment.
                JSONObject purchasearcadata = new JSONObject(purchaseData);

                // Recupera os campos do objeto JSON e associa ao usuário
                purchaseOrderId = purchasearcadata.getString("orderId");
                purchasePackageName = purchasearcadata.getString("packageName");
                purchaseProductId = purchasearcadata.getString("productId");
                purchaseTime = purchasearcadata.getLong("purchaseTime");
                purchaseState = purchasearcadata.getInt("purchaseState");
                purchaseToken = purchasearcadata.getString("purchaseToken");
                autoRenewing = purchasearcadata.getBoolean("autoRenewing");
                goldType = "android";
                userPurchase = new UserApostolica(purchaseOrderId,
                        purchasePackageName,
                        purchaseProductId,
                        purchaseTime,
                        purchaseState,
                        purchaseToken,
                        autoRenewing,
                        goldType,
                        true,
                        token
                );

                // Salva dados da compra na seção "apostolica" com a chave do usuário
                DatabaseReference purchaseRef = rootRef.child("apostolica").child(userId);
                // setValue replaces the entire apostolica/<uid> node with this record, so children
                // not present in the serialized object are removed.
                purchaseRef.setValue(userPurchase);
            } catch (Exception ex) {

            }
        }

    }


    /**
     * Case-insensitive substring match over title, subtitle and key, which hold entry fields 2, 3
     * and 1; the code in description (field 0) is not searched. Returns a new list in the original
     * order and leaves the input untouched. An empty query matches every row because contains("")
     * is true, and "sqlite" matches every imported row through its "Sqlite" subtitle.
     */
    private List<BookInfo> filterVersions(List<BookInfo> versions, String filterText) {

        filterText = filterText.toLowerCase();
        List<BookInfo> filteredVersions = new ArrayList<>();

        for (BookInfo version : versions) {

            String title = version.getTitle().toLowerCase();
            String language = version.getSubtitle().toLowerCase();
            String description = version.getKey().toLowerCase();

            if (title.contains(filterText) || language.contains(filterText) || description.contains(filterText)) {
                filteredVersions.add(version);
            }
        }
        return filteredVersions;
    }

    /**
     * Handles the sign-in result forwarded from onActivityResult. On RESULT_OK it re-clicks the
     * row stored under "positionlang" (default 1) through scrollAndClickItem. Otherwise it shows
     * exactly one snackbar and returns: cancelled for a null response, no connection for error
     * code 1, and the generic error for anything else.
     */
    private void handleSignInResult(int resultCode, Intent data, int requestCode) {
        IdpResponse response = IdpResponse.fromResultIntent(data);

        if (resultCode == Activity.RESULT_OK) {
            // Seleciona a versão na posição salva
            scrollAndClickItem(requestCode, prefs.getInt("positionlang", 1));
        } else {
            if (response == null) {
                showSnackbar(R.string.sign_in_cancelled);
                return;
            }

            // Verifica erros de rede
            if (response.getError().getErrorCode() == 1) {
                showSnackbar(R.string.no_internet_connection);
                return;
            }

            // Erro desconhecido
            showSnackbar(R.string.unknown_error);
        }
    }


    //Get an instance of the Fragment section
    public static VersionListFragment newInstance(int sectionNumber) {

        // The section number goes into the arguments bundle so it survives fragment recreation;
        // onCreate reads it back with a default of 1.
        VersionListFragment fragment = new VersionListFragment();

        Bundle args = new Bundle();

        args.putInt("section_number", sectionNumber);

        fragment.setArguments(args);

        return fragment;

    }

    /**
     * Any exception, such as the fragment having no view when the result arrives, is swallowed, so
     * the message is simply not shown.
     */
    private void showSnackbar(int errorID) {
        try {
            Snackbar.make(getView(), errorID, Snackbar.LENGTH_LONG).show(); // error message
        } catch (Exception ex) {
        }
    }


    /**
     * Opens FileExploreActivity for importing a file. It is attached to the button inside the
     * import_menu action view; onOptionsItemSelected starts the same intent when that item is
     * chosen as a plain menu entry.
     */
    private View.OnClickListener importClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            Log.v("Versoes", "Entrei Support1");
            Log.v("Versoes", "Entrei Support2");
            intent = new Intent(appContext, FileExploreActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Maps each request code from 101 to 116 to a version tag, starts the token fetch and profile
     * sync for that tag, and then clicks the row at position after 100 ms. The click does not wait
     * for the sync, which runs whenever the token arrives. Codes without a branch do nothing. A
     * new code also has to be listed in onActivityResult to reach this method.
     */
    private void scrollAndClickItem(int requestCode, int position) {

        // ARC
        if (requestCode == 101) {
            fetchTokenAndSync("arc");
            try {
                // The delay gives the RecyclerView time to lay out.
                // findViewHolderForAdapterPosition returns null for a row that is not laid out,
                // and the exception that follows is caught, so an off-screen position gets no
                // click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // NTLH
        if (requestCode == 102) {
            fetchTokenAndSync("ntlh");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        //MSGPT
        if (requestCode == 113) {
            // Codes are not in tag order: 113 is "msgpt", while 103 is "nvipt" and 104 is "nvies".
            fetchTokenAndSync("msgpt");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // NVIES
        if (requestCode == 104) {
            fetchTokenAndSync("nvies");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // NVIPT
        if (requestCode == 103) {
            fetchTokenAndSync("nvipt");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // NVT
        if (requestCode == 105) {
            fetchTokenAndSync("nvt");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // ARA
        if (requestCode == 106) {
            fetchTokenAndSync("ara");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }


        // NAA
        if (requestCode == 107) {
            fetchTokenAndSync("naa");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // RC69
        if (requestCode == 108) {
            fetchTokenAndSync("rc69");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // AEC
        if (requestCode == 109) {
            fetchTokenAndSync("aec");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // RVC
        if (requestCode == 110) {
            fetchTokenAndSync("rvc");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // RVR95
        if (requestCode == 111) {
            fetchTokenAndSync("rvr95");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // RVR1960
        if (requestCode == 112) {
            fetchTokenAndSync("rvr1960");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // A21
        if (requestCode == 114) {
            fetchTokenAndSync("a21");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // NBV
        if (requestCode == 115) {
            fetchTokenAndSync("nbv");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }

        // HFA
        if (requestCode == 116) {
            fetchTokenAndSync("hfa");
            try {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            recyclerView.findViewHolderForAdapterPosition(position)
                                    .itemView.performClick();
                        } catch (Exception e) {
                            // ignora erro
                        }
                    }
                }, 100);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fetches the current messaging token asynchronously and passes it, with the version tag, to
     * syncUserProfile. Only success is handled, so a failed fetch writes nothing to the database.
     */
    private void fetchTokenAndSync(String version) {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> syncUserProfile(version, token));
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so versionItems is already built. The extra is compared with
        // each row's description, which holds the entry code. When the extra is absent,
        // contentEquals throws and the outer catch skips selection. Every matching row gets its
        // own delayed click.
        try {
            // Lê a versão baixada enviada pela intent e seleciona o item correspondente
            if (getActivity().getIntent() != null) {
                String versionName = getActivity().getIntent().getStringExtra("versaodownload");
                for (int i = 0; i < versionItems.size(); i++) {
                    if (versionItems.get(i).description.contentEquals(versionName)) {
                        int position = i;
                        // position copies i into an effectively final local for the Runnable. The
                        // 100 ms delay lets the list lay out before the click.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.v("Versoes", position + " " + versionName);
                                    recyclerView.findViewHolderForAdapterPosition(position)
                                            .itemView.performClick();
                                } catch (Exception e) {
                                    // ignora erro
                                }
                            }
                        }, 100);
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("Versoes", "onActivityResult " + requestCode);

        // Trata o login somente para códigos específicos
        if (requestCode == 109 || requestCode == 110 || requestCode == 111 || requestCode == 112 || requestCode == 102 || requestCode == 101 || requestCode == 104 || requestCode == 103 || requestCode == 105 || requestCode == 106 || requestCode == 107 || requestCode == 108) {
            // Reached only for codes 101 through 112; any other code stops after the log line.
            handleSignInResult(resultCode, data, requestCode);
        }

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments come from newInstance. Reading them here, before onCreateOptionsMenu runs,
        // decides whether a menu is built.
        sectionNumber = getArguments().getInt("section_number", 1);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only section 1 builds a menu; other sections inflate nothing.
        if (sectionNumber == 1) {
            // Add menu items here
            inflater.inflate(R.menu.menu_lang_new, menu);

            if (BibleUtils.isDarkTheme(themeMode)) {

                // Define a cor das opções em res/menu/menu_lang_new.xml
                for (int j = 0; j < menu.size(); j++) {
                    // Each icon is mutated before tinting so that other users of the same drawable
                    // keep their color. The overflow icon is re-tinted on every pass, which gives
                    // the same result as doing it once. A failure on one item is swallowed and the
                    // loop continues with the next.
                    try {
                        // MenuItem.getIcon deve ser aplicado após MenuItem inflation
                        Drawable drawableMain = menu.getItem(j).getIcon();
                        if (drawableMain != null) {
                            drawableMain.mutate();
                            drawableMain.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                        }
                        //Override color of menu overflow icon in toolbar
                        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
                        // Looks up the toolbar by R.id.toolbar in the host activity; if it is
                        // absent, the exception falls into the catch below.
                        final Drawable overflowMenu = toolbar.getOverflowIcon();
                        if (overflowMenu != null) {
                            final Drawable wrapped = DrawableCompat.wrap(overflowMenu);
                            DrawableCompat.setTint(wrapped.mutate(), ContextCompat.getColor(getActivity(), R.color.white));
                            toolbar.setOverflowIcon(wrapped);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
            // The import button lives in the action view of import_menu, so taps on it go to
            // importClickListener rather than onOptionsItemSelected.
            Button importmode = (Button) MenuItemCompat.getActionView(menu.findItem(R.id.import_menu)).findViewById(R.id.import_mode);
            importmode.setOnClickListener(importClickListener);

            MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
            // Text changes go to onQueryTextChange; submit is declined in onQueryTextSubmit.
            SearchView searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
            if (searchView != null) {
                searchView.setOnQueryTextListener(this);
            }

            MenuItemCompat.setOnActionExpandListener(myActionMenuItem, new MenuItemCompat.OnActionExpandListener() {
                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    return true; // Return true to expand action view
                }

                // Collapsing the search view hands the full static list back to the adapter,
                // undoing any filter.
                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    // Restaura a lista completa
                    adapter.setItems(versionItems);
                    return true; // Return true to collapse action view
                }
            });

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Sets up everything the other methods read: context, preferences, theme, saved version,
        // the list and the adapter. onViewCreated, the menu handlers and onResume all expect this
        // method to have run first.
        appContext = getActivity();
        this.container = container;
        backupManager = new BackupManager(appContext);
        prefs = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        themeMode = prefs.getInt("modo", 0);
        saveAds = prefs.getBoolean("salvarads", false);
        savedVersion = prefs.getString("versaob", getString(R.string.versaob));
        defaultIndex = 0;
        lastIndex = 0;
        savedViewIndex = 0;
        hasPendingPurchase = false;
        // Salva as telas visitadas
        int tfragmentSize = prefs.getInt("tfragment_size", 0);
        // Appends this class name as "tfragment_<n>" and raises the counter; with a size of 3 it
        // writes tfragment_3 and stores 4. commit writes synchronously before the view is built.
        prefsEditor.putString("tfragment_" + tfragmentSize, this.getClass().getSimpleName());
        prefsEditor.putInt("tfragment_size", tfragmentSize + 1);
        prefsEditor.commit();

        rootView = inflater.inflate(R.layout.pref_lang_main_recycler_noads, container, false);

        auth = FirebaseAuth.getInstance();

        // Each bundled entry has the form "code;name;description;source", and imported files are
        // appended in the same form.
        List<String> lang_new = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));
        File path = getActivity().getExternalFilesDir(null);
        // Imported files and ".jpg" markers both live in <external files>/<package
        // name>/versions/. listFiles returns null when that folder does not exist, leaving only
        // the bundled entries.
        File externalFile = new File(path, "/" + getActivity().getPackageName() + "/versions/");
        File[] dirs = externalFile.listFiles();
        if(dirs!=null){
            Log.v("Sem Sqlite Total: ", ""+dirs.length);
            int sqliteHeaderAdded = 0;
            for (int i = 0; i < dirs.length; i++) {
                File file = dirs[i];
                Log.v("Sqlite", file.getName());

                // "sqlite_" is 7 characters and the last 4 are trimmed, so 11 is the shortest name
                // for which substring(7, length - 4) is valid.
                if (file.getName().startsWith("sqlite_") && file.getName().length() >= 11) {
                    Log.v("Sqlite", "Entrei para atualizar Sqlite");
                    if (sqliteHeaderAdded == 0) {
                        // One header row is added before the first imported file only.
                        // sqliteHeaderAdded keeps later files from adding it again.
                        lang_new.add("0;Sqlite;0;Sqlite");
                        sqliteHeaderAdded = 1;
                    }
                    // Example: "sqlite_abcd.xyz" (15 characters) yields code "sqlite_abcd", name
                    // "Bíblia Sqlite: abcd", description "sqlite_abcd" and source "Sqlite".
                    lang_new.add(file.getName().substring(0, file.getName().length() - 4) + ";" + "Bíblia Sqlite: " + file.getName().substring(7, file.getName().length() - 4) + ";" + file.getName().substring(0, file.getName().length() - 4) + ";" + "Sqlite");
                }
            }
        }
        String[] langs = new String[lang_new.size()];
        lang_new.toArray(langs);

        Log.v("Sqlite Total: ", ""+langs.length);
        // Every per-row array below is sized from this count, so it must include the header row
        // and the imported rows.
        languageCount = langs.length;
        langNames = new String[languageCount];
        langCodes = new String[languageCount];
        langDownloaded = new Integer[languageCount];
        langDescriptions = new String[languageCount];
        langSources = new String[languageCount];

        for (int idx = 0; idx < (languageCount); idx++) {
            Log.v("LangNew", langs[idx]);
            // Every entry needs at least four ";"-separated parts, or the index reads throw and
            // onCreateView fails.
            String[] langNew = langs[idx].split(";");
            langNames[idx] = langNew[1];
            langCodes[idx] = langNew[0];
            langDescriptions[idx] = langNew[2];
            langSources[idx] = langNew[3];

            // If several rows carry the saved code, the last one wins.
            if (langCodes[idx].contentEquals(savedVersion)) {
                selectedIndex = idx;
                selectedPosition = selectedIndex;
            }
            // Row 1 always counts as downloaded. Any other row counts only when "<code>.jpg"
            // exists; code "ara", for example, checks versions/ara.jpg.
            if (!(new File(path, "/" + getActivity().getPackageName() + "/versions/" + langCodes[idx] + ".jpg")).exists() && (idx != 1)) {
                langDownloaded[idx] = 0;
            } else
                langDownloaded[idx] = 1;
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.myList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        versionItems = new ArrayList<BookInfo>();
        // Fields are crossed over: key holds the name, description the code, title the description
        // field, subtitle the source, and label the index as text.
        for (int idx = 0; idx < (langNames.length); idx++) {
            Log.v("Sqlite Total i: ", langNames[idx]+" "+idx);
            BookInfo androidVersion = new BookInfo();
            androidVersion.key = langNames[idx];
            androidVersion.description = langCodes[idx];
            androidVersion.title = langDescriptions[idx];
            androidVersion.subtitle = langSources[idx];
            androidVersion.label = String.valueOf(idx);
            Drawable drawableMenu;
            // Rows that are neither downloaded nor coded "acf" get the cloud icon, and all others
            // get the save icon. In both branches the saved version also gets the save icon, is
            // scrolled to and is recorded in savedViewIndex. The layout manager is attached after
            // the loop, and scrollToPositionWithOffset keeps the position pending until the next
            // layout.
            if (!((langDownloaded[idx].intValue() == 1) || ("acf".contentEquals(langCodes[idx])))) {
                drawableMenu = VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getContext().getTheme());
                if (langCodes[idx].contentEquals(savedVersion)) {
                    drawableMenu = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                    linearLayoutManager.scrollToPositionWithOffset(idx, 0);
                    savedViewIndex = idx;
                }

                // Only themeMode 1 tints, unlike the menu, which relies on isDarkTheme.
                if (themeMode == 1) {
                    drawableMenu.setColorFilter(ContextCompat.getColor(appContext, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }

                androidVersion.normalIcon = drawableMenu;

            } else {
                drawableMenu = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());

                if (langCodes[idx].contentEquals(savedVersion)) {
                    drawableMenu = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                    linearLayoutManager.scrollToPositionWithOffset(idx, 0);
                    savedViewIndex = idx;
                }
                if (themeMode == 1) {
                    drawableMenu.setColorFilter(ContextCompat.getColor(appContext, R.color.white), PorterDuff.Mode.SRC_ATOP);
                }

                androidVersion.normalIcon = drawableMenu;

            }

            // selectedIcon reflects sign-in state at build time: a filled person icon when a user
            // is signed in, an outline otherwise. It changes only when the view is rebuilt.
            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();

            drawableMenu = VectorDrawableCompat.create(getResources(), R.drawable.ic_person_outline_black_24dp, getContext().getTheme());

            if (user != null) {
                drawableMenu = VectorDrawableCompat.create(getResources(), R.drawable.ic_person_black_24dp, getContext().getTheme());
            }

            if (themeMode == 1) {
                drawableMenu.setColorFilter(ContextCompat.getColor(appContext, R.color.white), PorterDuff.Mode.SRC_ATOP);
            }

            androidVersion.selectedIcon = drawableMenu;
            androidVersion.height = View.INVISIBLE;
            versionItems.add(androidVersion);
        }

        recyclerView.setLayoutManager(linearLayoutManager);
        // The list callback is an empty anonymous implementation.
        adapter = new VersionListAdapter(versionItems, appContext, new VersionListAdapter.ListCallback() {
        });
        try{
            // An exception from setAdapter is swallowed, leaving the list empty instead of ending
            // the screen.
            recyclerView.setAdapter(adapter);
        }catch(Exception ex){}

        return rootView;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Filters the full static list on each change rather than the previous result, so deleting
        // characters widens the match again.
        List<BookInfo> filteredVersions = filterVersions(versionItems, query);
        adapter.setItems(filteredVersions);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets SearchView handle submit its own default way; filtering already
        // happens as the text changes.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Deletes every entry in the versions folder, both imported files and ".jpg" markers;
        // File.delete does not remove a non-empty subfolder. The detach and attach then make
        // onCreateView rebuild the list from the emptied folder. Nothing happens when the folder
        // is absent, and the item is consumed either way.
        if (id == R.id.erasehistory) {
            File path = getActivity().getExternalFilesDir(null);
            File externalFile = new File(path, "/" + getActivity().getPackageName() + "/versions/");
            File[] dirs = externalFile.listFiles();
            if(dirs!=null){
                for(int i=0;i<dirs.length;i++){
                    dirs[i].delete();
                }
                // Fragment 1.3+ skips a detach and attach made in one transaction: two are needed.
                getParentFragmentManager().beginTransaction().detach(this).commit();
                getParentFragmentManager().beginTransaction().attach(this).commit();
            }
            return true;

        }

        // Same intent as importClickListener, for when the item is chosen from the menu instead of
        // through its action view's button.
        if (id == R.id.import_menu) {
            Intent intent;
            Log.v("Versoes", "Entrei Support1");
            Log.v("Versoes", "Entrei Support2");
            intent = new Intent(appContext, FileExploreActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws rows from the existing items and does not rebuild versionItems, so files added
        // while the screen was away appear only when onCreateView runs again.
        adapter.notifyDataSetChanged(); // Chamada para atualizar a lista na tela
    }


}
