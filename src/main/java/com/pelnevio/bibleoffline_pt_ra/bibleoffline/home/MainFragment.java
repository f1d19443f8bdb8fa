/*
 * Shows one chapter of a Bible text as one TextView per verse, loaded from a local SQLite
 * database, with the reading position and all user data kept in the "Options" SharedPreferences.
 * Tapping verses builds a selection, held in `radif`. While anything is selected, a color bar is
 * visible, and that visibility decides which action-bar menu is inflated. Menu actions highlight,
 * bookmark, annotate, copy, share or report the selection, or fetch and play the chapter's audio
 * through a bound playback service. Moving to another chapter writes the new position to
 * preferences and replaces this fragment with a fresh instance, which reads the position back in
 * `onCreateView`. Slow work runs in AsyncTasks: the chapter load, the audio download, the
 * correction request and the Facebook image share.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import androidx.annotation.NonNull;
import com.google.android.material.snackbar.Snackbar;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AppBuy;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AppRater;
import com.pelnevio.bibleoffline_pt_ra.android.resources.AudioPlaybackService;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ChangeLog;
import com.pelnevio.bibleoffline_pt_ra.android.resources.CompactV3;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import app.bible.ui.AppListAdapter;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.YourApplication;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.parse.ParseConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;

/**
 * Per-instance state lives in many package-private fields shared by the listeners, lifecycle
 * callbacks and inner tasks. The verse arrays and `nver` stay null until
 * `CarregaBanco.onPostExecute` has run. Any handler that loops to `nver` therefore expects the
 * chapter to have finished loading.
 */
