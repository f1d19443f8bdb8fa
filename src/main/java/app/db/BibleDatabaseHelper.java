package app.db;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import utils.BibleUtils;

public class BibleDatabaseHelper extends SQLiteOpenHelper {

	private static String PT_DATABASE_NAME = "bible_pt_ra.jpg";
	private static String KJV_DATABASE_NAME = "kjv_apocrypha.jpg";
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private BackupManager backupManager;

	private final Context context;

	private SQLiteDatabase database;
	private String databasePath;

	public BibleDatabaseHelper(Context context) {
		super(context, PT_DATABASE_NAME, null, 1);
		this.context = context;
		
		String filesPath = context.getFilesDir().getPath();
		databasePath = filesPath.substring(0, filesPath.lastIndexOf("/")) + "/databases/";
		backupManager = new BackupManager(context);
		preferences = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	private boolean databaseExists() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(databasePath + PT_DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// Do nothing, db does not yet exists
		}
		if (db != null) {
			db.close();
		}
		return (db == null)?(false):(true);				
	}

	private void copyDatabase() throws IOException {
		String currentLanguage = Locale.getDefault().getLanguage().toString();
		
		String databaseName = PT_DATABASE_NAME;
		if (!currentLanguage.contentEquals("pt")) {
			databaseName = KJV_DATABASE_NAME;
			editor.putString("versaob", "kjv_apocrypha");
			editor.commit();
		} else {			
			databaseName = PT_DATABASE_NAME;
			editor.putString("versaob", "acf");
			editor.commit();
		}
		
		InputStream databaseInputStream;
		
		// Other languages download their version and fall back to the bundled Portuguese database
		if (!currentLanguage.contentEquals("pt")) {
			try {
				String serverUrl = BibleUtils.getBaseUrl();
				URL url = new URL(serverUrl + "/versions/kjv_apocrypha.jpg");
				if (currentLanguage.contentEquals("es")) {
					url = new URL(serverUrl + "/versions/spanish_reina_valera_1909.jpg");
					editor.putString("versaob", "spanish_reina_valera_1909");
					editor.commit();
				}
				HttpURLConnection conn = (HttpURLConnection)url.openConnection();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					databaseName = PT_DATABASE_NAME;
					editor.putString("versaob", "acf");
					editor.commit();
					databaseInputStream = new GZIPInputStream(context.getAssets().open(databaseName));
				} else {
					databaseInputStream = conn.getInputStream();
					databaseInputStream = new GZIPInputStream(databaseInputStream);
				}
			} catch (Exception e) {
				databaseName = PT_DATABASE_NAME;
				editor.putString("versaob", "acf");
				editor.commit();
				databaseInputStream = new GZIPInputStream(context.getAssets().open(databaseName));
			}
		} else {
			databaseInputStream = new GZIPInputStream(context.getAssets().open(databaseName));
		}
		
		Log.v("Banco de Dados: copy", databasePath + PT_DATABASE_NAME);
		
		String databaseDestinationFile = databasePath + PT_DATABASE_NAME;
		
		try {
			OutputStream databaseOutputStream = new FileOutputStream(databaseDestinationFile);
			try {
				byte[] buffer = new byte[2048];
				int length;
				while ((length = databaseInputStream.read(buffer)) > 0) {
					databaseOutputStream.write(buffer, 0, length);
				}
				Log.d("Banco 5", "Size: " + databaseOutputStream);
				databaseOutputStream.flush();
			} finally {
				databaseOutputStream.close();
			}
		} finally {
			databaseInputStream.close();
		}
	}
	
	public void createDatabase() throws IOException {
		this.getReadableDatabase();
		try {
			copyDatabase();
		} catch (IOException e) {
			throw e;
		}
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}
		super.close();
	}
	
	public void prepareDatabase() throws IOException {
		boolean dbExists = databaseExists();
		if (!dbExists) {
			this.getReadableDatabase();
			try {
				copyDatabase();
			} catch (IOException e) {
				throw e;
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		db.disableWriteAheadLogging();
	}

	public void openReadOnly() throws SQLException {
		String path = databasePath + PT_DATABASE_NAME;
		try {
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
		}
	}

	public void openReadWrite() throws SQLException {
		String path = databasePath + PT_DATABASE_NAME;
		database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
	}
}
