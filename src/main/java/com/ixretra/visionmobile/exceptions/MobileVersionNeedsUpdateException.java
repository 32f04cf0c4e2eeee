/*
 * Checked exception that adds no state beyond the message string passed to its constructor.
 */
package com.ixretra.visionmobile.exceptions;

public class MobileVersionNeedsUpdateException extends Exception {
	private static final long serialVersionUID = -2434609644414250892L;
	
	public MobileVersionNeedsUpdateException(String msg)
	{
	super(msg);	
	}
}
