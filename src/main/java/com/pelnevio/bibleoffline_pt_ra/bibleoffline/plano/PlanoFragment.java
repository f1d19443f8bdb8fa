/*
 * Shows and edits a reading plan that spreads the chapters from a chosen start chapter to the end
 * of the bible table evenly over a chosen number of months. Three spinners store their positions
 * in fields, and the plan button turns them into start and end dates plus a start book and chapter
 * in the "Options" preferences. AtualizaInfo or AtualizaInfo2 then fill the date and progress
 * labels. BuscaInfo rebuilds the per-day arrays plano_r_cap, plano_r_liv and plano_r_sel along
 * with dia_atual and dia_final, and AtualizaTela draws one checkbox per chapter of the chosen day,
 * whose clicks are saved as one string in the preferences while the menu steps between days. The
 * database must be prepared and opened before the spinners and arrays are built, and BuscaInfo
 * must run before AtualizaTela reads the arrays.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.plano;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class PlanoFragment extends Fragment { 
		
		public static final String PREFS_NAME = "Options";
		
		/**
		 * Told through dataChanged after plan or reading settings are committed, so the backup
		 * service sees the new preference values.
		 */
		private BackupManager backupManager;
		/**
		 * The PREFS_NAME preferences and their editor; every put in the fragment goes through
		 * editor and is followed by a commit.
		 */
		private SharedPreferences settings;
		private SharedPreferences.Editor editor;
		/**
		 * The container passed to onCreateView; its id is where btnbibliaListener puts
		 * MainFragment.
		 */
		private ViewGroup locContainer;
		
		/**
		 * Holds the checkboxes and the open-chapter button of the shown day; AtualizaTela clears
		 * and refills it.
		 */
		LinearLayout tl;
	    /**
	     * One checkbox per chapter of the shown day; index m is also the view id, which
	     * btncheckListener uses to find the chapter's slot in the selection list.
	     */
	    CheckBox[] radc;
	    
	    private Menu optionsMenu;
	    
        private AdView adView;
        
		/**
		 * estado is true until the book spinner's first selection event after the view is created
		 * and decides whether that event resets the chapter; config_first picks AtualizaInfo on
		 * the first run and AtualizaInfo2 afterwards; compra_noads picks the layout without the ad
		 * view.
		 */
		Boolean estado, config_first, compra_noads;
		
		String linguaBan, livro, livros[];
		/**
		 * One slot per plan day, aligned by index across the three arrays. Each slot is a
		 * comma-joined list with one entry per chapter: chapter numbers, book codes, and "0" or
		 * "1" for unread or read. A day with three chapters may hold "1,2,3", "01O,01O,01O" and
		 * "0,1,0".
		 */
		String plano_r_liv[], plano_r_cap[], plano_r_sel[];
		
		/**
		 * pos_livro, pos_cap and pos_month are the last positions reported by the spinner
		 * listeners and are read by btnplanoListener. dia_atual is the zero-based index of the
		 * shown day, and dia_final is the day count used when the menu wraps around.
		 */
		Integer pos_livro, pos_cap, pos_month, dia_atual, dia_final;
		Float fonte;
		Integer cap, ver, news, modo;
        
        private static final String TAG = "Planos";
		private Context mContext;
        
        View view;
        
        /**
         * Opened in onCreateView; BuscaInfo, onStop and onDestroy close it, and the query methods
         * get a database from it through getWritableDatabase.
         */
        BibleDatabaseHelper myDbHelper;
		Spinner spinner_livro,spinner_cap,spinner_month;
        ArrayAdapter<Integer> adapter_cap;
		
		/**
		 * Builds a separate fragment whose arguments hold text under TEXT_FRAGMENT. As an instance
		 * method it needs an existing PlanoFragment to be called on, and it does not change that
		 * receiver.
		 */
		public PlanoFragment newInstance(String text) {

			PlanoFragment mFragment = new PlanoFragment();
        
			Bundle mBundle = new Bundle();
			mBundle.putString(TEXT_FRAGMENT, text);

			mFragment.setArguments(mBundle);

			return mFragment;
		}
		
		private static final String TEXT_FRAGMENT = "PLANO_FRAGMENT";
		
		MenuItem modeMenuItem;
						
		@Override
		public void onCreate(Bundle savedInstanceState) {
		    super.onCreate(savedInstanceState);
		    // Without this the menu callbacks below, which show the day number and step between
		    // days, are not called.
		    setHasOptionsMenu(true);
		}
				
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
                        
        	// Kept for AtualizaTela, which passes it to Convertfunctions.langlivros to get the
        	// book names.
        	mContext = getActivity();
        	
        	backupManager = new BackupManager(getActivity());
            settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            editor = settings.edit();

    		// Reset on each new view so the book spinner's selection from setSelection below is
    		// taken as the initial one and keeps the saved chapter.
    		estado = true;
    		estado2 = true;
    		
    		// livro, cap and ver are the reader position that btnbibliaListener overwrites; fonte
    		// sets the checkbox text size, and linguaBan picks the language of the book names,
    		// falling back to the string resource.
    		livro = settings.getString("livro", "01O");
    		cap = settings.getInt("cap", 1);
    		ver = settings.getInt("ver", 1);
    		fonte = settings.getFloat("fonte", 18);
    	    modo = settings.getInt("modo", 0);
    	    news = settings.getInt("news214", 0);
   		    compra_noads = settings.getBoolean("compra_noads", false);
   		    linguaBan = settings.getString("versaob", getString(R.string.versaob));
            config_first = settings.getBoolean("config_first",false);
        	            
    		locContainer = container;
            
            // Appends this class's simple name to a numbered list in the preferences: with
            // tfragment_size 2 it writes tfragment_2 and raises the size to 3.
            final int tfragment_size = settings.getInt("tfragment_size", 0);
    		editor.putString("tfragment_"+tfragment_size,this.getClass().getSimpleName().toString());
            editor.putInt("tfragment_size", tfragment_size+1);
            editor.commit(); 
            
            // Only the ads layout holds the adView that is loaded at the end of this method.
            if(!compra_noads){
    			view = inflater.inflate(R.layout.plano_fragment_ads, container, false);
    		}else{
    			view = inflater.inflate(R.layout.plano_fragment_noads, container, false);
    		}          
            
    		/* Open the bible database */
    	    myDbHelper = new BibleDatabaseHelper(getActivity());

            // An IOException from preparing the database becomes an Error, which nothing here
            // catches, so the view is not built.
            try {
            	myDbHelper.prepareDatabase();
            	} catch (IOException ioe) {
            		throw new Error("Unable to create database");
            	}

            // A failed open is passed on unchanged to the caller.
            try {
            	myDbHelper.openReadOnly();
            	}catch(SQLException sqle){
            	throw sqle;
            	}
            
            /* Spinner_PLANO for Livro******************************************************************/  
            int layout_spinner = android.R.layout.simple_spinner_item;
    	    // On API level 10 and lower the spinner items use the app's own item layout;
    	    // SpinnerCap and SpinnerCap2 make the same choice.
    	    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
    	    	layout_spinner = R.layout.simple_2_spinner_item;
    	    }
            spinner_livro = (Spinner) view.findViewById(R.id.spinner1);
            // The book names come from an array resource that Convertfunctions.langlivrosint picks
            // for the language in linguaBan.
            ArrayAdapter<CharSequence> adapter_livro = ArrayAdapter.createFromResource(this.getActivity(),
         		        Convertfunctions.langlivrosint(linguaBan), layout_spinner);
            adapter_livro.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_livro.setAdapter(adapter_livro);
            // The listener is set before setSelection, so the first selection it reports is the
            // saved book, which estado marks as the initial event.
            spinner_livro.setOnItemSelectedListener(new MyOnItemSelectedListener());
            
            String plano_livro = settings.getString("plano_livro", "01O");
        	Log.i(TAG, "Transaction status: ----->" + plano_livro);  
            
            // Convertfunctions.getIndexBible turns the stored book code into a spinner position;
            // the book listener uses getIndexBibleR for the reverse.
            spinner_livro.setSelection(Convertfunctions.getIndexBible(plano_livro));
            
            /* Spinner_PLANO for Months******************************************************************/  
            
            spinner_month = (Spinner) view.findViewById(R.id.spinner3);
            
            ArrayAdapter<CharSequence> adapter_month = ArrayAdapter.createFromResource(
                    this.getActivity(), R.array.tempo, layout_spinner);
            adapter_month.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_month.setAdapter(adapter_month);
            spinner_month.setOnItemSelectedListener(new MyOnItemSelectedListenerMonth());
            
            Integer plano_month = settings.getInt("plano_month", 12);
            
            // Positions run opposite to the month count: a stored 12 gives position 0 and a stored
            // 6 gives position 6, and btnplanoListener undoes this with 12 minus the position.
            spinner_month.setSelection(12-plano_month);
            
            /* Spinner_PLANO for CAP******************************************************************/
            
            SpinnerCap(plano_livro);       
            
            Integer plano_cap = settings.getInt("plano_cap", 1);
                 
            /* Statistics of the PLANO******************************************************************/            
                     
            AtualizaStat(plano_livro, plano_cap, plano_month);
            
            /* Plano de livros******************************************************************/ 
            
	        final Button plano_botao = (Button) view.findViewById(R.id.plano_botao);
	        // Saves a new plan starting today from the spinner choices.
	        plano_botao.setOnClickListener(btnplanoListener);
	        
            Log.v(TAG, String.valueOf(config_first));
          
            // On the first run AtualizaInfo also writes a fresh all-zero selection string; later
            // runs use AtualizaInfo2, which only refreshes the labels and keeps the saved checks.
            if (config_first == false){
            	AtualizaInfo();
            	}else{
            		AtualizaInfo2();
            	}
            
            // Set after the first call so every later view goes through AtualizaInfo2.
            editor.putBoolean("config_first", true);
		    editor.commit();
		    backupManager.dataChanged();
		    
		    // Rebuilds the day arrays and dia_atual from the stored plan before a day is drawn.
		    BuscaInfo();
		    
    	    try {
        	    
    	    	// When today lies past the end, the last saved day is shown: with 90 saved days
    	    	// and dia_atual 120, day 89 is drawn. If BuscaInfo left the arrays null, the
    	    	// exception is swallowed and no day is drawn.
    	    	if(plano_r_sel.length <= dia_atual){
    	       		dia_atual = plano_r_sel.length-1;
    	       	}
    	    	AtualizaTela(dia_atual, plano_r_cap[dia_atual], plano_r_liv[dia_atual], plano_r_sel[dia_atual]);
        	    
    	    }catch (Exception e){
    	    	}
    	    
    	    if(!compra_noads){
        		adView = (AdView) view.findViewById(R.id.adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
    		}
     
            return view;

        }
		
		/**
		 * Opens the shown day's first chapter in the reader: it stores that chapter and book as
		 * the reader position with verse 1, then replaces the container's content with
		 * MainFragment on the back stack, so Back returns to the plan. Any exception, such as
		 * arrays not yet built, makes the click do nothing.
		 */
		private View.OnClickListener btnbibliaListener = new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
     			try {
    			String [] tokens_cap = plano_r_cap[dia_atual].split(",");
    			String [] tokens_liv = plano_r_liv[dia_atual].split(",");
       				
    			// Only token 0 is used: for a day "5,6,7" with books "01O,01O,01O" the reader
    			// opens chapter 5 of 01O.
    			editor.putInt("cap", Integer.parseInt(tokens_cap[0].toString()));
    			editor.putInt("ver", 1);
    			editor.putString("livro", tokens_liv[0]);
    			editor.commit();
    			backupManager.dataChanged();
       			getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(),new MainFragment()).addToBackStack(null).commit();
    			} catch (Exception e){
    				}
			}
     	};
     	
     	/**
     	 * Records a checkbox click for the shown day and saves every day's selection. The clicked
     	 * view's id is the chapter's index within the day, as set in AtualizaTela.
     	 */
     	private View.OnClickListener btncheckListener = new View.OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				try {
				String [] tokens_cap = plano_r_cap[dia_atual].split(",");
				String [] tokens_sel = plano_r_sel[dia_atual].split(",");
				String [] tokens_sel2 = plano_r_sel[dia_atual].split(",");

				// Pad the selection list with "0" up to the number of chapters of the day
				if (tokens_sel.length < tokens_cap.length){
					
					// A saved entry "1" for a day with chapters "3,4,5" becomes "1","0","0", so
					// every chapter has a slot to toggle.
					tokens_sel = new String[tokens_cap.length];
					
					for (int m=0; m< tokens_cap.length; m++){
       					if(m < tokens_sel2.length){
       					tokens_sel[m] = tokens_sel2[m];
       					}else{
       					tokens_sel[m] = "0";
       					}
       					}
					
					}
		            
				for (int m=0; m< tokens_cap.length; m++){
					// Only the clicked chapter flips; "0" becomes "1" and any other value becomes
					// "0".
					if (m == v.getId()){
						if(tokens_sel[m].contentEquals("0")){
   						tokens_sel[m] = "1";
						}else{
   						tokens_sel[m] = "0";
						}
					} else{
					tokens_sel[m] = tokens_sel[m];
					}
				}
				Log.v(TAG, "-----------------> : " + v.getId());
				
				// Chapters are joined with "," and days with ";", the format BuscaInfo splits
				// back: days "0,1" and "0" are saved as "0,1;0".
				plano_r_sel[dia_atual] = TextUtils.join(",", tokens_sel);	
    			editor.putString("i_plano_r_sel", TextUtils.join(";", plano_r_sel));
				editor.commit();
				backupManager.dataChanged();
 				} catch (Exception e){
 					}
 			}
 		};
        
        /**
         * Stores a plan that starts today and is built from the spinner positions, then rebuilds
         * and redraws it.
         */
        private View.OnClickListener btnplanoListener = new View.OnClickListener() {
     		@Override
     		public void onClick(View v) {
       			
      					// Spinner positions are zero-based, so chapter position 0 is stored as
      					// chapter 1, and the month position is turned back into a month count.
      					editor.putString("plano_livro", Convertfunctions.getIndexBibleR(pos_livro));
       					editor.putInt("plano_cap", pos_cap+1);
       					editor.putInt("plano_month", 12-pos_month);
       					
                        GregorianCalendar startDate = new GregorianCalendar();
                        Date d1 = startDate.getTime();
                        startDate.setTime(d1);
         				
                        GregorianCalendar endDate = new GregorianCalendar();
                        // The end is today plus the chosen months: from 1 March, 6 months reach 1
                        // September, about 184 days later.
                        endDate.add(GregorianCalendar.MONTH, 12-pos_month);
         		   
                        long intervalo = daysBetween(startDate, endDate);
                        
      					// Months are stored zero-based as Calendar.MONTH gives them; readers add 1
      					// only when formatting the date.
      					editor.putInt("plano_inicial_dia", startDate.get(GregorianCalendar.DAY_OF_MONTH));
      					editor.putInt("plano_inicial_mes", startDate.get(GregorianCalendar.MONTH));
      					editor.putInt("plano_inicial_ano", startDate.get(GregorianCalendar.YEAR));
      					
      					editor.putInt("plano_final_dia", endDate.get(GregorianCalendar.DAY_OF_MONTH));
      					editor.putInt("plano_final_mes", endDate.get(GregorianCalendar.MONTH));
      					editor.putInt("plano_final_ano", endDate.get(GregorianCalendar.YEAR));
      					
      					editor.putString("plano_duracao", String.valueOf(intervalo));
      					
 				editor.commit();
			    backupManager.dataChanged();
			    
      		// AtualizaInfo must run first: it rewrites the selection string with zeros for the new
      		// plan, which BuscaInfo then reads, so checks from the old plan are dropped.
      		AtualizaInfo();
            BuscaInfo();
            
    	    try {
    	    	
    	    	AtualizaTela(dia_atual, plano_r_cap[dia_atual], plano_r_liv[dia_atual], plano_r_sel[dia_atual]);
        	    
    	    }catch (Exception e){
    	    	}
			}
     	};
     	
     	/**
     	 * Rebuilds the plan from the preferences: start and end dates, start book and chapter, and
     	 * the saved selection string. It sets dia_atual and dia_final and fills the three day
     	 * arrays, keeping the saved selections when there are any.
     	 */
     	private void BuscaInfo(){
    		
    		// Defaults used when no plan is stored yet: today as the start and twelve months later
    		// as the end.
    		GregorianCalendar startDate1 = new GregorianCalendar();
            Date d11 = startDate1.getTime();
            startDate1.setTime(d11);
            
            GregorianCalendar endDate1 = new GregorianCalendar();
            endDate1.setTime(d11);
            endDate1.add(GregorianCalendar.MONTH, 12);
        	   
        	Integer plano_inicial_dia = settings.getInt("plano_inicial_dia", startDate1.get(GregorianCalendar.DAY_OF_MONTH));
        	Integer plano_inicial_mes = settings.getInt("plano_inicial_mes", startDate1.get(GregorianCalendar.MONTH));
        	Integer plano_inicial_ano = settings.getInt("plano_inicial_ano", startDate1.get(GregorianCalendar.YEAR));
        	
        	Integer plano_final_dia = settings.getInt("plano_final_dia", endDate1.get(GregorianCalendar.DAY_OF_MONTH));
        	Integer plano_final_mes = settings.getInt("plano_final_mes", endDate1.get(GregorianCalendar.MONTH));
        	Integer plano_final_ano = settings.getInt("plano_final_ano", endDate1.get(GregorianCalendar.YEAR));
        	
        	Integer plano_cap = settings.getInt("plano_cap", 1);
        	String plano_livro = settings.getString("plano_livro", "01O");
        	
        	String i_plano_r_sel = settings.getString("i_plano_r_sel", "0");
        			    			
            Log.v(TAG, "-----------------> : " + i_plano_r_sel);
        	
            String datai = plano_inicial_dia + "/" + (plano_inicial_mes+1) + "/" + plano_inicial_ano;
            String dataf = plano_final_dia + "/" + (plano_final_mes +1 ) + "/" + plano_final_ano;
            Log.v(TAG, "-----------------> : " + datai + " +++++ " + dataf);

        	GregorianCalendar startDate = new GregorianCalendar();
            startDate.set(plano_inicial_ano, plano_inicial_mes, plano_inicial_dia);
            
            GregorianCalendar endDate = new GregorianCalendar();
            endDate.set(plano_final_ano, plano_final_mes, plano_final_dia);
    	   
            long intervalo = daysBetween(startDate, endDate);
            
            GregorianCalendar hoje = new GregorianCalendar();
            Date d1 = hoje.getTime();
            hoje.setTime(d1);
         	long intervalo_atual = daysBetween(startDate, hoje);
         		 
                 
         	// set changes only year, month and day, so startDate keeps the time at which it was
         	// created. On the start date hoje's time is later than that, so daysBetween counts the
         	// part day as 1 and dia_atual is 0; a day later it is 1.
         	dia_atual = (int) intervalo_atual-1;
         	dia_final = (int) intervalo;
                 
            // After the end date dia_final grows to dia_atual, which widens the range the menu
            // wraps around.
            if(dia_atual > dia_final){
            	dia_final = dia_atual;
            }
         	            	
         	try {
                
            	SQLiteDatabase database = myDbHelper.getWritableDatabase();
                // Finds the row id of verse 1 of the start chapter. If there is no such row,
                // getInt throws and the catch leaves the arrays as they were.
                Cursor Query = database.query("bible", new String[] {"_id"},
                "livro = ? and capitulo = ? and versiculo = '1'",
                new String[] {String.valueOf(plano_livro), String.valueOf(plano_cap)}, null, null, null);
                Query.moveToPosition(0);
                Integer id = Query.getInt(0);
                Query.close();
                
                // One row per book and chapter from that id on, so plano_total counts the chapters
                // from the start chapter to the end of the table.
                Cursor Query2 = database.query("bible", new String[] {"_id,capitulo,livro"},
                "_id >= '" + id + "' group by livro,capitulo", null, null, null, null);
                
                Integer plano_total = Query2.getCount();
                
                // A plan never has more days than chapters left, so every day gets at least one
                // chapter. dia_final stays a day count, as in the uncapped case above.
                if((int) intervalo > plano_total){
                	intervalo = plano_total;
                	dia_final = (int) intervalo;
                }
                
                // i_plano_por_dia is the whole number of chapters per day and d_plano_por_dia the
                // remainder: 800 chapters over 365 days give 2 and 70.
                Float plano_por_dia = (float) plano_total / intervalo;
                Integer i_plano_por_dia = plano_por_dia.intValue();
                Integer e_plano_por_dia = i_plano_por_dia * (int) intervalo; 
                Integer d_plano_por_dia = plano_total - e_plano_por_dia;
                                                
                 int n = 0;
                 int o = 0;
                 
                 // When today lies past the plan, the arrays get dia_atual slots instead: a 30-day
                 // plan with dia_atual 40 gets 40 slots, of which the loop fills 30.
                 if(dia_atual > (int) intervalo){
                	 intervalo = dia_atual;
                 }
                 
                 
                 plano_r_cap = new String[(int) intervalo];
                 plano_r_liv = new String[(int) intervalo];
                 
                 // With a saved selection string the old plano_r_sel array is kept here and
                 // replaced from the string after the loop, so the loop fills only the chapter and
                 // book slots.
                 if(i_plano_r_sel.contentEquals("0")){
                	 plano_r_sel = new String[(int) intervalo];
                 	}                
                 
                 // The first days take one extra chapter to spread the remainder
         		while (n < Query2.getCount()) {
         			// Days 0 to d_plano_por_dia-1 take i_plano_por_dia+1
         			// chapters. The remaining days take i_plano_por_dia until the cursor runs out.
         			// With 10 chapters over 4 days, i is 2 and d is 2, so days 0 and 1 take 3
         			// chapters each and days 2 and 3 take 2.
         			if(o < d_plano_por_dia){

     		         	// The first pass of k starts the day's strings and each later pass appends
     		         	// with a comma; n moves one chapter row per pass, so it counts the
     		         	// chapters handed out.
     		         	for(int k=0;k < i_plano_por_dia+1;k++) {
     		         		Query2.moveToPosition(n);
     		         		if (k == 0){
     		         							if(n < Query2.getCount()){
     		         								if(o < plano_r_cap.length){
     		         							plano_r_cap[o] = Query2.getString(1);
     		         							plano_r_liv[o] = Query2.getString(2); 
     		         							
     		         							if(i_plano_r_sel.contentEquals("0")){
     		         							plano_r_sel[o] = String.valueOf(0);
     		         							}
     		         							}
     		         							}
     		         			
     		         		}else{
     		         			
     		         				Log.v(TAG, "plano_r_cap.length = " + plano_r_cap.length + "  o:" + o
     		         						+ " Query2:" + Query2.getPosition() + " m:" + n);
     		         				
     		         				if(n < Query2.getCount()){
     		         				if(o < plano_r_cap.length){
     		         				plano_r_cap[o] = plano_r_cap[o]+","+Query2.getString(1);
     		         				plano_r_liv[o] = plano_r_liv[o]+","+Query2.getString(2);
     		         				
     		         				if(i_plano_r_sel.contentEquals("0")){
     		         				plano_r_sel[o] = plano_r_sel[o] + "," + String.valueOf(0);
     		         				}
     		         				}
     		         				}
     		         			
     		         				}
     		         			n++;
     		         					}
         		     			// o moves to the next day once its chapters are taken.
         		     			o++;
         		     			
         			}else{
         				
         				// Here the bound check comes before moveToPosition, so the loop stops
         				// cleanly when the cursor runs out partway through a day.
         				for(int k=0;k < i_plano_por_dia;k++) {
         					if(n < Query2.getCount()){
         					Query2.moveToPosition(n);
         		         		if (k == 0){
         		         								if(n < Query2.getCount()){
         		         									if(o < plano_r_cap.length){
         		         								plano_r_cap[o] = Query2.getString(1);
         		         								plano_r_liv[o] = Query2.getString(2);
         		         								
         		         								if(i_plano_r_sel.contentEquals("0")){
         		         								plano_r_sel[o] = String.valueOf(0);
         		         								}
         		         								}
         		         								}
         		         							
         		         		}else{
         		         								if(n < Query2.getCount()){
         		         								if(o < plano_r_cap.length){
         		         								plano_r_cap[o] = plano_r_cap[o]+","+Query2.getString(1);
         		         								plano_r_liv[o] = plano_r_liv[o]+","+Query2.getString(2);
         		         								
         		         								if(i_plano_r_sel.contentEquals("0")){
         		         								plano_r_sel[o] = plano_r_sel[o]+","+String.valueOf(0);
         		         								}
         		         								}
         		         								}
         		         									
         		         								}
         		         		n++;
         		     			}

         		     					}
         			o++;
         					}
         		}
                 
         		// The loop can end before the last day gets a chapter when the arrays have more
         		// slots than the plan has days, as past its end. Only the final
         		// slot is filled, by copying the day before it. Arrays shorter than two slots
         		// throw here and end in the catch.
         		if(plano_r_cap[plano_r_cap.length-1] == null){
                    plano_r_cap[plano_r_cap.length-1] = plano_r_cap[plano_r_cap.length-2];
            	}
                if(plano_r_liv[plano_r_liv.length-1] == null){
                            	 plano_r_liv[plano_r_liv.length-1] = plano_r_liv[plano_r_liv.length-2];
                             	}
                // The saved string replaces the day array, so its length is the day count when it
                // was saved and can differ from plano_r_cap's length; callers clamp dia_atual
                // against plano_r_sel.length for this reason.
                if(!i_plano_r_sel.contentEquals("0")){     
                plano_r_sel = i_plano_r_sel.split(";");}
                if(plano_r_sel[plano_r_sel.length-1] == null){
                	plano_r_sel[plano_r_sel.length-1] = plano_r_sel[plano_r_sel.length-2];
                 	}
        		Query2.close();
         		// Closes the helper once the arrays are built; later queries call
         		// getWritableDatabase on it again.
         		myDbHelper.close();
         		
         		} catch (Exception e){
         			}

 
     	}
     	
     	/**
     	 * Draws one day as a checkbox per chapter, followed by a button that opens the day's first
     	 * chapter. The strings are one slot of each day array, and the parameters hide the fields
     	 * of the same names.
     	 */
     	private void AtualizaTela(Integer dia_atual, String plano_r_cap, String plano_r_liv, String plano_r_sel){
     		
     		String [] tokens_cap = plano_r_cap.split(",");
			String [] tokens_liv = plano_r_liv.split(",");
            String [] tokens_sel = plano_r_sel.split(",");
            
     			livros = Convertfunctions.langlivros(linguaBan, mContext);
     			radc = new CheckBox[tokens_cap.length];
     			
     			tl = (LinearLayout) view.findViewById(R.id.linearLayout1);
     			
     			// Clearing first keeps the previous day's views from piling up as the menu steps
     			// through days.
     			tl.removeAllViews();
     			
     			for (int m=0; m< tokens_cap.length; m++){
     				
     				radc[m] = new CheckBox(getActivity());
     				radc[m].setTextSize(fonte);
     				radc[m].isFocusable();
     				radc[m].setPadding(60, 0, 0, 0);
     				// The id equals the chapter's index in the day, which btncheckListener
     				// compares with m.
     				radc[m].setId(m);    				
     				radc[m].setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
     						TableRow.LayoutParams.FILL_PARENT));
     						// The label is the localized book name at the code's index, a space
     						// and the chapter number.
     						radc[m].setText(livros[Convertfunctions.getIndexBible(tokens_liv[m])]
     								+ " " + tokens_cap[m]);
     						radc[m].setTypeface(null, Typeface.BOLD);
     						
     						// A selection shorter than the chapter list, such as a saved "0" for a
     						// day that now has three chapters, leaves the extra boxes unchecked.
     						if(m < tokens_sel.length){
     							if(tokens_sel[m].contentEquals("1")){
     							radc[m].setChecked(true);
     							}
     						}
     						
     						radc[m].setOnClickListener(btncheckListener);
     						tl.addView(radc[m]);
     			}   
     			
     			Button btn_biblia = new Button(getActivity());
     	        
     	        btn_biblia.setText(getString(R.string.plano_biblia));
     	        btn_biblia.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                     TableRow.LayoutParams.WRAP_CONTENT));
     	        btn_biblia.setOnClickListener(btnbibliaListener);
     	        
     	        btn_biblia.setGravity(Gravity.CENTER);
     	        tl.addView(btn_biblia);

     	        if (cap == null) {
     				cap = 1;
     			} 
     		
     	}
     	
     	/**
     	 * Fills the start, end, duration, current-day and percent labels and the progress bar from
     	 * the stored dates. It then rebuilds the day split in local arrays with every chapter
     	 * unread and saves it as the selection string, replacing any earlier checks.
     	 */
     	private void AtualizaInfo(){
    		
    		TextView [] radtxt = new TextView[5];
    		radtxt[0] = (TextView) view.findViewById(R.id.comeca);
    		radtxt[1] = (TextView) view.findViewById(R.id.termina);
    		radtxt[2] = (TextView) view.findViewById(R.id.duracao);
    		radtxt[3] = (TextView) view.findViewById(R.id.dia);
    		radtxt[4] = (TextView) view.findViewById(R.id.concluido);
    		
            ProgressBar barra = (ProgressBar)view.findViewById(R.id.progressBar1);
        		
        	GregorianCalendar startDate1 = new GregorianCalendar();
            Date d11 = startDate1.getTime();
            startDate1.setTime(d11);
            
            GregorianCalendar endDate1 = new GregorianCalendar();
            endDate1.setTime(d11);
            endDate1.add(GregorianCalendar.MONTH, 12);
        	   
        	Integer plano_inicial_dia = settings.getInt("plano_inicial_dia", startDate1.get(GregorianCalendar.DAY_OF_MONTH));
        	Integer plano_inicial_mes = settings.getInt("plano_inicial_mes", startDate1.get(GregorianCalendar.MONTH));
        	Integer plano_inicial_ano = settings.getInt("plano_inicial_ano", startDate1.get(GregorianCalendar.YEAR));
        	
        	Integer plano_final_dia = settings.getInt("plano_final_dia", endDate1.get(GregorianCalendar.DAY_OF_MONTH));
        	Integer plano_final_mes = settings.getInt("plano_final_mes", endDate1.get(GregorianCalendar.MONTH));
        	Integer plano_final_ano = settings.getInt("plano_final_ano", endDate1.get(GregorianCalendar.YEAR));
        	
        	Integer plano_cap = settings.getInt("plano_cap", 1);
        	String plano_livro = settings.getString("plano_livro", "01O");
            
            String datai = plano_inicial_dia + "/" + (plano_inicial_mes+1) + "/" + plano_inicial_ano;
            String dataf = plano_final_dia + "/" + (plano_final_mes +1 ) + "/" + plano_final_ano;

        	GregorianCalendar startDate = new GregorianCalendar();
            startDate.set(plano_inicial_ano, plano_inicial_mes, plano_inicial_dia);
            
            GregorianCalendar endDate = new GregorianCalendar();
            endDate.set(plano_final_ano, plano_final_mes, plano_final_dia);
    	   
            long intervalo = daysBetween(startDate, endDate);
            
            GregorianCalendar hoje = new GregorianCalendar();
            Date d1 = hoje.getTime();
            hoje.setTime(d1);
         	long intervalo_atual = daysBetween(startDate, hoje);
         		 
         	// Dates show the month plus one because Calendar months start at 0.
         	radtxt[0].setText(datai);
         	radtxt[1].setText(dataf);

      		radtxt[2].setText(String.valueOf(intervalo));
            radtxt[3].setText(String.valueOf(intervalo_atual));
            
            // Whole percent of days passed: day 46 of 184 gives 4600 / 184 = 25.
            barra.setProgress((int) ((100*intervalo_atual)/intervalo));
            radtxt[4].setText(String.valueOf((100*intervalo_atual)/intervalo) + "%");
                               
         	            	
         	try {
                
            	SQLiteDatabase database = myDbHelper.getWritableDatabase();
            	
            	Log.v(TAG, "livro = '" + plano_livro + "' and capitulo = '" + plano_cap + "' and versiculo = '" + 1 + "'");
                
            	Cursor Query = database.query("bible", new String[] {"_id"},
                "livro = ? and capitulo = ? and versiculo = '1'",
                new String[] {String.valueOf(plano_livro), String.valueOf(plano_cap)}, null, null, null);
            	Query.moveToPosition(0);
                Integer bus = 10;
                Integer id = Query.getInt(0);
                Query.close();
                // Create query.
                Cursor Query2 = database.query("bible", new String[] {"_id,capitulo,livro"},
                		"_id >= '" + id + "' group by livro,capitulo", null, null, null, null);
                
                Log.v(TAG, "_id >= '" + id + "' group by livro,capitulo");
                 
        
                Integer plano_total = Query2.getCount();
                
                Log.v(TAG, "id total:" + String.valueOf(Query2.getCount()));
				
                // With fewer chapters than days the plan shortens to one chapter a day, and the
                // labels are redone with the chapter count: 30 chapters on day 15 show 30 days and
                // 50%.
                if((int) intervalo > plano_total){
                	intervalo = plano_total;
                	radtxt[2].setText(String.valueOf(intervalo));
                    radtxt[3].setText(String.valueOf(intervalo_atual));
                    
                    barra.setProgress((int) ((100*intervalo_atual)/intervalo));
                    radtxt[4].setText(String.valueOf((100*intervalo_atual)/intervalo) + "%");
                }
                
                Float plano_por_dia = (float) plano_total / intervalo;
                Integer i_plano_por_dia = plano_por_dia.intValue();
                Integer e_plano_por_dia = i_plano_por_dia * (int) intervalo; 
                Integer d_plano_por_dia = plano_total - e_plano_por_dia;
                                                
                 int n = 0;
                 int o = 0;
                 
                 // Unlike BuscaInfo these arrays are not widened past the plan's end, so the saved
                 // string holds exactly intervalo days.
                 String plano_r_cap[] = new String[(int) intervalo];
                 String plano_r_liv[] = new String[(int) intervalo];
                 String plano_r_sel[] = new String[(int) intervalo];
                 
                 Log.v(TAG, "-----------------> Plano_Sel JOIN T: " + plano_total);
        		 Log.v(TAG, "-----------------> Plano_Sel JOIN INT: " + intervalo);
        		 Log.v(TAG, "-----------------> Plano_Sel JOIN I: " + i_plano_por_dia);
        		 Log.v(TAG, "-----------------> Plano_Sel JOIN D: " + d_plano_por_dia);
        		 Log.v(TAG, "-----------------> Plano_Sel JOIN C: " + plano_r_cap.length);
        		 
                 
         		// Same split as in BuscaInfo: 10 chapters over 4 days save "0,0,0;0,0,0;0,0;0,0".
         		while (n < Query2.getCount()) {
         			if(o < d_plano_por_dia){

     		         	for(int k=0;k < i_plano_por_dia+1;k++) {
     		         		Query2.moveToPosition(n);
     		         		if (k == 0){
     		         							if(n < Query2.getCount()){
     		         								if(o < plano_r_cap.length){
     		         							plano_r_cap[o] = Query2.getString(1);
     		         							plano_r_liv[o] = Query2.getString(2); 
     		         							plano_r_sel[o] = String.valueOf(0);
     		         							}
     		         							}
     		         			
     		         		}else{
     		         			
     		         				if(n < Query2.getCount()){
     		         				if(o < plano_r_cap.length){
     		         				plano_r_cap[o] = plano_r_cap[o]+","+Query2.getString(1);
     		         				plano_r_liv[o] = plano_r_liv[o]+","+Query2.getString(2);
     		         				plano_r_sel[o] = plano_r_sel[o] + "," + String.valueOf(0);
     		         				}
     		         				}
     		         			
     		         				}
     		         			n++;
     		         					}
         		     			o++;
         		     			
         			}else{
         				
         				for(int k=0;k < i_plano_por_dia;k++) {
         					if(n < Query2.getCount()){
         					Query2.moveToPosition(n);
         		         		if (k == 0){
         		         								if(n < Query2.getCount()){
         		         									if(o < plano_r_cap.length){
         		         								plano_r_cap[o] = Query2.getString(1);
         		         								plano_r_liv[o] = Query2.getString(2);
         		         								plano_r_sel[o] = String.valueOf(0);
         		         								}
         		         								}
         		         							
         		         		}else{
         		         								if(n < Query2.getCount()){
         		         								if(o < plano_r_cap.length){
         		         								plano_r_cap[o] = plano_r_cap[o]+","+Query2.getString(1);
         		         								plano_r_liv[o] = plano_r_liv[o]+","+Query2.getString(2);
         		         								plano_r_sel[o] = plano_r_sel[o]+","+String.valueOf(0);
         		         								}
         		         								}
         		         									
         		         								}
         		         		n++;
         		     			}

         		     					}
         			o++;
         					}
                 
         		}
         		Query2.close();
         		// An empty last slot takes the day before it; an array with fewer than two slots
         		// throws here and the catch skips saving.
         		if(plano_r_sel[plano_r_sel.length-1] == null){
         			plano_r_sel[plano_r_sel.length-1] = plano_r_sel[plano_r_sel.length-2];
         		 	}
         		
         		if(plano_r_cap[plano_r_cap.length-1] == null){
                    plano_r_cap[plano_r_cap.length-1] = plano_r_cap[plano_r_cap.length-2];
            	}
                if(plano_r_liv[plano_r_liv.length-1] == null){
                            	 plano_r_liv[plano_r_liv.length-1] = plano_r_liv[plano_r_liv.length-2];
                             	}
                
                String i_plano_r_sel = TextUtils.join(";", plano_r_sel);
                
                Log.v(TAG, "-----------------> Plano_Sel JOIN: " + i_plano_r_sel);
                Log.v(TAG, "-----------------> Plano_Sel RCAP: " + plano_r_cap[0]);
    			editor.putString("i_plano_r_sel", i_plano_r_sel);
				editor.commit();
				backupManager.dataChanged();
        		
         		} catch (Exception e){
         			}

 
     	}  	
     	
     	/**
     	 * Fills the same labels and progress bar as AtualizaInfo and runs the same queries to cap
     	 * the duration at the number of chapters left. It builds and saves no day split, so the
     	 * saved checks stay as they are.
     	 */
     	private void AtualizaInfo2(){
    		
    		TextView [] radtxt = new TextView[5];
    		radtxt[0] = (TextView) view.findViewById(R.id.comeca);
    		radtxt[1] = (TextView) view.findViewById(R.id.termina);
    		radtxt[2] = (TextView) view.findViewById(R.id.duracao);
    		radtxt[3] = (TextView) view.findViewById(R.id.dia);
    		radtxt[4] = (TextView) view.findViewById(R.id.concluido);
    		
            ProgressBar barra = (ProgressBar)view.findViewById(R.id.progressBar1);
        		
        	GregorianCalendar startDate1 = new GregorianCalendar();
            Date d11 = startDate1.getTime();
            startDate1.setTime(d11);
            
            GregorianCalendar endDate1 = new GregorianCalendar();
            endDate1.setTime(d11);
            endDate1.add(GregorianCalendar.MONTH, 12);
        	   
        	Integer plano_inicial_dia = settings.getInt("plano_inicial_dia", startDate1.get(GregorianCalendar.DAY_OF_MONTH));
        	Integer plano_inicial_mes = settings.getInt("plano_inicial_mes", startDate1.get(GregorianCalendar.MONTH));
        	Integer plano_inicial_ano = settings.getInt("plano_inicial_ano", startDate1.get(GregorianCalendar.YEAR));
        	
        	Integer plano_final_dia = settings.getInt("plano_final_dia", endDate1.get(GregorianCalendar.DAY_OF_MONTH));
        	Integer plano_final_mes = settings.getInt("plano_final_mes", endDate1.get(GregorianCalendar.MONTH));
        	Integer plano_final_ano = settings.getInt("plano_final_ano", endDate1.get(GregorianCalendar.YEAR));
        	
        	Integer plano_cap = settings.getInt("plano_cap", 1);
        	String plano_livro = settings.getString("plano_livro", "01O");
            
            String datai = plano_inicial_dia + "/" + (plano_inicial_mes+1) + "/" + plano_inicial_ano;
            String dataf = plano_final_dia + "/" + (plano_final_mes +1 ) + "/" + plano_final_ano;

        	GregorianCalendar startDate = new GregorianCalendar();
            startDate.set(plano_inicial_ano, plano_inicial_mes, plano_inicial_dia);
            
            GregorianCalendar endDate = new GregorianCalendar();
            endDate.set(plano_final_ano, plano_final_mes, plano_final_dia);
    	   
            long intervalo = daysBetween(startDate, endDate);
            
            GregorianCalendar hoje = new GregorianCalendar();
            Date d1 = hoje.getTime();
            hoje.setTime(d1);
         	long intervalo_atual = daysBetween(startDate, hoje);
         		 
         	radtxt[0].setText(datai);
         	radtxt[1].setText(dataf);

      		radtxt[2].setText(String.valueOf(intervalo));
            radtxt[3].setText(String.valueOf(intervalo_atual));
            
            barra.setProgress((int) ((100*intervalo_atual)/intervalo));
            radtxt[4].setText(String.valueOf((100*intervalo_atual)/intervalo) + "%");
                               
         	            	
                
            	SQLiteDatabase database = myDbHelper.getWritableDatabase();
            	
            	Log.v(TAG, "livro = '" + plano_livro + "' and capitulo = '" + plano_cap + "' and versiculo = '" + 1 + "'");
                
            	Cursor Query = database.query("bible", new String[] {"_id"},
                "livro = ? and capitulo = ? and versiculo = '1'",
                new String[] {String.valueOf(plano_livro), String.valueOf(plano_cap)}, null, null, null);
            	// The finally closes the first cursor whether or not the start chapter is found.
            	try {
            	Query.moveToPosition(0);
                Integer id = Query.getInt(0);
                // Create query.
                Cursor Query2 = database.query("bible", new String[] {"_id,capitulo,livro"},
                		"_id >= '" + id + "' group by livro,capitulo", null, null, null, null);
                
                Log.v(TAG, "_id >= '" + id + "' group by livro,capitulo");
                 
        
                Integer plano_total = Query2.getCount();
                
                Log.v(TAG, "id total:" + String.valueOf(Query2.getCount()));
				
                if((int) intervalo > plano_total){
                	intervalo = plano_total;
                	radtxt[2].setText(String.valueOf(intervalo));
                    radtxt[3].setText(String.valueOf(intervalo_atual));
                    
                    barra.setProgress((int) ((100*intervalo_atual)/intervalo));
                    radtxt[4].setText(String.valueOf((100*intervalo_atual)/intervalo) + "%");
                }
                
                Float plano_por_dia = (float) plano_total / intervalo;
                Integer i_plano_por_dia = plano_por_dia.intValue();
                Integer e_plano_por_dia = i_plano_por_dia * (int) intervalo; 
                Integer d_plano_por_dia = plano_total - e_plano_por_dia;
                Query2.close();
            	} catch (Exception e){
            	} finally {
            		Query.close();
            	}

     	}
     	
     	private void AtualizaStat(String plano_livro, Integer plano_cap, Integer plano_month){
     		
     		}
     	
     	/**
     	 * Fills the chapter spinner with 1 up to the number of chapters of the given book and
     	 * selects the saved plano_cap: a book with 50 chapters gives 1 to 50, and a saved chapter
     	 * 3 selects position 2. Any exception leaves the spinner as it was.
     	 */
     	private void SpinnerCap(String plano_livro) {
     		
     		try {
     			
     		SQLiteDatabase database = myDbHelper.getWritableDatabase();
            // Grouping by chapter leaves one row per chapter, so the row count is the book's
            // chapter count.
            Cursor Query3 = database.query("bible", new String[] {"livro","capitulo","versiculo","texto"},
            		            		"livro = ? group by capitulo", 
            		            		new String[] {String.valueOf(plano_livro)}, null, null, null);
            
            Integer total = Query3.getCount();
            
            Integer[] infinity = new Integer[total];
            
            Query3.close();
            
            for(int i=0;i<total;i++){
              infinity[i]=i+1;
            }
            
            /* Spinner_CAP for Capitulos***********************************************************/  
            int layout_spinner = android.R.layout.simple_spinner_item;
    	    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
    	    	layout_spinner = R.layout.simple_2_spinner_item;
    	    }
            adapter_cap = new ArrayAdapter<Integer>(
                    this.getActivity(), layout_spinner, infinity);
            adapter_cap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_cap = (Spinner) view.findViewById(R.id.spinner_cap);
            spinner_cap.setAdapter(adapter_cap);
            spinner_cap.setOnItemSelectedListener(new MyOnItemSelectedListenerCap());
            
            Integer plano_cap = settings.getInt("plano_cap", 1);
            
            spinner_cap.setSelection(plano_cap-1); 
     		
     		} catch (Exception e){
     		}
	     }
     	
     	/**
     	 * Builds the same list as SpinnerCap for a newly picked book, but selects chapter 1
     	 * instead of the saved one and lets exceptions reach the caller, the book listener.
     	 */
     	private void SpinnerCap2(String plano_livro) {
     		     		
            SQLiteDatabase database = myDbHelper.getWritableDatabase();
            Cursor Query3 = database.query("bible", new String[] {"livro","capitulo","versiculo","texto"},
            		            		"livro = ? group by capitulo", 
            		            		new String[] {String.valueOf(plano_livro)}, null, null, null);
            
            Integer total = Query3.getCount();
            
            Integer[] infinity = new Integer[total];
            Query3.close();
            
            for(int i=0;i<total;i++){
              infinity[i]=i+1;
            }
            
            /* Spinner_CAP for Capitulos***********************************************************/ 
            int layout_spinner = android.R.layout.simple_spinner_item;
    	    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
    	    	layout_spinner = R.layout.simple_2_spinner_item;
    	    }
            adapter_cap = new ArrayAdapter<Integer>(
                    this.getActivity(), layout_spinner, infinity);
            adapter_cap.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_cap = (Spinner) view.findViewById(R.id.spinner_cap);
            spinner_cap.setAdapter(adapter_cap);
            spinner_cap.setOnItemSelectedListener(new MyOnItemSelectedListenerCap());
            
            Integer plano_cap = settings.getInt("plano_cap", 1);
            
            spinner_cap.setSelection(0); 
     		
	     }

		Boolean estado2;
		
		/**
		 * Stores the months spinner position for btnplanoListener; position p stands for 12 - p
		 * months.
		 */
		public class MyOnItemSelectedListenerMonth implements AdapterView.OnItemSelectedListener {

            public void onItemSelected(AdapterView<?> parent,
        			View view, int pos, long id) {
            	Log.v(TAG, "Entrei no Listener Month estado: " + estado2);
            		
        		pos_month= pos;
            
            }

            public void onNothingSelected(AdapterView arg0) {
           }

       	}
		/**
		 * Stores the zero-based chapter position; btnplanoListener saves it plus one.
		 */
		public class MyOnItemSelectedListenerCap implements AdapterView.OnItemSelectedListener {

            public void onItemSelected(AdapterView<?> parent,
        			View view, int pos, long id) {
            	Log.v(TAG, "Entrei no Listener CAP estado: " + pos);
        		
        		pos_cap= pos;
            
            }

            public void onNothingSelected(AdapterView arg0) {
           }

       	}
		/**
		 * Stores the book position. After the initial event, a new book resets pos_cap to 0 and
		 * reloads the chapter list for that book, whose code comes from getIndexBibleR.
		 */
		public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

            public void onItemSelected(AdapterView<?> parent,
        			View view, int pos, long id) {
       			Log.v(TAG, "Entrei no Listener LIVRO estado: " + pos);
       						       			
       			// The first selection comes from the initial setSelection and keeps the saved chapter
       			if (estado){
       				
       				estado = false;
       				pos_livro= pos;
       				
       			} else {
       				
       				pos_cap = 0;
       				pos_livro= pos;
       			
       				SpinnerCap2(Convertfunctions.getIndexBibleR(pos));
       				}
       				            
           } 

           public void onNothingSelected(AdapterView arg0) {
           }

       }
		/**
		 * Counts the one-day steps a copy of startDate needs before it is no longer earlier than
		 * endDate, so a part day counts as a whole one: 10:00 on the 1st to 09:00 on the 3rd gives
		 * 2. A start on or after the end gives 0, the loop runs once per day, and the clone leaves
		 * startDate unchanged.
		 */
		public static long daysBetween(Calendar startDate, Calendar endDate) {  
	        Calendar date = (Calendar) startDate.clone();  
	        long daysBetween = 0;  
	        while (date.before(endDate)) {  
	            date.add(Calendar.DAY_OF_MONTH, 1);  
	            daysBetween++;  
	        }  
	        return daysBetween;  
	    } 
        
        /**
         * Destroys the ad with the view and clears the field, so onDestroy does not destroy it
         * again.
         */
        @Override
        public void onDestroyView() {
               if (adView != null) {
                     adView.destroy();
                     adView = null;
               }
               super.onDestroyView();
        }

        @Override
        public void onDestroy() {
               // Make sure to close the database
               if (myDbHelper != null) {
            	   myDbHelper.close();
               }

               // Make sure to destroy the adView
               if (adView != null) {
                     adView.destroy();
               }

               super.onDestroy();
        }

        @Override
        public void onResume() {

        	   // Until the first book event has arrived, the next one is treated as the initial
        	   // one and keeps the saved chapter.
        	   if (pos_livro == null) {
        		   estado = true;
        	   }
        	   
               // Make sure to resume the adView
               if (adView != null) {
                     adView.resume();
               }

               super.onResume();
        }
        
        /**
         * Sets the menu title to the current day's number, computed from the stored start date the
         * same way as in BuscaInfo. It re-reads the preferences and backup manager itself, and any
         * exception leaves the title as the menu resource defines it.
         */
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        	
        	try {
        	
        	optionsMenu = menu;
        	
        	inflater.inflate(R.menu.plano_menu, menu);
        	
        	modeMenuItem = menu.findItem(R.id.plano_data);
        	
        	backupManager = new BackupManager(getActivity());
            settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            editor = settings.edit();
            
            GregorianCalendar startDate1 = new GregorianCalendar();
            Date d11 = startDate1.getTime();
            startDate1.setTime(d11);
           
        	Integer plano_inicial_dia = settings.getInt("plano_inicial_dia", startDate1.get(GregorianCalendar.DAY_OF_MONTH));
        	Integer plano_inicial_mes = settings.getInt("plano_inicial_mes", startDate1.get(GregorianCalendar.MONTH));
        	Integer plano_inicial_ano = settings.getInt("plano_inicial_ano", startDate1.get(GregorianCalendar.YEAR));
        	
        	GregorianCalendar endDate1 = new GregorianCalendar();
            endDate1.setTime(d11);
            endDate1.add(GregorianCalendar.MONTH, 12);
            
        	Integer plano_final_dia = settings.getInt("plano_final_dia", endDate1.get(GregorianCalendar.DAY_OF_MONTH));
        	Integer plano_final_mes = settings.getInt("plano_final_mes", endDate1.get(GregorianCalendar.MONTH));
        	Integer plano_final_ano = settings.getInt("plano_final_ano", endDate1.get(GregorianCalendar.YEAR));
        	
        	Integer plano_cap = settings.getInt("plano_cap", 1);
        	String plano_livro = settings.getString("plano_livro", "01O");
        	
        	String i_plano_r_sel = settings.getString("i_plano_r_sel", "0");
        			    			
            Log.v(TAG, "-----------------> : " + i_plano_r_sel);
        	
            String datai = plano_inicial_dia + "/" + (plano_inicial_mes+1) + "/" + plano_inicial_ano;
            String dataf = plano_final_dia + "/" + (plano_final_mes +1 ) + "/" + plano_final_ano;
            Log.v(TAG, "-----------------> : " + datai + " +++++ " + dataf);

        	GregorianCalendar startDate = new GregorianCalendar();
            startDate.set(plano_inicial_ano, plano_inicial_mes, plano_inicial_dia);
            
            GregorianCalendar endDate = new GregorianCalendar();
            endDate.set(plano_final_ano, plano_final_mes, plano_final_dia);
    	   
            long intervalo = daysBetween(startDate, endDate);
            
            GregorianCalendar hoje = new GregorianCalendar();
            Date d1 = hoje.getTime();
            hoje.setTime(d1);
         	long intervalo_atual = daysBetween(startDate, hoje);
         			                 
            dia_atual = (int) intervalo_atual-1;
            // When the arrays exist, dia_atual is held to the last saved day; on the start date it
            // is 0 and the title reads "1°" followed by the day word.
            if(plano_r_sel != null && plano_r_sel.length <= dia_atual){
            	dia_atual = plano_r_sel.length-1;
            }
            
            modeMenuItem.setTitle(String.valueOf(dia_atual+1) + "\u00b0 " + getString(R.string.day));
		    				
			} catch (Exception e){
				}
        	        	
      } 
        
        /**
         * Moves the shown day back or forward with wrap-around and redraws it; other items go to
         * the superclass.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {

              boolean handled = true;

              switch (item.getItemId()) {
              
              case R.id.plano_voltar:

              		try {
              		            			
              		// From day 0 the step back wraps to dia_final - 1, so with dia_final 184 it
              		// goes to day 183, and the result is then held below plano_r_sel.length.
              		if(dia_atual == 0){
              			dia_atual = dia_final-1;
              		}else{
              			dia_atual = dia_atual-1;
              		}
              		              				
              		if(dia_atual >= plano_r_sel.length){
   						dia_atual = plano_r_sel.length-1;
   					}
                  	
              		modeMenuItem.setTitle(String.valueOf(dia_atual+1) + "\u00b0 " + getString(R.string.day));
              		
              		Log.v(TAG, "-----------------> Plano_Sel VO: " + dia_atual);
              		Log.v(TAG, "-----------------> Plano_Sel VO: " + plano_r_sel[dia_atual]);
              		Log.v(TAG, "-----------------> Plano_Sel VO: " + plano_r_liv[dia_atual]);
              		Log.v(TAG, "-----------------> Plano_Sel VO: " + plano_r_cap[dia_atual]);
              		
   					AtualizaTela(dia_atual, plano_r_cap[dia_atual], plano_r_liv[dia_atual], plano_r_sel[dia_atual]);
              		
              		} catch (Exception e){
              			}                     
                     break;
              
              case R.id.plano_avancar:

              		try {
              		      				
              		// From the last day the step forward wraps to 0. A day past plano_r_cap is
              		// held to its last slot, and one past plano_r_sel goes back to 0: with 184
              		// chapter slots and 180 saved selections, stepping from day 179 lands on day
              		// 0.
              		if(dia_atual == dia_final-1){
              			dia_atual = 0; 
              		}else{
              			dia_atual = dia_atual+1;
              		}
              		
              		if(dia_atual >= plano_r_cap.length){
   						dia_atual = plano_r_cap.length-1;
   					}
              		
              		if(plano_r_sel.length <= dia_atual){
   						dia_atual = 0;
   					}
                  	
              		modeMenuItem.setTitle(String.valueOf(dia_atual+1) + "\u00b0 " + getString(R.string.day));
              		
              		Log.v(TAG, "-----------------> Plano_Sel VO: " + plano_r_sel[dia_atual] + " - " +
              		plano_r_liv[dia_atual] + " - " +  plano_r_cap[dia_atual]);
              		
   					AtualizaTela(dia_atual, plano_r_cap[dia_atual], plano_r_liv[dia_atual], plano_r_sel[dia_atual]);
              		
              		} catch (Exception e){
              			}                     
                     break;
                                    
              default:
                     return super.onOptionsItemSelected(item);
              }
              
              return handled;
        }

        @Override
        public void onStart() {
               super.onStart();
        }

        /**
         * Closes the database whenever the fragment stops; the menu handlers use only the arrays
         * already built.
         */
        @Override
        public void onStop() {
               super.onStop();
               
               if (myDbHelper != null) {
            	   myDbHelper.close();
               }
               
        }
        
        /**
         * Pauses the ad while the fragment is not in the foreground; onResume resumes it.
         */
        @Override
        public void onPause() {

               // Make sure to pause the adView
               if (adView != null) {
                     adView.pause();
               }

               super.onPause();
        }

}
