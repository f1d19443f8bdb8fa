/*
 * Shows one of several journeys on a Google map, chosen by the index stored under "mapa" in the
 * "Options" preferences, and lets the user move between journeys or jump to a verse. onCreateView
 * reads the preferences and inflates a layout with or without an ad banner, then asks for the map
 * asynchronously; the map callback runs setUpMap, which centres the camera and draws one numbered
 * marker per stop, joined by a polyline. Tapping a marker opens a dialog that can store a book,
 * chapter and verse and open MainFragment. The toolbar spinner and the back and forward items
 * change the stored index and replace this fragment with a new MapaFragment.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.mapa;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.MainFragment;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

public class MapaFragment extends Fragment implements GoogleMap.OnMarkerClickListener {
	
	private static final String TAG = "MyActivity";
	private GoogleMap map;
	private SupportMapFragment fragment;
	
	private static final String TEXT_FRAGMENT = "MAPA_FRAGMENT";
	public static final String PREFS_NAME = "Options";
	Boolean config_first;
	Boolean compra_noads;
	private ViewGroup locContainer;
	private Menu optionsMenu;
	Integer total;
	private BackupManager backupManager;
	/**
	 * Markers added by setUpMap, in the same order as ViagemPontos, so a marker's array index is
	 * its stop number.
	 */
	Marker point[];
	String Viagem[];
	String ViagemPontos[];
	/**
	 * Snippet fields of the marker tapped last, kept in a field so the "go to verse" button
	 * listener can read them when it is pressed.
	 */
	String tokensc[];
	String linguaBan;
	/**
	 * Index of the shown journey, used both into the viagem array and into Caminhos.
	 */
	Integer mapa;
	private SharedPreferences settings;
	private SharedPreferences.Editor editor;
	private AdView adView;
	Spinner spinner;
	/**
	 * The layout inflated for this instance.
	 */
	private View view;
	/**
	 * Set to 1 by the back and forward items before they replace the fragment, so that the spinner
	 * listener, fired by their setSelection call, does not start a second replacement; onResume
	 * resets it to 0.
	 */
	Integer clicado;
	Drawable drawable[];
	
	/**
	 * Marker icons in stop order; setUpMap uses marcador[i] for stop i, so a journey can show at
	 * most 40 stops.
	 */
	int marcador[] = { R.drawable.marker1, R.drawable.marker2,
			R.drawable.marker3, R.drawable.marker4, R.drawable.marker5,
			R.drawable.marker6, R.drawable.marker7, R.drawable.marker8,
			R.drawable.marker9, R.drawable.marker10, R.drawable.marker11,
			R.drawable.marker12, R.drawable.marker13, R.drawable.marker14,
			R.drawable.marker15, R.drawable.marker16, R.drawable.marker17,
			R.drawable.marker18, R.drawable.marker19, R.drawable.marker20,
			R.drawable.marker21, R.drawable.marker22, R.drawable.marker23,
			R.drawable.marker24, R.drawable.marker25, R.drawable.marker26,
			R.drawable.marker27, R.drawable.marker28, R.drawable.marker29,
			R.drawable.marker30, R.drawable.marker31, R.drawable.marker32,
			R.drawable.marker33, R.drawable.marker34, R.drawable.marker35,
			R.drawable.marker36, R.drawable.marker37, R.drawable.marker38,
			R.drawable.marker39, R.drawable.marker40, };
	
	/**
	 * Stop arrays for each journey, indexed by mapa, so mapa must also stay below the length of
	 * this array.
	 */
	int Caminhos[] = { R.array.Paulo1, R.array.Paulo2, 
			R.array.Paulo3, R.array.Paulo4 };
	
	/**
	 * Builds a separate fragment whose arguments hold the given text under the TEXT_FRAGMENT key;
	 * it does not change this instance.
	 */
	public MapaFragment newInstance(String text) {

		MapaFragment mFragment = new MapaFragment();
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
	public void onResume() {
		super.onResume();
		if(adView!=null) adView.resume();
		// A resumed fragment starts with the spinner listener enabled again.
		clicado = 0;
        setUpMapIfNeeded();
	}

	@Override
	public void onDestroyView() {
		// Nulling the banner after destroying it stops onPause, onResume and onDestroy from using
		// it again.
		if(adView!=null) {
			adView.destroy();
			adView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if(adView!=null) adView.destroy();
		super.onDestroy();
		if (map != null) map.clear();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		backupManager = new BackupManager(getActivity());
		settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = settings.edit();
		mapa = settings.getInt("mapa", 0);
		total = getResources().getStringArray(R.array.viagem).length;
		compra_noads = settings.getBoolean("compra_noads", false);
		config_first = settings.getBoolean("config_first", false);
		linguaBan = settings.getString("versaob", getString(R.string.versaob)); 
		locContainer = container;  
		
		int tfragment_size = settings.getInt("tfragment_size",0);
		// Appends this class name to a list stored in the preferences as "tfragment_0",
		// "tfragment_1" and so on, with "tfragment_size" as the count; for example, a count of 2
		// writes "tfragment_2" and stores 3.
		editor.putString("tfragment_"+tfragment_size,this.getClass().getSimpleName().toString());
		editor.putInt("tfragment_size",tfragment_size+1);
		editor.commit();
		
		// The view may still be attached to a container, so it is detached before a new layout
		// is inflated.
		if (view != null) {
		    ViewGroup parent = (ViewGroup) view.getParent();
		    if (parent != null) parent.removeView(view);
		}
		 
		try {
			// Users whose "compra_noads" flag is set get the layout without the ad banner, and the
			// banner lookup below is skipped for them.
			if(!compra_noads) view = inflater.inflate(R.layout.main_mapas_ads,container, false);
			else view = inflater.inflate(R.layout.main_mapas_noads,container, false);
		} catch (InflateException e) {
		}
        
	    // The child SupportMapFragment is found inside the layout just inflated, so this call must
	    // come after inflation.
	    setUpMapIfNeeded();
		
		if(!compra_noads) {
			adView = (AdView) view.findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		return view;
	}

	/***** Sets up the map if it is possible to do so *****/
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (map == null) {
			// Try to obtain the map from the SupportMapFragment.
			((SupportMapFragment) getChildFragmentManager()
					.findFragmentById(R.id.mapview)).getMapAsync(googleMap -> {
				map = googleMap;
				setUpMap();
			});

		}
	}

	/**
	 * Each journey entry and stop entry is split on ";", with longitude in field 3 and latitude in
	 * field 4; a journey entry ending "...;35.2;31.7;7" centres the camera on (31.7, 35.2) at zoom
	 * 7.
	 */
	private void setUpMap() {
		
		// Clearing first removes markers and lines from a previous call so that they are not drawn
		// twice.
		map.clear();
		int i;
		int Caminhoid;
		int totalp;
		
		drawable = new Drawable[40];
	    for(i=0;i<40;i++) drawable[i] = getResources().getDrawable(marcador[i]);
	    
	    Caminhoid= mapa;
		Viagem = getResources().getStringArray(R.array.viagem);
		total = Viagem.length;
		
		String bufferc = Viagem[Caminhoid];
        String[] tokensc = bufferc.split(";");
        float latc = Float.valueOf(tokensc[4]);
        float lngc = Float.valueOf(tokensc[3]);
        
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latc,lngc), Integer.valueOf(tokensc[5])));
        
        // Stops of the chosen journey come from the Caminhos entry at the same index as its viagem
        // entry.
        ViagemPontos = getResources().getStringArray(Caminhos[Caminhoid]);
        totalp = ViagemPontos.length;
        
        point = new Marker[totalp];
        
        PolylineOptions rectOptions = new PolylineOptions();
        rectOptions.color(Color.parseColor("#ff57ce73"));
        
        for(i=0;i<totalp;i++) {
        	String buffer = ViagemPontos[i];
        	String[] tokens = buffer.split(";");
	        float lat = Float.valueOf(tokens[4]);
	        float lng = Float.valueOf(tokens[3]);
	        
	        rectOptions.add(new LatLng(lat,lng));
	        
	        // Field 5 becomes the title and the snippet packs field 6 with fields 0, 1 and 2
	        // (book, chapter, verse), so onMarkerClick can rebuild them by splitting on ";".
	        point[i] = map.addMarker(new MarkerOptions()
	    	.position(new LatLng(lat,lng))
	    	.title(tokens[5])
	    	.snippet(tokens[6]+";"+tokens[0]+";"+tokens[1]+";"+tokens[2])
	    	.icon(BitmapDescriptorFactory.fromResource(marcador[i])));
	        map.setOnMarkerClickListener(this);
        }
        
        // The polyline joins the stops in array order, which draws the route of the journey.
        map.addPolyline(rectOptions);
        
	}

	/**
	 * Finds the tapped marker in the point array and shows a dialog with its title and the text
	 * from the first snippet field; returning true consumes the tap, so the map does not run its
	 * default marker handling.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {		
		for(int i=0;i<point.length;i++) {
			if(marker.equals(point[i])) {
				ViagemPontos[i].split(";");
				AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
	        	dialog.setTitle(point[i].getTitle());
	        	tokensc = point[i].getSnippet().split(";");
	            dialog.setMessage(tokensc[0]);
	            dialog.setCancelable(false);
	            dialog.setPositiveButton(getActivity().getString(R.string.cancel),
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                    	dialog.cancel();
	                    }
	                });
	            // From the snippet "text;book;chapter;verse", this button stores "livro", "cap"
	            // and "ver" and then swaps the container's content for MainFragment, keeping this
	            // map on the back stack.
	            dialog.setNegativeButton(getActivity().getString(R.string.gotoverse),
	     	            new DialogInterface.OnClickListener() {
	     	            public void onClick( final DialogInterface dialog, final int id ) {
	     	            	SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		            		SharedPreferences.Editor editor = settings.edit();
		     	            editor.putInt("cap", Integer.valueOf(tokensc[2]));
	     	            	editor.putInt("ver", Integer.valueOf(tokensc[3]));
	     	            	editor.putString("livro", tokensc[1]);
	     	        		editor.commit();
	     	        		getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new MainFragment()).addToBackStack(null).commit();
	     	            }
	     	        });
	            dialog.show();
	        }
		}
		return true;
	}

	/**
	 * The spinner inside the menu's action view lists the journeys; its listener stores a newly
	 * chosen index and reloads the map fragment.
	 */
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		
		inflater.inflate(R.menu.mapa_menu, menu);
		
		try {
			backupManager = new BackupManager(getActivity());
			settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			editor = settings.edit();
			mapa = settings.getInt("mapa", 0);
		} catch (Exception e) {	
		}
		
		MenuItem modeMenuItem = menu.findItem(R.id.mapa_viagem);
        spinner = (Spinner) MenuItemCompat.getActionView(modeMenuItem).findViewById(R.id.mapa_mode_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(
                    final AdapterView<?> adapterView, final View view, final int position, final long row) {
            	// A position equal to the stored index is ignored, so the spinner's first
            	// selection event, caused by setSelection(mapa) below, does not reload the map.
            	if(position!=mapa && clicado==0) {
	    			editor.putInt("mapa", position);
					editor.commit();
					getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new MapaFragment()).addToBackStack(null).commit();
            	}
            }

            @Override public void onNothingSelected( final AdapterView<?> adapterView ) {
			}
		});
        // Starts the spinner on the shown journey, which keeps the comparison above from firing on
        // creation.
        spinner.setSelection(mapa);
	}
	
	/**
	 * The back and forward items step the stored index and wrap around the ends, then call
	 * dataChanged so the preferences are offered for backup, and load a new MapaFragment in the
	 * same container.
	 */
	@Override public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		switch( item.getItemId() ) {
			case R.id.mapa_voltar:
				try {
				    // Stepping back from the first journey wraps to the last; with 4 journeys,
				    // index 0 becomes 3.
				    if (mapa == 0) {
				    	editor.putInt("mapa",total-1);
				    	try {
				    		spinner.setSelection(total-1);
						    editor.commit(); 
				    	} catch (NullPointerException e) {
				    	}
				    } else {
				    	editor.putInt("mapa",mapa-1);
				    	spinner.setSelection(mapa-1);
						editor.commit(); 
				    }    
				    backupManager.dataChanged();
				    clicado = 1;
					getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new MapaFragment()).addToBackStack(null).commit();
				} catch (Exception e) {
				}
				break;
			case R.id.mapa_avancar:
				try {
					// Stepping forward from the last journey wraps to the first; with 4 journeys,
					// index 3 becomes 0.
					if (mapa.equals(total - 1)) { 
			    		editor.putInt("mapa",0);
			    		spinner.setSelection(0);
					    editor.commit(); 
				    } else {
				    	editor.putInt("mapa",mapa+1);
				    	spinner.setSelection(mapa+1);
						editor.commit(); 
				    }
				    backupManager.dataChanged();
				    clicado = 1;
					getActivity().getSupportFragmentManager().beginTransaction().replace(locContainer.getId(), new MapaFragment()).addToBackStack(null).commit();
				} catch (Exception e) {
				}
				break;
			default:
				result = super.onOptionsItemSelected( item );
				break;
		}
		return result;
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
		// The banner is paused here and resumed in onResume, matching the fragment's visible
		// lifetime.
		if(adView!=null) adView.pause();
		super.onPause();
	}

}
