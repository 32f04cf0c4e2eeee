/*
 * Plain holder pairing a display name with a notification count, both set by the constructor and
 * publicly mutable.
 */
package com.ixretra.visionmobile.model;

public class HeaderModel
{
    public String name;
    public int notifications;

    public HeaderModel(String name, int notifications)
    {
        this.name = name;
        this.notifications = notifications;
    }
}
