/*
 * Wraps a remote booking service whose replies arrive as XML strings and turns them into the app's
 * model objects (user data, calendar days, machine groups, bookings, messages, images, balance).
 * Every call sends the session token held in guid, which login and loginEx obtain and also save in
 * the stored User. Most methods wrap their request in a two-pass loop: a reply coded -2 triggers
 * loginEx and a second try. The error checks read an integer code from a named element, and the
 * booking flow selects a panel, then a pre-choice, then a pass through setPanel, setPreChoice and
 * setBookPass before asking for machine groups. The server clock is cached in a static field
 * shared by all instances.
 */
package com.ixretra.visionmobile.network;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.exceptions.MachineGroupOnlyBookableThroughTerminalException;
import com.ixretra.visionmobile.exceptions.NoInternetException;
import com.ixretra.visionmobile.exceptions.NoMoreBookingsException;
import com.ixretra.visionmobile.exceptions.NotLoggedInException;
import com.ixretra.visionmobile.exceptions.PassAlreadyBookedException;
import com.ixretra.visionmobile.exceptions.UndefinedErrorException;
import com.ixretra.visionmobile.exceptions.UnitNotOnlineExeption;
import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.model.BookCalendar;
import com.ixretra.visionmobile.model.BookDay;
import com.ixretra.visionmobile.model.BookPass;
import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.InfoMessage;
import com.ixretra.visionmobile.model.MachineGroup;
import com.ixretra.visionmobile.model.MachineGroupList;
import com.ixretra.visionmobile.model.MyMessage;
import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.model.PreChoice;
import com.ixretra.visionmobile.model.StatusPreChoice;
import com.ixretra.visionmobile.model.SystemConfiguration;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.model.UserDataDTO;
import com.ixretra.visionmobile.utility.TimeHandling;
import com.ixretra.visionmobile.utility.XmlCalendarParser;
import com.ixretra.visionmobile.utility.XmlGetUserInfoParser;
import com.ixretra.visionmobile.utility.XmlInfoOneMessageParser;
import com.ixretra.visionmobile.utility.XmlInfoParser;
import com.ixretra.visionmobile.utility.XmlStatusParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each reply is parsed by creating a fresh XmlPullParser over the whole string, because a pull
 * parser only moves forward and cannot be rewound. So a reply read twice, first for its error code
 * and then for its data, is parsed twice.
 */
public class ServerApi {
    private static final String TAG = "ServerApi";

    protected Context context;
    /**
     * Issues the remote calls; every method here passes it the context and, after login, the
     * current guid.
     */
    protected M5FunctionMap m5;
    /**
     * Session token sent with each call; the constructor replaces the placeholder with the guid
     * stored in preferences, and login, loginEx and the retry loops overwrite it.
     */
    private String guid = "not set yet";
    /**
     * Last known server time in milliseconds, static so every instance shares it; 0 means it has
     * not been fetched yet. getSystemTime(int) overwrites it on every call.
     */
    private static long systemTime = 0;


    public ServerApi(Context context) {
        m5 = new M5FunctionMap(context);
        this.context = context;
        // Starts from the token saved by an earlier login, so calls can go out without logging in
        // first; a stale token is caught later through the -2 retry path.
        guid = User.loadFromPreferences(context).guid;
    }

    /**
     * Fetches the system name needed by Login. The reply goes through errorParse, but a -2 code is
     * ignored here, so only -1 stops it before the GetSystemNameResult text is returned (null if
     * that element is absent).
     */
    private String getSystemName() throws NoInternetException, UndefinedErrorException, XmlException {
        String xml = m5.getSystemName(context);
        try {
            errorParse(xml, "anyType");
        } catch (NotLoggedInException ignored) {}

        XmlPullParser parser = createParser(xml);
        return simpleParse(parser, "GetSystemNameResult");
    }


