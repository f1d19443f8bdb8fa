package com.pelnevio.bibleoffline_pt_ra.bibleoffline.reels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.pelnevio.bibleoffline_pt_ra.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ReelsActivityTest {

    private static final byte[] VIDEO = "reel-bytes".getBytes();
    private HttpServer server;
    private SharedPreferences options;

    @Before
    public void serveReels() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reels/", exchange -> {
            exchange.sendResponseHeaders(200, VIDEO.length);
            exchange.getResponseBody().write(VIDEO);
            exchange.close();
        });
        server.start();
        options = RuntimeEnvironment.getApplication().getSharedPreferences("Options", 0);
        options.edit().putString("server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private ReelsActivity open(Intent intent) throws InterruptedException {
        ReelsActivity activity = Robolectric.buildActivity(ReelsActivity.class, intent).setup().get();
        ViewPager2 pager = activity.findViewById(R.id.viewPager2);
        for (int i = 0; i < 100 && pager.getAdapter() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 1080, 1920);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View page(ReelsActivity activity) {
        ViewPager2 pager = activity.findViewById(R.id.viewPager2);
        RecyclerView list = (RecyclerView) pager.getChildAt(0);
        return list.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    private static String title(ReelsActivity activity) {
        return ((TextView) page(activity).findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The system's media store: keeps the row that the screen adds to the gallery. */
    public static class Gallery extends ContentProvider {
        ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = new ContentValues(values);
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = new File(getContext().getCacheDir(), "gallery.mp4");
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void todaysReelFirst_eachReelOnce_swipeMuteShareAndSave() throws Exception {
        options.edit().putBoolean("compra_noads", true).commit();
        ReelsActivity activity = open(new Intent());
        ViewPager2 pager = activity.findViewById(R.id.viewPager2);
        RecyclerView.Adapter<?> reels = pager.getAdapter();
        assertEquals(365, reels.getItemCount());
        String today = String.format("%02d", Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
        assertTrue(((TextView) page(activity).findViewById(R.id.tvHead)).getText().toString().startsWith(today));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.reelstutorial).getVisibility());

        String first = title(activity);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.reelstutorial).getVisibility());
        assertNotEquals(first, title(activity));

        page(activity).findViewById(R.id.icon_sound).performClick();
        assertTrue(options.getBoolean("isMute", false));
        assertEquals(0f, ((StyledPlayerView) page(activity).findViewById(R.id.playerView)).getPlayer().getVolume(), 0f);

        page(activity).findViewById(R.id.icon_share).performClick();
        Intent chooser = null;
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull(chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        Uri video = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.pelnevio.bibleoffline_pt_ra.provider", video.getAuthority());
        File cached = new File(activity.getExternalCacheDir(), "toshare.mp4");
        assertEquals(new String(VIDEO), new String(Files.readAllBytes(cached.toPath())));

        cached.delete();
        Gallery gallery = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        page(activity).findViewById(R.id.icon_download).performClick();
        for (int i = 0; i < 100 && gallery.inserted == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // (writing the file through the store's descriptor needs java.io opened to Robolectric, which this JVM does not)
        assertEquals("Movies/Bíblia Offline", gallery.inserted.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video/mp4", gallery.inserted.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // the save downloads into a file of its own, not the one being shared, and removes it once copied
        assertFalse(cached.exists());
        assertEquals(0, activity.getExternalCacheDir().listFiles((dir, name) -> name.endsWith(".mp4")).length);
    }

    @Test
    public void startsAtTheVersesReel_nativeAdsOnlyWithoutNoAdsPurchase() throws Exception {
        options.edit().putBoolean("compra_noads", false).commit();
        ReelsActivity activity = open(new Intent().putExtra("livrod", "43N").putExtra("capd", 3).putExtra("verd", "16"));
        assertEquals("João 3:16", title(activity));
        RecyclerView.Adapter<?> reels = ((ViewPager2) activity.findViewById(R.id.viewPager2)).getAdapter();
        assertEquals(0, reels.getItemViewType(0));
        assertEquals(1, reels.getItemViewType(2));
        assertEquals(1, reels.getItemViewType(6));
        assertTrue(reels.getItemCount() > 365);
    }
}
