/*
 * Runs insert, query, update and delete on a local SQLite table whose names and column lists come
 * from a properties asset. The constructor takes the SqlliteManager and the asset name from a
 * params table, then loads and parses the asset, so init has to run before readProperties. Each
 * public IEntity method opens a transaction on the application database, delegates to an overload
 * that takes the SQLiteDatabase, and marks the transaction successful only if that overload
 * returns. Failures are caught and reported through the result's code and message rather than
 * thrown. The overloads rethrow, so a caller can run several of them inside one transaction of its
 * own.
 */
package com.valrotia.mobile.db.entity;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.valrotia.mobile.context.ContextParser;
import com.valrotia.mobile.db.handler.SqlliteManager;
import com.valrotia.mobile.util.ApplicationManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

public class LocalEntity implements IEntity, IParamEntity {

	/**
	 * Keys of the constructor's params table; init looks up the same strings written as literals.
	 */
	public static final String DATASOURCE = "datasource";
	public static final String PROP = "prop";
	/**
	 * Property names read by configureEntity; the list-valued ones hold names separated by
	 * semicolons, e.g. Columns=id;name;date.
	 */
	public static final String TABLE = "Table";
	public static final String QUERY_TABLE = "QueryTable";
	public static final String KEYS = "Keys";
	public static final String INSERT_KEYS = "InsertKeys";
	public static final String UPDATE_KEYS = "UpdateKeys";
	public static final String DELETE_KEYS = "DeleteKeys";
	public static final String COLUMNS = "Columns";
	public static final String INSERT_COLUMNS = "InsertColumns";
	public static final String UPDATE_COLUMNS = "UpdateColumns";

	private SqlliteManager datasource;
	private String prop;

	protected String table;
	protected String queryTable;
	protected List<Object> keys = new ArrayList<Object>();
	protected List<Object> insertKeys = new ArrayList<Object>();
	protected List<Object> updateKeys = new ArrayList<Object>();
	protected List<Object> deleteKeys = new ArrayList<Object>();
	protected List<Object> columns = new ArrayList<Object>();
	protected List<Object> insertColumns = new ArrayList<Object>();
	protected List<Object> updateColumns = new ArrayList<Object>();

	/**
	 * Order matters: readProperties needs prop, which init sets.
	 */
	public LocalEntity(Hashtable<Object, Object> params) {
		this.init(params);
		this.readProperties();
	}

	/**
	 * Initializate the entity properties.
	 */
	public void init(Hashtable<Object, Object> params) {
		// A missing key leaves the field null, and a value of the wrong type throws
		// ClassCastException.
		this.datasource = (SqlliteManager) params.get("datasource");
		this.prop = (String) params.get("prop");
	}
	
	/**
	 * @param datasource the datasource to set
	 */
	public void setDatasource(SqlliteManager datasource) {
		this.datasource = datasource;
	}

	/**
	 * @return the datasource
	 */
	public SqlliteManager getDatasource() {
		return datasource;
	}

	/**
	 * @param prop the prop to set
	 */
	public void setProp(String prop) {
		this.prop = prop;
	}

	/**
	 * @return the prop
	 */
	public String getProp() {
		return prop;
	}
	
	/**
	 * Reads the entity properties from .properties file.
	 */
	protected void readProperties() {
		Properties properties = new Properties();
		InputStream is = null;
		try {
			is = ContextParser.getApplicationContext().getAssets().open(prop);
			properties.load(is);
			this.configureEntity(properties);
		}
		catch (Exception e) {
			Log.e("Error reading prop.:" + prop, e.getMessage());
			// Any failure, whether a missing asset or a bad configuration, becomes an
			// IllegalStateException, so the constructor fails rather than returning an
			// unconfigured entity.
			throw new IllegalStateException("Error reading prop.:" + prop, e);
		} finally {
			// The stream is closed whether or not loading succeeded; close errors are only logged.
			if(is != null)
				try {
					is.close();
				} catch (IOException e) {
					Log.e("Error closing prop.file", e.getMessage());
				}
		}
	}

