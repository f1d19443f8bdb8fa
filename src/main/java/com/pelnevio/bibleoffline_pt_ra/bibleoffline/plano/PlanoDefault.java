/*
 * Builds, stores and shows a Bible reading plan that spreads the chapters from a chosen book and
 * chapter to the end of the `bible` table over a chosen number of months. The book, chapter and
 * month spinners feed `createPlanListener`, which saves the plan to the "Options" preferences
 * under `plano_*` keys. `updateProgress` or `updateProgressSummary` then fill the header views,
 * and `loadPlanData` rebuilds the per-day arrays `chapters`, `books` and `readStatus`. All three
 * arrays are indexed by `currentDay`. `showDayChapters` draws one checkbox per chapter of that
 * day, and the options menu moves `currentDay` back and forward with wrap-around. Read marks live
 * in preference `i_plano_r_sel`: days are joined by ";" and chapters within a day by ",", and
 * every preference commit is followed by `backupManager.dataChanged()`.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.db.BibleDatabaseHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import utils.BibleUtils;

/**
 * Activity that hosts the plan screen and an optional adaptive banner at the bottom.
 */
public class PlanoDefault extends AppCompatActivity {

	// instancia responsavel por manipular o banco de dados 
	BibleDatabaseHelper database;
	/**
	 * `chapterSpinner` is re-fetched and given a new adapter every time the chapter list is
	 * rebuilt.
	 */
	Spinner bookSpinner, chapterSpinner, monthSpinner;
	/**
	 * `bibleVersion` picks the book-name resources used by the book spinner and by the checkbox
	 * labels.
	 */
	String bookCode, bibleVersion;
	/**
	 * A `themeMode` of 1 or more selects an alternate theme in `onCreate`, and a dark mode also
	 * tints the menu icons white.
	 */
	Integer chapter, verse, themeMode, newsFlag;
	/**
	 * Text size given to each chapter checkbox, read from preference "fonte" with a default of 18.
	 */
	Float fontSize;
	/**
	 * When true, no `AdView` is created, so `adView` stays null and the lifecycle methods skip it.
	 */
	Boolean noAdsPurchased;
	/**
	 * Parallel per-day arrays: entry d holds comma-joined chapter numbers, book codes and "0"/"1"
	 * read flags for day d, in matching order.
	 */
	String[] chapters, books, readStatus;
	/**
	 * `currentDay` is a zero-based index into the day arrays. `totalDays` is the count the menu
	 * arrows wrap around.
	 */
	Integer currentDay, totalDays;
	/**
	 * `monthIndex` is the month spinner position, turned into months as 12 − `monthIndex`.
	 * `chapterIndex` is a position in `chapterAdapter`, not a chapter number. `bookIndex` is a
	 * book spinner position.
	 */
	Integer monthIndex,chapterIndex,bookIndex;
	/**
	 * Action view in the menu bar that shows the 1-based day label.
	 */
	MenuItem dataMenuItem;
	TextView dayText;
	String[] bookNames;
	/**
	 * Notified after each preference commit so the changed options are included in the next
	 * backup.
	 */
	private BackupManager backupManager;
	/**
	 * Checkboxes for the day currently shown. Each one's view id equals its position, which
	 * `checkBoxListener` relies on.
	 */
	android.widget.CheckBox cBox[];
	android.widget.LinearLayout checkboxContainer;
	private FrameLayout adContainer;
	private AdView adView;
	private Context context;
	/**
	 * Holds the chapter numbers of the selected book. `createPlanListener` reads the number at
	 * `chapterIndex`.
	 */
	ArrayAdapter<Integer> chapterAdapter;
	/**
	 * `bookSelectPending` makes the first book-spinner callback only record the index.
	 * `configFirst` chooses between the full rebuild and the summary refresh.
	 */
	Boolean bookSelectPending, monthInitFlag, configFirst;
	/**
	 * `prefs` and `prefsEditor` point at the same "Options" file. The editor is reused across all
	 * listeners and each write ends with `commit()`.
	 */
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Set on the first layout pass so the banner is requested only once.
	 */
	private Boolean adRequested = false;

	/**
	 * Reacts to a book choice by rebuilding the chapter spinner for that book.
	 */
	public class BookSelectListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			Log.v("Planos", "Entrei no Listener LIVRO estado: " + pos);

			
			// The first selection callback after onCreate comes with restoring the
			// saved book and only records the index. Without this, the chapter spinner would be
			// reset and the saved starting chapter lost.
			if (bookSelectPending) {
				bookSelectPending = false;
				bookIndex = pos;
				return;
			}
			// The rebuilt chapter spinner selects position 0, so the index is reset to match it.
			chapterIndex = 0;
			bookIndex = pos;

