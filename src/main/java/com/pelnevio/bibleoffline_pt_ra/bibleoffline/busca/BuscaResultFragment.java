/*
 * Runs a verse text search on the bible table in a background task and lists the matches,
 * highlighting the search term. The search settings (term, scope, single book, version code,
 * partial-word switch) and a realpesq flag come from the "Options" preferences. onCreateView
 * starts the FazBusca task only when realpesq is true. The task fills the parallel arrays valores,
 * livro, cap and ver, which the adapter and the click listener both read by list position. Tapping
 * a row stores that book, chapter and verse in the same preferences and replaces the container
 * with MainFragment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.busca;

import android.app.ProgressDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainFragment;

import java.io.IOException;
import java.text.Normalizer;

public class BuscaResultFragment extends ListFragment {

	
	private BackupManager backupManager;
	private Context mContext;

	
	 /**
	  * Created in doInBackground and closed there, and again in onStop and onDestroy when set.
	  */
	 BibleDatabaseHelper myDbHelper;
	      
     public static final String PREFS_NAME = "Options";
     private SharedPreferences settings;
     private SharedPreferences.Editor editor;
     
     
     /**
      * valores holds each row's display text; livro, cap and ver hold the same row's location, all
      * indexed by list position.
      */
     String[] valores;
     String[] livro;
     Integer[] cap;
     Integer[] ver;
     String[] livros;
     
     String linguaBan;
     boolean switchincompletos;
     
     Cursor Query;
     /**
      * Array length built by the task; resultadosreal is the real match count, so zero matches
      * give resultados 1 but resultadosreal 0.
      */
     Integer resultados;
     /**
      * Search scope: 0 is every book, 1 and 2 are book codes ending in O or N, 3 is the single
      * book plivro.
      */
     Integer pconf;        	
     String plivro;
     
     Integer resultadosreal;
     boolean realpesq;
     
     private ViewGroup locContainer;
     
     private FazBusca mTask;
     private static final String TEXT_FRAGMENT = "BUSCA_FRAGMENT";
    
    
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
		  super.onCreate(savedInstanceState);
		  
		
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		
		mContext  = this.getActivity();
		//Para lembrar as posições
		backupManager = new BackupManager(getActivity());
		
		//settings Object
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
   	    // One editor is shared by the whole fragment, and puts made through it reach storage only
   	    // on a later commit.
   	    editor = settings.edit();
   	    
		//container
   	    locContainer = container;
		
   	    //fragment Size
		int tfragment_size = settings.getInt("tfragment_size", 0);
			
		//Coloca Tag do fragmento <-- BuscaResultFragment
		editor.putString("tfragment_"+tfragment_size , this.getClass().getSimpleName());
		
		//Coloca Tamanho em +1
		editor.putInt("tfragment_size", tfragment_size+1);
		
		// A new search runs only when this flag is true; otherwise the view shows whatever arrays
		// this instance already holds.
		realpesq = settings.getBoolean("realpesq", false);
        linguaBan = settings.getString("versaob", getString(R.string.versaob));
        switchincompletos = settings.getBoolean("switchincompletos", false);
		
        if (realpesq==true) {
        	
        	// Writes the stack entries above before the task starts.
        	editor.commit();
        	
    		mTask = new FazBusca();
    		mTask.execute();
    		
        	
        }
        
		 // ListFragment's default list view; the adapter is attached later, either below or in
		 // onPostExecute.
		 return super.onCreateView(inflater, container, savedInstanceState);
		 
		 
		 
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
       super.onActivityCreated(savedInstanceState);
       
     //Ao terminar o Asynctask --> realpesq para false
       if (realpesq==true) {
        	// Only staged in the editor and written by the next commit, such as a row tap, so a
        	// later view recreation does not search again.
        	editor.putBoolean("realpesq", false);
       } else  {
      
	       // Set only if this same instance ran a search before, e.g. when its view is rebuilt on
	       // returning through the back stack.
	       if (valores!=null) {
	       
	       
	      	setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
	 	    ListView lv = getListView();
	 	    lv.setTextFilterEnabled(true);
	 	    
	 	   lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	         @Override
	         public void onItemClick(AdapterView<?> parent, View view,
	                 int position, long id) {
	        	 
	        	 	// Position indexes the parallel arrays; in the zero-match case the single row
	        	 	// holds the currently stored location, so a tap leads back there.
	        	 	editor.putString("livro",  livro[position]);
		        	editor.putInt("cap",  cap[position]);
		        	editor.putInt("ver",  ver[position]);
		        	editor.commit();
		        	
		        	// Tells the backup service that the preferences changed, so the new location
		        	// can be backed up.
		        	backupManager.dataChanged();
		        	
		        	   
		     		getActivity().getSupportFragmentManager().beginTransaction()
		        	.replace(locContainer.getId(), new MainFragment()).addToBackStack (null).commit();
	         }

	     });   
	 	   
	       } 
       } 
    }
	
	private class MyAdapter extends ArrayAdapter<String> {

		    private LayoutInflater mInflater;
		    String[] mStrings;

		    public MyAdapter(Context context, int resource,
		            int textViewResourceId, String[] strings) {
		        super(context, resource, textViewResourceId, strings);
		        mStrings = strings;
		        mInflater = (LayoutInflater) getActivity()
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        // A fresh row is inflated for each position and filled from mStrings.
		        View view = mInflater.inflate(R.layout.list_pesquisa, null, false);
		        TextView text = (TextView) view.findViewById(R.id.listview);
		        text.setText(mStrings[position]);
		        
		        //Change Color Text
		        Spannable spannable = changeTextinView(text.getText().toString(),
		        		settings.getString("textpesq", ""),Color.RED);

		        try {
		        //Bold Title
		        StyleSpan boldspan=new StyleSpan(Typeface.BOLD);
		        // Bolds the "Book chap.ver " prefix up to the first hyphen; with no hyphen indexOf
		        // gives -1, setSpan throws, and the row shows without bold.
		        spannable.setSpan(boldspan, 0, text.getText().toString().indexOf("-"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        } catch (Exception e) {
		        }

		        text.setText(spannable);

		        return view;
		    }
		}
	
	/**
	 * Matches on lowercased, accent-stripped copies but places spans on the original text, using
	 * target.length() as the span length: for target "fe" in "Fé e fe", matches at 0 and 5 give
	 * spans [0,2) and [5,7).
	 */
	private Spannable changeTextinView(String tv, String target, int colour)
	{
	    
		String vString = tv;
	    int startSpan =0;
	    int endSpan = 0;
	    Spannable spanRange = new SpannableString(vString);
	    while(startSpan >= 0)
	    {
	        // Starting from endSpan makes each search begin after the previous match.
	        startSpan = stripAccents(vString.toLowerCase()).indexOf(stripAccents(target.toLowerCase()), endSpan);
	        ForegroundColorSpan foreColour =  new ForegroundColorSpan(colour);
	        if(startSpan < 0) break;
	        endSpan = startSpan+target.length();
	        spanRange.setSpan(foreColour, startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	    return spanRange;

	}
	
	/**
	 * NFD splits accented letters into base letter plus combining mark, and the regex then drops
	 * the marks, so "é" becomes "e".
	 */
	private String stripAccents(String s) {
	    s = Normalizer.normalize(s, Normalizer.Form.NFD);
	    s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
	    return s;
	}
	 
	/**
	 * Swaps the first and last characters: "abc" gives "cba", and a one-character string comes
	 * back unchanged.
	 */
	public String frontBack(String s) {
        if (s == null) return s; // test this before trying to process an empty string
        if (s.length() == 0) return s; // test this before creating a new char array

        char[] array = s.toCharArray();
        char temp = array[0]; // save the first index in a variable
        array[0] = array[array.length-1]; // replace the first index value with the last index value
        array[array.length-1] = temp; // replace the last index with the temporarily saved value
        return new String(array);
	}

	 @Override
	 public void onDestroy() {
		 
		 if (myDbHelper!=null) {
		 //Fechar a DB
		 myDbHelper.close();
		 }
		 
		 if (mTask!=null) {
			 mTask.cancel(true);
		 }

		 
		 super.onDestroy();
		 
		 
	}

	 @Override
	 public void onStart() {

	 super.onStart();
	 }

	 @Override
	 public void onStop() {
	 super.onStop();
	 

	 // Cancelling here and in onPause stops a search while the screen is hidden; onResume starts a
	 // new one if no list was bound.
	 if (mTask!=null) {
		 mTask.cancel(true);
	 }
	 
	 if (myDbHelper!=null) {
		 myDbHelper.close();
	 }
	 
	 
	 
	 }
	 
	 @Override
	 public void onPause() {
		 super.onPause();
		 if (mTask!=null) {
			 mTask.cancel(true);
		 }
	 }
	 
	 @Override
	 public void onResume() {
		 super.onResume();
		 // A search cancelled before its results were listed runs again.
		 if (mTask!=null && mTask.isCancelled() && getListAdapter()==null) {
			 mTask = new FazBusca();
			 mTask.execute();
		 }
	 }
	 
	 
	/**
	 * onPreExecute shows the dialog on the UI thread, doInBackground fills the arrays off it, and
	 * onPostExecute binds the list; after cancel, onCancelled runs instead of onPostExecute.
	 */
	class FazBusca extends AsyncTask<Void, Void, String> {
		
		private ProgressDialog pDialog;
		
		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		// Create a progressdialog
		pDialog = new ProgressDialog(getActivity());
		// Set progressdialog message
		pDialog.setMessage(getString(R.string.search_dialog));
		pDialog.setIndeterminate(false);
		// Backing out of the dialog only dismisses it; no cancel listener is set, so the task
		// keeps running.
		pDialog.setCancelable(true);
		// Show progressdialog
		pDialog.show();
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// Dismissing can throw if the dialog's window is already gone, and that is ignored.
			try {
				if (pDialog != null) {
					pDialog.dismiss();
				}
			} catch (Exception e) {
			}
		}
		
		@Override
		protected String doInBackground(Void... unused) {
			
			myDbHelper = new BibleDatabaseHelper(getActivity());

	 		try {
	 			myDbHelper.prepareDatabase();
	 		} catch (IOException ioe) {
	 			// A failed database preparation is rethrown as an Error, outside the try block
	 			// that guards the query.
	 			throw new Error("Unable to create database");
	 		}

	 		try {
	 			myDbHelper.openReadOnly();
	 		} catch (SQLException sqle) {
	 			throw sqle;
	 		}
			String textpesq = settings.getString("textpesq", "");
			
			//Fix for '
			textpesq = textpesq.replace("'", "''");
			
			// These three values are only written to the log.
			if (textpesq.length()>2) {
				String teste1 = textpesq.substring(textpesq.length() - 1 , textpesq.length());
				Log.v("Pesquisa ---->", teste1);
	
				String teste2 = textpesq.substring(0,1);
				Log.v("Pesquisa ---->", teste2);		
				
				String teste3 = textpesq.replace("\"" , " ");
				Log.v("Pesquisa ---->", teste3);
				
			}
			
				
			
			
	  		SQLiteDatabase database = myDbHelper.getWritableDatabase();
			
				String newString = textpesq.toLowerCase().trim();
				
				//~ Work Around para Acentos
				// Outside the Russian versions, NFD and dropping non-ASCII remove the accents:
				// "Coração" becomes "coracao", matching the replace() chain that folds the same
				// letters in the stored text.
				if (!(linguaBan.contains("russian_synodal_1876") || linguaBan.contains("russian_makarij"))) {
					newString=Normalizer.normalize(newString, Normalizer.Form.NFD);
					newString=newString.replaceAll("[^\\p{ASCII}]", "");
				}

				// Five alternatives match the term as a word: at the start followed by a space,
				// after a hyphen, at the very end plus one character, between spaces, or followed
				// by one character and a space. Examples for "luz": "luz e" matches the first, "a
				// luz." the third, "a luz, e" the fifth. The column is lowercased and the listed
				// accented letters are folded before comparing.
				String textpesq1 = "  replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') LIKE '" + newString + " %' or " 
		+" replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') LIKE '%-" + newString + " %' or " 
		+" replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') LIKE '% "+ newString +"_' or " 
		+" replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') LIKE '% "+ newString +" %' or "
		+" replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') LIKE '% " + newString +"_ %'";
				
				//~ Work Around para Acentos
				if (linguaBan.contentEquals("kjv_apocrypha") || linguaBan.contentEquals("asv") || linguaBan.contains("basic_english")
					 || linguaBan.contains("darby") || linguaBan.contains("douay_rheims") || linguaBan.contains("webster") ||
					 linguaBan.contains("weymouth_nt") || linguaBan.contains("web") || linguaBan.contains("ylt") ) {
					
					
					textpesq1 = "  lower(texto) LIKE '" + newString + " %' or lower(texto) LIKE '%-" + newString + " %' or " 
					+" lower(texto) LIKE '% "+ newString +"_' or lower(texto) LIKE '% "+ newString +" %' or lower(texto) LIKE '% "+ newString +"_ %'";	
				}
				
				//Nao utilizar palavras completas
				if (switchincompletos) {
					textpesq1 = "  replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(texto), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') LIKE '%" + newString + "%'";
					
					if (linguaBan.contentEquals("kjv_apocrypha") || linguaBan.contentEquals("asv") || linguaBan.contains("basic_english")
							 || linguaBan.contains("darby") || linguaBan.contains("douay_rheims") || linguaBan.contains("webster") ||
							 linguaBan.contains("weymouth_nt") || linguaBan.contains("web") || linguaBan.contains("ylt") ) {
					 
						textpesq1 = "  lower(texto) LIKE '%" + newString + "%'";	

					}
				}
				
				pconf = settings.getInt("pconf", 0);
				
				Log.v("Pesquisa ----> " ,String.valueOf(pconf));
				
				Log.v("Pesquisa ---->", textpesq1);
				try {
		    		// The ORDER BY travels inside the selection text because the orderBy argument
		    		// is null, so the SQL ends in "WHERE <condition> order by
		    		// livro,capitulo,versiculo".
		    		if (pconf==0) {
		    			Query = database.query("bible", new String[] {"livro", "capitulo", "versiculo","texto"},
			    	 			" " + textpesq1
			    	 			+" order by livro,capitulo,versiculo",null,null,null,null);
		    		} 
		    		if (pconf==1){
		    			// The parentheses keep the OR alternatives together; without them AND
		    			// binds tighter and the book filter would apply only to the last
		    			// alternative.
		    			Query = database.query("bible", new String[] {"livro", "capitulo", "versiculo","texto"},
			    	 			" ("+ textpesq1+") and livro like '%O'"
			    	 			+" order by livro,capitulo,versiculo",null,null,null,null);

		    			}	
		    		if (pconf==2){
		    			Query = database.query("bible", new String[] {"livro", "capitulo", "versiculo","texto"},
			    	 			" ("+ textpesq1+") and livro like '%N'"
			    	 			+" order by livro,capitulo,versiculo",null,null,null,null);
		    			}		
		    		if (pconf==3){
		    			// Falls back to the book code "01O" when no book was stored.
		    			plivro = settings.getString("plivro", "01O");
		    			Query = database.query("bible", new String[] {"livro", "capitulo", "versiculo","texto"},
		    	 			" ("+ textpesq1+") and livro = '"+plivro
		    	 			+"' order by livro,capitulo,versiculo",null,null,null,null);
		    			}		
		    		
		    		Log.v("Pesquisa ---->", textpesq1);
		    		
		    		
		    		// If cancelled by now, the arrays are not built; the cursor is closed in the
		    		// finally block below.
		    		if (!isCancelled()) {
		    			
				    	// No matches still yields one row, holding the resultado0 message and the
				    	// stored location, so the list is never empty.
				    	if (Query.getCount()==0) {
				    		
				    		resultados = 1;
				    		resultadosreal = 0;
				    		
				    		valores = new String[resultados];
				    		livro = new String[resultados];
				    		cap = new Integer[resultados];
				    		ver = new Integer[resultados];
				    		
				    		livros = Convertfunctions.langlivros(linguaBan,mContext);
				    		
				    		for (int m = 0;  m < resultados; m++) {

				             	// On an empty cursor this move fails; the row is filled from
				             	// resources and preferences, not from the cursor.
				             	Query.moveToPosition(m);   
				             		
				             	valores[m]= getResources().getString(R.string.resultado0);
				             	livro[m] = settings.getString("livro", "01O");
					        	cap[m] =  settings.getInt("cap", 1);
					        	ver[m] =  settings.getInt("ver", 1);
				             					            	
				             	}

				    	} else {
					    	
				    		resultados = Query.getCount();
				    		resultadosreal = resultados;
				    		
				    		valores = new String[Query.getCount()];
				    		livro = new String[Query.getCount()];
				    		cap = new Integer[Query.getCount()];
				    		ver = new Integer[Query.getCount()];
				    		
				    		livros = Convertfunctions.langlivros(linguaBan,mContext);
							
						    for (int m = 0;  m < resultados; m++) {

				             	Query.moveToPosition(m);  
				             	
				             	// Maps the book code in column 0 to its index in the translated
				             	// book names from langlivros.
				             	int posicao = Convertfunctions.getIndexBible(Query.getString(0));
				             		
				             	// Builds "<book> <cap>.<ver> - <text>", whose " - " ends the part
				             	// getView bolds; U+FFFD characters in the text are shown as "à".
				             	valores[m]= livros[posicao] + " "+ Query.getString(1) + "." + Query.getString(2)+" - "+  Query.getString(3).replace("\ufffd", "à");
				             	livro[m] = Query.getString(0);
					        	// Chapter and verse are read as strings and parsed to Integer.
					        	cap[m] = Integer.valueOf(Query.getString(1));
					        	ver[m] = Integer.valueOf(Query.getString(2));

				             }
				    		
				    	}  
				    
				    	
				    	// Normal close; the finally block checks isClosed before closing the
				    	// cursor again.
				    	Query.close();
				    	myDbHelper.close();
				    
		    		}
		    		
			    
				} catch (Exception e) {
					// A failed query is only logged, so the arrays keep whatever they held before.
					Log.e("Pesquisa ---->", "search failed", e);
				} finally {
					if (Query != null && !Query.isClosed()) {
						Query.close();
					}
					myDbHelper.close();
				}		
			return "Done!";
		}
		@Override
			protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			try {
				
			// Same binding and tap handling as in onActivityCreated, now over the fresh arrays.
			setListAdapter(new MyAdapter(getActivity(), R.layout.list_pesquisa, R.id.listview, valores));
	 	    ListView lv = getListView();
	 	    lv.setTextFilterEnabled(true);
	 	    
	 	   lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	         @Override
	         public void onItemClick(AdapterView<?> parent, View view,
	                 int position, long id) {
	        	 
	        		 editor.putString("livro", livro[position]);
		        	 editor.putInt("cap", cap[position]);
		        	 editor.putInt("ver", ver[position]);
		        	 editor.commit();
		        	 
		        	 backupManager.dataChanged(); 
		     		 getActivity().getSupportFragmentManager().beginTransaction()
		        	 .replace(locContainer.getId(), new MainFragment()).addToBackStack (null).commit();

	         }

	     });   
			// Close progressdialog
			pDialog.dismiss();
			
			// Reports resultadosreal, so zero matches read as 0 even though the list shows one
			// message row.
			Snackbar.make(getView(), String.format(getString(R.string.resultsfound) , resultadosreal), Snackbar.LENGTH_LONG).show();
			
			} catch (Exception e) {
				// If binding fails, for example because the fragment's view is gone, the dialog is
				// still closed.
				pDialog.dismiss();
			}
	 	    
		} 
		
	}
	 
}
