/*
 * Draws a digital watch face showing the time, a book name and a verse whose chapter equals the
 * hour and whose verse equals the minute. One WatchFaceEngine does the work: a weakly referenced
 * EngineHandler runs its once-a-minute redraw loop while visible and interactive, and onTimeTick
 * redraws in ambient mode. Each onDraw paints the background and the time, then calls loadVerse,
 * which queries the bible table, picks a random matching row and caches that pick per minute.
 * Offsets and text sizes come from onApplyWindowInsets, and colours come from resources and the
 * "Options" preferences.
 */
package com.pelnevio.bibleoffline_pt_ra;

import android.app.backup.BackupManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import app.db.BibleDatabaseHelper;
import utils.BibleUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Digital watch face that shows the time and a verse whose chapter and verse numbers match the
 * current hour and minute. On devices with low-bit ambient mode, the text is drawn without
 * anti-aliasing in ambient mode.
 */
public class MyWatchFace extends CanvasWatchFaceService {


    /**
     * Update rate in milliseconds for interactive mode: once a minute.
     */

    private static final long MINUTE_MILLIS = TimeUnit.SECONDS.toMillis(60);

    private static final Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

    /**
     * Replaced by a new helper on every loadVerse call and closed at the end of that call.
     */
    BibleDatabaseHelper database;

    String[] bookNames;

    @Override
    public CanvasWatchFaceService.Engine onCreateEngine() {
        return newEngine();
    }

    public MyWatchFace.WatchFaceEngine newEngine() {
        return (new MyWatchFace.WatchFaceEngine());
    }

    /**
     * Handler that periodically redraws the engine in interactive mode.
     */
    private static class EngineHandler extends Handler {
        /**
         * The weak reference lets the engine be collected while delayed messages still sit in the
         * queue; the null check ignores messages that arrive after that.
         */
        private final WeakReference<MyWatchFace.WatchFaceEngine> engineRef;

        public EngineHandler(MyWatchFace.WatchFaceEngine engine) {
            this.engineRef = new WeakReference<>(engine);
        }

        @Override
        public void handleMessage(Message msg) {
            MyWatchFace.WatchFaceEngine engine = this.engineRef.get();

            if(engine != null) {
                // Message 0 is the only one sent; it triggers tick, which redraws and schedules
                // the next message.
                switch(msg.what) {
                    case 0:
                        engine.tick();
                    default:
                }
            }

        }
    }

    private class WatchFaceEngine extends CanvasWatchFaceService.Engine {
        final Handler updateHandler = new MyWatchFace.EngineHandler(this);
        /**
         * Tracks whether timeZoneReceiver is registered, so that neither register nor unregister
         * runs twice in a row.
         */
        boolean registered = false;

        Paint backgroundPaint;
        Paint timePaint;
        Paint titlePaint;
        TextPaint titleTextPaint;

        boolean inAmbientMode;
        boolean lowBitAmbient;
        boolean round;

        Time time;

        /**
         * minute, lastMinute and the two cached strings form the per-minute cache that loadVerse
         * reads and updates.
         */
        Integer minute;
        Integer lastMinute;
        String cachedVerse;
        String cachedVerseRef;

        /**
         * Pixel positions: onCreate reads yOffset and titleYOffset, and onApplyWindowInsets sets
         * the rest for round or square screens.
         */
        float xOffset;
        float yOffset;
        float textYOffset;
        float textBoundsOffset;
        float titleXOffset;
        float titleYOffset;

        int textColor;

        String version;

        Integer defaultPage = 1;
        private SharedPreferences prefs;
        private BackupManager backupManager;

        /**
         * Receiver to update the time zone.
         */
        final BroadcastReceiver timeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Resets the Time object to the zone named in the broadcast, then reloads the
                // current time in that zone.
                time.clear(intent.getStringExtra("time-zone"));
                time.setToNow();
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // System UI time is turned off because the face draws its own time; taps are accepted.
            this.setWatchFaceStyle(new WatchFaceStyle.Builder(MyWatchFace.this).setCardPeekMode(0).setViewProtectionMode(5)
                    .setBackgroundVisibility(0).setShowSystemUiTime(false).setAcceptsTapEvents(true).build());
            Resources resources = MyWatchFace.this.getResources();
            this.yOffset = resources.getDimension(R.dimen.digital_y_offset);
            this.titleYOffset = resources.getDimension(R.dimen.digital_title_y_offset);

