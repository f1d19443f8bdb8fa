/*
 * Shows a dictionary index: a grid of letter buttons built from the alfa_arrays resource, with the
 * entries whose term starts with the chosen letter listed below it. onCreateView logs its class
 * name into a counted list in SharedPreferences and inflates the layout with or without ads. It
 * then builds the button rows, opens one of two database helpers depending on the "versaob"
 * preference and lists the first letter's entries. Letter clicks run the query again through
 * mostradic or mostradicEn. The cursor, the parallel result arrays and the view arrays are shared
 * fields that each query rebuilds. btndiclay reads the arrays by view id to save a book, chapter
 * and verse before replacing the container with MainFragment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.dicionario;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.PlayServicesDatabaseHelper;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class DicionarioFragment extends Fragment {
	
    /**
     * Argument key used by newInstance; nothing in this class reads the argument back.
     */
    private static final String TEXT_FRAGMENT = "DICIONARIO_FRAGMENT";
    /**
     * Preferences file read for modo, compra_noads and versaob, appended to with tfragment_
     * entries, and written with livro, cap and ver when an entry is tapped.
     */
    public static final String PREFS_NAME = "Options";
    /**
     * Value of the versaob preference; onCreateView and the letter listener both test it to choose
     * between myDbHelper/mostradic and myDbDicHelper/mostradicEn.
     */
    String linguaBan;
    
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private BackupManager backupManager;
	/**
	 * Container given to onCreateView; btndiclay uses its id as the target of the fragment
	 * replace.
	 */
	private ViewGroup locContainer;
	private AdView adView;
	Boolean compra_noads;
    View view;
    TextView[] dictit;
    TextView[] dictex;
    /**
     * The linearlayoutdic list that both query methods clear and fill; onCreateView declares a
     * local TableLayout with the same name for the button grid, which hides this field there.
     */
    LinearLayout tl;
    /**
     * One button per letter: the button at index j-1 gets id j, so a click handler recovers the
     * letter index as id minus one.
     */
    Button[] capitulos;
    Drawable bkg_default;
    String[] alfabeto;
    /**
     * Cursor shared by both query methods; each closes the previous one before querying, so at
     * most the latest cursor stays open.
     */
    Cursor Query;
    Integer modo;
    /**
     * livro, cap and ver are parallel arrays indexed by result position m, the same value used as
     * the id of each entry layout.
     */
    String[] livro;
    Integer[] cap;
    Integer[] ver;
    LinearLayout[] diclay;
    /**
     * Row count of the most recent query; the view-building loop runs to it.
     */
    Integer resultados;
    String[] resultTitulo;
    String[] resultTexto;
    private Context mContext;
    BibleDatabaseHelper myDbHelper;

    PlayServicesDatabaseHelper myDbDicHelper;
    
    /**
     * Instance method that builds a separate fragment carrying the text argument; the receiver
     * itself is not changed.
     */
    public DicionarioFragment newInstance(String text) {   	
        DicionarioFragment mFragment = new DicionarioFragment();
        Bundle mBundle = new Bundle();
        mBundle.putString(TEXT_FRAGMENT, text);
        mFragment.setArguments(mBundle);
        
        return mFragment;        
    }
	
	 @Override
		public void onCreate(Bundle savedInstanceState) {
			
				super.onCreate(savedInstanceState);
				
				
			}

	   
	   /**
	    * Builds the whole screen on every view creation, including opening the database, so a
	    * recreated view opens a new helper.
	    */
	   @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {
				
			//versão do backup da preferencia
			backupManager = new BackupManager(getActivity());
		
			//opções iniciais
			settings = getActivity().getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
			editor = settings.edit();			
			modo = settings.getInt("modo", 0);
			compra_noads = settings.getBoolean("compra_noads", false);
			
			linguaBan = settings.getString("versaob",getString(R.string.versaob));
			
			
			//log mainfragment tex
			locContainer = container;
			
			// The tfragment_ entries form an append-only list of screen names. With tfragment_size
			// 3, this call writes tfragment_3 and stores a size of 4.
			int tfragment_size = 0;

			tfragment_size = settings.getInt("tfragment_size", 0);
		
					
			editor.putString("tfragment_"+tfragment_size, this.getClass().getSimpleName().toString());		
			editor.putInt("tfragment_size", tfragment_size+1);
			// commit writes synchronously, so the new count is stored before the layout is
			// inflated.
			editor.commit();
		    // Inflate the layout for this fragment
		    
		    if(compra_noads==false){
		    // The layout with an ad slot is used only when the no-ads purchase flag is false; the
		    // later ad block depends on the same flag to find adView.
		    view = inflater.inflate(R.layout.dicionario_fragment, container, false);
		    }  
		    else{
		view = inflater.inflate(R.layout.dicionario_fragment_noads, container, false);    	
		    }
			
			
			tl = (LinearLayout) view.findViewById(R.id.linearlayoutdic);
			// Application context used to build the entry views, so they do not hold a reference
			// to the activity.
			mContext = getActivity().getApplicationContext();
			
      	  //configuraçoes da tela - largura do dispositivo
  	    
  	    int larg = 80;   
  	    
  	    //tamanho da tela
  	    Display display = getActivity().getWindowManager().getDefaultDisplay();
  	    // Number of 80-pixel buttons that fit across the screen; for example, 720 px / 80 = 9
  	    // buttons per row.
  	    int coluna = display.getWidth()/larg;
  	    
  	    //capitulos por coluna (largura dos botoes)
  	      
  	    //definindo alfabeto do tabela menu-dic
  	    alfabeto = getActivity().getResources().getStringArray(R.array.alfa_arrays);
  	    
  	    //cria linhas da tabela de capitulos
  	    
  	    float linhasf = (float)alfabeto.length / coluna;
  	    
  	    // Rows needed for all letters, rounded up; for example, 26 letters / 9 columns = 2.89,
  	    // which becomes 3 rows.
  	    int linhas = (int)Math.ceil(linhasf);
  	    
  	    //log
  	    Log.v("Dicionario: ",String.valueOf(linhas));
  	    Log.v("Dicionario: ",String.valueOf(alfabeto.length));

  	    //7.declara o TableRow objeto e TableLayout objeto
  	    
  	    TableLayout tl = (TableLayout) view.findViewById(R.id.tableLayout1);

  	    // Each pass of the following loop fills one row and adds it to the table.
  	    TableRow[] tr = new TableRow[linhas];
  	    capitulos = new Button[alfabeto.length];
  	    
  	    for (int i=0;i<linhas;i++){
	      //8.linha dinamica
  	      tr[i] = new TableRow(getActivity());
  	      
  	      // instancia o TableLayout.LayoutParams objeto lparam1
  	      TableLayout.LayoutParams tableRowParams =
  	        new TableLayout.LayoutParams
  	        (TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
  	      
  	      // definir a margem de extremidade inferior
  	      int leftMargin = 10;
  	      int topMargin = 10;
  	      int rightMargin = 10;
  	      int bottomMargin = 10;
  	      
  	      tableRowParams.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);
  	      tr[i].setLayoutParams(tableRowParams);
  	      
  	     
  	      // definir o preenchimento inferior
  	      tr[i].setPadding(1, 0, 1, 0);
  	      tr[i].setGravity(Gravity.LEFT);
  	      
  	      // The last row takes whatever letters remain instead of a full row. With 26 letters and
  	      // 9 columns, row 2 runs j from 19 to 26, which gives 8 buttons.
  	      if(i==(linhas-(1))){
  	    	  
  	    	  // (i+1)*coluna-(coluna-1) equals i*coluna+1, the one-based number of the first
  	    	  // letter in row i.
  	    	  for(int j=((i+1)*coluna-(coluna-1));j<=(alfabeto.length);j++){
  	    		  
  		    	  	capitulos[j-1] = new Button(getActivity());
  		    	  	
  		    	  	bkg_default = capitulos[j-1].getBackground();
  			        capitulos[j-1].setText(alfabeto[j-1]);
  			             
  			        // config do layout
  			        capitulos[j-1].setLayoutParams(new TableRow.LayoutParams(larg, LayoutParams.WRAP_CONTENT));
  			        capitulos[j-1].setTextSize(16);
  			        capitulos[j-1].setPadding(0, 0, 0, 0);
  			        capitulos[j-1].setGravity(Gravity.CENTER);
  			        // The one-based id is what onClick and the query methods subtract one from to
  			        // index alfabeto and capitulos.
  			        capitulos[j-1].setId(j);
  			        capitulos[j-1].setOnClickListener(btncapitulos);
  			        tr[i].addView(capitulos[j-1]);
  			        
  	    	  }  
  	      }
  	      else{
  	    	  
  	    	  // Full rows hold one-based letters i*coluna+1 through (i+1)*coluna; for example, row
  	    	  // 0 with 9 columns holds letters 1 to 9.
  	    	  for(int j=((i+1)*coluna-(coluna-1));j<=(i+1)*coluna;j++){
  	    	  
  	    	  	capitulos[j-1] = new Button(getActivity());
  	    	  	
  		        capitulos[j-1].setText(alfabeto[j-1]);
  		             
  		        // config do layout
  		        capitulos[j-1].setLayoutParams(new TableRow.LayoutParams(larg, LayoutParams.WRAP_CONTENT));
  		        capitulos[j-1].setTextSize(16);
  		        capitulos[j-1].setPadding(0, 0, 0, 0);
  		        capitulos[j-1].setGravity(Gravity.CENTER);
  		        capitulos[j-1].setId(j);
  		        capitulos[j-1].setOnClickListener(btncapitulos);
  		        tr[i].addView(capitulos[j-1]);
  	    	 }
  	      }
  	      
  		    //10.adiciona tablerow
  	      tl.addView(tr[i], new TableLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));
  	    }
  	    
     	 //mostrar os termos da primeira letra
      	    
      	    //preparar banco de dados
     	if(linguaBan.contentEquals("portuguese") || linguaBan.contentEquals("kja") || linguaBan.contains("sqlite")){
        	    
      	    // Portuguese, kja and sqlite versions read through BibleDatabaseHelper and mostradic; every
      	    // other version reads through PlayServicesDatabaseHelper and mostradicEn. The click listener
      	    // repeats this same test, so both places must agree about which helper was opened
      	    // here.
      	    myDbHelper = new BibleDatabaseHelper(getActivity());
      	      
  	        // A failure to prepare the database file becomes an Error, which ends the screen
  	        // rather than showing an empty list.
  	        try {
  	      	  
  	      	  myDbHelper.prepareDatabase();
  	      	  
  	        	} catch (IOException ioe) {
  	 
  	        		throw new Error("Unable to create database");
  	 
  	        	}
  	 
  	        	try {
  	 
  	        		// This branch opens its helper read-only; the query method still asks the
  	        		// helper for getWritableDatabase.
  	        		myDbHelper.openReadOnly();
  	 
  	        	}catch(SQLException sqle){
  	 
  	        		throw sqle;
  	 
  	        	}
  	        	
  		 //acessar banco
  		  
  		  mostradic(mContext, 1);
  		  capitulos[0].setPressed(true);
     	} 
     	else{
     		
     		// Versions other than portuguese, kja or sqlite use this helper and mostradicEn; the
     		// click listener repeats the same test.
     		myDbDicHelper = new PlayServicesDatabaseHelper(getActivity());
        	      
      	    try {
      	      
      	    	myDbDicHelper.prepareDatabase();
      	      
      	        } catch (IOException ioe) {
      	 
      	        		throw new Error("Unable to create database");
      	 
      	        	}
      	 
      	        	try {
      	 
      	        		myDbDicHelper.openDatabase();
      	 
      	        	}catch(SQLException sqle){
      	 
      	        		throw sqle;
      	 
      	        	}
      	        	
      		 //acessar banco
      		  
      		  mostradicEn(mContext, 1);
      		  capitulos[0].setPressed(true);
     		
     	}
     	
	 	    //anuncios
	 	    
	 	    if(compra_noads==true){
	 		   
	 	    }
	 	    else{
	 		// adView is looked up only in the ad layout, so it stays null when ads are off, and
	 		// the lifecycle methods check for that null.
	 		adView = (AdView) view.findViewById(R.id.adView);
	 		    
	 		AdRequest adRequest = new AdRequest.Builder().build();
	 		adView.loadAd(adRequest);	      	
	 	    }
	 	   
	      	return view;
	      	  
	    }
	   	
	
     //onclick btncapitulos
    
   
    private View.OnClickListener btncapitulos = new View.OnClickListener() {
       
      @Override
      public void onClick(View v) {
    	  
    	  
      	// Only the clicked button stays in the pressed state, which gives the letter grid a
      	// single-selection look.
      	for(int i=0;i<alfabeto.length;i++){
      		
      		if(i==(v.getId()-1)){
      			capitulos[i].setPressed(true);
      		}
      		else{
      			capitulos[i].setPressed(false);
      		}
      		
      	}
    
      //mostrar os termos da letra escolhida
        
      if(linguaBan.contentEquals("portuguese") || linguaBan.contentEquals("kja") || linguaBan.contains("sqlite")){
        	    
      	    //acessar banco
        	      
      	        mostradic(v.getContext(), v.getId());
      	        
     	} 
     	else{
     		
      	   	    //acessar banco
      		  
      		    mostradicEn(v.getContext(), v.getId());
      		    
     		
     	}
       
          } // --- END FUNCTION --- //
         
         }; // --- END OF "btncapitulos" LISTENER --- //
         

        

        /**
         * *FUNCTION* : "mostradic".
         *
         * carrega do banco de dados os termos do dicionario que comecam com a letra indicada
         */
    	    
	private void mostradic(android.content.Context context, Integer indletra) {	
		
		// Clears the previous letter's entries before the new ones are added.
		tl.removeAllViews();
		
		  try{
		     			//consulta sql para carregar os termos que comecam com a letra
		                SQLiteDatabase myDbw= myDbHelper.getWritableDatabase();

	                    Integer capbanco = 0;

	                    // Closes the cursor from the previous letter, or from the other query
	                    // method, before this one replaces it.
	                    if (Query != null) {
	                    	Query.close();
	                    }
	                    // Selects terms that begin with the letter, in ascending order. The letter
	                    // text is joined straight into the selection string, so any quote in the
	                    // alfa_arrays resource would break the SQL.
	                    Query = myDbw.query("dicionario", new String[] {"termo","descricao"}, "termo like '"+ alfabeto[indletra - 1] +"%'", null, null, null, "termo ASC");
	                    
	                    // The count sizes every array below; zero rows give empty arrays and an
	                    // empty list.
	                    final int qtdd = Query.getCount();
	                    
	                    resultados = Integer.valueOf(qtdd);
	                    
	                    resultTitulo = new String[qtdd];
	                    resultTexto = new String[qtdd];
	                    
	                    livro = new String[qtdd];
	                    cap = new Integer[qtdd];
	                    ver = new Integer[qtdd];
	                    
						for(int m=0;m<qtdd;m++){

							Query.moveToPosition(m);
							
							// The book comes from the descricao column, the same text that the
							// chapter and verse are parsed from.
							livro[m] = Convertfunctions.getLivroDic(Query.getString(1));

							//como pegar capitulo e versiculo da string de referencia
							
							String buffer[] = Query.getString(1).split(":");
							
							// Chapter and verse default to 1, and keep that value when the text
							// has no colon or a parse fails.
							cap[m] = 1;
							ver[m] = 1;
							
							if(buffer.length>=2){

								try{
									
									// The chapter is the last two characters before the first
									// colon, with spaces, commas, ')' and '.' removed. For "see Gn
									// 12:3", "12" gives 12. For "Gn 5:1", " 5" gives 5.
									cap[m] = Integer.parseInt(buffer[0].substring(buffer[0].length()-2,buffer[0].length()).replace(" ", "").replace(",", "").replace(")", "").replace(".", ""));
								
								}catch(NumberFormatException nfe) {
									
									cap[m] = 1;	
									
					                System.out.println("NumberFormatException: " + nfe.getMessage());
					                
					            }
							
								// The verse comes from the first 1, 2 or 3 characters after the
								// first colon, depending on how long that text is. For example,
								// "3" gives 3, "15" gives 15 and "3, 7" gives "3, ", which becomes
								// 3. Text after a second colon is ignored.
								if(buffer[1].length()<=1){
									
									try{
										
										ver[m] = Integer.parseInt(buffer[1].substring(0,1).replace(" ", "").replace(",", "").replace(")", "").replace(".", ""));
									
									}catch(NumberFormatException nfe) {
										
										ver[m] = 1;
										
						                System.out.println("NumberFormatException: " + nfe.getMessage());
						                
						            }
									
									
								}
								else{
									
									if(buffer[1].length()==2){
										  
										try{
											
											ver[m] = Integer.parseInt(buffer[1].substring(0,2).replace(" ", "").replace(",", "").replace(")", "").replace(".", ""));
										
										}catch(NumberFormatException nfe) {
											
											ver[m] = 1;
											
							                System.out.println("NumberFormatException: " + nfe.getMessage());
							                
							            }
										
										
									}
									else{
										 
										try{
											
											ver[m] = Integer.parseInt(buffer[1].substring(0,3).replace(" ", "").replace(",", "").replace(")", "").replace(".", ""));
										
										}catch(NumberFormatException nfe) {
											
											ver[m] = 1;
											
							                System.out.println("NumberFormatException: " + nfe.getMessage());
							                
							            }
										
										
									}
								}

							}

							// Column 0 (termo) is the heading and column 1 (descricao) is the body
							// shown under it.
							resultTitulo[m] = Query.getString(0);
							resultTexto[m] = Query.getString(1);
							
						}
						
						// The view arrays are rebuilt for each letter, so earlier entry views are
						// no longer referenced.
						diclay = new LinearLayout[qtdd];
						dictit = new TextView[qtdd];
						dictex = new TextView[qtdd];
						
		 				for (int m = 0; m < resultados; m++) {
		 					
		 					Log.v("Dicionario ",resultTitulo[m]);
		 					
		 					diclay[m] = new LinearLayout(mContext);
		 					diclay[m].setOrientation(LinearLayout.VERTICAL);
		 					diclay[m].setPadding(20, 0, 20, 0);
		 					// Only this method attaches the entry click listener; rows built by
		 					// mostradicEn do not respond to taps.
		 					diclay[m].setOnClickListener(btndiclay);
		 					// The id is the result position, which btndiclay uses to index livro,
		 					// cap and ver.
		 					diclay[m].setId(m);
		 					
		 					dictit[m] = new TextView(mContext);
		 					dictit[m].setText(resultTitulo[m]);
		 					dictit[m].setTextSize(20);
		 					dictit[m].setTypeface(Typeface.DEFAULT_BOLD);
		 					dictit[m].setTextColor(Color.BLACK);
		 					
		 					dictex[m] = new TextView(mContext);
		 					dictex[m].setText(resultTexto[m]);
		 					dictex[m].setTextColor(Color.BLACK);
		 					
		 					// A 2-pixel black line separates entries.
		 					View linha = new View(mContext);
		 					linha.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 2));
		 					linha.setBackgroundColor(Color.rgb(0, 0, 0));
		 					linha.setPadding(0, 20, 0, 20);
		 					
		 					diclay[m].addView(dictit[m]);
		 					diclay[m].addView(dictex[m]);
		 					diclay[m].addView(linha);
		 					
		 					tl.addView(diclay[m]);
		 				}
		  	
				} catch (Exception e) {
					// Any failure while querying or building the views is logged, and the entries
					// added before the failure stay on screen.
					Log.e("Dicionario", "Erro ao carregar dicionario", e);
				}	
    	
    	}
    
    /**
     * Same steps as mostradic, but it reads through myDbDicHelper, matches a different term prefix
     * and adds no click listener to entries.
     */
    private void mostradicEn(android.content.Context context, Integer indletra) {	
		
		tl.removeAllViews();
		
		  try{
		     			//consulta sql para carregar os termos que comecam com a letra
		                SQLiteDatabase myDbw= myDbDicHelper.getWritableDatabase();

	                    Integer capbanco = 0;

	                    if (Query != null) {
	                    	Query.close();
	                    }
	                    // The pattern puts three spaces before the letter, so it matches only
	                    // terms stored with that leading padding; the log line below shows the
	                    // pattern without the spaces.
	                    Query = myDbw.query("dicionario", new String[] {"termo","descricao"}, "termo like '   "+ alfabeto[indletra - 1] +"%'", null, null, null, "termo ASC");
	                    
	                    Log.v("Dicionario","termo like '"+ alfabeto[indletra - 1] +"%'");
	                    final int qtdd = Query.getCount();
	                    
	                    resultados = Integer.valueOf(qtdd);
	                    
	                    resultTitulo = new String[qtdd];
	                    resultTexto = new String[qtdd];
	                    
	                    livro = new String[qtdd];
	                    cap = new Integer[qtdd];
	                    ver = new Integer[qtdd];
	                    
						for(int m=0;m<qtdd;m++){

							Query.moveToPosition(m);
							
							livro[m] = Convertfunctions.getLivroDic(Query.getString(1));

							//como pegar capitulo e versiculo da string de referencia
							
							String buffer[] = Query.getString(1).split(":");
							
							cap[m] = 1;
							ver[m] = 1;
							
							if(buffer.length>=2){

								try{
									
									cap[m] = Integer.parseInt(buffer[0].substring(buffer[0].length()-2,buffer[0].length()).replace(" ", "").replace(",", "").replace(")", "").replace(".", ""));
								
								}catch(NumberFormatException nfe) {
									
									cap[m] = 1;	
									
					                System.out.println("NumberFormatException: " + nfe.getMessage());
					                
					            }
							
								if(buffer[1].length()<=1){
									
									try{
										
										ver[m] = Integer.parseInt(buffer[1].substring(0,1).replace(" ", "").replace(",", "").replace(")", "").replace(".", ""));
									
									}catch(NumberFormatException nfe) {
										
										ver[m] = 1;
										
						                System.out.println("NumberFormatException: " + nfe.getMessage());
						                
						            }
									
									
								}
								else{
									
									if(buffer[1].length()==2){
										  
										try{
											
											ver[m] = Integer.parseInt(buffer[1].substring(0,2).replace(" ", "").replace(",", "").replace(")", "").replace(".", ""));
										
										}catch(NumberFormatException nfe) {
											
											ver[m] = 1;
											
							                System.out.println("NumberFormatException: " + nfe.getMessage());
							                
							            }
										
										
									}
									else{
										 
										try{
											
											ver[m] = Integer.parseInt(buffer[1].substring(0,3).replace(" ", "").replace(",", "").replace(")", "").replace(".", ""));
										
										}catch(NumberFormatException nfe) {
											
											ver[m] = 1;
											
							                System.out.println("NumberFormatException: " + nfe.getMessage());
							                
							            }
										
										
									}
								}

							}

							resultTitulo[m] = Query.getString(0);
							resultTexto[m] = Query.getString(1);
							
						}
						
						diclay = new LinearLayout[qtdd];
						dictit = new TextView[qtdd];
						dictex = new TextView[qtdd];
						
		 				for (int m = 0; m < resultados; m++) {
		 					
		 					Log.v("Dicionario ",resultTitulo[m]);
		 					
		 					diclay[m] = new LinearLayout(mContext);
		 					diclay[m].setOrientation(LinearLayout.VERTICAL);
		 					diclay[m].setPadding(20, 0, 20, 0);
		 					diclay[m].setId(m);
		 					
		 					dictit[m] = new TextView(mContext);
		 					dictit[m].setText(resultTitulo[m]);
		 					dictit[m].setTextSize(20);
		 					dictit[m].setTypeface(Typeface.DEFAULT_BOLD);
		 					dictit[m].setTextColor(Color.BLACK);
		 					
		 					dictex[m] = new TextView(mContext);
		 					dictex[m].setText(resultTexto[m]);
		 					dictex[m].setTextColor(Color.BLACK);
		 					
		 					View linha = new View(mContext);
		 					linha.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 2));
		 					linha.setBackgroundColor(Color.rgb(0, 0, 0));
		 					linha.setPadding(0, 20, 0, 20);
		 					
		 					diclay[m].addView(dictit[m]);
		 					diclay[m].addView(dictex[m]);
		 					diclay[m].addView(linha);
		 					
		 					tl.addView(diclay[m]);
		 				}
		  	
				} catch (Exception e) {
					Log.e("Dicionario", "Erro ao carregar dicionario", e);
				}	
    	
    	}

    
    /**
     * Opens the main reading screen at the reference parsed from the tapped entry.
     */
    private View.OnClickListener btndiclay = new View.OnClickListener() {
        
		      @Override
		      public void onClick(View v) {
       
  	

      // The view id is the result index assigned in mostradic, so it points into the arrays of the
      // most recent query.
      Integer position = v.getId();

      editor.putString("livro", livro[position]);
      editor.putInt("cap", cap[position]);
      editor.putInt("ver", ver[position]);
      editor.commit();
      // commit first writes the new position, and then the backup manager is told that the
      // preferences changed.
      backupManager.dataChanged();
      FragmentTransaction transaction = getActivity()
	    		  .getSupportFragmentManager()
	    		  .beginTransaction();
      // The main screen replaces this fragment in the same container and goes on the back stack,
      // so Back returns to the dictionary.
      transaction.replace(locContainer.getId(),
	    		new MainFragment()).addToBackStack(null).commit();
        	 
        } //--- END OF FUNCTION -- //
       
       }; //--- END OF "btndiclay" LISTENER --- //
          
       
	/**
	 * Releases the ad together with the view and clears the field, so onDestroy will not destroy
	 * it a second time.
	 */
	@Override
	public void onDestroyView() {
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroyView();
	}

    /**
     * Closes whichever database helpers were created; the adView check skips the ad if
     * onDestroyView already released it.
     */
    @Override
	public void onDestroy() {
    	
    	if (myDbHelper != null) {
			myDbHelper.close();
		}
    	
    	if (myDbDicHelper != null) {
			myDbDicHelper.close();
		}
		
		if (adView != null) {
		      adView.destroy();
		    }
		super.onDestroy();
	}
    
    /**
     * Pauses ad activity while the fragment is not in the foreground; adView is null when ads are
     * off.
     */
    @Override
	public void onPause() {
		
		if (adView != null) {
		      adView.pause();
		    }
		super.onPause();
	}
    
    /**
     * Resumes the ad paused in onPause.
     */
    @Override
	public void onResume() {
		
		if (adView != null) {
		      adView.resume();
		    }
		super.onResume();
	}
    
    @Override
    public void onStart() {
    	
    	
            super.onStart();
    }
    
  
    
    /**
     * Closes both helpers on every stop; only onCreateView opens them again.
     */
    @Override
    public void onStop() {
    	
    
            super.onStop();
            
        	if (myDbHelper != null) {
    			myDbHelper.close();
    		}
        	if (myDbDicHelper != null) {
    			myDbDicHelper.close();
    		}
            
    }
    
} // --- END OF FRAGMENT --- //
