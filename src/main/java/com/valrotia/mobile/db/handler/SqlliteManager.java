/*
 * Makes sure a SQLite file exists at databasePath + databaseName by copying the bundled asset
 * db/<databaseName>.sqlite on first use, then opens it directly with SQLiteDatabase.openDatabase
 * instead of through the helper's own getters. The constructor does this in a fixed order: read
 * the config map, copy if missing, open. The insert, query, update and delete wrappers build their
 * arguments with SQLStatementBuilder and run on the handle from getApplicationDatabase, which
 * reopens it when it has been closed.
 */
package com.valrotia.mobile.db.handler;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.valrotia.mobile.context.ContextParser;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.List;

public class SqlliteManager extends SQLiteOpenHelper {
	
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String DATABASE_NAME = "databaseName";
	public static final String DATABASE_PATH = "databasePath";

	protected String databaseName;  

	protected String databasePath;

	private String userName;
	
	private String password;

	/**
	 * Assigned by openDataBase in the constructor, so it is non-null afterwards; each openDataBase
	 * call replaces it with a new handle.
	 */
	private SQLiteDatabase applicationDatabase;

	public SQLiteDatabase getApplicationDatabase() {
		// Lets callers keep working after close(), because the next access opens the same file
		// again.
		if (!this.applicationDatabase.isOpen()){
			this.openDataBase();
		}
		return this.applicationDatabase;
	}

	public SqlliteManager(Hashtable<Object, Object> paramRecord) {
		// The name comes from the config map and the helper version is 3. init must run before
		// createDatabase and openDataBase, since both build the path from the fields it sets.
		super(ContextParser.getApplicationContext(), (String)paramRecord.get(DATABASE_NAME), null, 3);
		this.init(paramRecord);
		this.createDatabase();
		this.openDataBase();
	}
	
	public void init(Hashtable<Object, Object> config){
		this.databaseName = (String)config.get(DATABASE_NAME);
		this.databasePath = (String)config.get(DATABASE_PATH);
		this.userName = (String)config.get(USERNAME);
		this.password = (String)config.get(PASSWORD);
	}

	private boolean checkDataBase() {
		// The name is appended to the path with no separator, so databasePath must end with one
		// for this check, the copy target and openDataBase to name the same file.
		File file = new File(this.databasePath + this.databaseName);
		return file.exists();
	}
	
	private void copyDataBase() {
		InputStream myInput = null;
		OutputStream myOutput = null;
		try {
			// The asset name is the database name plus .sqlite, while the copy on disk is named
			// databaseName alone.
			myInput = ContextParser.getApplicationContext().getAssets().open("db/" + this.databaseName + ".sqlite");
			File dir = new File(this.databasePath);
			// mkdirs runs only when the directory is missing; if it cannot create it the copy is
			// abandoned, and the later open fails.
			if (!dir.exists() && !dir.mkdirs()) {
				Log.e("Error", "Impossible to create the directory for database: " + this.databasePath);
				return;
			}
			File file = new File(dir, String.valueOf(this.databaseName));
			file.createNewFile();
			myOutput = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop; chunks are at most 1024
			// bytes.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
			myOutput.close();
			myInput.close();
		} catch (Exception e) {
			// A failed copy deletes the partial file so checkDataBase does not report it as
			// present on the next run.
			Log.e("error", e.toString());
			closeQuietly(myOutput);
			new File(this.databasePath + this.databaseName).delete();
		} finally {
			closeQuietly(myOutput);
			closeQuietly(myInput);
		}
	}

	protected static void closeQuietly(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				Log.e("error", e.toString());
			}
		}
	}

	/**
	 * Left empty: the tables come from the copied asset file, not from SQL run by this helper.
	 */
	public void onCreate(SQLiteDatabase sqLiteDatabase) {
	}

	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int version1,
			int version2) {
	}

	/**
	 * Flag 0 is SQLiteDatabase.OPEN_READWRITE. If the file is missing, for example after a failed
	 * copy, this throws SQLiteException, a subclass of the declared SQLException.
	 */
	public void openDataBase() throws SQLException {
		String myPath = this.databasePath + this.databaseName;
		this.applicationDatabase = SQLiteDatabase.openDatabase(myPath, null, 0);
	}

	public synchronized void close() {
		// Closes the directly opened handle as well as anything the helper itself opened.
		if (this.applicationDatabase != null)
			this.applicationDatabase.close();
		super.close();
	}
	
	public void createDatabase() {
		boolean isDatabaseExist = this.checkDataBase();
		if (!isDatabaseExist) {
			copyDataBase();
		}
	}

	public void setDatabasePath(String databasePath) {
		this.databasePath = databasePath;
	}

	public String getDatabasePath() {
		return this.databasePath;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	public String getDatabaseName() {
		return this.databaseName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return this.userName;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return this.password;
	}

	public int delete(String table, Hashtable<Object , Object> conditions)throws Exception{
		// Without conditions this returns -1 and deletes nothing, so an empty map can never clear
		// a whole table; otherwise it returns the number of rows removed.
		String whereClause = SQLStatementBuilder.createQueryConditions(conditions);
		if (whereClause != null && whereClause.length() > 0){
			return  getApplicationDatabase().delete(table, whereClause,new String[]{} );
		}
		return -1;
	}

	public long insert(String table, Hashtable<Object , Object> values)throws Exception{
		ContentValues dbf = SQLStatementBuilder.createContentValues(values);
		// insertOrThrow throws SQLException on a constraint failure instead of returning -1, and
		// returns the new row id on success.
		return getApplicationDatabase().insertOrThrow(table, null, dbf);
	}
	
	public Cursor query (String table, List<Object> columns, Hashtable<Object, Object> conditions) throws Exception {
		String[] columnString = SQLStatementBuilder.createQueryColumns(columns);
		// Unlike delete and update, a null clause is passed through here, so no conditions means
		// every row; a null column array means every column.
		String whereClause = SQLStatementBuilder.createQueryConditions(conditions);
		return getApplicationDatabase().query(table, columnString, whereClause, new String[]{}, null, null, null);

	}
	
	public long update(String table, Hashtable<Object , Object> values, Hashtable<Object, Object> conditions)throws Exception{
		String whereClause = SQLStatementBuilder.createQueryConditions(conditions);
		// Same guard as delete: -1 without conditions, otherwise the count of rows changed.
		if (whereClause != null && whereClause.length() > 0){
			ContentValues dbf = SQLStatementBuilder.createContentValues(values);
			return  getApplicationDatabase().update(table, dbf, whereClause, null);
		}
		return -1;
	}

}
