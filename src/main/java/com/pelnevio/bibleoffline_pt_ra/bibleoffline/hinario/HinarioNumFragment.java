/*
 * Shows a grid of numbered buttons, one for each hymn in the hymnal chosen by the "hino"
 * preference, and saves the tapped number before opening HinarioFragment. onCreateView reads the
 * "Options" preferences and inflates the ad or no-ad layout depending on compra_noads. It then
 * derives the hymn count from the hymnal code and fills tableLayout1 with rows of 80-pixel
 * buttons, each using its hymn number as both label and view id. The tap listener reads that id
 * back, stores it as "hinoid" and notifies the backup service. When ads are shown, the AdView
 * loaded here is paused, resumed and destroyed along with the fragment lifecycle.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.hinario;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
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
import com.pelnevio.bibleoffline_pt_ra.android.ui.animation.SquashAndStretch;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.YourApplication;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import javax.inject.Inject;

public class HinarioNumFragment extends Fragment {

    private AdView adView;
    
	private SharedPreferences.Editor editor;
	private SharedPreferences settings;
	private BackupManager backupManager;
	String hino;
	Integer total;
	/**
	 * Holds the hymn buttons at index number minus one, so the tap listener can set the pressed
	 * state of every one of them.
	 */
	Button[] capitulos;
	Boolean compra_noads;
	View view;

    @Inject SquashAndStretch squashAndStretchAnim;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
        ((YourApplication) getActivity().getApplication()).inject(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		backupManager = new BackupManager(getActivity());
		settings = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
		editor = settings.edit();
		// Hymnal code; when nothing is stored, the "cc" set is used.
		hino       = settings.getString("hino", "cc");
        compra_noads  = settings.getBoolean("compra_noads",false);

        if (!compra_noads) {
            view = inflater.inflate(R.layout.hinario_seletor_num_fragment, container, false);
        } else {
            view = inflater.inflate(R.layout.hinario_seletor_num_fragment_noads, container, false);
        }

		// Maps the hymnal code to its number of hymns; each code is tested separately, so only the
		// line that matches sets total.
		if (hino.contentEquals("hc")){total = 640;}
		if (hino.contentEquals("cc")){total = 581;}
		if (hino.contentEquals("nc")){total = 400;}
		if (hino.contentEquals("hcc")){total = 613;}
		if (hino.contentEquals("ccb")){total = 450;}
		if (hino.contentEquals("adv")){total = 610;}


		int i;
		int larg = 80;

		Display display = getActivity().getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		// Columns are how many 80-pixel buttons fit across the display; for example, a 720-pixel
		// width gives 9 columns.
		int coluna = width / larg;
		float linhasf = (float) (total / (double) coluna);
		// Rows round up so that a partial last row still gets one; 581 hymns over 9 columns is
		// 64.55, which gives 65 rows.
		int linhas = (int) Math.ceil(linhasf);
		TableLayout tl = (TableLayout) view.findViewById(R.id.tableLayout1);
		TableRow[] tr = new TableRow[linhas];
		int j = 1;
		capitulos = new Button[total];										              
		for (i = 0; i < linhas; i++) {
			tr[i] = new TableRow(getActivity());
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
			// The last row runs only up to total instead of filling a whole row; with 581 hymns
			// and 9 columns, row 64 starts at 64*9+1 = 577 and holds 577 to 581.
			if (i == linhas - 1){
				for (j = (i + 1) * coluna - (coluna - 1); j <= total; j++){
					capitulos[j - 1] = new Button(getActivity());
					capitulos[j - 1].setText(String.valueOf(j));
					capitulos[j - 1].setLayoutParams(new TableRow.LayoutParams(larg, LayoutParams.WRAP_CONTENT));
					capitulos[j - 1].setTextSize(16);
					capitulos[j - 1].setPadding(0, 0, 0, 0);
                    capitulos[j - 1].setGravity(Gravity.CENTER);
					// The view id is the hymn number itself, which the tap listener turns back
					// into both the array index and the saved "hinoid".
					capitulos[j - 1].setId(j);
					capitulos[j - 1].setOnClickListener(btncapitulos);
					tr[i].addView(capitulos[j - 1]);
				}
			}else{
				// Each full row i holds numbers i*coluna+1 through (i+1)*coluna, here written as
				// (i+1)*coluna-(coluna-1); with 9 columns, row 0 covers 1 to 9.
				for (j = (i + 1) * coluna - (coluna - 1); j <= (i + 1) * coluna; j++){
					capitulos[j - 1] = new Button(getActivity());
					capitulos[j - 1].setText(String.valueOf(j));
					capitulos[j - 1].setLayoutParams(new TableRow.LayoutParams(larg, LayoutParams.WRAP_CONTENT));
					capitulos[j - 1].setTextSize(16);
					capitulos[j - 1].setPadding(0, 0, 0, 0);
                    capitulos[j - 1].setGravity(Gravity.CENTER);
					capitulos[j - 1].setId(j);
					capitulos[j - 1].setOnClickListener(btncapitulos);
					tr[i].addView(capitulos[j - 1]);
				}
			}

			tl.addView(tr[i], new TableLayout.LayoutParams(
			LayoutParams.FILL_PARENT,
			LayoutParams.WRAP_CONTENT));
	    }
		
		Button btntitle = (Button) view.findViewById(R.id.button2);
		btntitle.setOnClickListener(btnclicktitle);

        // The AdView is looked up and loaded only when compra_noads is false; otherwise adView
        // stays null and the lifecycle methods below skip it.
        if (!compra_noads) {
            // Look up the AdView as a resource and load a request.
            adView = (AdView) view.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

        return view;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();	
	}

    /** Called when pausing the fragment. */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    /** Called when resuming the fragment. */
    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Destroying adView together with the view and clearing the field means a later onDestroy
        // finds null and does not destroy it a second time.
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        super.onDestroyView();
    }

    /** Called before the fragment is destroyed. */
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
	
	private OnClickListener btnclicktitle = new OnClickListener(){
		public void onClick(View v) {
			// The title button replaces the content frame with HinarioTabFragment and puts the
			// change on the back stack, so Back returns to this grid.
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HinarioTabFragment()).addToBackStack(null).commit();
		}
	};

	private OnClickListener btncapitulos = new OnClickListener(){
		public void onClick(View v) {
				int i;
				// Marks only the tapped button as pressed and clears all the others, using its id
				// minus one as the index.
				for (i=0;i<total;i++){
					if (i == v.getId() - 1){
						capitulos[i].setPressed(true);
					}else{
						capitulos[i].setPressed(false);	
					}										
				}

				editor.putInt("hinoid", v.getId());
				// commit writes the preference synchronously before the transaction below starts,
				// and dataChanged tells the backup manager that the stored preferences have
				// changed.
				editor.commit();
				backupManager.dataChanged();

				getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, new HinarioFragment()).addToBackStack(null).commit();

		}
	};

}
