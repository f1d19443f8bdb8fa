/*
 * Builds the checklist for one day of a reading plan. newInstance stores the plan code and
 * zero-based day index as arguments, and onCreateView reads them back along with the "Options"
 * preferences, the book names and the RecyclerView setup. onResume then calls loadDays every time.
 * loadDays looks up the plan's string-array resource, splits that day's entry into rows, and gives
 * them to a fresh DayAdapter. loadDays depends on preferences, bookNames, planCode and
 * recyclerView, so it only works after onCreateView has run.
 */
package app.plan;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DefaultItemAnimator;

import com.pelnevio.bibleoffline_pt_ra.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import utils.BibleUtils;
import app.bible.ui.BookInfo;
import app.bible.ui.DayAdapter;

/**
 * Lists the readings of one day of a reading plan.
 */
public class DayListFragment extends Fragment {

    String bookCode;
    String bibleVersion;
    DayAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Flips on every onResume, but both branches reload, so its value does not change what is
     * shown.
     */
    Boolean toggleState = true;
    boolean showingAll;
    boolean nivPurchased;

    String[] bookNames;

    String[] bookAbbrevs;
    Integer[] bookOrder;
    Integer[] bookPositions;
    int sortMode;
    int viewMode;
    int selectedCount;
    int position;
    TypedArray planArray;
    TypedArray devotionalArray;
    View rootView;
    private SharedPreferences preferences;
    private SharedPreferences.Editor preferencesEditor;
    private BackupManager backupManager;
    /**
     * Static, so every instance shares this reference; loadDays replaces it with a new list on
     * each call.
     */
    private static List<BookInfo> dayItems;
    private String planCode;
    private int planDay;

    /**
     * dia is a zero-based index into the plan array, so day 0 is shown as the first day.
     */
    public static DayListFragment newInstance(String planCode, int dia) {
        DayListFragment f = new DayListFragment();

        Bundle args = new Bundle();
        args.putString("cod_plano", planCode);
        args.putInt("dia_plano", dia);
        f.setArguments(args);

        return f;
    }

