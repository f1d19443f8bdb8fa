/*
 * Lists the reader's visit history, stored in the "history" preference as a JSON array of
 * "book@chapter@verse@seconds" strings. getValores parses that array into parallel arrays, where
 * livros, cap and ver hold the target and valores holds display text of the form "date - book
 * chapter.verse". onActivityCreated shows valores, and a tap writes the chosen book, chapter and
 * verse back to preferences and replaces the container with MainFragment. The erase menu item
 * overwrites the history with a placeholder array and offers an undo that writes the saved string
 * back and rebuilds the list.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.history;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.ListFragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainFragment;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;

public class HistoryFragment extends ListFragment {

    /**
     * Bundle key under which newInstance stores its text argument.
     */
    private static final String TEXT_FRAGMENT = "HISTORY_FRAGMENT";

    private BackupManager backupManager;

    BibleDatabaseHelper myDbHelper;
    int total;

    Cursor Query;
    Integer pconf;

    private ViewGroup locContainer;

    ArrayAdapter<String> adapter;

    /**
     * valores, livros, cap and ver are parallel, sized to the entry count, and share indices with
     * the list rows.
     */
    String[] valores;
    String[] vetor;
    String[] livros;
    String[] abook;

    Integer[] cap;
    Integer[] ver;
    Integer resultados;

    String history;
    String history2;
    ListView lv;

    /**
     * Name of the shared preferences file that holds history, version and reading position.
     */
    public static final String PREFS_NAME = "Options";

    private SharedPreferences settings;
    private SharedPreferences.Editor editor;

    Boolean compra_noads;

    String linguaBan;
    String[] livrosm;

    private Context mContext;

    private static final String TAG = "MyActivity";

    long lg;

    /**
     * Builds a separate fragment with the argument set; the instance it is called on is not
     * modified.
     */
    public HistoryFragment newInstance(String text) {

        HistoryFragment mFragment = new HistoryFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString(TEXT_FRAGMENT, text);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        backupManager =  new BackupManager(getActivity());

        settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        mContext = getActivity();

        locContainer = container;

        // Records this class name under the next tfragment_<n> key and increments the counter, so
        // a count of 0 writes tfragment_0 and stores 1.
        int tfragment_size = settings.getInt("tfragment_size", 0);
        editor.putString("tfragment_"+tfragment_size, this.getClass().getSimpleName().toString());
        editor.putInt("tfragment_size", tfragment_size+=1);
        editor.commit();

        compra_noads = settings.getBoolean("compra_noads", false);

        // The default is a JSON array that repeats one placeholder entry. It is used until real
        // history is stored, and getValores reads the preference again anyway.
        history = settings.getString("history", "[\"" +

                "01O@1@1@1434724751" + "\",\"" +
                "01O@1@1@1434724751" + "\",\"" +
                "01O@1@1@1434724751" + "\",\"" +
                "01O@1@1@1434724751"  +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\",\"" + "01O@1@1@1434724751" +
                "\"]");

        // Book-name array for the stored version key, with a fallback to the resource string.
        // getValores indexes into it for display names.
        linguaBan = settings.getString("versaob", getString(R.string.versaob));

        livrosm = Convertfunctions.langlivros(linguaBan, mContext);

        getValores();

        // The ListFragment's default view supplies the list. Its adapter is attached later, in
        // onActivityCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Re-reads the history preference and rebuilds all four parallel arrays. It must run before
     * any adapter is made, because the adapter wraps the valores array as it stands.
     */
    private void getValores() {

        try {

            history = settings.getString("history", "[\"" +

                    "01O@1@1@1434724751" + "\",\"" +
                    "01O@1@1@1434724751" + "\",\"" +
                    "01O@1@1@1434724751" + "\",\"" +
                    "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\",\"" + "01O@1@1@1434724751" +
                    "\"]");

            final JSONArray json = new JSONArray(history);

            // Entries are "book@chapter@verse@unixSeconds"
            vetor = json.join(",").split(",");

            total = vetor.length;

            valores = new String[total];

            livros = new String[total];

            cap = new Integer[total];

            ver = new Integer[total];

            for (int j = 0; j < total; j++) {

                Log.v("History: C", vetor[j]);

                // Token 0 is the book code, 1 the chapter, 2 the verse and 3 the seconds. An entry
                // with fewer tokens throws and ends the loop.
                String[] token = vetor[j].replace("\"", "").split("@");

                livros[j] = token[0];

                Log.v("History: C", livros[j]);

                cap[j] = Integer.valueOf(token[1]);

                Log.v("History: C", cap[j].toString());

                ver[j] = Integer.valueOf(token[2]);

                Log.v("History: C", ver[j].toString());

                // For example, "X@3@16@s" becomes "<date of s> - <name at getIndexBible("X")>
                // 3.16".
                valores[j] = getDate(Long.parseLong(token[3]))+" - "+livrosm[Convertfunctions.getIndexBible(livros[j])]+" "+cap[j]+"."+ver[j];

                Log.v("History: C", valores[j]);
            }

        }
        catch (Exception e)
        {
            // The error is only logged. Rows after the failing entry stay null in the freshly
            // allocated arrays.
            Log.v("History: C", e.toString());
        }
    }

    /**
     * Converts seconds to milliseconds (1000 becomes 1,000,000) and formats the result as
     * day-month-year. The Calendar uses the default time zone, and the locale affects only
     * calendar rules.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);

        time = time * 1000;

        cal.setTimeInMillis(time);
        return DateFormat.format("dd-MM-yyyy", cal).toString();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // The adapter wraps valores directly, so a clicked position indexes livros, cap and ver at
        // the same position.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_history, valores);

        setListAdapter(adapter);

        lv = getListView();
        lv.setTextFilterEnabled(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {


                // Stores the entry's book, chapter and verse, requests a backup, then puts
                // MainFragment in this fragment's container with a back-stack entry.
                editor.putString("livro", livros[position]);
                editor.putInt("cap", cap[position]);
                editor.putInt("ver", ver[position]);
                editor.commit();
                backupManager.dataChanged();

                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(locContainer.getId(),new MainFragment())
                        .addToBackStack(null)
                        .commit();

            }

        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The history menu resource supplies the erase item handled below.
        inflater.inflate(R.menu.history, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {

            case R.id.erasehistory:

                // Keeps the string last read in onCreateView or getValores, which undo writes
                // back.
                history2 = history;

                // Overwrites the history with the same placeholder array used as the read default.
                editor.putString("history", "[\"" +
                        "01O@1@1@1434724751" + "\",\"" +
                        "01O@1@1@1434724751" + "\",\"" +
                        "01O@1@1@1434724751" + "\",\"" +
                        "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\",\"" + "01O@1@1@1434724751" +
                        "\"]");
                editor.commit();

                // The undo action restores the saved string and rebuilds the list from it with a
                // fresh adapter.
                final Snackbar snackbar = Snackbar
                        .make(getView(), getString(R.string.erasehistorysnack), Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                editor.putString("history", history2);
                                editor.commit();

                                // Re-parses the restored string so that valores and the parallel
                                // arrays match it again.
                                getValores();

                                adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_history, valores);

                                setListAdapter(adapter);
                                adapter.notifyDataSetChanged();

                            }
                        });

                snackbar.show();

                // Runs straight away, before any undo, so the list shows the placeholder entries
                // at once.
                getValores();


                adapter = new ArrayAdapter<String>(getActivity(), R.layout.list_history, valores);

                setListAdapter(adapter);
                adapter.notifyDataSetChanged();

                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * These lifecycle overrides only call through to the superclass.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
