/*
 * Lists the books of the configured Bible version and downloads the audio chapter files of a
 * tapped book through the system DownloadManager into the app's external files directory. onCreate
 * marks each book whose matching file count equals its chapter count, builds one BookInfo row per
 * book into the static items list, and registers a receiver for download-complete broadcasts. A
 * tap enqueues one request per missing chapter and records the book, its list position and the id
 * of the last request. The receiver then rewrites that row with a progress percentage and clears
 * the downloading flag once the tracked request has finished and nothing else is active. The menu
 * can delete all downloaded files and reopen the screen.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy;

import android.app.DownloadManager;
import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.BibleUtils;
import app.bible.ui.BookInfo;
import app.bible.ui.VersionAdapter;

@SuppressWarnings("unused")
public class NivLiveListDownload extends AppCompatActivity   {

    VersionAdapter adapter;
    /**
     * Id of the most recently enqueued request only; the receiver checks the status of this one
     * request.
     */
    private long downloadId;
    private DownloadManager downloadManager;
    /**
     * True from a tap that enqueued at least one chapter until the receiver sees the tracked
     * request finish with no other request active.
     */
    boolean downloading;
    String[] versions;
    String[] bookNames;
    String currentBook, version;
    /**
     * Maps a list position to a book index. It is filled with i at index i.
     */
    Integer[] order;
    /**
     * 1 when every chapter file of the book is already on disk, otherwise 0.
     */
    Integer[] downloaded;
    /**
     * currentPosition and chapterCount describe the book being downloaded. They are set on a tap
     * and read by the receiver to update the right row and compute progress.
     */
    int themeMode,sortMode, currentPosition,chapterCount;
    BroadcastReceiver receiver;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    RecyclerView list;
    private BackupManager backupManager;

    /**
     * These static accessors let the receiver read this instance's manager and tracked id.
     */
    static DownloadManager getDownloadManager(NivLiveListDownload nivLiveListDownload) {
        return nivLiveListDownload.downloadManager;
    }

    static long getDownloadId(NivLiveListDownload nivLiveListDownload) {
        return nivLiveListDownload.downloadId;
    }

    /**
     * Scans every row returned by an unfiltered query and reports whether any download is pending,
     * running or paused. The cursor is closed on every path, including the early return.
     */
    private boolean hasActiveDownloads() {
        Cursor c = downloadManager.query(new DownloadManager.Query());
        try {
            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            while (c.moveToNext()) {
                int status = c.getInt(statusIndex);
                if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING
                        || status == DownloadManager.STATUS_PAUSED) {
                    return true;
                }
            }
            return false;
        } finally {
            c.close();
        }
    }

    static void setDownloadManager(NivLiveListDownload nivLiveListDownload, DownloadManager downloadManager) {
        nivLiveListDownload.downloadManager = downloadManager;
    }

    static void setDownloadId(NivLiveListDownload nivLiveListDownload, long downloadId) {
        nivLiveListDownload.downloadId = downloadId;
    }

    /**
     * Static so rows can be replaced through getItems(). It is rebuilt on every onCreate, and the
     * receiver replaces entries by list position.
     */
    private static List<BookInfo> items;

    static List getItems() {
        return items;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options",Context.MODE_PRIVATE);
        editor = prefs.edit();
        themeMode = prefs.getInt("modo", 0);
        // The theme is set before super.onCreate so it is in effect when the layout is inflated.
        // Mode 0 keeps the default theme.
        if (themeMode >= 1) {
            setTheme(BibleUtils.themeForMode(themeMode, true));
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.livrolistanofab);

        // If there is no action bar, this call throws. The exception is ignored and no up arrow is
        // shown.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception ignored) {}

        setTitle(getString(R.string.nivtextmenu));

        currentBook = prefs.getString("livro", "01O");
        version = prefs.getString("versaob", getString(R.string.versaob));

        versions = BibleUtils.getBookNames(version, this);

        // Both arrays are sized to the number of books returned for the saved version.
        order = new Integer[versions.length];
        downloaded = new Integer[versions.length];
        sortMode = prefs.getInt("sort", 0);
        chapterCount = 0;
        currentPosition = 0;
        downloading = false;
        //MODO_CAPO
        prefs.getInt("tabcapo", 0);

        if (BibleUtils.isPortuguese(version)){
            bookNames = getResources().getStringArray(R.array.ablivros_pt);
        } else {
            bookNames = getResources().getStringArray(R.array.ablivros_en);
        }

        for (int i=0; i<versions.length;i++){
            order[i]=i;
            downloaded[i]=0;
        }

        File diretorio_externo = getApplicationContext().getExternalFilesDir(null);
        // This is the same folder that the download requests write into, so the files found here
        // are chapters downloaded earlier.
        File dir = new File( diretorio_externo, "/" + this.getPackageName() + "/niv/mp3/");
        File[] files = dir.listFiles();

        String s;
        //Verifica MP3 já baixados
        if (files != null) {
            // For each book, counts the files whose first three characters equal its code and
            // marks the book only on an exact match with its chapter count. For example, a
            // 5-chapter book with five matching files is marked, while four files leave it at 0.
            for (int i=0;i<versions.length;i++){
                s = BibleUtils.getBookCode(i);
                int limit = BibleUtils.getChapterCount(s);
                int x=0;
                for (int f = 0; f < files.length; f++) {
                    String name = files[f].getName();
                    String newName = name.substring(0,3);
                    if (newName.contentEquals(s)) x++;
                }
                Log.v("Audios Total: ",x + " - Deveria: " + limit);
                if (x==limit) downloaded[i]=1;
            }


        }


        list = findViewById(R.id.myList);

        list.setItemAnimator(new DefaultItemAnimator());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Scrolls the list so the saved current book is at the top. In sort mode 1, the book index
        // is looked up in order to get its list position.
        int index = BibleUtils.getBookIndex(currentBook);
        if (sortMode == 1 ) {
            index = Arrays.asList(order).indexOf(index);
        }
        Log.v("Array :", " " + index);
        layoutManager.scrollToPositionWithOffset(index,0);
        list.setLayoutManager(layoutManager);

        items = new ArrayList<>();
        BookInfo bookInfo;
        Drawable drawable;
        for (int i=0;i<versions.length;i++) {

            bookInfo = new BookInfo();

            bookInfo.key = versions[i];
            bookInfo.level = (byte) (20 + i);
            // Books with every chapter present get the save icon and all others get the cloud
            // icon. A new drawable is created per row so that tinting one row does not affect the
            // others.
            drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getTheme());

            if (downloaded[i]==1) drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getTheme());

            // Only theme mode 1 tints the icon white.
            if (themeMode == 1) {
                drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            bookInfo.normalIcon = drawable;
            bookInfo.height = 4;
            items.add(bookInfo);

        }

        adapter = new VersionAdapter(items, new VersionAdapter.VersionItemListener() {
            @Override
            public void onItemClick(View view, int position) {
                Log.i("NivLiveListDownload", "STORAGE permission has already been granted. Displaying Storage preview.");
                try {
                    // While a book is downloading, a tap only shows a Snackbar. The flag is
                    // cleared only when the receiver sees STATUS_SUCCESSFUL or STATUS_FAILED.
                    if (!downloading) {
                        // The tapped position is mapped through order to a book index before the
                        // code is looked up, so the download matches the book shown at that row.
                        String code = BibleUtils.getBookCode(order[position]);//Book Code

                        currentBook = code;
                        chapterCount = BibleUtils.getChapterCount(code);

                        Log.v ("Toquei","Toquei Livro: "+ position + " - " + chapterCount);
                        // The manager is fetched only here, so the receiver and hasActiveDownloads
                        // have a manager only after the first tap.
                        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        int limit = 0;
                        for (int i=1; i<=chapterCount;i++){
                            File diretorio_externo = getApplicationContext().getExternalFilesDir(null);
                            String filename = code + "_" + i + ".mp3";
                            File file = new File(diretorio_externo,"/" + getPackageName() + "/niv/mp3/" + filename);
                            // Chapters already on disk are skipped, so a partly downloaded book
                            // fetches only the missing ones. Each enqueue overwrites downloadId,
                            // which leaves the last chapter's request as the tracked one.
                            if (!file.exists()) {
                                Log.v("Vou baixar: ",filename);
                                String url = BibleUtils.getBaseUrl();
                                // The source is the base URL plus /audio/niv/16/ plus
                                // code_chapter.mp3. The destination uses the same file name under
                                // the package's niv/mp3 folder that onCreate scans.
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url + "/audio/niv/16/" + code + "_" + i + ".mp3"));
                                request.setDestinationInExternalFilesDir(getApplicationContext(), getPackageName() + "/niv/mp3/", code + "_" + i + ".mp3");
                                request.setTitle(versions[position] + " " + i);
                                downloadId = NivLiveListDownload.this.downloadManager.enqueue(request);
                                limit+=1;//Qtd de downloads
                            }
                        }
                        // When every chapter already exists, nothing is enqueued, the row is
                        // unchanged and downloading stays false.
                        if (limit > 0) {
                            currentPosition=position;
                            BookInfo bookInfo = new BookInfo();

                            bookInfo.key = versions[position];
                            bookInfo.level = (byte) (21);
                            Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getTheme());
                            if (themeMode == 1) {
                                drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                            }
                            bookInfo.normalIcon=drawable;
                            // The row switches to a progress state with width 0; the receiver
                            // later stores the percentage in width.
                            bookInfo.colorIndex = 4;
                            bookInfo.height = 0;
                            bookInfo.width = 0;
                            getItems().set(position,bookInfo);
                            adapter.notifyDataSetChanged();
                            // Set only after the row update. An exception before this point is
                            // swallowed by the catch and leaves taps enabled.
                            downloading=true;
                        }
                    } else {
                        Snackbar.make(view, getString(R.string.nivaudioclick), Snackbar.LENGTH_LONG)
                                .show();
                    }
                }catch (Exception ignored){
                }
            }
        });

        try {
            list.setAdapter(adapter);
        } catch (Exception ignored) {
        }

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        long downloadId = intent.getLongExtra(
                                DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        DownloadManager.Query query = new DownloadManager.Query();
                        // Status is read for the tracked request, whichever download triggered the
                        // broadcast, so every chapter that completes refreshes the progress.
                        query.setFilterById(getDownloadId(NivLiveListDownload.this));
                        Cursor c = getDownloadManager(NivLiveListDownload.this).query(query);
                        try {
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int statusIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // While the tracked request is still waiting or running, progress is
                            // recomputed by counting this book's chapter files that exist on disk.
                            if (DownloadManager.STATUS_RUNNING == c.getInt(statusIndex)
                                    || DownloadManager.STATUS_PENDING == c.getInt(statusIndex)
                                    || DownloadManager.STATUS_PAUSED == c.getInt(statusIndex)) {
                                int existing =0;
                                for (int i=1; i<=chapterCount;i++) {
                                    File diretorio_externo = getApplicationContext().getExternalFilesDir(null);
                                    String filename = currentBook + "_" + i + ".mp3";
                                    File file = new File(diretorio_externo,"/" + getPackageName() + "/niv/mp3/" + filename);
                                    if (file.exists()) {
                                        Log.v("mp3 existe: ", filename);
                                        existing++;
                                    }
                                }
                                // Multiplying before dividing keeps integer precision. For
                                // example, 12 of 50 chapters gives 1200 / 50 = 24.
                                int percent= (existing*100)/chapterCount;
                                Log.v("mp3: ",percent + "");

                                BookInfo bookInfo = new BookInfo();

                                bookInfo.key = versions[currentPosition];
                                bookInfo.level = (byte) (21);
                                Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getTheme());
                                if (themeMode == 1) {
                                    drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                                }
                                bookInfo.normalIcon=drawable;
                                bookInfo.colorIndex = 4;
                                bookInfo.height = 0;
                                bookInfo.width = percent;
                                getItems().set(currentPosition,bookInfo);
                                adapter.notifyDataSetChanged();
                            }
                            // The status column index was read above. The same value decides the
                            // failure and success cases below.
                            int status = c.getInt(columnIndex);
                            // Success of the tracked request, once no other request is still
                            // waiting or running, resets the row to its normal look and allows
                            // another book to be tapped. Failure only allows another tap.
                            if (DownloadManager.STATUS_FAILED == status && !hasActiveDownloads()) {
                                downloading=false;
                            }
                            if (DownloadManager.STATUS_SUCCESSFUL == status && !hasActiveDownloads()) {

                                BookInfo bookInfo = new BookInfo();

                                bookInfo.key = versions[currentPosition];
                                bookInfo.level = (byte) (21);
                                Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getTheme());
                                if (themeMode == 1) {
                                    drawable.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                                }
                                bookInfo.normalIcon=drawable;
                                bookInfo.colorIndex = 0;
                                // Height 4 matches the rows built in onCreate, so a finished book
                                // looks like any other downloaded book.
                                bookInfo.height = 4;
                                getItems().set(currentPosition,bookInfo);
                                adapter.notifyDataSetChanged();
                                downloading=false;

                            }
                        }
                        } finally {
                            c.close();
                        }

                    }
                } catch (Exception ignored){

                }
            }
        };
        // Registered for the activity's lifetime and removed in onDestroy, so progress is tracked
        // only while this screen exists.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_nivdownload, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.erasehistory:
                // Deletes every file in the audio folder, then restarts this activity with its own
                // intent so onCreate rescans the folder and rebuilds the icons. If the folder
                // cannot be listed, nothing is deleted and the screen stays open.
                File diretorio_externo = getApplicationContext().getExternalFilesDir(null);
                File dir = new File( diretorio_externo, "/" + this.getPackageName() + "/niv/mp3/");
                File[] files = dir.listFiles();
                // Delete each file
                if (files != null) {
                    for (int i= 0; i < files.length; i++) {
                        files[i].delete();
                    }
                    this.finish();
                    this.startActivity(this.getIntent());
                }
                break;
            default: return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Opens the system list of downloads, where the progress of the enqueued chapters can be
     * followed.
     */
    public void showDownload(@SuppressWarnings("unused") View view) {
        Intent i = new Intent();
        i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        startActivity(i);
    }

}
