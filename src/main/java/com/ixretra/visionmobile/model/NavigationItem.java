/*
 * Describes one navigation menu entry: a label, an icon value, a notification count and a
 * destination from the Navigation enum. Each is-method tests for exactly one destination.
 */
package com.ixretra.visionmobile.model;

import android.graphics.Bitmap;

public class NavigationItem {
	public static enum Navigation{MyPage, Book, Status, Information, Settings, PanoramaHome};
	
	private String name;
    private int icon;
    private int notification;
    private Navigation navTo;
    
    /**
     * notification starts at 0, so a new item reports no notification until setNotification is
     * called.
     */
    public NavigationItem(String name, int icon, Navigation navTo){
        this.name = name;
        this.icon = icon;
        this.navTo = navTo;
    }

    public void setNotification(int val){
        notification = val;
    }

    public String getName() {
        return name;
    }
    
    public int getIcon() {
        return icon;
    }
    
    public Bitmap getNotification(){
        return null;
    }
    
    public boolean hasNotification(){
        // Any non-zero count, negative included, counts as a notification.
        return notification != 0;
    }
    
    public boolean isMyPage() {
        return navTo == Navigation.MyPage;
    }
    
    public boolean isBooking() {
        return navTo == Navigation.Book;
    }
    
    public boolean isStatus() {
        return navTo == Navigation.Status;
    }
    
    public boolean isInfo() {
        return navTo == Navigation.Information;
    }
    
    public boolean isSettings() {
        return navTo == Navigation.Settings;
    }
    
    public boolean isPanoramaHome() {
        return navTo == Navigation.PanoramaHome;
    }
}
