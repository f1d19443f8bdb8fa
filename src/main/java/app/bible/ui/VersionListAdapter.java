/*
 * Shows Bible versions in a RecyclerView and installs the version the user taps. A tap can lead
 * four ways: sign in first (for some versions when signed out), open a purchase screen, decompress
 * a file already on disk or in the app's assets, or download the file with DownloadTask and then
 * decompress it. downloadVersion does the install: it unpacks a gzip file over the app's database
 * and records the choice in the "Options" preferences. The shared `downloading` flag is set while
 * a DownloadTask runs, and taps during that time only show a message. A long press deletes a
 * downloaded version's file.
 */
package app.bible.ui;

import utils.BibleUtils;
import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.apostolica.subscribe.SubApostolicaActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.mensagem.BuyMsgActivity;
import com.firebase.ui.auth.AuthUI;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Rows whose description is "0" become header rows; every other row is a version row with click
 * handling.
 */
public class VersionListAdapter extends RecyclerView.Adapter<VersionListAdapter.BaseViewHolder> {

    private ListCallback listener;
    public List<BookInfo> items;
    public Context context;
    public SparseBooleanArray selectedItems;
    private BackupManager backupManager;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Set in DownloadTask.onPreExecute and cleared in onPostExecute/onCancelled; while true, every
     * tap or long press on a version row is turned away.
     */
    boolean downloading = false;
    private FirebaseAnalytics analytics;
    /**
     * Expected size of the current download: the server's content length, or the bytes actually
     * read when the server reports no length.
     */
    int totalBytes;
    /**
     * Size of the file on disk after the download finishes; onPostExecute installs the version
     * only if this equals totalBytes.
     */
    int savedBytes;

    /**
     * Read once in the constructor, so a purchase made later is not seen by this adapter instance.
     */
    Boolean isApostolicaPurchased;
    Boolean isMsgPurchased;

    /**
     * Theme mode read from preferences, passed to BibleUtils.themeForMode to style the sign-in
     * screen.
     */
    int mode;

    /**
     * Prefix for download URLs; each version file is fetched from baseUrl +
     * "/versions/<description>.jpg".
     */
    String baseUrl = "";

    public VersionListAdapter(List<BookInfo> modelData, Context context, ListCallback listener) {
        isMsgPurchased = false;
        isApostolicaPurchased = false;
        mode = 0;
        baseUrl = "";

        // A null list is rejected here, before any field is assigned, because getItemCount and
        // onBindViewHolder index into items directly.
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.listener = listener;
        this.items = modelData;
        this.context = context;
        baseUrl = BibleUtils.getBaseUrl();
        selectedItems = new SparseBooleanArray();
        backupManager = new BackupManager(context);
        prefs = this.context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // Purchase flags and mode all come from the private "Options" preferences file, which
        // downloadVersion also writes to.
        isApostolicaPurchased = prefs.getBoolean("compra_apostolica", false);
        isMsgPurchased = prefs.getBoolean("compra_msg", false);
        mode = prefs.getInt("modo", 0);

        analytics = FirebaseAnalytics.getInstance(context);
    }

    public interface ListCallback {
    }

