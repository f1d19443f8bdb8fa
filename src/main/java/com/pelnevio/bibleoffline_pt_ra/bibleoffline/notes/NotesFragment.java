/*
 * Lists every note saved in the "Options" shared preferences under keys containing "anotacoes_",
 * ordered by book, chapter and verse. onCreateView turns those keys into the parallel arrays
 * livros, cap, ver and valores. onActivityCreated shows valores in the list and uses the tapped
 * position to index the other three arrays. A tap stores that position as the current reading
 * place and opens MainFragment. A long press opens a dialog to edit, copy or delete the note;
 * after a save or delete a fresh NotesFragment replaces this one so the list is rebuilt.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.notes;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import androidx.fragment.app.ListFragment;
import androidx.appcompat.app.AlertDialog;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainFragment;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NotesFragment extends ListFragment{
    /**
     * Bundle key under which newInstance stores its text argument.
     */
    private static final String TEXT_FRAGMENT = "NOTES_FRAGMENT";
	/**
	 * livros, cap, ver and valores are parallel arrays: index i of each describes list row i,
	 * holding the unpadded book index as a string, the chapter, the verse and the note text.
	 */
	String[] livros;
	Integer[] cap;
	String[] valores;
	String[] abook;
	Integer resultados;
	Integer pconf;
	Cursor Query;
	Integer[] ver;
	private SharedPreferences settings;
	/**
	 * Preferences file that holds the notes, the current livro/cap/ver position and the tfragment_
	 * counters.
	 */
	public static final String PREFS_NAME = "Options";
    private static final String TAG = "MyActivity";
    /**
     * Kept so later replace transactions can target the same container id this fragment was placed
     * in.
     */
    private ViewGroup locContainer;
    private SharedPreferences.Editor editor;
	/**
	 * Field rather than local so the save and copy button listeners can read the text the user
	 * typed.
	 */
	EditText txtanotacoes;
    AlertDialog alertanotacoes;
	BibleDatabaseHelper myDbHelper;
	private BackupManager backupManager;

    /** Create a fragment from a request. */
    public NotesFragment newInstance(String text) {

        NotesFragment mFragment = new NotesFragment();

        // Supply the text as an argument.
        Bundle mBundle = new Bundle();
        mBundle.putString(TEXT_FRAGMENT, text);
        mFragment.setArguments(mBundle);

        return mFragment;
    }

	@Override
    public void onCreate(Bundle savedInstanceState){
	    super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	backupManager = new BackupManager(getActivity());

        settings = this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        editor = settings.edit();

        Map<String, ?> items = settings.getAll();

        // First pass only counts matching keys to size abook; a key counts if "anotacoes_" appears
        // anywhere in it.
        Integer conta = 0;
    	@SuppressWarnings("rawtypes")
		Set set = items.keySet();
		Iterator iterator = set.iterator();
		while (iterator.hasNext()) {
		String key = (String) iterator.next();
		if (key.contains("anotacoes_"))
			conta++;
		}
        // With no notes the list gets one placeholder row (resultado2) tied to the current reading
        // position, defaulting to book "01O", chapter 1, verse 1, so a tap just returns there.
        if (conta==0){
            valores = new String[1];
            livros = new String[1];
            cap = new Integer[1];
            ver = new Integer[1];

            livros[0] = String.valueOf(Convertfunctions.getIndexBible(settings.getString("livro", "01O")));
            cap[0] = settings.getInt("cap", 1);
            ver[0] = settings.getInt("ver", 1);

            valores[0] =  getString(R.string.resultado2);



        }else{
            abook = new String[conta];
                set = items.keySet();
                iterator = set.iterator();

                Integer contar = 0;
                while(iterator.hasNext()) {
                    String key = (String)iterator.next();
                    if (key.contains("anotacoes_")){
                            try {

                                // Zero-pad the parts so the keys sort in book/chapter/verse order
                                String[] verseparar = key.split("_");
                                String verse1 = String.format("%03d", Integer.valueOf(verseparar[1]));
                                String verse2 = String.format("%03d", Integer.valueOf(verseparar[2]));
                                String verse3 = String.format("%03d", Integer.valueOf(verseparar[3]));

                                // Padding makes string order match numeric order, e.g.
                                // "anotacoes_1_3_16" becomes "anotacoes_001_003_016"; unpadded,
                                // "10" would sort before "2". A key that fails to parse leaves its
                                // slot null, Arrays.sort then throws, and the catch leaves valores
                                // null so the placeholder row is shown.
                                abook[contar]="anotacoes_"+verse1+"_"+verse2+"_"+verse3;

                            } catch (Exception ex){

                            }
                        contar++;

                    }
                }
            try{
                Arrays.sort(abook);

                valores = new String[conta];
                livros = new String[conta];
                cap = new Integer[conta];
                ver = new Integer[conta];

                for (int i = 0; i < conta; i++) {

                    String[] verseparar = abook[i].split("_");

                    // Integer.valueOf drops the padding ("001" becomes 1), so livros holds the
                    // book index exactly as it appears in stored keys.
                    livros[i]=(Integer.valueOf(verseparar[1])).toString();
                    cap[i]=Integer.valueOf(verseparar[2]);
                    ver[i]=Integer.valueOf(verseparar[3]);

                    // Rebuilds the unpadded key, the form the note is actually stored under, so
                    // the lookup below finds it; "error" is returned if it is missing.
                    abook[i]="anotacoes_"+livros[i]+"_"+cap[i]+"_"+ver[i];

                    valores[i]  = settings.getString(abook[i], "error");
                }


            }catch (Exception e){

            }

        }

        locContainer = container;

        // Appends this class name as tfragment_N and bumps the counter, e.g. size 3 writes
        // tfragment_3 and stores 4; commit writes synchronously.
        Integer tfragment = settings.getInt("tfragment_size", 0);
        editor.putString("tfragment_" + tfragment, getClass().getSimpleName().toString());
        editor.putInt("tfragment_size", (tfragment + 1));
        editor.commit();

        // ListFragment supplies its default list layout, which setListAdapter fills later.
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Covers the case where building the arrays failed, so the adapter never gets a null
        // array.
        if (valores == null) {
            valores = new String[1];
            valores[0] = getString(R.string.resultado2);
        }
    	
    	try {

        // Row positions line up with livros, cap and ver because all four arrays were filled in
        // the same sorted order.
        setListAdapter(new ArrayAdapter<String>(getActivity(),
            R.layout.list_pesquisa, valores));

        ListView lv = getListView();
        lv.setTextFilterEnabled(true);

    			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
   				
    			public void onItemClick(AdapterView<?> parent, View view,
    					int position, long id) {
    				try {
	    				// getIndexBibleR turns the numeric book index back into the stored livro
	    				// code, so MainFragment opens at this note's verse.
	    				editor.putString("livro", Convertfunctions.getIndexBibleR(Integer.parseInt(livros[position])));
	    		        editor.putInt("cap", cap[position]);
	    		        editor.putInt("ver", ver[position]);
	    		        editor.commit();
	    		        backupManager.dataChanged();
                        // Added to the back stack so Back returns to this list.
                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(locContainer.getId(), new MainFragment()).addToBackStack(null).commit();

    				} catch (Exception e){
    				}
    				
    			}	
    		});
    			
    			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {


                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                        return onLongListItemClick(view, position, id);
                    }
                    
                    
                    private boolean onLongListItemClick(View v, int position, long id) {

    							// Passes the row's unpadded book string so alertbox rebuilds
    							// exactly the stored key.
    							alertbox(getString(R.string.anotacoes), getString(R.string.eanotacoes), livros[position], cap[position], ver[position]);   			

    			          // Reports the long press as consumed.
    			          return true;
    			    }					
    			
    		});    
    			
    	} catch (Exception e) {
    	
    	}   
    
    }
    
    /**
     * Neutral button opens the full edit dialog, positive deletes the note straight away, and
     * negative only closes; each key is "anotacoes_" + livro + "_" + cap + "_" + ver.
     */
    protected void alertbox(String title, String mymessage, final String livro, final int cap, final int ver) {
		
    		new AlertDialog.Builder(getActivity())
    			.setMessage(mymessage)
    			.setTitle(title)
    			.setCancelable(true)
    			.setNeutralButton(getString(R.string.eanotacoes_editar),
    				new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int id) {

    					// Loads the existing note, or an empty string if there is none, to prefill
    					// the editor.
    					final String shareText = settings.getString("anotacoes_" + livro + "_" + cap + "_" + ver, "");
    		            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		            View layout = layoutInflater.inflate(R.layout.custom_dialog,
    		                                      (ViewGroup) getActivity().findViewById(R.id.layout_root));
    		            Button   btncancel  = (Button) layout.findViewById(R.id.btncancel);
    		            Button   btnsave  = (Button) layout.findViewById(R.id.btnsave);
    		            Button   btndelete  = (Button) layout.findViewById(R.id.btndelete);
    		            Button   btncopye  = (Button) layout.findViewById(R.id.btncopy);

    		            txtanotacoes = (EditText) layout.findViewById(R.id.txtanotacoes);

    		            txtanotacoes.setText(shareText);

    		            AlertDialog.Builder alertDialogueBuilder = new AlertDialog.Builder(getActivity());

    		            // Set the inflated layout view object to the AlertDialog Builder
    		            alertDialogueBuilder.setView(layout);

    		    		// Stored in a field so the button listeners can close the dialog they
    		    		// belong to.
    		    		alertanotacoes = alertDialogueBuilder.create();

    		            btncancel.setOnClickListener(new View.OnClickListener() {
    		                public void onClick(View v) {
    		                	alertanotacoes.cancel();
    		              }
    		            });

    		            btnsave.setOnClickListener(new View.OnClickListener() {
    		                public void onClick(View v) {

    		                	// Overwrites the note; an empty text is stored as an empty string,
    		                	// not removed, so it still appears as a row.
    		                	editor.putString("anotacoes_" + livro + "_" + cap + "_" + ver, txtanotacoes.getText().toString());
    		                	editor.commit();
    		                	backupManager.dataChanged();
    		            		alertanotacoes.cancel();
    		            		// Replacing with a new NotesFragment rebuilds the arrays from
    		            		// preferences, so the edited note shows up.
    		            		getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(locContainer.getId(), new NotesFragment()).addToBackStack(null).commit();

    		              }

    		            });
    		            btndelete.setOnClickListener(new View.OnClickListener() {
    		                public void onClick(View v) {

    		                	// Same removal as the outer delete button, but done from inside
    		                	// the editor.
    		                	editor.remove("anotacoes_" + livro + "_" + cap + "_" + ver);
    		                	editor.commit();
    		                	backupManager.dataChanged();
    		            		alertanotacoes.cancel();
    		            		getActivity().getSupportFragmentManager().beginTransaction()
                                        .replace(locContainer.getId(), new NotesFragment()).addToBackStack(null).commit();

    		              }

    		            });  
    		            btncopye.setOnClickListener(new View.OnClickListener() {
    		                public void onClick(View v) {

    		                	// Uses the older android.text.ClipboardManager, whose setText puts
    		                	// plain text on the clipboard; the dialog stays open.
    		                	ClipboardManager clipboard =
    				                (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
    				            clipboard.setText(txtanotacoes.getText().toString());

    		              }

    		            });  
    		            		    		            

    		    		alertanotacoes.show(); 
    		    		
    						
    					}
    				}).setPositiveButton(getString(R.string.eanotacoes_apagar), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,	int id) {

    						editor.remove("anotacoes_" + livro + "_" + cap + "_" + ver);
    						editor.commit();
    						backupManager.dataChanged();
							// Unlike the editor paths, this replace is not added to the back
							// stack.
							getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(locContainer.getId(), new NotesFragment()).commit();
    					}
    				}).setNegativeButton(getString(R.string.eanotacoes_cancelar), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,	int id) {
    						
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

	
}
