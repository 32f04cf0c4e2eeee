/*
 * Checked exception that holds only the message passed to its constructor.
 */
package com.ixretra.visionmobile.exceptions;

public class NotLoggedInException extends Exception {
	private static final long serialVersionUID = -989430488221097027L;
	
	public NotLoggedInException(String msg)
	{
	super(msg);	
	}
}
