package com.valrotia.mobile.db.entity;

public interface ISession {
	/**
	 * Get the session id from remote server
	 * 
	 * @param user
	 * @param password
	 * @return the session id
	 * @throws Exception
	 */
	int startSession(String user, String password) throws Exception;

	/**
	 * End session from remote server
	 * @return
	 * 	<ul>
	 *	 <li>the value returned by the server
	 * 	 <li>-1 if Throwable
	 * 	</ul>
	 * @throws Exception
	 */
	int endSession() throws Exception;
	
	int getSessionId();
	
	String getUser();

}
