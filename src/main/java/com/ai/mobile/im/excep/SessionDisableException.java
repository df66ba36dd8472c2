/*
 * Checked exception that carries an optional message and no other state.
 */
package com.ai.mobile.im.excep;

public class SessionDisableException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public SessionDisableException(){
	}
	
	public SessionDisableException( String msg ){
		super( msg );
	}

}
