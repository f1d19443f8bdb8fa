/*
 * Lists the Bible versions present on the device and, when one is tapped, unpacks it into a second
 * database file and returns to the main activity in split-screen mode. Entries come from a string
 * array of "code;title;short name;language" records, plus records built from "sqlite_" files found
 * in the app's versions folder. An entry counts as installed if its ".jpg" file exists there or it
 * sits at index 1, and only installed entries are listed. The parallel lists labels, codes and
 * selectedNames map a tapped row back to its version. Selecting a row gunzips the source into
 * databases/second.split and stores the split code, name and flag in preferences.
 */
package com.pelnevio.bibleoffline_pt_ra.bibleoffline.lang;

import android.app.Activity;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnevio.bibleoffline_pt_ra.R;
import com.pelnevio.bibleoffline_pt_ra.bibleoffline.home.YourAppMainActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import utils.BibleUtils;

public class LangSplitDialogActivity extends Activity {
	@SuppressWarnings("FieldCanBeLocal")
	private SharedPreferences.Editor preferencesEditor;
	private SharedPreferences preferences;
	private BackupManager backupManager;
	Integer mode;
	int itemCount;
	Integer pendingFlag;
	String selectedVersion;
	String[] titles, shortNames, languages;
	String[] versionCodes;
	List<String> labels;
	List<String> codes;
	List<String> selectedNames;
	Integer[] installed;
	boolean splitInstalled, dialogShown;
	int installedCount, selectedIndex, defaultIndex, fileCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		backupManager = new BackupManager(this);
		preferences = getSharedPreferences("Options", Context.MODE_PRIVATE);
		preferencesEditor = preferences.edit();
		mode = preferences.getInt("modo", 0);
		splitInstalled = preferences.getBoolean("split", false);
		// Falls back to the resource default when "versaob" was never saved; the matching entry's
		// index later becomes selectedIndex and defaultIndex.
		selectedVersion = preferences.getString("versaob", getString(R.string.versaob));
		pendingFlag = 0;
		fileCount = 0;
		installedCount = 0;
		dialogShown = false;
		if (mode >= 1) {
			setTheme(BibleUtils.getDialogThemeForMode(mode, true));
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lang_split_dialog);
		TextView pesquisawindow = findViewById(R.id.TitleColor);
		pesquisawindow.setTextColor(BibleUtils.getColorFromAttr(this, R.attr.colorAccent));
		if ((mode == 1) || (mode == 15)) {
			LinearLayout background = findViewById(R.id.linearSplitLayout);
			background.setBackgroundColor(Color.BLACK);
		}
		List<String> list = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pref_lang_new)));

