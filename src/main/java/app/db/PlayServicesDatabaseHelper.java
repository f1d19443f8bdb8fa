package app.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class PlayServicesDatabaseHelper extends SQLiteOpenHelper {

	private static String DATABASE_NAME = "libplayservices.jpg";

	private final Context context;

	private SQLiteDatabase database;
	private String databasePath;

	public PlayServicesDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, 1);
		this.context = context;
		
		String filesPath = context.getFilesDir().getPath();
		databasePath = filesPath.substring(0, filesPath.lastIndexOf("/")) + "/databases/";
	}
	
	public boolean databaseExists() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openDatabase(databasePath + DATABASE_NAME, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException sqliteException) {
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
			try {
				copyDatabase();
			} catch (IOException e) {
				throw new Error("Error copying database");
			}
		}
	}

	private void copyDatabase() throws IOException {
		String databaseName = DATABASE_NAME;
		InputStream databaseInputStream = new FileInputStream(context.getFilesDir() + "/" + databaseName);
		GZIPInputStream gzipInputStream = new GZIPInputStream(databaseInputStream);
		try {
			String databaseDestinationFile = databasePath + DATABASE_NAME;
			OutputStream databaseOutputStream = new FileOutputStream(databaseDestinationFile);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = gzipInputStream.read(buffer)) > 0) {
					databaseOutputStream.write(buffer, 0, length);
				}
				databaseOutputStream.flush();
			} finally {
				databaseOutputStream.close();
			}
		} finally {
			gzipInputStream.close();
		}
	}

	@Override
	public synchronized void close() {
		if (database != null) {
			database.close();
		}
		super.close();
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
}
