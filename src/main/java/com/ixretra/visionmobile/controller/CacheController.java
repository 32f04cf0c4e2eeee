package com.ixretra.visionmobile.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.db.BookDayDataSource;
import com.ixretra.visionmobile.db.BookingInfoDataSource;
import com.ixretra.visionmobile.db.BookingsDataSource;
import com.ixretra.visionmobile.db.InfoMessageDataSource;
import com.ixretra.visionmobile.db.MyMessageDataSource;
import com.ixretra.visionmobile.db.PanelDataSource;
import com.ixretra.visionmobile.db.PreChoiceDataSource;
import com.ixretra.visionmobile.db.StatusDataSource;
import com.ixretra.visionmobile.exceptions.GatheredException;
import com.ixretra.visionmobile.exceptions.MachineGroupOnlyBookableThroughTerminalException;
import com.ixretra.visionmobile.exceptions.NoInternetException;
import com.ixretra.visionmobile.exceptions.NoMoreBookingsException;
import com.ixretra.visionmobile.exceptions.NotLoggedInException;
import com.ixretra.visionmobile.exceptions.PassAlreadyBookedException;
import com.ixretra.visionmobile.exceptions.UndefinedErrorException;
import com.ixretra.visionmobile.exceptions.UnitNotOnlineExeption;
import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.file.FileLoaderSaver;
import com.ixretra.visionmobile.model.BookDay;
import com.ixretra.visionmobile.model.BookPass;
import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.BookingInfo;
import com.ixretra.visionmobile.model.CalendarEvent;
import com.ixretra.visionmobile.model.InfoMessage;
import com.ixretra.visionmobile.model.MachineGroupList;
import com.ixretra.visionmobile.model.MyMessage;
import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.model.PreChoice;
import com.ixretra.visionmobile.model.StatusAlarm;
import com.ixretra.visionmobile.model.StatusBookObject;
import com.ixretra.visionmobile.model.StatusMachine;
import com.ixretra.visionmobile.model.StatusPreChoice;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.model.UserDataDTO;
import com.ixretra.visionmobile.network.ServerApi;
import com.ixretra.visionmobile.services.AlarmService;
import com.ixretra.visionmobile.utility.TimeHandling;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Front for the server API that keeps local database caches of panels, prechoices, bookdays,
 * bookings, status, messages and info. Each server failure is rethrown as a GatheredException
 * carrying a localized message from R.string. NotLoggedInException is passed on where a method
 * declares it.
 */
public class CacheController {
	private final String TAG = "CacheController"; 
	private Context c;
	private PanelDataSource panelDs;
	private PreChoiceDataSource preChoiceDs;
	private BookDayDataSource bookDayDs;
	private BookingsDataSource bookingDs;
	private StatusDataSource statusDs;
	private MyMessageDataSource messagesDs;
	private BookingInfoDataSource bookingInfoDs;
	private InfoMessageDataSource infoMessageDs;
	private CalendarEventController ceController;
	private ServerApi serverApi;
	/**
	 * Static, so every CacheController instance locks on the same objects, and two instances
	 * cannot fill the same cache at once.
	 */
	private static final SynchronizedObjects synObj = new SynchronizedObjects();
	
