/*
 * Checked exception that carries only a message and no other state.
 */
package com.ixretra.visionmobile.exceptions;

public class XmlException extends Exception {
	private static final long serialVersionUID = -6898177427097586718L;
	
	public XmlException(String msg)
	{
	super(msg);	
	}
}
