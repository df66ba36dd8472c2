/*
 * Checked exception that carries an optional message and no other state.
 */
package com.ai.mobile.im.excep;

public class NetWorkDisableException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public NetWorkDisableException(){
	}
	
	public NetWorkDisableException( String msg ){
		super( msg );
	}

}
