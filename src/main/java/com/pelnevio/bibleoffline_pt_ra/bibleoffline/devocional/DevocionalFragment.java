/*
 * Shows a daily Bible verse, chosen by day of the year from the verseswidget string array of
 * "book|chapter|verse" entries and looked up in the bible table. The verse is then shown, copied
 * or shared. AtualizaDevocional fills the shared fields frase, livrc, cap and ver, which the copy,
 * share and tap listeners read later. The menu steps the day index back or forward, and tapping
 * the verse writes its location to the "Options" preferences before opening MainFragment. Each
 * view creation also appends this class to a fragment stack kept in preferences, and ads load only
 * when the no-ads purchase flag is false.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.devocional;

import android.annotation.SuppressLint;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.fragment.app.Fragment;
import androidx.appcompat.app.AlertDialog;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import app.db.BibleDatabaseHelper;
import com.pelnevio.bibleoffline_pt_ra.android.resources.Convertfunctions;
import app.bible.ui.AppListAdapter;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainFragment;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class DevocionalFragment extends Fragment {

	private AdView adView;
	ShareDialog shareDialog;
	CallbackManager callbackManager;
	BibleDatabaseHelper myDbHelper;
	TextView vday;
	/**
	 * Null until AtualizaDevocional finds a row; a failed lookup leaves the previous values in
	 * place.
	 */
	String frase,ver,cap,livrc,linguaBan;
	String[] verses,mTestArray;
	MenuItem modeMenuItem;
	private Menu optionsMenu;	
	private SharedPreferences settings;
	public static final String PREFS_NAME = "Options";
	Boolean compra_noads;
	private BackupManager backupManager;
	private Context mContext;
	private SharedPreferences.Editor editor;
	private static final String TEXT_FRAGMENT = "DEVOCIONAL_FRAGMENT";
	private ViewGroup locContainer;
	/**
	 * One-based day index into the verseswidget array, first taken from the day-of-year format and
	 * then moved by the menu buttons.
	 */
	Integer hoje;
	View view;

	/**
	 * This is an instance method, so a fragment must already exist to call it; the text is stored
	 * in the new fragment's arguments under TEXT_FRAGMENT.
	 */
	public DevocionalFragment newInstance(String text) {

		DevocionalFragment mFragment = new DevocionalFragment();
		Bundle mBundle = new Bundle();
		mBundle.putString(TEXT_FRAGMENT, text);
		mFragment.setArguments(mBundle);

		return mFragment ;

	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu (true);
		// The retained instance keeps its fields across activity recreation, so onCreate does not
		// run again, but onCreateView does and resets hoje to today.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        // The SDK is initialised before ShareDialog is built; callbackManager later receives
        // results in onActivityResult.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(this);
		
		mContext = getActivity().getApplicationContext();
		// Backup das Preferencias
		backupManager = new BackupManager(mContext);
		// Controle das Preferência 
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.commit();
		// Resgata Preferencia Compra para remover AD
		compra_noads = settings.getBoolean("compra_noads",false); 
		linguaBan =  settings.getString("versaob", getString(R.string.versaob));
		locContainer = container;
		/** Define o Tamanho da Pilha de Fragments*/
		
		Integer tfragment_size = settings.getInt("tfragment_size", 0);
		
		editor.putString("tfragment_"+tfragment_size, this.getClass().getSimpleName());
		tfragment_size ++;
		
		editor.putInt("tfragment_size", tfragment_size);
		editor.commit();
		/** Fim */

		if (!compra_noads) {
		view = inflater.inflate(R.layout.devocional_ads, container, false);
		}else{
		view = inflater.inflate(R.layout.devocional_noads, container, false);
		}
 		
 		verses = getActivity().getResources().getStringArray(R.array.verseswidget);
		
		vday = (TextView) view.findViewById(R.id.verseday);
		vday.setOnClickListener(btnvdayListener);
		
		// Pattern "D" gives the day in the year, 1 to 366; for example, 1 February gives "32".
		SimpleDateFormat sdf = new SimpleDateFormat("D");
		String julianD = sdf.format(new Date());
		hoje = Integer.valueOf(julianD);
		AtualizaDevocional(hoje);

		ImageButton btncopiar = (ImageButton) view.findViewById(R.id.imagecopiar);
		btncopiar.setOnClickListener(btncopiarListener);

		ImageButton btnshare = (ImageButton) view.findViewById(R.id.imageshare);
		btnshare.setOnClickListener(btnshareListener);
		
		if (!compra_noads) {
			adView = (AdView) view.findViewById(R.id.adView); // Carrega Ad
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest); // Processa Anuncios
			
		}
		return view;
	}

	@SuppressLint("NewApi") private View.OnClickListener btncopiarListener = new View.OnClickListener()  { 
		public void onClick(View v) {

			// Uses the older android.text clipboard API, which takes plain text through setText.
			ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
			String url = getString(R.string.app_name);

			String shareText = frase + " - " + url;
			clipboard.setText(shareText);

			Snackbar.make(getView(),getString(R.string.copiarm), Snackbar.LENGTH_SHORT).show();
		}

	};
	private View.OnClickListener btnvdayListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				
			// If no verse has loaded, ver is null and Integer.valueOf throws; the empty catch then
			// skips the save and the navigation.
			editor.putInt("ver", Integer.valueOf(ver));
			editor.putInt("cap", Integer.valueOf(cap));
			editor.putString("livro", livrc);
			editor.commit();

			backupManager.dataChanged();
			
				// Replaces the container this view was inflated into and adds the change to the
				// back stack, so Back returns to the devotional.
				getActivity()
				.getSupportFragmentManager()
				.beginTransaction()
				.replace(locContainer.getId(), new MainFragment()).addToBackStack(null).commit();
			}catch(Exception e){
			}
		}
	};

	private View.OnClickListener btnshareListener = new View.OnClickListener()   { 
		// A field of the listener instance, cleared at the start and end of each click.
		String shareText = "";
		public void onClick(View v) {
			shareText = "";

			String url = getString(R.string.app_name);

			// With the "kja" version the fixed label replaces the app name as the suffix.
			if (linguaBan.contentEquals("kja")){ url = "Bíblia KJA Offline"; }

			shareText = frase + " - " + url;
			
			// The ad stays invisible while the share list is open and while a Facebook screenshot
			// is taken; the dialog's item handler makes it visible again.
			if (!compra_noads) {
				adView.setVisibility(View.INVISIBLE);
				}
			share(shareText);
			shareText = null;

		}
	};	


	/**
	 * Reopens the database on every call and closes it in both the success path and the failure
	 * path.
	 */
	public void AtualizaDevocional(Integer data){
		
		myDbHelper = new BibleDatabaseHelper(mContext);
		// Display names of the books in the current version's language, indexed by
		// Convertfunctions.getIndexBible.
		mTestArray = Convertfunctions.langlivros(linguaBan,mContext);
		
		try {
			myDbHelper.prepareDatabase();
		} catch (IOException ioe) {
			// An IOException from preparation is turned into an Error, which stops the app instead
			// of showing an empty verse.
			throw new Error("Unable to create database");
		}

		try {
			myDbHelper.openReadOnly();
		} catch (SQLException sqle) {
			throw sqle;
		}
		String[] bases = mContext.getResources().getStringArray(R.array.verseswidget);
		String[] selecionado;
		
		 // Wraps only once; if the array has 365 entries, day 366 becomes 1.
		 if (data > bases.length){
		 data = data - bases.length ;}
		 
		 // The index is data-1 because day numbers start at 1; the parts are book code, chapter
		 // and verse, in that order.
		 selecionado = bases[data-1].split("\\|");
			 Cursor Query = null;
			 try {
				 SQLiteDatabase database = myDbHelper.getWritableDatabase();
				 Query = database.query("bible", new String[] { "livro", "capitulo", "versiculo",
						 "texto" }, "livro = " + "'" + selecionado[0] + "'" + " and "
								 + "capitulo = " + "'" + selecionado[1] + "'" + " and "
								 + "versiculo = " + "'" + selecionado[2] + "'" , null, null, null, null);
				 // With no matching row, getString throws and the catch below runs, leaving the
				 // text on screen unchanged.
				 Query.moveToPosition(0);
				 livrc = Query.getString(0);
				 // livrc keeps the raw book code for the tap handler, while the displayed name
				 // comes from the language array.
				 String livro = mTestArray[Convertfunctions.getIndexBible(Query.getString(0))];
				 cap = Query.getString(1);
				 ver = Query.getString(2);
				 // Replaces each Unicode replacement character U+FFFD in the stored text with "à".
				 String texto = Query.getString(3).replace("\uFFFD", "à");
				 frase =  livro + " - " + cap + "." + ver + ": " + texto;
				
				vday.setText(frase);
				
				Query.close();
				myDbHelper.close();	
				
			} catch (Exception e) {
				if (Query != null) {
					Query.close();
				}
				myDbHelper.close();
				
				
			}
	}
	
	// Efetua o print na tela, cria o bitmap para share
	public Bitmap takeScreenshot() {
		// The copy is made before the cache is disabled, because disabling it releases the cached
		// bitmap.
		View rootView = getActivity().findViewById(android.R.id.content).getRootView();
		rootView.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
		rootView.setDrawingCacheEnabled(false);
		Log.v("Tamnho da Imagem:",bitmap.getWidth() + " " + bitmap.getHeight());
		return bitmap;
	}

	// Efetua o compartilhamento com as redes sociais, intent a menos que seja Facebook que sera processado a API facebook		
	public void share(String msg) {
		// A final copy so the anonymous dialog listener can capture the message.
		final String mes = msg;
		final Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		 
		sendIntent.setType("text/plain");
		// Lists every activity that accepts a text/plain send; the list is reversed before it is
		// shown in the chooser.
		final List<ResolveInfo> activities = getActivity().getPackageManager()
				.queryIntentActivities(sendIntent, 0);
		Collections.reverse(activities);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.share));
		final AppListAdapter adapter = new AppListAdapter(getActivity(), R.layout.list_action, activities.toArray());
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ResolveInfo info = (ResolveInfo) adapter.getItem(which);

				// Any package whose name contains "facebook" gets a screenshot photo through
				// ShareDialog instead of text; when canShow is false, nothing is shared.
				if (info.activityInfo.packageName.contains("facebook")) {
				  if (ShareDialog.canShow(SharePhotoContent.class)) {
					Bitmap image = takeScreenshot();
				    SharePhoto photo = new SharePhoto.Builder()
				    .setBitmap(image)
				    .build();
				 
				    SharePhotoContent content = new SharePhotoContent.Builder()
				    .addPhoto(photo)
				    .build();
				    
				 shareDialog.show(content);
				    
				  }

				
				} else {
					// An explicit intent aimed at the chosen activity, so no second system chooser
					// appears.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.setClassName(info.activityInfo.packageName,info.activityInfo.name);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, mes);
						getActivity().startActivity(intent);
						
					}
				// Restores the ad that the share button hid.
				if (!compra_noads) {
					adView.setVisibility(View.VISIBLE);
				}
				

			 }
			});

		AlertDialog alertDialog = builder.create();
		
		 alertDialog.show();
	}
	
	//Controle de Botões de Menu, para avançar ou voltar data do devocional
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
	{
		optionsMenu = menu;
		inflater.inflate(R.menu.devocional_menu, menu);
		modeMenuItem =   menu.findItem(R.id.devocional_data);
		// The date title is initialised to today's date, in the same dd/MM form the menu buttons
		// produce.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");
		String currentDateandTime = sdf.format(new Date());
		modeMenuItem.setTitle(currentDateandTime);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	boolean returnValue = true;
	 // The base date is in 2013, a non-leap year; adding hoje-1 days turns the index into a date,
	 // so hoje 60 gives 01/03.
	 String dt = "2013-01-01";  
     SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
     
     Calendar c = Calendar.getInstance();

     try {
			c.setTime(sdf.parse(dt));
		} catch (ParseException e) {
			e.printStackTrace();
		}  
     
     SimpleDateFormat sdf1;
     SimpleDateFormat sdf2;
     String output,output2;
 	 switch (item.getItemId()) {
     case R.id.devocional_voltar:
    	 hoje = hoje - 1;
    	 // Going back from day 1 jumps to 365.
    	 if (hoje <= 0) {hoje = 365 ;} // Reinicia contagem após 365 dias.
    	 AtualizaDevocional(hoje);
    	 c.add(Calendar.DATE, hoje-1);  
    	 sdf1 = new SimpleDateFormat("dd/MM");
         output= sdf1.format(c.getTime());
         modeMenuItem.setTitle(output);
       break;
     case R.id.devocional_avancar:
    	 // No wrap is applied here; AtualizaDevocional maps indices past the array length, while
    	 // the title date uses the raw value.
    	 hoje = hoje + 1;
         AtualizaDevocional(hoje);
    	 c.add(Calendar.DATE, hoje-1);  
    	 sdf2 = new SimpleDateFormat("dd/MM");
         output2= sdf2.format(c.getTime());
    	 modeMenuItem.setTitle(output2);
       break;
     default:
       returnValue = super.onOptionsItemSelected(item);
       break;
     }
 	return returnValue;
	}
	
	@Override
	public void onStart() {
		super.onStart();

	
	}
	@Override
	public void onStop() {
		super.onStop();
		// Closes the helper opened by the last AtualizaDevocional call if the fragment stops.
		if (myDbHelper != null) {
			myDbHelper.close();
		}
	}
	
	@Override
	public void onDestroyView() {
		// Nulling the field after destroy makes the check in onDestroy skip a second destroy.
		if (adView != null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (myDbHelper != null) {
			myDbHelper.close();
		}

		super.onDestroy();
		// Destroy the AdView.
		if (adView != null) {
			adView.destroy();
		}
	}

	@Override
	public void onPause() {
		// Pauses the ad with the fragment; onResume resumes it before the view comes back.
		if (adView != null) {
			adView.pause();
		}
		super.onPause();

	}

	@Override
	public void onResume() {
		if (adView != null) {
			adView.resume();
		}
		super.onResume();
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	        try {
	            // Forwards activity results to the Facebook callback manager; any exception it
	            // throws is ignored.
	            callbackManager.onActivityResult(requestCode, resultCode, data);
	        } catch (Exception e) {
	        }
	}

}