	/**
	 * Setup the configuration based on the properties received.
	 *
	 * @param props containing the configuration for this entity.
	 */
	protected void configureEntity(Properties props) {
		this.table = props.getProperty(LocalEntity.TABLE);
		this.queryTable = props.getProperty(LocalEntity.QUERY_TABLE);
		// Queries read from QueryTable when it is given and from Table otherwise; insert, update
		// and delete always use Table.
		if (this.queryTable == null) {
			this.queryTable = this.table;
		}
		this.columns = ApplicationManager.getTokensAt(props.getProperty(LocalEntity.COLUMNS), ";");
		this.insertColumns = ApplicationManager.getTokensAt(props.getProperty(LocalEntity.INSERT_COLUMNS), ";");
		this.updateColumns = ApplicationManager.getTokensAt(props.getProperty(LocalEntity.UPDATE_COLUMNS), ";");
		this.keys = ApplicationManager.getTokensAt(props.getProperty(LocalEntity.KEYS), ";");
		this.insertKeys = ApplicationManager.getTokensAt(props.getProperty(LocalEntity.INSERT_KEYS), ";");
		this.updateKeys = ApplicationManager.getTokensAt(props.getProperty(LocalEntity.UPDATE_KEYS), ";");
		this.deleteKeys = ApplicationManager.getTokensAt(props.getProperty(LocalEntity.DELETE_KEYS), ";");
	}

	@Override
	public EntityResult query(Hashtable<Object, Object> keysValues, List<Object> attributes, int sessionId) throws Exception {
		// The result is created before the try so the catch has an object to mark; on success it
		// is replaced by the inner query's result.
		EntityResult result = new EntityResult();
		SQLiteDatabase dbCnn = null;
		try {
			dbCnn = datasource.getApplicationDatabase();
			// endTransaction in finally commits only if setTransactionSuccessful was reached, so
			// any exception from the inner call rolls the work back.
			dbCnn.beginTransaction();
			dbCnn.inTransaction();
			result = this.query(keysValues, attributes, sessionId, dbCnn);
			dbCnn.setTransactionSuccessful();

		} catch (Exception e) {
			Log.e(LocalEntity.class.getName() + ": " + queryTable, e.getMessage());
			// Code 1 marks failure. Nothing is thrown, so callers must check the code; the records
			// stay empty.
			result.setCode(1);
			result.setMessage(e.getMessage());
		} finally {
			if(dbCnn != null)
				dbCnn.endTransaction();
		}
		return result;

	}

	public EntityResult query(Hashtable<Object, Object> keysValues, List<Object> attributes, int sessionId, SQLiteDatabase dbCnn) throws Exception {
		EntityResult result = new EntityResult();
		Cursor cursor = null;
		try {
			dbCnn.inTransaction();
			// Rows are copied into the EntityResult before the finally block closes the cursor,
			// and getString returns every value as a string.
			cursor = datasource.query(queryTable, attributes, keysValues);
			result = EntityResultUtils.cursorToEntityResult(cursor);
		} catch (Exception e) {
			Log.e(LocalEntity.class.getName() + ":Tx aborted in query():", e.getMessage());
			throw e;
        } finally {
        	if (cursor != null) {
	    		cursor.close();
	    	}
        }
		return result;
	}