            backupManager = new BackupManager(MyWatchFace.this);

            prefs = getSharedPreferences("Options", MODE_PRIVATE);
            // The verse colour comes from the "corfontetexto" preference, with amber as the
            // default; onDraw rereads it on every interactive frame.
            textColor = prefs.getInt("corfontetexto",getResources().getColor(R.color.material_bible_offline_amber));
            version = prefs.getString("versaob",getString(R.string.versaob));

            this.backgroundPaint = new Paint();
            this.backgroundPaint.setColor(resources.getColor(R.color.digital_background));


            this.timePaint = new Paint();
            // createPaint returns an anti-aliased paint in the given colour; timePaint draws the
            // clock and titlePaint draws the book name.
            this.timePaint = this.createPaint(resources.getColor(R.color.digital_text));
            this.titlePaint = new Paint();
            this.titlePaint = this.createPaint(resources.getColor(R.color.digital_text));

            // titleTextPaint draws the verse body through StaticLayout.
            this.titleTextPaint = new TextPaint();
            this.titleTextPaint.setColor(textColor);
            this.titleTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

            this.time = new Time();
        }

        @Override
        public void onDestroy() {
            // Drops any pending tick so the handler cannot redraw a destroyed engine.
            this.updateHandler.removeMessages(0);
            super.onDestroy();
        }

        private Paint createPaint(int color) {
            Paint paint = new Paint();
            paint.setColor(color);
            paint.setAntiAlias(true);
            return paint;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Zone-change broadcasts are not received while hidden, so becoming visible registers
            // again and reloads the current default zone.
            if (visible) {
                this.registerTimeZoneReceiver();
                this.time.clear(TimeZone.getDefault().getID());
                this.time.setToNow();
            } else {
                this.unregisterTimeZoneReceiver();
            }

            // Starts the tick loop if the face is now visible and interactive; otherwise it only
            // cancels a pending tick.
            this.scheduleUpdate();
        }

        private void registerTimeZoneReceiver() {
            if (!this.registered) {
                this.registered = true;
                IntentFilter timeZoneFilter = new IntentFilter("android.intent.action.TIMEZONE_CHANGED");
                MyWatchFace.this.registerReceiver(this.timeZoneReceiver, timeZoneFilter);
            }

        }

        private void unregisterTimeZoneReceiver() {
            if (this.registered) {
                this.registered = false;
                MyWatchFace.this.unregisterReceiver(this.timeZoneReceiver);
            }

        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);
            Resources resources = MyWatchFace.this.getResources();
            this.round = insets.isRound();
            // Round and square screens use separate dimension resources for each offset and size
            // set here.
            this.xOffset = resources.getDimension(this.round ? R.dimen.digital_x_offset_round : R.dimen.digital_x_offset);
            this.titleXOffset = resources.getDimension(this.round ? R.dimen.digital_title_x_offset_round : R.dimen.digital_title_x_offset);
            float timeTextSize = resources.getDimension(this.round ? R.dimen.digital_text_size_round : R.dimen.digital_text_size);
            float titleTextSize = resources.getDimension(this.round ? R.dimen.digital_title_size_round : R.dimen.digital_title_size);
            this.textYOffset = resources.getDimension(this.round ? R.dimen.digital_text_y_offset_round : R.dimen.digital_text_y_offset);
            this.textBoundsOffset = resources.getDimension(this.round ? R.dimen.digital_text_y_bounds_offset_round : R.dimen.digital_text_y_bounds_offset);

