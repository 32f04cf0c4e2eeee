/*
 * Checked exception that adds no state beyond the message string passed to its constructor.
 */
package com.ixretra.visionmobile.exceptions;

public class MobileBookingNotSupportedException extends Exception {
	private static final long serialVersionUID = -4421208967308790060L;
	
	public MobileBookingNotSupportedException(String msg)
	{
	super(msg);	
	}
}
