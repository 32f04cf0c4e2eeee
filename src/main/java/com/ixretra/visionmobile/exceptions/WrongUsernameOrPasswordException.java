/*
 * Checked exception that adds no state beyond the message string passed to its constructor.
 */
package com.ixretra.visionmobile.exceptions;

public class WrongUsernameOrPasswordException extends Exception {
	private static final long serialVersionUID = -7396795671171115192L;
	
	public WrongUsernameOrPasswordException(String msg)
	{
	super(msg);	
	}
}
