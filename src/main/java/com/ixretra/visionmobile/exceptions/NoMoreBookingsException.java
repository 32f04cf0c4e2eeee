/*
 * Checked exception that holds only the message passed to its constructor.
 */
package com.ixretra.visionmobile.exceptions;

public class NoMoreBookingsException extends Exception {
	private static final long serialVersionUID = -1950035440866213075L;
	
	public NoMoreBookingsException(String msg)
	{
	super(msg);	
	}
}