@SuppressWarnings("ALL")
public class MainFragment extends Fragment {
    /**
     * Name of the one preferences file for this screen. It holds the position keys "livro", "cap"
     * and "ver", plus display settings, history and the back-stack lists. It also holds per-verse
     * keys shaped "<prefix>_<bookIndex>_<chapter>_<verse>" for colors ("cores"), notes
     * ("anotacoes") and bookmarks ("bookmark").
     */
    public static final String PREFS_NAME = "Options";
    /**
     * Id to identify a storage permission request.
     */
    private static final int REQUEST_STORAGE = 0;
    private static final String TAG = "MyActivity";
    /**
     * Argument key for the text passed to a new instance.
     */
    private static final String TEXT_FRAGMENT = "TEXT_FRAGMENT";
    /**
     * Cursor over the current chapter's rows with columns livro, capitulo, versiculo and texto, so
     * index 2 is the verse number and index 3 the text. It is opened in `doInBackground`, then
     * read and closed in `onPostExecute`.
     */
    Cursor Query;
    BibleDatabaseHelper myDbHelper;
    /**
     * Section-title records for this chapter, filled only for the "portuguese" and "kja" versions.
     * Each record is split on "@": token 2 is the verse number, token 3 the bold title and an
     * optional token 4 a second line.
     */
    ArrayList<String> zapa;
    /**
     * Selection flag per verse position, 1 for selected and 0 otherwise. It is parallel to `radi`
     * and sized to the chapter's row count.
     */
    int[] radif;
    int[] radifsnack;
    /**
     * Verse views indexed by cursor position m. Each view's id is also m, which is how click
     * handlers map a view back to its position.
     */
    TextView[] radi;
    /**
     * Note markers, parallel to `radi` and created only for verses that have a saved note.
     */
    TextView[] figi;
    TextView[] copi;
    /**
     * Section-title views, one slot per verse position, filled where a `zapa` record matches that
     * verse.
     */
    TextView[] zapi;
    /**
     * Number of verse rows in the loaded chapter. It stays null until `onPostExecute`, and
     * `onPause` checks for that before looping.
     */
    Integer nver;
    /**
     * Book code as stored in preferences, defaulting to "01O". `Convertfunctions.getIndexBible`
     * turns it into the index used with `livros`; chapter navigation treats index 0 as the first
     * book and 65 as the last.
     */
    String livro;
    Integer cap;
    Integer ver;
    /**
     * Verse number as a string that the note dialog's save and delete listeners use in their key.
     * `btnnotes` sets it before the dialog shows, and the load loop also overwrites it once per
     * verse.
     */
    String ver2;
    /**
     * Text size for verses and note markers, defaulting to 18. Section titles use this value plus
     * 7.
     */
    Float fonte;
    /**
     * Bottom padding under each verse view, in pixels.
     */
    Integer espac;
    /**
     * Index into `tyfontes`, so valid values are 0 to 3.
     */
    Integer fonte_tipo;
    /**
     * 1 selects a black background with white text; any other value gives a white background with
     * black text.
     */
    Integer modo;
    /**
     * 1 adds the keep-screen-on window flag. Nothing in this class clears that flag.
     */
    Integer power;
    /**
     * 0 shows section titles, but only for the versions that load `zapa`.
     */
    Integer rtitulos;
    Boolean resumeon;
    Boolean backstack;
    /**
     * Set to 1 by the previous/next chapter actions. This stops `onPause` from overwriting the
     * "ver" = 1 those actions stored with the verse that happened to be visible.
     */
    Integer flagtrocar;
    /**
     * Set to 1 in `onResume` to allow one scroll-to-verse pass on the next layout. The layout
     * listeners reset it to 0 after any pass, so later layouts leave the scroll position alone.
     */
    Integer flagscroll;
    Integer ilivro;
    /**
     * Chapter count of the current book, from a query grouped by chapter. The next-chapter action
     * compares `cap` against it and does nothing while it is still null.
     */
    Integer total;
    /**
     * Chapter count of the previous book. The previous-chapter action uses it as the target
     * chapter when stepping back from chapter 1.
     */
    Integer total1;
    /**
     * 1 switches the window to full screen.
     */
    Integer full;
    /**
     * 1 hides the invite button appended after the last verse.
     */
    Integer rinvite;
    /**
     * When true, the layout without the ad view is inflated and no ad request is made.
     */
    Boolean compra_noads;
    Boolean config_first;
    /**
     * JSON array text of "book@chapter@verse@seconds" entries. Each `onCreateView` shifts the
     * entries one place and puts the current position first.
     */
    String history;
    /**
     * Looked up by `fonte_tipo` for every verse, title and placeholder view.
     */
    Typeface tyfontes[] = {Typeface.DEFAULT, Typeface.MONOSPACE, Typeface.SANS_SERIF, Typeface.SERIF};
    /**
     * Highlight colors. Preferences store them by name: "amarelo", "azul", "verde", "vermelho",
     * "laranja", "rosa" and "roxo" map to these seven fields. The same name-to-color mapping is
     * repeated in the tap, clear and load code.
     */
    int camarelo = Color.parseColor("#fef566");
    int cazul = Color.parseColor("#6dcff6");
    int cverde = Color.parseColor("#add578");
    int cvermelho = Color.parseColor("#ee6a50");
    int claranja = Color.parseColor("#f8af61");
    int crosa = Color.parseColor("#f198c0");
    int croxo = Color.parseColor("#8592c8");
    /**
     * The note or correction dialog opened most recently. Every dialog button cancels whichever
     * dialog this field holds at the time of the click.
     */
    AlertDialog alertanotacoes;
    LinearLayout tl;
    /**
     * Color bar. Besides showing the color buttons, its visibility marks selection mode:
     * `onCreateOptionsMenu` inflates the verse-action menu only while it is VISIBLE.
     */
    HorizontalScrollView hscrollcores;
    String cores;
    String anot;
    /**
     * Verse number (the text before the first ".") of the last selected verse when the annotation
     * dialog was opened; used as that note's key.
     */
    String tokens1anot;
    /**
     * Text field of the currently open dialog. The copy, save and correction listeners read from
     * it.
     */
    EditText txtanotacoes;
    String textvercor;
    Integer news2;
    MenuItem modeMenuItem;
    MenuItem modeMenuItem2;
    String lingua;
    String linguaBan;
    Button btnverde;
    Button btnvermelho;
    Button btnamarelo;
    Button btnazul;
    Button btnlaranja;
    Button btnrosa;
    Button btnroxo;
    Button btncancel;
    private Button btnappinvite;
    private AdView adView;
    private ImageButton btnfechar;
    /**
     * Localized book names indexed by `getIndexBible(livro)`, chosen by the `linguaBan` version.
     */
    String[] livros;
    String titlivro;
    /**
     * Position of the first selected verse, which the share action scrolls to.
     */
    Integer mm;
    private Context mContext;
    private BackupManager backupManager;
    /**
     * Container from `onCreateView`. Every fragment replacement targets its id.
     */
    private ViewGroup locContainer;
    View mainView;
    /**
     * Indeterminate progress bar, visible while `CarregaBanco` loads the chapter.
     */
    ProgressBar pDialog;
    private SharedPreferences settings;
    /**
     * One editor shared by all handlers. Each change is followed by `commit`, so a put that has
     * not been committed yet is written by whichever handler commits next.
     */
    private SharedPreferences.Editor editor;
    /**
     * Tag given to each replacement MainFragment.
     */
    final String maintag = "maintag";
    /**
     * Opens LivroFragment in this container with slide animations and adds it to the back stack.
     * Any exception is swallowed.
     */
    private View.OnClickListener btnlivroListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.bottom_up, R.anim.bottom_down).replace(locContainer.getId(), new LivroFragment()).addToBackStack(null).commit();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Same transaction as `btnlivroListener`, except that it first writes "tabcapo" = 1.
     */
    private View.OnClickListener btncapListener = new View.OnClickListener() {
        public void onClick(View v) {
            editor.putInt("tabcapo", 1);
            editor.commit();
            try {
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.bottom_up, R.anim.bottom_down).replace(locContainer.getId(), new LivroFragment()).addToBackStack(null).commit();
            } catch (Exception e) {
            }
        }
    };
    /**
     * Both callbacks return false, so the SearchView keeps its default handling.
     */
    private SearchView.OnQueryTextListener onQuerySearchView = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            if (mSearchCheck) {
                // implement your search here
            }
            return false;
        }
    };
    private boolean mSearchCheck;
    private boolean voltart = false;
    /**
     * Toggles the tapped verse's selection. Selecting paints the verse light gray and slides in
     * the color bar. Deselecting restores the saved highlight, or removes the background if there
     * is none. When the last selection is removed, the bar slides out and the clear routine runs.
     */
    private View.OnClickListener btnmultiListener = new View.OnClickListener() {
        public void onClick(View v) {
            Log.v("V4", "Entrei no versiculo");
            // Asks for the options menu to be rebuilt, so the menu matches the color bar's
            // visibility after this handler changes it.
            getActivity().invalidateOptionsMenu();
            for (int m = 0; m < nver; m++) {
                // Ids equal positions, so exactly one m matches the tapped view.
                if (radi[m].getId() == v.getId()) {
                    // Deselect path. The highlight lookup uses position m+1 as the verse number,
                    // while `btncores` saves with the number parsed from the text. The two agree
                    // when the chapter's verses are numbered 1..n in cursor order.
                    if (radif[m] == 1) {
                        Log.v(TAG, "Entrei 1 : " + m);

                        /*Verifica se esse versiculo ja teve alguma cor e pega para resetar o valor ------------------------------->*/
                        cores = settings.getString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + (m + 1), "");
                        if (cores.contentEquals("amarelo")) {
                            radi[m].setBackgroundColor(camarelo);
                        } else if (cores.contentEquals("azul")) {
                            radi[m].setBackgroundColor(cazul);
                        } else if (cores.contentEquals("laranja")) {
                            radi[m].setBackgroundColor(claranja);
                        } else if (cores.contentEquals("rosa")) {
                            radi[m].setBackgroundColor(crosa);
                        } else if (cores.contentEquals("roxo")) {
                            radi[m].setBackgroundColor(croxo);
                        } else if (cores.contentEquals("verde")) {
                            radi[m].setBackgroundColor(cverde);
                        } else if (cores.contentEquals("vermelho")) {
                            radi[m].setBackgroundColor(cvermelho);
                        } else {
                            ((TextView) v).setBackgroundDrawable(null);
                        }
                        // Deselected; the color bar stays open if other verses are still selected.
                        radif[m] = 0;
                    } else {
                        Log.v(TAG, "Entrei 2 : " + m);
                        // Selected. Light gray marks the selection until a color is chosen or the
                        // selection is cleared.
                        radif[m] = 1;
                        ((TextView) v).setBackgroundColor(Color.LTGRAY);
                        if (hscrollcores.getVisibility() == View.INVISIBLE) {
                            Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_in_right);
                            hscrollcores.startAnimation(bottomDown);
                            hscrollcores.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // True when at least one verse is still selected after this tap.
            boolean checa = false;
            for (int m = 0; m < nver; m++) {
                if (radif[m] == 1) {
                    checa = true;
                }
            }
            // Nothing left selected: hide the bar and restore the menu through
            // `btnclearListenerf`.
            if (checa != true) {
                Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
                hscrollcores.startAnimation(bottomDown);
                hscrollcores.setVisibility(View.INVISIBLE);
                btnclearListenerf();
            }
        }
    };
    /**
     * Shared by all eight color buttons and told apart by view id. The chosen color goes to every
     * selected verse and is saved under "cores_<bookIndex>_<cap>_<verse>". The selection is then
     * cleared, the bar is hidden and a backup is requested.
     */
    private View.OnClickListener btncores = new View.OnClickListener() {
        public void onClick(View v) {
            for (int m = 0; m < nver; m++) {
                if (radif[m] == 1) {
                    if (v.getId() == btnamarelo.getId()) {
                        radi[m].setBackgroundColor(camarelo);
                        // The verse number is the text before the first ".", for example "12" from
                        // "12. text…", matching the "N." prefix that the load step writes.
                        String tokens[] = radi[m].getText().toString().split("\\.");
                        editor.putString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], "amarelo");
                        editor.commit();
                    }
                    if (v.getId() == btnazul.getId()) {
                        radi[m].setBackgroundColor(cazul);
                        String tokens[] = radi[m].getText().toString().split("\\.");
                        editor.putString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], "azul");
                        editor.commit();
                    }
                    if (v.getId() == btnverde.getId()) {
                        radi[m].setBackgroundColor(cverde);
                        String tokens[] = radi[m].getText().toString().split("\\.");
                        editor.putString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], "verde");
                        editor.commit();
                    }
                    if (v.getId() == btnvermelho.getId()) {
                        radi[m].setBackgroundColor(cvermelho);
                        String tokens[] = radi[m].getText().toString().split("\\.");
                        editor.putString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], "vermelho");
                        editor.commit();
                    }
                    if (v.getId() == btnlaranja.getId()) {
                        radi[m].setBackgroundColor(claranja);
                        String tokens[] = radi[m].getText().toString().split("\\.");
                        editor.putString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], "laranja");
                        editor.commit();
                    }
                    if (v.getId() == btnrosa.getId()) {
                        radi[m].setBackgroundColor(crosa);
                        String tokens[] = radi[m].getText().toString().split("\\.");
                        editor.putString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], "rosa");
                        editor.commit();
                    }
                    if (v.getId() == btnroxo.getId()) {
                        radi[m].setBackgroundColor(croxo);
                        String tokens[] = radi[m].getText().toString().split("\\.");
                        editor.putString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], "roxo");
                        editor.commit();
                    }
                    if (v.getId() == btncancel.getId()) {
                        radi[m].setBackgroundDrawable(null);
                        String tokens[] = radi[m].getText().toString().split("\\.");
                        // A null value removes the key, so this verse loses its highlight on the
                        // next load.
                        editor.putString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], null);
                        editor.commit();
                    }
                }
            }
            // Flags are cleared first, so `btnclearListenerf` finds nothing selected: it only
            // hides the bar and refreshes the menu, leaving the colors just applied.
            for (int m = 0; m < nver; m++) {
                radif[m] = 0;
            }
            Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
            hscrollcores.startAnimation(bottomDown);
            hscrollcores.setVisibility(View.INVISIBLE);
            btnclearListenerf();
            Log.d("Test", "Calling backup...");
            // Tells the Android backup service that the preferences changed.
            backupManager.dataChanged();
        }
    };
    /**
     * Click on a note marker. The marker's id is the verse position, so the note read is the one
     * for verse id+1. It opens a note dialog whose save or delete rebuilds the screen with a fresh
     * MainFragment, so the markers are redrawn.
     */
    private View.OnClickListener btnnotes = new View.OnClickListener() {
        public void onClick(View v) {
            // Copies the dialog text to the clipboard, confirms with a snackbar and closes the
            // dialog.
            View.OnClickListener btncopyListener = new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(txtanotacoes.getText().toString());
                    Snackbar snackbar = Snackbar.make(getView(), getString(R.string.copiarm), Snackbar.LENGTH_LONG);
                    snackbar.show();
                    alertanotacoes.cancel();
                }
            };
            View.OnClickListener btncancelListener = new View.OnClickListener() {
                public void onClick(View v) {
                    alertanotacoes.cancel();
                }
            };
            // Saves the edited text under the note key for `ver2`, requests a backup, then
            // replaces this fragment so the marker appears.
            View.OnClickListener btnsaveListener = new View.OnClickListener() {
                public void onClick(View v) {
                    editor.putString("anotacoes_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + ver2, txtanotacoes.getText().toString());
                    editor.commit();
                    backupManager.dataChanged();
                    alertanotacoes.cancel();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new MainFragment(), maintag).addToBackStack(null).commit();
                }
            };
            // Removes the note key for `ver2` and rebuilds the screen, so the marker disappears.
            View.OnClickListener btndeleteListener = new View.OnClickListener() {
                public void onClick(View v) {
                    editor.remove("anotacoes_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + ver2);
                    editor.commit();
                    backupManager.dataChanged();
                    alertanotacoes.cancel();
                    getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new MainFragment(), maintag).addToBackStack(null).commit();
                }
            };
            Log.v("NOTAS -->", String.valueOf(v.getId()));
            // Existing note text; empty if none, although markers are created only for non-empty
            // notes.
            String shareText = settings.getString("anotacoes_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + (v.getId() + 1), "");
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.custom_dialog,
                    (ViewGroup) getActivity().findViewById(R.id.layout_root));
            Button btncancel = (Button) layout.findViewById(R.id.btncancel);
            Button btnsave = (Button) layout.findViewById(R.id.btnsave);
            Button btndelete = (Button) layout.findViewById(R.id.btndelete);
            Button btncopye = (Button) layout.findViewById(R.id.btncopy);
            txtanotacoes = (EditText) layout.findViewById(R.id.txtanotacoes);
            txtanotacoes.setText(shareText);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);
            alertanotacoes = builder.create();
            btncancel.setOnClickListener(btncancelListener);
            // Must be set before the dialog can be clicked, because the save and delete listeners
            // read `ver2` at click time.
            ver2 = String.valueOf(v.getId() + 1);
            btnsave.setOnClickListener(btnsaveListener);
            btndelete.setOnClickListener(btndeleteListener);
            btncopye.setOnClickListener(btncopyListener);
            alertanotacoes.show();
        }
    };
    /**
     * Connection for the local audio service. The binder is cast to the service's LocalBinder to
     * reach the service object directly.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in this process, so its IBinder can be cast
            // to the concrete binder class and used directly.
            AudioPlaybackService.LocalBinder binder = (AudioPlaybackService.LocalBinder) service;
            // Only from this point on may the audio methods dereference `mService`.
            mService = binder.getService();
            mBound = true;
        }

        // Called when the connection with the service disconnects unexpectedly
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
    private ImageButton buttonPlayStop;
    private SeekBar seekBar;
    /**
     * True between connection and disconnection or `onStop`.
     */
    boolean mBound = false;
    /**
     * True once `bindService` has been called. `onStop` uses it to unbind exactly once per bind.
     */
    boolean mBindCalled = false;
    AudioPlaybackService mService;
    private View.OnClickListener btncopi = new View.OnClickListener() {
        public void onClick(View v) {
            Intent myIntentface = new Intent(Intent.ACTION_VIEW);
            myIntentface.setData(Uri.parse("http://www.abbapress.com.br/catalogsearch/result/?q=Letra+gigante"));
            startActivity(myIntentface);
        }
    };
    /**
     * Runs the one-second polling loops of `waitServiceStart`, `startPlayProgressUpdater` and
     * `waitFileSave`. `onDestroy` removes everything pending on it.
     */
    private final Handler handler = new Handler();
    /**
     * Retry counter shared by `waitServiceStart` and `waitFileSave`, reset to 0 when a loop
     * finishes.
     */
    Integer contaudio;
    private final Handler handler2 = new Handler();
    ShareDialog shareDialog;
    /**
     * Receives Facebook SDK activity results forwarded by `onActivityResult`.
     */
    CallbackManager callbackManager;
    /**
     * True when the stored position came from a deep link. It suppresses the changelog and rate
     * prompts, and this fragment resets it to false in preferences after reading it.
     */
    Boolean deep_link = false;

    /**
     * Returns a new fragment with the text stored as an argument; the receiver instance itself is
     * not changed.
     */
    public MainFragment newInstance(String text) {

        MainFragment mFragment = new MainFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString(TEXT_FRAGMENT, text);
        mFragment.setArguments(mBundle);
        return mFragment;
    }

    /**
     * Reads all settings and the reading position from preferences and records the position in the
     * back-stack lists and history. It then inflates the layout, wires the color bar and invite
     * button, loads ads and first-run dialogs, and starts `CarregaBanco`. The view is returned
     * before any verse exists; verses are added when the load task finishes.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK is initialized before the share dialog and callback manager are created.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        FacebookSdk.addLoggingBehavior(LoggingBehavior.DEVELOPER_ERRORS);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.GRAPH_API_DEBUG_INFO);
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        // Kept for the later replace transactions, which all target this container's id.
        locContainer = container;

        mContext = getActivity();
        backupManager = new BackupManager(mContext);
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        // Position and display settings are read fresh each time, because navigation works by
        // writing preferences and recreating this fragment.
        livro = settings.getString("livro", "01O"); // 1 gen a 66 ap
        cap = settings.getInt("cap", 1);
        ver = settings.getInt("ver", 1);
        fonte = settings.getFloat("fonte", 18);
        espac = settings.getInt("espac", 0);
        fonte_tipo = settings.getInt("fonte_tipo", 0);
        modo = settings.getInt("modo", 0);
        power = settings.getInt("power", 0);
        rtitulos = settings.getInt("rtitulos", 0);
        // 0 means the changelog has not been shown yet; the changelog step later sets it to 1.
        news2 = settings.getInt("news2_526", 0);
        config_first = settings.getBoolean("config_first", false);
        linguaBan = settings.getString("versaob", getString(R.string.versaob));
        deep_link = settings.getBoolean("deep_link", false);
        full = settings.getInt("full", 0);
        //History salva
        history = settings.getString("history", "[\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" + "\",\"01O@1@1@" +
                "1434724751" +
                "\"]");

        // The history default (read just above) is an array of identical entries for book "01O",
        // chapter 1, verse 1.
        ilivro = Convertfunctions.getIndexBible(livro);
        contaudio = 0;
        rinvite = settings.getInt("rinvite", 0);

        // Two parallel lists in preferences, each stored as "<name>_<i>" plus a "<name>_size"
        // count. They are used for back navigation in `onResume`.
        int backstackkey_size = settings.getInt("backstackkey_size", 0);
        int tfragment_size = settings.getInt("tfragment_size", 0);

        // Each creation appends "book;chapter;verse" and this class's simple name. For example,
        // with both sizes at 3, it writes "backstackkey_3" and "tfragment_3" and sets both sizes
        // to 4.
        String elements = livro + ";" + cap + ";" + ver;
        editor.putString("backstackkey_" + backstackkey_size, elements);
        editor.putInt("backstackkey_size", backstackkey_size + 1);
        editor.putString("tfragment_" + tfragment_size, this.getClass().getSimpleName().toString());
        editor.putInt("tfragment_size", tfragment_size + 1);

        // Shift the history list and put the current position first
        try {
            // Timestamp in whole seconds since the epoch, appended as the fourth "@" field.
            Long tsLong = System.currentTimeMillis() / 1000;
            String ts = tsLong.toString();
            // `join` yields the quoted JSON strings separated by commas, and `split` breaks them
            // up again. This works only because entries contain no commas.
            String[] vetor = new JSONArray(history).join(",").split(",");
            // Shifts from the end so the list length never changes: [A, B, C] becomes [new, A, B],
            // and the oldest entry drops off.
            for (int zz = vetor.length - 1; zz >= 0; zz--) {
                Log.v("History: 1", vetor[zz]);
                if (zz > 0) {
                    vetor[zz] = vetor[zz - 1];
                } else {
                    vetor[zz] = livro + "@" + cap + "@" + ver + "@" + ts;
                }
            }
            // Stored in `Arrays.toString` form, "[x, y, …]". The newest entry is unquoted while
            // older ones keep their JSON quotes. A parse failure anywhere in this block leaves
            // history unchanged.
            String volta = Arrays.toString(vetor);
            Log.v("History: Volta", volta);
            editor.putString("history", volta);
        } catch (Exception e) {
        }

        // A single commit writes the back-stack entries, the sizes and the new history together.
        editor.commit();
        // Logs the entries that existed before this call; the loop bound is the old size.
        for (int zz = 0; zz < backstackkey_size; zz++) {
            Log.v("Array Capitulos", settings.getString("backstackkey_" + zz, null));
        }

        // The comparisons are between fixed string literals. As written, neither paid name matches
        // "pt_ra", so the stored default for `compra_noads` is false.
        if ("pt_ra".equals("pt_ra_paid") || "pt_ra".equals("pt_ra_paid_bemobi")) {
            compra_noads = settings.getBoolean("compra_noads", true);
        } else {
            compra_noads = settings.getBoolean("compra_noads", false);
        }

        flagtrocar = 0;
        flagscroll = 0;
        // The opposite flag is cleared first, so exactly one of the two fullscreen flags is set.
        if (full == 1) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        // The no-ads layout is used when ads are turned off; it has no adView. The ad code below
        // runs only on the other path.
        if (!compra_noads) {
            mainView = inflater.inflate(R.layout.main_fragment, container, false);
        } else {
            mainView = inflater.inflate(R.layout.main_fragment_noads, container, false);
        }
        // Root area whose background follows `modo`.
        View PView = mainView.findViewById(R.id.linearLayout);
        pDialog = (ProgressBar) mainView.findViewById(R.id.progressBar);

        if (power == 1) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (modo == 1) {
            PView.setBackgroundColor(0xFF000000);
        } else {
            PView.setBackgroundColor(0xFFffffff);
        }


        tl = (LinearLayout) mainView.findViewById(R.id.linearLayout1);

        hscrollcores = (HorizontalScrollView) mainView.findViewById(R.id.hscrollcores);

        // `linguaBan` must be read before this line, because it picks the name list.
        livros = Convertfunctions.langlivros(linguaBan, mContext);

        // All color buttons share one listener, which tells them apart by comparing view ids.
        btnamarelo = (Button) mainView.findViewById(R.id.amarelo);
        btnamarelo.setOnClickListener(btncores);

        btnazul = (Button) mainView.findViewById(R.id.azul);
        btnazul.setOnClickListener(btncores);

        btnvermelho = (Button) mainView.findViewById(R.id.vermelho);
        btnvermelho.setOnClickListener(btncores);

        btnverde = (Button) mainView.findViewById(R.id.verde);
        btnverde.setOnClickListener(btncores);

        btnlaranja = (Button) mainView.findViewById(R.id.laranja);
        btnlaranja.setOnClickListener(btncores);

        btnrosa = (Button) mainView.findViewById(R.id.rosa);
        btnrosa.setOnClickListener(btncores);

        btnroxo = (Button) mainView.findViewById(R.id.roxo);
        btnroxo.setOnClickListener(btncores);

        btncancel = (Button) mainView.findViewById(R.id.cancelc);
        btncancel.setOnClickListener(btncores);

        // Built in code, not inflated. `onPostExecute` appends it after the last verse. Its label
        // formats the current book name and chapter into the appinvite string.
        btnappinvite = new Button(getActivity());
        btnappinvite.setText(String.format(getString(R.string.appinvite), livros[Convertfunctions.getIndexBible(livro)] + " " + cap));
        LinearLayout.LayoutParams btnappinvitell = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        btnappinvitell.gravity = Gravity.CENTER;
        // Margins in pixels: 50 above and 300 below, leaving space under the final verse.
        btnappinvitell.setMargins(0, 50, 0, 300);
        btnappinvite.setLayoutParams(btnappinvitell);
        // Sends a Facebook app invite pointing at a link built from the book's link index and the
        // chapter.
        btnappinvite.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {

                String appLinkUrl, previewImageUrl;

                // The link path joins `getLivroDicAppIndexR(livro)` and the chapter. The preview
                // image is picked by the literal comparisons below.
                appLinkUrl = "http://appsite.example/aa/" + Convertfunctions.getLivroDicAppIndexR(livro) + "/" + cap;
                previewImageUrl = "http://appsite.example/logoappinvite.png";

                if ("pt_ra".equals("pt_ra_paid")) {
                    previewImageUrl = "http://appsite.example/logoappinvite_pro.png";
                }
                if ("pt_ra".equals("pt_ra_paid_bemobi")) {
                    previewImageUrl = "http://appsite.example/logoappinvite.png";
                }
                if ("pt_ra".equals("en_kjv")) {
                    previewImageUrl = "http://appsite.example/logoappinvite_en.png";
                }
                if ("pt_ra".equals("es_rv")) {
                    previewImageUrl = "http://appsite.example/1024x500rv.png";
                }
                if ("pt_ra".equals("de_luther_1912")) {
                    previewImageUrl = "http://appsite.example/1024x500lu.png";
                }
                if ("pt_ra".equals("ru_synodal_1876")) {
                    previewImageUrl = "http://appsite.example/1024x500ru.png";
                }
                if ("pt_ra".equals("zh_ncv")) {
                    previewImageUrl = "http://appsite.example/1024x500ch.png";
                }
                if ("pt_ra".equals("ko")) {
                    previewImageUrl = "http://appsite.example/1024x500ko.png";
                }
                if ("pt_ra".equals("pt_kja")) {
                    previewImageUrl = "http://appsite.example/logoappinvite_kja.png";
                }
                // With the literal "pt_ra", only this block matches. The "portuguese" and "kja"
                // versions get one preview image and all other versions get the other.
                if ("pt_ra".equals("pt_ra")) {
                    if (linguaBan.contentEquals("portuguese") || linguaBan.contentEquals("kja")) {
                        previewImageUrl = "http://appsite.example/logoappinvite.png";
                    } else {
                        previewImageUrl = "http://appsite.example/logoappinvite_en.png";
                    }
                }

                // The invite dialog is shown only when the SDK reports it can be shown; otherwise
                // the click does nothing.
                if (AppInviteDialog.canShow()) {
                    AppInviteContent content = new AppInviteContent.Builder()
                            .setApplinkUrl(appLinkUrl)
                            .setPreviewImageUrl(previewImageUrl)
                            .build();
                    AppInviteDialog.show(getActivity(), content);
                }
            }
        });

        // INVISIBLE rather than GONE, so the button's space and margins remain after the last
        // verse.
        if (rinvite == 1) {
            btnappinvite.setVisibility(View.INVISIBLE);
        }

        Log.v("Tempo", "onCreateView 1 Antes AD");
        // Ads load only on the ads layout. The emulator is registered as a test device, and the
        // rate prompt is skipped when the position came from a deep link.
        if (compra_noads == false) {
            adView = (AdView) mainView.findViewById(R.id.adView);
            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(java.util.Collections.singletonList(AdRequest.DEVICE_ID_EMULATOR)).build());
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            if (deep_link == false)//deep_link diz se possui algo vindo de deep, entao nao chama os pedidos de avaliar, etc
            {
                AppBuy.maybeShowRatePrompt(getActivity());
            }
        }
        Log.v("Tempo", "onCreateView 1 Fim AD");

        // First run for this preference key: show the changelog (unless a deep link is in
        // progress), then mark it as shown and request a backup.
        if (news2 == 0) {
            if (deep_link == false) {
                try {
                    new ChangeLog(getActivity()).getLogDialog().show();
                } catch (Exception e) {
                }
            }
            editor.putInt("news2_526", 1);
            editor.commit();
            backupManager.dataChanged();
        }

        // A deep link consumes its flag here, so the rate prompts return on the next creation.
        if (deep_link == false)//diz se possui algo vindo de deep, entao nao chama os pedidos de avaliar, etc
        {
            // The empty branch applies only to the "pt_ra_paid_bemobi" literal, which does not
            // equal "pt_ra"; so the app-launch counter always runs here.
            if ("pt_ra".equals("pt_ra_paid_bemobi")) {
            } else {
                AppRater.app_launched(getActivity());
            }
        } else {
            editor.putBoolean("deep_link", false);
            editor.commit();
            backupManager.dataChanged();
        }

        // Asynchronous load: verses, chapter counts and section titles arrive in `onPostExecute`.
        // Until then `nver`, `radi` and `radif` are not ready.
        new CarregaBanco().execute();
        Log.d("DENSITY",String.valueOf(getResources().getDisplayMetrics().widthPixels));
        return mainView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment contribute the book/chapter buttons and the verse-action menus.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        // Rereads the position, binds the audio service and reports the screen to analytics. It
        // then applies any book/chapter/verse passed in the activity intent extras.
        super.onStart();
        Log.v("V4", "START");
        // Read again because preferences may have changed since `onCreateView`, for example after
        // a back-key press.
        livro = settings.getString("livro", "01O"); // 1 gen a 66 ap
        cap = settings.getInt("cap", 1);
        ver = settings.getInt("ver", 1);

        // Bind to LocalService
        Intent intent = new Intent(getActivity(), AudioPlaybackService.class);
        // Binding creates the service if needed. `onServiceConnected` fills `mService` later,
        // asynchronously.
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBindCalled = true;

        // Obtain the shared Tracker instance.
        Tracker t = ((YourApplication) getActivity().getApplication()).getTracker(
                YourApplication.TrackerName.APP_TRACKER);

        // Screen name shaped "/Biblia/<book name>/<chapter>".
        t.setScreenName("/Biblia/" + livros[Convertfunctions.getIndexBible(livro)] + "/" + cap);
        t.send(new HitBuilders.AppViewBuilder().build());

        Bundle extras = getActivity().getIntent().getExtras();
        Log.v("WIDGET", String.valueOf(extras));
        // Extras "livrow", "capw" and "verw" carry a target position. Each is removed after it is
        // read, so it is applied only once.
        if (extras != null) {
            String livrow = extras.getString("livrow");
            if (livrow != null) {
                livro = livrow;
                getActivity().getIntent().removeExtra("livrow");
            }


            String capw = extras.getString("capw");
            if (capw != null) {
                // `Integer.valueOf` throws on a non-numeric chapter string; nothing here catches
                // it.
                cap = Integer.valueOf(capw);
                getActivity().getIntent().removeExtra("capw");
            }

            // Only the verse extra persists the position. "livrow" and "capw" alone change only
            // the in-memory fields; with "verw" present, all three are saved and this fragment is
            // replaced so the new chapter loads.
            String verw = extras.getString("verw");
            if (verw != null) {
                ver = Integer.valueOf(verw);
                getActivity().getIntent().removeExtra("verw");
                editor.putInt("ver", ver);
                editor.putInt("cap", cap);
                editor.putString("livro", livro);
                editor.commit();
                backupManager.dataChanged();
                getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new MainFragment(), maintag).addToBackStack(null).commit();
            }
            Log.v("WIDGET - Entrei", livro);
        }
    }

    @Override
    public void onResume() {
        // Installs a back-key handler that restores the previous chapter position, then schedules
        // one scroll to the stored verse once layout is complete.
        super.onResume();
        // The root view needs focus in touch mode to receive key events through its OnKeyListener.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, android.view.KeyEvent event) {

                // On back key release, restore the previous chapter position from the stored back stack
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Pops one entry from "tfragment". If that entry names a MainFragment, the
                    // position is taken from the "backstackkey" list instead.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Log.v("Last Frag :", "Cliquei Back");
                        try {
                            int tfragment_size = settings.getInt("tfragment_size", 0);
                            Log.v("Last Frag:", String.valueOf(tfragment_size));
                            if (tfragment_size > 0) {
                                // The decremented size is committed before the entry is read, so
                                // the popped entry is read at the new size.
                                tfragment_size = tfragment_size - 1;
                                editor.putInt("tfragment_size", tfragment_size);
                                editor.commit();
                                Log.v("Last Frag:", settings.getString("tfragment_" + tfragment_size, "Zero"));
                                if (settings.getString("tfragment_" + tfragment_size, "Zero").contains("MainFragment")) {
                                    int backstackkey_size = settings.getInt("backstackkey_size", 0);
                                    Log.v("Last Frag: 1", "" + backstackkey_size);
                                    // The newest entry is the chapter on screen, so the one before
                                    // it is two below the size. For example, with entries A, B, C
                                    // (size 3) it reads index 1 (B) and sets the size to 1. When
                                    // the returning MainFragment is created, it writes B at index
                                    // 1, making the size 2 again.
                                    backstackkey_size = backstackkey_size - 2;
                                    // With size 1, the index would be -1; it is clamped to read
                                    // entry 0.
                                    if (backstackkey_size <= -1) {
                                        backstackkey_size = 0;
                                    }
                                    // "falhou" is the sentinel for a missing entry. When the entry
                                    // is missing, the position is left unchanged.
                                    String info = settings.getString("backstackkey_" + backstackkey_size, "falhou");
                                    if (!info.contains("falhou") && backstackkey_size >= 0) {
                                        String[] separated = info.split(";");
                                        editor.putInt("ver", Integer.valueOf(separated[2]));
                                        editor.putInt("cap", Integer.valueOf(separated[1]));
                                        editor.putString("livro", separated[0]);
                                        // Stored together with the position, so the next append
                                        // overwrites the entries above this point.
                                        editor.putInt("backstackkey_size", backstackkey_size);
                                        editor.commit();
                                        Log.v("Last Frag:", info);
                                        Log.v("Last Frag: 2", "" + backstackkey_size);
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Returning false lets the activity's normal back handling (popping the fragment)
                // still run.
                return false;
            }
        });

        Log.v("V4", "RESUME");
        // Arms the scroll pass below, and also the listener registered in `onPostExecute`.
        flagscroll = 1;
        if (adView != null) {
            adView.resume();
        }
        //The ViewTreeObserver is used for when a listener is needed when a view is drawn.
        //Here it is used so we can scroll to a Scroll View after the view is drawn.
        if (radi != null) {
            // `radi` is non-null only when the chapter was already loaded, which is the case when
            // resuming an existing view. On first creation, `onPostExecute` registers its own
            // listener instead.
            ViewTreeObserver vto = tl.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    // Runs at most once per resume, because the flag is cleared and the listener
                    // removed at the end.
                    if (flagscroll == 1) {
                        Log.v("Entrei ------------>", "RESUME Tree");
                        ver = settings.getInt("ver", 1);
                        Log.v("Entrei ------------>", "RESUME " + ver);
                        int[] values = new int[2];
                        int[] values1 = new int[2];
                        // The verse is clamped into range: a stored verse beyond the chapter
                        // length falls back to 1.
                        if (ver == null) {
                            ver = 1;
                        }
                        if (radi.length < ver) {
                            ver = 1;
                        }
                        if (radi.length > 0 && radi[ver - 1] != null) {
                            if (radi.length < (ver - 1)) {
                                ver = radi.length;
                            }
                            Log.v("Entrei ------------>", "RESUME VER " + ver);
                            radi[ver - 1].getLocationOnScreen(values);
                            ScrollView s = (ScrollView) mainView.findViewById(R.id.scrollView1);
                            s.getLocationOnScreen(values1);
                            Log.d("Entrei ------------>", values1[1] + " " + values[1]);
                            // Scrolls only when the verse lies below the scroll view's top. For
                            // example, with the view top at y=200 and the verse at y=1400 it
                            // scrolls to 1200; verse 1 simply returns to the top.
                            if (values[1] > values1[1]) {
                                if (ver == 1) {
                                    s.scrollTo(0, 0);
                                } else {
                                    s.scrollTo(0, (values[1] - values1[1]));
                                }
                            }
                        }
                    }
                    flagscroll = 0;
                    // Removed after one pass, so later layouts (such as text changes) do not move
                    // the reader.
                    tl.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Saves the first visible verse as "ver" so that the next creation scrolls back to it. Ads
        // are paused first.
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
        // Store the first visible verse as the reading position
        try {
            Rect scrollBounds = new Rect();
            ScrollView scrollView = (ScrollView) mainView.findViewById(R.id.scrollView1);
            scrollView.getHitRect(scrollBounds);
            // Skipped while the view is still loading (`nver` null) and after chapter navigation
            // (`flagtrocar` 1), which has already stored verse 1.
            if (nver != null && flagtrocar == 0) {
                for (int m = 0; m < nver; m++) {
                    Log.v("Entrei ------------>", "PAUSE 2");
                    // `getLocalVisibleRect` is true when any part of the view is on screen.
                    // Scanning from position 0 therefore finds the topmost verse that is at least
                    // partly visible.
                    if (radi[m].getLocalVisibleRect(scrollBounds)) {
                        Log.v("Entrei ------------>", radi[m].getId() + " " + scrollBounds.toString());
                        // Ids are positions, so position+1 is stored. For example, if the first
                        // visible view has id 4, "ver" becomes 5.
                        ver = radi[m].getId() + 1;
                        editor.putInt("ver", ver);
                        editor.commit();
                        // Ends the loop after the first visible verse.
                        m = nver;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // This unbinds whenever onStart requested a binding, even before onServiceConnected has
        // run; mBound is also cleared on disconnect.
        if (mBindCalled) {
            // Every bind from `onStart` is paired with this unbind, and both flags reset, so the
            // service cannot be unbound twice.
            getActivity().unbindService(mConnection);
            mBindCalled = false;
            mBound = false;
        }
    }

    /**
     * Inflates the verse-action menu while the color bar is visible; otherwise it inflates the
     * main menu. The main menu's book and chapter buttons show the current position and open the
     * book picker.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Log.v("V4", "OnCreateOptionsMenu");

        // The menu can be rebuilt after the fragment has detached; in that case nothing is
        // inflated.
        if (getActivity() != null) {

            // adapt the UI
            if (hscrollcores.getVisibility() == View.VISIBLE) {
                Log.v("V4", "Vou remover o menu");
                // `menu.clear` comes first because the activity may already have added items.
                menu.clear();
                inflater.inflate(R.menu.bible_click_verse, menu);
            } else {
                menu.clear();
                inflater.inflate(R.menu.menu_main_fragment, menu);

                if (getActivity() != null) {
                    // Settings and position are reread, so the buttons reflect preferences that
                    // other screens may have just changed.
                    backupManager = new BackupManager(getActivity());
                    settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    editor = settings.edit();
                    livro = settings.getString("livro", "01O"); // 1 gen a 66 ap
                    cap = settings.getInt("cap", 1);
                    livros = Convertfunctions.langlivros(linguaBan, mContext);
                }

                // The book and chapter items use action views whose inner Buttons carry the text
                // and click listeners.
                modeMenuItem = menu.findItem(R.id.bible_livros);
                Button button2 = (Button) MenuItemCompat.getActionView(modeMenuItem).findViewById(R.id.bible_mode_livro);
                if (livro != null) {
                    // Book name for the current book index, shown as the button label.
                    titlivro = livros[Convertfunctions.getIndexBible(livro)];
                    if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (titlivro.length() >= 14) {
                        }
                    }
                    button2.setText(titlivro);
                }
                button2.setOnClickListener(btnlivroListener);
                modeMenuItem2 = menu.findItem(R.id.bible_cap);
                Button button = (Button) MenuItemCompat.getActionView(modeMenuItem2).findViewById(R.id.bible_mode_cap);
                if (cap != null)
                    button.setText(String.valueOf(cap));
                button.setOnClickListener(btncapListener);

                // Resets the search flag, which the query listener checks.
                mSearchCheck = false;
                resumeon = false;
            }
        }
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Selection actions each delegate to a helper that also clears the selection. The chapter
        // actions store the new position and recreate this fragment.
        switch (item.getItemId()) {
            case R.id.imageshare:
                btnshareListener();
                return true;
            case R.id.imagecopiar:
                btncopiarListener();
                return true;
            case R.id.imageclear:
                btnclearListenerf();
                return true;
            case R.id.imagebookmark:
                btnbookmarkListener();
                return true;
            case R.id.imageanotacoes:
                btnanotacoesListener();
                return true;
            case R.id.imageaudio:
                btnaudioListener();
                return true;
            case R.id.imagereport:
                btncorrecaoListener();
                return true;
            // Previous chapter. Chapter 1 of book index 5 moves to book index 4 at chapter
            // `total1` (its last). Chapter 1 of the first book wraps to "66N" chapter 22. Any
            // other chapter steps back by one. The new chapter opens at verse 1.
            case R.id.bible_voltar:

                editor.putInt("ver", 1);
                // Set before the transaction, so this instance's `onPause` keeps "ver" = 1.
                flagtrocar = 1;

                // `total1` is set by the load task. Until that task finishes, no position is
                // committed and no transaction runs; the pending "ver" put is then written by the
                // next commit on the shared editor.
                if (total1 != null) {
                    if (cap == 1) {
                        if (ilivro == 0) {
                            editor.putInt("cap", 22);
                            editor.putString("livro", "66N");
                            editor.commit();
                        } else {
                            editor.putString("livro", Convertfunctions.getIndexBibleR(ilivro - 1));
                            editor.putInt("cap", total1);
                            editor.commit();
                        }
                    } else {
                        editor.putInt("cap", cap - 1);
                        editor.putString("livro", livro);
                        editor.commit();
                    }
                    backupManager.dataChanged();
                    // A fresh instance replaces this one and reads the position just committed.
                    getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_slide_in_right, 0).replace(locContainer.getId(), new MainFragment(), maintag).addToBackStack(null).commit();
                }
                return true;
            // Next chapter. When `cap` equals `total` (the book's last chapter) it moves to
            // chapter 1 of the next book, and from book index 65 it wraps to "01O" chapter 1.
            // Otherwise it advances one chapter. Both values are unboxed by `intValue` because
            // `==` on two Integer objects would compare references.
            case R.id.bible_avancar:

                flagtrocar = 1;

                editor.putInt("ver", 1);
                // Requires the load task to have set `total`; before that, the click only stages
                // "ver" = 1 and sets the flag.
                if (total != null) {
                    if (cap.intValue() == total.intValue()) {
                        if (ilivro == 65) {
                            editor.putInt("cap", 1);
                            editor.putString("livro", "01O");
                            editor.commit();
                        } else {
                            editor.putString("livro", Convertfunctions.getIndexBibleR(ilivro + 1));
                            editor.putInt("cap", 1);
                            editor.commit();
                        }
                    } else {
                        editor.putInt("cap", cap + 1);
                        editor.putString("livro", livro);
                        editor.commit();
                    }
                    backupManager.dataChanged();
                    getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.anim_slide_in_left, 0).replace(locContainer.getId(), new MainFragment(), maintag).addToBackStack(null).commit();
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Lets the Facebook SDK's share dialog receive its result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens a note dialog prefilled with a heading of the selected verses, for example "<book> 3:
     * -2-5" for positions 2 and 5. Saving stores the text under the last selected verse's number
     * and restarts the main activity.
     */
    private void btnanotacoesListener() {

        String shareText = "";
        // With several verses selected, the loop below keeps only the last verse's number, so the
        // note is stored under that single verse.
        tokens1anot = "";
        for (int m = 0; m < nver; m++) {
            if (radif[m] == 1) {
                // The heading lists positions plus one, not the numbers parsed from the text.
                shareText = shareText + "-" + (m + 1);
                String[] tokens = radi[m].getText().toString().split("\\.");
                tokens1anot = tokens[0];
            }
        }
        shareText = livros[Convertfunctions.getIndexBible(livro)] + " " + cap + ": " + shareText;

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.custom_dialog,
                (ViewGroup) getActivity().findViewById(R.id.layout_root));
        Button btncancel = (Button) layout.findViewById(R.id.btncancel);
        Button btnsave = (Button) layout.findViewById(R.id.btnsave);
        Button btndelete = (Button) layout.findViewById(R.id.btndelete);
        Button btncopye = (Button) layout.findViewById(R.id.btncopy);
        txtanotacoes = (EditText) layout.findViewById(R.id.txtanotacoes);
        txtanotacoes.setText(shareText);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(layout);
        alertanotacoes = builder.create();
        btncancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertanotacoes.cancel();
            }
        });

        btnsave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Also moves the reading position to the annotated verse. A non-numeric key
                    // makes `valueOf` throw; the exception is caught and the note put still
                    // reaches the commit below.
                    editor.putString("anotacoes_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens1anot, txtanotacoes.getText().toString());
                    editor.putInt("ver", Integer.valueOf(tokens1anot));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                editor.commit();
                backupManager.dataChanged();
                alertanotacoes.cancel();
                // Starts the main activity again instead of replacing the fragment, so the new
                // screen reads the saved position and note.
                Intent intent = new Intent(getActivity(), com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity.class);
                startActivity(intent);
            }
        });

        btndelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    editor.remove("anotacoes_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens1anot);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                editor.commit();
                backupManager.dataChanged();
                alertanotacoes.cancel();
                Intent intent = new Intent(getActivity(), com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity.class);
                startActivity(intent);
            }
        });

        btncopye.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(txtanotacoes.getText().toString());
                Snackbar snackbar = Snackbar.make(getView(), getString(R.string.copiarm), Snackbar.LENGTH_LONG);
                snackbar.show();
                alertanotacoes.cancel();
            }

        });

        // The dialog shows first and the selection is then cleared; the heading has already been
        // captured.
        alertanotacoes.show();
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
        hscrollcores.startAnimation(bottomDown);
        hscrollcores.setVisibility(View.INVISIBLE);
        btnclearListenerf();

    }

    /**
     * Builds a share message from the selected verses in position order. It scrolls to the first
     * one, hides the color bar and opens the app chooser. The selection is cleared only after an
     * app is picked.
     */
    private void btnshareListener() {
        String shareText = "";
        boolean testev = false;
        mm = 0;
        // The message joins each selected verse's full text, "N. text", separated by spaces.
        for (int m = 0; m < nver; m++) {
            if (radif[m] == 1) {
                shareText = shareText + " " + radi[m].getText().toString();
                // `mm` keeps the first selected position, which the scroll below targets.
                if (testev == false) {
                    mm = m;
                    testev = true;
                }
            }
        }

        String appName = getString(R.string.app_name);
        // The "kja" version signs shares with its own app name instead of the app_name resource.
        if (linguaBan.contentEquals("kja")) {
            appName = "B\u00edblia KJA Offline";
        }
        // For example "<book>: 3. 16. text - <app name>".
        shareText = livros[Convertfunctions.getIndexBible(livro)] + ": " + cap + "." + shareText + " - " + appName;
        final ScrollView mScrollView = (ScrollView) mainView.findViewById(R.id.scrollView1);
        // Scroll to the first selected verse
        mScrollView.post(new Runnable() {
            public void run() {
                int[] values = new int[2];
                int[] values1 = new int[2];
                // Scrolling to the top first makes the measured on-screen difference equal to the
                // verse's absolute offset in the scroll content, which `scrollTo` expects.
                mScrollView.scrollTo(0, 0);
                radi[mm].getLocationOnScreen(values);
                mScrollView.getLocationOnScreen(values1);
                Log.d("Entrei ------------>", values1[1] + " " + values[1]);
                mScrollView.scrollTo(0, (values[1] - values1[1]));
            }
        });

        Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
        hscrollcores.startAnimation(bottomDown);
        hscrollcores.setVisibility(View.INVISIBLE);
        getActivity().invalidateOptionsMenu();

        // The last three arguments are not used by `share`.
        share(shareText, livro, cap, mm);
    }

    /**
     * Draws the message as wrapped black text on a white bitmap for photo sharing. Text is laid
     * out 484 px wide at size 30. The bitmap adds 20 px of width and height, so text starts at
     * x=20, y=10 with a 10 px margin below. For example, a 300 px-tall layout gives a 504×320
     * bitmap.
     */
    public Bitmap takeScreenshot(String mes) {

        Log.i("Facebook", "Entrei no log do Facebook :" + mes);

        TextPaint mTextPaint;
        StaticLayout mTextLayout;

        // Lay out the message text
        int width = 484;
        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(30);

        // Spacing multiplier 1.0 with extra 1.0, and padding included.
        mTextLayout = new StaticLayout(mes, mTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 1.0F, true);

        // Create bitmap and canvas to draw to
        int height = mTextLayout.getHeight() + 20;
        width = width + 20;
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        // Fills the whole bitmap white before drawing the text, because a new ARGB bitmap starts
        // transparent.
        c.drawPaint(paint);

        // Draw text
        c.save();
        // Shifts only the text; `restore` puts the canvas transform back afterward.
        c.translate(20, 10);
        mTextLayout.draw(c);
        c.restore();
        return b;
    }

    /**
     * Shows its own app chooser instead of the system one. Facebook targets receive the text as a
     * rendered image; every other target gets a direct ACTION_SEND with the text. Either way, the
     * selection is cleared after the pick.
     */
    public void share(final String msg, final String llivro, final int ccap, final int vver) {
        // Launch intent
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Lists every activity that accepts plain-text ACTION_SEND, in reversed order.
        final List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
        Collections.reverse(activities);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.share));
        final AppListAdapter adapter = new AppListAdapter(getActivity(), R.layout.list_action, activities.toArray());
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ResolveInfo info = (ResolveInfo) adapter.getItem(which);

                // Matched by package name. A Facebook target gets the photo path only when the SDK
                // can show photo content; otherwise the choice does nothing except clear the
                // selection.
                if (info.activityInfo.packageName.contains("facebook")) {
                    Log.i("Facebook", "Entrei no log do Facebook");

                    if (ShareDialog.canShow(SharePhotoContent.class)) {
                        Log.i("Facebook", "Entrei no log do Facebook 2");
                        new FazShare().execute(new String[] { msg });

                    }
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        // An explicit component, so the chosen app opens directly without a second
                        // chooser.
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, msg);

                        getActivity().startActivity(intent);
                    } catch (Exception e) {
                    }
                }
                btnclearListenerf();
            }
        });
        builder.create().show();
    }

    /**
     * Copies the selected verses in the same "<book>: <cap>. <verses> - <app name>" format as
     * sharing, using the deprecated text ClipboardManager. The selection is then cleared.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void btncopiarListener() {
        String shareText = "";
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        for (int m = 0; m < nver; m++) {
            if (radif[m] == 1) {
                shareText = shareText + " " + radi[m].getText().toString();
            }
        }

        // Unlike sharing, there is no "kja" name override here.
        String appName = getString(R.string.app_name);
        shareText = livros[Convertfunctions.getIndexBible(livro)] + ": " + cap + "." + shareText + " - " + appName;
        clipboard.setText(shareText);
        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.copiarm), Snackbar.LENGTH_LONG);
        snackbar.show();
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
        hscrollcores.startAnimation(bottomDown);
        hscrollcores.setVisibility(View.INVISIBLE);
        btnclearListenerf();
    }

    /**
     * Opens a correction form for exactly one selected verse. It shows the verse reference and its
     * text without the number prefix. Sending issues a GET request with the version, app version,
     * book, chapter, verse and edited text. Zero or several selected verses only show a snackbar.
     */
    private void btncorrecaoListener() {
        String shareText = "";
        textvercor = "";
        int teste = 0;
        for (int m = 0; m < nver; m++) {
            if (radif[m] == 1) {
                shareText = shareText + "-" + (m + 1);
                // Splitting on ". " keeps the verse number in token 0.
                String[] tokens = radi[m].getText().toString().split("\\. ");
                // Strip the verse number prefix
                if (m < 9) {
                    // The prefix length follows the position: positions 0–8 drop "N. " (3
                    // characters), and positions up to 98 drop "NN. " (4). For example, "12. text"
                    // at position 11 becomes "text".
                    shareText = radi[m].getText().toString().substring(3, radi[m].getText().toString().length());
                } else if (m < 99 && m < 999) {
                    shareText = radi[m].getText().toString().substring(4, radi[m].getText().toString().length());
                } else {
                    shareText = radi[m].getText().toString().substring(5, radi[m].getText().toString().length());
                }
                textvercor = tokens[0];
                // Counts selections; the dialog requires exactly one.
                teste = teste + 1;
            }
        }

        if (teste == 1) {

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.correcao_dialog,
                    (ViewGroup) getActivity().findViewById(R.id.layout_root));
            TextView versiculo = (TextView) layout.findViewById(R.id.versiculo);
            Button btncancel = (Button) layout.findViewById(R.id.btncancel);
            Button btnsave = (Button) layout.findViewById(R.id.btnsave);
            txtanotacoes = (EditText) layout.findViewById(R.id.txtanotacoes);
            txtanotacoes.setText(shareText);
            // The reference is shown as "<book>: <cap>.<verse>".
            versiculo.setText(livros[Convertfunctions.getIndexBible(livro)] + ": " + cap + "." + textvercor);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(layout);
            alertanotacoes = builder.create();
            btncancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    alertanotacoes.cancel();
                }
            });
            btnsave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Offline: a snackbar explains and the dialog stays open for a retry.
                    if (isOnline()) {
                        // Fallback sent if the package lookup fails.
                        String version = "1";
                        try {
                            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                            version = packageInfo.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        try {
                            DefaultHttpClient httpClient = new DefaultHttpClient();
                            // The app version and the free text are URL-encoded; the other
                            // parameters are inserted as they are.
                            String parame = "token=YOUR_API_TOKEN&versao=" + linguaBan + "&vapp=" + URLEncoder.encode(version) + "&livro=" + livro + "&capitulo=" + cap + "&versiculo=" + textvercor + "&text=" + URLEncoder.encode(txtanotacoes.getText().toString());
                            String baseURL = "http://www.appsite.example/ws/insere_correcao.php";
                            String getURL = baseURL + "?" + parame;
                            Log.v("URL", baseURL);
                            // Fire and forget: the task's response is not examined, and the
                            // confirmation below is shown right after the request is queued.
                            new RequestTask().execute(getURL);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.correcaosend), Snackbar.LENGTH_LONG);
                        snackbar.show();
                        alertanotacoes.dismiss();
                    } else {
                        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.correcaocone), Snackbar.LENGTH_LONG);
                        snackbar.show();
                    }

                }
            });
            alertanotacoes.show();
        } else {
            // Shown when zero verses or more than one verse are selected.
            Snackbar snackbar = Snackbar.make(getView(), getString(R.string.correcaomais), Snackbar.LENGTH_LONG);
            snackbar.show();
        }
        // The bar hides and the selection clears whatever the outcome, while the dialog stays
        // open.
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
        hscrollcores.startAnimation(bottomDown);
        hscrollcores.setVisibility(View.INVISIBLE);
        btnclearListenerf();
    }

    /**
     * Bookmarks each selected verse under "bookmark_<bookIndex>_<cap>_<verse>" with the value
     * "<book> <cap>: <verse text>". A snackbar offers an undo that removes exactly the bookmarks
     * written here.
     */
    private void btnbookmarkListener() {
        String shareText = "";
        String shareText2 = "";

        // Records which positions were bookmarked. The undo closure needs this because the shared
        // selection flags are cleared before it can run.
        final int[] raditeste = new int[radif.length];
        for (int m = 0; m < nver; m++) {
            raditeste[m] = 0;
            if (radif[m] == 1) {
                shareText2 = radi[m].getText().toString();
                String[] tokens = shareText2.split("\\.");
                shareText = livros[Convertfunctions.getIndexBible(livro)] + " " + cap + ": " + shareText2;
                // A verse that already has a bookmark is overwritten with the same key.
                editor.putString("bookmark_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0], shareText);
                editor.commit();
                backupManager.dataChanged();
                raditeste[m] = 1;
            }
        }

        Snackbar snackbar = Snackbar.make(mainView, getString(R.string.bookmarkm), Snackbar.LENGTH_LONG).setAction(getString(R.string.undo), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v("Entrei no click Snack", String.valueOf(1));
                // Undo reads the verse numbers from the current `radi` views, so it removes the
                // same keys that were written.
                for (int m = 0; m < nver; m++) {
                    if (raditeste[m] == 1) {
                        String[] tokens = radi[m].getText().toString().split("\\.");
                        editor.remove("bookmark_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + tokens[0]);
                        editor.commit();
                        backupManager.dataChanged();
                        raditeste[m] = 0;
                    }
                }
            }
        });

        snackbar.show();

        Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
        hscrollcores.startAnimation(bottomDown);
        hscrollcores.setVisibility(View.INVISIBLE);
        btnclearListenerf();
    }

    /**
     * For every selected verse: restore its saved highlight (or remove the background), then
     * unselect it. Finally it hides the color bar and rebuilds the menu. When nothing is selected,
     * only the hide and the menu refresh take effect.
     */
    private void btnclearListenerf() {
        for (int m = 0; m < nver; m++) {
            if (radif[m] == 1) {
                Log.v(TAG, "Entrei 1 : " + m);
                // As in the tap handler, the key uses position m+1 as the verse number.
                cores = settings.getString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + (m + 1), "");
                if (cores.contentEquals("amarelo")) {
                    radi[m].setBackgroundColor(camarelo);
                } else if (cores.contentEquals("azul")) {
                    radi[m].setBackgroundColor(cazul);
                } else if (cores.contentEquals("verde")) {
                    radi[m].setBackgroundColor(cverde);
                } else if (cores.contentEquals("laranja")) {
                    radi[m].setBackgroundColor(claranja);
                } else if (cores.contentEquals("rosa")) {
                    radi[m].setBackgroundColor(crosa);
                } else if (cores.contentEquals("roxo")) {
                    radi[m].setBackgroundColor(croxo);
                } else if (cores.contentEquals("vermelho")) {
                    radi[m].setBackgroundColor(cvermelho);
                } else {
                    radi[m].setBackgroundDrawable(null);
                }
                radif[m] = 0;
            }
        }
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
        hscrollcores.startAnimation(bottomDown);
        hscrollcores.setVisibility(View.INVISIBLE);
        // Switches the action bar back to the main menu now that the bar is hidden.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Plays the chapter's audio file from external storage when it exists; otherwise it starts a
     * download that plays the file afterwards. On Android 6 and later it first asks for storage
     * permission, and the permission result handler calls this method again.
     */
    private void btnaudioListener() {
        String shareText = "";

        // The joined chapter text is passed on to `startDownload`, which does not use it.
        for (int m = 0; m < nver; m++) {
            shareText = shareText + " " + radi[m].getText().toString();
        }

        // The runtime check applies only on API 23 and later; older versions take the else path
        // directly.
        if (ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Storage permission has not been granted.
            requestStoragePermission();
        } else {
            Log.i(TAG, "STORAGE permission has already been granted. Displaying Storage preview.");

            File dir = Environment.getExternalStorageDirectory();
            // Path shaped "<external storage>/<package>/<version>/mp3/<book>_<chapter>.mp3".
            // `DownloadFileAsync` and `startPlay` build the same path.
            final File yourFile = new File(dir, "/" + getActivity().getPackageName() + "/" + linguaBan + "/mp3/" + livro + "_" + cap + ".mp3");

            if (yourFile.exists()) {
                startPlay();
            } else {
                startDownload(linguaBan, shareText);
            }
        }
        // Runs even while the permission request is pending, so the selection is cleared either
        // way.
        Animation bottomDown = AnimationUtils.loadAnimation(getContext(), R.anim.anim_slide_out_left);
        hscrollcores.startAnimation(bottomDown);
        hscrollcores.setVisibility(View.INVISIBLE);
        btnclearListenerf();
    }

    /**
     * Requests the {@link android.Manifest.permission#WRITE_EXTERNAL_STORAGE} permission.
     * If an additional rationale should be displayed, the user has to launch the request from
     * a SnackBar that includes additional information.
     */
    private void requestStoragePermission() {
        Log.i(TAG, "STORAGE permission has NOT been granted. Requesting permission.");

        // When a rationale is due, the request waits until the user taps the indefinite snackbar's
        // action.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            Log.i(TAG, "Displaying Storage permission rationale to provide additional context.");
            Snackbar.make(getView(), R.string.permission_storage_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.changelog_ok_button, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_STORAGE);
                }
            })
                    .show();
        } else {

            // Request the permission. The result will be received in onRequestPermissionResult().
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.i(TAG, "Entrei no onRequestPermissionsResult. " + requestCode);
        // Only this fragment's storage request is handled here; other request codes go to the
        // superclass.
        if (requestCode == REQUEST_STORAGE) {
            // Request for storage permission.
            Log.i(TAG, "Received response for Storage permission request.");

            // Granted: retry the audio action, which now passes the permission check.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Storage permission has been granted.
                Log.i(TAG, "Storage permission has now been granted. Showing preview.");
                Snackbar.make(getView(), R.string.permision_available_storage,
                        Snackbar.LENGTH_SHORT).show();

                btnaudioListener();
            } else {
                Log.i(TAG, "Storage permission was NOT granted.");
                Snackbar.make(getView(), R.string.permissions_not_granted,
                        Snackbar.LENGTH_SHORT).show();

            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Shows a non-cancelable progress dialog, renders the message as a bitmap in the background
     * and opens the Facebook share dialog with it as a single photo.
     */
    class FazShare extends AsyncTask<String, String, String> {
        /**
         * Own dialog field; it shadows the outer `pDialog` progress bar.
         */
        private ProgressDialog pDialog;

        /**
         * Before starting background thread
         * Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.share_dialog));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        /**
         * Renders the text as an image and shows the Facebook share dialog
         */
        @Override
        protected String doInBackground(String... params) {
            // `params[0]` is the full share message from `share`.
            Bitmap image = takeScreenshot(params[0]);
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent linkContent = new SharePhotoContent.Builder()

                    .addPhoto(photo).build();
            // Uses the ShareDialog created in `onCreateView`, which is bound to this fragment.
            shareDialog.show(linkContent);
            return "Done!";
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            super.onPostExecute(file_url);
            // The dialog is dismissed after `doInBackground` returns; the returned "Done!" is
            // ignored.
            pDialog.dismiss();
        }

    }

    /**
     * Performs one HTTP GET and returns the body as a string. It returns null on a non-200 status,
     * a protocol error or an I/O error. The result is not used afterwards.
     */
    class RequestTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... uri) {
            HttpClient httpclient = new DefaultHttpClient();
            String responseString = null;
            try {
                HttpResponse response = httpclient.execute(new HttpGet(uri[0]));
                StatusLine statusLine = response.getStatusLine();
                // A non-200 response releases its content stream and is turned into an
                // IOException, which the catch below swallows, leaving the result null.
                if (statusLine.getStatusCode() != 200) {
                    // Closes the connection.
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                // Decoded with the platform default charset.
                responseString = out.toString();
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            return responseString;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Starts playback through the audio service when the chapter file exists, then polls until
     * playback is confirmed before showing the player panel. A missing file shows an error dialog
     * instead. Any exception is swallowed.
     */
    private void startPlay() {
        try {
            File dir = Environment.getExternalStorageDirectory();
            File yourFile = new File(dir, "/" + getActivity().getPackageName() + "/" + linguaBan + "/mp3/" + livro + "_" + cap + ".mp3");
            if (yourFile.exists()) {
                Intent serviceIntent = new Intent(mContext, AudioPlaybackService.class);
                // The path is passed without the external-storage root.
                serviceIntent.putExtra("audio_url", "/" + getActivity().getPackageName() + "/" + linguaBan + "/mp3/" + livro + "_" + cap + ".mp3");
                serviceIntent.putExtra("title_url", livros[Convertfunctions.getIndexBible(livro)] + " - " + cap);
                // The keys "01O" and "1" carry the book code and chapter.
                serviceIntent.putExtra("01O", livro);
                serviceIntent.putExtra("1", cap);
                serviceIntent.setAction("action_play");
                // A started service, in addition to the binding made in `onStart`, so playback
                // does not depend on the binding alone.
                getActivity().startService(serviceIntent);
                // Requires `mService` from the binding; before `onServiceConnected` it is null and
                // the exception is swallowed by the catch above.
                waitServiceStart();
            } else {
                Log.v("AN", "Entrei no else");
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage(getString(R.string.audio_error))
                        .setCancelable(true)
                        .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Slides in the player panel from the activity layout, then wires close, seek and play/pause
     * to the bound service. The seek bar range is set to the track duration. A null view or a null
     * service aborts the setup with a log entry only.
     */
    private void showCustomDialog() {

        try {
            Animation bottomUp = AnimationUtils.loadAnimation(getContext(),
                    R.anim.anim_slide_in_left);
            ViewGroup hiddenPanel = (ViewGroup) getActivity().findViewById(R.id.playeraudio);
            hiddenPanel.startAnimation(bottomUp);
            hiddenPanel.setVisibility(View.VISIBLE);

            btnfechar = (ImageButton) getActivity().findViewById(R.id.buttonAFechar);
            btnfechar.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Close stops playback before hiding the panel, so no audio continues behind
                    // it.
                    mService.stopPlayback();
                    Animation bottomDown = AnimationUtils.loadAnimation(getContext(),
                            R.anim.anim_slide_out_right);
                    ViewGroup hiddenPanel = (ViewGroup) getActivity().findViewById(R.id.playeraudio);
                    hiddenPanel.startAnimation(bottomDown);
                    hiddenPanel.setVisibility(View.INVISIBLE);
                }
            });

            seekBar = (SeekBar) getActivity().findViewById(R.id.SeekBarAudio);
            // The bar works in the service's position units, so progress and seek values match
            // `getCurrentPosition` directly.
            seekBar.setMax(mService.getDuration());
            seekBar.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the SeekBar still handle the touch itself.
                    seekChange(v);
                    return false;
                }
            });

            try {
                startPlayProgressUpdater();
            } catch (IllegalStateException e) {
            }


            buttonPlayStop = (ImageButton) getActivity().findViewById(R.id.ButtonPlayStop);

            // Starts with the pause icon because the panel is shown only once playback is running
            // or the wait has timed out.
            buttonPlayStop.setImageResource(R.drawable.ic_pause_white_48dp);

            buttonPlayStop.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    buttonClick();
                }
            });
        } catch (NullPointerException e) {
            Log.v("score error", e.toString());
        }
    }

    /**
     * Checks once per second whether the service reports playing. It shows the panel as soon as it
     * does, or when the counter exceeds 10. Starting from 0, that is at most 11 retries, about 11
     * seconds.
     */
    public void waitServiceStart() {
        Log.v("Media", "Inicei o Progresas: " + mService.isPlaying());

        // Poll once per second, up to about ten times, until playback starts
        if (mService.isPlaying() == true || contaudio > 10) {
            // The counter is reset so the next wait, or `waitFileSave`, starts from zero.
            contaudio = 0;
            showCustomDialog();
        } else {
            Runnable notification = new Runnable() {
                public void run() {
                    waitServiceStart();
                }
            };
            contaudio++;
            handler.postDelayed(notification, 1000);
        }
    }

    /**
     * Copies the service position to the seek bar once per second while playing. The loop stops
     * when playback stops and then calls pause. `buttonClick` restarts it after resuming.
     */
    public void startPlayProgressUpdater() {

        int num = mService.getCurrentPosition();

        seekBar.setProgress(num);

        Log.v("Media", "Inicei o Progresas: " + mService.isPlaying());
        Log.v("Media", "Inicei o Progresas: " + num);

        // Each pass posts the next one, so exactly one loop runs per start.
        if (mService.isPlaying()) {
            Runnable notification = new Runnable() {
                public void run() {
                    startPlayProgressUpdater();
                }
            };
            handler.postDelayed(notification, 1000);
        } else {
            mService.pause();
        }
    }

    /**
     * Play/pause toggle: pausing swaps to the play icon; playing swaps to the pause icon and
     * restarts the progress loop. If the player is in an illegal state, it falls back to pause.
     */
    private void buttonClick() {

        mService.getCurrentPosition();

        if (mService.isPlaying()) {
            Log.v(" ENTREI ", " 2");
            buttonPlayStop.setImageResource(R.drawable.ic_play_arrow_white_48dp);
            mService.pause();
        } else {
            Log.v(" ENTREI ", " 1");
            buttonPlayStop.setImageResource(R.drawable.ic_pause_white_48dp);
            try {
                mService.play();
                // Restarted here because the loop ended when playback paused.
                startPlayProgressUpdater();
            } catch (IllegalStateException e) {
                mService.pause();
            }
        }
    }

    /**
     * Seeks the service to the bar's progress, but only while playing; touches during a pause move
     * the bar without seeking.
     */
    private void seekChange(View v) {
        if (mService.isPlaying()) {
            SeekBar sb = (SeekBar) v;
            mService.seekTo(sb.getProgress());
        }
    }

    /**
     * When online, it downloads the chapter's audio from a host taken from Parse's cached config,
     * using the shown default when the key is absent. When offline, it shows a dialog that only
     * the close button dismisses.
     */
    private void startDownload(String language, String ttstext) {

        if (isOnline()) {
            ParseConfig config = ParseConfig.getCurrentConfig();
            String hostaudio = config.getString("hostaudio", "http://static.appsite.example/audio/");

            // URL shaped "<host><version>/16/<book>_<chapter>.mp3", using the current book and
            // chapter.
            String url = hostaudio + linguaBan + "/16/" + this.livro + "_" + this.cap + ".mp3";
            new DownloadFileAsync().execute(url);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setMessage(getString(R.string.isdownload))
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Downloads the audio file with a percentage progress dialog and then calls `startPlay`, which
     * either plays the file or reports that it is missing.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        /**
         * Cancelable, but its cancel listener is empty, so closing it does not stop the task.
         */
        private ProgressDialog progressDialog;

        private boolean downfalhou = false;
        private int mProgressStatus = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(progressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(true);
            // Keeps the screen on while the dialog is shown.
            progressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            progressDialog.setMessage(getString(R.string.download));
            mProgressStatus = 0;
            if (progressDialog != null) {
                progressDialog.show();
            }
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }

        @Override
        protected String doInBackground(String... aurl) {
            InputStream input = null;
            OutputStream output = null;
            File outFile = null;
            try {
                URL url = new URL(aurl[0]);

                URLConnection conexion = url.openConnection();
                // This first connection is used only to read the content length; the data itself
                // is read through `openStream`, which opens a new connection.
                conexion.connect();

                //this will be useful so that you can show a tipical 0-100% progress bar
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                // Responses shorter than 1000 bytes are rejected, and so is an unknown length
                // (-1). No file is written in that case.
                if (lenghtOfFile >= 1000) {
                    Log.v("ANDRO_ASYNC", "Entrei no if " + lenghtOfFile);

                    input = new BufferedInputStream(url.openStream());
                    File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/" + getActivity().getPackageName() + "/" + linguaBan + "/mp3/");
                    // Creates the version's mp3 folder on first use; an existing folder is left as
                    // is.
                    dir.mkdirs();
                    outFile = new File(
                            Environment.getExternalStorageDirectory().getPath() + "/" + getActivity().getPackageName() + "/" + linguaBan + "/mp3/" + livro + "_" + cap + ".mp3");
                    output = new FileOutputStream(outFile);
                    // 1024-byte buffer, with one progress update per read.
                    byte data[] = new byte[1024];

                    // A long, so that `total * 100` does not overflow int on large files.
                    long total = 0;
                    int count;

                    // Percent reported as whole numbers. For example, 512000 of 1024000 bytes
                    // gives "50".
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        //publishing the progress....
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                        output.write(data, 0, count);
                    }

                    // A stream that ends early counts as a failure, so the catch below closes the
                    // file and deletes the partial download.
                    if (total < lenghtOfFile) {
                        throw new IOException("Incomplete download");
                    }
                    output.flush();
                    output.close();
                    input.close();
                } else {
                    downfalhou = true;
                }
            }
            catch (Exception e) {
                downfalhou = true;
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException ignored) {
                    }
                    // `outFile` is always set when `output` is non-null, because the file is
                    // assigned before the stream is opened.
                    outFile.delete();
                }
            }
            finally {
                // Closing again here is harmless for streams that are already closed; this covers
                // the paths where no exception was thrown.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                }
            }
            return null;
        }

        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            try {
                // Parsing guards the string-typed progress values; errors are ignored.
                progressDialog.setProgress(Integer.parseInt(progress[0]));
            } catch (Exception e) {
            }
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
            // Called even after a failed download; `startPlay` then finds no file and shows the
            // audio error dialog.
            startPlay();

        }

        @Override
        protected void onCancelled(String unused) {
            Log.d("ANDRO_ASYNC", "Lenght of file Canceled: " + unused);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Checks once per second whether the chapter file exists, for up to 11 retries (while the
     * counter is at most 10). It then calls `startPlay`, which shows the error dialog if the file
     * is still missing.
     */
    public void waitFileSave() {
        // Assumes `mService` is bound; the log line dereferences it.
        Log.v("Media", "Inicei o FileSave: " + mService.isPlaying());
        File dir = Environment.getExternalStorageDirectory();
        File yourFile = new File(dir, "/" + getActivity().getPackageName() + "/" + linguaBan + "/mp3/" + livro + "_" + cap + ".mp3");

        // Poll once per second, up to about ten times, until the file exists
        if (!yourFile.exists() && contaudio <= 10) {
            Runnable notification = new Runnable() {
                public void run() {
                    waitFileSave();
                }
            };
            contaudio++;
            handler.postDelayed(notification, 1000);
        } else {
            contaudio = 0;
            startPlay();
        }
    }

    /**
     * True when an active network is connected or connecting. With no active network, the result
     * is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroyView() {
        if (adView != null) {
            adView.destroy();
            // Nulled so that `onDestroy` and the lifecycle checks skip an ad view that has already
            // been destroyed.
            adView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        if (myDbHelper != null) {
            myDbHelper.close();
        }
        // Drops pending polling runnables, so none of them touch the service or views after
        // destruction.
        handler.removeCallbacksAndMessages(null);
        Log.v("Destroy", "Entrei e Destroy o app");
        super.onDestroy();
    }

    class CarregaBanco extends AsyncTask<Void, Void, String> {
        /**
         * Before starting background thread
         * Show Progress Bar
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the fragment's progress bar; `onPostExecute` hides it once the verse views
            // have been added.
            pDialog.setVisibility(View.VISIBLE);
        }

        /**
         * Opens the database and loads the chapter in background thread
         */
        @Override
        protected String doInBackground(Void... params) {
            try {
                Log.v("Tempo", "onCreateView 1 Antes DB");
                myDbHelper = new BibleDatabaseHelper(mContext);

                // Runs only when the stored "news2_526" value is 10. `createDatabase` is called
                // only for the "portuguese" version on a device whose language is "pt".
                if (news2 == 10) {
                    editor.putInt("news2_526", 1);
                    editor.commit();

                    lingua = Locale.getDefault().getLanguage().toString();
                    try {
                        if(linguaBan.contentEquals("portuguese") && lingua.contentEquals("pt"))
                        {
                            myDbHelper.createDatabase();
                        }
                    } catch (IOException ioe) {
                        throw new Error("Unable to create database");
                    }
                    try {
                        myDbHelper.prepareDatabase();
                    } catch (IOException ioe) {
                        throw new Error("Unable to create database");
                    }
                }

                try {
                    // prepareDatabase runs on every load; the branch above may already have called
                    // it.
                    myDbHelper.prepareDatabase();
                } catch (IOException ioe) {
                    throw new Error("Unable to create database");
                }

                try {
                    // A failure here is rethrown and then swallowed by the outer catch of this
                    // method.
                    myDbHelper.openReadOnly();
                } catch (SQLException sqle) {
                    throw sqle;
                }

                // Reread so the version checks below match the preferences at load time.
                linguaBan = settings.getString("versaob", getString(R.string.versaob));
                Log.v("Tempo", "onCreateView 1 Fim DB");

                SQLiteDatabase theDatabase = null;

                try {
                    theDatabase = myDbHelper.getWritableDatabase();
                    // Selection arguments are bound as strings: book code and chapter number.
                    Query = theDatabase.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, "livro = ? and capitulo = ?", new String[]{String.valueOf(livro), String.valueOf(cap)}, null, null, null);
                    // Grouping by chapter returns one row per chapter, so the row count is the
                    // previous book's chapter count. For example, a 50-chapter book gives 50.
                    Cursor Query1 = theDatabase.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, "livro = ?", new String[]{String.valueOf(Convertfunctions.getIndexBibleR(ilivro - 1))}, "capitulo", null, null);
                    total1 = Query1.getCount();
                    // Same grouping for the current book gives `total`, which the next-chapter
                    // action compares against.
                    Cursor Query2 = theDatabase.query("bible", new String[]{"livro", "capitulo", "versiculo", "texto"}, "livro = ?", new String[]{String.valueOf(livro)}, "capitulo", null, null);
                    total = Query2.getCount();

                    Query1.close();
                    Query2.close();
                } catch (SQLException sqle) {
                    try {
                        // On a query failure the database is recreated and the exception rethrown.
                        // The outer catch swallows it, and `onPostExecute` then stops at its first
                        // access to a null cursor.
                        myDbHelper.createDatabase();
                    } catch (IOException ioe) {
                        throw new Error("Unable to create database");
                    }
                    throw sqle;
                }

                // A stored verse outside 1..count falls back to 1; for a chapter with 0 rows that
                // is every verse.
                if (ver < 1 || ver > Query.getCount()) {
                    ver = 1;
                }

                // All parallel arrays are sized to the row count, so index m means the same verse
                // everywhere.
                radi = new TextView[Query.getCount()];
                figi = new TextView[Query.getCount()];
                copi = new TextView[Query.getCount()];
                zapi = new TextView[Query.getCount()];
                radif = new int[Query.getCount()];

                if (linguaBan.contentEquals("portuguese") || linguaBan.contentEquals("kja")) {
                    // Loaded only for the two versions that have section titles; for other
                    // versions `zapa` keeps its previous value.
                    zapa = CompactV3.compactdata(mContext, livro + "@" + cap + "@");
                }

            } catch (Exception e) {
            }
            return "Done!";
        }

        /**
         * After completing background task
         * Build the verse views and hide the progress bar
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // Runs on the UI thread. Any exception aborts the rest of the build silently.
            super.onPostExecute(file_url);
            try {
                nver = Query.getCount();
                // An empty chapter gets one placeholder message instead of verses. Book index 38
                // or lower uses biblent, any higher index uses biblevt. The placeholder has no
                // click listener, and `nver` stays 0.
                if (Query.getCount() == 0) {
                    radi = new TextView[1];
                    int m = 0;
                    radi[m] = new TextView(mContext);
                    String texto;
                    if (Convertfunctions.getIndexBible(livro) <= 38) {
                        texto = getString(R.string.biblent);
                    } else {
                        texto = getString(R.string.biblevt);
                    }
                    radi[m].setText(Html.fromHtml(texto));
                    radi[m].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    radi[m].setTextSize(fonte);
                    radi[m].setTypeface(tyfontes[fonte_tipo]);
                    if (modo == 1) {
                        radi[m].setTextColor(0xFFffffff);
                    } else {
                        radi[m].setTextColor(0xFF000000);
                    }
                    radi[m].isFocusable();
                    if (m == (Query.getCount() - 1)) {
                        radi[m].setPadding(3, 0, 5, espac);
                    } else {
                        radi[m].setPadding(3, 0, 5, espac);
                    }
                    radi[m].setId(m);
                    tl.addView(radi[m]);
                }
                // Walks the cursor in order. For each verse it appends any section titles, then
                // the verse, then its note marker, and after the last verse the closing views.
                for (int m = 0; m < Query.getCount(); m++) {

                    Query.moveToPosition(m);

                    // Section titles before the verse
                    if (rtitulos == 0 && (linguaBan.contentEquals("portuguese") || linguaBan.contentEquals("kja"))) {

                        // Scans every title record for every verse; records whose token 2 equals
                        // this row's verse number are added above it.
                        for (int zap = 0; zap < zapa.size(); zap++) {

                            try {
                                String[] tokenszapa = zapa.get(zap).split("@");
                                Log.v(TAG, " ZAPPA :" + tokenszapa[2]);
                                int posicao = Integer.parseInt(tokenszapa[2]);
                                int posicaoquery = Integer.parseInt(Query.getString(2));
                                if (posicao == posicaoquery) {

                                    zapi[m] = new TextView(mContext);
                                    // A record with a fifth token adds it as a second line under
                                    // the bold title.
                                    if (tokenszapa.length > 4) {
                                        zapi[m].setText(Html.fromHtml("<b>" + tokenszapa[3] + "</b>" + "<br />" + tokenszapa[4]));
                                    } else {
                                        zapi[m].setText(Html.fromHtml("<b>" + tokenszapa[3] + "</b>"));
                                    }
                                    zapi[m].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                                    zapi[m].setTextSize(fonte + 7);

                                    zapi[m].setPadding(7, 7, 7, 7);

                                    zapi[m].setTypeface(tyfontes[fonte_tipo]);
                                    if (modo == 1) {
                                        zapi[m].setTextColor(0xFFffffff);
                                    } else {
                                        zapi[m].setTextColor(0xFF000000);
                                    }
                                    // Shares the verse's position as its id, like the other views
                                    // created for this verse.
                                    zapi[m].setId(m);
                                    tl.addView(zapi[m]);
                                }
                            } catch (NullPointerException e) {
                            }

                        }
                    }

                    radi[m] = new TextView(mContext);
                    // The text is "<b>N.</b> text". Every key builder parses the verse number as
                    // the part before the first ".", so this format is relied on for colors,
                    // bookmarks and notes.
                    radi[m].setText(Html.fromHtml("<b>" + Query.getString(2) + "." + "</b> " + Query.getString(3).replace("\ufffd", "à").replace("{~}", "")));//Filtros para textos Corrompidos !
                    radi[m].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                    radi[m].setTextSize(fonte);
                    radi[m].setTypeface(tyfontes[fonte_tipo]);
                    if (modo == 1) {
                        radi[m].setTextColor(0xFFffffff);
                    } else {
                        radi[m].setTextColor(0xFF000000);
                    }
                    radi[m].isFocusable();
                    // Makes the verse tappable for selection.
                    radi[m].setOnClickListener(btnmultiListener);

                    if (m == (Query.getCount() - 1)) {
                        radi[m].setPadding(3, 0, 5, espac);
                    } else {
                        radi[m].setPadding(3, 0, 5, espac);
                    }
                    radi[m].setId(m);
                    // Restores the highlight saved for this verse number. At most one of the
                    // checks below matches; with no saved name the background is left unset.
                    cores = settings.getString("cores_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + Query.getString(2), "");
                    if (cores.contentEquals("amarelo")) {
                        radi[m].setBackgroundColor(camarelo);
                    }
                    if (cores.contentEquals("azul")) {
                        radi[m].setBackgroundColor(cazul);
                    }
                    if (cores.contentEquals("verde")) {
                        radi[m].setBackgroundColor(cverde);
                    }
                    if (cores.contentEquals("vermelho")) {
                        radi[m].setBackgroundColor(cvermelho);
                    }

                    if (cores.contentEquals("laranja")) {
                        radi[m].setBackgroundColor(claranja);
                    }

                    if (cores.contentEquals("rosa")) {
                        radi[m].setBackgroundColor(crosa);
                    }

                    if (cores.contentEquals("roxo")) {
                        radi[m].setBackgroundColor(croxo);
                    }
                    tl.addView(radi[m]);
                    // A verse gets a note marker only when its note text is non-empty.
                    anot = settings.getString("anotacoes_" + Convertfunctions.getIndexBible(livro) + "_" + cap + "_" + Query.getString(2), "");
                    ver2 = Query.getString(2);
                    if (!anot.isEmpty()) {
                        figi[m] = new TextView(mContext);
                        figi[m].setText(getString(R.string.anotacoes_texto));
                        figi[m].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                        figi[m].setTextSize(fonte);
                        figi[m].setTextColor(getResources().getColor(R.color.material_bible_offline_amber));
                        // `btnnotes` uses the marker's id (the verse position) plus one as the
                        // verse number.
                        figi[m].setOnClickListener(btnnotes);
                        figi[m].setId(m);
                        tl.addView(figi[m]);
                    }

                    if (m == (Query.getCount() - 1)) {

                        tl.addView(btnappinvite);

                        if (linguaBan.contentEquals("kja")) {
                            copi[m] = new TextView(mContext);
                            String copy = "Copyright:<br>Direitos de Publicação da tradução da Bíblia King James Atualizada (KJA), cedidos pela Sociedade Bíblica Ibero-Americana e Abba Press do Brasil, para este aplicativo.<br><a href=\"http://www.abbapress.com.br\">Clique aqui e adquira a bíblia de estudo nesta tradução.</a>";
                            copi[m].setText(Html.fromHtml(copy));
                            copi[m].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                            copi[m].setTextSize(fonte);
                            copi[m].setBackgroundColor(Color.DKGRAY);
                            copi[m].setTextColor(Color.WHITE);
                            copi[m].setId(m);
                            copi[m].setPadding(5, 5, 5, 5);
                            copi[m].setOnClickListener(btncopi);
                            tl.addView(copi[m]);
                        }
                    }
                }
                Log.v("Tempo", "onCreateView 1 FIM VERSE");
                if (cap == null) {
                    cap = 1;
                }
                // The cursor is closed once all views exist; `nver` and the arrays keep the
                // counts.
                Query.close();


                //The ViewTreeObserver is used for when a listener is needed when a view is drawn.
                //Here it is used so we can scroll to a Scroll View after the view is drawn.
                ViewTreeObserver vto = tl.getViewTreeObserver();
                // Same scroll-to-stored-verse pass as in `onResume`, for the first load. It fires
                // only while `flagscroll` is 1 and stays registered, so it has no effect once the
                // flag is cleared.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        if (flagscroll == 1) {
                            Log.v("Entrei ------------>", "RESUME Tree");
                            ver = settings.getInt("ver", 1);
                            Log.v("Entrei ------------>", "RESUME " + ver);
                            int[] values = new int[2];
                            int[] values1 = new int[2];
                            if (ver == null) {
                                ver = 1;
                            }
                            if (radi.length < ver) {
                                ver = 1;
                            }
                            if (radi.length > 0 && radi[ver - 1] != null) {
                                if (radi.length < (ver - 1)) {
                                    ver = radi.length;
                                }
                                Log.v("Entrei ------------>", "RESUME VER " + ver);
                                radi[ver - 1].getLocationOnScreen(values);
                                ScrollView s = (ScrollView) mainView.findViewById(R.id.scrollView1);
                                s.getLocationOnScreen(values1);
                                Log.d("Entrei ------------>", values1[1] + " " + values[1]);
                                if (values[1] > values1[1]) {
                                    if (ver == 1) {
                                        s.scrollTo(0, 0);
                                    } else {
                                        s.scrollTo(0, (values[1] - values1[1]));
                                    }
                                }
                            }
                        }
                        flagscroll = 0;
                    }
                });

                // Hidden only after every view has been added without an exception.
                pDialog.setVisibility(View.GONE);
            }catch (Exception e){}
        }

    }
}