    public void login() throws NoInternetException, UndefinedErrorException, XmlException {
        try {
            // The system name is fetched from the server only while the stored one is empty, then
            // saved, so later logins reuse it without an extra round trip.
            SystemConfiguration systemConfiguration = SystemConfiguration.loadFromPreferences(context);

            if (systemConfiguration.systemName.length() == 0) {
                systemConfiguration.systemName = getSystemName();
                systemConfiguration.saveToPreferences(context);
            }

            User user = User.loadFromPreferences(context);
            String xml = m5.Login(context, systemConfiguration.systemName, user.name, user.password);

            errorParse(xml, "anyType");
            XmlPullParser parser = createParser(xml);
            // The LoginResult text becomes both the live token and the stored one. Unlike loginEx,
            // this method keeps whatever text comes back and drops a NotLoggedInException without
            // reporting it.
            guid = user.guid = simpleParse(parser, "LoginResult");
            user.saveToPreferences(context);
        } catch (NotLoggedInException e) {
        }
    }

    /**
     * Same sequence as login, but an empty LoginResult raises NotLoggedInException with the
     * localized errLogin text. It is the method every retry loop calls after a -2 reply, so a
     * failed re-login escapes to the caller instead of leading to a third request.
     */
    public void loginEx() throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        SystemConfiguration systemConfiguration = SystemConfiguration.loadFromPreferences(context);

        if (systemConfiguration.systemName.length() == 0) {
            systemConfiguration.systemName = getSystemName();
            systemConfiguration.saveToPreferences(context);
        }

        User user = User.loadFromPreferences(context);
        String xml = m5.Login(context, systemConfiguration.systemName, user.name, user.password);

