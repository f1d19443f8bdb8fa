/*
 * Lists the chapters of the book held in the "livro" preference as a grid of numbered buttons, and
 * saves the chosen chapter before moving on to verse selection. onCreateView reads the "Options"
 * preferences, colors the scroll view by the "modo" setting, opens the Bible database through
 * BibleDatabaseHelper and counts the distinct capitulo values for that book in the "bible" table.
 * That count sets the size of a table of buttons labeled 1 through n, whose width depends on the
 * screen width. The cursor and helper are closed once the grid is built. A tap stores "cap",
 * resets "ver" to 1 and opens VerFragment, while three header buttons jump to the book, chapter or
 * verse picker.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.home;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.pelnevio.bibleoffline_pt_ra.android.ui.animation.SquashAndStretch;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.YourApplication;

import java.io.IOException;

import javax.inject.Inject;

public class CapFragment extends Fragment {
	
	Integer	cap;
	String livro;
	Button botao1;
	Button botao2;
	Button botao3;
	Integer modo;
	Boolean compra_noads;
	/**
	 * The same preferences file name is used by VerFragment and HinarioNumFragment; here it
	 * supplies livro, cap, modo and compra_noads, and receives cap and ver.
	 */
	public static final String PREFS_NAME = "Options";
	BibleDatabaseHelper myDbHelper;
    @Inject SquashAndStretch squashAndStretchAnim;
	View view;
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;  
	private BackupManager backupManager;
    /**
     * Display names of the books; Convertfunctions.getIndexBible turns the livro key into an index
     * here for the title.
     */
    String[] livros;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        ((YourApplication) getActivity().getApplication()).inject(this);
	     
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		backupManager = new BackupManager(getActivity());
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		// A modo of 1 selects the black background, and any other value selects the light gray
		// one.
		modo = settings.getInt("modo", 0);
		cap = settings.getInt("cap", 1);
        compra_noads  = settings.getBoolean("compra_noads",false);

        // inflate the layout for this fragment
        view = inflater.inflate(R.layout.bible_seletor_cap_fragment_noads, container, false);

        View VCap = view.findViewById(R.id.scrollView1);

		if (modo == 1) {
			VCap.setBackgroundColor(Color.BLACK);
		}else{
			VCap.setBackgroundColor(Color.parseColor("#f1f1f1"));
		}
		
		// Book key from the preferences, defaulting to "01O"; it is the value matched against the
		// livro column.
		livro = settings.getString("livro", "01O");
        livros = getResources().getStringArray(R.array.livros);
		myDbHelper = new BibleDatabaseHelper(getActivity());

		// prepareDatabase must succeed before openReadOnly. An IOException becomes an Error that
		// ends view creation, and an SQLException from opening is rethrown unchanged.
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
		
		
		int larg = 80;
		  
		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		// Button width grows with the screen: 80 px below 720, 100 px from 720 and 128 px from
		// 1024; on wide screens the second check overrides the first.
		if (width >= 720){
			larg = 100;
		}
		if (width >= 1024){
			larg = 128;
		} 
		// For example, a 1080-pixel screen uses 128-pixel buttons, and 1080/128 gives 8 columns.
		int coluna = width / larg;

		SQLiteDatabase db = myDbHelper.getWritableDatabase();
		String[] FROM = {"livro","capitulo","versiculo","texto"}; 
		// Grouping by capitulo returns one row per chapter of the book, so only getCount is used;
		// button labels come from their position, not from the capitulo values in the cursor.
		String sqlwhere = "livro = ? group by capitulo";
		Cursor Query = db.query("bible", FROM, sqlwhere, new String[]{livro}, null, null, null);  
		float linhasf = (float) (Query.getCount() / (double) coluna);
		// Rows round up: 50 chapters over 8 columns is 6.25, which gives 7 rows.
		int linhas = (int) Math.ceil(linhasf);
		
			
		TableLayout tl = (TableLayout) view.findViewById(R.id.tableLayout1);
		TableRow[] tr = new TableRow[linhas];
		int i,j = 1;
		Button[] capitulos = new Button[Query.getCount()];	
			                                          
		for (i = 0; i < linhas; i++) {
			Log.v("Capitulo",String.valueOf(i));
			tr[i] = new TableRow(getActivity().getApplicationContext()); 
			TableLayout.LayoutParams tableRowParams=
					new TableLayout.LayoutParams
					(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
			int leftMargin=10;
			int topMargin=10;
			int rightMargin=10;
			int bottomMargin=10;
			tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
			tr[i].setLayoutParams(tableRowParams);
			tr[i].setPadding(1, 0, 1, 0);
			tr[i].setGravity(Gravity.LEFT);

			// The last row stops at the chapter count; with 50 chapters and 8 columns, row 6
			// starts at 6*8+1 = 49 and holds 49 and 50.
			if (i == linhas - 1){
				for (j = (i + 1) * coluna - (coluna - 1); j <= Query.getCount(); j++){
					capitulos[j - 1] = new Button(getActivity().getApplicationContext());
					capitulos[j - 1].setText(String.valueOf(j));
					capitulos[j - 1].setLayoutParams(new TableRow.LayoutParams(larg, LayoutParams.WRAP_CONTENT));
					capitulos[j - 1].setTextSize(20);
					capitulos[j - 1].setPadding(0, 0, 0, 0);
					capitulos[j - 1].setGravity(Gravity.CENTER);
					// The chapter number also serves as the view id that btncapitulos stores as
					// "cap".
					capitulos[j - 1].setId(j);
					capitulos[j - 1].setBackgroundResource(R.drawable.buttonstyle);
					capitulos[j - 1].setOnClickListener(btncapitulos);
					tr[i].addView(capitulos[j - 1]);
				}
			}else{
				// Each full row i holds chapters i*coluna+1 through (i+1)*coluna; with 8 columns,
				// row 0 covers 1 to 8.
				for (j = (i + 1) * coluna - (coluna - 1); j <= (i + 1) * coluna; j++){
					capitulos[j - 1] = new Button(getActivity().getApplicationContext());
					capitulos[j - 1].setText(String.valueOf(j));
					capitulos[j - 1].setLayoutParams(new TableRow.LayoutParams(larg, LayoutParams.WRAP_CONTENT));
					capitulos[j - 1].setTextSize(20);
					capitulos[j - 1].setPadding(0, 0, 0, 0);
					capitulos[j - 1].setGravity(Gravity.CENTER);
					capitulos[j - 1].setId(j);
					capitulos[j - 1].setBackgroundResource(R.drawable.buttonstyle);
					capitulos[j - 1].setOnClickListener(btncapitulos);
					tr[i].addView(capitulos[j - 1]);
				}
			}
				

			tl.addView(tr[i], new TableLayout.LayoutParams(
			LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT));
	    }
		 
		// Once the grid is built, the cursor and the helper are released here instead of being
		// kept for the life of the fragment.
		Query.close();
		myDbHelper.close();

		
		botao1 = (Button) view.findViewById(R.id.button1);
		botao1.setOnClickListener(btntop);
		botao2 = (Button) view.findViewById(R.id.button2);
		botao2.setOnClickListener(btntop);
		botao3 = (Button) view.findViewById(R.id.button3);
		botao3.setOnClickListener(btntop);

		return view;
	}

	@Override
	public void onDestroy()
	{
	    // Both onStop and onDestroy close the helper whenever one has been created, separately
	    // from the close done in onCreateView.
	    if (myDbHelper != null)
	    {
	        myDbHelper.close();
	    }
	    super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}


	@Override
	public void onResume() {

        super.onResume();
        // The title is the book name found by converting the livro key into an index into livros.
        getActivity().setTitle(livros[Convertfunctions.getIndexBible(livro)]);



	}
	@Override
	public void onStop() {
		super.onStop();
		if (myDbHelper != null)
	    {
	        myDbHelper.close();
	    }		
	}
	
	private OnClickListener btntop = new OnClickListener(){
		public void onClick(View v) {
			// The clicked id is compared with each header button's id. Every branch replaces the
			// content frame and adds to the back stack, and botao2 opens a fresh chapter picker
			// for the same book.
			if (v.getId() == botao1.getId()){
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new LivroFragment()).addToBackStack(null).commit();
			}
			if (v.getId() == botao2.getId()){
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new CapFragment()).addToBackStack(null).commit();				
			}
			if (v.getId() == botao3.getId()){
				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new VerFragment()).addToBackStack(null).commit();
			}
			
		}
	};
		    
	private OnClickListener btncapitulos = new OnClickListener(){
			public void onClick(View v) {

					// The chosen chapter is stored and the verse reset to 1. commit finishes
					// before VerFragment is created, and VerFragment reads cap back from the same
					// preferences.
					editor.putInt("cap", v.getId());
					editor.putInt("ver", 1);
					editor.commit();
					backupManager.dataChanged();
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new VerFragment()).addToBackStack(null).commit();
			}
		};

}
