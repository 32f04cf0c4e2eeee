package com.ixretra.visionmobile.model;

import java.util.ArrayList;

/**
 * This class represents a list of machine groups together with the bookings left.
 */

public class MachineGroupList
{
    public ArrayList<MachineGroup> machineGroupList;
    public int bookingsLeft;
    public int bookingTotalLeft;
    public ArrayList<String> whoHasBookedList;


    /**
     * Both lists start empty, so callers can add to them without null checks.
     */
    public MachineGroupList()
    {
        machineGroupList = new ArrayList<MachineGroup>();
        whoHasBookedList = new ArrayList<String>();
    }
}
