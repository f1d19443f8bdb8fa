/*
 * Shows the user's saved verses as a list in two modes picked from a spinner in the action bar:
 * bookmarks, whose keys and display text both live in the "Options" shared preferences, and colour
 * highlights, whose keys live there but whose verse text is read from the bible SQLite table.
 * onCreateView loads the bookmark list into the parallel arrays valores, livros, cap and ver, and
 * onActivityCreated binds valores to the list. The spinner listener refills those arrays through
 * pegaListaBookMark or pegaListaCores and rebinds the list. A tap saves the verse as the current
 * reading position and opens MainFragment, and a long press offers to delete the preference key
 * and then reloads this fragment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.bookmark;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.pelnevio.bibleoffline_pt_ra.android.resources.ItemData;
import com.pelnevio.bibleoffline_pt_ra.android.resources.SpinnerAdapter2;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class BookmarkFragment extends ListFragment {
  private static final String TAG = "MyActivity";
  /**
   * Cursor shared by both verse lookups; each lookup reassigns it and closes it when done.
   */
  Cursor Query;
  /**
   * Book index of each row as a decimal string; index i here, in cap, in ver and in valores always
   * describes the same list row.
   */
  String[] livros;
  Spinner spinner;
  private ViewGroup locContainer;
  /**
   * Current list mode: 0 for bookmarks, 1 to 7 for the colours in spinner order; the long-press
   * handler reads it to pick which key prefix to delete.
   */
  Integer posicao;
  /**
   * Keys being sorted, zero-padded while sorting and then rebuilt unpadded so they match the
   * stored preference keys again.
   */
  String[] abook;
  Integer[] cap;
  Integer[] ver;
  /**
   * Text shown for each row; position i is the label for livros[i], cap[i] and ver[i].
   */
  String[] valores;
  Integer resultados;
  /**
   * Book names for the chosen bible language, indexed by book number when building row labels.
   */
  String[] nomelivros;
  String linguaBan;
  BibleDatabaseHelper myDbHelper;
  Boolean compra_noads;

  private Menu optionsMenu;
  // Backup
  private BackupManager backupManager;
  // Preferences
  public static final String PREFS_NAME = "Options";
  /**
   * Shared by every read and write in the fragment; each write through editor is followed by
   * commit so later reads see it.
   */
  private SharedPreferences settings;
  private SharedPreferences.Editor editor;
  private static final String TEXT_FRAGMENT = "BOOKMARK_FRAGMENT";


  /**
   * Builds a separate fragment carrying text under TEXT_FRAGMENT in its arguments; the instance it
   * is called on is left unchanged.
   */
  public BookmarkFragment newInstance(String text) {
    BookmarkFragment mFragment = new BookmarkFragment();
    Bundle mBundle = new Bundle();
    mBundle.putString(TEXT_FRAGMENT, text);

    mFragment.setArguments(mBundle);

    return mFragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this the fragment's onCreateOptionsMenu is not called and the mode spinner never
    // appears.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Notified through dataChanged after each preference write that changes bookmarks or the
    // reading position.
    backupManager = new BackupManager (getActivity());
    // abrir preferences
    settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    // Escolha da Lingua Biblia
    linguaBan = settings.getString("versaob", getString(R.string.versaob));
    editor = settings.edit();
    nomelivros = Convertfunctions.langlivros(linguaBan, getActivity());
    locContainer = container;

    // Appends this class's simple name to a counter-indexed series of entries: with tfragment_size
    // at 4 it writes tfragment_4 and raises the size to 5.
    int tfragment_size =  settings.getInt("tfragment_size", 0);
    editor.putString("tfragment_" + tfragment_size, this.getClass().getSimpleName().toString());
    editor.putInt("tfragment_size", tfragment_size + 1);
    editor.commit();

    compra_noads = settings.getBoolean("compra_noads", false);

    //***************************************************************
    // LISTA BOOkMARK INICIAL
    //***************************************************************
    pegaListaBookMark();
    // The first load is always the bookmark list, so the mode starts at 0 until the spinner
    // changes it.
    posicao = 0;

    // ListFragment's default view supplies the ListView that getListView returns in
    // onActivityCreated.
    return (super.onCreateView(inflater, container, savedInstanceState));
  }

  /**
   * Makes two passes over all preference keys: the first counts keys containing "bookmark_", the
   * second collects and sorts them, and a final loop fills the four row arrays from the sorted
   * keys.
   */
  public void pegaListaBookMark() {
    Map<String, ?> items = settings.getAll();

    int m = 0;
    for (Iterator<String> keyIterator = items.keySet().iterator(); keyIterator
        .hasNext();) {
      String s = keyIterator.next();
      if (s.contains("bookmark_")) {
        Log.v(TAG, "Entrei Book : " + s);
        m++;
      }
    }

    // With no bookmarks a single placeholder row is built that points at the current reading
    // position, so tapping it reopens reading where the user left off.
    if (m == 0) {
      valores = new String[m + 1];
      livros = new String[m + 1];
      cap = new Integer[m + 1];
      ver = new Integer[m + 1];

      // "livro" holds a book code (default "01O"), converted here to the index form that livros
      // uses everywhere else.
      livros[0] =String.valueOf(Convertfunctions.getIndexBible(settings.getString("livro", "01O")));
      cap[0] = settings.getInt("cap", 1);
      ver[0] = settings.getInt("ver", 1);

      // getString needs the fragment attached to its activity; when detached the placeholder text
      // is left empty.
      if (isAdded())
      {
        valores[0] = getString(R.string.resultado1);
      } else {
        valores[0] = "";
      }
    } else {
      abook = new String[m];

      int j = 0;
      for (Iterator<String> keyIterator = items.keySet().iterator(); keyIterator
          .hasNext();) {

        String s = keyIterator.next();
        if (s.contains("bookmark_")) {
          // token[0] is the prefix and tokens 1 to 3 are book, chapter and verse; a key whose
          // parts are not numeric makes Integer.valueOf throw.
          String[] token = s.split("_");

          // Padding to three digits makes the string sort follow numeric order: bookmark_2_10_5
          // becomes bookmark_002_010_005 and sorts before bookmark_010_001_001, while unpadded
          // "10" would sort before "2".
          String t1 =  String.format("%03d", Integer.valueOf(token[1]));
          String t2 =  String.format("%03d", Integer.valueOf(token[2]));
          String t3 =  String.format("%03d", Integer.valueOf(token[3]));

          abook[j] = "bookmark" + "_" + t1 + "_" + t2 + "_" + t3;
          Log.v("Bookmark: ", s);
          j++;
        }

      }
      // After sorting, rows run by book, then chapter, then verse.
      Arrays.sort(abook);


      valores = new String[m];

      livros = new String[m];
      cap = new Integer[m];
      ver = new Integer[m];

      for (int i = 0 ; i < m; i++) {

        String[] token =  abook[i].split("_");
        // Integer.valueOf drops the padding, so "002" becomes 2 again.
        livros[i] =  Integer.valueOf(token[1]).toString();
        cap[i] = Integer.valueOf(token[2]);
        ver[i] = Integer.valueOf(token[3]);
        // Rebuilds the unpadded key, for example bookmark_2_10_5, so the lookup hits the stored
        // entry; its value is the row text, or "error" when no such key exists.
        abook[i] = "bookmark"+ "_" + livros[i] + "_" +cap[i] + "_" + ver[i];
        valores[i] = settings.getString(abook[i], "error");
      }
    }
  }

  /**
   * Same two-pass shape as pegaListaBookMark, but it selects "cores_" keys whose stored value
   * contains the colour name cor, and it takes the row text from the database instead of from the
   * preferences.
   */
  public void pegaListaCores(String cor) {
    Map<String, ?> items = settings.getAll();

    int m = 0;
    for (Iterator<String> keyIterator = items.keySet().iterator(); keyIterator
        .hasNext();) {
      String s = keyIterator.next();
      // Substring match: any stored value that contains the colour name counts for that colour.
      if (s.contains("cores_") && settings.getString(s, "error").contains(cor)) {
        Log.v(TAG, "Entrei Book : " + s);
        m++;
      }
    }

    if (m == 0) {
      valores = new String[m + 1];
      livros = new String[m + 1];
      cap = new Integer[m + 1];
      ver = new Integer[m + 1];

      livros[0] =String.valueOf(Convertfunctions.getIndexBible(settings.getString("livro", "01O")));
      cap[0] = settings.getInt("cap", 1);
      ver[0] = settings.getInt("ver", 1);

      if (isAdded()) {
        // Placeholder row shown when no verse carries this colour.
        valores[0] = getString(R.string.marker1);
      } else {
        valores[0] = "";
      }

    } else {
      String query = "";
      abook = new String[m];

      int j = 0;
      for (Iterator<String> keyIterator = items.keySet().iterator(); keyIterator
          .hasNext();) {

        String s = keyIterator.next();
        if (s.contains("cores_") && settings.getString(s, "error").contains(cor)) {
          String[] token = s.split("_");

          String t1 =  String.format("%03d", Integer.valueOf(token[1]));
          String t2 =  String.format("%03d", Integer.valueOf(token[2]));
          String t3 =  String.format("%03d", Integer.valueOf(token[3]));

          abook[j] = "cores" + "_" + t1 + "_" + t2 + "_" + t3;
          Log.v("Bookmark: ", s);
          j++;
        }

      }
      Arrays.sort(abook);

      valores = new String[m];

      livros = new String[m];
      cap = new Integer[m];
      ver = new Integer[m];

      for (int i = 0 ; i < m; i++) {

        String[] token =  abook[i].split("_");
        livros[i] =  Integer.valueOf(token[1]).toString();
        cap[i] = Integer.valueOf(token[2]);
        ver[i] = Integer.valueOf(token[3]);
        abook[i] = "cores"+ "_" + livros[i] + "_" +cap[i] + "_" + ver[i];

        if (i == 0) {
          // The first verse starts the WHERE clause and each later one is prepended with OR, so
          // two verses give "( livro = 'B2' ... ) OR ( livro = 'B1' ... )", matching either;
          // getIndexBibleR turns the book index back into the code stored in the livro column.
          query = " ( livro = '" + Convertfunctions.getIndexBibleR(Integer.valueOf(livros[i])) + "' and capitulo = '" +  cap[i] + "' and versiculo = '" +  ver[i] + "') ";
        } else{
          query = " ( livro = '" + Convertfunctions.getIndexBibleR(Integer.valueOf(livros[i])) + "' and capitulo = '" +  cap[i] + "' and versiculo = '" +  ver[i] + "') OR " + query;
        }
      }

      // Replaces valores with the m labels read from the database.
      valores = pegarVersiculo2(query, m);
    }
  }

  /**
   * Looks up one verse and returns "<book name> <cap>: <ver>. <text>"; the result stays empty when
   * no row matches or when the query block throws, because those exceptions are swallowed.
   */
  public String pegarVersiculo(String plivro, Integer pcap, Integer pver) {
    String output = "";
    myDbHelper = new BibleDatabaseHelper(getActivity());

    try {
      myDbHelper.prepareDatabase();
    } catch (IOException ioe) {
      // A failure to prepare the database ends the call with an Error instead of returning a
      // result.
      throw new Error("Unable to create database");
    }

    try {
      myDbHelper.openReadOnly();
    } catch (SQLException sqle) {
      throw sqle;
    }

    try {
      SQLiteDatabase database = myDbHelper.getWritableDatabase();
      Log.v("Bookmark: ", "livro = '" + Convertfunctions.getIndexBibleR(Integer.valueOf(plivro)) + "' and capitulo = '" +  pcap + "' and versiculo = '" +  pver + "'");
      Query = database.query("bible", new String[] { "texto"}, "livro = '" + Convertfunctions.getIndexBibleR(Integer.valueOf(plivro)) + "' and capitulo = '" +  pcap + "' and versiculo = '" +  pver + "'", null, null, null, null);
      for (int m = 0; m < Query.getCount(); m++) {
        Query.moveToPosition(m);
        // Replaces U+FFFD replacement characters in the stored text with "à" before display.
        output = nomelivros[Integer.valueOf(plivro)] + " " + pcap + ": " + pver + ". " + (Query.getString(0)).replace("\uFFFD","à");
      }
      Query.close();
    } catch (Exception ex) {
    }

    return (output);
  }

  /**
   * Runs the WHERE clause pquery on the bible table ordered by livro, capitulo and versiculo, and
   * returns pm labels. Row m fills slot m, so labels follow database order and slots past the last
   * returned row stay null. Errors in the query are swallowed, returning whatever was filled so
   * far; the cursor and helper are closed in finally.
   */
  public String[] pegarVersiculo2(String pquery, Integer pm) {
    String[] output = new String[pm];
    myDbHelper = new BibleDatabaseHelper(getActivity());

    try {
      myDbHelper.prepareDatabase();
    } catch (IOException ioe) {
      throw new Error("Unable to create database");
    }

    try {
      myDbHelper.openReadOnly();
    } catch (SQLException sqle) {
      throw sqle;
    }

    try {
      SQLiteDatabase database = myDbHelper.getWritableDatabase();
      Log.v("Bookmark: ", pquery);
      // The single projection string names four columns, so getString indexes 0 to 3 are texto,
      // livro, capitulo and versiculo.
      Query = database.query("bible", new String[] { "texto,livro,capitulo,versiculo"}, pquery + " ORDER by livro,capitulo,versiculo", null, null, null, null);
      for (int m = 0; m < Query.getCount(); m++) {
        Query.moveToPosition(m);
        // The book name index comes from the book code with its N and O letters removed, minus
        // one: "01O" gives "01", then 1, then nomelivros[0].
        output[m] = nomelivros[Integer.valueOf((Query.getString(1)).replace("N","").replace("O",""))-1] + " " + Query.getString(2) + ": " + Query.getString(3) + ". " + (Query.getString(0)).replace("\uFFFD","à");
      }
      Query.close();
    } catch (Exception ex) {
    } finally {
      if (Query != null) {
        Query.close();
      }
      myDbHelper.close();
    }

    return (output);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // valores was already filled by onCreateView, which the lifecycle runs before this method.
    setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa,
        R.id.listview, valores));

    ListView lv = getListView();
    lv.setTextFilterEnabled(true);

    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {

        // Stores the tapped row as the current reading position (book code, chapter, verse) and
        // commits before MainFragment is opened, so the new fragment reads the new values.
        editor.putString("livro", Convertfunctions.getIndexBibleR(Integer.parseInt(livros[position])));
        editor.putInt("cap", cap[position]);
        editor.putInt("ver", ver[position]);
        editor.commit();
        backupManager.dataChanged();

        // Replaces the container that was passed to onCreateView; the back stack entry lets the
        // user return to this list.
        getActivity().getSupportFragmentManager().beginTransaction()
            .replace(locContainer.getId(), new MainFragment())
            .addToBackStack(null)
            .commit();
      }
    });

    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
          int position, long id) {
        return (onLongListItemClick(view,position,id));
      }

      // The key prefix comes from posicao so the deleted key belongs to the list being shown; its
      // book, chapter and verse come from the same position in livros, cap and ver.
      private boolean onLongListItemClick(View v, int pos, long id) {
        if (posicao == 0){
          alertbox(getString(R.string.bookmark), getString(R.string.ebookmark), "bookmark", livros[pos], cap[pos], ver[pos]);
        } 
        if (posicao >= 1) {
          alertbox(getString(R.string.marker), getString(R.string.emarker), "cores", livros[pos], cap[pos], ver[pos]);
        } 
        return (true);
      }
    });
  }

  /**
   * Confirmation dialog. Yes removes the key "<tipo>_<livro>_<cap>_<ver>", for example
   * cores_2_10_5, commits, signals the backup, and swaps in a fresh BookmarkFragment so the lists
   * are rebuilt; the mode comes back through the "posicao" preference. No leaves everything as it
   * is.
   */
  protected void alertbox(String title, String mymessage, final String tipo,
      final String livro, final int cap, final int ver) {
    new AlertDialog.Builder(getActivity())
    .setMessage(mymessage)
    .setTitle(title)
    .setCancelable(true)
    .setPositiveButton(getString(R.string.yes),
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        // APAGA NAS PREFERENCES
        editor.remove(tipo+"_"+livro+"_"+cap+"_"+ver);
        editor.commit();
        backupManager.dataChanged();
        getActivity().getSupportFragmentManager().beginTransaction()
            .replace(locContainer.getId(), new BookmarkFragment())
            .addToBackStack(null)
            .commit();

      }
    })
    .setNegativeButton(getString(R.string.no),
        new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        return;
      }
    }).show();
  }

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

  /**
   * Builds the mode spinner. The order of the list defines the positions checked in the listener:
   * 0 bookmarks, 1 amarelo, 2 vermelho, 3 verde, 4 azul, 5 laranja, 6 rosa, 7 roxo. The colour
   * names passed to pegaListaCores must match the text saved in the cores_ values.
   */
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    optionsMenu = menu;
    // getString and the adapter need an attached activity; without one no menu is inflated.
    if (getActivity() != null){
      inflater.inflate(R.menu.menu_bookmark, menu);
      //menu de bookmark / cores

      //Create the ArrayList of the pojo class ItemData
      ArrayList<ItemData> list = new ArrayList<ItemData>();
      list.add(new ItemData(getString(R.string.bookmark), new Integer(R.color.anotacoes_bible_offline_transparent)));
      list.add(new ItemData(getString(R.string.amarelo), new Integer(R.color.anotacoes_bible_offline_amarelo)));
      list.add(new ItemData(getString(R.string.vermelho), new Integer(R.color.anotacoes_bible_offline_vermelho)));
      list.add(new ItemData(getString(R.string.verde), new Integer(R.color.anotacoes_bible_offline_verde)));
      list.add(new ItemData(getString(R.string.azul), new Integer(R.color.anotacoes_bible_offline_azul)));
      list.add(new ItemData(getString(R.string.laranja), new Integer(R.color.anotacoes_bible_offline_laranja)));
      list.add(new ItemData(getString(R.string.rosa), new Integer(R.color.anotacoes_bible_offline_rosa)));
      list.add(new ItemData(getString(R.string.roxo), new Integer(R.color.anotacoes_bible_offline_roxo)));

      MenuItem modeMenuItem = menu.findItem(R.id.select_bookmark);
      //Spinner save setAdapter e setOnItemSelectedListener
      View v = MenuItemCompat.getActionView(modeMenuItem);
      spinner = (Spinner) v.findViewById(R.id.bookmark_mode_spinner);

      // Create the instance of the custom adapter
      SpinnerAdapter2 adapter = new SpinnerAdapter2(getActivity(), R.layout.anotacoes_new_spinner,R.id.txt,list);

      // Set the adapter on the spinner.
      spinner.setAdapter(adapter);
      spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        // Every branch follows the same steps: record the mode in posicao and in the "posicao"
        // preference, rebuild the row arrays, then bind a new adapter. An exception while binding
        // is ignored, leaving the previous adapter in place.
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view,
            int position, long id) {

          //Pegar a lista de Bookmarks
          if (position == 0) {
            posicao = 0;
            editor.putInt("posicao", position);
            editor.commit();
            pegaListaBookMark();
            if (valores == null) {
              valores = new String[1];
              valores[0] = getString(R.string.resultado2);
            }

            try
            {
              setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
            } catch (Exception ex){

            }
          }


          if (position == 1) {
            posicao = 1;
            editor.putInt("posicao", position);
            editor.commit();
            pegaListaCores("amarelo");

            if (valores == null) {
              valores = new String[1];

              valores[0] = getString(R.string.resultado2);
            }

            try
            {
              setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
            } catch (Exception ex){

            }
          }

          if (position == 2) {
            posicao = 2;
            editor.putInt("posicao", position);
            editor.commit();
            pegaListaCores("vermelho");

            if (valores == null) {
              valores = new String[1];

              valores[0] = getString(R.string.resultado2);
            }
            try
            {
              setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
            } catch (Exception ex){

            }
          }

          if (position == 3) {
            posicao = 3;
            editor.putInt("posicao", position);
            editor.commit();
            pegaListaCores("verde");

            if (valores == null) {
              valores = new String[1];

              valores[0] = getString(R.string.resultado2);
            }
            try
            {
              setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
            } catch (Exception ex){

            }
          }

          if (position == 4) {
            posicao = 4;
            editor.putInt("posicao", position);
            editor.commit();
            pegaListaCores("azul");

            if (valores == null) {
              valores = new String[1];

              valores[0] = getString(R.string.resultado2);
            }
            try
            {
              setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
            } catch (Exception ex){

            }
          }

          if (position == 5) {
            posicao = 5;
            editor.putInt("posicao", position);
            editor.commit();
            pegaListaCores("laranja");

            if (valores == null) {
              valores = new String[1];

              valores[0] = getString(R.string.resultado2);
            }
            try
            {
              setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
            } catch (Exception ex){

            }
          }

          if (position == 6) {
            posicao = 6;
            editor.putInt("posicao", position);
            editor.commit();
            pegaListaCores("rosa");

            if (valores == null) {
              valores = new String[1];

              valores[0] = getString(R.string.resultado2);
            }
            try
            {
              setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
            } catch (Exception ex){

            }
          }

          if (position == 7) {
            posicao = 7;
            editor.putInt("posicao", position);
            editor.commit();
            pegaListaCores("roxo");

            if (valores == null) {
              valores = new String[1];

              valores[0] = getString(R.string.resultado2);
            }
            try
            {
              setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
            } catch (Exception ex){

            }
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {

        }
      });

      // Restores the last chosen mode, defaulting to 0, the bookmark list.
      Integer posicaospinner = settings.getInt("posicao", 0);
      spinner.setSelection(posicaospinner);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  // My Custom Adapter
  private class MyAdapter extends ArrayAdapter<String> {
    /**
     * Backs getView directly, so it must be the same array the adapter was built with.
     */
    String[] mStrings;
    LayoutInflater mInflater;

    public MyAdapter(Context context, int resource, int textViewResourceId,
        String[] objects) {
      super(context, resource, textViewResourceId, objects);
      mStrings = objects;
      // Takes the inflater from the outer fragment's activity.
      mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a fresh row on every call and bolds the text before the first ".", so "<name> 3:
     * 16. text" shows "<name> 3: 16" in bold. If the text has no ".", indexOf returns -1, setSpan
     * throws, and the catch leaves the row in plain style.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      View view = mInflater.inflate(R.layout.list_pesquisa, null, false);

      TextView text = (TextView) view.findViewById(R.id.listview);
      text.setText(mStrings[position]);
      Spannable spannable = new SpannableString(text.getText().toString());
      try {
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, text.getText().toString().indexOf("."), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      } catch (Exception ex){

      }
      text.setText(spannable);

      return view;
    }

  }
}
