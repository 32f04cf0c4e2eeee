/*
 * Declares a single callback that receives the BookedPass to unbook.
 */
package com.ixretra.visionmobile.model;

public interface UnBookInterface {
	public void unBook(BookedPass bookedPass);
}
