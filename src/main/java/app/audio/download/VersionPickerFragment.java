/*
 * Lists Bible versions and lets the user pick a second one for split-screen reading. onCreateView
 * merges a string-array resource with "sqlite_" files found in the external versions folder and
 * marks each entry as downloaded or not. It shows only the downloaded entries in a RecyclerView
 * and keeps three parallel lists in the same order. The dialog uses those lists to map a tapped
 * position back to a version. Picking a version gunzips its file into databases/second.split,
 * saves the split choice in the "Options" preferences and restarts the main activity.
 */
package app.audio.download;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import utils.BibleUtils;
import app.bible.ui.BookInfo;
import app.bible.ui.VersionListAdapter;

public class VersionPickerFragment extends Fragment {
    /**
     * The fragment argument representing the section number for the
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    View rootView;
    RecyclerView recyclerView;
    /**
     * displayNames, versionIds and versionAbbrevs are filled together in onCreateView with
     * downloaded entries only, so one index addresses the same version in all three;
     * showVersionDialog depends on this.
     */
    List<String> displayNames;
    List<String> versionIds;
    List<String> versionAbbrevs;
	int currentVersionIndex2;
    /**
     * Index into the full arrays of the entry whose id equals the stored "versaob" value; if none
     * matches it keeps its previous value, 0 on first creation.
     */
    int currentVersionIndex;
    int sectionNumber = 1;
    int lastPosition;
    int selectedPosition;
    int count;
	boolean loading;
	String[] names;
	String[] ids;
	String[] abbrevs;
	String[] languages;
	/**
	 * 1 when the version's file exists in the versions folder or the entry is at index 1,
	 * otherwise 0.
	 */
	Integer[] downloaded;
	String currentVersion;
	Integer mode;
	Integer pendingFlag;
	
	boolean splitEnabled;
    LinearLayout splitLayout;
    TextView version1Label, version2Label;

	private SharedPreferences preferences;
	/**
	 * Created in onCreateView and shared by copyDatabase and the split switch, so neither may run
	 * before the view is created.
	 */
	private SharedPreferences.Editor preferencesEditor;
    private Context context;

    /**
     * Static, so it is shared by every instance and replaced by a new list on each onCreateView.
     */
    private static List<BookInfo> versionItems;
    VersionListAdapter adapter;
    
    private BackupManager backupManager;
    private ViewGroup container;

    private FirebaseAuth auth;
	final String tag = "maintag";
    
