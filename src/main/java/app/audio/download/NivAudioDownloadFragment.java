/*
 * Lists the books of the chosen version as rows that download their chapter audio through the
 * system DownloadManager, one mp3 per chapter, into the app's external files directory.
 * onCreateView reads the "Options" preferences, marks each book whose chapter files on disk match
 * its chapter count, builds the BookInfo rows and the adapter, and registers a receiver for
 * download-complete broadcasts. A tap queues the missing chapters of one book and records their
 * ids in queuedIds. The receiver removes each finished id, redraws that row's progress from the
 * files present, and resets the row and the downloading flag once no ids remain. The click
 * listener and the receiver share selectedBook, bookCode, chapterCount and queuedIds, and the
 * options menu deletes the mp3 directory contents and rebuilds the view.
 */
package app.audio.download;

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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.BibleUtils;
import app.bible.ui.BookInfo;
import app.bible.ui.LanguageAdapter;

public class NivAudioDownloadFragment extends Fragment {

    LanguageAdapter adapter;
    private DownloadManager downloadManager;
    /**
     * Holds only the id returned by the most recent enqueue, so after a multi-chapter tap it is
     * the last chapter's id; queuedIds holds all of them.
     */
    private long downloadId;
    /**
     * Ids enqueued for the book in progress. The receiver ignores any completion whose id is not
     * here, so broadcasts for other downloads change no row.
     */
    private final List<Long> queuedIds = new ArrayList<>();
    RecyclerView recyclerView;
    String bookCode, version;
    /**
     * bookCode and chapterCount are overwritten on every tap made while nothing is downloading,
     * and the receiver reads them to count files for the progress percentage; selectedBook is the
     * row position of the book being downloaded.
     */
    int chapterCount, selectedBook, displayMode;
    BroadcastReceiver downloadReceiver;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private BackupManager backupManager;
    String[] bookTitles, bookNames;
    int sortMode;
    /**
     * Maps a list position to a book index; onCreateView fills it with 0, 1, 2, ..., so row i is
     * book i.
     */
    Integer[] bookIndexes;
    /**
     * 1 when the number of files on disk whose name starts with the book code equals the book's
     * chapter count, otherwise 0.
     */
    Integer[] downloadedFlags;
    boolean purchased, downloading;
    /**
     * Static, so it is shared by every instance and reachable through getAudioItems(); each
     * onCreateView replaces it with a new list that the new adapter also holds, so rows set by the
     * listener and receiver are the ones shown.
     */
    private static List<BookInfo> audioItems;
    View rootView;

    public static NivAudioDownloadFragment newInstance(int page) {
        // Instantiate a new instance of fragment
        NivAudioDownloadFragment fragment;
        fragment = new NivAudioDownloadFragment();
        // The bundle is created but never attached to the fragment
        Bundle b = new Bundle();
        return fragment;
    }