            this.timePaint.setTextSize(timeTextSize);
            this.titlePaint.setTextSize(titleTextSize);
            this.titleTextPaint.setTextSize(titleTextSize);
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // onAmbientModeChanged reads this flag to decide whether to turn anti-aliasing off.
            this.lowBitAmbient = properties.getBoolean("low_bit_ambient", false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            this.invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Acts only on a real change, so repeated notifications do not invalidate again.
            if (this.inAmbientMode != inAmbientMode) {
                this.inAmbientMode = inAmbientMode;
                if (this.lowBitAmbient) {
                    // On low-bit ambient screens, anti-aliasing is off in ambient mode and back on
                    // when interactive.
                    this.timePaint.setAntiAlias(!inAmbientMode);
                    this.titlePaint.setAntiAlias(!inAmbientMode);
                    this.titleTextPaint.setAntiAlias(!inAmbientMode);
                }

                this.invalidate();
            }

            Log.v("Ambient", this.inAmbientMode + " ");

            // Ambient mode stops the minute loop, and onTimeTick then drives the redraws.
            this.scheduleUpdate();
        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            super.onDraw(canvas, bounds);
            // Ambient draws only the plain background; interactive mode layers the background
            // colour, a translucent overlay and the background image.
            if (this.inAmbientMode) {

                backgroundPaint.setColor(MyWatchFace.this.getResources().getColor(R.color.digital_background));
                canvas.drawRect(0, 0, bounds.width(), bounds.height(), backgroundPaint);

            } else {

                backgroundPaint.setColor(MyWatchFace.this.getResources().getColor(R.color.digital_background));
                canvas.drawRect(0, 0, bounds.width(), bounds.height(), backgroundPaint);

                backgroundPaint.setColor(MyWatchFace.this.getResources().getColor(R.color.digital_background_trans));
                canvas.drawRect(0, 0, bounds.width(), bounds.height(), backgroundPaint);

                Bitmap backgroundOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.fundowatchface);
                // Scales the image to the face width and keeps its aspect ratio: a 400x500 image
                // on a 320-wide face gives a scale of 0.8 and a 320x400 bitmap, drawn from the
                // top-left corner. The image is decoded and scaled on every interactive draw.
                float xScale = (float) bounds.width() / (float) backgroundOriginal.getWidth();
                int newWidth = (int) (xScale * backgroundOriginal.getWidth());
                int newHeight = (int) (xScale * backgroundOriginal.getHeight());
                Bitmap backgroundScaledBitmap = Bitmap.createScaledBitmap(backgroundOriginal, newWidth, newHeight, true /* filter */);
                canvas.drawBitmap(backgroundScaledBitmap, 0, 0, backgroundPaint);

            }

            this.time.setToNow();
            // Either branch gives an unpadded 24-hour hour and a zero-padded minute, e.g. 9:05 or
            // 21:40.
            String text = this.inAmbientMode ? String.format("%d:%02d", new Object[]{Integer.valueOf(this.time.hour), Integer.valueOf(this.time.minute)}) : String.format("%d:%02d", new Object[]{Integer.valueOf(this.time.hour), Integer.valueOf(this.time.minute)});
            canvas.drawText(text, this.xOffset, this.yOffset, this.timePaint);

            if (this.inAmbientMode) {

                // Ambient uses the fixed digital_text colour; interactive mode rereads the
                // preference, so a changed colour shows on the next frame.
                this.titleTextPaint.setColor(MyWatchFace.this.getResources().getColor(R.color.digital_text));

            } else {

                textColor = prefs.getInt("corfontetexto",getResources().getColor(R.color.material_bible_offline_amber));
                this.titleTextPaint.setColor(textColor);

            }

            // Returns the book name at index 0 and the possibly shortened verse text at index 1,
            // held steady for the current minute.
            String strVerseDay[] = loadVerse(time.hour, time.minute, bounds.height());

            canvas.drawText(strVerseDay[0], this.titleXOffset, this.titleYOffset, this.titlePaint);