	public CacheController(Context c) {
		this.c = c;
		
		panelDs = new PanelDataSource(c);
		preChoiceDs = new PreChoiceDataSource(c);
		bookDayDs = new BookDayDataSource(c);
		bookingDs = new BookingsDataSource(c);
		statusDs = new StatusDataSource(c);
		messagesDs = new MyMessageDataSource(c);
		bookingInfoDs = new BookingInfoDataSource(c);
		infoMessageDs = new InfoMessageDataSource(c);
		ceController = new CalendarEventController(c);
		
		serverApi = new ServerApi(c);
		
		// The constructor opens every data source. Callers must pair each instance with
		// closeDatabases().
		openDatabases();
		
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------
	 *  Generic methods:
	 *-----------------------------------------------------------------------------------------------------------------------*/
	public void openDatabases(){
     	panelDs.open();
     	preChoiceDs.open();
     	bookDayDs.open();
     	bookingDs.open();
     	statusDs.open();
     	messagesDs.open();
     	bookingInfoDs.open();
     	infoMessageDs.open();
     	ceController.openDatabases();
    }

	/**
	 * Closes the same set of sources that openDatabases opens.
	 */
	public void closeDatabases(){
		panelDs.close();
		preChoiceDs.close();
		bookDayDs.close();
		bookingDs.close();
		statusDs.close();
		messagesDs.close();
		bookingInfoDs.close();
		infoMessageDs.close();
		ceController.closeDatabases();
    }
	
	/**
	 * Login and get user data. Stores the user settings and the user's panels and prechoices locally.
	 * @throws GatheredException
	 * @throws NotLoggedInException
	 */
	public void loginAndGetUserData() throws GatheredException, NotLoggedInException{
		UserDataDTO ud;
		try {
			// Login must succeed before getUserData is called. NotLoggedInException is passed to
			// the caller unwrapped.
			serverApi.loginEx();
			ud = serverApi.getUserData();
			
			// Only the con field is replaced. Other stored user fields are kept as loaded from
			// preferences.
			User currentUser = User.loadFromPreferences(c);
			currentUser.con = ud.uc;
			currentUser.saveToPreferences(c);
			
			// Every stored panel is removed before the server list is written, so panels the
			// server no longer returns disappear. Prechoices are updated, not wiped.
			panelDs.deleteAllPanels();
			for(int i=0; i < ud.panelList.size(); i++){
				Log.d(TAG, "loginAndGetUserData: "+ud.panelList.get(i).dbPrint());
				panelDs.updatePanel(ud.panelList.get(i));
				
				for(int j=0; j < ud.panelList.get(i).getPreChoices().size(); j++){
					Log.d(TAG, "loginAndGetUserData: "+ud.panelList.get(i).getPreChoices().get(j).toString());	
					preChoiceDs.updatePreChoice(ud.panelList.get(i).getPreChoices().get(j));
				}
			}
			serverApi.getSystemTime();
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		}
	}
	
	/**
	 * Gets the web application address from the server
	 * @return Returns the webApp address
	 * @throws GatheredException
	 */
	public String GetWebAppAddress() throws GatheredException{
		try {
			return serverApi.getWebAppAddress();
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (NotLoggedInException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errLogin));
		}
	}
	
	
	/*-----------------------------------------------------------------------------------------------------------------------
	 *  Panel methods:
	 *-----------------------------------------------------------------------------------------------------------------------*/
	/**
	 * Returns a list of all the locally stored panels
	 * @return Returns a list of all the locally stored panels
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public ArrayList<Panel> getPanels() throws GatheredException, NotLoggedInException{
		// The lock covers only this read. It does not cover loginAndGetUserData, which rewrites
		// the panels.
		synchronized (synObj.synPanel) {
			ArrayList<Panel> panels = panelDs.getAllPanels(); 
			return panels;
		}
	}
	
	/**
	 * Gets all prechoices for a list of Panels
	 * @param panels The list of panels with their prechoices
	 * @throws GatheredException
	 */
	public void loadPreChoices(ArrayList<Panel> panels) throws GatheredException{
		synchronized (synObj.synPreChoice) {
			Panel currentPanel;
			for(int i=0; i < panels.size(); i++){
				currentPanel = panels.get(i);
				preChoiceDs.loadPreChoicesFromPanelId(currentPanel);
			}
		}
	}
	
	/**
	 * Gets number of local stored prechoices
	 * @return Returns number of local stored prechoices
	 */
	public int getAvailableLocalPreChoices(){
		// Takes no lock. Each panel returned by getAllPanels gets its prechoices loaded into it as
		// a side effect before they are counted.
		ArrayList<Panel> panels = panelDs.getAllPanels(); 
		int availablePreChoices = 0;
		for(int i=0; i < panels.size(); i++){
			preChoiceDs.loadPreChoicesFromPanelId(panels.get(i));
			availablePreChoices += panels.get(i).getPreChoices().size();
		}
		return availablePreChoices;
	}
	
	/**
	 * Saves a prechoice, with its view mode, in the local db
	 * @param preChoice The prechoice to save
	 */
	public void updatePreChoiceInDb(PreChoice preChoice){
		synchronized (synObj.synPreChoice) {
			preChoiceDs.updatePreChoice(preChoice);
		}
	}
	