			// Converts the spinner position to a book code before querying that book's chapters.
			resetChapterSpinner(BibleUtils.getBookCode(pos));
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}

	}

	/**
	 * Only records the position. With the mapping months = 12 − position, position 0 means 12
	 * months and position 11 means 1 month.
	 */
	public class MonthSelectListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			Log.v("Planos", "Entrei no Listener Month estado: "
                    + monthInitFlag);

			monthIndex = pos;
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}

	}

	/**
	 * Records the chosen chapter position, which `createPlanListener` later turns into a chapter
	 * number through `chapterAdapter`.
	 */
	public class ChapterSelectListener implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {

            Log.v("Planos", "Entrei no Listener CAP estado: " + pos);
			chapterIndex = pos;
		}

		@Override
		public void onNothingSelected(AdapterView parent) {
		}
	};

	/**
	 * Saves the first chapter of the shown day as the reading position (chapter, verse 1, book)
	 * and opens the main reader. Any failure, such as arrays that were never built, is swallowed
	 * and nothing opens.
	 */
	private View.OnClickListener startReadingListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Example: a day with chapters "3,4" and books "01O,01O" stores cap 3 and livro
				// "01O".
				String[] chapters1 = chapters[currentDay].split(",");
				String[] books1 = books[currentDay].split(",");
				prefsEditor.putInt("cap",
						Integer.parseInt(chapters1[0].toString()));
				prefsEditor.putInt("ver", 1);
				prefsEditor.putString("livro", books1[0]);
				prefsEditor.commit();
				backupManager.dataChanged();

				// Both menu layouts ("escolheumenu") open YourAppMainActivity.
				Intent openMain = new Intent(PlanoDefault.this, YourAppMainActivity.class);

				startActivity(openMain);
			} catch (Exception e) {
			}
			;
		}

	};

	/**
	 * Flips the read flag of the clicked chapter in the shown day and saves the read flags of all
	 * days back to `i_plano_r_sel`.
	 */
	private View.OnClickListener checkBoxListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {

				String[] readStatus_check_Array;

				readStatus_check_Array = readStatus[currentDay].split(",");
				String[] readStatus_Array = readStatus[currentDay]
						.split(",");
				String[] chapters_Array = chapters[currentDay].split(",");

                // Pads a saved flag list that is shorter than the day's chapter list with "0".
                // Example: flags "1" against chapters "3,4,5" become "1","0","0", so the index
                // lookup below stays in range.
                if ( readStatus_check_Array.length < chapters_Array.length){

                    readStatus_check_Array = new String[chapters_Array.length];
                    for (int o=0;o<chapters_Array.length;o++){
                        if(o<readStatus_Array.length){
                            readStatus_check_Array[o] = readStatus_Array[o];
                        }else{
                            readStatus_check_Array[o] = "0";
                        }
                    }
                }
				// Only the entry whose position equals the checkbox id changes. Example: "1,0,0"
				// with id 1 clicked becomes "1,1,0".
				for (int o = 0; o < chapters_Array.length; o++) {
					if (o == v.getId()) {
						if (readStatus_check_Array[o].contentEquals("0") ){
							readStatus_check_Array[o] = "1";
                        }else {
                            readStatus_check_Array[o] = "0";
                        }
					} else {
						readStatus_check_Array[o] = readStatus_check_Array[o];
					}
				}

                Log.v("Planos","-----------------> : " + v.getId());

                // The updated day is written back into `readStatus` before all days are joined
                // with ";", for example "1,1,0;0,0".
                readStatus[currentDay] = TextUtils.join(",",readStatus_check_Array);
				prefsEditor.putString("i_plano_r_sel", TextUtils.join(";",readStatus));
				prefsEditor.commit();
				backupManager.dataChanged();
				
			} catch (Exception e) {
			}
			;
		}

	};

	/**
	 * Saves a new plan that starts today and ends after the chosen number of months. It then
	 * rebuilds the progress header, the day arrays and the shown day in that order.
	 */
	private View.OnClickListener createPlanListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				prefsEditor.putString("plano_livro", BibleUtils.getBookCode(bookIndex));
				// Stores the chapter number held by the adapter, not the spinner position, because
				// `loadPlanData` matches it against the `capitulo` column.
				prefsEditor.putInt("plano_cap", chapterAdapter.getItem(chapterIndex));
				// Converts the spinner position back to months; for example, position 6 stores 6.
				prefsEditor.putInt("plano_month", 12 - monthIndex);

				// `d3` is now and `d4` is now moved forward by the chosen months. Their gap in day
				// steps becomes the stored duration.
				Calendar d3 = new GregorianCalendar();
				Date inicio = d3.getTime();
				d3.setTime(inicio);

				Calendar d4 = new GregorianCalendar();
				d4.add(Calendar.MONTH,(12 - monthIndex));

				long saveDifDays = daysBetween(d3, d4);

				// `Calendar.MONTH` is zero-based, so readers add 1 when they format these dates.
				prefsEditor.putInt("plano_inicial_dia",d3.get(Calendar.DAY_OF_MONTH));
				prefsEditor.putInt("plano_inicial_mes", d3.get(Calendar.MONTH));
				prefsEditor.putInt("plano_inicial_ano", d3.get(Calendar.YEAR));
				prefsEditor.putInt("plano_final_dia", d4.get(Calendar.DAY_OF_MONTH));
				prefsEditor.putInt("plano_final_mes", d4.get(Calendar.MONTH));
				prefsEditor.putInt("plano_final_ano", d4.get(Calendar.YEAR));
				// Duration is stored as a decimal string of the day count.
				prefsEditor.putString("plano_duracao", String.valueOf(saveDifDays));
				prefsEditor.commit();
				backupManager.dataChanged();

			} catch (Exception e) {
			}
			;

			// Must run before `loadPlanData`. It writes an all-"0" `i_plano_r_sel` for the new
			// split, which `loadPlanData` then splits into `readStatus`. In the other order, the
			// old plan's marks would be loaded.
			updateProgress();

			loadPlanData();
			// Shows the day that `loadPlanData` just computed. An out-of-range index is swallowed
			// and leaves the old list on screen.
			try {
				showDayChapters(currentDay, chapters[currentDay],
						books[currentDay], readStatus[currentDay]);
			} catch (Exception e) {
			}
		}
	};

    /**
     * Rebuilds `chapters`, `books` and `readStatus` from the saved plan and the `bible` table, and
     * sets `currentDay` and `totalDays`. With no saved plan, the dates default to today and one
     * year later, starting at chapter 1 of "01O".
     */
    private void loadPlanData() {

        Calendar d3 = new GregorianCalendar();
        Date inicio = d3.getTime();
        d3.setTime(inicio);

        Calendar d4 = new GregorianCalendar();
        d4.setTime(inicio);
        d4.add(Calendar.MONTH, 12);

        // Each date part falls back to the matching field of now or of now plus 12 months.
        Integer ini_dia = prefs.getInt("plano_inicial_dia",
                d3.get(Calendar.DAY_OF_MONTH));
        Integer ini_mes = prefs.getInt("plano_inicial_mes",
                d3.get(Calendar.MONTH));
        Integer ini_ano = prefs.getInt("plano_inicial_ano",
                d3.get(Calendar.YEAR));
        Integer term_dia = prefs.getInt("plano_final_dia",
                d4.get(Calendar.DAY_OF_MONTH));
        Integer term_mes = prefs.getInt("plano_final_mes",
                d4.get(Calendar.MONTH));
        Integer term_ano = prefs.getInt("plano_final_ano",
                d4.get(Calendar.YEAR));
        Integer livroCapitulos = prefs.getInt("plano_cap", 1);
        final String livro = prefs.getString(
                "plano_livro", "01O");
        // "0" is the value that means no saved read flags; in that case fresh "0" flags are built
        // below.
        String planoSelJoin = prefs.getString("i_plano_r_sel",
                "0");
        Log.v("Planos", "-----------------> : " + planoSelJoin);

        // Adds 1 to the zero-based month only for the logged text.
        String ini_data = ini_dia + "/" + (ini_mes + 1) + "/" + ini_ano;
        ;
        String term_data = term_dia + "/" + (term_mes + 1) + "/" + term_ano;
        ;
        Log.v("Planos", "-----------------> : " + ini_data + " +++++ "
                + term_data);

        int saveDifDays;
        Calendar d1, d2;


        // `set` replaces only year, month and day, so `d1` and `d2` keep the clock time at which
        // they were created.
        d1 = new GregorianCalendar();
        d1.set(ini_ano, ini_mes, ini_dia);

        d2 = new GregorianCalendar();
        d2.set(term_ano, term_mes, term_dia);

        // Number of plan days, before it is limited by the number of chapters available.
        saveDifDays = (int) daysBetween(d1, d2);

        d3 = new GregorianCalendar();
        Date today = d3.getTime();
        d3.setTime(today);

        // d1 keeps the clock time at which it was built, just before d3. On the start date the
        // count is normally 1, so currentDay is 0. Two dates later the count is 3 and currentDay
        // is 2. currentDay is a zero-based index into the day arrays.
        // Within the same millisecond the count is 0; that is still the start date, day 0.
        currentDay = Math.max(0, (int) daysBetween(d1, d3) - 1);
        // When today is past the end date, `totalDays` grows to `currentDay` so the arrays below
        // are sized for it.
        totalDays = saveDifDays;
        if (currentDay > totalDays)
            totalDays = currentDay;

        try {
            SQLiteDatabase db = database.getWritableDatabase();

            // Finds the row id of verse 1 of the chosen chapter. Rows from this id onward form the
            // plan. If no row is found, `getInt` throws, and the catch below logs and leaves the
            // arrays unchanged.
            Cursor b2 = db.query("bible", new String[]{"_id"},
                    "livro = '" + livro + "'" + " and " + "capitulo = '"
                            + livroCapitulos + "'" + " and " + "versiculo = '"
                            + 1 + "'", null, null, null, null);
            b2.moveToPosition(0);
            Integer idIniLivro = b2.getInt(0);
            b2.close();

            Log.v("Planos", "id: " + idIniLivro);

            // Groups the rows at or after the start id by book and chapter, giving one row per
            // chapter. Column 1 is the chapter and column 2 is the book.
            Cursor b = db.query("bible", new String[]{"_id" + ","
                            + "capitulo" + "," + "livro"},
                    "_id >= '" + idIniLivro + "' group by " + "livro" + ","
                            + "capitulo", null, null, null, null);

            // `t` is the number of chapters to spread across the days.
            Integer t = b.getCount();


            // When there are fewer chapters than days, the plan shrinks to one day per chapter and
            // totalDays stays a count of days. Example: t = 5 gives ini 1 and fim 0, so each of
            // the 5 days takes one chapter.
            if (saveDifDays > t) {
                saveDifDays = t.intValue();
                totalDays = saveDifDays;
            }


            // Base chapters per day, rounded down; fim is what is left over. The first fim days
            // take ini + 1 chapters and later days take ini. Example: t = 10 chapters over 4 days
            // gives ini 2, meio 8 and fim 2, so days 0–1 take 3 chapters each and days 2–3 take 2.
            Integer ini = Float.valueOf((float) t / saveDifDays).intValue();
            Integer savei = ini.intValue();
            Integer savedia = saveDifDays;
            Integer meio = savei * savedia;
            Integer fim = t - meio;
            Integer ciclodias = savedia;


            // `m` walks cursor rows (chapters), and `o` is the day being filled.
            int m = 0;

            int o = 0;

            // Array length is the day count, raised to `currentDay` when today lies beyond the
            // last planned day.
            Integer plano_r_i_conta = ciclodias;
            if (currentDay > plano_r_i_conta) {
                plano_r_i_conta = currentDay;
            }

            chapters = new String[plano_r_i_conta];
            books = new String[plano_r_i_conta];

            // Fresh flags are built only when none are saved. Otherwise the saved string replaces
            // `readStatus` after the loop.
            if (planoSelJoin.contentEquals("0"))
                readStatus = new String[plano_r_i_conta];

            // Runs until every chapter row has been assigned. `o` counts the days started so far.
            while (m < b.getCount()) {


                // The first `fim` days take one extra chapter each, which absorbs the remainder of
                // `t` / days.
                if (o < fim.intValue()) {

                    // For `t2` of 0 the day's strings are started; for later `t2` they are
                    // extended with a comma and the next chapter and book.
                    for (int t2 = 0; t2 < ini.intValue() + 1; t2++) {

                        b.moveToPosition(m);

                        if (t2 == 0) {

                            // The `o` bound keeps rows beyond the last day from being written past
                            // the end of the arrays.
                            if (m < b.getCount() && o < chapters.length) {
                                chapters[o] = b.getString(1);
                                books[o] = b.getString(2);
                                if (planoSelJoin.contentEquals("0")) {
                                    readStatus[o] = "0";
                                }
                            }

                        } else {
                            Log.v("Planos", "plano_r_cap.length = " + chapters.length + "  o:" + o + " Query2:"
                                    + b.getPosition() + " m:" + m);
                            if (m < b.getCount() && o < chapters.length) {
                                Log.v("Planos", "plano_r_cap.length = " + chapters.length + "  o:" + b.getString(1)
                                        + " Query2:" + b.getString(2));
                                chapters[o] = chapters[o] + ","
                                        + b.getString(1);
                                books[o] = books[o] + ","
                                        + b.getString(2);
                                if (planoSelJoin.contentEquals("0")) {
                                    readStatus[o] = readStatus[o] + ",0";
                                }
                            }
                        }
                        m++;
                    }
                    o++;

                } else {

                    // Days from `fim` onward take exactly `ini` chapters. Once the cursor is
                    // exhausted, the `m` check leaves the remaining days unfilled.
                    for (int t2 = 0; t2 < ini.intValue(); t2++) {
                        if (m < b.getCount()) {
                            b.moveToPosition(m);

                            if (t2 == 0) {
                                if (m < b.getCount()) {
                                    if (o < chapters.length) {
                                        chapters[o] = b.getString(1);
                                        books[o] = b.getString(2);
                                        if (planoSelJoin.contentEquals("0")) {
                                            readStatus[o] = "0";
                                        }
                                    }
                                }
                            } else {
                                if (m < b.getCount()) {
                                    if (o < chapters.length) {
                                        chapters[o] = chapters[o] + ","
                                                + b.getString(1);
                                        books[o] = books[o] + ","
                                                + b.getString(2);
                                        if (planoSelJoin.contentEquals("0")) {
                                            readStatus[o] = readStatus[o] + ",0";
                                        }
                                    }
                                }
                            }
                            m++;
                        }
                    }
                    o++;

                }

            }
            // Controle do erro null de ultima linha de array de capitulos
            if (chapters[chapters.length - 1] == null)
                chapters[chapters.length - 1] = chapters[chapters.length - 2];
            // Controle do erro null de ultima linha de array de livros
            if (books[books.length - 1] == null)
                books[books.length - 1] = books[books.length - 2];

            // Saved flags take over from here, so `readStatus` has as many days as were last
            // saved, which can differ from `chapters.length`.
            if (!planoSelJoin.contentEquals("0")) {

                readStatus = planoSelJoin.split(";");
            }

            // Controle do erro null de ultima linha de array de read status
            if (readStatus[readStatus.length - 1] == null)
                readStatus[readStatus.length - 1] = readStatus[readStatus.length - 2];

            // Closes the cursor and the helper's connection. The next query reopens it through
            // `getWritableDatabase`.
            b.close();
            database.close();

        } catch (Exception e) {
            // Any failure in the build, including a missing start row, ends up here and is only
            // logged.
            Log.v("Planos", e.getMessage().toString());
        }
    }

    // adiciona o conteudo ao spinner CAPITULOS
	private void populateChapterSpinner(String livro) {

		// Loads the saved plan book's chapter numbers into the chapter spinner and selects the
		// saved starting chapter.
		try {
			SQLiteDatabase db = database.getWritableDatabase();
            Cursor mCursor = db.query("bible", new String[] {"livro",
                    "capitulo", "versiculo", "texto"}, "livro = '" + livro + "'"
                    + " group by " + "capitulo", null, null, null, null);

			// One row per distinct chapter, so the count is the book's chapter total and the items
			// are the stored chapter numbers.
			Integer numberOfChapters = mCursor.getCount();
			
			// Fills from column 1 (`capitulo`). A row that cannot be reached leaves its slot null.
			Integer[] chapter_items = new Integer[numberOfChapters];
			for (int i = 0; i < numberOfChapters; i++)
				if (mCursor.moveToPosition(i)) chapter_items[i] = mCursor.getInt(1);
			mCursor.close();

			// Create adapter to populate chapters spinner
			chapterAdapter = new ArrayAdapter<Integer>(this,
					android.R.layout.simple_spinner_item, chapter_items);

			// Specify layout to use when list of choices appears
			chapterAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// Apply adapter to spinner
			chapterSpinner = (Spinner) findViewById(R.id.spinner_cap);
			// A new listener is attached with each adapter, so `chapterIndex` follows the user's
			// later picks.
			chapterSpinner.setAdapter(chapterAdapter);
			chapterSpinner.setOnItemSelectedListener(new ChapterSelectListener());

			// Saved plano_cap is a chapter number; the spinner shows it at its position.
			chapterSpinner.setSelection(chapterAdapter.getPosition(prefs.getInt("plano_cap", 1)));
		} catch (Exception e) {
		}

    }

    // adiciona o conteudo ao spinner CAPITULOS
    private void resetChapterSpinner(String livro) {

        // Same build as `populateChapterSpinner`, for a book the user just picked. It selects the
        // first chapter instead of the saved one.
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            Cursor mCursor = db.query("bible", new String[] {"livro",
                    "capitulo", "versiculo", "texto"}, "livro = '" + livro + "'"
                    + " group by " + "capitulo", null, null, null, null);

            Integer numberOfChapters = mCursor.getCount();

            Integer[] chapter_items = new Integer[numberOfChapters];
            for (int i = 0; i < numberOfChapters; i++) {
                if (mCursor.moveToPosition(i)) chapter_items[i] = mCursor.getInt(1);
            }
            mCursor.close();


            // Create adapter to populate chapters spinner
            chapterAdapter = new ArrayAdapter<Integer>(this,
                    android.R.layout.simple_spinner_item, chapter_items);

            // Specify layout to use when list of choices appears
            chapterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Apply adapter to spinner
            chapterSpinner = (Spinner) findViewById(R.id.spinner_cap);
            chapterSpinner.setAdapter(chapterAdapter);
            chapterSpinner.setOnItemSelectedListener(new ChapterSelectListener());

            prefs.getInt("plano_cap", 1);
            // Position 0 matches the `chapterIndex` of 0 set by `BookSelectListener`.
            chapterSpinner.setSelection(0);
        } catch (Exception e) {
        }

    }

    /**
     * Counts how many one-day steps it takes for a copy of `startDate` to stop being before
     * `endDate`, so a partial day counts as a whole one. Example: 10 Jan 09:00 to 12 Jan 08:00
     * gives 2. An end at or before the start gives 0.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        // Works on a clone so the caller's start calendar is not moved.
        Calendar date = (Calendar) startDate.clone();
        long daysBetween = 0;
        // Makes one pass per day, so the work grows with the length of the range.
        while (date.before(endDate)) {
            date.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

	/**
	 * Fills the header with the start date, end date, duration, elapsed days and percentage. It
	 * then repeats the chapter split and saves all-"0" flags for every day, replacing any saved
	 * read marks.
	 */
	private void updateProgress() {

		TextView dataComeçaText = (TextView) findViewById(R.id.comeca);
		TextView dataTerminaText = (TextView) findViewById(R.id.termina);
		TextView dataDuraçãoText = (TextView) findViewById(R.id.duracao);
		TextView dataDiaText = (TextView) findViewById(R.id.dia);
		TextView dataConcluidoText = (TextView) findViewById(R.id.concluido);
		ProgressBar progressPlano = (ProgressBar) findViewById(R.id.progressBar1);

        // Same fallback dates as in `loadPlanData`: today and one year later.
        Calendar d3 = new GregorianCalendar();
        Date inicio = d3.getTime();
        d3.setTime(inicio);

        Calendar d4 = new GregorianCalendar();
        d4.setTime(inicio);
		d4.add(Calendar.MONTH, 12);

        Integer ini_dia = prefs.getInt("plano_inicial_dia",
                d3.get(Calendar.DAY_OF_MONTH));
        Integer ini_mes = prefs.getInt("plano_inicial_mes",
                d3.get(Calendar.MONTH));
        Integer ini_ano = prefs.getInt("plano_inicial_ano",
                d3.get(Calendar.YEAR));
        Integer term_dia = prefs.getInt("plano_final_dia",
                d4.get(Calendar.DAY_OF_MONTH));
        Integer term_mes = prefs.getInt("plano_final_mes",
                d4.get(Calendar.MONTH));
        Integer term_ano = prefs.getInt("plano_final_ano",
                d4.get(Calendar.YEAR));
        Integer livroCapitulos = prefs.getInt("plano_cap", 1);
        final String livro = prefs.getString(
                "plano_livro", "01O");

        String ini_data = ini_dia + "/" + (ini_mes + 1) + "/" + ini_ano;
        ;
        String term_data = term_dia + "/" + (term_mes + 1) + "/" + term_ano;
        ;

        Calendar d1, d2;

        d1 = new GregorianCalendar();
        d1.set(ini_ano, ini_mes, ini_dia);

        d2 = new GregorianCalendar();
        d2.set(term_ano, term_mes, term_dia);
		long saveDifDays = daysBetween(d1, d2);

        d3 = new GregorianCalendar();
        Date today = d3.getTime();
        d3.setTime(today);


        // Elapsed day steps since the start. Unlike `currentDay`, it is shown without subtracting
        // 1.
        long elapsedDays = daysBetween(d1, d3);

        dataComeçaText.setText(ini_data);
        dataTerminaText.setText(term_data);
        dataDuraçãoText.setText(String.valueOf(saveDifDays));
        dataDiaText.setText(String.valueOf(elapsedDays));
        // Integer percentage. Example: 30 elapsed of 365 days gives 3000 / 365 = 8, shown as "8%".
        long currentPercent = (100 * elapsedDays) / saveDifDays;
        progressPlano.setProgress((int) currentPercent);
        dataConcluidoText.setText(String.valueOf(currentPercent) + "%");

        int m = 0;

        // Everything from here on is wrapped in a try, so a failed query leaves the header as
        // already set and writes no flags.
        try {
            SQLiteDatabase db = database.getWritableDatabase();

			Log.v("Planos", "livro = '" + livro + "'" + " and "
                    + "capitulo = '" + livroCapitulos + "'" + " and "
                    + "versiculo = '" + 1 + "'");

            // Same start-row lookup as in `loadPlanData`, keyed by the saved book and chapter.
            Cursor b2 = db.query("bible", new String[]{"_id"},
                    "livro = '" + livro + "'" + " and " + "capitulo = '"
                            + livroCapitulos + "'" + " and " + "versiculo = '"
                            + 1 + "'", null, null, null, null);
            b2.moveToPosition(0);
            Integer idIniLivro = b2.getInt(0);
            b2.close();

            Cursor b = db.query("bible", new String[]{"_id" + ","
                            + "capitulo" + "," + "livro"},
                    "_id >= '" + idIniLivro + "' group by " + "livro" + ","
                            + "capitulo", null, null, null, null);

			Log.v("Planos", "_id >= '" + idIniLivro + "' group by " + "livro"
                    + "," + "capitulo");
			Integer t = b.getCount();

			Log.v("Planos", "id total:" + String.valueOf(b.getCount()));
            // With fewer chapters than days, the plan shrinks to one chapter per day and the
            // header is recomputed. Example: 50 chapters and 10 elapsed days show 50 and 20%.
            if ((int) saveDifDays > t) {
                saveDifDays = t;

                dataDuraçãoText.setText(String.valueOf(saveDifDays));
                dataDiaText.setText(String.valueOf(elapsedDays));
                progressPlano.setProgress((int) (100 * elapsedDays / saveDifDays));
                dataConcluidoText.setText(String.valueOf(100 * elapsedDays
                        / saveDifDays) + "%");
            }

            // Same split as `loadPlanData`: `ini` chapters per day, plus one extra for each of the
            // first `fim` days.
            int ini = Float.valueOf((float) t / saveDifDays).intValue();
            Integer savei = ini;
            Integer savedia = (int) saveDifDays;
            Integer meio = savei * savedia;
            Integer fim = t - meio;
            Integer ciclodias = savedia;

			// These local arrays have exactly one slot per day. Only `plano_r_i` survives, as the
			// saved flags.
			String[] plano_r_cap = new String[ciclodias];
			String[] plano_r_livro = new String[ciclodias];
			String[] plano_r_i = new String[ciclodias];

            int o = 0;

            Log.v("Planos", "-----------------> Plano_Sel JOIN T: " + t);
            Log.v("Planos", "-----------------> Plano_Sel JOIN INT: "
                    + saveDifDays);
            Log.v("Planos", "-----------------> Plano_Sel JOIN I: " + ini);
            Log.v("Planos", "-----------------> Plano_Sel JOIN D: " + fim);
            Log.v("Planos", "-----------------> Plano_Sel JOIN C: " + ciclodias);

            // Same day-filling walk as in `loadPlanData`, producing only local arrays.
            while (m < b.getCount()) {

                if (o < fim) {

                    for (int t2 = 0; t2 < ini + 1; t2++) {

                        b.moveToPosition(m);

                        if (t2 == 0) {

                            if (m < b.getCount()) {
								if (o < plano_r_cap.length) {
                                    plano_r_cap[o] = b.getString(1);
                                    plano_r_livro[o] = b.getString(2);
                                    plano_r_i[o] = "0";
                                }
                            }

                        } else {

                            if (m < b.getCount()) {

								if (o < plano_r_cap.length) {
                                    plano_r_cap[o] = plano_r_cap[o] + ","
                                            + b.getString(1);
                                    plano_r_livro[o] = plano_r_livro[o] + ","
                                            + b.getString(2);
                                    plano_r_i[o] = plano_r_i[o] + ",0";
                                }
                            }
                        }
                        m++;
                    }
                    o++;

                } else {

					for (int t2 = 0; t2 < ini; t2++) {

                        if (m < b.getCount()) {

                            b.moveToPosition(m);

                            if (t2 == 0) {

                                if (m < b.getCount()) {
									if (o < plano_r_cap.length) {
                                        plano_r_cap[o] = b.getString(1);
                                        plano_r_livro[o] = b.getString(2);
                                        plano_r_i[o] = "0";
                                    }
                                }

                            } else {

                                if (m < b.getCount()) {
									if (o < plano_r_cap.length) {
                                        plano_r_cap[o] = plano_r_cap[o] + ","
                                                + b.getString(1);
                                        plano_r_livro[o] = plano_r_livro[o] + ","
                                                + b.getString(2);
                                        plano_r_i[o] = plano_r_i[o] + ",0";
                                    }
                                }
                            }
                            m++;
                        }
                    }
                    o++;
                }
            }

            // The cursor is closed here, but the connection stays open until `onStop` or the next
            // `loadPlanData`.
            b.close();

            // repete a penultima linha quando a ultima ficou vazia
            if (plano_r_i[ciclodias - 1] == null)
                plano_r_i[ciclodias - 1] = plano_r_i[ciclodias - 2];
            if (plano_r_cap[ciclodias - 1] == null)
                plano_r_cap[ciclodias - 1] = plano_r_cap[ciclodias - 2];
            if (plano_r_livro[ciclodias - 1] == null)
                plano_r_livro[ciclodias - 1] = plano_r_livro[ciclodias - 2];

            // For the 10-chapter, 4-day example this gives "0,0,0;0,0,0;0,0;0,0".
            String planoSelJoin = TextUtils.join(";", plano_r_i);


			Log.v("Planos", "-----------------> Plano_Sel JOIN: " + planoSelJoin);
			Log.v("Planos", "-----------------> Plano_Sel RCAP: " + plano_r_cap[0]);

			// Overwrites the saved read marks with the fresh all-"0" flags.
			prefsEditor.putString("i_plano_r_sel", planoSelJoin);
            prefsEditor.commit();
            backupManager.dataChanged();
        } catch (Exception e) {
        }
		;

	}

    /**
     * Refreshes the same header views as `updateProgress` without rebuilding or saving read flags,
     * so on later opens the saved marks are kept.
     */
    private void updateProgressSummary() {
        // Covers the view lookups and the queries, so any failure stops the refresh silently.
        try {
        TextView dataComeçaText = (TextView) findViewById(R.id.comeca);
        TextView dataTerminaText = (TextView) findViewById(R.id.termina);
        TextView dataDuraçãoText = (TextView) findViewById(R.id.duracao);
        TextView dataDiaText = (TextView) findViewById(R.id.dia);
        TextView dataConcluidoText = (TextView) findViewById(R.id.concluido);
            ProgressBar progressPlano = (ProgressBar) findViewById(R.id.progressBar1);

        Calendar d3 = new GregorianCalendar();
        Date inicio = d3.getTime();
        d3.setTime(inicio);

        Calendar d4 = new GregorianCalendar();
		d4.setTime(inicio);
		d4.add(Calendar.MONTH, 12); // acrescenta um ano

        Integer ini_dia = prefs.getInt("plano_inicial_dia",
                d3.get(Calendar.DAY_OF_MONTH));
        Integer ini_mes = prefs.getInt("plano_inicial_mes",
                d3.get(Calendar.MONTH));
        Integer ini_ano = prefs.getInt("plano_inicial_ano",
                d3.get(Calendar.YEAR));
        Integer term_dia = prefs.getInt("plano_final_dia",
                d4.get(Calendar.DAY_OF_MONTH));
        Integer term_mes = prefs.getInt("plano_final_mes",
                d4.get(Calendar.MONTH));
        Integer term_ano = prefs.getInt("plano_final_ano",
                d4.get(Calendar.YEAR));
        Integer livroCapitulos = prefs.getInt("plano_cap", 1);
        final String livro = prefs.getString(
                "plano_livro", "01O");

        String ini_data = ini_dia + "/" + (ini_mes + 1) + "/" + ini_ano;
        ;
        String term_data = term_dia + "/" + (term_mes + 1) + "/" + term_ano;
        ;

        Calendar d1, d2;

        d1 = new GregorianCalendar();
        d1.set(ini_ano, ini_mes, ini_dia);

        d2 = new GregorianCalendar();
        d2.set(term_ano, term_mes, term_dia);
        // Plan length in day steps between the saved start and end dates.
        long saveDifDays = daysBetween(d1, d2);

        d3 = new GregorianCalendar();
        Date today = d3.getTime();
        d3.setTime(today);

        // Day steps from the saved start to now, shown unchanged in the day view.
        long elapsedDays = daysBetween(d1, d3);
        dataComeçaText.setText(ini_data);
        dataTerminaText.setText(term_data);
        dataDuraçãoText.setText(String.valueOf(saveDifDays));
        dataDiaText.setText(String.valueOf(elapsedDays));
        long currentPercent = (100 * elapsedDays) / saveDifDays;
        progressPlano.setProgress((int) currentPercent);
        dataConcluidoText.setText(String.valueOf(currentPercent) + "%");

            SQLiteDatabase db = database.getWritableDatabase();

				Log.v("Planos", "livro = '" + livro + "'" + " and "
                    + "capitulo = '" + livroCapitulos + "'" + " and "
                    + "versiculo = '" + 1 + "'");

            Cursor b2 = db.query("bible", new String[]{"_id"},
                    "livro = '" + livro + "'" + " and " + "capitulo = '"
                            + livroCapitulos + "'" + " and " + "versiculo = '"
                            + 1 + "'", null, null, null, null);
            b2.moveToPosition(0);
            Integer idIniLivro = b2.getInt(0);
            b2.close();


            Cursor b = db.query("bible", new String[]{"_id" + ","
                            + "capitulo" + "," + "livro"},
                    "_id >= '" + idIniLivro + "' group by " + "livro" + ","
                            + "capitulo", null, null, null, null);

            Log.v("Planos", "_id >= '" + idIniLivro + "' group by " + "livro"
                    + "," + "capitulo");
            Integer t = b.getCount();

            Log.v("Planos", "id total:" + String.valueOf(b.getCount()));
            // Uses the same chapter-count cap and header rewrite as `updateProgress`.
            if ((int) saveDifDays > t) {
                saveDifDays = t;

                dataDuraçãoText.setText(String.valueOf(saveDifDays));
                dataDiaText.setText(String.valueOf(elapsedDays));
                progressPlano.setProgress((int) (100 * elapsedDays
                        / saveDifDays));
                dataConcluidoText.setText(String.valueOf(100 * elapsedDays
                        / saveDifDays) + "%");
            }

            Integer meio = Float.valueOf((float) t / saveDifDays).intValue() * (int) saveDifDays;
            b.close();

        } catch (Exception e) {
        }
    }

	private void onPlanSelected(String livro, Integer livroCapitulos,
			Integer months) {

	}

	/**
	 * Replaces the day list with one labelled checkbox per chapter of the given day, followed by a
	 * button that starts reading that day.
	 */
	private void showDayChapters(Integer day, final String chapters1,
			final String books1, String readStatus) {

		// The chapter and book lists are read in step by index. Position i of each describes the
		// same chapter.
		String[] s = chapters1.split(",");
        String[] l = books1.split(",");
        final String[] read = readStatus.split(",");
        bookNames = BibleUtils.getBookNames(bibleVersion,context);
        // The array is recreated for each day, so it only ever holds the checkboxes currently
        // shown.
        cBox = new CheckBox[s.length];
        checkboxContainer = (LinearLayout) findViewById(R.id.linearLayout1);
        // Clears the previous day's checkboxes and button before adding the new ones.
        checkboxContainer.removeAllViews();

		for (int i = 0; i < s.length; i++) {
			cBox[i] = new CheckBox(this);
			cBox[i].setTextSize(fontSize);
			cBox[i].isFocusable();
			cBox[i].setPadding(60, 0, 0, 0);
			// Ids restart at 0 for each day, so an id is the chapter's position within the day.
			cBox[i].setId(i);
			cBox[i].setLayoutParams(new TableRow.LayoutParams(
					TableRow.LayoutParams.FILL_PARENT,
					TableRow.LayoutParams.FILL_PARENT));

			//Nomeando capitulos
            cBox[i].setText(bookNames[BibleUtils.getBookIndex(l[i])] + " " + s[i]);
			// The label above combines the localized book name for the book code with the chapter
			// number, for example a book name followed by "3".
			cBox[i].setTypeface(null, Typeface.BOLD);

			// Flags can be fewer than chapters after a plan change. Chapters without a flag start
			// unchecked.
			if(i < read.length){
                if (read[i].contentEquals("1")){
                    cBox[i].setChecked(true);
                }
            }

			// The shared listener toggles the flag at this checkbox's id for `currentDay`.
			cBox[i].setOnClickListener(checkBoxListener);

			checkboxContainer.addView(cBox[i]);
		}

		// botao que abre a leitura do dia
		Button b2 = new Button(this);
		b2.setText(getString(R.string.plano_biblia));
		b2.setLayoutParams(new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT));
		// Opens the reader at the first chapter of `currentDay`.
		b2.setOnClickListener(startReadingListener);
		b2.setGravity(Gravity.CENTER);
		checkboxContainer.addView(b2);


		// Falls back to chapter 1 when no reading chapter was loaded.
		if (chapter == null)
			chapter = Integer.valueOf(1);

    }

    /**
     * Loads the preferences, applies the theme, opens the database and sets up the spinners. It
     * then refreshes the header, records `config_first`, builds the day arrays and shows today's
     * chapters before optionally adding a banner.
     */
    @Override
	public void onCreate(Bundle savedInstanceState) {

		// Kept so `BibleUtils.getBookNames` can be given a Context from `showDayChapters`.
		context = this;

		backupManager = new BackupManager(this);
		// objetos de preferencia
		prefs = getSharedPreferences("Options", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		monthInitFlag = true;

		// Armed before the book spinner gets its adapter and listener below.
		bookSelectPending = true;

		// variaveis de preferencias
		bookCode = prefs.getString("livro", "01O");
		// Reading position shared with the main reader; `startReadingListener` writes these same
		// keys.
		chapter = prefs.getInt("cap", 1);
		verse = prefs.getInt("ver", 1);
		fontSize = prefs.getFloat("fonte",18);
		themeMode = prefs.getInt("modo", 0);
		newsFlag = prefs.getInt("news214", 0);
		noAdsPurchased = prefs.getBoolean("compra_noads", false);
		bibleVersion = prefs.getString("versaob", getString(R.string.versaob));
        configFirst = prefs.getBoolean("config_first", false);

		// Applied before `super.onCreate` and `setContentView`, so the inflated views take the
		// chosen theme.
		if(themeMode >= 1)
			setTheme(BibleUtils.themeForMode(themeMode,true));

        // enchendo a interface visual
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plano_fragment);

		// setando a instancia do banco de dados
		database = new BibleDatabaseHelper(this);

		// Create the database
		try {
			// A failure to prepare the database ends start-up with an Error.
			database.prepareDatabase();
		} catch (IOException ioe) {
			throw new Error("Unable to create database");
		}

		// opening database for writing
		try {
			database.openReadOnly();
		} catch (SQLException sqle) {
			throw sqle;
		}

		
		// Populate books list
		bookSpinner = (Spinner) findViewById(R.id.spinner1);
		ArrayAdapter<CharSequence> book_adapter;
			book_adapter = ArrayAdapter.createFromResource(this, BibleUtils.getBookArray(bibleVersion),android.R.layout.simple_spinner_item);
		book_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		bookSpinner.setAdapter(book_adapter);
		// The listener is attached before the saved book is selected. Its first callback then only
		// records `bookIndex`, because `bookSelectPending` is true.
		bookSpinner.setOnItemSelectedListener(new BookSelectListener());

			// The plan's saved book, not the reading position's book, drives the spinners.
			String livro = prefs.getString(
				"plano_livro", "01O");

        Log.i("Planos", "Transaction status: ----->" + livro);

        // Converts the saved book code to its spinner position.
        bookSpinner.setSelection(BibleUtils.getBookIndex(livro));

		// Spinner
		monthSpinner = (Spinner) findViewById(R.id.spinner3);
		ArrayAdapter<CharSequence> month_adapter = ArrayAdapter
				.createFromResource(this, R.array.tempo,
						android.R.layout.simple_spinner_item);

		month_adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		monthSpinner.setAdapter(month_adapter);
		monthSpinner.setOnItemSelectedListener(new MonthSelectListener());

		Integer months = prefs.getInt(
                "plano_month", 12);
		// Stored months become a position again. For example, 12 months selects position 0 and 3
		// months selects position 9.
		monthSpinner.setSelection((12 - months));
		

		// Populate chapters spinner
		populateChapterSpinner(livro);

        // Passed to `onPlanSelected` together with the book and month count.
        Integer livroCapitulos = prefs.getInt(
                "plano_cap", 1);

		onPlanSelected(livro, livroCapitulos, months);

		Button button = (Button) findViewById(R.id.plano_botao);
		// The create button saves a new plan from the current spinner positions.
		button.setOnClickListener(createPlanListener);
		Log.v("Planos",String.valueOf(configFirst));

        // Used by the ad layout lambda and for the progress refresh.
        final PlanoDefault activityRef = this;
        try {
            // refreshProgress reads the configFirst field loaded above. Writing config_first
            // below does not change that field, so the first ever open still takes the full
            // rebuild.
            activityRef.refreshProgress();
        } catch (Exception e) {
        }

        // Once set, later opens take the summary path that keeps saved read marks.
        prefsEditor.putBoolean("config_first",true);
        prefsEditor.commit();
        backupManager.dataChanged();

		// Runs after the refresh, so on a first open it reads the all-"0" flags that
		// `updateProgress` just saved.
		loadPlanData();

		try {
            // Limits the shown day to the last saved day when fewer flag entries exist than
            // `currentDay` needs.
            if(readStatus.length <= currentDay)currentDay = readStatus.length-1;
			showDayChapters(currentDay, chapters[currentDay],books[currentDay],readStatus[currentDay]);
		} catch (Exception e) {
		}

		// cria o banner quando a remocao de anuncios nao foi comprada
		adContainer = (FrameLayout) this.findViewById(R.id.ad_view_container);
        // The banner and its listeners are only set up when ad removal was not bought.
        if(!noAdsPurchased) {
            adView = new AdView(this);
            adContainer.addView(adView);
            // Paints the container black only after an ad has loaded, so an empty slot keeps its
            // layout background.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adContainer.setBackgroundColor(Color.BLACK);
                }
            });

            // The global layout listener fires on every layout pass. `requestAdOnce` keeps this to
            // a single ad request.
            ViewTreeObserver viewTreeObserver = adContainer.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(() -> {activityRef.requestAdOnce();});
		}

        // Uses the plan menu string as the screen title.
        setTitle(getString(R.string.plano_menu));
	}

	/**
	 * Inflates the plan menu, finds the day label, recomputes `currentDay` from the saved start
	 * date and shows it as "N° day". Failures are swallowed and the menu is still returned.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.plano_menu, menu);

		// The label is a TextView inside the menu item's action view.
		dataMenuItem = menu.findItem(R.id.plano_data);
		dayText = (TextView) MenuItemCompat.getActionView(dataMenuItem).findViewById(R.id.devotional_data);

            // Recreates the backup manager and preference handles that the rest of the activity
            // shares.
            backupManager = new BackupManager(this);
            // objetos de preferencia
            prefs = getSharedPreferences("Options", MODE_PRIVATE);
            prefsEditor = prefs.edit();

            Calendar d3 = new GregorianCalendar();
            Date inicio = d3.getTime();
            d3.setTime(inicio);

            Calendar d4 = new GregorianCalendar();
            d4.setTime(inicio);
            d4.add(Calendar.MONTH, 12);

            Integer ini_dia = prefs.getInt("plano_inicial_dia",
                    d3.get(Calendar.DAY_OF_MONTH));
            Integer ini_mes = prefs.getInt("plano_inicial_mes",
                    d3.get(Calendar.MONTH));
            Integer ini_ano = prefs.getInt("plano_inicial_ano",
                    d3.get(Calendar.YEAR));
            Integer term_dia = prefs.getInt("plano_final_dia",
                    d4.get(Calendar.DAY_OF_MONTH));
            Integer term_mes = prefs.getInt("plano_final_mes",
                    d4.get(Calendar.MONTH));
            Integer term_ano = prefs.getInt("plano_final_ano",
                    d4.get(Calendar.YEAR));
            Integer livroCapitulos = prefs.getInt("plano_cap", 1);
            final String livro = prefs.getString("plano_livro", "01O");
            String planoSelJoin = prefs.getString("i_plano_r_sel", "0");
            Log.v("Planos", "-----------------> : " + planoSelJoin);

            String ini_data = ini_dia + "/" + (ini_mes + 1) + "/" + ini_ano;
            ;
            String term_data = term_dia + "/" + (term_mes + 1) + "/" + term_ano;
            ;
            Log.v("Planos", "-----------------> : " + ini_data + " +++++ "
                    + term_data);

            Calendar d1, d2;

            d1 = new GregorianCalendar();
            d1.set(ini_ano, ini_mes, ini_dia);

            d2 = new GregorianCalendar();
            d2.set(term_ano, term_mes, term_dia);

            long saveDifDays = daysBetween(d1, d2);

            d3 = new GregorianCalendar();
            Date today = d3.getTime();
            d3.setTime(today);

            // Same rule as in `loadPlanData`: one step on the start date gives day 0.
            currentDay = Math.max(0, (int) daysBetween(d1, d3) - 1);

            // Skipped when `loadPlanData` never built `readStatus`. Otherwise the label cannot
            // point past the last saved day.
            if (readStatus != null && readStatus.length <= currentDay) currentDay = readStatus.length - 1;

            // Shown 1-based. Example: `currentDay` 0 displays "1° " followed by the localized word
            // for day.
            dayText.setText((currentDay +  1 ) + "\u00b0 " + getString(R.string.day));

		// Icons are tinted white only in dark theme modes.
		if(BibleUtils.isDarkTheme(themeMode)) {
			for(int i = 0; i < menu.size(); i++) {
				Drawable drawable = menu.getItem(i).getIcon();
				if(drawable != null) {
					// `mutate()` gives this item its own drawable state, so the color filter does
					// not affect other users of the same icon resource.
					drawable.mutate();
					drawable.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_ATOP);
				}
			}
		}
            
            } catch (Exception e1) {
			}
        // The menu is still handed to the superclass after any failure above.
        return super.onCreateOptionsMenu(menu);
	}

	
	/**
	 * Releases the database helper and the banner, both of which may never have been created.
	 */
	@Override
	public void onDestroy() {
		// Close the database and destroy the AdView.
		if (database != null)
			database.close();
		if (adView != null)
			adView.destroy();
		super.onDestroy();
	}

	/**
	 * Moves `currentDay` with wrap-around and redraws the day. The home button also finishes
	 * through `onBackPressed`.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Handled first, and home then falls through to the step-back branch below.
		if (id == android.R.id.home) {
			onBackPressed();
		}
		// home tambem recua um dia, como o botao voltar
		if (id == android.R.id.home || id == R.id.plano_voltar) {
            try {

                // Stepping back from day 0 wraps to the last day. Example: with `totalDays` 30,
                // day 0 becomes day 29.
                if (currentDay == 0) {
                    currentDay = totalDays -1;
                } else {
                    currentDay = currentDay - 1;
                }
                // Limits the step to the last day that has saved flags.
                if (currentDay >= readStatus.length) {
                    currentDay = readStatus.length - 1;
                }

                dayText.setText((currentDay + 1) + "\u00b0 " + getString(R.string.day));

                Log.v("Planos", "-----------------> Plano_Sel VO: " + currentDay);
                Log.v("Planos", "-----------------> Plano_Sel VO: " + readStatus[currentDay]);
                Log.v("Planos", "-----------------> Plano_Sel VO: " + books[currentDay]);
                Log.v("Planos", "-----------------> Plano_Sel VO: " + chapters[currentDay]);

                showDayChapters(currentDay, chapters[currentDay],books[currentDay],readStatus[currentDay]);

            } catch (Exception e) {
            }
        } else if (id == R.id.plano_avancar) {
            try {
                // Stepping forward from the last day wraps to day 0.
                if (currentDay == (totalDays - 1)) {
                    currentDay = 0;
                } else {
                    currentDay = currentDay + 1;
                }
                // The index must stay inside `chapters`, and if `readStatus` is shorter it
                // restarts at day 0.
                if (currentDay >= chapters.length) {
                    currentDay = chapters.length - 1;
                }
                // A shorter `readStatus` sends the index back to the first day, not to the last
                // saved one.
                if (readStatus.length <= currentDay) {
                    currentDay = 0;
                }

                dayText.setText((currentDay + 1) + "\u00b0 " + getString(R.string.day));

                Log.v("Planos", "-----------------> Plano_Sel VO: " + readStatus[currentDay] + " - "
                        + books[currentDay] + " - " + chapters[currentDay]);

                showDayChapters(currentDay, chapters[currentDay],books[currentDay],readStatus[currentDay]);

            } catch (Exception e) {
            }

		} else {
			// Items other than home and the two arrows fall through to the default handling.
			return super.onOptionsItemSelected(item);
		}

		// Returned for home and both arrows, marking the event as handled.
		return true;
	}

    /**
     * Pauses the banner while the activity is not in the foreground.
     */
    @Override
	public void onPause() {
		// Pause the AdView.
		if (adView != null)
			adView.pause();

		super.onPause();
	}

	@Override
	public void onResume() {
        // Re-arms the skip only while no book callback has recorded an index yet. After that, the
        // next book change rebuilds the chapter list.
        bookSelectPending = bookIndex == null;
		// Resume the AdView.
		if (adView != null)
			adView.resume();
		super.onResume();

	}

	@Override
	public void onStart() {
		super.onStart();
		
	}

	/**
	 * Closes the connection when the activity is no longer visible.
	 */
	@Override
	public void onStop() {
		// On stop close database connection
		super.onStop();
		if (database != null)
			database.close();
	}
	
	/**
	 * Sizes the adaptive banner to the full screen width in density-independent pixels.
	 */
	private AdSize buildAdSize() {
		// Determine the screen width (less decorations) to use for the ad width.
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);

		float widthPixels = outMetrics.widthPixels;
		float density = outMetrics.density;

		// Pixels divided by density give dp. Example: 1080 px at density 3.0 gives 360.
		int adWidth = (int) (widthPixels / density);
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
	}
	
	/**
	 * With `config_first` not yet set when `onCreate` read it, it runs the full rebuild that
	 * resets read flags. Otherwise it only refreshes the header.
	 */
	private void refreshProgress() {
        if (!configFirst) {
            updateProgress();
        }else {
            updateProgressSummary();
        }
	}

	/**
	 * The flag is set before loading, so layout passes that happen while the ad loads do not start
	 * another request.
	 */
	private void requestAdOnce() {
		if (!adRequested) {
			adRequested = true;
			loadBannerAd();
		}
	}

	/**
	 * Configures the banner's unit id and adaptive size and then sends a single ad request.
	 */
	private void loadBannerAd() {
		AdSize mAdSize = buildAdSize();
		adView.setAdUnitId(getString(R.string.banner_planosbiblicos));
        // The size is set before `loadAd`, as the ads library requires a size before loading.
        adView.setAdSize(mAdSize);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
	}

}