	@Override
	public EntityResult insert(Hashtable<Object, Object> attributes, int sessionId) throws Exception {
		EntityResult result = new EntityResult();

		SQLiteDatabase dbCnn = null;
		try {
			dbCnn = datasource.getApplicationDatabase();
			dbCnn.beginTransaction();
			dbCnn.inTransaction();
			// Same transaction pattern as query: commit on return, rollback and code 1 on any
			// exception.
			result = this.insert(attributes, sessionId, dbCnn);
			dbCnn.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LocalEntity.class.getName() + ": " + table, e.getMessage());
			result.setCode(1);
			result.setMessage(e.getMessage());
		} finally {
			if(dbCnn != null)
				dbCnn.endTransaction();
		}
		return result;
	}

	/**
	 * 
	 * @param attributes
	 * @return the DB recorded id number.
	 * @throws Exception
	 */
	public EntityResult insert(Hashtable<Object, Object> attributes, int sessionId, SQLiteDatabase dbCnn) throws Exception {
		long recordId;
		EntityResult result = new EntityResult();
		try {
			dbCnn.inTransaction();
			recordId = datasource.insert(table, attributes);
			// The datasource's return value is stored under the key column only when exactly one
			// key is configured. Example: with Keys=id and a return of 42, the result is {id=42};
			// with zero or several keys the result stays empty.
			Object key = getRecordAffectedKey();
			if(key != null)
				result.put(key, recordId);
		} catch (Exception e) {
			Log.e(LocalEntity.class.getName() + ":Tx aborted in insert:", e.getMessage());
			throw e;
        }
		return result;
	}


	@Override
	public EntityResult update(Hashtable<Object, Object> attributes, Hashtable<Object, Object> keysValues, int sessionId) throws Exception {
		EntityResult result = new EntityResult();

		SQLiteDatabase dbCnn = datasource.getApplicationDatabase();
		try {
			dbCnn = datasource.getApplicationDatabase();
			dbCnn.beginTransaction();
			dbCnn.inTransaction();
			result = this.update(attributes, keysValues, sessionId, dbCnn);
			dbCnn.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LocalEntity.class.getName() + ": " + table, e.getMessage());
			result.setCode(1);
			result.setMessage(e.getMessage());
		} finally {
			if(dbCnn != null)
				dbCnn.endTransaction();
		}
		return result;
	}

	/**
	 * Unlike delete, an update that touches no rows counts as an error.
	 */
	public EntityResult update(Hashtable<Object, Object> attributes, Hashtable<Object, Object> keysValues, int sessionId, SQLiteDatabase dbCnn) throws Exception {
		long updateCount;
		EntityResult result = new EntityResult();
		try {
			dbCnn.inTransaction();
			updateCount = datasource.update(table, attributes, keysValues);
			if (updateCount > 0) {
				Object key = getRecordAffectedKey();
				// The number of updated rows is stored under the single key column, if there is
				// one.
				if(key != null)
					result.put(key, updateCount);
			} else {
				// This SQLException reaches the public update, which rolls back and returns code 1
				// with this message.
				throw new SQLException("Error updating: " + table);
			}
		} catch (Exception e) {
			Log.e(LocalEntity.class.getName() + ":Tx aborted in update: ", e.getMessage());
			throw e;
        }
		return result;
	}

	@Override
	public EntityResult delete(Hashtable<Object, Object> keysValues, int sessionId) throws Exception {
		EntityResult result = new EntityResult();

		SQLiteDatabase dbCnn = null;

		try {
			dbCnn = datasource.getApplicationDatabase();
			dbCnn.beginTransaction();
			dbCnn.inTransaction();
			result = this.delete(keysValues, sessionId, dbCnn);
			dbCnn.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(LocalEntity.class.getName() + ": " + table, e.getMessage());
			result.setCode(1);
			result.setMessage(e.getMessage());
		} finally {
			// Besides ending the transaction, the delete wrapper also closes the database handle.
			if(dbCnn != null){
				dbCnn.endTransaction();
				dbCnn.close();
			}
		}
		return result;
	}

	public EntityResult delete(Hashtable<Object, Object> keysValues, int sessionId, SQLiteDatabase dbCnn) throws Exception {
		long deleteCount;
		EntityResult result = new EntityResult();
		try {
			dbCnn.inTransaction();
			// A count of zero is not treated as an error; the count is returned under the single
			// key column, if there is one.
			deleteCount = datasource.delete(table, keysValues);
			Object key = getRecordAffectedKey();
			if(key != null)
				result.put(key, deleteCount);
		} catch (Exception e) {
			Log.e(LocalEntity.class.getName() + ":Tx aborted in delete: ", e.getMessage());
			throw e;
        }
		return result;
	}

	/**
	 * The getters return the live field lists, so changes made by a caller alter this entity's
	 * configuration.
	 */
	public List<Object> getColumns() {
		return columns;
	}

	public String getTable() {
		return table;
	}

	public String getQueryTable() {
		return queryTable;
	}

	public List<Object> getKeys() {
		return keys;
	}

	@Override
	public List<Object> getInsertColumns() {
		return insertColumns;
	}

	@Override
	public List<Object> getUpdateColumns() {
		return updateColumns;
	}
	
	/**
	 * Returns the sole key column name, or null when there are no keys or more than one. insert,
	 * update and delete use it to label the id or count they return.
	 */
	public Object getRecordAffectedKey() {
		Object key = null;
		if(keys != null && keys.size() == 1)
			key = keys.get(0);
		return key;
	}

}