	/**
	 * Returns a list of calendar dates 
	 * @param pre_choice The prechoice the calendar date belongs to
	 * @param startCalendarDays First calendar date to return
	 * @param endCalendarDays Last calendar date to return
	 * @return Returns a list of calendar dates 
	 * @throws GatheredException
	 */
	public ArrayList<BookDay> getCalendarDates(PreChoice pre_choice, int startCalendarDays, int endCalendarDays) throws GatheredException{
		ArrayList<BookDay> days = new ArrayList<BookDay>();
		User user = User.loadFromPreferences(c);
		// Users allowed to see booked times get real bookdays for the whole range, past days
		// included.
		if(user.con.IsAllowedToShowBooked){
			//user allowed to see all bookings. Check database and get from server if needed
			Log.d(TAG, "getCalendarDates: user can see bookdays, getting full calendar");
			days = getBookDays(pre_choice, startCalendarDays, endCalendarDays);
			Log.d(TAG, "getCalendarDates- startDateOffset: "+startCalendarDays+" endDateOffset:"+endCalendarDays );	
		}else{
			Log.d(TAG, "getCalendarDates: user cant see bookdays, checking what part to get");
			// A user without show all booked types. Check what part is needed
			if(startCalendarDays < 0){
				// Parts before today is needed. Get today and create before days 
				BookDay today = getBookDays(pre_choice,0,0).get(0);
				// Check whether there is a need to generate before days.
				if(endCalendarDays < 0){
					// Everything is needed as "fakes". Loop through all the days and create fake days
					for(int i=startCalendarDays; i<=endCalendarDays; i++){
						// The whole range lies before today. Every day is a fake copy of today's
						// bookday with offset i. For example, -5..-2 gives 4 fakes, and only day 0
						// is read or fetched.
						days.add(today.createFakeCopy(i));
					}
				}else{
					// Today and forward is used. Check what part is needed before
					for(int i=startCalendarDays; i<0; i++){
						// The range spans today. Past offsets become fakes and offsets
						// 0..endCalendarDays are real. For example, -3..2 gives fakes for -3, -2
						// and -1, then real days 0, 1 and 2.
						days.add(today.createFakeCopy(i));
					}
					//... and add all bookdays for today and coming
					days.addAll(getBookDays(pre_choice, 0, endCalendarDays));
				}
			}else{
				//today and forward is used. Get all bookDays
				days = getBookDays(pre_choice, startCalendarDays, endCalendarDays);
			}
		}
		return days;
	}
		
	/**
	 * Gets bookdays from both local db and server when not present in local DB
	 * @param pre_choice The prechoice the calendar date belongs to
	 * @param startDate The start date for when to return bookdays
	 * @param endDate The last date for when to return bookdays
	 * @return Returns a list of calendar dates
	 * @throws GatheredException
	 */
	private ArrayList<BookDay> getBookDays(PreChoice pre_choice, int startDate,int endDate) throws GatheredException {
		// Runs before the lock is taken, so it clears the prechoice's calendar list even while
		// another thread waits on synCalDates.
		pre_choice.calendar.days.clear();	
		synchronized (synObj.synCalDates) {
			ArrayList<BookDay> days = new ArrayList<BookDay>();
			int addedDays = 0;
			Log.d(TAG, "getBooksDays startDate: "+startDate+" endDate: "+endDate);
			// Only a gapless run from startDate is taken from the db. The loop stops at the first
			// missing offset, and later stored days are ignored. Example: startDate=-2, endDate=4,
			// with -2, -1 and 0 stored but 1 missing, gives addedDays=3.
			for(int i = startDate; i <= endDate; i++){
				BookDay currentDay = bookDayDs.getBookDay(pre_choice, i);
				if(currentDay != null){
					days.add(currentDay);
					addedDays++;
				}else{
					break;
				}
			}
			
			Log.d(TAG, "getBookDays: found: "+addedDays+" days in db"); 
			// With the example above, (4-(-2))+1 = 7 is not 3, so tempStartDate = -2+3 = 1 and
			// days 1..4 are fetched. When endDate = startDate-1 the expected count is 0 and the
			// server is never asked.
			if(addedDays != (endDate-startDate)+1){
				int tempStartDate = startDate+addedDays;
				Log.d(TAG, " getBookDays: did not find all days in db, searching for: "+tempStartDate+" - "+endDate);
				
				// Get the missing days from server and replace them in the local db
				for(int i = tempStartDate; i <= endDate; i++){
					// Stored days after the gap are removed first, so the server answer is the
					// only copy of offsets tempStartDate..endDate.
					bookDayDs.deleteBookDay(pre_choice, i);
				}
				try {
					
					days.addAll(serverApi.getCalendarDates(pre_choice, tempStartDate, endDate));
					// Only the entries appended from the server are written. The first addedDays
					// entries came from the db.
					for(int i = addedDays; i < days.size(); i++){
						bookDayDs.addBookDay(days.get(i));
					}
				} catch (UndefinedErrorException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				} catch (NoInternetException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errNoInternet));
				} catch (XmlException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				} catch (NotLoggedInException e) {
					throw new GatheredException(c.getString(R.string.errLogin));
				} catch (UnitNotOnlineExeption e) {
					throw new GatheredException(c.getString(R.string.errUnitNotAvalibleForBookings));
				}
			}
			
