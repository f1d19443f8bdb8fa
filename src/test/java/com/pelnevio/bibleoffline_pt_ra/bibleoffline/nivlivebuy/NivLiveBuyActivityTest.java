package com.pelnevio.bibleoffline_pt_ra.bibleoffline.nivlivebuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang.LangNewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import app.audio.download.NivAudioDownloadFragment;
import testing.Screens;
import testing.Wait;

@RunWith(RobolectricTestRunner.class)
public class NivLiveBuyActivityTest {

    private Context context;
    private SharedPreferences options;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        options = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
        options.edit().putString("server_url", "http://127.0.0.1:9").commit();
    }

    @Test
    public void unpaid_noPriceBuyAndRestoreStayUnpaid_andTheNivAudioStaysLocked() throws Exception {
        NivLiveBuyActivity buy = Robolectric.buildActivity(NivLiveBuyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) buy.findViewById(R.id.price_text)).getText().toString());

        buy.findViewById(R.id.buy_button).performClick();
        shadowOf(buy).getOptionsMenu().findItem(R.id.restore_menu).getActionView().findViewById(R.id.restore_mode_niv).performClick();
        Wait.until(() -> Screens.shownTexts(buy).contains("Nenhuma compra encontrada para restaurar."));
        assertFalse(options.getBoolean("compra_niv", false));
        assertEquals(null, shadowOf(buy).getNextStartedActivity());

        options.edit().putString("versaob", "niv").commit();
        Intent audioTab = new Intent(context, LangNewActivity.class).putExtra("tabselect", 2);
        LangNewActivity lang = Robolectric.buildActivity(LangNewActivity.class, audioTab).setup().get();
        RecyclerView list = Screens.list(Screens.fragment(lang, NivAudioDownloadFragment.class));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Comprar a NIV com áudio", Screens.rowText(list, 0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent main = shadowOf(lang).getNextStartedActivity();
        assertEquals(com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("nivlivebuy", main.getStringExtra("classw"));
        assertEquals(0, shadowOf(context.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void withAPurchase_theBuyScreenOpensTheNivAudioDownloads() {
        options.edit().putBoolean("compra_niv", true).putString("versaob", "niv").commit();
        NivLiveBuyActivity buy = Robolectric.buildActivity(NivLiveBuyActivity.class).setup().get();
        Intent next = shadowOf(buy).getNextStartedActivity();
        assertEquals(NivLiveListDownload.class.getName(), next.getComponent().getClassName());
        assertTrue(buy.isFinishing());

        NivLiveListDownload downloads = Robolectric.buildActivity(NivLiveListDownload.class, next).setup().get();
        RecyclerView list = Screens.laidOut(downloads.findViewById(R.id.myList));
        assertEquals(66, list.getAdapter().getItemCount());
        assertEquals("Gênesis", Screens.rowText(list, 0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDownloadManager manager = shadowOf(context.getSystemService(DownloadManager.class));
        assertEquals(50, manager.getRequestCount());
        assertEquals("http://127.0.0.1:9/audio/niv/16/01O_1.mp3", shadowOf(manager.getRequest(0)).getUri().toString());
    }

    @Test
    public void aBookStaysBusyUntilAllItsChaptersAreDone_thenTheNextBookCanBeTapped() {
        options.edit().putBoolean("compra_niv", true).putString("versaob", "niv").commit();
        NivLiveListDownload downloads = Robolectric.buildActivity(NivLiveListDownload.class).setup().get();
        RecyclerView list = Screens.laidOut(downloads.findViewById(R.id.myList));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowDownloadManager manager = shadowOf(context.getSystemService(DownloadManager.class));
        assertEquals(50, manager.getRequestCount());

        // The last queued chapter finishes first; the other 49 are still running.
        for (long id = 0; id < 49; id++) {
            shadowOf(manager.getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);
        }
        shadowOf(manager.getRequest(49)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 49L));
        shadowOf(Looper.getMainLooper()).idle();
        Screens.laidOut(list).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(50, manager.getRequestCount());

        // Every chapter is done: Êxodo can be downloaded now.
        for (long id = 0; id < 49; id++) {
            shadowOf(manager.getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        }
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Screens.laidOut(list).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(90, manager.getRequestCount());
    }
}
