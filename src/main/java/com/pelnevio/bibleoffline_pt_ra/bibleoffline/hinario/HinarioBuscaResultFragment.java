/*
 * Runs the hymn search saved by the search form and lists the titles of the matching hymns.
 * onCreateView records the fragment in the "tfragment_" list and starts FazBuscaHino. Its
 * background step opens the database, reads "textpesq" and "hino" from the "Options" preferences
 * and queries the table named by "hino". It fills three parallel arrays: titles, table name and
 * hymn id. onPostExecute binds the titles to the list; tapping a row stores the table and id, then
 * replaces this fragment with HinarioFragment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.hinario;

import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;

import java.io.IOException;

public class HinarioBuscaResultFragment extends ListFragment {

	private static final String TEXT_FRAGMENT = "HINARIOBUSCARESULT_FRAGMENT";
	BibleDatabaseHelper myDbHelper;
	Cursor Query;
	Integer resultados;
	/**
	 * valores, livro and cap are indexed by list position: the title shown, its table, and the
	 * hymn id opened on tap.
	 */
	String[] valores;
	String[] livro;
	Integer[] cap;
	String hino;

	public static final String PREFS_NAME = "Options";
	private Editor editor;
	private BackupManager backupManager;

	private SharedPreferences settings;

	private ViewGroup locContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		backupManager = new BackupManager(getActivity());
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();

        locContainer = container;

        int tfragment_size = settings.getInt("tfragment_size", 0);
        editor.putString("tfragment_" + tfragment_size, this.getClass().getSimpleName().toString());
        editor.putInt("tfragment_size", tfragment_size + 1);
        editor.commit();

		// The query runs asynchronously, so the list below is returned empty and filled later in
		// onPostExecute.
		new FazBuscaHino().execute();

		return super.onCreateView(inflater, container, savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onDestroy() {
		if (myDbHelper != null)
			myDbHelper.close();

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
		if (myDbHelper != null)
			myDbHelper.close();

	}

	class FazBuscaHino extends AsyncTask<Void, Void, String> {

		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Cancelable, and dismissed only at the end of onPostExecute once the list has its
			// adapter.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage(getString(R.string.search_dialog));
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			myDbHelper = new BibleDatabaseHelper(getActivity());

			try {

				myDbHelper.prepareDatabase();

			} catch (IOException ioe) {

				// The IOException is turned into an unchecked Error, which ends the background
				// thread instead of returning a result.
				throw new Error("Unable to create database");

			}

			try {

				myDbHelper.openReadOnly();

			} catch (SQLException sqle) {

				throw sqle;

			}
			String textpesq;
			textpesq = settings.getString("textpesq", "");
			SQLiteDatabase database = myDbHelper.getWritableDatabase();
			// Separators become LIKE wildcards: "amor, graça" gives "amor%%graça", and the pattern
			// becomes "% amor%%graça%". The leading "% " needs a space before the first word, so
			// a second pattern "amor%%graça%" also matches text starting with that word.
			textpesq = textpesq.replace(",", "%"); // troca virgula por %
			textpesq = textpesq.replace("+", "%"); // troca mais por %
			textpesq = textpesq.replace(" ", "%"); // troca espaço por %
			hino = settings.getString("hino", "cc");
			// The stored "hino" value is used as the table name; columns id, titulo and texto are
			// read and sorted by id. For the text "fé" the two patterns are "% fé%" and "fé%".
			Query = database.query(hino,  new String[] {
					"id", "titulo", "texto" }, "texto like ? or texto like ?",
					new String[] { "% " + textpesq + "%", textpesq + "%" }, null, null, "id");
			// With no match, one placeholder row is built from resultado_hino; tapping it reopens
			// the stored "hinoid", or 1 if none is stored.
			if (Query.getCount() == 0) {
				resultados = 1;
				valores = new String[resultados];
				livro = new String[resultados];
				cap = new Integer[resultados];

				for (int m = 0; m < resultados; m++) {
					Query.moveToPosition(m);
					valores[m] = getResources().getString(R.string.resultado_hino);
					livro[m] = hino;
					cap[m] = settings.getInt("hinoid", 1);

					
				}
			} else {
				// Otherwise each row shows column 1 (titulo), and column 0 (id) is parsed into cap
				// for the tap handler.
				resultados = Query.getCount();
				valores = new String[Query.getCount()];
				livro = new String[Query.getCount()];
				cap = new Integer[Query.getCount()];

				for (int m = 0; m < resultados; m++) {
					Query.moveToPosition(m);
					valores[m] = Query.getString(1);
					livro[m] = hino;
					cap[m] = Integer.valueOf(Query.getString(0));

					
				}
			}
			Query.close();
			myDbHelper.close();

			return "Done!";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// If the fragment was detached or its view was destroyed during the search, there is
			// no list to bind, so it returns here.
			if (getActivity() == null || getView() == null) {
				return;
			}

			ArrayAdapter<String> adaptadorlista = new ArrayAdapter<String>(
					getActivity(), R.layout.list_pesquisa, valores);

			setListAdapter(adaptadorlista);

		

			ListView lv = getListView();
			// Typing while the list has focus filters the rows by their title text.
			lv.setTextFilterEnabled(true);

			lv.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Stores the tapped row's table and hymn id, committed before HinarioFragment
					// is created in the same container.
					editor.putString("hino", hino);
					editor.putInt("hinoid", cap[position]);
					editor.commit();
					backupManager.dataChanged();

					getActivity().getSupportFragmentManager()
							.beginTransaction()
							.replace(locContainer.getId(),
									new HinarioFragment()).addToBackStack(null)
							.commit();
				}
			});

			pDialog.dismiss();

		}

	}

}