    public NivAudioDownloadFragment() {
        // Required empty public constructor.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu and onOptionsItemSelected are not invoked for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_nivdownload, menu);

        // displayMode is loaded in onCreateView, so if the menu is built before that it still
        // holds its default 0.
        if(BibleUtils.isDarkTheme(displayMode)) {
            for(int index = 0; index < menu.size(); index++) {
                try {
                    Drawable drawable = menu.getItem(index).getIcon();
                    if (drawable != null) {
                        // mutate() gives this icon its own state, so the white filter does not
                        // spread to other uses of the same resource.
                        drawable.mutate();
                        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                    }
                    // The toolbar lookup sits inside the per-item try, so a missing toolbar or
                    // overflow icon only ends that pass after the item icon has already been
                    // tinted.
                    Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
                    Drawable overflowIcon = toolbar.getOverflowIcon();
                    if (overflowIcon != null) {
                        overflowIcon = DrawableCompat.wrap(overflowIcon);
                        DrawableCompat.setTint(overflowIcon.mutate(), ContextCompat.getColor(getActivity(), R.color.white));
                        toolbar.setOverflowIcon(overflowIcon);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.lang_layout_3_audio, container, false);

        backupManager = new BackupManager(getActivity());
        prefs = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The stored book code only feeds positionIndex below; the click listener replaces it with
        // the tapped book's code.
        bookCode = prefs.getString("livro","01O");
        version = prefs.getString("versaob", getString(R.string.versaob));
        bookTitles = BibleUtils.getBookNames(version, getActivity());
        // Both arrays get one slot per book title so they line up with the rows built later.
        bookIndexes = new Integer[bookTitles.length];
        downloadedFlags = new Integer[bookTitles.length];
        sortMode = prefs.getInt("sort", 0);
        displayMode = prefs.getInt("modo", 0);
        purchased = prefs.getBoolean("compra_niv", false);
        chapterCount = 0;
        selectedBook = 0;
        downloading = false;
        // The receiver was unregistered with the old view, so ids still queued then are forgotten
        // along with the flag.
        queuedIds.clear();
        int tabcapo = prefs.getInt("tabcapo",0);

        if(BibleUtils.isPortuguese(version)) {
            bookNames = getResources().getStringArray(R.array.ablivros_pt);
        } else {
            bookNames = getResources().getStringArray(R.array.ablivros_en);   //  Default eng
        }

        for(int i=0; i < bookTitles.length; i++) {
            bookIndexes[i] = i;
            downloadedFlags[i] = 0;
        }

        // Files live under <external files dir>/<package>/<version>/mp3/; listFiles() returns null
        // when that directory does not exist, leaving every flag at 0.
        File path = getActivity().getExternalFilesDir(null);
        File file = new File(path, "/" + getActivity().getPackageName() + "/" + version + "/mp3/");
        File[] list = file.listFiles();
        if(list != null) {  //  Já existe diretório. Vamos confirmar se existem áudios ou não
            for (int i = 0; i < bookTitles.length; i++) {
                String bookCode = BibleUtils.getBookCode(i);
                int chapterTotal = BibleUtils.getChapterCount(bookCode);
                int chapterQtd = 0;
                for (int j = 0; j < list.length; j++) {
                    // Only the first three characters of each file name are compared. For a book
                    // code XYZ with 3 chapters, files XYZ_1.mp3 to XYZ_3.mp3 give chapterQtd 3 and
                    // set the flag; with two present it stays 0.
                    if (list[j].getName().substring(0, 3).contentEquals(bookCode)) {
                        chapterQtd++;
                    }
                }
                Log.v("Audios Total: ", String.valueOf(chapterQtd) + " - Deveria: " + chapterTotal);
                // The match is exact, so extra files with the same prefix also leave the flag at
                // 0.
                if (chapterQtd == chapterTotal) {
                    downloadedFlags[i] = 1;
                }
            }
        }

        List<String> languages = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));
        int s = languages.size();
        String[] languages_temp = new String[s];

        languages.toArray(languages_temp);
        TextView titleView = rootView.findViewById(R.id.title_audio);

        for(int i=0; i < s; i++) {
            // Each entry is split on ';': field 0 is matched against the version and field 1
            // becomes the title; with no match the title keeps the layout's text.
            String[] parts = languages_temp[i].split(";");
            if (parts[0].contentEquals(version)) {
                titleView.setText(getString(R.string.titleaudio) + ": " + parts[1]);  //Mostra o nome da versão selecionada
            }
        }

        recyclerView = rootView.findViewById(R.id.myList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // vertical RecyclerView
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        int positionIndex = BibleUtils.getBookIndex(bookCode);
        if(sortMode == 1) {
            // Since bookIndexes is the identity here, indexOf returns the same value it was given.
            positionIndex = Arrays.asList(bookIndexes).indexOf(positionIndex);
        }
        Log.v("Array :", " "+positionIndex);


        // The list always opens at its first row.
        manager.scrollToPositionWithOffset(0, 0);

        recyclerView.setLayoutManager(manager);
        audioItems = new ArrayList<>();

        // In this case the list is a single row, and tapping it opens the main activity with the
        // "classw" extra instead of downloading.
        if(!purchased && version.contentEquals("niv")) {
            BookInfo bookInfo = new BookInfo();
            bookInfo.key = getString(R.string.niv_download);
            bookInfo.level = (byte) 1;
            bookInfo.colorIndex = 4;    //  4 View Cloud
            bookInfo.height = 4;    //  4 View Progress
            audioItems.add(bookInfo);
        } else {
        for (int i = 0; i < bookTitles.length; i++) {
            BookInfo bookInfo = new BookInfo();
            bookInfo.key = bookTitles[i];
            // Row i gets level 20 + i, for example 25 for i = 5; the byte cast keeps values up to
            // 127 unchanged.
            bookInfo.level = (byte) (20 + i);  //  Flag colords - Download

            Drawable image = VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getActivity().getTheme());
            if(downloadedFlags[i] == 1) {
                image = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getActivity().getTheme());
            }
            // Only displayMode 1 tints the row icons white, while the menu uses
            // isDarkTheme(displayMode).
            if(displayMode == 1) {
                image.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
            }
            bookInfo.normalIcon = image;
            // The height field carries the progress view's visibility; rows start with it hidden.
            bookInfo.height = View.INVISIBLE;    //  View Progress
            audioItems.add(bookInfo);
        }
        }
        adapter = new LanguageAdapter(audioItems, new LanguageAdapter.LanguageItemListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The purchase check is repeated here because the locked list's single row uses
                // this same listener.
                if(!purchased && version.contentEquals("niv")) {
                    Intent intent = new Intent(getActivity(), YourAppMainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("classw","nivlivebuy");
                    startActivity(intent);
                } else {
                    Log.i("NivLiveListDownload", "STORAGE permission has already been granted. Displaying Storage preview.");
                try {
                    // Only one book downloads at a time. The flag is set only after at least one
                    // chapter is queued, and it is cleared only when the receiver has seen every
                    // queued chapter finish.
                    if (!downloading) {
                        // The row position goes through bookIndexes to the book, and chapters are
                        // numbered from 1 to chapterCount.
                        bookCode = BibleUtils.getBookCode(bookIndexes[position]);  //  Item clicked book
                        chapterCount = BibleUtils.getChapterCount(bookCode);  //  Item clicked chapters
                        Log.v("Toquei", "Toquei Livro: " + position + " - " + chapterCount);
                        downloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                        int contDownloads = 0;
                        for(int i=1; i<=chapterCount; i++) {
                            File path = getActivity().getExternalFilesDir(null);
                            File check = new File(path, "/" +  getActivity().getPackageName() + "/" + version + "/mp3/" + bookCode + "_" + i + ".mp3");

                            // Only chapters with no file yet are queued, so tapping a partly
                            // downloaded book fetches just the missing ones; the request below
                            // writes to the same path this check reads.
                            if (!check.exists()) {
                                Log.v("Vou baixar: ", bookCode + "_" + i + ".mp3");
                                String url_base = BibleUtils.getBaseUrl();
                                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url_base + "/audio/" + version + "/16/" + bookCode + "_" + i + ".mp3"));
                                request.setDestinationInExternalFilesDir(getContext(), getActivity().getPackageName() +
                                        "/" + version +
                                        "/mp3/", bookCode + "_" + i + ".mp3");
                                // This title, book name and chapter number, is what the system
                                // shows for each download.
                                request.setTitle(bookTitles[position] + " " + i);
                                // Every queued id is kept; the receiver waits until all of them
                                // have finished.
                                downloadId = downloadManager.enqueue(request);
                                queuedIds.add(downloadId);
                                contDownloads = contDownloads + 1;
                            }
                        }
                        // When every chapter is already on disk nothing was queued, so the row and
                        // the flag stay as they were and the tap has no visible effect.
                        if(contDownloads > 0) {  //  Só vamos baixar mais 1 livro
                            selectedBook = position;
                            BookInfo book = new BookInfo();  //  Faz o update do flag de download da tabela
                            book.key = bookTitles[position];
                            // The replacement row gets level 21 whatever its position, and width 0
                            // starts its progress at zero.
                            book.level = (byte) (21);  //  Flag colords - Download
                            Drawable image2 = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getActivity().getTheme());
                            if(displayMode == 1) {
                                image2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                            }
                            book.normalIcon = image2;
                            book.colorIndex = View.INVISIBLE;    //  View Cloud
                            book.height = View.VISIBLE;    //  View Progress
                            book.width = 0;     //  Progress
                            // The row is replaced with a new object rather than edited, and
                            // notifyDataSetChanged redraws the whole list.
                            audioItems.set(position,book);
                            adapter.notifyDataSetChanged();
                            downloading = true;
                        }
                    } else {
                        // While another book is in progress the tap only shows this message and
                        // queues nothing.
                        Snackbar.make(v, getString(R.string.nivaudioclick), Snackbar.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                }
                }
            }
        });
        try {
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
        }

        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                        // Boxing the id selects remove(Object), so it is matched by value; false
                        // means the id was not queued here and the broadcast is ignored.
                        if (!queuedIds.remove(Long.valueOf(downloadId))) {
                            return;
                        }
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        // downloadManager is set on the tap that queued the id, so it is non-null
                        // for any id that reached this point.
                        Cursor c = getDownloadManager(NivAudioDownloadFragment.this).query(query);
                        // If the received id has no row, nothing is updated, but the cursor is
                        // still closed below.
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Intermediate completions only update the progress; the completion
                            // that empties queuedIds goes to the block below instead.
                            if (!queuedIds.isEmpty()) {
                                int total_chapter = 0;
                                for (int i = 1; i <= chapterCount; i++) {
                                    File path = getActivity().getExternalFilesDir(null);
                                    File check = new File(path, "/" + getActivity().getPackageName() + "/" + version + "/mp3/" + bookCode + "_" + i + ".mp3");
                                    if (check.exists()) {
                                        total_chapter = total_chapter + 1;
                                    }
                                }
                                // Progress counts files on disk rather than broadcasts, so
                                // chapters present before the tap count too. With 28 chapters and
                                // 14 files, 14*100/28 gives 50; chapterCount is above 0 because at
                                // least one chapter was queued.
                                int percent = total_chapter*100/chapterCount;
                                Log.v("mp3: ", "" + percent);
                                BookInfo book = new BookInfo();
                                book.key = bookTitles[selectedBook];
                                book.level = (byte) (21);  //  Flag colords - Download
                                Drawable image2 = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getActivity().getTheme());
                                if(displayMode == 1) {
                                    image2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                                }
                                book.normalIcon = image2;
                                book.colorIndex = View.INVISIBLE;    //  View Cloud
                                book.height = View.VISIBLE;    //  View Progress
                                book.width = percent;     //  Progress
                                // selectedBook is the row the tap changed, so the progress goes to
                                // the same row.
                                audioItems.set(selectedBook, book);
                                adapter.notifyDataSetChanged();
                            }
                            // When the last queued chapter finishes the progress bar is hidden and
                            // the cloud shown again, and the flag is released so another book can
                            // be tapped.
                            if (queuedIds.isEmpty()) {
                                BookInfo book = new BookInfo();  //  Faz o update do flag de download da tabela
                                book.key = bookTitles[selectedBook];
                                book.level = (byte) (21);  //  Flag colords - Download
                                Drawable image2 = VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getActivity().getTheme());
                                if(displayMode == 1) {
                                    image2.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
                                }
                                book.normalIcon = image2;
                                book.colorIndex = View.VISIBLE;    //  View Cloud
                                book.height = View.INVISIBLE;    //  View Progress
                                audioItems.set(selectedBook,book);
                                adapter.notifyDataSetChanged();
                                downloading = false;
                            }
                        }
                        // The cursor is closed whether or not a row was found.
                        c.close();
                    }
                } catch (Exception e) {
                }
            }
        };
        // The receiver is registered on every view creation; its matching unregister is in
        // onDestroyView().
        getActivity().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // This runs again in onDestroy; unregistering a receiver that is no longer registered
            // throws IllegalArgumentException, which the catch absorbs.
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every entry in the current version's mp3 directory is deleted, and the rebuilt view then
        // recomputes the downloaded flags from what remains on disk.
        if (id == R.id.erasehistory) {   //  Apaga todos os mp3
            File path = getActivity().getExternalFilesDir(null);
            File file = new File(path, "/" + getActivity().getPackageName() + "/" + version + "/mp3/");
            File[] list = file.listFiles();
            if(list != null) {  //  Já existe diretório. Vamos deletar todos
                for (int i = 0; i < list.length; i++) {
                    list[i].delete();
                }
                // Refresh this fragment so the list is rebuilt
                // Fragment 1.3+ skips a detach and attach made in one transaction: two are needed.
                getParentFragmentManager().beginTransaction().detach(this).commit();
                getParentFragmentManager().beginTransaction().attach(this).commit();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static accessors expose instance fields to code in the same package; the receiver uses this
     * one to query download status.
     */
    static DownloadManager getDownloadManager(NivAudioDownloadFragment nivAudioDownloadFragment) {
        return nivAudioDownloadFragment.downloadManager;
    }

     static SharedPreferences getPrefs(NivAudioDownloadFragment nivAudioDownloadFragment) {
        return nivAudioDownloadFragment.prefs;
    }

    /**
     * Returns whichever list the most recent onCreateView built, shared by every instance.
     */
    static List getAudioItems() {
        return NivAudioDownloadFragment.audioItems;
    }

    static void setDownloadManager(NivAudioDownloadFragment nivAudioDownloadFragment, DownloadManager downloadManager) {
        nivAudioDownloadFragment.downloadManager = downloadManager;
    }

    /**
     * Writes the same field that each enqueue on a tap overwrites.
     */
    static void setDownloadId(NivAudioDownloadFragment nivAudioDownloadFragment, long downloadId) {
        nivAudioDownloadFragment.downloadId = downloadId;
    }

    static long getDownloadId(NivAudioDownloadFragment nivAudioDownloadFragment) {
        return nivAudioDownloadFragment.downloadId;
    }
}
