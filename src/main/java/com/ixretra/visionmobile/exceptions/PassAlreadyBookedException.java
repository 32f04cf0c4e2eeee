/*
 * Checked exception that holds only the message passed to its constructor.
 */
package com.ixretra.visionmobile.exceptions;

public class PassAlreadyBookedException extends Exception {
	private static final long serialVersionUID = -9174292142926589411L;
	
	public PassAlreadyBookedException(String msg)
	{
	super(msg);	
	}
}
