/*
 * Checked exception that carries only a message and no other state.
 */
package com.ixretra.visionmobile.exceptions;

public class UnitNotOnlineExeption extends Exception {

	public UnitNotOnlineExeption(String msg)
	{
	super(msg);
	}
}
