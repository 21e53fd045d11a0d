/*
 * Manages one SQLite database file for the app; the constructor reads its file names and version
 * from the default shared preferences. prepareDatabase decides on first use whether to keep the
 * existing file, copy one named by another package's preferences, or copy a bundled asset, and
 * returns a status code. After openWritable or openReadOnly sets writableDb, the insert, update,
 * delete and query helpers work through that handle. The path fields are static and are filled in
 * as a side effect of dbExists, getDbPath, the old- and temp-database methods and
 * isFreeDbAvailable, so one of those must run before any copy that reads the path. Other methods
 * copy, sync or merge tables between two open databases, and export or import the file on external
 * storage.
 */
package com.CalteLin.CalteLinLibrary;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * These fields are static, so every instance shares them and each constructor call overwrites
	 * the names. The path fields stay null until the method that computes them has run, and the
	 * copy methods read whatever value was stored last.
	 */
	private static String dbName, freePackageName, freePrefsName, assetName, oldDbName,
						  dbPath, oldDbPath, sdDbName, tempDbName, tempDbPath, freeDbPath;
	/**
	 * Target version that prepareDatabase compares with the stored db_version_prev; it is 0 when
	 * the preference is missing.
	 */
	private static int dbVersion;
	private final Context context;
	/**
	 * Filled by isFreeDbAvailable from the other package's preferences; prepareDatabase stores it
	 * as db_version_prev after copying that file.
	 */
	private int freeDbVersion = 0;
	/**
	 * writableDb is null until openWritable or openReadOnly runs, and insertRow, updateRows,
	 * deleteRows and the query methods all need it to be open.
	 */
	private SQLiteDatabase writableDb, freeDb;
	
	
	
	public AppDatabaseHelper(Context context, String name, int version) {
	
		super(context, name, null, version);
		this.context = context;

		// Each name falls back to a "No ..." placeholder when its preference is missing;
		// isFreeDbAvailable tests the package placeholder to skip the package lookup.
		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		dbName = sPrefs.getString("db_name", "No db name");
		assetName = sPrefs.getString("db_name_pkg", "No db pkg name");
		oldDbName = sPrefs.getString("db_name_old", "No old db name");
		tempDbName = sPrefs.getString("db_name_temp", "No temp db name");
		sdDbName = sPrefs.getString("db_name_sd", "No sd db name");
		dbVersion = sPrefs.getInt("db_version", 0);
		freePackageName = sPrefs.getString("packagenamefree", "No free package");
		freePrefsName = sPrefs.getString("prefsnamefree", "No free prefs");

	}
	
	/**
	 * Empty: no schema is built here, since every table reaches the device in a complete database
	 * file that prepareDatabase copies into place.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {

	}
	
	/**
	 * Also empty, so a version change passed to the constructor alters no tables; the caller
	 * learns of an upgrade from prepareDatabase's return code.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * Byte-for-byte copy from freeDbPath to dbPath that replaces any file already there.
	 * isFreeDbAvailable and either dbExists or getDbPath must have run first so that both static
	 * paths are set.
	 */
	private void copyFreeDbToDevice() throws IOException {

		InputStream input  = new FileInputStream(freeDbPath);
		OutputStream output = new FileOutputStream(dbPath);
		
		byte[] buffer = new byte[1024];
		int length;

		// read returns -1 at end of stream, which ends the loop; each pass writes only the number
		// of bytes actually read.
		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		output.flush();
		output.close();
		input.close();
	}
	
	/**
	 * Returns true only when the package-name preference is set, that package is installed, and
	 * the file path its preferences give exists and can be read. As a side effect it stores
	 * freeDbPath and freeDbVersion, which prepareDatabase, copyFreeDbToDevice and
	 * resetButtonStates read.
	 */
	private boolean isFreeDbAvailable(Context appContext) {
				
		if (freePackageName.equals("No free package"))
			return false;

		Context freeContext;
		SharedPreferences sPrefs;
		try {
			// Throws NameNotFoundException when the package isn't installed, which makes the
			// method return false.
			freeContext = appContext.createPackageContext(
				freePackageName, 0);
			sPrefs = freeContext.getSharedPreferences(
				      freePrefsName, Context.MODE_PRIVATE);
			// A missing key gives the "No Value" path and version 0.
			freeDbPath = sPrefs.getString("path2freeDB", "No Value");
			freeDbVersion = sPrefs.getInt("freeDBVersion", 0);
		} catch (PackageManager.NameNotFoundException e) {return false;}
		
		File freeDbFile = new File(freeDbPath);
		boolean dbExists = freeDbFile.exists();
		boolean readFree = freeDbFile.canRead();
		
		if (dbExists && readFree)
			return true;
		else 
			return false;
	
	}
	
	/**
	 * Chooses where the working database comes from and reports the outcome. 0 means the file was
	 * already present and db_version_prev is at least dbVersion; 1 means it was present but
	 * db_version_prev is lower; 2 means it was copied from the other package's file at a version
	 * of at least dbVersion; 3 means that copy is older; 4 means it was copied from the asset. A
	 * failed copy raises an Error with a localized message.
	 */
	public int prepareDatabase(Context prepContext) throws IOException {
		
		// Also sets dbPath, which both copy branches write to.
		boolean dbExists = dbExists(prepContext);
		SharedPreferences dbSetup  = PreferenceManager.getDefaultSharedPreferences(prepContext);
		

		if (dbExists) {
						
			getWritableDatabase();  			
			close();
					
			// Example: db_version_prev 3 with dbVersion 4 returns 1, while an equal or higher
			// stored value returns 0. A missing preference reads as 0, so any positive dbVersion
			// returns 1.
			if (dbSetup.getInt("db_version_prev", 0) < dbVersion) {
				return 1;
			} else {
				return 0;}
			
		} else {
			
			if (isFreeDbAvailable(prepContext)) {
					
				getReadableDatabase();
								
				try {
					Toast.makeText(prepContext, R.string.dbmsg1, Toast.LENGTH_SHORT).show();
					copyFreeDbToDevice();
					SharedPreferences.Editor dbSetupEditor = dbSetup.edit();
					// Stores the copied file's own version rather than dbVersion, so a later call
					// judges that file by its real version.
					dbSetupEditor.putInt("db_version_prev", freeDbVersion);
					dbSetupEditor.apply();
				} catch (IOException e) {
					// Error is unchecked, so it passes through this method's throws IOException
					// clause and past callers that catch only IOException.
					throw new Error(prepContext.getResources().getString(R.string.dbmsg6)); 
				}

				close();
				// Example: a copied version of 2 with dbVersion 3 returns 3; a copied version of 3
				// returns 2.
				if (freeDbVersion < dbVersion) {
					return 3;
				} else {
					return 2;}
				
			} else {

				getReadableDatabase();
				
		    	try {
		    		Toast.makeText(prepContext, R.string.dbmsg0, Toast.LENGTH_SHORT).show();
		    		copyAssetDb();
					SharedPreferences.Editor dbSetupEditor = dbSetup.edit();
					// The asset is recorded at dbVersion, so the next call returns 0 unless
					// dbVersion rises.
					dbSetupEditor.putInt("db_version_prev", dbVersion);
					dbSetupEditor.apply();
		    		close();
		    		return 4;
		    	} catch (IOException e) {
		    		close();
		        	throw new Error(prepContext.getResources().getString(R.string.dbmsg7)); 
		    	}
		    }
		    
		}
		
	}
	
	/**
	 * Returns the new row id; insertOrThrow raises SQLException on a failed insert instead of
	 * returning -1.
	 */
	public long insertRow(String tableName, ContentValues newValues) {

		return writableDb.insertOrThrow(tableName, null, newValues);
		
	}
	
	/**
	 * Copies the asset named by the db_name_pkg preference over the file at dbPath, which must
	 * already be set.
	 */
	public void copyAssetDb() throws IOException {

		
		InputStream input  = context.getAssets().open(assetName);		
		OutputStream output = new FileOutputStream(dbPath);

		byte[] buffer = new byte[1024];
		int length;

		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		output.flush();
		output.close();
		input.close();
		
	}
	
	/**
	 * Builds each row from string resources named by a prefix plus numbers. The prefix plus
	 * "num_entries" holds the row count, and the cell for row i and column j is the prefix
	 * followed by i and then j. Example: with prefix "q_", row 1, column 0 reads the resource
	 * "q_10". Columns typed "TEXT" are stored as text, and every other type is parsed as an int.
	 */
	public void insertEntriesFromResources(Context appContext, String tableName, String[] tableColumns,
			String[] columnsDataType, String tablePrefix) {
		
		Resources res = appContext.getResources();
		String pkgName = appContext.getPackageName();
		
		// A missing resource makes getIdentifier return 0, and getString then throws
		// Resources.NotFoundException; a non-numeric value throws NumberFormatException.
		Integer entriesCount = Integer.parseInt(res.getString(res.getIdentifier(tablePrefix +
							   "num_entries", "string", pkgName)));
		int resourceId;
		
		for (int i = 0; i < entriesCount; i++) {
			ContentValues newEntryVals = new ContentValues();
			newEntryVals.clear();
			
			for (int j = 0; j < tableColumns.length; j++) {
				resourceId = res.getIdentifier(tablePrefix + Integer.toString(i) +
							 Integer.toString(j), "string", pkgName);
				// The type name is compared exactly, so "text" in lower case takes the int branch.
				if (columnsDataType[j].equals("TEXT"))
					newEntryVals.put(tableColumns[j], res.getString(resourceId));
				else
					newEntryVals.put(tableColumns[j], Integer.parseInt(res.getString(resourceId)));
			}
			
			// Goes through writableDb, so openWritable or openReadOnly must have run first.
			insertRow(tableName, newEntryVals);			
			
		}	
		
	}
	
	/**
	 * Copies every column value, read as a string, into the table of the same name in toDb. The
	 * query has no ORDER BY, so the two skipped rows are the first two in SQLite's return order.
	 * Example: 5 source rows give 3 inserts, and 2 or fewer give none.
	 */
	public void copyRows(SQLiteDatabase fromDb, SQLiteDatabase toDb, String tableName, String[] columnNames) {
		
		Cursor myCursor = fromDb.query(tableName, columnNames, null, null, null, null, null);
		String[] myRow = new String[columnNames.length];
		ContentValues myCV = new ContentValues();
			
		if (myCursor.moveToFirst()) {
			myCursor.moveToNext();
			myCursor.moveToNext();
			 // Copy all rows except the first two
			for (int j = 2; j<myCursor.getCount(); j++) {
				for (int i = 0; i<columnNames.length; i++)
					{
			        myRow[i] = myCursor.getString(i);
                    myCV.put(columnNames[i], myRow[i]);
					}
				toDb.insertOrThrow(tableName, null, myCV);
				myCV.clear();
				myCursor.moveToNext(); // Move to Next Row
			}
		}
		
		myCursor.close();
				
	}
	
	/**
	 * Opens the file at freeDbPath read-write, sets its button column to "Off" for every title
	 * after the first in _id order, then closes it. freeDbPath must have been set by
	 * isFreeDbAvailable. Example: titles A, B, C update the rows titled B and C.
	 */
	public void resetButtonStates(String tableName) {	
		
		freeDb = SQLiteDatabase.openDatabase(freeDbPath, null, SQLiteDatabase.OPEN_READWRITE);
		String[] myRows = queryFreeDbStrings(tableName, new String[] {"title"});
		ContentValues cv = new ContentValues();
		
		cv.put("button", "Off");
		for (int i = 1; i < myRows.length; i++)
			updateFreeDbRows(tableName, cv, "title=?", new String[] {myRows[i]});
		
		freeDb.close();
		
	}
	
	/**
	 * Replaces each named table in db's main schema with a copy taken from the file at path2extDb,
	 * attached as from_db. For each table it drops the old one, reads the table's CREATE statement
	 * from the source's sqlite_master, runs it, then copies all rows. Indexes and triggers are not
	 * copied, because only entries with type='table' are read.
	 */
	public void attachAndCopyTables(String path2extDb, SQLiteDatabase db, String[] tableNames) {
			
		db.execSQL("ATTACH DATABASE '" + path2extDb + "' AS from_db"); 

		String createTable;
		Cursor sqlCur;
		
		for (String table : tableNames) {
			
			// Dropping first lets the source's CREATE statement run without a name clash and gives
			// the table the source's column layout.
			db.execSQL("DROP TABLE IF EXISTS main." + table);
			createTable = "SELECT sql FROM from_db.sqlite_master WHERE type='table' AND name='" +
					      table + "'";
			sqlCur = db.rawQuery(createTable, null);
			// The stored CREATE text carries no schema prefix, so running it creates the table in
			// main.
			if (sqlCur.moveToFirst()) createTable = sqlCur.getString(0);
			db.execSQL(createTable);
			// SELECT * matches columns by position, which lines up because the table was just
			// created from the same definition.
			db.execSQL("INSERT INTO main." + table + " SELECT * FROM from_db." + table);
			sqlCur.close();
			
		}
		
		// Runs once, after all tables have been copied, to release the attached file.
		db.execSQL("DETACH DATABASE from_db");
		
	}
	
	/**
	 * Returns true when at least one row changed; no matching rows gives false.
	 */
	public boolean updateRows(String tableName, ContentValues newValues, String selection,
							  String[] selectionArgs) {
		
		return writableDb.update(tableName, newValues, selection, selectionArgs) > 0;
		
	}
	
	public boolean deleteRows(String tableName, String selection, String[] selectionArgs) {
		
		return writableDb.delete(tableName, selection, selectionArgs) > 0;
		
	}
	
	/**
	 * Returns the first requested column of every row, in _id order, as strings. The array length
	 * equals the row count, so an empty table gives an empty array.
	 */
	public String[] queryIds(String tableName, String[] columnNames) {
		
		String[] columnIds = new String[] {"_id", columnNames[0]};
		Cursor myCursor = writableDb.query(tableName, columnNames, null, null, null, null, "_id");
		String[] resultSet = new String[myCursor.getCount()];
							
		if (myCursor.moveToFirst())
			for (int i = 0; i < myCursor.getCount(); i++) {
				resultSet[i] = myCursor.getString(0);
				myCursor.moveToNext();
			}
		
		myCursor.close();
		return resultSet;  // First column of every table row
		
	}
	
	/**
	 * The array has one slot per requested column, and each matching row overwrites it in turn. No
	 * match leaves every slot null. Three matches leave the third row's values, and with no ORDER
	 * BY SQLite decides which row comes last.
	 */
	public String[] queryRows(String tableName, String[] columnNames, String selection,
			   				 String[] selectionArgs) {
		
		Cursor myCursor = writableDb.query(tableName, columnNames, selection, selectionArgs,
									null, null, null);
		String[] resultSet = new String[myCursor.getColumnCount()];
											
		if (myCursor.moveToFirst())
			for (int i = 0; i < myCursor.getCount(); i++) {
				for (int j = 0; j < myCursor.getColumnCount(); j++)
					resultSet[j] = myCursor.getString(j);
				myCursor.moveToNext();
			}
		
		myCursor.close();
		return resultSet;  // Selected columns of the last selected row
		
	}
	
	/**
	 * Stores the static dbPath even when the file is missing and null is returned.
	 */
	public String getDbPath(Context appContext) {
		
		dbPath = appContext.getDatabasePath(dbName).getPath();
		File dbFile = new File(dbPath);
		if (dbFile.exists())
			return dbPath;
		else
			return null;
		
	}
	
	/**
	 * Same copy as copyAssetDb but into tempDbPath, which getTempDbPath, tempDbExists or
	 * deleteTempDb must have set.
	 */
	public void copyAssetDbToTemp() throws IOException {

		InputStream input  = context.getAssets().open(assetName);
		OutputStream output = new FileOutputStream(tempDbPath);

		byte[] buffer = new byte[1024];
		int length;

		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		output.flush();
		output.close();
		input.close();
		
	}
	
	/**
	 * Treats column 0 as the row key and pushes every non-null value of the other columns from db1
	 * into the db2 row with the same key. Values are read with getString, so they are written as
	 * text. A row whose other columns are all null causes no update. Example: the db1 row ("k1",
	 * "a", null) sets column 1 to "a" where column 0 equals "k1".
	 */
	public void syncTextColumns(SQLiteDatabase db1, SQLiteDatabase db2, String tableName,
			String[] columnNames) {
		
		Cursor cur1 = db1.query(tableName, columnNames, null, null, null, null, null);
		String[] textRow1 = new String[cur1.getColumnCount()];
		ContentValues textNewValues = new ContentValues();
		// Holds null at this point; each row's key replaces it before any update uses it.
		String[] whereArgs = {textRow1[0]};
		
		
		if (cur1.moveToFirst()) {
			 // Loop Through Other Database's Table
			for (int i = 0; i < cur1.getCount(); i++) {
                 // Get Text Columns
		        for (int j = 0; j < cur1.getColumnCount(); j++) {
		        	textRow1[j] = cur1.getString(j);
                     if (j != 0) {
                     if (textRow1[j] != null) textNewValues.put(columnNames[j], textRow1[j]);
                     } else
                     whereArgs[j] = textRow1[j];
		        }
                    // Sync Current Table Rows
                     if (textNewValues.size() != 0)
		             db2.update(tableName, textNewValues, columnNames[0] + "=?", whereArgs);
                     // Cleared every row so that values from one row never carry into the next
                     // update.
                     textNewValues.clear();
                     cur1.moveToNext(); // Move to Next Row
			    }
		    }
		
		cur1.close();
		
	}
	
	/**
	 * Works on freeDb, which only resetButtonStates opens.
	 */
	boolean updateFreeDbRows(String tableName, ContentValues newValues, String selection,
			  			   String[] selectionArgs) {
		
		return freeDb.update(tableName, newValues, selection, selectionArgs) > 0;
		
	}
	
	/**
	 * Same as queryIds but on freeDb, which must already be open; resetButtonStates opens it
	 * before calling this.
	 */
	String[] queryFreeDbStrings(String tableName, String[] columnNames) {
		
		Cursor myCursor = freeDb.query(tableName, columnNames, null, null, null, null, "_id");
		String[] resultSet = new String[myCursor.getCount()];
		
		
		if (myCursor.moveToFirst())
			for (int i = 0; i < myCursor.getCount(); i++) {
				resultSet[i] = myCursor.getString(0);
				myCursor.moveToNext();
				}
				
		myCursor.close();
		return resultSet;  // First column of every table row as String
		
	}
	
	/**
	 * Copies the live file at dbPath over oldDbPath, so dbExists or getDbPath and one of the
	 * old-database methods must have run first.
	 */
	public void copyDbToBackup() throws IOException {

		InputStream input  = new FileInputStream(dbPath);		
		OutputStream output = new FileOutputStream(oldDbPath);

		byte[] buffer = new byte[1024];
		int length;

		while ((length = input.read(buffer)) > 0) {
			output.write(buffer, 0, length);
		}

		output.flush();
		output.close();
		input.close();
		
	}
	
	/**
	 * Rows are paired by position in the two cursors, not by key. The db2 row is then updated by
	 * db1's key in columnNames[0]. Only int columns whose values differ are written, and only for
	 * the rows that both tables hold.
	 */
	public void syncIntColumns(SQLiteDatabase db1, SQLiteDatabase db2, String tableName,
								String[] columnNames) {
				
		Cursor cur1 = db1.query(tableName, columnNames, null, null, null, null, null);
		// Both arrays are indexed by j - 1, which skips the key column; intRow2 is one slot longer
		// and its last slot is never written.
		int[] intRow1 = new int[cur1.getColumnCount() - 1];
		Cursor cur2 = db2.query(tableName, columnNames, null, null, null, null, null);
		int[] intRow2 = new int[cur2.getColumnCount()];
		ContentValues intNewValues = new ContentValues();
		String[] whereArgs = {""};
		String rowKey;
		int startRow;
		
		
		// matches with these plain names acts as an exact comparison, so only these two tables
		// skip their first row.
		if (tableName.matches("reminders") || tableName.matches("reminders_lite"))
		    startRow = 1;
		    else startRow = 0;
		
		// An empty table on either side skips the sync entirely.
		if  (cur1.moveToFirst() && cur2.moveToFirst()) {
			
			// Advancing both cursors puts them at position 1, where the loop starts. Example: 5
			// rows in db1 and 4 in db2 compare positions 1 to 3.
			if (startRow == 1) {
			cur1.moveToNext(); // Skip First Reminder
		    cur2.moveToNext();
			}
			 // Loop Through Other Database's Table
			for (int i = startRow; i < cur1.getCount() && i < cur2.getCount(); i++) {
                 // Get Integer Columns
		        for (int j = 0; j < cur1.getColumnCount(); j++) {
		        	if (j != 0) {
		        	intRow1[j - 1] = cur1.getInt(j);
                	intRow2[j - 1] = cur2.getInt(j);
                    if (intRow1[j - 1] != intRow2[j - 1])
                    	intNewValues.put(columnNames[j], intRow1[j - 1]); // Sync Integers Unless Same
		        	} else {
                    // Column 0 of db1's row becomes the key of the update on db2.
                    rowKey = cur1.getString(j);
                    cur2.getString(j);
                    whereArgs[j] = rowKey;
		        	}
		        	}
                    // Sync Current Table Rows
                     if (intNewValues.size() != 0)
		             db2.update(tableName, intNewValues, columnNames[0] + "=?", whereArgs);
		             
                     // Cleared so that each row writes only its own differences.
                     intNewValues.clear(); // For Next Set of Updates
                     cur1.moveToNext();    // Move to Next Row
                     cur2.moveToNext();
			        }
		          }
		
		cur1.close(); 
		cur2.close();
		
	}
	
	/**
	 * Also stores dbPath for later copies and opens, whether or not the file exists.
	 */
	public boolean dbExists(Context appContext) {
		
		dbPath = appContext.getDatabasePath(dbName).getPath();
		File dbFile = new File(dbPath);
		return dbFile.exists();
		
	}
	
	/**
	 * Same as queryIds but returns the first column as ints.
	 */
	public int[] queryIntIds(String tableName, String[] columnNames) {
		
		Cursor myCursor = writableDb.query(tableName, columnNames, null, null, null, null, "_id");
		int[] resultSet = new int[myCursor.getCount()];
										
		if (myCursor.moveToFirst())
			for (int i = 0; i < myCursor.getCount(); i++) {
				resultSet[i] = myCursor.getInt(0);
				myCursor.moveToNext();
				}
		
		myCursor.close();
		return resultSet;  // First column of every table row as int
		
	}
	
	/**
	 * Closes the handle opened by openWritable or openReadOnly, then lets SQLiteOpenHelper close
	 * its own database.
	 */
	@Override
	public synchronized void close() { // thread safe
		
		        // The null check covers calls made before any open, such as those in
		        // prepareDatabase.
		        if (writableDb != null)
		        	writableDb.close();
		 
		        super.close();
		        
	}
	
	/**
	 * Like getDbPath, this stores oldDbPath even when it returns null.
	 */
	public String getOldDbPath(Context appContext) {
		
		oldDbPath = appContext.getDatabasePath(oldDbName).getPath();
		File dbFile = new File(oldDbPath);
		if (dbFile.exists())
			return oldDbPath;
		else
			return null;
		
	}
	
	public void openReadOnly() {
		
		// Callers write through this handle too (insertRow, updateRows, deleteRows).
		writableDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		
	}
	
	/**
	 * dbPath must already be set by dbExists or getDbPath; the handle stays open until close().
	 */
	public void openWritable() {
		
		writableDb = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		
	}
	
	public boolean oldDbExists(Context appContext) {
		
		oldDbPath = appContext.getDatabasePath(oldDbName).getPath();
		File dbFile = new File(oldDbPath);
		return dbFile.exists();
		
	}

	/**
	 * Deletes only when the file exists, but oldDbPath is refreshed either way.
	 */
	public void deleteOldDb(Context appContext) {
		
		oldDbPath = appContext.getDatabasePath(oldDbName).getPath();
		File dbFile = new File(oldDbPath);
		if (dbFile.exists())
		context.deleteDatabase(oldDbPath);
		
	}
	
	/**
	 * Stores tempDbPath even when it returns null.
	 */
	public String getTempDbPath(Context appContext) {
		
		tempDbPath = appContext.getDatabasePath(tempDbName).getPath();
		File dbFile = new File(tempDbPath);
		if (dbFile.exists())
			return tempDbPath;
		else
			return null;
		
	}	
	
	public boolean tempDbExists(Context appContext) {
		
		tempDbPath = appContext.getDatabasePath(tempDbName).getPath();
		File dbFile = new File(tempDbPath);
		return dbFile.exists();
		
	}
	
	public void deleteTempDb(Context appContext) {
		
		tempDbPath = appContext.getDatabasePath(tempDbName).getPath();
		File dbFile = new File(tempDbPath);
		if (dbFile.exists())
		context.deleteDatabase(tempDbPath);
		
	}
	
	/**
	 * Copies the file at dbPath to a file named by the db_name_sd preference, in a fixed folder at
	 * the external storage root. A read-only or missing volume only shows a message. IOException
	 * is caught here, logged and shown as a toast, so copy failures don't reach callers through
	 * the throws clause.
	 */
	public void exportDbToSdCard(Context appContext) throws IOException {
		
		try { 
		boolean mExternalStorageAvailable = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) { 
	        			mExternalStorageAvailable = true; 
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { 
	    				Toast.makeText(appContext, R.string.dbmsg3, Toast.LENGTH_SHORT).show(); 
	    } else {
	    				Toast.makeText(appContext, R.string.dbmsg2, Toast.LENGTH_SHORT).show();
	    }
	    
	    if (mExternalStorageAvailable == true) { 
	    	// external storage accessible: export
	    	
	    	File exportDir = new File(Environment.getExternalStorageDirectory() + File.separator
	    				   + "mood_apps" + File.separator);
	    	// The result of mkdirs is ignored; if the folder can't be created, opening the output
	    	// stream fails and the catch below handles it.
	    	exportDir.mkdirs();
	    	String filePath = exportDir.getAbsolutePath() + File.separator + sdDbName;
	    	
	        // try-with-resources closes both streams even when the copy fails.
	        try (OutputStream output = new FileOutputStream(filePath);  		// write to external storage
	             InputStream input = new FileInputStream(dbPath)) {         // read from database
	        byte[] buffer = new byte[1024];
	        int length;

	        while ((length = input.read(buffer)) > 0) {
	        output.write(buffer, 0, length);
	        }

	        output.flush();
	        }
	    	
    	// Reached only when the copy finished without an exception.
    	Toast.makeText(appContext, R.string.dbmsg4, Toast.LENGTH_SHORT).show();
	    	
	    }

	    } catch (IOException e) { 
	    	Log.e("sdfile", e.getMessage(), e);
	    	Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show();
	    } 

	} 

	/**
	 * Reverse of exportDbToSdCard: the file on external storage replaces the one at dbPath, which
	 * must already be set. It uses the same storage checks and error handling, and a missing
	 * source file gives FileNotFoundException, which is caught below.
	 */
	public void importDbFromSdCard(Context appContext) throws IOException {
		
		try { 
		boolean mExternalStorageAvailable = false;
	    String state = Environment.getExternalStorageState();

	    if (Environment.MEDIA_MOUNTED.equals(state)) { 
	         mExternalStorageAvailable = true; 
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) { 
	         Toast.makeText(appContext, R.string.dbmsg3, Toast.LENGTH_SHORT).show(); 
	    } else {
	         Toast.makeText(appContext, R.string.dbmsg2, Toast.LENGTH_SHORT).show();
	    }
	    
	    if (mExternalStorageAvailable == true) { 
	       	// external storage accessible: import
	    	    	
	    	File exportDir = new File(Environment.getExternalStorageDirectory() + File.separator
	    			   + "mood_apps" + File.separator);
	    	exportDir.mkdirs();
	    	String filePath = exportDir.getAbsolutePath() + File.separator + sdDbName;
	    		    	
	        try (InputStream input = new FileInputStream(filePath);  		// read from external storage
	             OutputStream output = new FileOutputStream(dbPath)) {  	// write to database
	        byte[] buffer = new byte[1024];
	        int length;

	        while ((length = input.read(buffer)) > 0) {
	              output.write(buffer, 0, length);
	        }

	        output.flush();
	        }
	        
	    	// Shown only after the whole file has been copied.
	    	Toast.makeText(appContext, R.string.dbmsg5, Toast.LENGTH_SHORT).show();
	    	
	    }

	    } catch (IOException e) { 
	    	Log.e("sdfile", e.getMessage(), e);
	    	Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_SHORT).show(); 
	    }

	}
	
	
	
}
