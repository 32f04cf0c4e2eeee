/*
 * Plain record for one machine group: its name, position index and whether it is free.
 */
package com.ixretra.visionmobile.model;

public class MachineGroup
{
    public boolean free;
    public String name;
    public int index;
}
