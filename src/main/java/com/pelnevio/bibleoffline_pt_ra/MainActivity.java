/*
 * Shows the date and a verse of the day on a Wear screen, and switches to a black-and-white clock
 * layout in ambient mode. Once the stub layout inflates, the listener finds the views, takes the
 * day of the year and passes it to loadVerse. loadVerse maps that day to an entry of the
 * verseswidget array, looks up that book, chapter and verse in the bible table, and writes the
 * formatted reference and text into the verse view. All three ambient callbacks go through
 * updateAmbientStyle, which needs those views to exist.
 */
package com.pelnevio.bibleoffline_pt_ra;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.support.wearable.view.BoxInsetLayout;
import android.support.wearable.view.WatchViewStub;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.db.BibleDatabaseHelper;
import utils.BibleUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MainActivity extends WearableActivity {

    /**
     * 24-hour clock text for ambient mode; Locale.US fixes the digits to ASCII whatever the device
     * locale is.
     */
    private static final SimpleDateFormat AMBIENT_DATE_FORMAT =
            new SimpleDateFormat("HH:mm", Locale.US);

    private BoxInsetLayout mContainerView;
    private TextView mTextView;
    private TextView mClockView;

    private BackupManager backupManager;
    /**
     * Opened from the "Options" file in onCreate; loadVerse reads the "versaob" version from it,
     * so it must be assigned before loadVerse runs.
     */
    private SharedPreferences prefs;
    //BibleDatabaseHelper para então pesquisarmos
    BibleDatabaseHelper database;

    String version;
    String[] bookNames;
    String bookId;
    String chapter;
    String verse;
    String verseText;

    private TextView mTextViewDay;
    String[] widgetVerses;
    Integer dayOfYear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        setAmbientEnabled();

        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                mContainerView = (BoxInsetLayout) findViewById(R.id.container);
                mTextView = (TextView) findViewById(R.id.text);
                mClockView = (TextView) findViewById(R.id.clock);
                mTextViewDay = (TextView) findViewById(R.id.verseday);

                widgetVerses = getResources().getStringArray(R.array.verseswidget);

                // The "D" pattern gives the day of the year, 1 to 366, so 1 February yields 32.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("D");
                dayOfYear = Integer.valueOf(simpleDateFormat.format(new Date()));
                loadVerse(dayOfYear);

                SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("dd/MM");
                // The plain text view shows day and month, e.g. 05/03 for 5 March;
                // updateAmbientStyle hides it in ambient mode.
                mTextView.setText(simpleDateFormatDate.format(new Date()));

            }
        });

        backupManager = new BackupManager(this);
        prefs = getSharedPreferences("Options", MODE_PRIVATE);
        version = prefs.getString("versaob",getString(R.string.versaob));

    }

    @Override
    public void onEnterAmbient(Bundle ambientDetails) {
        super.onEnterAmbient(ambientDetails);
        updateAmbientStyle();
    }

    @Override
    public void onExitAmbient() {
        super.onExitAmbient();
        updateAmbientStyle();
    }

    @Override
    public void onUpdateAmbient() {
        // onUpdateAmbient fires periodically while ambient, so restyling here refreshes the clock
        // text to the current minute.
        updateAmbientStyle();
        super.onUpdateAmbient();
    }

    private void updateAmbientStyle() {
        // Uses the views found in onLayoutInflated; until the stub has inflated, those fields are
        // null.
        if (isAmbient()) {
            mContainerView.setBackgroundColor(getResources().getColor(android.R.color.black));
            mTextView.setTextColor(getResources().getColor(android.R.color.white));
            mTextViewDay.setTextColor(getResources().getColor(android.R.color.white));
            // Ambient: the clock replaces the date view and gets the current HH:mm text, drawn
            // white on black.
            mClockView.setVisibility(View.VISIBLE);
            mTextView.setVisibility(View.GONE);
            mClockView.setText(AMBIENT_DATE_FORMAT.format(new Date()));

        } else {
            // Clears the black ambient background and restores dark text, shows the date again and
            // hides the clock.
            mContainerView.setBackground(null);
            mTextView.setTextColor(getResources().getColor(android.R.color.black));
            mTextViewDay.setTextColor(getResources().getColor(android.R.color.black));
            mClockView.setVisibility(View.GONE);
            mTextView.setVisibility(View.VISIBLE);
        }
    }

    public void loadVerse(Integer day) {

        //==============================================================================
        //LEITURA DO VERSICULO
        //==============================================================================

        database = new BibleDatabaseHelper(this);
        // version briefly holds the locale language code, only to choose between the two book-name
        // arrays; the stored preference replaces it further down.
        version = Locale.getDefault().getLanguage();
        bookNames  = getResources().getStringArray(R.array.livros);

        if (version.contains("pt"))
            bookNames = getResources().getStringArray(R.array.livros_pt);

        try {
            // An IOException while preparing is rethrown as an unchecked Error, which nothing in
            // this method catches.
            database.prepareDatabase();
        } catch (IOException mIOException) {
            throw new Error("Unable to create database");
        }

        try {
            database.openReadOnly();
        } catch (SQLException mSQLException) {
            throw mSQLException;
        }

        String verses[] = getResources().getStringArray(R.array.verseswidget);

        // Wraps a day past the end of the array with a single subtraction: with 365 entries, day
        // 366 becomes 1. Because there is only one subtraction, the array needs at least 183
        // entries for day 366 to land in range.
        if(day > verses.length){
            day = day - verses.length;
        }
        version = prefs.getString("versaob",getString(R.string.versaob));
        String [] versionBookNames = BibleUtils.getBookNames(version, this);

        // Each entry is pipe-separated, and its first three parts are the book id, chapter and
        // verse matched against livro, capitulo and versiculo.
        String sText[] = verses[day-1].split("\\|");

        Cursor cursor = null;
        try{
            SQLiteDatabase db = database.getWritableDatabase();

            String whereClause = "livro = '"+sText[0]+"' and capitulo = '"+sText[1]+"' and versiculo = '"+sText[2]+"'";
            String[] columns = {"livro","capitulo","versiculo","texto"};

            cursor = db.query("bible", columns,whereClause, null, null, null, null);

            // Takes the first matching row. With no match, the getString calls throw, the catch
            // below swallows the exception and the verse view keeps its previous text.
            cursor.moveToPosition(0);

            bookId = cursor.getString(0);
            // BibleUtils.getBookIndex turns the stored book id into an index into the chosen
            // version's book names.
            String book = versionBookNames[BibleUtils.getBookIndex(cursor.getString(0))];
            chapter = cursor.getString(1);
            verse = cursor.getString(2);
            String storedText = cursor.getString(3);
            // Every U+FFFD replacement character in the stored text is shown as "à".
            storedText = storedText.replace("\uFFFD", "à");

            // Produces text such as "Book - 3.16: text", combining the version's book name with
            // the stored chapter and verse.
            verseText = ""+book+" - "+chapter+"."+verse+": "+storedText+"";

            mTextViewDay.setText(verseText);
            // Lets the verse view scroll when the text is taller than the view.
            mTextViewDay.setMovementMethod(new ScrollingMovementMethod());

        } catch(Exception e){
        } finally {
            // The cursor and helper are closed on every path, because each call creates and opens
            // a new helper.
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
    }
}
