/*
 * Checked exception that carries only a message and no other state.
 */
package com.ixretra.visionmobile.exceptions;

public class GatheredException extends Exception {
	private static final long serialVersionUID = 619605231091541365L;
	
	public GatheredException(String msg)
	{
	super(msg);	
	}
}
