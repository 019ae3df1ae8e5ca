/*
 * Holds SQL keyword constants padded with spaces for string building, plus helpers that turn the
 * Hashtables used by the database layer into the shapes Android's SQLite API takes. A condition
 * map becomes a WHERE string of key = literal pairs joined by AND. A column list becomes a String
 * array, and a value map becomes ContentValues. Values are written into the condition text as
 * literals through qualify, so the callers in SqlliteManager pass empty or null argument arrays.
 */
package com.valrotia.mobile.db.handler;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SQLStatementBuilder {
	
	
	/*********************Reserved words*********************/
	
	 public static final String DISTINCT       = " DISTINCT ";
	 
     /**
      * Most keyword constants carry a space on each side so they can be concatenated without
      * adding separators; NOT_EQUAL_ID, COUNT_COLUMN_NAME and the two character constants have no
      * padding.
      */
     public static final String SELECT         = " SELECT ";
     
     public static final String FROM           = " FROM ";
     
     public static final String WHERE          = " WHERE " ;
     
     public static final String INSERT_INTO    = " INSERT INTO ";
     
     public static final String DELETE_FROM    = "DELETE " + FROM;
     
     public static final String UPDATE         = " UPDATE ";
     
     public static final String VALUES         = " VALUES ";
     
     public static final String SET            = " SET ";
     
     public static final String ORDER_BY       = " ORDER BY ";
     
     public static final String OPEN_PARENTHESIS = " ( ";
     
     public static final String CLOSE_PARENTHESIS = " ) ";
     
     public static final String OPEN_SQUARE_BRACKET = " ["; 

     public static final String CLOSE_SQUARE_BRACKET = "] ";

     public static final String IN             = " IN ";
     
     public static final String AND            = " AND ";
     
     public static final String OR             = " OR ";
     
     public static final String NULL           = " NULL ";
     
     public static final String IS_NULL        = " IS NULL ";
     
     public static final String QUESTIONMARK   = " ? ";
     
     public static final String COUNT          = " COUNT(*) AS \"TotalRecordNumber\" ";
     
     public static final String EQUAL          = " = ";

     public static char UNDERSCORE             = '_';
     
     public static char PERCENT                = '%';
     
	 /**
	  * Same text as the alias inside COUNT, so a count row can be read back by this column name.
	  */
	 public static final String COUNT_COLUMN_NAME = "TotalRecordNumber";

	 public static final String TOP = " TOP ";
	 
	 public static final String LIKE = " LIKE ";
	 
	 public static final String NOT_LIKE = " NOT LIKE ";
	 
	 public static final String NOT_EQUAL = " <> ";
	 
	 public static final String NOT_EQUAL_ID = "<>";
	 
	 public static final String ASTERISK = " * ";
	 
	 public static final String BLANK_SPACE = " ";
	 
	 public static final String COMMA = " , ";
	 
	 public static final String EQUAL_QUESTIONMARK           = " = ? ";
	 
     public static final String LESS_EQUAL            = " <= ";
     
     public static final String LESS_EQUAL_QUESTIONMARK           = " <= ? ";
     
     public static final String MORE_EQUAL            = " >= ";
     
     public static final String MORE_EQUAL_QUESTIONMARK           = " >= ? ";
     
     public static final String NOT_EQUAL_QUESTIONMARK           = " <> ? ";
     
     public static final String MORE_QUESTIONMARK           = " > ? ";
     
     public static final String LESS_QUESTIONMARK           = " < ? ";
     
     public static final String DESC           = " DESC ";
     
 	/*****************Methods*******************************************************************************/
     
     public static String qualify(Object value) {
    	 // Example: O'Neil becomes 'O''Neil'. Non-strings go in unquoted through toString, so
    	 // Integer 5 gives 5 and Boolean true gives true. A null value throws NullPointerException
    	 // here.
    	 if (value instanceof String) {
    		 // Single quotes are doubled so the value stays a string literal
    		 return "'" + value.toString().replace("'", "''") + "'";
    	 } else {
    		 return value.toString();
    	 }
     }
     
	/**************************************CONDITION CREATION************************************************/
	/**
	 * Creates the conditions where clause
	 */
	 public static String createQueryConditions(Hashtable<Object, Object > orCondVector){
		 // Null or empty maps return null, which the query and delete calls in SqlliteManager
		 // treat as no WHERE clause. Example: {name="Ann", age=30} yields name = 'Ann' AND age =
		 // 30. Pair order follows Hashtable iteration, which is not insertion order. Each key goes
		 // in through toString unescaped, and only equality tests joined by AND can be expressed.
		 String whereClause = null;
			
			if (orCondVector != null && orCondVector.size() > 0){
				whereClause = new String();
				Iterator<Map.Entry<Object, Object>> iterator = orCondVector.entrySet().iterator();
				while (iterator.hasNext()){
					Map.Entry<Object, Object> m = iterator.next();
					whereClause = whereClause.concat(m.getKey().toString()).concat(SQLStatementBuilder.EQUAL).concat(qualify(m.getValue()));
					// The separator is added only when another entry follows, so the clause never
					// ends in AND.
					if (iterator.hasNext()){
						whereClause = whereClause.concat(SQLStatementBuilder.AND);
					}
				}
				
			}
			
			return whereClause;
		}

	
	/**
	 * Null or empty lists give null, which Android's query reads as all columns; otherwise each
	 * element's toString becomes a column name, in list order.
	 */
	public static String[] createQueryColumns(List<Object> columns){
		if (columns == null ||  columns.size() == 0){
			return null;
		}

		List<String> columnsStringArray = new ArrayList<String>();
		for (int i = 0; i < columns.size(); i++){
			columnsStringArray.add(columns.get(i).toString());
		}
		
		return columnsStringArray.toArray(new String[columnsStringArray.size()]);
	}
	
	/**
	 * Picks the ContentValues put overload that matches the runtime type, so the column gets a
	 * typed value; null becomes SQL NULL through putNull. Any other type, such as a Date, is
	 * stored as its toString text.
	 */
	public static void addContentValue(ContentValues dbf, String key, Object value){
		 if (value == null) {
			 dbf.putNull(key);
		 } else if(value instanceof String){
				dbf.put(key, (String)value);
		 } else if (value instanceof Boolean) {
			 dbf.put(key, (Boolean)value);
		 } else if (value instanceof Integer) {
			 dbf.put(key, (Integer)value);
		 } else if (value instanceof Short) {
			dbf.put(key, (Short)value);
		 } else if(value instanceof Long) {
			dbf.put(key, (Long)value);
		 } else if(value instanceof Float) {
				dbf.put(key, (Float)value);
		 } else if(value instanceof Double) {
				dbf.put(key, (Double)value);
		 } else if(value instanceof Byte) {
				dbf.put(key, (Byte)value);
		 } else if(value instanceof byte[]) {
			dbf.put(key, (byte[])value);
		 } else {
			 dbf.put(key, value.toString());
		 }
	}
	
	/**
	 * Each key is converted with toString. A null map throws NullPointerException, and an empty
	 * map gives empty ContentValues.
	 */
	public static ContentValues createContentValues(Hashtable<Object, Object > values){
		ContentValues dbf = new ContentValues();
		
		for (Map.Entry<Object, Object> entry : values.entrySet()){
			addContentValue(dbf, entry.getKey().toString(), entry.getValue());
		}
		
		return dbf;
	}
	
}