	/**
	 * Unpacks the chosen version (the bundled asset when which is 1) into the
	 * split-screen database and reopens the main screen.
	 */
	private void copyDatabase(int which, String id, String name) {
		InputStream is = null;
		GZIPInputStream gzip = null;
		OutputStream myOutput = null;
		try {
            // Apart from which 1, the source is versions/<id>.jpg under the app's external files
            // folder; both sources are read as gzip streams.
            if (which!=1) {
				is = new FileInputStream(getActivity().getExternalFilesDir(null).getPath()+"/" + getActivity().getPackageName()+"/versions/"+id+".jpg");
			} else {
				is = getActivity().getAssets().open(getString(R.string.db_name));				
			}		
            gzip = new GZIPInputStream(is);

			String filePath =  getActivity().getFilesDir().getPath();
            // The databases folder is a sibling of the files folder, e.g. "/x/app/files" gives
            // "/x/app/databases/second.split"; an existing file is overwritten.
            String outFileName = filePath.substring(0, filePath.lastIndexOf("/")) + "/databases/second.split";
            myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the output_file
			byte[] buffer = new byte[1024];
			int length;
						
			// read returns -1 at end of stream, which ends the loop.
			while ((length = gzip.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			         			
			myOutput.flush();

			// Closing here, before the preferences are written, makes sure the whole database is
			// on disk when split mode is switched on. The finally block still closes every stream
			// on the failure paths.
			myOutput.close();
			gzip.close();    				 			
		
			File fil = new File(filePath.substring(0, filePath.lastIndexOf("/"))+"/databases/");
			fil.listFiles();
			// The split id, name and flag are written only after a complete copy, so a failed copy
			// leaves the previous split settings in place.
			preferencesEditor.putString("versaosplitCOD", id);
			preferencesEditor.putString("versaosplitNAME", name);
			preferencesEditor.putBoolean("split", true);

            preferencesEditor.commit();
            backupManager.dataChanged();

			// CLEAR_TOP returns to an existing main activity instance instead of stacking a new
			// one on top, and the "classw" extra tells it to open the split screen.
			Intent intent = new Intent(getActivity(), YourAppMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("classw","splitscreen");
            startActivity(intent);				
		} catch (Exception e) {
            try {
                Snackbar.make(getView(), getActivity().getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
            } catch (final Exception er){}
		} finally {
			closeQuietly(myOutput);
			closeQuietly(gzip);
			closeQuietly(is);
		}
	}

	/**
	 * Skips null streams so the finally block can pass streams that were never opened; close
	 * errors are ignored.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
	
	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static VersionPickerFragment newInstance(int sectionNumber)
	{
		VersionPickerFragment fragment = new VersionPickerFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		// The section number travels in the arguments bundle so it is restored with the fragment.
		// onCreate reads it back, using 1 if it is absent.
		fragment.setArguments(args);
		return fragment;
	}
	
	/**
	 * Needs displayNames, versionIds and versionAbbrevs from onCreateView; the dialog shows only
	 * downloaded versions.
	 */
	public void showVersionDialog() {
		CharSequence[] cs = displayNames.toArray(new CharSequence[displayNames.size()]);

		AlertDialog.Builder builder = new AlertDialog.Builder( getActivity());
		builder.setTitle(getString(R.string.lang_slide2_2versions_dialog));
		 
		builder.setItems(cs, new DialogInterface.OnClickListener() {		     
		     @Override
		     public void onClick(final DialogInterface dialog, final int which) {		    	 
		    	 Log.v("Plano: Cliquei em:", which+" "+versionIds.get(which));
		    	 // Dialog positions start at 0 and copyDatabase's which starts at 1, so tapping
		    	 // the first item reads the packaged asset; every other item reads its downloaded
		    	 // file.
		    	 copyDatabase(which+1, versionIds.get(which), versionAbbrevs.get(which));
		     }
		});
		 
		builder.show();
	}
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects arguments to be set, as newInstance does; 1 is used only when the key is
        // missing.
        sectionNumber = getArguments().getInt(ARG_SECTION_NUMBER, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        context = getActivity();
        this.container = container;
        backupManager = new BackupManager(context);
        preferences = getActivity().getSharedPreferences("Options", Context.MODE_PRIVATE);
        preferencesEditor = preferences.edit();
        mode = preferences.getInt("modo", 0);

        splitEnabled = preferences.getBoolean("split", false);

        currentVersion = preferences.getString("versaob", getString(R.string.versaob));
        pendingFlag = 0;
        lastPosition=0;
        selectedPosition=0;
        loading = false;
		// Appends this class's simple name under an indexed key and bumps the count. For example,
		// ts 3 writes "tfragment_3" and sets the size to 4, so every view creation adds one entry.
		int ts = preferences.getInt("tfragment_size", 0) ;                        						
		preferencesEditor.putString("tfragment_"+ts,  getClass().getSimpleName());
		preferencesEditor.putInt("tfragment_size", ts + 1 ) ;             
		preferencesEditor.commit();

        rootView = inflater.inflate(R.layout.fragment_lang_new_2, container, false);

        auth = FirebaseAuth.getInstance();

        // Each entry holds four fields separated by ";": id, display name, abbreviation, language.
        // They are split apart at the loop below.
        List<String> versions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));


        File sd = getActivity().getExternalFilesDir(null);
        File directory   = new File (sd, "/"+getActivity().getPackageName()+"/versions/");


        File[] files = directory.listFiles();

        if (files != null) {
            boolean primeira = false ;
            for (int i = 0; i < files.length; i++)
            {
                File f = files[i];

                Log.v("Sqlite",f.getName());

                // At least 11 characters allows for the 7-character "sqlite_" prefix plus a
                // 4-character extension, which the substrings below cut off.
                if (f.getName().startsWith("sqlite_") && f.getName().length() >= 11) {
                    Log.v("Sqlite","Entrei para atualizar Sqlite");
                    if (!primeira) {
                        primeira = true;
                        // Adds one header-like entry, only before the first matching file.
                        versions.add("0;Sqlite;0;Sqlite");
                    }
                    // For "sqlite_kjv.db3" this gives id "sqlite_kjv", name "Bíblia Sqlite: kjv",
                    // abbreviation "sqlite_kjv" and language "Sqlite". The order of these entries
                    // follows listFiles, which the platform does not sort.
                    versions.add( f.getName().substring(0,f.getName().length()-4)+";"+"Bíblia Sqlite: " +f.getName().substring(7,f.getName().length()-4)+";" + f.getName().substring(0,f.getName().length()-4)+";"+"Sqlite");
                }
            }
        }


		String[] s = versions.toArray(new String[versions.size()]);
		count = s.length;
        this.names = new String[count];
        this.ids = new String[count];

        this.downloaded = new Integer[count];
        this.abbrevs = new String[count];
		this.languages =new String[count];
        String[] lets = null;
	
		Integer i = 0;
		
		for (String name : s) {
			lets = s[i].split(";");
            this.names[i] = lets[1];
            this.ids[i] = lets[0];
			
			this.abbrevs[i]=lets[2];
			this.languages[i] = lets[3];
			
			if (this.ids[i].contentEquals(currentVersion)) {
                currentVersionIndex  = i;
                currentVersionIndex2 = i;

			}
			
			// Index 1 always counts as downloaded, whether or not a file exists for it.
			if (new File(sd, "/"+getActivity().getPackageName()+"/versions/"+this.ids[i]+".jpg").exists() || i==1){
                this.downloaded[i] = 1;
			} else {
                this.downloaded[i] = 0;
			}			
			
			i++;
		}	

        recyclerView = (RecyclerView) rootView.findViewById(R.id.myList);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        versionItems = new ArrayList<BookInfo>();

        displayNames = new ArrayList<String>();
        versionIds = new ArrayList<String>();
        versionAbbrevs = new ArrayList<String>();


        for (int k = 0; k < names.length; k++) {
            BookInfo book_item = new BookInfo();
            book_item.key = names[k];
            book_item.description = ""+ids[k];
            book_item.title = ""+abbrevs[k];
			book_item.subtitle = ""+languages[k];
			book_item.label = String.valueOf(k);
			
			// Downloaded entries, and the id "acf", get the save icon and the others get the cloud
			// icon; mode 1 tints icons white. The current version always gets an accent-tinted
			// save icon and becomes selectedPosition.
			if (downloaded[k]==1|| "acf".contentEquals(ids[k])) {
                Drawable b = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                if (mode==1) {
                    b.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
				}
                if (ids[k].contentEquals(currentVersion)) {
                    //ATUAL
                    b = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                    b.setColorFilter(BibleUtils.getColorFromAttr(context, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP);

                    layoutManager.scrollToPositionWithOffset(k, 0);
                    selectedPosition = k;
                }
                book_item.normalIcon = b;

			} else {
                Drawable b = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_cloud_download_black_24dp, getContext().getTheme());
                if (mode==1) {
                    b.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
				}

                if (ids[k].contentEquals(currentVersion)) {
                    //ATUAL
                    b = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_save_black_24dp, getContext().getTheme());
                    b.setColorFilter(BibleUtils.getColorFromAttr(context, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP);
                    layoutManager.scrollToPositionWithOffset(k, 0);
                    selectedPosition = k;
                }
                book_item.normalIcon = b;

			}
		
			FirebaseUser currentUser = com.google.firebase.auth.FirebaseAuth.getInstance().getCurrentUser();
				
			// Filled person icon when a Firebase user is signed in, outline icon otherwise.
			Drawable b = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_person_outline_black_24dp, getContext().getTheme());
				
			if (currentUser!=null) {
				Log.v("Versoes","user: Entrei: "+currentUser);
				b = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.create(getResources(), R.drawable.ic_person_black_24dp, getContext().getTheme());
			}
            if (mode==1) {
                b.setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.SRC_ATOP);
			}
            book_item.selectedIcon =b;
			book_item.height = View.INVISIBLE;
            // Only downloaded entries reach the adapter and the dialog lists, so adapter positions
            // differ from k whenever an earlier entry is not downloaded.
            if (downloaded[k]==1) {
                versionItems.add(book_item);
                displayNames.add(names[k]+" - "+abbrevs[k]);
                versionIds.add(ids[k]);
                versionAbbrevs.add(abbrevs[k]);
            }

        }		
		
        recyclerView.setLayoutManager(layoutManager);

        adapter = new VersionListAdapter ( versionItems, context, new VersionListAdapter.ListCallback() {
        });

        try {
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
        }
		
        splitLayout = (LinearLayout) rootView.findViewById(R.id.selecionaversoes);
        version1Label = (TextView) rootView.findViewById(R.id.selecionaversoes1);
        version2Label = (TextView) rootView.findViewById(R.id.selecionaversoes2);
        // Version 1 is the main reading version found by the matching loop above.
        version1Label.setText(getString(R.string.version)+" 1 - "+abbrevs[currentVersionIndex]);

        // Shows the split name saved by copyDatabase, or "---" before any split version has been
        // chosen.
        version2Label.setText(getString(R.string.version)+" 2 - "+preferences.getString("versaosplitNAME", "---"));

        LinearLayout linear = (LinearLayout) rootView.findViewById(R.id.linear2version);
        linear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showVersionDialog();
            }
        });

        Switch switch1 = (Switch) rootView.findViewById(R.id.switch1);

        // The saved state is applied before the listener is attached, so restoring a checked
        // switch does not open the dialog.
        if (splitEnabled) {
            splitLayout.setVisibility(View.VISIBLE);
            switch1.setChecked(true);
        }


        switch1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Turning the switch on only opens the picker; "split" becomes true only after a
                // successful copy. Turning it off clears the flag and notifies the backup service.
                if (isChecked) {
                    splitLayout.setVisibility(View.VISIBLE);
                    showVersionDialog();
                } else {

                    splitLayout.setVisibility(View.GONE);

                    preferencesEditor.putBoolean("split", false);
                    preferencesEditor.commit();
                    backupManager.dataChanged();
                }
            }
        });
		
		return rootView;
	}

}
