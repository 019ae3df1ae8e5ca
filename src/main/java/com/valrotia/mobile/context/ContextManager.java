package com.valrotia.mobile.context;

import android.content.Context;

import com.valrotia.mobile.db.entity.ISession;

import java.util.Hashtable;

public class ContextManager {
	public static final String DEFAULT_URL_CONTEXT_PATH = "valrotiaContext.xml";
		
	public static  String urlContextPath = DEFAULT_URL_CONTEXT_PATH;
	
	private static volatile Hashtable<String, Object> context;
	
	private static ContextManager singletonContext = null;
	
	/**
	 * Parses the context file located at urlContextPath.
	 */
	private ContextManager(Context context) {
		super();
				
		ContextManager.context = ContextParser.parse(context,urlContextPath);
	}
	
	/**
	 * Creates the singleton context manager if it does not exist yet.
	 */
	public static ContextManager create(Context context){
		if(singletonContext == null){
			singletonContext = new ContextManager(context);
		}
		return singletonContext;
	}
	
	public synchronized static Object get(String key){
		return context.get(key);		
	}
	
	public static void put(String key,Object value){
		context.put(key, value);
	}
	

	/**
	 * Retrieve the session id.
	 * @return the session id.
	 */
	public static int getSessionId(){
		return ((ISession) context.get("LoginEntity")).getSessionId();
	}
	
	/**
	 * Retrieve the user name of the current session.
	 * @return the user name.
	 */
	public static String getUser(){
		return ((ISession) context.get("LoginEntity")).getUser();
	}

	
	
}