    public void loadDays() {

        dayItems = new ArrayList<>();

        Resources res = getResources();

        // planCode must name an array resource in this package, since the same string is used as
        // the resource name.
        planArray = res.obtainTypedArray(res.getIdentifier(planCode, "array", requireContext().getPackageName()));
        if (BibleUtils.isDevotionalPlan(planCode) || BibleUtils.isIntroPlan(planCode) || BibleUtils.isWeeklyPlan(planCode)) {
            devotionalArray = res.obtainTypedArray(res.getIdentifier("devocional_" + planCode, "array", requireContext().getPackageName()));
        }

        // Each array item holds one day, with readings separated by ";", so an entry "A_3;B_4"
        // gives two reading rows.
        String[] listPlan = planArray.getString(planDay).split(";");


        // The devotional row comes before the readings and is numbered from one, so planDay 4
        // shows " 5". Its checked state is stored under planCode + "_devotional_4", and summary
        // carries that same key.
        if (BibleUtils.isDevotionalPlan(planCode)) {
            BookInfo bookInfo = new BookInfo();
            bookInfo.key = getString(R.string.devotional_plan) + " " + (planDay + 1);
            bookInfo.enabled = preferences.getBoolean(planCode + "_devotional_" + planDay, false);
            bookInfo.summary = planCode + "_devotional_" + planDay;
            bookInfo.label = planCode;
            bookInfo.width = planDay;
            bookInfo.count = planArray.length();
            dayItems.add(bookInfo);
        }

        if (BibleUtils.isIntroPlan(planCode)) {
            // Intro plans get their extra row only on day index 0.
            if (planDay == 0) {
                BookInfo bookInfo = new BookInfo();
                bookInfo.key = getString(R.string.intro_plan);
                bookInfo.enabled = preferences.getBoolean(planCode + "_devotional_" + planDay, false);
                bookInfo.summary = planCode + "_devotional_" + planDay;
                bookInfo.label = planCode;
                bookInfo.width = planDay;
                bookInfo.count = planArray.length();
                dayItems.add(bookInfo);
            }
        }

        if (BibleUtils.isWeeklyPlan(planCode)) {
            // weekly plans show a devotional on the first day of each week
            if (planDay == 0 || planDay == 7 || planDay == 14 || planDay == 21 || planDay == 28 || planDay == 35 || planDay == 42 || planDay == 49 || planDay == 56 || planDay == 63 || planDay == 70 || planDay == 77 || planDay == 84) {
                BookInfo bookInfo = new BookInfo();
                // Week number is planDay / 7 + 1, so day 14 shows week 3.
                bookInfo.key = getString(R.string.devotional_plan) + " " + ((planDay / 7) + 1);
                bookInfo.enabled = preferences.getBoolean(planCode + "_devotional_" + planDay, false);
                bookInfo.summary = planCode + "_devotional_" + planDay;
                bookInfo.label = planCode;
                bookInfo.width = planDay;
                bookInfo.count = planArray.length();
                dayItems.add(bookInfo);
            }
        }

        // A reading split by "_" gives 2, 3 or 4 parts, formatted as "Name c", "Name c:v" or "Name
        // c:v-v". For example "X_3_16" shows the book name then " 3:16". Any other part count
        // leaves key unset. The first part is mapped through BibleUtils.getBookIndex into
        // bookNames.
        for (int i = 0; i < listPlan.length; i++) {
            String[] splitItems = listPlan[i].split("_");
            BookInfo bookInfo = new BookInfo();
            if (splitItems.length == 2) {
                bookInfo.key = bookNames[BibleUtils.getBookIndex(splitItems[0])] + " " + splitItems[1];
            }
            if (splitItems.length == 3) {
                bookInfo.key = bookNames[BibleUtils.getBookIndex(splitItems[0])] + " " + splitItems[1] + ":" + splitItems[2];
            }
            if (splitItems.length == 4) {
                bookInfo.key = bookNames[BibleUtils.getBookIndex(splitItems[0])] + " " + splitItems[1] + ":" + splitItems[2] + "-" + splitItems[3];
            }

            // Each reading's checked state is stored under planCode_planDay_i, so day 2, reading 1
            // uses planCode + "_2_1". summary carries the same key.
            bookInfo.enabled = preferences.getBoolean(planCode + "_" + planDay + "_" + i, false);
            bookInfo.summary = planCode + "_" + planDay + "_" + i;
            bookInfo.label = planCode;
            bookInfo.width = planDay;
            bookInfo.count = planArray.length();
            // Every reading row of the day gets the same value: the index of the day's last
            // reading.
            bookInfo.position = listPlan.length - 1;

            dayItems.add(bookInfo);
        }
        // Both typed arrays are recycled once rows are built. devotionalArray is reset to null so
        // a later call for a plan that does not fetch it won't recycle it a second time.
        planArray.recycle();
        if (devotionalArray != null) {
            devotionalArray.recycle();
            devotionalArray = null;
        }

        // A new adapter is made on each load and replaces whatever the RecyclerView held before.
        adapter = new DayAdapter(dayItems, requireContext(), new DayAdapter.DayListener() {

        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Mandatory constructor for instantiating the fragment.
     */
    public DayListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the host to call this fragment's options-menu callbacks.
        setHasOptionsMenu(true);


    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_dias_list, container, false);

        backupManager = new BackupManager(requireContext());
        // All plan progress and settings are read from the private "Options" preferences file.
        preferences = requireContext().getSharedPreferences("Options", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        bookCode = preferences.getString("livro", "01O");

        bibleVersion = preferences.getString("versaob", getString(R.string.versaob));

        bookNames = BibleUtils.getBookNames(bibleVersion, requireContext());
        // bookOrder and bookPositions are sized to match bookNames and start out filled with
        // nulls.
        bookOrder = new Integer[bookNames.length];
        bookPositions = new Integer[bookNames.length];
        sortMode = preferences.getInt("sort", 0);
        viewMode = preferences.getInt("modo", 0);
        nivPurchased = preferences.getBoolean("compra_niv", false);
        selectedCount = 0;
        position = 0;
        showingAll = false;

        int sel = preferences.getInt("tabcapo", 0);

        // The abbreviation list is picked by whether BibleUtils treats the chosen version as
        // Portuguese.
        if (BibleUtils.isPortuguese(bibleVersion)) {
            bookAbbrevs = getResources().getStringArray(R.array.ablivros_pt);
        } else {

            bookAbbrevs = getResources().getStringArray(R.array.ablivros_en);
        }

        // Without arguments, planCode stays null and planDay stays 0.
        if (getArguments() != null) {
            planCode = getArguments().getString("cod_plano");
            planDay = getArguments().getInt("dia_plano");
        }

        // Any exception while setting up the list is caught and printed, so the inflated view is
        // still returned.
        try {

            Log.v("Plano: ", getArguments().getString("cod_plano") + " " + planDay);

            recyclerView = rootView.findViewById(R.id.myList);
            // Returning true lets the animator rebind a changed row in its existing holder instead
            // of cross-fading a separate copy.
            DefaultItemAnimator itemAnimator = new DefaultItemAnimator() {
                @Override
                public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder holder) {
                    return true;
                }
            };

            recyclerView.setItemAnimator(itemAnimator);
            LinearLayoutManager layout = new LinearLayoutManager(requireContext());
            layout.setOrientation(RecyclerView.VERTICAL);

            int position = BibleUtils.getBookIndex(bookCode);
            if (sortMode == 1) {
                Arrays.asList(bookOrder).indexOf(position);
            }
            // The list always opens at its first row, with no offset.
            layout.scrollToPositionWithOffset(0, 0);
            recyclerView.setLayoutManager(layout);
        } catch (Exception e) {
            e.printStackTrace();
        }


        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();


        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The day's rows are rebuilt on every resume, so checks saved elsewhere show up when the
        // user returns.
        if (toggleState == true) {
            toggleState = false;

            loadDays();

        } else {
            toggleState = true;
            loadDays();

        }
    }

}