    /**
     * Both layouts are inflated on every call and only the one matching viewType is used; any type
     * other than 0 or 1 throws, and getItemViewType never produces one.
     */
    @Override
    public VersionListAdapter.BaseViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_lang_01, viewGroup, false);
        View headerView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.header, viewGroup, false);
        if (viewType == 1) {
            return new VersionViewHolder(view);
        } else if (viewType == 0) {
            return new HeaderViewHolder(headerView);
        }
        throw new RuntimeException("there is no type that matches the type "
                + viewType + " + make sure your using types correctly");
    }

    @Override
    public void onBindViewHolder(final VersionListAdapter.BaseViewHolder holder, final int position) {
        final BookInfo item = items.get(position);

        if (holder instanceof VersionViewHolder) {
            // Version rows get the item's fields directly; colorIndex and height are passed as
            // View visibility constants, and width as the progress value.
            holder.nameText.setText(String.valueOf(item.key));
            holder.flagImage.setImageDrawable(item.normalIcon);
            holder.flagImage.setVisibility(item.colorIndex);
            holder.personImage.setImageDrawable(item.selectedIcon);
            holder.sigText.setText(String.valueOf(item.title));
            holder.progressBar.setProgress(item.width);
            holder.progressBar.setVisibility(item.height);

            // Only these description ids show the person image; all others hide it with INVISIBLE,
            // which keeps the layout space, so a recycled row never keeps a stale icon.
            if (item.description.contentEquals("a21") || item.description.contentEquals("nbv") || item.description.contentEquals("hfa") || item.description.contentEquals("msgpt")|| item.description.contentEquals("aec")|| item.description.contentEquals("rvc")|| item.description.contentEquals("rvr95")|| item.description.contentEquals("rvr1960")|| item.description.contentEquals("nvipt")|| item.description.contentEquals("nvies")|| item.description.contentEquals("ntlh")|| item.description.contentEquals("arc")|| item.description.contentEquals("nvt")|| item.description.contentEquals("ara")|| item.description.contentEquals("naa")|| item.description.contentEquals("rc69")) {
                holder.personImage.setVisibility(View.VISIBLE);
            }
            else{
                holder.personImage.setVisibility(View.INVISIBLE);
            }

            // The subscription marker uses contains rather than an exact match, so any description
            // with "apostolica" in it shows the marker.
            if (item.description.contains("apostolica")) {
                holder.subscriptionImage.setVisibility(View.VISIBLE);
            } else {
                holder.subscriptionImage.setVisibility(View.INVISIBLE);
            }

            // A new listener is set on every bind, so each click sees the item and holder of the
            // current binding rather than those of a recycled row.
            holder.itemView.setActivated(selectedItems.get(position, false));
            holder.itemView.setTag(item.label);
            holder.setOnItemClickListener(new BaseViewHolder.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position, boolean isLongClick) {
                    Log.v("Jonas", view.toString() + " - " + position + " - " + isLongClick);
                    // While a DownloadTask is running, both short and long presses are ignored and
                    // only a message is shown.
                    if (downloading) {
                        Snackbar.make(holder.itemView, context.getString(R.string.nivaudioclick), Snackbar.LENGTH_LONG).show();
                    } else {
                        if (isLongClick) {

                            // The bundled version (the versaob string resource) can't be erased;
                            // every other version asks for confirmation before its file is
                            // deleted.
                            if (item.description.contentEquals(context.getString(R.string.versaob))) {
                                Snackbar.make(holder.itemView, context.getString(R.string.version_erase_no), Snackbar.LENGTH_LONG).show();
                            } else {
                                try {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setMessage(String.format(context.getString(R.string.version_erase_yes), item.key)).setCancelable(false).setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            File root = context.getExternalFilesDir(null);
                                            // Same path scheme used by DownloadTask and
                                            // downloadVersion: external files dir / package name /
                                            // versions / <description>.jpg.
                                            File file = new File(root, "/" + context.getPackageName() + "/versions/" + item.description + ".jpg");

                                            if (file.exists()) {
                                                // The language screen is only restarted if the file
                                                // existed and was actually deleted; otherwise the
                                                // dialog just closes.
                                                if (file.delete()) {
                                                    Intent i = new Intent(context, LangNewActivity.class);
                                                    context.startActivity(i);
                                                }
                                            }
                                        }
                                    }).setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });

                                    // Failures while building or showing the dialog are swallowed,
                                    // so a long press can end silently.
                                    AlertDialog alert = builder.create();
                                    alert.show();
                                } catch (Exception e) {
                                }

                            }
                        } else {
                            // Every short tap is logged as a "versions" analytics event carrying
                            // the version id, before any sign-in or purchase check.
                            Bundle params = new Bundle();
                            params.putString("versionsid", item.description);
                            analytics.logEvent("versions", params);

                            // myint is 1 for the bundled version, which tells downloadVersion to
                            // unpack from the assets instead of from a downloaded file.
                            boolean getid = item.description.contentEquals(context.getString(R.string.versaob));
                            int myint = getid ? 1 : 0;

                            FirebaseAuth auth = FirebaseAuth.getInstance();
                            FirebaseUser user = auth.getCurrentUser();
                            // For a signed-in user, the chosen version and a versions/<id> =
                            // "true" entry are written under users/<uid>; with an empty
                            // description the map is empty and the update writes nothing.
                            if (user != null) {
                                String userId = user.getUid();
                                DatabaseReference mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();
                                DatabaseReference currentUserDb = mFirebaseDatabaseReference.child("users").child(userId);
                                Map<String, Object> userUpdate = new HashMap<>();

                                if (!TextUtils.isEmpty(item.description)) {
                                    userUpdate.put("version", item.description);
                                    userUpdate.put("/versions/" + item.description, "true");
                                }

                                currentUserDb.updateChildren(userUpdate);
                            }
                            // Signed-out users must sign in before getting these versions
                            if ((item.description.contentEquals("aec") || item.description.contentEquals("rvc") || item.description.contentEquals("rvr95") || item.description.contentEquals("rvr1960") || item.description.contentEquals("nvipt") || item.description.contentEquals("nvies") || item.description.contentEquals("ntlh") || item.description.contentEquals("arc") || item.description.contentEquals("nvt") || (item.description.contentEquals("ara") || item.description.contentEquals("naa")  || item.description.contentEquals("rc69"))) && user == null) {
                                // Each gated version gets its own request code for startSignIn;
                                // for example, a signed-out tap on "ntlh" launches sign-in with
                                // code 102 and saves the row position.
                                if (item.description.contentEquals("nvipt")) {
                                    startSignIn(103, position);

                                }
                                if (item.description.contentEquals("nvies")) {
                                    startSignIn(104, position);

                                }
                                if (item.description.contentEquals("ntlh")) {
                                    startSignIn(102, position);

                                }
                                if (item.description.contentEquals("arc")) {
                                    startSignIn(101, position);

                                }
                                if (item.description.contentEquals("nvt")) {
                                    startSignIn(105, position);

                                }
                                if (item.description.contentEquals("ara")) {
                                    startSignIn(106, position);

                                }
                                if (item.description.contentEquals("naa")) {
                                    startSignIn(107, position);

                                }
                                if (item.description.contentEquals("rc69")) {
                                    startSignIn(108, position);

                                }
                                if (item.description.contentEquals("aec")) {
                                    startSignIn(109, position);

                                }
                                if (item.description.contentEquals("msgpt")) {
                                    startSignIn(113, position);

                                }
                                if (item.description.contentEquals("rvc")) {
                                    startSignIn(110, position);

                                }
                                if (item.description.contentEquals("rvr95")) {
                                    startSignIn(111, position);

                                }
                                if (item.description.contentEquals("rvr1960")) {
                                    startSignIn(112, position);

                                }
                                if (item.description.contentEquals("hfa")) {
                                    startSignIn(116, position);

                                }
                                if (item.description.contentEquals("a21")) {
                                    startSignIn(114, position);

                                }
                                if (item.description.contentEquals("nbv")) {
                                    startSignIn(115, position);

                                }
                            } else {
                                // "msgpt" has its own purchase flag; without it, the purchase
                                // screen opens instead of a download.
                                if (item.description.contentEquals("msgpt")) {
                                    if (isMsgPurchased) {
                                        File root = context.getExternalFilesDir(null);
                                        File file = new File(root, "/" + context.getPackageName() + "/versions/" + item.description + ".jpg");

                                        // A file already on disk is installed directly, with no
                                        // network access.
                                        if (file.exists()) {
                                            downloadVersion(myint, item.description, holder);
                                        } else {
                                            // The bundled version is never downloaded; it is
                                            // unpacked from the assets.
                                            if (myint == 1) {
                                                downloadVersion(myint, item.description, holder);
                                            } else {

                                                if (isNetworkAvailable()) {
                                                    String url = baseUrl +
                                                           "/versions/" + item.description + ".jpg";
                                                    Log.v("Jonas vou baixar: ", url);
                                                    holder.progressBar.setVisibility(View.VISIBLE);
                                                    holder.flagImage.setVisibility(View.INVISIBLE);
                                                    // The arguments must stay in this order (url,
                                                    // holder, description), because doInBackground casts
                                                    // objects[0], [1] and [2] to those types.
                                                    new DownloadTask().execute(url, holder, item.description);
                                                } else {
                                                    Snackbar.make(holder.itemView, context.getString(R.string.isdownload), Snackbar.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    } else {
                                        Intent intent = new Intent(view.getContext(), BuyMsgActivity.class);
                                        view.getContext().startActivity(intent);
                                    }
                                } else {
                                    // The "apostolica" version is not installed here; this branch
                                    // only decides how SubApostolicaActivity is started.
                                    if (item.description.contentEquals("apostolica")) {
                                        if (isApostolicaPurchased) {
                                            try {
                                                // Default expected value; a non-empty
                                                // "apostolicahash" remote config string replaces it.
                                                String md5_versao_atual = "bee2b62a26f5b2aad6b1e42a2e4aa1e8";
                                                boolean iscopy = false;
                                                FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

                                                if (!mFirebaseRemoteConfig.getString("apostolicahash").isEmpty()) {
                                                    md5_versao_atual = mFirebaseRemoteConfig.getString("apostolicahash");
                                                }

                                                // Reads the whole hash.txt from internal storage;
                                                // available() is used as the file length, and a
                                                // missing file throws and lands in the catch below.
                                                String path = view.getContext().getFilesDir().toString() + "/unzipFolder/files/hash";
                                                InputStream is = new FileInputStream(new File(path + "/" + "hash" + ".txt"));

                                                int size = is.available();
                                                byte[] buffer = new byte[size];
                                                is.read(buffer);
                                                is.close();
                                                String resposta = new String(buffer, "UTF-8");

                                                Log.v("Subscription: ", md5_versao_atual + " " + resposta);
                                                // Matching uses contains, so extra text around the
                                                // expected value in hash.txt still counts as a match
                                                // and the activity is started with "copy" instead of
                                                // "download".
                                                if (resposta.contains(md5_versao_atual)) {
                                                    iscopy = true;
                                                }

                                                if (iscopy) {
                                                    Log.v("Subscription: ", "Entrei copy");
                                                    Intent intent = new Intent(view.getContext(), SubApostolicaActivity.class);
                                                    intent.putExtra("copy", (boolean) true);
                                                    view.getContext().startActivity(intent);
                                                } else {
                                                    Log.v("Subscription: ", "Entrei download");
                                                    Intent intent = new Intent(view.getContext(), SubApostolicaActivity.class);
                                                    intent.putExtra("download", (boolean) true);
                                                    view.getContext().startActivity(intent);
                                                }

                                            } catch (Exception e) {
                                                // Any failure in the hash check falls back to
                                                // starting the activity in download mode.
                                                Intent intent = new Intent(view.getContext(), SubApostolicaActivity.class);
                                                intent.putExtra("download", (boolean) true);
                                                view.getContext().startActivity(intent);
                                                e.printStackTrace();
                                            }
                                        } else {
                                            // Without the purchase, the subscription screen opens
                                            // with no extras.
                                            Intent i = new Intent(view.getContext(), SubApostolicaActivity.class);
                                            view.getContext().startActivity(i);
                                        }
                                    } else {

                                        // Every other version follows the same order as "msgpt":
                                        // file on disk, then bundled assets, then a network
                                        // download; offline taps only show a message.
                                        File root = context.getExternalFilesDir(null);
                                        File file = new File(root, "/" + context.getPackageName() + "/versions/" + item.description + ".jpg");

                                        if (file.exists()) {
                                            downloadVersion(myint, item.description, holder);
                                        } else {
                                            if (myint == 1) {
                                                downloadVersion(myint, item.description, holder);
                                            } else {
                                                //verificar internet
                                                if (isNetworkAvailable()) {

                                                    String url = baseUrl +"/versions/" + item.description + ".jpg";
                                                    Log.v("Jonas vou baixar: ", url);
                                                    holder.progressBar.setVisibility(View.VISIBLE);
                                                    holder.flagImage.setVisibility(View.INVISIBLE);
                                                    new DownloadTask().execute(url, holder, item.description);

                                                } else {
                                                    Snackbar.make(holder.itemView, context.getString(R.string.isdownload), Snackbar.LENGTH_LONG).show();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });
        } else if (holder instanceof HeaderViewHolder) {
            holder.nameText.setText(String.valueOf(item.key));
        }
    }

    /**
     * Returns false when there is no active network; an active network counts as available while
     * it is still connecting.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    // Downloads a version file and installs it once its size matches the reported length
    class DownloadTask extends AsyncTask<Object, String, String> {
        /**
         * Both fields are assigned in doInBackground and read later on the main thread in
         * onProgressUpdate and onPostExecute.
         */
        BaseViewHolder holder;
        String sigla;

        @Override
        protected String doInBackground(Object... objects) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {

                // Expects exactly three arguments (String url, BaseViewHolder, String id); a wrong
                // type or count throws and the task returns "error".
                String url = (String) objects[0];
                sigla = (String) objects[2];
                holder = (BaseViewHolder) objects[1];

                URL sourceUrl = new URL(url);
                URLConnection urlConnection = sourceUrl.openConnection();
                urlConnection.connect();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                final int fileLength = urlConnection.getContentLength();

                // The content length comes from the first connection; the data itself is read
                // through a second stream opened from the same URL.
                totalBytes=fileLength;
                // download the file
                Log.d("ANDRO_ASYNC", "Lenght of file Download: " + fileLength);

                inputStream = new BufferedInputStream(sourceUrl.openStream());
                // The versions folder is created if it is missing, and any existing file with the
                // same id is overwritten.
                File folder = new File(context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/");
                folder.mkdirs();

                outputStream = new FileOutputStream(context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/" + sigla + ".jpg");

                // Percent is computed from the running total; for example, 512000 bytes read of a
                // 1024000-byte length publishes "50". The long total keeps total * 100 from
                // overflowing an int.
                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    total += count;
                    // publishing the progress
                    if (fileLength > 0) {
                        publishProgress("" + (int) (total * 100 / fileLength));
                    }
                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
                outputStream.close();
                inputStream.close();
                // With no reported length, the expected size is set to the bytes read, so only the
                // on-disk size check below can cause a mismatch.
                if (fileLength <= 0) {
                    totalBytes = (int) total;
                }

                File myFile = new File(context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/" + sigla + ".jpg");
                InputStream is = new FileInputStream(myFile);
                // savedBytes comes from available() on the written file, which is then compared
                // with totalBytes in onPostExecute.
                int size = is.available();
                savedBytes=size;
                Log.d("ANDRO_ASYNC", "Lenght of file SDCard: " + size);
                is.close();
            } catch (Exception e) {
                Log.d("ANDRO_ASYNC", String.valueOf(e.getLocalizedMessage()));
                // Returning "error" makes onPostExecute delete the file and show the error instead
                // of installing it; the finally block still closes both streams.
                return "error";
            } finally {
                try {
                    if (outputStream != null) outputStream.close();
                } catch (Exception e) {}
                try {
                    if (inputStream != null) inputStream.close();
                } catch (Exception e) {}
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            try {
                holder.progressBar.setProgress(Integer.parseInt(progress[0]));
            } catch (Exception e) {
            }
        }

        /**
         * Restores the flag icon and clears the busy flag so rows respond to taps again.
         */
        @Override
        protected void onCancelled(String result) {
            try {
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.flagImage.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }
            downloading = false;
        }

        /**
         * Runs on the main thread before the download starts, so the busy flag is set before any
         * further tap can be handled.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            downloading = true;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.v("ANDRO_ASYNC", totalBytes+" "+savedBytes);
            // The version is installed from the downloaded file only when no exception occurred
            // and the sizes match; for example, 1024000 expected vs 1000000 saved deletes the file
            // instead.
            if(result == null && totalBytes==savedBytes) {
                downloadVersion(0, sigla, holder);
            }
            else {
                //delete
                try{
                    // sigla is null if the exception came before it was read from the arguments,
                    // and in that case there is no file to delete.
                    if(sigla != null){
                        String path = context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/" + sigla + ".jpg";
                        File myFile = new File(path);
                        boolean deleteSuccessful = myFile.delete();
                        Log.d("ANDRO_ASYNC", "Lenght of file APAGADO: " + deleteSuccessful);
                    }
                }catch (Exception e){}

                //baixou mas deu erro, tem que apagar o download e não descomprimir
                try {
                    // Swaps the progress bar back to the flag icon and shows the download-error
                    // message.
                    if (context != null) {
                        holder.progressBar.setVisibility(View.INVISIBLE);
                        holder.flagImage.setVisibility(View.VISIBLE);
                        try{
                            Snackbar.make(holder.itemView, context.getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
                        }catch (Exception e){}
                    }
                } catch (NullPointerException e) {
                    Log.d("Erros no download", "Erro " + e);
                }
            }
            // Cleared on both success and failure; downloadVersion has already run synchronously
            // in the success case.
            downloading = false;
        }
    }



    /**
     * Runs on the main thread (called from the click handler and onPostExecute), so a large file
     * blocks the UI while it is unpacked. local == 1 reads the database asset; any other value
     * reads versions/<id>.jpg.
     */
    private void downloadVersion(int local, String id, BaseViewHolder holder){
        InputStream is = null;
        OutputStream fos = null;
        try {

            // Let's retrieve the files
            if (local==1){
                is = context.getAssets().open(context.getString(R.string.db_name));
            } else {
                is = new FileInputStream(context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/" + id + ".jpg");
            }

            // The source, asset or download, must be gzip data whatever its file extension;
            // anything else throws and goes to the catch block.
            GZIPInputStream gzipInputStream = new GZIPInputStream(is);

            String filedirname = context.getFilesDir().getPath();
            // The databases folder sits next to the files folder; for example,
            // "/data/user/0/pkg/files" becomes "/data/user/0/pkg/databases/".
            String databasePath = filedirname.substring(0, filedirname.lastIndexOf("/")) + "/databases/";
            String unzippedFilePath = databasePath + context.getString(R.string.db_name);

            // Overwrites the current database file in place with the newly chosen version.
            fos = new FileOutputStream(unzippedFilePath);
            // Transfer bytes from the compressed file to the output file
            byte[] buf = new byte[1024];
            int len;

            // Reads until read returns 0 or less; GZIPInputStream returns -1 at the end of the
            // stream.
            while ((len = gzipInputStream.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }

            // Close the file and stream
            fos.flush();
            fos.close();

            gzipInputStream.close();

            // Records the active version under "versaob" and marks the id itself as installed (1);
            // commit writes synchronously before the backup request.
            prefsEditor.putString("versaob",id);
            prefsEditor.putInt(id, 1);
            prefsEditor.commit();
            // Tells the backup service the preferences changed, so the new choice can be included
            // in the next backup.
            backupManager.dataChanged();
            holder.progressBar.setVisibility(View.INVISIBLE);
            holder.flagImage.setVisibility(View.VISIBLE);
            holder.flagImage.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_save_black_24dp, context.getTheme()));

            // Opens the main screen once the database has been replaced.
            Intent intent = new Intent(context, YourAppMainActivity.class);

            context.startActivity(intent);

        } catch(Exception e){
            Log.d("ANDRO_ASYNC", "Unpack error: " + e);
            // On any unpack failure, the row is reset, an error is shown and the downloaded file
            // for id is deleted, so the next tap downloads it again.
            if(holder.itemView != null){
                try {
                    holder.progressBar.setVisibility(View.INVISIBLE);
                    holder.flagImage.setVisibility(View.VISIBLE);
                    Snackbar.make(holder.itemView, context.getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
                    //apagar o arquivo de download
                    File myFile = new File(context.getExternalFilesDir(null).getPath() + "/" + context.getPackageName() + "/versions/" + id + ".jpg");
                    myFile.delete();
                }catch(Exception er){
                    Log.d("ANDRO_ASYNC", "Unpack error: " + er);
                }
            }
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (Exception e) {}
            try {
                if (is != null) is.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Row types only differ in which layout they get; BaseViewHolder binds the same views for
     * both.
     */
    class VersionViewHolder extends BaseViewHolder {
        public VersionViewHolder(View view) {
            super(view);
        }
    }

    class HeaderViewHolder extends BaseViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A description of exactly "0" marks a header row (type 0); every other value is a version row
     * (type 1).
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position).description.contentEquals("0"))
            return 0;
        else
            return 1;
    }

    /**
     * Looks up all row views by id (the header layout may lack some, leaving those fields null)
     * and turns taps and long presses into a single callback that carries a long-press flag.
     */
    public static class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView nameText;
        public ImageView flagImage;
        public ImageView personImage;
        public ImageView subscriptionImage;
        public TextView sigText;
        public ProgressBar progressBar;
        private final Context context;
        private OnItemClickListener listener;

        public BaseViewHolder(View view) {
            super(view);

            context = view.getContext();
            nameText = (TextView) view.findViewById(R.id.txt_name);
            flagImage = (ImageView) view.findViewById(R.id.img_name);
            personImage = (ImageView) view.findViewById(R.id.img_person);
            subscriptionImage = (ImageView) view.findViewById(R.id.img_subscription);
            sigText = (TextView) view.findViewById(R.id.txt_sig);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar_name);
            // The holder itself listens to clicks on the whole row and forwards them to the
            // listener set during binding.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        /**
         * Header rows never get a listener, so their clicks throw inside the try and are ignored.
         */
        @Override
        public void onClick(View v) {
            try {
                listener.onItemClick(v, getPosition(), false);
            } catch (Exception e) {
            }
        }

        /**
         * Returns true to consume the long press, so a short click doesn't also fire after it.
         */
        @Override
        public boolean onLongClick(View v) {
            try {
                listener.onItemClick(v, getPosition(), true);
            } catch (Exception e) {
            }
            return true;
        }

        public static interface OnItemClickListener {
            public void onItemClick(View view, int position, boolean isLongClick);
        }
    }

    /**
     * Copies the given list into a new ArrayList and redraws every row; a null argument throws.
     */
    public void setItems(List<BookInfo> items) {
        this.items = new ArrayList<BookInfo>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Saves the tapped position under "positionlang" before starting sign-in with tipo as the
     * request code; context must be an Activity or the cast throws.
     */
    protected void startSignIn(int tipo,int posicao) {
        prefsEditor.putInt("positionlang", posicao);
        prefsEditor.apply();
        ((Activity) this.context).startActivityForResult(
                AuthUI.getInstance()
                        .createSignInIntentBuilder()

                        // Set theme
                        .setTheme(BibleUtils.themeForMode(mode, false))

                        // Set logo drawable
                        .setLogo(R.mipmap.ic_launcher)

                        // Set providers
                        .setAvailableProviders(getAuthProviders())

                        // Set tos and/or privacy policy urls
                        .setTosUrl(BibleUtils.getTosUrl())
                        .setPrivacyPolicyUrl(BibleUtils.getPrivacyPolicyUrl())

                        // Enable Smart Lock
                        .setIsSmartLockEnabled(true, true)

                        .build(), tipo);  // the request code for starting this activity
    }

    /**
     * Offers three sign-in options: Google with no extra scopes, Facebook asking for the "email"
     * permission, and email sign-in that requires a name and allows new accounts.
     */
    private List<AuthUI.IdpConfig> getAuthProviders() {
        List<AuthUI.IdpConfig> providers = new ArrayList<>();
        providers.add(
                new AuthUI.IdpConfig.GoogleBuilder()
                        .setScopes(getEmptyProviders())
                        .build());
        providers.add(
                new AuthUI.IdpConfig.FacebookBuilder()
                        .setPermissions(getEmailProviders())
                        .build());
        providers.add(
                new AuthUI.IdpConfig.EmailBuilder()
                        .setRequireName(true)
                        .setAllowNewAccounts(true)
                        .build());

        return providers;
    }

    /**
     * The single-entry permission list used for the Facebook provider.
     */
    private List<String> getEmailProviders() {
        List<String> emailList = new ArrayList<>();
        emailList.add("email");
        return emailList;
    }

    private List<String> getEmptyProviders() {
        return new ArrayList<>();
    }

}