			Log.d(TAG, "getBooksDays startDate: "+startDate+" endDate: "+endDate);
			return days;
		}
	}
	
	/**
	 * Will always get a bookday from server and always overwrite a stored one.
	 * @param pre_choice The prechoice the calendar date belongs to
	 * @param dbIndex The calender day offset from today 
	 * @return Returns a bookDay from the server
	 * @throws GatheredException
	 */
	public BookDay getSingleBookDayAndOverwriteDb(PreChoice pre_choice, int dbIndex) throws GatheredException{
		// The server call is made outside the lock. Only the delete-and-add pair runs under
		// synCalDates, so readers never see the offset missing between the two steps.
		pre_choice.calendar.days.clear();
		BookDay day = null;
		try {
			// Will always get a bookday from server and always overwrite a stored one
			day = serverApi.getCalendarDates(pre_choice, dbIndex, dbIndex).get(0);
			synchronized (synObj.synCalDates) {
				bookDayDs.deleteBookDay(pre_choice, dbIndex);
				bookDayDs.addBookDay(day);
			}			
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (NotLoggedInException e) {
			throw new GatheredException(c.getString(R.string.errLogin));
		} catch (UnitNotOnlineExeption e) {
			throw new GatheredException(c.getString(R.string.errUnitNotAvalibleForBookings));
		}
		return day;
	}
	
	
	/*-----------------------------------------------------------------------------------------------------------------------
	 *  Booking methods:
	 *-----------------------------------------------------------------------------------------------------------------------*/	
	/**
	 * Gets the systemTime from Server
	 * @return Returns systemTime
	 * @throws GatheredException
	 */
	public long getSystemTime() throws GatheredException{
		try {
			long result = serverApi.getSystemTime();
			return result;
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (Exception e){
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		}
	}
	
	/**
	 * Get all the machine group type names for a prechoice
	 * @param bookPass The BookPass with preChoice set
	 * @return Returns a array of the types as Strings
	 * @throws GatheredException
	 * @throws NotLoggedInException
	 */
	public String[] getMachineGroupTypes(BookPass bookPass) throws GatheredException, NotLoggedInException{
		try {
			return serverApi.getMachineGroupTypes(bookPass);
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (NotLoggedInException e) {
			// The NotLoggedInException type is kept so callers can tell a login failure from other
			// errors. Only the message is replaced with the localized one.
			throw new NotLoggedInException(c.getString(R.string.errLogin));
		} catch (Exception e){
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errMoblieBooking));
		}
	}
	
	/**
	 * Gets all the machine group types
	 * @param mGroupTypeIndex The group type to check for
	 * @return Returns MachineGroupTypes
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public MachineGroupList getMachineGroups(int mGroupTypeIndex) throws GatheredException, NotLoggedInException{
		try {
			return serverApi.getMachineGroups(mGroupTypeIndex);
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (NotLoggedInException e) {
			e.printStackTrace();
			throw new NotLoggedInException(c.getString(R.string.errLogin));
		} catch (Exception e){
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		}
	}
	
	/**
	 * Gets all the bookinginfos for a bookpass with prechoice set
	 * @param bookPass The BookPass with preChoice set
	 * @return Returns a list with machine-/pass groups and its bookings amount
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public ArrayList<BookingInfo> getBookingInfo(BookPass bookPass) throws GatheredException, NotLoggedInException{
		ArrayList<BookingInfo> bookingInfos;
		// The cache counts as a hit when any row exists for the prechoice. An empty result always
		// goes to the server.
		bookingInfos = bookingInfoDs.getAllBookingInfo(bookPass.getPreChoice());
		if(bookingInfos.size() == 0){
			// If the server returns no types, nothing is stored, so the next call asks the server
			// again.
			String[] mGroupTypes = getMachineGroupTypes(bookPass);
			for(int i=0; i< mGroupTypes.length; i++){
				BookingInfo bookingInfo = new BookingInfo();
				bookingInfo.name = mGroupTypes[i];
				// The server is given the position i in the type array as the machine group type
				// index. The order of mGroupTypes therefore matters.
				MachineGroupList bookingLeftMachineGroup = getMachineGroups(i);
				bookingInfo.bookingLeft = bookingLeftMachineGroup.bookingsLeft;
				bookingInfo.bookingTotalLeft = bookingLeftMachineGroup.bookingTotalLeft;
				bookingInfo.preChoiceName = bookPass.getPreChoice().name;
				bookingInfos.add(bookingInfo);
				bookingInfoDs.addBookingInfo(bookingInfo);
			}
		}
		return bookingInfos;
	}
	
	/**
	 * Sends a booking to server
	 * @param machineGroupIndex The index of the machine group that will be booked
	 * @return Returns the booked pass
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public BookedPass bookPass(int machineGroupIndex) throws GatheredException, NotLoggedInException{
		try {
			return serverApi.bookPass(machineGroupIndex);
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (NoMoreBookingsException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoMoreBookings));
		} catch (PassAlreadyBookedException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errPassAlreadyBooked));
		} catch (MachineGroupOnlyBookableThroughTerminalException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errBookThroughTerminal));
		} catch (NotLoggedInException e) {
			throw new NotLoggedInException(c.getString(R.string.errLogin));
		}catch (Exception e){
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		}
	}

	/**
	 * Gets all booked passes from server if needed. 
	 * @param panels The panels to add bookings to
	 * @param forceUpdate If you must force your self to get all bookings from server, not caching
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public void getMyBookings(ArrayList<Panel> panels, boolean forceUpdate) throws GatheredException, NotLoggedInException {
		// forceUpdate first wipes the stored bookings and booking infos and empties each panel's
		// list, so every panel then has 0 db bookings and is fetched from the server.
		synchronized (synObj.synMyBook) {
			if(forceUpdate){
				invalidateLocalBookings(panels);
			}
			boolean databaseReadOk = false;
			Panel currentPanel;
			int resultFromDb;
			for(int i=0; i<panels.size(); i++){
				currentPanel = panels.get(i);
				resultFromDb = bookingDs.loadBookingsFromPanelId(currentPanel);
				// Check if it is any bookings at all. If not exit to try and get from web
				if(databaseReadOk == false && resultFromDb >0) {
						databaseReadOk=true;
				}
				if(!databaseReadOk){
					try {
						// The server fills currentPanel's booked passes. Each pass is then stored
						// and also added as a calendar event.
						serverApi.getMyBookedPass(currentPanel);
						for(int j=0; j<currentPanel.getBookedPasses().size(); j++){
							bookingDs.addBookedPass(currentPanel.getBookedPasses().get(j));
							ceController.addCalendarEvent(currentPanel.getBookedPasses().get(j));
						}
					} catch (NoInternetException e) {
						e.printStackTrace();
						throw new GatheredException(c.getString(R.string.errNoInternet));
					} catch (UndefinedErrorException e) {
						e.printStackTrace();
						throw new GatheredException(c.getString(R.string.errServerError));
					} catch (XmlException e) {
						e.printStackTrace();
						throw new GatheredException(c.getString(R.string.errServerError));
					} catch (NotLoggedInException e) {
						e.printStackTrace();
						throw new NotLoggedInException(c.getString(R.string.errLogin));
					}catch (Exception e){
						e.printStackTrace();
						throw new GatheredException(c.getString(R.string.errServerError));
					}	        
				}
			} 
		}
	}
	
	/**
	 * Deletes all locally cached bookings
	 */
	public void deleteMyBookingsCache(){
		bookingDs.deleteAll();
	}
	
	/**
	 * Gets all the calendar events from local storage
	 * @return Returns all the calendar events from local storage
	 */
	public ArrayList<CalendarEvent> getAllCalendarEvents() {
		return ceController.getAllCalendarEvents();
	}

	/**
	 * Delete all cached bookings for the user.
	 */
	public void invalidateLocalBookings(ArrayList<Panel> panels){
		bookingDs.deleteAll();
		bookingInfoDs.deleteAll();
		for(int i=0; i<panels.size();i++){
			panels.get(i).getBookedPasses().clear();
		}
	}
	
	/**
	 * UnBooks a booked pass
	 * @param bookedPass The passed to be unbooked
	 * @throws NotLoggedInException 
	 */
	public void unBookPass(ArrayList<Panel> allPanels, BookedPass bookedPass) throws GatheredException, NotLoggedInException{
		// Order: the server unbook comes first, so a failure there leaves the calendar event and
		// the cached bookdays untouched.
		try {
			serverApi.unBookPass(bookedPass);
			ceController.deleteCalendarEvent(bookedPass);
			// Drop the stored bookDay of the pass for every preChoice of every panel
			Log.d(TAG, "unBookPass: kollar bookdays ");
			// Prechoice lists are filled from the db so the loop below can reach every prechoice
			// of every panel.
			loadPreChoices(allPanels);
			PreChoice tempPreChoice;
			int bookDayIndex;
			for(int i=0; i<allPanels.size(); i++){
				for(int k=0; k<allPanels.get(i).getPreChoices().size(); k++){
					tempPreChoice = allPanels.get(i).getPreChoices().get(k);
					// The pass's day offset is taken from server time. It is asked for once per
					// prechoice, and failures arrive as GatheredException.
					bookDayIndex = TimeHandling.dayOffset(getSystemTime(), bookedPass.start);
					// The pass's bookday is dropped for every prechoice, so the next calendar read
					// fetches that day again from the server.
					bookDayDs.deleteBookDay(tempPreChoice, bookDayIndex);
				}
			}
			// Rebuilds bookings from the server after the unbook.
			getMyBookings(allPanels, true);
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		}catch (UnitNotOnlineExeption e) {
			throw new GatheredException(c.getString(R.string.errUnitNotAvalibleForBookings));
		}
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------
	 *  Status methods:
	 *-----------------------------------------------------------------------------------------------------------------------*/
	/**
	 * Gets the machine status of all bookObjects on all preChoices
	 * @return Returns the machine status of all bookObjects on all preChoices
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public ArrayList<StatusPreChoice> getMachineStatus() throws GatheredException, NotLoggedInException{
		synchronized (synObj.synMachineStatus) {
			ArrayList<StatusPreChoice> preChoices = statusDs.getStatusPreChoice();
			// An empty stored list counts as a miss. A server answer with no prechoices is stored
			// as nothing, so every call asks again.
			if(preChoices.size() == 0){
				try {
					Log.d(TAG, "getMachineStatus: MISS: getMachineStatus");
					preChoices = serverApi.getMachineStatus();
					for(int i=0; i < preChoices.size(); i++){
						// The alarm ids are created before storing, so stored entries carry the
						// ids used to look up alarms below.
						preChoices.get(i).createAlarmId();
						statusDs.addStatusPreChoice(preChoices.get(i));
					}
				} catch (NoInternetException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errNoInternet));
				} catch (UndefinedErrorException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				} catch (XmlException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				}
			}
			//Adds alarms to all statusMachines
			for(int i=0; i < preChoices.size(); i++){
				for(int k=0; k < preChoices.get(i).bookObjects.size(); k++){
					for(int l=0; l < preChoices.get(i).bookObjects.get(k).machines.size(); l++){
						preChoices.get(i).bookObjects.get(k).machines.get(l).statusAlarm 
						= statusDs.getStatusAlarm(preChoices.get(i).bookObjects.get(k).machines.get(l).alarmId);
					}
				}
			}
		
			return preChoices;
		}
	}
	
	/**
	 * Delete then add keeps at most one stored alarm per alarmId. The alarm is scheduled only
	 * after it is stored.
	 */
	public void addStatusAlarm(StatusAlarm statusAlarm){
		// Clear old alarm
		statusDs.deleteStatusAlarm(statusAlarm.alarmId);
		// Adds a new alarm
		statusDs.addStatusAlarm(statusAlarm);
		AlarmService.setAlarm(c, statusAlarm);
	}
	
	public void removeStatusAlarm(StatusAlarm statusAlarm){
		statusDs.deleteStatusAlarm(statusAlarm.alarmId);
		AlarmService.cancelAlarm(c, statusAlarm);
	}
	
	private StatusPreChoice createDummyData(){
		StatusPreChoice dPreChoice = new StatusPreChoice();
		dPreChoice.name = "Dummy PreChoice";
		dPreChoice.symbolId = 2;
		StatusBookObject dStatusBo = new StatusBookObject();
		dStatusBo.name = "Dummy bookObject 1";
		dStatusBo.bookedbyMe = true;
		StatusMachine dStatusMachine = new StatusMachine();
		dStatusMachine.name = "D Tvätt 1";
		dStatusMachine.status = "Started";
		dStatusMachine.readyTime = "-";
		dStatusMachine.startTime = "15:00";
		dStatusBo.addStatusMachine(dStatusMachine);
		dStatusMachine = new StatusMachine();
		dStatusMachine.name = "D Tvätt 2";
		dStatusMachine.status = "Started";
		dStatusMachine.readyTime = "18:00";
		dStatusMachine.startTime = "-";
		dStatusBo.addStatusMachine(dStatusMachine);
		dPreChoice.addStatusBookObject(dStatusBo);
		
		dStatusBo = new StatusBookObject();
		dStatusBo.name = "Dummy bookObject 2";
		dStatusBo.bookedbyMe = false;
		dStatusMachine = new StatusMachine();
		dStatusMachine.name = "D Tork 1";
		dStatusMachine.status = "Started";
		dStatusMachine.readyTime = "-";
		dStatusMachine.startTime = "10:00";
		dStatusBo.addStatusMachine(dStatusMachine);
		dStatusMachine = new StatusMachine();
		dStatusMachine.name = "D Tork 2";
		dStatusMachine.status = "Started";
		dStatusMachine.readyTime = "20:00";
		dStatusMachine.startTime = "-";
		dStatusBo.addStatusMachine(dStatusMachine);
		dPreChoice.addStatusBookObject(dStatusBo);
		dPreChoice.createAlarmId();
		return  dPreChoice;
	}
	
	/**
	 * Gets the machine status for all users bookObjects on all preChoices
	 * @return Returns the machine status for all users bookObjects on all preChoices
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public ArrayList<StatusPreChoice> getMyMachineStatus() throws GatheredException, NotLoggedInException{
		ArrayList<StatusPreChoice> statusPreChoices = getMachineStatus();
		// Both loops run backwards, so a remove does not shift entries not yet visited. A
		// prechoice left with no book objects booked by me is dropped too.
		for(int i=statusPreChoices.size()-1; i>=0; i--){
			for(int k=statusPreChoices.get(i).bookObjects.size()-1; k>=0;k--){
				if(statusPreChoices.get(i).bookObjects.get(k).bookedbyMe == false){
					statusPreChoices.get(i).bookObjects.remove(k);
				}
			}
			if(statusPreChoices.get(i).bookObjects.size() == 0){
				statusPreChoices.remove(i);
			}
		}
		return statusPreChoices;
	}
	
	public void deleteStatusCache(){
		statusDs.deleteAll();
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------
	 *  MyMessage methods:
	 *-----------------------------------------------------------------------------------------------------------------------*/
	/**
	 * Gets my messages from server
	 * @return Returns my messages from server
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public MyMessage getMyMessage() throws GatheredException, NotLoggedInException{
		MyMessage myMessageResult;
		synchronized (synObj.synMyMessages) {
			myMessageResult = messagesDs.getAllMessages();
			// A null from the db means nothing is cached. A null from the server is not stored and
			// is returned as is, so the next call retries the server.
			if(myMessageResult == null){
				try {
					myMessageResult = serverApi.getMyMessage();
					if(myMessageResult != null){
						messagesDs.addMyMessage(myMessageResult);
					}
				} catch (NoInternetException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errNoInternet));
				} catch (UndefinedErrorException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				} catch (XmlException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				}        
			}
			return myMessageResult;
		}
	}
	
	public void deleteMyMessagesCache(){
		messagesDs.deleteAll();
	}
	
	/**
	 * Gets the current user balance from server
	 * @return Returns the current user balance from server
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public String getUserBalance() throws GatheredException, NotLoggedInException{
		try {
			return serverApi.getUserBalance();
		} catch (NoInternetException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errNoInternet));
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		} catch (XmlException e) {
			e.printStackTrace();
			throw new GatheredException(c.getString(R.string.errServerError));
		}
	}
	/*-----------------------------------------------------------------------------------------------------------------------
	 *  Info methods:
	 *-----------------------------------------------------------------------------------------------------------------------*/
	/**
	 * Get all info messages from server
	 * @return Returns a list of info messages
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public ArrayList<InfoMessage> getAllInfoMessages() throws GatheredException, NotLoggedInException{
		synchronized (synObj.synInfoMessages) {
			ArrayList<InfoMessage> infoMessages = infoMessageDs.getAllMessages();
			// Any stored row, read-more entries included, counts as a hit. If only read-more
			// entries are stored, this returns an empty list without asking the server.
			if(infoMessages.size() == 0){
				try {
					// A fresh server list is returned without the read-more filter used on the
					// cache path below.
					infoMessages = serverApi.getAllInfoMessages();
					for(int i=0; i<infoMessages.size(); i++){
						infoMessageDs.addInfoMessage(infoMessages.get(i));

					}
				} catch (NoInternetException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errNoInternet));
				} catch (UndefinedErrorException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				} catch (XmlException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				}        
			}else{
				// Leave out the stored readmore entries
				for(int i = infoMessages.size()-1; i>=0; i--){
					if(infoMessages.get(i).isReadMore){
						infoMessages.remove(i);				
					}			
				}
			}
			return infoMessages;
		}
	}
	
	/**
	 * Gets a single info message, from local db or else from server
	 * @return Returns a single info message
	 * @throws GatheredException
	 * @throws NotLoggedInException 
	 */
	public InfoMessage getOneInfoMessages(int serverIndex) throws GatheredException, NotLoggedInException{
		synchronized (synObj.synInfoMessages) {
			InfoMessage infoMessage = infoMessageDs.getOneMessage(serverIndex, true);
			if(infoMessage == null){
				try { 
						infoMessage = serverApi.getOneInfoMessage(serverIndex);
						// The server result is stored so the next call with the same serverIndex
						// is served from the db.
						infoMessageDs.addInfoMessage(infoMessage);
				} catch (NoInternetException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errNoInternet));
				} catch (UndefinedErrorException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				} catch (XmlException e) {
					e.printStackTrace();
					throw new GatheredException(c.getString(R.string.errServerError));
				}        
			}
			return infoMessage;
		}
	}
	
	public void deleteInfoMessagescache(){
		// Rows are deleted one by one by id.
		ArrayList<InfoMessage> infoMessages = infoMessageDs.getAllMessages();
		for(int i=0; i<infoMessages.size(); i++){
			infoMessageDs.deleteMessage(infoMessages.get(i).id);
		}
	}

	public Bitmap getInfoImage(int imageId, boolean thumbnail, String fileName, boolean firstTime) throws GatheredException {
		// The file cache is keyed only by fileName. imageId and thumbnail are used only on a miss,
		// so a thumbnail and a full image need different file names.
		Bitmap imageData = FileLoaderSaver.loadBitmap(c, fileName);
		if(imageData == null){
			Log.d(TAG, "getInfoImage: MISS bitmap: "+fileName);
			try {
				byte[] tempByte = serverApi.getInfoImage(imageId, thumbnail);
				if(tempByte != null){
					// Bytes that BitmapFactory cannot decode leave imageData null. In that case
					// nothing is saved and null is returned.
					imageData = BitmapFactory.decodeByteArray(tempByte, 0 , tempByte.length);
				}
				
				if(imageData != null) {
					FileLoaderSaver.saveBitmapFile(c, imageData, fileName);
				}
			} catch (NoInternetException e) {
			    e.printStackTrace();
			    throw new GatheredException(c.getString(R.string.errNoInternet));
			} catch (UndefinedErrorException e) {
			    e.printStackTrace();
			    throw new GatheredException(c.getString(R.string.errServerError));
			} catch (XmlException e) {
			    e.printStackTrace();
			    throw new GatheredException(c.getString(R.string.errServerError));
			} catch (NotLoggedInException e) {
			    e.printStackTrace();
			    throw new GatheredException(c.getString(R.string.errLogin));
			}
		}
	    return imageData;
	}
	
	public String getReadMorePdf(int infoMesgId, String fileName) throws GatheredException, IOException {
		byte[] pdfData = FileLoaderSaver.loadPdf(c, fileName);
		if(pdfData == null){
			Log.d(TAG, "getReadMorePdf: MISS pdf: "+fileName);
			try {
				// The PDF bytes come from the same server call as the info images, always with
				// thumbnail=false.
				pdfData = serverApi.getInfoImage(infoMesgId, false);
				if(pdfData != null) {
					FileLoaderSaver.savePdfFile(c, pdfData, fileName);
				}
			} catch (NoInternetException e) {
			    e.printStackTrace();
			    throw new GatheredException(c.getString(R.string.errNoInternet));
			} catch (UndefinedErrorException e) {
			    e.printStackTrace();
			    throw new GatheredException(c.getString(R.string.errServerError));
			} catch (XmlException e) {
			    e.printStackTrace();
			    throw new GatheredException(c.getString(R.string.errServerError));
			} catch (NotLoggedInException e) {
			    e.printStackTrace();
			    throw new GatheredException(c.getString(R.string.errLogin));
			}
		}
	    // The returned string comes from savePdfToExternal, on both the cached path and the
	    // fetched path.
	    return FileLoaderSaver.savePdfToExternal(c, pdfData, fileName);
	}
	
	public Bitmap getLocalInfoImage(String fileName) {
		return FileLoaderSaver.loadBitmap(c, fileName);
	}
	
	/*-----------------------------------------------------------------------------------------------------------------------
	 *  Local data methods:
	 *-----------------------------------------------------------------------------------------------------------------------*/
	public void clearAllLocalData(){
		// Panels are deleted one by one by id, and the lists of these loaded objects are emptied.
		ArrayList<Panel> panels = panelDs.getAllPanels();
		for(int i=0; i<panels.size(); i++){
			panelDs.deletePanel(panels.get(i).id);
			panels.get(i).getPreChoices().clear();
			panels.get(i).getBookedPasses().clear();
		}
		preChoiceDs.deleteAll();
		bookDayDs.deleteAll();
		bookingDs.deleteAll();
		statusDs.deleteAll();
		messagesDs.deleteAll();
		bookingInfoDs.deleteAll();
		deleteInfoMessagescache();
		// Saved files are removed as well as every database table.
		FileLoaderSaver.cleanSavedFiles(c, true);
	}

	/**
	 * Lock objects guarding the different cached data sets.
	 */
	private static class SynchronizedObjects{
		
		private Object synPanel = new Object();
		private Object synPreChoice = new Object();
		private Object synBookDay = new Object();
		private Object synCalDates = new Object();
		private Object synMyBook = new Object();
		private Object synMachineStatus = new Object();
		private Object synMyMessages = new Object();
		private Object synInfoMessages = new Object();
	}
	
}