        errorParse(xml, "anyType");
        XmlPullParser parser = createParser(xml);
        String result = simpleParse(parser, "LoginResult");
        if (result.length() == 0) {
            throw new NotLoggedInException(context.getString(R.string.errLogin));
        } else {
            guid = user.guid = result;
            user.saveToPreferences(context);
        }
    }


    public UserDataDTO getUserData() throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        UserDataDTO userDataDTO = new UserDataDTO();
        String xml = "";

        // Two passes at most: on a -2 reply loginEx refreshes guid and the loop asks again; any
        // other outcome breaks out. If the second reply is also -2, loginEx runs once more and the
        // loop ends, so the parsing below reads that last reply.
        for (int i = 0; i <= 1; i++) {
            xml = m5.getUserData(context, guid);
            Log.d(TAG, "getUserData: xml" + xml);

            try {
                errorParse(xml, "anyType");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }

        // Two separate parsers are built over the same string because parsePanels consumes the
        // first one, and the configuration has to be read from the start again.
        XmlGetUserInfoParser parser = new XmlGetUserInfoParser(createParser(xml));
        userDataDTO.panelList = parser.parsePanels();
        userDataDTO.uc = new XmlGetUserInfoParser(createParser(xml)).parseUserConfiguration();
        Log.d(TAG, "getUserData: dto" + userDataDTO);
        return userDataDTO;
    }



    public String getWebAppAddress() throws  NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        String xml = "";

        for (int i = 0; i <= 1; i++) {
            xml = m5.GetWebAppAddress(context, guid);

            try {
                errorParse(xml, "anyType");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }

        XmlPullParser parser = createParser(xml);
        return simpleParse(parser, "GetWebAppAddressResult");
    }


    public ArrayList<BookDay> getCalendarDates(PreChoice preChoice, int startDateOffset, int endDateOffset) throws UndefinedErrorException, NoInternetException, XmlException, NotLoggedInException, UnitNotOnlineExeption {
        // Selects the panel and then the pre-choice before asking for calendar days; the calendar
        // request carries no panel or pre-choice of its own, only guid.
        setPanel(preChoice.getParent());
        setPreChoice(preChoice);

        // Both bounds are the server time shifted by BookCalendar.getOffsetTime of the given day
        // offset and formatted back to text. Each call fetches the server date again and also
        // refreshes the static systemTime.
        String startDate = getSystemTime(startDateOffset);
        String endDate = getSystemTime(endDateOffset);

        Log.d(TAG, "getCalendarDates- startDateOffset:" + startDateOffset + " endDateOffset " + endDateOffset);
        Log.d(TAG, "getCalendarDates-- startDate: " +  startDate + " endDate: " + endDate);
        String xml = m5.GetBookingCalendarDays(context, guid, startDate, endDate);
        errorParse(xml, "anyType");

        XmlPullParser parser = createParser(xml);
        // The parser gets the cached server time, which the getSystemTime calls above have just
        // refreshed, so getSystemTime() returns it without another request.
        XmlCalendarParser calendarParser = new XmlCalendarParser(parser, getSystemTime());
        ArrayList<BookDay> bookDays = calendarParser.parseCalendar();


        // Add each day to the preChoice

        for(int i = 0; i < bookDays.size();i++) {
            // The days are attached to the pre-choice passed in, as well as being returned, so the
            // caller's PreChoice object gains them as a side effect.
            preChoice.addBookDay(bookDays.get(i));
        }

        return bookDays;
    }


    public String[] getMachineGroupTypes(BookPass bookPass) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException, UnitNotOnlineExeption {
        // Selects panel, pre-choice and pass in that order from the BookPass's own links.
        // setBookPass sends the pass's day as an absolute date derived from its dayOffset.
        setPanel(bookPass.getPanel());
        setPreChoice(bookPass.getPreChoice());
        setBookPass(bookPass);
        String xml = m5.GetBookMachineGroupTypes(context, guid);
        errorParse(xml, "anyType");

        XmlPullParser parser = createParser(xml);
        ArrayList<String> machineGroupTypes = parseArray(parser, "GetBookMachineGroupTypesResult");

        // Only send maximum amount of machineGroupTypes
        int maxMachineGroupTypes = Math.min(machineGroupTypes.size(), bookPass.getBookDay().dayPasses.size());
        // Caps the array at the number of passes on the selected day, e.g. 5 types returned for a
        // day with 3 passes yields the first 3 types; with 2 types and 3 passes all 2 are kept.
        String[] machineGroupTypesStr = new String[maxMachineGroupTypes];

        for (int i = 0; i < maxMachineGroupTypes; i++) {
            machineGroupTypesStr[i] = machineGroupTypes.get(i);
        }

        return machineGroupTypesStr;
    }


    /**
     * Sends the chosen type index, then fills one MachineGroupList through up to three further
     * queries: names with free flags, booking counters, and, only when the stored user's
     * con.IsAllowedToShowBooked is set, who booked each group. It makes no panel, pre-choice or
     * pass selection itself, unlike getMachineGroupTypes.
     */
    public MachineGroupList getMachineGroups(int index) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        MachineGroupList machineGroupList = new MachineGroupList();

        for (int i = 0; i <= 1; i++) {
            String xml = m5.SetBookMachineGroupTypes(context, guid, index);

            try {
                // The code for this request is read from the SetBookMachineGroupTypesResult
                // element rather than the first anyType element.
                errorParse(xml, "SetBookMachineGroupTypesResult");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                //Continue in for loop otherwise
            }
        }
        getMachineGroupNameFree(machineGroupList);
        getMachineGroupBookingsLeft(machineGroupList);
        User user = User.loadFromPreferences(context);
        if (user.con.IsAllowedToShowBooked) {
            getMachineGroupWhoBooked(machineGroupList);
        }

        return machineGroupList;
    }

    private void getMachineGroupNameFree(MachineGroupList machineGroupList) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        String xml = "";

        for (int i = 0; i <= 1; i++) {
            xml = m5.GetNextBookMachineGroups(context, guid);

            try {
                errorParse(xml, "anyType");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }
        ArrayList<String> machineGroupNames = parseArray(createParser(xml), "GetNextBookMachineGroupsResult");
        // The free-flag request is checked once with errorParse, with no re-login retry, so a -2
        // here surfaces as NotLoggedInException.
        xml = m5.GetBookMachineGroupsFree(context, guid);
        errorParse(xml, "anyType");
        ArrayList<String> machineGroupFree = parseArray(createParser(xml), "GetBookMachineGroupsFreeResult");

        // Names and free flags are paired by position: the flag at index i belongs to the name at
        // index i, and only the exact string "1" marks a group free; "0" or any other text leaves
        // it false.
        for (int i = 0; i < machineGroupNames.size(); i++) {
            MachineGroup machineGroup = new MachineGroup();
            machineGroup.name = machineGroupNames.get(i);
            machineGroup.free = false;
            if (machineGroupFree.get(i).compareTo("1") == 0) {
                machineGroup.free = true;
            }
            machineGroupList.machineGroupList.add(machineGroup);
        }
    }

    private void getMachineGroupBookingsLeft(MachineGroupList machineGroupList) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        String xml = "";

        for (int i = 0; i <= 1; i++) {
            xml = m5.GetBookMachineGroupsCountersLeft(context, guid);

            try {
                errorParse(xml, "anyType");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }
        ArrayList<String> machineGroupBookingCounter = parseArray(createParser(xml), "GetBookMachineGroupsCountersLeftResult");
        // The counters array is read by position: element 0 is stored as bookingsLeft and element
        // 1 as bookingTotalLeft, both parsed as decimal integers.
        machineGroupList.bookingsLeft = Integer.parseInt(machineGroupBookingCounter.get(0));
        machineGroupList.bookingTotalLeft = Integer.parseInt(machineGroupBookingCounter.get(1));
    }

    private void getMachineGroupWhoBooked(MachineGroupList machineGroupList) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        String xml = "";

        for (int i = 0; i <= 1; i++) {
            xml = m5.GetCardgroupNameBookMachineGroupsFree(context, guid);

            try {
                errorParse(xml, "anyType");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }
        ArrayList<String> machineGroupWhoHasBooked = parseArray(createParser(xml), "GetCardgroupNameBookMachineGroupsFreeResult");

        // Entries are appended in server order, so each one lines up by index with the groups
        // added earlier to machineGroupList.
        for (int i = 0; i < machineGroupWhoHasBooked.size(); i++) {
            machineGroupList.whoHasBookedList.add(machineGroupWhoHasBooked.get(i));
        }
    }


    /**
     * Books the machine group at the given index for the pass selected earlier and builds the
     * result from the reply's array. The same reply is checked twice: errorParse handles -1 and
     * -2, then errorParseBooking turns -3, -4 and -5 into the booking-specific exceptions.
     */
    public BookedPass bookPass(int index) throws NoInternetException, UndefinedErrorException, XmlException, NoMoreBookingsException, PassAlreadyBookedException, MachineGroupOnlyBookableThroughTerminalException, NotLoggedInException {
        String xml = "";
        for (int i = 0; i <= 1; i++) {
            xml = m5.SetBookMachineGroup(context, guid, index);
            try {
                errorParse(xml, "anyType");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }
        errorParseBooking(xml, "anyType");
        ArrayList<String> bookPassData = parseArray(createParser(xml), "SetBookMachineGroupResult");

        // Builds the BookedPass from the data of the new booking
        return BookedPass.createFromWebDataNewBooking(bookPassData);
    }

    public void getMyBookedPass(Panel panelClicked) throws NoInternetException, UndefinedErrorException,
            XmlException, NotLoggedInException, UnitNotOnlineExeption {
        String xml;

        setPanel(panelClicked);

        // The count is read from GetBookUserBookingCountResult and converted with Integer.valueOf;
        // a count of 0 skips the loop and adds nothing to the panel.
        xml =  m5.GetBookUserBookingCount(context, guid);
        errorParse(xml, "GetBookUserBookingCountResult");

        XmlPullParser parser = createParser(xml);
        String result = simpleParse(parser, "GetBookUserBookingCountResult");
        int numberOfBookedPasses = Integer.valueOf(result);

        // Bookings are requested one by one by position 0 to count-1, and each BookedPass keeps
        // its position i. unBookPass later sends that index back to delete the booking.
        for (int i = 0; i < numberOfBookedPasses; i++) {
            xml = m5.GetBookUserBookings(context, guid, i);
            errorParse(xml, "anyType");
            parser = createParser(xml);
            ArrayList<String> passDetails = parseArray(parser, "GetBookUserBookingsResult");
            BookedPass tmpPass = BookedPass.createFromWebDataAllBookings(passDetails, i);
            panelClicked.addBookedPass(tmpPass);
        }
    }

    /**
     * Connects to the pass's panel and deletes the booking by its stored index. Errors are read
     * from DelBookUserBookingsResult, and nothing is returned on success.
     */
    public void unBookPass(BookedPass bookedPass) throws NoInternetException, UndefinedErrorException,
            XmlException, NotLoggedInException, UnitNotOnlineExeption {
        setPanel(bookedPass.getParent());

        String xml = "";

        for (int i = 0; i <= 1; i++) {
            xml = m5.DelBookUserBookings(context, guid, bookedPass.index);

            try {
                errorParse(xml, "DelBookUserBookingsResult");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }
    }



    public ArrayList<StatusPreChoice> getMachineStatus() throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        // Runs a server-date request first so that an expired token is renewed through its retry
        // loop before the status query, which is parsed without an error check of its own.
        CheckLoggedIn();
        String xml = m5.GetMachineGroups(context, guid);
        XmlStatusParser statusParser = new XmlStatusParser(createParser(xml));
        return statusParser.parseStatusXml();
    }



    public MyMessage getMyMessage() throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        MyMessage myMessage;
        String xml = "";
        XmlPullParser parser;


        // Same two-pass re-login loop as in getUserData; the reply kept is the last one fetched.
        for (int i = 0; i <= 1; i++) {
            xml = m5.GetBookUserInfo(context, guid);

            try {
                errorParse(xml, "anyType");
                break;
            } catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }

        parser = createParser(xml);
        // The first anyType element's text decides whether a message exists: "0" or an empty
        // string means none, and the method then returns null.
        String result =  simpleParse(parser, "anyType");

        if (result.compareTo("0") != 0 && result.length() != 0) {
            myMessage = new MyMessage();

            // A new parser is needed because simpleParse above has already moved the first one
            // past the anyType element; each array entry becomes one line of the message.
            parser = createParser(xml);
            ArrayList<String> list = parseArray(parser, "GetBookUserInfoResult");
            for (int i = 0; i < list.size(); i++) {
                myMessage.addLine(list.get(i));
            }
        }
        else {
            Log.d(TAG, "getMyMessage: no message found");
            myMessage = null;
        }

        return myMessage;
    }

    public ArrayList<InfoMessage> getAllInfoMessages() throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        // Used as a login check: getSystemTime(0) performs the -2 re-login retry, so the list
        // request that follows goes out with a current guid.
        CheckLoggedIn();
        String xml = m5.GetAllTerminalMessageLite(context, guid);
        errorParse(xml, "anyType");
        XmlInfoParser  infoParser = new XmlInfoParser(createParser(xml));
        return infoParser.parseInfo();
    }


    public byte[] getInfoImage(int index, boolean big) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        CheckLoggedIn();
        String xml = m5.GetTerminalMessageImage(context, guid, index, big);
        errorParse(xml, "anyType");
        // The image arrives as Base64 text inside GetTerminalMessageImageResult; when that element
        // is missing simpleParse returns null and the method returns null instead of bytes.
        String result = simpleParse(createParser(xml), "GetTerminalMessageImageResult");
        byte[] byteArray = null;
        if (result != null) {
            // Base64.DEFAULT accepts line breaks in the encoded text, so wrapped Base64 from the
            // server decodes as one block.
            byteArray = Base64.decode(result.getBytes(), Base64.DEFAULT);
        }
        return byteArray;
    }


    public InfoMessage getOneInfoMessage(int index) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        CheckLoggedIn();
        String xml = m5.GetOneTerminalMessageLite(context, guid, index);
        errorParse(xml, "anyType");
        XmlInfoOneMessageParser  oneMessageParser = new XmlInfoOneMessageParser(createParser(xml));
        return oneMessageParser.parseInfo();
    }


    public String getUserBalance() throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        String xml = "";

        for (int i = 0; i <= 1; i++) {
            xml = m5.GetUserBalance(context, guid);

            try {
                errorParse(xml, "anyType");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }

        XmlPullParser parser = createParser(xml);
        // The balance is returned exactly as the server formats it; no number parsing happens
        // here.
        String result = simpleParse(parser, "GetUserBalanceResult");
        return  result;
    }


    /**
     * Returns the cached server time and contacts the server only while the cache holds 0.
     * getSystemTime(int) already stores the parsed time in the cache; the assignment here stores
     * the same value again.
     */
    public long getSystemTime() throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        long result =  systemTime;
        if (result == 0) {
            // Offset 0 gives the current server time as a string, which is converted back to
            // milliseconds for the cache.
            result = TimeHandling.SystemTimeStringToLong(getSystemTime(0));
            systemTime = result;
        }
        return result;
    }

    /**
     * Fetches the server date, stores it in the static systemTime, and returns it shifted by the
     * given number of days as a formatted string. If the date text converts to 0, the device clock
     * is used instead, so the cache is never left at 0 after this call.
     */
    private String getSystemTime(int dateOffset) throws UndefinedErrorException, NoInternetException, XmlException, NotLoggedInException {
        String xml = "";

        for (int i = 0; i <= 1; i++) {
            xml = m5.GetSystemDate(context, guid);

            try {
                errorParse(xml, "GetSystemDateResult");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }

        XmlPullParser parser = createParser(xml);
        String timeStr =  simpleParse(parser, "GetSystemDateResult");
        systemTime = TimeHandling.SystemTimeStringToLong(timeStr);
        if (systemTime == 0) {
            systemTime = System.currentTimeMillis();
        }
        Log.d(TAG, "getSystemTime - systemTime:" + systemTime);
        Log.d(TAG, "getSystemTime: " + TimeHandling.SystemTimeLongToString(systemTime + BookCalendar.getOffsetTime(dateOffset)) + " dayOffset: " + dateOffset);

        // E.g. an offset of 0 adds BookCalendar.getOffsetTime(0) to the server time, and a larger
        // offset adds whatever span getOffsetTime maps that count to before formatting.
        return TimeHandling.SystemTimeLongToString(systemTime + BookCalendar.getOffsetTime(dateOffset));
    }


    private void CheckLoggedIn() throws UndefinedErrorException, NoInternetException, XmlException, NotLoggedInException {
        // The returned date is discarded; the call matters only for its -2 re-login retry and for
        // refreshing systemTime.
        getSystemTime(0);
    }


    private void setPanel(Panel panel) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException, UnitNotOnlineExeption {
        for (int i = 0; i <= 1; i++) {
            // Connects to the panel by its index; errorParseConnectToUnit also maps -7 to
            // UnitNotOnlineExeption, which goes straight to the caller without a retry.
            String xml = m5.ConnectToUnit(context, guid, panel.index);

            try {
                errorParseConnectToUnit(xml, "ConnectToUnitResult");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }


        // The pre-choice list is requested after connecting, but its reply is neither checked nor
        // parsed here.
        m5.GetBookPrechoices(context, guid);
    }


    private void setPreChoice(PreChoice preChoice) throws NoInternetException, XmlException, UndefinedErrorException, NotLoggedInException, UnitNotOnlineExeption {
        for (int i = 0; i <= 1; i++) {
            // Selects the pre-choice by index on the panel connected just before; -7 becomes
            // UnitNotOnlineExeption, -2 triggers the re-login retry.
            String xml = m5.SetBookPrechoises(context, guid, preChoice.index);

            try {
                errorParseSetPreChoice(xml, "SetBookPrechoisesResult");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }
    }




    private void setBookPass(BookPass bookPass) throws NoInternetException, UndefinedErrorException, XmlException, NotLoggedInException {
        for (int i = 0; i <= 1; i++) {
            // The date is rebuilt inside the loop, so a retry after re-login sends a freshly
            // fetched server date for the pass's dayOffset. The cast to int drops any fractional
            // part of dayOffset.
            String date = getSystemTime((int) bookPass.getBookDay().dayOffset);

            String xml = m5.SetBookPass(context, guid, date, bookPass.index);

            try {
                errorParse(xml, "SetBookPassResult");
                break;
            }
            catch (NotLoggedInException e) {
                loginEx();
                // Continue in for loop otherwise
            }
        }
    }


    // Functions used for parsing ***
    protected XmlPullParser createParser(String xmlString) throws XmlException {
        // Encodes the string as UTF-8 and returns a parser positioned at the start of the
        // document. Namespace processing is off so element names are matched by their plain text,
        // and the null encoding lets the parser work out the encoding from the input itself.
        ByteArrayInputStream bis;
        try {
            bis = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(bis, null);
            return parser;
        } catch (UnsupportedEncodingException e) {
            throw new XmlException(e.getMessage());
        } catch (XmlPullParserException e) {
            throw new XmlException(e.getMessage());
        }
    }


    /**
     * Reads the text of the first element named tag and treats it as an integer code: -1 raises
     * UndefinedErrorException and -2 NotLoggedInException. Any other number, non-numeric text, or
     * a missing element (null text makes parseInt throw NumberFormatException) passes silently.
     * E.g. "-2" throws, "5" and "abc" return normally.
     */
    private void errorParse(String xmlString, String tag) throws XmlException, UndefinedErrorException, NotLoggedInException {

        XmlPullParser parser = createParser(xmlString);

        String errorStr = simpleParse(parser, tag);
        try {
            int errorCode = Integer.parseInt(errorStr);

            switch (errorCode) {
                case -1:
                    throw new UndefinedErrorException("Undefined error");
                case -2:
                    throw new NotLoggedInException("Not logged in");

                default:
                    break;
            }
        }
        catch (NumberFormatException e) {

        }
    }


    /**
     * Like errorParse, but also maps -7 to UnitNotOnlineExeption; -1 and -2 behave the same and
     * any other value passes.
     */
    private void errorParseSetPreChoice(String xmlString, String tag) throws XmlException, UndefinedErrorException,
            NotLoggedInException, UnitNotOnlineExeption {
        XmlPullParser parser = createParser(xmlString);

        String errorStr = simpleParse(parser, tag);
        try {
            int errorCode = Integer.parseInt(errorStr);

            switch (errorCode) {
                case -1:
                    throw new UndefinedErrorException("Undefined error");
                case -7:
                    throw new UnitNotOnlineExeption("Unit offline");

                case -2:
                    throw new NotLoggedInException("Not logged in");
                default:
                    break;
            }
        }
        catch (NumberFormatException e) {

        }
    }


    /**
     * Same code table as errorParseSetPreChoice: -1 undefined error, -2 not logged in, -7 unit
     * offline, anything else accepted.
     */
    private void errorParseConnectToUnit(String xmlString, String tag) throws XmlException, UndefinedErrorException,
            NotLoggedInException, UnitNotOnlineExeption {
        XmlPullParser parser = createParser(xmlString);

        String errorStr = simpleParse(parser, tag);
        try {
            int errorCode = Integer.parseInt(errorStr);

            switch (errorCode) {
                case -1:
                    throw new UndefinedErrorException("Undefined error");
                case -7:
                    throw new UnitNotOnlineExeption("Unit offline");

                case -2:
                    throw new NotLoggedInException("Not logged in");
                default:
                    break;
            }
        }
        catch (NumberFormatException e) {

        }
    }


    /**
     * Checks only the booking outcomes: -3 no bookings left, -4 pass already booked, -5 bookable
     * only at a terminal. The -1 and -2 codes are left to errorParse, which bookPass runs on the
     * same reply beforehand.
     */
    private void errorParseBooking(String xmlString, String tag) throws XmlException, NoMoreBookingsException,
            PassAlreadyBookedException, MachineGroupOnlyBookableThroughTerminalException {
        XmlPullParser parser = createParser(xmlString);

        String errorStr = simpleParse(parser, tag);
        try {
            int errorCode = Integer.parseInt(errorStr);

            switch (errorCode) {
                case -3:
                    throw new NoMoreBookingsException("No more bookings left");
                case -4:
                    throw new PassAlreadyBookedException("Pass already booked");
                case -5:
                    throw new MachineGroupOnlyBookableThroughTerminalException("MachineGroup only bookable through terminal");
                default:
                    break;
            }
        }
        catch (NumberFormatException e) {

        }
    }


    /**
     * Walks the events until the first start tag whose name equals tag and returns its text
     * content through nextText, e.g. "abc" for an element named LoginResult holding abc. Returns
     * null if the document ends without such an element; parser errors and IO errors are rethrown
     * as XmlException.
     */
    private String simpleParse(XmlPullParser parser, String tag) throws XmlException {
        String text = null;
        try {
            int event = parser.getEventType();
            boolean isDone = false;
            while (event != XmlPullParser.END_DOCUMENT && !isDone) {
                String name = null;
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        Log.d(TAG, "simpleParse: >>>>>.... opening  = " + name);
                        if (name.equals(tag)) {
                            Log.d(TAG, " simpleParse: >>.... found tag");
                            // nextText leaves the parser on the element's end tag; isDone then
                            // ends the loop after one more next() call.
                            text = new String(parser.nextText());
                            Log.d(TAG, " simpleParse: >>.... text: " + text);
                            isDone = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        Log.d(TAG, "simpleParse: >>>>>.... closing   = " + name);
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new XmlException(e.getMessage());
        } catch (IOException e) {
            throw new XmlException(e.getMessage());
        }
        return text;
    }


    /**
     * On each start tag named tag, reads the following element's text as the count n, then reads n
     * more elements' text in order, e.g. a count of 2 followed by "a" and "b" yields [a, b]. Each
     * step uses a single next() to reach the next start tag, so elements must follow each other
     * with no text between them. Scanning goes on to the end of the document, so a second matching
     * element appends its items to the same list.
     */
    protected ArrayList<String> parseArray(XmlPullParser parser, String tag) throws XmlException {
        ArrayList<String> arrayList = new ArrayList<>();

        try {
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        Log.d(TAG, "parseArray: >>>>>.... opening  = " + name);
                        if (name.equals(tag)) {
                            // The next tag is the length
                            parser.next();
                            // A non-numeric count throws NumberFormatException, which is not
                            // converted to XmlException here; a count of 0 adds nothing.
                            int len = Integer.parseInt(parser.nextText());

                            Log.d(TAG, "parseArray: >>.... found tag, length: " + len);
                            for (int i = 0; i < len; i++) {
                                parser.next();
                                String text = new String(parser.nextText());
                                Log.d(TAG, "parseArray: Adding: " + text);
                                arrayList.add(text);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        name = parser.getName();
                        Log.d(TAG, "parseArray: >>>>>.... closing   = tagName: " + name);
                        break;
                }
                event = parser.next();
            }
        } catch (XmlPullParserException e) {
            throw new XmlException(e.getMessage());
        } catch (IOException e) {
            throw new XmlException(e.getMessage());
        }
        return arrayList;
    }
}
