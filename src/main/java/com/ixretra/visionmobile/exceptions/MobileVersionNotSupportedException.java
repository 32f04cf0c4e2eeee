/*
 * Checked exception that adds no state beyond the message string passed to its constructor.
 */
package com.ixretra.visionmobile.exceptions;

public class MobileVersionNotSupportedException extends Exception {
	private static final long serialVersionUID = -8355829438303859629L;
	
	public MobileVersionNotSupportedException(String msg)
	{
	super(msg);	
	}
}
