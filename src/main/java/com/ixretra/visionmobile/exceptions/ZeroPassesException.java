/*
 * Checked exception that carries only a message and no other state.
 */
package com.ixretra.visionmobile.exceptions;

public class ZeroPassesException extends Exception {
	private static final long serialVersionUID = 3580536067548214685L;
	
	public ZeroPassesException(String msg)
	{
	super(msg);	
	}
}
