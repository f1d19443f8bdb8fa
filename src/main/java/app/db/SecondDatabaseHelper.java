package app.db;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;

public class SecondDatabaseHelper extends SQLiteOpenHelper {

	private static String DATABASE_NAME = "second.split";
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	private BackupManager backupManager;

	private final Context context;

	private SQLiteDatabase database;
	private String databasePath;

	public SecondDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
		
		String filesPath = context.getFilesDir().getPath();
		databasePath = filesPath.substring(0, filesPath.lastIndexOf("/")) + "/databases/";
		Log.v("BD: context() MAIN", databasePath + DATABASE_NAME);
		backupManager = new BackupManager(context);
		preferences = context.getSharedPreferences("Options", Context.MODE_PRIVATE);
		editor = preferences.edit();
	}
	
	private boolean databaseExists() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(databasePath + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
			// Do nothing, db does not yet exists
		}
		if (db != null) {
			db.close();
		}
		return (db == null)?(false):(true);				
	}
	
	public void prepareDatabase() throws IOException {
		boolean dbExists = databaseExists();
		if (!dbExists) {
			this.getReadableDatabase();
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

	public void openDatabase() throws SQLException {
		String path = databasePath + DATABASE_NAME;
		try {
			database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		} catch (Exception e) {
		}
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}
		super.close();
	}

}