            if(this.inAmbientMode) {
                // In ambient mode only the time and the book name carry visible text.
                strVerseDay[1] = "";
            }
            // The layout is narrower than the face by textBoundsOffset and wraps the text into
            // centred lines.
            StaticLayout myStaticLayout = new StaticLayout(strVerseDay[1], this.titleTextPaint, (int) (bounds.width() - textBoundsOffset), Layout.Alignment.ALIGN_CENTER, 1.0f, 1.0f, true);
            canvas.save();

            float textHeight = this.measureTextHeight(strVerseDay[1], this.titleTextPaint);
            int numLines = myStaticLayout.getLineCount();

            // measureTextHeight measures the whole text as one line, so that height times the line
            // count approximates the block height, and half of it goes above the centre. For
            // example, centre 160, height 20 and 3 lines give 130.
            float textYPosition = bounds.exactCenterY() - textHeight * numLines / 2.0F;
            float textXPosition = (float) bounds.left;
            // Square faces taller than 280 pixels move the text 15 pixels higher.
            if (!round){
                if(bounds.height() > 280){
                    // Adds half the trimmed width on the left, which centres the narrower layout
                    // horizontally.
                    canvas.translate(textXPosition + this.textBoundsOffset / 2.0F, textYPosition + this.textYOffset-15);
                }else{
                    canvas.translate(textXPosition + this.textBoundsOffset / 2.0F, textYPosition + this.textYOffset);
                }
            }else {
                canvas.translate(textXPosition + this.textBoundsOffset / 2.0F, textYPosition + this.textYOffset);
            }

