package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import com.firebase.ui.auth.StandInSignInActivity;
import com.google.firebase.auth.FirebaseAuth;

import com.pelnevio.bibleoffline_pt_ra.bibleoffline.file.FileExploreActivity;

import app.audio.download.NivAudioDownloadFragment;
import app.audio.download.VersionListFragment;
import app.audio.download.VersionPickerFragment;
import app.db.BibleDatabaseHelper;
import testing.LocalServer;
import static testing.Screens.fragment;
import static testing.Screens.list;
import static testing.Screens.row;
import static testing.Screens.rowText;
import static testing.Screens.shownTexts;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class LangNewActivityTest {

    private Context context;
    private SharedPreferences options;
    private LocalServer server;

    @Before
    public void shippedBibleInstalled() throws Exception {
        context = RuntimeEnvironment.getApplication();
        options = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        BibleDatabaseHelper helper = new BibleDatabaseHelper(context);
        helper.prepareDatabase();
        helper.close();
        server = new LocalServer(context);
    }

    @After
    public void stopServer() {
        server.close();
    }

    static String verse(File database) {
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT texto FROM bible WHERE livro = ? AND capitulo = ? AND versiculo = ?", new String[]{"43N", "3", "16"})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void versionsList_searchDownloadsAndInstallsTheReadingVersion() throws Exception {
        server.serve("/versions/kja.jpg", LocalServer.version(context, "43N", 3, 16, "Porque Deus amou o mundo (KJA)"));
        LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        RecyclerView list = list(fragment(activity, VersionListFragment.class));
        assertEquals(context.getResources().getStringArray(R.array.pref_lang_new).length, list.getAdapter().getItemCount());
        assertEquals("Almeida Corrigida Fiel", rowText(list, 1));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("king james atualizada", false);
        list = list(fragment(activity, VersionListFragment.class));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("King James Atualizada", rowText(list, 0));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Wait.until(() -> "kja".equals(options.getString("versaob", null)));

        assertEquals("Porque Deus amou o mundo (KJA)", verse(context.getDatabasePath(context.getString(R.string.db_name))));
        assertTrue(new File(context.getExternalFilesDir(null), context.getPackageName() + "/versions/kja.jpg").exists());
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity", main.getComponent().getClassName());
    }

    @Test
    public void versionsList_importsAChosenDatabaseFile_listsItAndInstallsIt() throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        Files.write(new File(download, "minha_versao.db").toPath(), LocalServer.version(context, "43N", 3, 16, "Porque Deus amou o mundo (importada)"));
        LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.import_menu);
        FileExploreActivity explorer = Robolectric.buildActivity(FileExploreActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        for (String name : new String[]{"Download/", "minha_versao.db"}) {
            shadowOf(Looper.getMainLooper()).idle();
            ListView files = explorer.findViewById(android.R.id.list);
            int position = 0;
            while (!name.equals(files.getAdapter().getItem(position))) position++;
            files.performItemClick(null, position, position);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(explorer.isFinishing());

        activity = Robolectric.buildActivity(LangNewActivity.class, shadowOf(explorer).getNextStartedActivity()).setup().get();
        RecyclerView list = list(fragment(activity, VersionListFragment.class));
        int imported = list.getAdapter().getItemCount() - 1;
        list.scrollToPosition(imported);
        list = list(fragment(activity, VersionListFragment.class));
        assertEquals("Bíblia Sqlite: minha_versao", rowText(list, imported));
        row(list, imported).performClick();
        Wait.until(() -> "sqlite_minha_versao".equals(options.getString("versaob", null)));
        assertEquals("Porque Deus amou o mundo (importada)", verse(context.getDatabasePath(context.getString(R.string.db_name))));
    }

    /** The drawable resource a row icon was made from (VectorDrawableCompat keeps it in its delegate). */
    static int iconRes(View row) throws Exception {
        Drawable icon = ((ImageView) row.findViewById(R.id.img_name)).getDrawable();
        java.lang.reflect.Field delegate = Class.forName("androidx.vectordrawable.graphics.drawable.VectorDrawableCommon").getDeclaredField("mDelegateDrawable");
        delegate.setAccessible(true);
        return shadowOf((Drawable) delegate.get(icon)).getCreatedFromResId();
    }

    /** What the system download service does: fetch each queued chapter into its destination and report it. */
    private void deliver(ShadowDownloadManager downloads, long id, int status) throws Exception {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, new File(request.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioTab_queuesTheBooksChapters_showsProgressAndTheSavedMark_deleteAllErases() throws Exception {
        for (int i = 1; i <= 4; i++) server.serve("/audio/acf/16/08O_" + i + ".mp3", new byte[]{(byte) i});
        Intent open = new Intent(context, LangNewActivity.class).putExtra("tabselect", 2);
        LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class, open).setup().get();
        RecyclerView list = list(fragment(activity, NivAudioDownloadFragment.class));
        assertEquals("Rute", rowText(list, 7));
        assertEquals(R.drawable.ic_cloud_download_black_24dp, iconRes(row(list, 7)));

        row(list, 7).performClick();
        ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));
        assertEquals(4, downloads.getRequestCount());
        assertEquals(server.url("/audio/acf/16/08O_1.mp3"), shadowOf(downloads.getRequest(0)).getUri().toString());

        deliver(downloads, 0, DownloadManager.STATUS_SUCCESSFUL);
        deliver(downloads, 3, DownloadManager.STATUS_RUNNING);
        list = list(fragment(activity, NivAudioDownloadFragment.class));
        ProgressBar progress = row(list, 7).findViewById(R.id.progressBar_name);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(50, progress.getProgress());

        deliver(downloads, 1, DownloadManager.STATUS_SUCCESSFUL);
        deliver(downloads, 2, DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(downloads.getRequest(3)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 3L));
        list = list(fragment(activity, NivAudioDownloadFragment.class));
        assertEquals(View.INVISIBLE, row(list, 7).findViewById(R.id.progressBar_name).getVisibility());
        assertEquals(View.VISIBLE, row(list, 7).findViewById(R.id.img_name).getVisibility());

        activity = Robolectric.buildActivity(LangNewActivity.class, open).setup().get();
        list = list(fragment(activity, NivAudioDownloadFragment.class));
        assertEquals(R.drawable.ic_save_black_24dp, iconRes(row(list, 7)));

        shadowOf(activity).clickMenuItem(R.id.erasehistory);
        File mp3 = new File(context.getExternalFilesDir(null), context.getPackageName() + "/acf/mp3");
        assertEquals(0, mp3.list().length);
        list = list(fragment(activity, NivAudioDownloadFragment.class));
        assertEquals(R.drawable.ic_cloud_download_black_24dp, iconRes(row(list, 7)));
    }

    @Test
    public void splitScreen_choosingASecondDownloadedVersionInstallsItBesideTheFirst() throws Exception {
        File versions = new File(context.getExternalFilesDir(null), context.getPackageName() + "/versions");
        versions.mkdirs();
        Files.write(new File(versions, "kja.jpg").toPath(), LocalServer.version(context, "43N", 3, 16, "Porque Deus amou o mundo (KJA)"));
        Intent open = new Intent(context, LangNewActivity.class).putExtra("tabselect", 1);
        LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class, open).setup().get();
        View page = fragment(activity, VersionPickerFragment.class).requireView();
        assertEquals("Versão 1 - ACF", ((TextView) page.findViewById(R.id.selecionaversoes1)).getText().toString());

        ((Switch) page.findViewById(R.id.switch1)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("King James Atualizada - KJA", choices.getAdapter().getItem(1).toString());
        choices.performItemClick(null, 1, 1);

        assertEquals("Porque Deus amou o mundo (KJA)", verse(context.getDatabasePath("second.split")));
        assertTrue(options.getBoolean("split", false));
        assertEquals("kja", options.getString("versaosplitCOD", null));
        assertEquals("acf", options.getString("versaob", "acf"));
        assertEquals("splitscreen", shadowOf(activity).getNextStartedActivity().getStringExtra("classw"));
    }

    @Test
    public void versionsList_rules_defaultVersionStays_deleteAsks_failedDownloadLeavesNothing() throws Exception {
        File versions = new File(context.getExternalFilesDir(null), context.getPackageName() + "/versions");
        versions.mkdirs();
        File kja = new File(versions, "kja.jpg");
        Files.write(kja.toPath(), LocalServer.version(context, "43N", 3, 16, "KJA"));
        LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        RecyclerView list = list(fragment(activity, VersionListFragment.class));

        row(list, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shownTexts(activity).contains("A versão padrão não pode ser apagada."));

        int kjaRow = java.util.Arrays.asList(context.getResources().getStringArray(R.array.pref_lang_new)).indexOf("kja;King James Atualizada;KJA;Português");
        list.scrollToPosition(kjaRow);
        list = list(fragment(activity, VersionListFragment.class));
        row(list, kjaRow).performLongClick();
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(!kja.exists());
        assertEquals(LangNewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        int naaRow = 4;
        list.scrollToPosition(naaRow);
        list = list(fragment(activity, VersionListFragment.class));
        assertEquals("Nova Almeida Atualizada", rowText(list, naaRow));
        FirebaseAuth.getInstance().signInWithEmailAndPassword("leitor@local.example", "");
        row(list, naaRow).performClick();
        Wait.until(() -> shownTexts(activity).contains("Erro no download. Tente novamente."));
        assertEquals("acf", options.getString("versaob", null));
        assertTrue(!new File(versions, "naa.jpg").exists());
        assertEquals("Porque Deus amou o mundo de tal maneira que deu o seu Filho unigênito, para que todo aquele que nele crê não pereça, mas tenha a vida eterna.".substring(0, 24),
                verse(context.getDatabasePath(context.getString(R.string.db_name))).substring(0, 24));
    }

    @Test
    public void versionsList_signInForAraReturnsToTheRowAndDownloadsIt() throws Exception {
        testing.Providers.start(context);
        server.serve("/versions/ara.jpg", LocalServer.version(context, "43N", 3, 16, "Porque Deus amou o mundo (ARA)"));
        ActivityController<LangNewActivity> controller = Robolectric.buildActivity(LangNewActivity.class).setup();
        LangNewActivity activity = controller.get();
        RecyclerView list = list(fragment(activity, VersionListFragment.class));
        assertEquals("Almeida Revista e Atualizada", rowText(list, 2));

        row(list, 2).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(106, signIn.requestCode);
        assertEquals("acf", options.getString("versaob", null));
        StandInSignInActivity standIn = Robolectric.buildActivity(StandInSignInActivity.class, signIn.intent).setup().get();
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(standIn).getResultCode(), shadowOf(standIn).getResultIntent());

        Wait.until(() -> "ara".equals(options.getString("versaob", null)));
        assertEquals("Porque Deus amou o mundo (ARA)", verse(context.getDatabasePath(context.getString(R.string.db_name))));
    }

    @Test
    public void versionsList_aShortFileNameInTheVersionsFolderStillListsTheVersions() throws Exception {
        File versions = new File(context.getExternalFilesDir(null), context.getPackageName() + "/versions");
        versions.mkdirs();
        Files.write(new File(versions, "tb.db").toPath(), new byte[]{1});
        LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class).setup().get();
        RecyclerView list = list(fragment(activity, VersionListFragment.class));
        assertEquals(context.getResources().getStringArray(R.array.pref_lang_new).length, list.getAdapter().getItemCount());
        assertEquals("Almeida Corrigida Fiel", rowText(list, 1));
    }

    @Test
    public void audioTab_theBookStaysDownloadingUntilEveryChapterHasFinished_evenWhenTheLastOneFails() throws Exception {
        for (int i = 1; i <= 4; i++) server.serve("/audio/acf/16/08O_" + i + ".mp3", new byte[]{(byte) i});
        Intent open = new Intent(context, LangNewActivity.class).putExtra("tabselect", 2);
        LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class, open).setup().get();
        RecyclerView list = list(fragment(activity, NivAudioDownloadFragment.class));
        row(list, 7).performClick();
        ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));
        assertEquals(4, downloads.getRequestCount());

        // the last queued chapter finishes first: the book is still downloading
        deliver(downloads, 3, DownloadManager.STATUS_SUCCESSFUL);
        list = list(fragment(activity, NivAudioDownloadFragment.class));
        assertEquals(View.VISIBLE, row(list, 7).findViewById(R.id.progressBar_name).getVisibility());

        deliver(downloads, 0, DownloadManager.STATUS_SUCCESSFUL);
        deliver(downloads, 1, DownloadManager.STATUS_SUCCESSFUL);
        // the chapter that finishes last fails: the row is released all the same
        shadowOf(downloads.getRequest(2)).setStatus(DownloadManager.STATUS_FAILED);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 2L));
        shadowOf(Looper.getMainLooper()).idle();
        list = list(fragment(activity, NivAudioDownloadFragment.class));
        assertEquals(View.INVISIBLE, row(list, 7).findViewById(R.id.progressBar_name).getVisibility());

        // and another book can be started
        row(list, 0).performClick();
        assertTrue(downloads.getRequestCount() > 4);
    }

    @Test
    public void versionsList_aVersionServedWithoutAContentLengthIsInstalled() throws Exception {
        byte[] kja = LocalServer.version(context, "43N", 3, 16, "Porque Deus amou o mundo (KJA)");
        com.sun.net.httpserver.HttpServer chunked = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // 0: chunked transfer, no Content-Length
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                out.write(kja);
            }
            exchange.close();
        });
        chunked.start();
        try {
            options.edit().putString("server_url", "http://127.0.0.1:" + chunked.getAddress().getPort()).commit();
            LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class).setup().get();
            RecyclerView list = list(fragment(activity, VersionListFragment.class));
            int kjaRow = java.util.Arrays.asList(context.getResources().getStringArray(R.array.pref_lang_new)).indexOf("kja;King James Atualizada;KJA;Português");
            list.scrollToPosition(kjaRow);
            list = list(fragment(activity, VersionListFragment.class));
            row(list, kjaRow).performClick();
            Wait.until(() -> "kja".equals(options.getString("versaob", null)));
            assertEquals("Porque Deus amou o mundo (KJA)", verse(context.getDatabasePath(context.getString(R.string.db_name))));
        } finally {
            chunked.stop(0);
        }
    }

    @Test
    public void audioTab_aPageSwapMidDownloadDoesNotLockLaterDownloads() throws Exception {
        Intent open = new Intent(context, LangNewActivity.class).putExtra("tabselect", 2);
        LangNewActivity activity = Robolectric.buildActivity(LangNewActivity.class, open).setup().get();
        RecyclerView list = list(fragment(activity, NivAudioDownloadFragment.class));
        row(list, 7).performClick();
        ShadowDownloadManager downloads = shadowOf(context.getSystemService(DownloadManager.class));
        assertEquals(4, downloads.getRequestCount());
        androidx.viewpager.widget.ViewPager pager = activity.findViewById(R.id.container);
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (long id = 0; id < 4; id++) {
            shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        list = list(fragment(activity, NivAudioDownloadFragment.class));
        row(list, 7).performClick();
        assertEquals(8, downloads.getRequestCount());
        for (long id = 4; id < 8; id++) {
            shadowOf(downloads.getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(Looper.getMainLooper()).idle();
        list = list(fragment(activity, NivAudioDownloadFragment.class));
        row(list, 7).performClick();
        assertEquals(12, downloads.getRequestCount());
    }
}
