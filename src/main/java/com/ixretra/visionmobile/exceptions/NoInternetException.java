/*
 * Checked exception that carries only a message and no other state.
 */
package com.ixretra.visionmobile.exceptions;

public class NoInternetException extends Exception {
	private static final long serialVersionUID = 7969586739330712857L;
	
	public NoInternetException(String msg)
	{
	super(msg);	
	}
}
