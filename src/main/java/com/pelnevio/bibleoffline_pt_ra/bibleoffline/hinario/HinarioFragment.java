/*
 * Shows one hymn from the local database, with its hymnal key ("hino"), hymn number ("hinoid"),
 * font size, dark mode and keep-screen-on flag all read from the "Options" preferences in
 * onCreateView. The view step picks the hymnal's hymn count, queries the table named by the hymnal
 * key, adds one TextView per row, and collects the text into sharetext. The navigation menu items
 * only write a new "hinoid" and then replace this fragment with a fresh one, which reads the
 * preference again, so the current hymn lives in preferences rather than in fields. Sharing lists
 * the apps that take plain text: Facebook gets the text drawn into a bitmap by FazShare, and any
 * other app gets the text itself.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.hinario;

import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import app.bible.ui.AppListAdapter;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class HinarioFragment extends Fragment{
    private static final String TEXT_FRAGMENT = "HINARIO_FRAGMENT";
    public static final String PREFS_NAME = "Options";
    private SharedPreferences settings;
    Boolean config_first;
    private SharedPreferences.Editor editor;
    View view;
    BibleDatabaseHelper myDbHelper;
    Boolean compra_noads;
    Integer news;
    /**
     * Hymn count of the selected hymnal, set in onCreateView only for the six known hymnal keys;
     * the menu uses it to wrap between the first and last hymn.
     */
    Integer total;
    String hino;
    String hino_titulo;
    String hino_google;
    MenuItem modeMenuItem;
    MenuItem modeMenuItem2;
    Integer power;
    private ViewGroup locContainer;
    LinearLayout tl;
    String[] livros;
    String livro;
    Integer cap;
    Float fonte;
    Integer modo;
    private Context mContext;
    private Menu optionsMenu;
    private BackupManager backupManager;
    private static final String TAG = "MyActivity";
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Text of every row of the shown hymn joined in query order with no separator, read by the
     * share menu item.
     */
    String sharetext;


    private AdView adView;
    /**
     * Builds a separate fragment that stores text under TEXT_FRAGMENT in its arguments; the
     * instance it is called on is left unchanged.
     */
    public HinarioFragment newInstance(String text) {

        HinarioFragment mFragment = new HinarioFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString(TEXT_FRAGMENT, text);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without this the options menu callbacks below are never called for this fragment.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The Facebook SDK is set up before the ShareDialog is built; callbackManager later
        // receives activity results in onActivityResult.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        backupManager = new BackupManager(getActivity());
        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();
        // Defaults apply on first run: hymnal "cc", hymn 1, font 18, light mode, screen may sleep.
        livro = settings.getString("livro", "01O");
        cap = settings.getInt("hinoid", 1);
        fonte = settings.getFloat("fonte", 18);
        modo = settings.getInt("modo", 0);
        hino = settings.getString("hino", "cc");
        compra_noads = settings.getBoolean("compra_noads", false);
        config_first = settings.getBoolean("config_first", false);
        power = settings.getInt("power", 0);
        locContainer= container;
        // Appends this class's simple name as the next "tfragment_N" entry and increments the
        // count, e.g. size 3 writes "tfragment_3" and stores 4; every view creation, including
        // recreation, adds one entry.
        Integer tfragment_size = settings.getInt("tfragment_size", 0);

        editor.putString("tfragment_" + tfragment_size, this.getClass().getSimpleName().toString());
        editor.putInt("tfragment_size", tfragment_size + 1);
        editor.commit();


        // The purchase flag picks the layout; the ad loading at the end is skipped under the same
        // flag.
        if (!compra_noads) {
            view = inflater.inflate(R.layout.main_hinos, container, false);
        } else {
            view = inflater.inflate(R.layout.main_hinos_noads, container, false);
        }

        View PView =  view.findViewById(R.id.linearLayout);

        mContext = getActivity();

        // A stored power value of 1 keeps the screen on while this window is shown.
        if(power==1){
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        // Each hymnal key sets the hymn count and the display name appended to shared text, e.g.
        // "hc" gives 640 hymns; any other key leaves both null.
        if(hino.contentEquals("hc")){
            total = 640;
            hino_google = getString(R.string.hc_menu);
        }
        if(hino.contentEquals("cc")){
            total = 581;
            hino_google = getString(R.string.cc_menu);
        }
        if(hino.contentEquals("nc")){
            total = 400;
            hino_google = getString(R.string.nc_menu);
        }
        if(hino.contentEquals("hcc")){
            total = 613;
            hino_google = getString(R.string.hcc_menu);
        }
        if(hino.contentEquals("ccb")){
            total = 450;
            hino_google = getString(R.string.ccb_menu);
        }
        if(hino.contentEquals("adv")){
            total = 610;
            hino_google = getString(R.string.adv_menu);
        }
        if (modo == 1) {
            PView.setBackgroundColor(Color.BLACK);
        } else {
            PView.setBackgroundColor(Color.WHITE);
        }



        // prepareDatabase must succeed before openReadOnly; an IOException becomes an Error, which
        // ends the app instead of showing an empty hymn.
        myDbHelper = new BibleDatabaseHelper(getActivity());

        try {
            myDbHelper.prepareDatabase();

        } catch (IOException ioe) {

            throw new Error("Unable to create database");

        }

        try {

            myDbHelper.openReadOnly();

        } catch (SQLException sqle) {

            throw sqle;

        }


        Cursor Query = null;
        try {
            SQLiteDatabase database = myDbHelper.getWritableDatabase();

            // The hymnal key is the table name and the hymn number is compared as a quoted string,
            // e.g. cap 12 gives the filter id = '12'.
            Query = database.query(hino, new String[]{"titulo", "id", "texto"}, "id = '" + (cap) + "'", null, null, null, null);
            TextView[] radi = new TextView[Query.getCount()];
            tl = (LinearLayout) view.findViewById(R.id.linearLayout1);
            sharetext = "";
            // Each cursor row becomes one TextView; sharetext collects the rows in order.
            for (int m = 0; m < Query.getCount(); m += 1) {
                Query.moveToPosition(m);

                radi[m] = new TextView(getActivity());
                // The stored text's U+FFFD characters become "à" and "c" plus a combining cedilla
                // becomes "ç"; the same cleaned text is added to sharetext.
                radi[m].setText(Query.getString(2).replace("\ufffd", "à").replace("c\u0327", "ç"));
                sharetext += Query.getString(2).replace("\ufffd", "à").replace("c\u0327", "ç");
                radi[m].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
                radi[m].setTextSize(fonte);
                if (modo == 1) {
                    radi[m].setTextColor(Color.WHITE);
                } else {
                    radi[m].setTextColor(Color.BLACK);
                }
                radi[m].isFocusable();
                if (m == Query.getCount()-1) {
                    radi[m].setPadding(1, 0, 5, 0);
                }else{
                    radi[m].setPadding(1, 0, 5, 0);
                }
                // Row views get ids 0 to n-1 in query order.
                radi[m].setId(m);

                tl.addView(radi[m]);
            }
            // After the loop the cursor is on the last row, so the title comes from that row; with
            // no rows the read throws, the error is ignored, and hino_titulo stays null, which the
            // menu checks for.
            try{
                hino_titulo = Query.getString(0).replace("\ufffd", "à").replace("c\u0327", "ç");
            }catch (Exception Ex){

            }
            Query.close();
            // The helper is closed here once the hymn is loaded; onDestroy closes it again as
            // well.
            myDbHelper.close();
        } catch (Exception Ex) {
            // A failed query is logged and the view is still returned without hymn rows; the
            // helper is then left for onDestroy to close.
            Log.e(TAG, "Unable to load hymn", Ex);
            if (Query != null) {
                Query.close();
            }
        }


        // Ads are loaded only without the no-ads purchase, with the emulator registered as a test
        // device.
        if(!compra_noads){
            adView = (AdView) view.findViewById(R.id.adView);

            MobileAds.setRequestConfiguration(new RequestConfiguration.Builder()
                    .setTestDeviceIds(Collections.singletonList(AdRequest.DEVICE_ID_EMULATOR)).build());
            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adView.loadAd(adRequest);
        }


        return view;
    }


    @Override
    public void onDestroyView() {
        // Clearing adView here means onDestroy, onResume and onPause skip the ad once the view is
        // gone.
        if ( adView != null ) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (myDbHelper != null) {
            myDbHelper.close();
        }
        if ( adView != null ) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        if ( adView != null ) {
            adView.resume();
        }

    }
    @Override
    public void onPause() {
        if ( adView != null ) {
            adView.pause();
        }
        super.onPause();
    }
    /**
     * The hymn title goes on a button in the menu item's action view; any exception, such as a
     * missing action view, is ignored and leaves the menu as inflated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            optionsMenu = menu;

            inflater.inflate(R.menu.hinario_menu, menu);
            modeMenuItem2 = menu.findItem(R.id.hinario_hino);

            Button button = (Button) MenuItemCompat.getActionView(modeMenuItem2)
                    .findViewById(R.id.hinariotit_mode_button);

            // The menu may be built while no title is loaded; the button then keeps its default
            // text and gets no listener.
            if (hino_titulo != null) {
                String titlivro = hino_titulo;
                // In portrait a title of 12 or more characters is cut to its first 9 plus "...",
                // e.g. a 14-character title shows as 12 characters.
                if ((getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && titlivro.length() >= 12)) {
                    titlivro = titlivro.substring(0, 9) + "...";
                }
                button.setText(titlivro);
                button.setOnClickListener(btnhinotitListener);
            }
        } catch (Exception e) {
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retorno;
        switch (item.getItemId()) {
            // Going back from hymn 1 wraps to the last hymn, e.g. 581 in "cc"; the new fragment
            // placed in the same container reads the stored number, and the back stack entry
            // returns to the previous hymn.
            case R.id.hinario_voltar:
                if(cap==1){
                    editor.putInt("hinoid", total);
                    editor.commit();
                }else{
                    editor.putInt("hinoid", cap-1);
                    editor.commit();
                }
                backupManager.dataChanged();
                getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new HinarioFragment()).addToBackStack(null).commit();
                retorno = true;
                break;
            case R.id.hinario_avancar:
                // Integer values are compared with equals, so the last hymn, e.g. 581 in "cc",
                // wraps forward to 1.
                if(cap.equals(total)){
                    editor.putInt("hinoid", 1);
                    editor.commit();
                }else{
                    editor.putInt("hinoid", cap+1);
                    editor.commit();
                }
                backupManager.dataChanged();
                getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new HinarioFragment()).addToBackStack(null).commit();
                retorno = true;
                break;
            case R.id.hinario_share:
                // Shared text is the hymn text, a newline, then the hymnal name, " - " and the app
                // name.
                String shareText = sharetext + "\n" + hino_google + " - " + getString(R.string.app_name);
                share(shareText);
                retorno = true;
                break;
            case R.id.hinario_pesquisa:
                getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new HinarioBuscaFragment()).addToBackStack(null).commit();
                retorno = true;
                break;

            default:
                retorno = super.onOptionsItemSelected(item);
        }
        return retorno;

    }
    /**
     * Sets "hinotipo" to 0 and opens HinarioTabFragment in the same container, with a back stack
     * entry.
     */
    private View.OnClickListener btnhinotitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.v("Hinario", "Hino");
            editor.putInt("hinotipo", 0);
            editor.commit();
            backupManager.dataChanged();
            getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new HinarioTabFragment()).addToBackStack(null).commit();
        }
    };
    /**
     * Draws the message as 30px text wrapped at 484 pixels onto a white bitmap 504 wide, leaving
     * 20 pixels left, 10 above and 10 below; e.g. text 300 high gives a 504 by 320 bitmap.
     */
    public Bitmap takeScreenshot(String Mensagem) {
        Log.i("Facebook", "Entrei no log do Facebook :" + Mensagem);
        String textOne = Mensagem;




        float mTextLayoutWidth;
        TextPaint mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(30f);
        mTextLayoutWidth = 484;

        // StaticLayout does the line wrapping, so the bitmap height follows the text length.
        StaticLayout layoutOne = new StaticLayout(textOne, mTextPaint, (int) mTextLayoutWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 1.0f, true);
        Integer layoutOneHeight = layoutOne.getHeight();
        float totalheight = layoutOneHeight+20;

        Bitmap bitmap = Bitmap.createBitmap( 504, (int)totalheight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);

        float positionX = 20;
        float positionY = 10;
        canvas.save();
        canvas.translate(positionX, positionY);
        layoutOne.draw(canvas);
        canvas.restore();

        return bitmap;
    }

    /**
     * Lists every activity that accepts a plain-text ACTION_SEND in reversed order and shows them
     * in a dialog through AppListAdapter.
     */
    public void share(final String msg) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        List<ResolveInfo> activities = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
        Collections.reverse(activities);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.share));

        final AppListAdapter adapter;
        adapter = new AppListAdapter(getActivity(), R.layout.list_action,
                activities.toArray());
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        ResolveInfo info = (ResolveInfo) adapter.getItem(which);
                        // Any package whose name contains "facebook" gets the image path, and only
                        // when ShareDialog reports it can show photo content; otherwise the tap
                        // does nothing.
                        if (info.activityInfo.packageName.contains("facebook")) {

                            if (ShareDialog.canShow(SharePhotoContent.class)) {
                                new FazShare().execute(msg);
                            }
                        } else {
                            // Any other choice gets an explicit intent to the chosen activity,
                            // with the message as EXTRA_TEXT.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setClassName(
                                    info.activityInfo.packageName, info.activityInfo.name);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            getActivity().startActivity(shareIntent);
                        }

                    }
                });
        builder.create().show();

    }
    /**
     * Forwarding the result to callbackManager lets the Facebook share dialog receive its result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Shows a non-cancelable progress dialog, builds the bitmap from the message in
     * doInBackground, passes it as photo content to shareDialog, and dismisses the dialog in
     * onPostExecute.
     */
    class FazShare extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getString(R.string.share_dialog));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Only the first parameter is used, the message passed to execute in share.
            Bitmap image = takeScreenshot(params[0]);
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(image)
                    .build();
            SharePhotoContent linkContent = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
            shareDialog.show(linkContent);
            return "Done!";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
        }
    }
}
