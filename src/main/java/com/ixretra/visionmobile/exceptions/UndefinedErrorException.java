/*
 * Checked exception that holds only the message passed to its constructor.
 */
package com.ixretra.visionmobile.exceptions;

public class UndefinedErrorException extends Exception {
	private static final long serialVersionUID = -4484776759653521490L;
	
	public UndefinedErrorException(String msg)
	{
	super(msg);	
	}
}