            myStaticLayout.draw(canvas);
            // Undoes the translate so later drawing starts from the canvas origin.
            canvas.restore();
        }

        // Picks a random verse with chapter = hour and verse = minute; the choice is kept for the rest of that minute.
        public String[] loadVerse(Integer nHora, Integer nMinute, Integer nHeight) {
            Log.v("WEAR2 Width", "" + nHeight);

            Context context = MyWatchFace.this;

            database = new BibleDatabaseHelper(context);
            // version briefly holds the locale language, used only to choose bookNames; the stored
            // preference replaces it below.
            version = Locale.getDefault().getLanguage();
            bookNames  = context.getResources().getStringArray(R.array.livros);

            if (version.contains("pt"))
                bookNames = context.getResources().getStringArray(R.array.livros_pt);

            try {
                // A failure to prepare the database is rethrown as an unchecked Error.
                database.prepareDatabase();
            } catch (IOException mIOException) {
                throw new Error("Unable to create database");
            }

            try {
                database.openReadOnly();
            } catch (SQLException mSQLException) {
                throw mSQLException;
            }

            Integer randomVerse = 0;
            String verseText2 = "";
            // These defaults are returned when no row matches: an empty book name and the noverse
            // string.
            String verseText = getString(R.string.noverse);

            String book = "";

            version = prefs.getString("versaob",getString(R.string.versaob));

            String [] versionBookNames = BibleUtils.getBookNames(version, context);

            Cursor cursor;
            try{
                SQLiteDatabase db = database.getWritableDatabase();

                // Hour and minute are matched as text without padding: at 14:07 the clause asks
                // for capitulo '14' and versiculo '7'.
                String whereClause = "capitulo = '"+nHora+"' and versiculo = '"+nMinute+"'";
                String[] columns = {"livro","capitulo","versiculo","texto"};

                cursor = db.query("bible", columns,whereClause, null, null, null, null);

                if (cursor.getCount() > 0) {
                    Random r = new Random();
                    // Picks one of the matching rows uniformly, at an index from 0 up to the count
                    // minus one.
                    randomVerse = r.nextInt(cursor.getCount());

                    cursor.moveToPosition(randomVerse);

                    Log.v("WEAR2", "" + randomVerse);
                    Log.i("WEAR2", "---------------------------------->" + cursor.getString(0));

                    book = versionBookNames[BibleUtils.getBookIndex(cursor.getString(0))];
                    verseText2 = cursor.getString(3);
                    verseText2 = verseText2.replace("\uFFFD", "à");

                    // Faces exactly 280 pixels tall keep 65 characters plus "...". Other heights
                    // keep text of up to 100 characters whole and cut longer text to 95 plus
                    // "...", so 120 characters show as 98.
                    if(nHeight == 280){

                        if (verseText2.length() > 65){
                            verseText = verseText2.substring(0, 65)+"...";
                        } else{
                            verseText = verseText2;
                        }

                    } else {

                        if (verseText2.length() > 100)
                            verseText = verseText2.substring(0, 95)+"...";
                        else
                            verseText = verseText2;

                    }

                }

            } catch(SQLException e){
                // Rebuilds the database and repeats the query, so this draw uses the verse from
                // the rebuilt database, as do later calls.
                try {
                    // An IOException from createDatabase is rethrown as an Error in the catch
                    // below.
                    database.createDatabase();

                    SQLiteDatabase db = database.getWritableDatabase();

                    String whereClause = "capitulo = '"+nHora+"' and versiculo = '"+nMinute+"'";
                    String[] columns = {"livro","capitulo","versiculo","texto"};

                    Cursor retryCursor = db.query("bible", columns,whereClause, null, null, null, null);
                    // Assigned so the close after the catch closes the retry cursor.
                    cursor = retryCursor;

                    if (retryCursor.getCount() > 0) {


                        Random r = new Random();
                        randomVerse = r.nextInt(retryCursor.getCount());

                        retryCursor.moveToPosition(randomVerse);

                        Log.v("WEAR2", "" + randomVerse);
                        Log.i("WEAR2", "---------------------------------->"+retryCursor.getString(0));

                        book = versionBookNames[BibleUtils.getBookIndex(retryCursor.getString(0))];
                        verseText2 = retryCursor.getString(3);
                        verseText2 = verseText2.replace("\uFFFD","à");

                        if(nHeight == 280){

                            if (verseText2.length() > 65)
                                verseText = verseText2.substring(0, 65)+"...";
                            else
                                verseText = verseText2;

                        } else {

                            if (verseText2.length() > 100)
                                verseText = verseText2.substring(0, 95)+"...";
                            else
                                verseText = verseText2;

                        }

                    }

                } catch(IOException e1){
                    throw new Error("Unable to create database");
                }
            }

            String[] verseParts={book,verseText};

            // Minutes 0 to 59 autobox to cached Integer instances, so == matches equal minutes.
            // The query above still runs on every draw, but within a minute its random pick is
            // discarded in favour of the cached pair.
            minute = nMinute;
            Log.v("WEAR2 Mminuto", ""+minute+" "+lastMinute);

            if (lastMinute == minute){
                verseParts[0] = cachedVerseRef;
                verseParts[1] = cachedVerse;
            }else{
                cachedVerseRef = book;
                cachedVerse = verseText;
                lastMinute = minute;
            }

            // Every call ends by closing its cursor and the helper it opened.
            cursor.close();
            database.close();

            return verseParts;
        }

        /**
         * Returns the height of the glyph bounding box of the whole string; an empty string gives
         * zero.
         */
        private float measureTextHeight(String text, Paint paint) {
            Rect rect = new Rect();
            paint.getTextBounds(text, 0, text.length(), rect);
            return (float) rect.height();
        }

        private void scheduleUpdate() {
            // Cancels any pending tick first so that only one loop runs, then ticks at once if the
            // face is visible and interactive.
            this.updateHandler.removeMessages(0);
            if (this.shouldUpdate()) {
                this.updateHandler.sendEmptyMessage(0);
            }

        }

        private boolean shouldUpdate() {
            // isInAmbientMode here is the framework's state, not the inAmbientMode field.
            return this.isVisible() && !this.isInAmbientMode();
        }

        private void tick() {
            this.invalidate();
            if (this.shouldUpdate()) {
                long timeMs = System.currentTimeMillis();
                // Waits until the next whole minute: at 12,345 ms past a minute, the delay is
                // 47,655 ms.
                long delayMs = MINUTE_MILLIS - timeMs % MINUTE_MILLIS;
                this.updateHandler.sendEmptyMessageDelayed(0, delayMs);
            }

        }
    }
}
