/*
 * Checked exception that holds only the message passed to its constructor, with no other fields.
 */
package com.ixretra.visionmobile.exceptions;

public class MachineGroupOnlyBookableThroughTerminalException extends Exception {
	private static final long serialVersionUID = -686075775297494788L;
	
	public MachineGroupOnlyBookableThroughTerminalException(String msg)
	{
	super(msg);	
	}
}
