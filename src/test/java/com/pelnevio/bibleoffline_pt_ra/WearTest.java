package com.pelnevio.bibleoffline_pt_ra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import com.android.internal.view.BaseSurfaceHolder;
import android.view.WindowInsets;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WearTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void wearScreen_showsTodaysDateAndVerse_ambientShowsTheClock() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals(new SimpleDateFormat("dd/MM").format(new Date()), text(activity, R.id.text));
        String[] verses = activity.getResources().getStringArray(R.array.verseswidget);
        int day = Integer.parseInt(new SimpleDateFormat("D").format(new Date()));
        String[] today = verses[(day - 1) % verses.length].split("\\|");
        assertTrue(text(activity, R.id.verseday), text(activity, R.id.verseday).contains(" - " + today[1] + "." + today[2] + ": "));

        activity.onEnterAmbient(new Bundle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clock).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.text).getVisibility());
        assertTrue(text(activity, R.id.clock).matches("\\d\\d:\\d\\d"));

        activity.onExitAmbient();
        assertEquals(View.GONE, activity.findViewById(R.id.clock).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text).getVisibility());
    }

    /** Keeps the texts drawn on it. */
    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();

        TextCanvas() {
            super(Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
            texts.add(text.subSequence(start, end).toString());
        }
    }

    /** The watch's screen, as the Wear system gives it to the visible face: it keeps the frames drawn. */
    static class Screen extends BaseSurfaceHolder {
        final List<TextCanvas> frames = new ArrayList<>();

        @Override
        public Canvas lockCanvas() {
            frames.add(new TextCanvas());
            return frames.get(frames.size() - 1);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 320, 320);
        }

        @Override
        public void onUpdateSurface() {
        }

        @Override
        public void onRelayoutContainer() {
        }

        @Override
        public boolean onAllowLockCanvas() {
            return true;
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }

    @Test
    @Config(instrumentedPackages = "com.pelnevio.bibleoffline_pt_ra.MyWatchFace") // its clock reads are the test's clock
    public void watchFace_drawsTheTimeAndAVerseOfThatHourAndMinute_andRedrawsEachMinute() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            SystemClock.setCurrentTimeMillis(3 * 3600_000L + 16 * 60_000L);
            MyWatchFace service = Robolectric.setupService(MyWatchFace.class);
            CanvasWatchFaceService.Engine engine = service.onCreateEngine();
            Screen screen = new Screen();
            ReflectionHelpers.setField(engine, "mSurfaceHolder", screen);
            engine.onCreate(screen);
            engine.onApplyWindowInsets(new WindowInsets.Builder().build());
            ReflectionHelpers.setField(engine, "mReportedVisible", true);
            engine.onVisibilityChanged(true);
            ShadowLooper.idleMainLooper();

            List<String> texts = screen.frames.get(0).texts;
            assertEquals("3:16", texts.get(0));
            assertEquals("João", texts.get(1));
            assertTrue(String.join(" ", texts).contains("Porque Deus amou o mundo"));

            ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
            assertEquals(2, screen.frames.size());
            assertEquals("3:17", screen.frames.get(1).texts.get(0));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