//        Versões instaladas Sqlite

		//Caminho arquivos jpg
		File externalDir = getExternalFilesDir(null);
		// listFiles returns null when the folder is missing or unreadable, so in that case no
		// Sqlite records are added.
		File versionFiles[] = new File(externalDir, "/" + getPackageName() + "/versions/").listFiles();
		if (versionFiles != null) {
			boolean versaosqliteflag = false;
			for (int i = 0; i < versionFiles.length; i++) {
				File file = versionFiles[i];
				Log.v("Sqlite", file.getName());
				//Inclui Sqlite;
				if (file.getName().startsWith("sqlite_") && file.getName().length() >= 11) {
					Log.v("Sqlite", "Entrei para atualizar Sqlite");
					if (!versaosqliteflag) {
						// This single grouping record is added once, before the first matching
						// file.
						list.add("0;Sqlite;0;Sqlite");
						versaosqliteflag = true;
					}
					String shortCode = file.getName().substring(0, file.getName().length() - 4);
					String sqliteVersionName = file.getName().substring(7, file.getName().length() - 4);
					// Uses the same four-field format, with the code and the short name both set
					// to the file name minus its extension, so the installed check looks for that
					// name plus ".jpg".
					list.add(shortCode + ";" + "B\u00edblia Sqlite: " + sqliteVersionName + ";" + shortCode + ";Sqlite");
				}
			}
		}

		//Converte Arrays
		itemCount = list.size();
		String[] entries = new String[itemCount];
		list.toArray(entries);
		titles = new String[itemCount];
		versionCodes = new String[itemCount];
		installed = new Integer[itemCount];
		shortNames = new String[itemCount];
		languages = new String[itemCount];

		for (int i = 0; i < itemCount; i++)
		{
			// Each record needs at least four ';'-separated fields; a shorter one throws
			// ArrayIndexOutOfBoundsException and aborts onCreate.
			String[] fields = entries[i].split(";");
			titles[i] = fields[1];
			versionCodes[i] = fields[0];
			shortNames[i] = fields[2];
			languages[i] = fields[3];

			// If no code matches, selectedIndex and defaultIndex keep their default of 0.
			if (versionCodes[i].contentEquals(selectedVersion)) {
				selectedIndex = i;
				defaultIndex = selectedIndex;
			}

			// Index 1 counts as installed without any file check.
			if ((new File(externalDir, "/" + getPackageName() + "/versions/" + versionCodes[i] + ".jpg").exists()) || (i==1)) {
				installed[i] = 1;
			} else {
				installed[i] = 0;
			}
		}
		// The three lists are parallel: the same index in each refers to the same visible row.
		labels = new ArrayList<>();
		codes = new ArrayList<>();
		selectedNames = new ArrayList<>();
		for (int i = 0; i < titles.length; i++) {
			if (installed[i] == 1) {
				labels.add(titles[i] + " - " + shortNames[i]);
				codes.add(versionCodes[i]);
				selectedNames.add(shortNames[i]);
			}
		}
		String[] versions = labels.toArray(new String[labels.size()]);
		//Customiza pesquisa
		ListView lv = findViewById(R.id.listview);
		VersionListAdapter adapter = new VersionListAdapter(getApplicationContext(), R.layout.list_pesquisa_dialog, R.id.listview, versions);
		lv.setAdapter(adapter);
		lv.setTextFilterEnabled(true);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
				// Turns the row into a 1-based position; row 0 becomes 1, which installVersion
				// reads from the bundled asset instead of the versions folder.
				int position = row + 1;
				String selectedCode = codes.get(row);
				String selectedName = selectedNames.get(row);
				installVersion(position, selectedCode, selectedName);
			}
		});

	}
	/**
	 * Inflates a fresh row on every call and ignores convertView. It bolds the text before the
	 * first "-", which is the title because labels are built as "title - short name". If there is
	 * no "-", indexOf returns -1, setSpan throws, and the exception is caught, leaving the text
	 * unbolded. Occurrences of "tobias" are coloured red.
	 */
	private class VersionListAdapter extends ArrayAdapter<String> {

		LayoutInflater inflater;

		String[] Items;

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = inflater.inflate(R.layout.list_pesquisa_dialog, null, false);
			TextView textView = row.findViewById(R.id.listview);
			textView.setText(Items[position]);
			Spannable spannableString = highlightSearch(textView.getText().toString(),"tobias", Color.RED);
			try {
				spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, textView.getText().toString().indexOf("-"), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			} catch (Exception e) {
			}

			textView.setText(spannableString);
			return row;
		}
		public VersionListAdapter(Context mContext, int listviewid, int tituloid,
								   String[] Items){
			super(mContext, listviewid, tituloid, Items);
			this.Items = Items;
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	}

	/**
	 * Finds matches ignoring case and accents by comparing stripped, lower-cased copies, then
	 * colours each match at the same offsets in the original text. Each search resumes after the
	 * previous match, so matches never overlap.
	 */
	private Spannable highlightSearch(String inputText, String query, int highlightColor) {
		Spannable spannable = new SpannableString(inputText);
		int index = 0;
		int indexOfKeyword = stripAccents(inputText.toLowerCase()).indexOf(stripAccents(query.toLowerCase()), index);
		while (indexOfKeyword >= 0) {
			ForegroundColorSpan color = new ForegroundColorSpan(highlightColor);
			spannable.setSpan(color, indexOfKeyword, indexOfKeyword + query.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			index = indexOfKeyword + query.length();
			indexOfKeyword = stripAccents(inputText.toLowerCase()).indexOf(stripAccents(query.toLowerCase()), index);
		}

		return spannable;

	}

	private void installVersion(int position, String selectedCode, String selectedName) {
		try {
			InputStream rawStream;
			//Versões Assets
			if (position == 1) {
				rawStream = getApplicationContext().getAssets().open(getString(R.string.db_name));
			}
			//Outras Versões
			else {
				rawStream = new FileInputStream(getExternalFilesDir(null).getPath() + "/" + getPackageName() + "/versions/" + selectedCode + ".jpg");
			}
			GZIPInputStream gzInputStream;
			// The GZIPInputStream constructor throws on data that is not gzip; the raw stream is
			// closed here because no later finally would cover it.
			try {
				gzInputStream = new GZIPInputStream(rawStream);
			} catch (Exception e) {
				rawStream.close();
				throw e;
			}
			String filesPath = getFilesDir().getPath();
			// The parent of the files directory is the app's data directory, and the target
			// database folder sits under it.
			String appDir = filesPath.substring(0, filesPath.lastIndexOf("/"));
			String auxdiretorio = appDir + "/databases/";
			@SuppressWarnings("UnusedAssignment")
			String auxfile = auxdiretorio + "second.split";
			OutputStream out = null;
			try {
				out = new FileOutputStream(auxfile);
				byte buf[] = new byte[1024];
				int len;
				// Copies in 1024-byte chunks until read returns -1 at the end of the data.
				while ((len = gzInputStream.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				out.flush();
			} finally {
				// The nested finally closes the gzip stream even if out.close throws.
				try {
					if (out != null) {
						out.close();
					}
				} finally {
					gzInputStream.close();
				}
			}
			new File(auxdiretorio).listFiles();
			// Preferences change only after the whole copy succeeds; any failure jumps to the
			// catch and keeps the previous split settings.
			preferencesEditor.putString("versaosplitCOD", selectedCode);
			preferencesEditor.putString("versaosplitNAME", selectedName);
			preferencesEditor.putBoolean("split", true);
			preferencesEditor.commit();
			// Tells the backup service that the preferences changed.
			backupManager.dataChanged();
			Integer lastMenu = preferences.getInt("escolheumenu", 1);
			//Retornar para Mainactivity
			Intent main = new Intent(this, YourAppMainActivity.class);
			if (lastMenu == 1) {
				main = new Intent(this, YourAppMainActivity.class);
			}
			// CLEAR_TOP brings an existing main activity to the front and clears the activities
			// above it; "classw" tells it to open split screen.
			main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			main.putExtra("classw", "splitscreen");
			startActivity(main);
		} catch (Exception e) {
			try {
				Snackbar.make(findViewById(android.R.id.content), getString(R.string.errodown), Snackbar.LENGTH_LONG).show();
			} catch(Exception ignored){}
		}

	}
	/**
	 * NFD splits accented letters into a base letter plus combining marks, which are then removed,
	 * so "é" becomes "e".
	 */
	private String stripAccents(String s) {
		s = Normalizer.normalize(s, Normalizer.Form.NFD);
		s = s.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "");
		return s;
	}

}
