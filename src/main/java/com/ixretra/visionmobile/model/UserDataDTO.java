/*
 * Carries a user's configuration together with a list of panels.
 */
package com.ixretra.visionmobile.model;

import java.util.ArrayList;

public class UserDataDTO {
	
	public UserConfiguration uc;
	
	public ArrayList<Panel> panelList;

}
