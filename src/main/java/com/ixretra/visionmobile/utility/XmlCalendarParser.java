/*
 * Walks an XML pull stream of BookDay elements and builds a list of BookDay objects. Each nested
 * element has its own method. Each method first steps past its own start tag, then loops until it
 * reaches its matching end tag, and leaves the shared parser on that end tag for its caller.
 * BookDate sets the day offset relative to systemTime and also sets currentDayTime, which later
 * start and end times are built from. BookDayPassesAmount decides how many day passes exist, and
 * each BookDayPass element fans out into one BookPass per day pass.
 */
package com.ixretra.visionmobile.utility;

import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.model.BookCalendar;
import com.ixretra.visionmobile.model.BookDay;
import com.ixretra.visionmobile.model.BookDayPass;
import com.ixretra.visionmobile.model.BookPass;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlCalendarParser {
	

	private static final String TAG = "XmlCalendarParser";
	/**
	 * All methods advance this one parser, so each one's position depends on where the previous
	 * method stopped.
	 */
	private XmlPullParser parser;
	private long systemTime;
	/**
	 * Set by calculateDayOffset and read by parseBookDayPass. BookDate must therefore come before
	 * the BookDayPass elements of the same day; otherwise the previous day's value, or 0, is used.
	 */
	private long currentDayTime;
	
	
	/**
	 * No parsing happens here. systemTime is the reference point that day offsets are counted
	 * from.
	 */
	public XmlCalendarParser(XmlPullParser xmlPullParser, long systemTime) {
        this.parser = xmlPullParser;
        this.systemTime = systemTime;
    }
	
	
	public ArrayList<BookDay> parseCalendar() throws XmlException {
    	ArrayList<BookDay> arrBookDays = new ArrayList<BookDay>();
    	
    	try {
			int event = parser.getEventType();
			// Every event is scanned, so BookDay elements are found at any depth. After
			// parseBookDay stops on a closing tag, next() moves past it.
			while (event != XmlPullParser.END_DOCUMENT){
				if(event == XmlPullParser.START_TAG) {
					String name = parser.getName();					
					if(name.equals("BookDay")) {															
						// The 0 offset is overwritten once BookDate is parsed.
						BookDay bookDay = new BookDay(0);
						parseBookDay(bookDay);
						arrBookDays.add(bookDay);
					}
				}
				event = parser.next();
				
			}
		} catch (XmlPullParserException e) {
			// Both pull-parser and I/O failures reach callers as XmlException with the original
			// message.
			throw new XmlException(e.getMessage());
		} catch (IOException e) {
			throw new XmlException(e.getMessage());
		}
    	    	
		return arrBookDays;
	}
    
    private void parseBookDay(BookDay bookDay) throws XmlPullParserException, IOException {
        // Steps past the BookDay start tag so that it is not seen again as a start tag.
        parser.next();
        int event = parser.getEventType();
        boolean ended = false;
        while (event != XmlPullParser.END_DOCUMENT && !ended) {
            switch (event) {
            case XmlPullParser.START_TAG:
                String name = parser.getName();                    
                if (name.equals("BookDate")) {
                    //e.g. 2014-09-17T00:00:0
                	bookDay.dayOffset = calculateDayOffset(parser.nextText());
                } else if (name.equals("BookDayPassesAmount")) {
                	// With a value of 3, day passes 0, 1 and 2 are created. This must come before
                	// BookPasses, because parseBookDayPass sizes its arrays from dayPasses.size().
                	// Non-numeric text throws NumberFormatException, which is not converted into
                	// XmlException.
                	int n = Integer.valueOf(parser.nextText());
                	for(int z = 0 ; z < n ; z++) {
                		bookDay.addBookDayPass(new BookDayPass(z));
                	}
                } else if (name.equals("BookPasses")) {
                	parseBookPasses(bookDay);
                } 
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                if (name.equals("BookDay")) {
                	ended = true;
                } 
                break;
            }
            // stay on the closing tag so the caller continues from there
            if (ended) {
                break;
            }
            event = parser.next();
        }    		
    }
    
    private void parseBookPasses(BookDay bookDay) throws XmlPullParserException, IOException {
        parser.next();
        int event = parser.getEventType();
        
        boolean ended = false;
        while (event != XmlPullParser.END_DOCUMENT && !ended) {
            
            switch (event) {
            case XmlPullParser.START_TAG:
                String name = parser.getName();                    
                    if (name.equals("BookDayPass")) {
                       parseBookDayPass(bookDay);                    	
                    }                    
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                if (name.equals("BookPasses")) {
                	ended = true;
                } 
                break;
            }
            if (ended) {
                break;
            }
            event = parser.next();
        }             
    }
    
    private void parseBookDayPass(BookDay bookDay) throws XmlPullParserException, IOException{
        parser.next();
        int event = parser.getEventType();
        int maxBookPasses = bookDay.dayPasses.size();
        
        // One BookPass is made per day pass, each starting with index -1. PassIndex, StartTime and
        // EndTime are copied into all of them; only their availability differs.
        BookPass[] bookPasses = new BookPass[maxBookPasses];
        for(int i = 0 ; i  < maxBookPasses ; i++) {
        	bookPasses[i] = new BookPass(-1);
        }
        
        boolean ended = false;  
        while (event != XmlPullParser.END_DOCUMENT && !ended) {
            
            switch (event) {
            case XmlPullParser.START_TAG:
                String name = parser.getName();                    
                    if (name.equals("PassIndex")) {
                        int passIndex =  Integer.parseInt(parser.nextText());
                        for(int z = 0 ; z < maxBookPasses ; z++) {
                        	bookPasses[z].index = passIndex;
                        }
                    } else if (name.equals("StartTime")) {
                        // The final flag passed to convertPasstimeToLong is false for start times
                        // and true for end times. Both times are built from currentDayTime.
                        long startTime  = BookCalendar.convertPasstimeToLong(currentDayTime, parser.nextText(), false);
                        for(int z = 0 ; z < maxBookPasses ; z++) {
                        	bookPasses[z].start = startTime;
                        }
                    } else if (name.equals("EndTime")) {
                        long endTime = BookCalendar.convertPasstimeToLong(currentDayTime, parser.nextText(), true);
                        for(int z = 0 ; z < maxBookPasses ; z++) {
                        	bookPasses[z].end = endTime;
                        }
                    } else if (name.equals("PassAvailability")) {
                       parsePassAvailability(bookPasses);                    	
                    }   
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                if (name.equals("BookDayPass")) {
                	ended = true;
                	//this puts each pass (of n passes) into a specific daypass at index (n)
                	for(int i = 0 ; i < bookDay.dayPasses.size(); i++) {
                		//if end time on next day, adjust
	                	if(bookPasses[i].end < bookPasses[i].start){
	                		// For example, a pass from 22:00 to 02:00 has an end before its start,
	                		// so 86,400,000 ms (one day) is added and the end falls on the next
	                		// day.
	                		bookPasses[i].end = bookPasses[i].end+86400000L;
	                	}
	                	// Pass i goes to day pass i. With 3 day passes, each BookDayPass element
	                	// adds exactly one BookPass to each of the three.
	                	bookDay.dayPasses.get(i).addBookPass(bookPasses[i]);	                		                	
                	}                	
                } 
                break;
            }
            if (ended) {
                break;
            }
            event = parser.next();
        }    		
    }
    
    private void parsePassAvailability(BookPass[] bookPasses) throws XmlPullParserException, IOException{
        parser.next();
        int event = parser.getEventType();
        // The k-th Availability element fills bookPasses[k], so the order of Availability elements
        // must match the order of day passes, and there must be no more of them than
        // BookDayPassesAmount.
        int index = 0;
        boolean ended = false;  
        
        while (event != XmlPullParser.END_DOCUMENT && !ended) {
            
            switch (event) {
            case XmlPullParser.START_TAG:
                String name = parser.getName();                    
                    if (name.equals("Availability")) {
                       parseAvailability(bookPasses[index]);
                       index++;
                    }                    
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                if (name.equals("PassAvailability")) {
                	ended = true;
                } 
                break;
            }
            if (ended) {
                break;
            }
            event = parser.next();
        }    		
    }
    
    private void parseAvailability(BookPass bookPass) throws XmlPullParserException, IOException{
        parser.next();
        int event = parser.getEventType();
        boolean ended = false;  
        while (event != XmlPullParser.END_DOCUMENT && !ended) {
            
            switch (event) {
            case XmlPullParser.START_TAG:
                String name = parser.getName();                    
                    if (name.equals("IsFree")) {
                    	// Boolean.parseBoolean returns true only for "true", ignoring case; any
                    	// other text, including an empty string, gives false.
                    	bookPass.free = Boolean.parseBoolean(parser.nextText());
                    } else if (name.equals("IsBookable")) {
                        bookPass.bookable =  Boolean.parseBoolean(parser.nextText());
                    } else if (name.equals("HasAnythingBooked")) {
                    	//ignored
                    } 
                break;
            case XmlPullParser.END_TAG:
                name = parser.getName();
                if (name.equals("Availability")) {
                	ended = true;
                } 
                break;
            }
            if (ended) {
                break;
            }
            event = parser.next();
        }    		   	
    	
    }
    
    /**
     * Calculates the day offset compared to the day of the system time
     * stores the time of the parsed day in currentDayTime
     * @param dateStr {@link String} with the format yyyy-MM-dd
     * @return {@link Integer} with the offset
     */
    private int calculateDayOffset(String dateStr)
    {
    	// If parsing fails, the method returns 0 and currentDayTime keeps its previous value.
    	int offset = 0;
    	try {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			// DateFormat.parse reads only the date prefix, so text such as "2014-09-17T00:00:00"
			// parses to local midnight of that day.
			Date date = df.parse(dateStr);
            currentDayTime = date.getTime();
			Calendar day = Calendar.getInstance();
			day.setTime(date);
			// Formatting and then parsing with a date-only pattern moves systemTime back to local
			// midnight of its day.
			long systemDay = df.parse(df.format(new Date(systemTime))).getTime();
			Calendar today = Calendar.getInstance();
			today.setTimeInMillis(systemDay);
			// Counting one calendar day at a time keeps days of 23 or 25 hours correct. For
			// example, a system time of 2014-09-15 14:30 and a date of 2014-09-17 give two steps,
			// so the offset is 2.
			while (today.before(day)) {
				today.add(Calendar.DATE, 1);
				offset++;
			}
			today.setTimeInMillis(systemDay);
			// Dates before the system day give negative offsets. Only one of the two loops ever
			// runs, and for the same day neither runs, giving 0.
			while (today.after(day)) {
				today.add(Calendar.DATE, -1);
				offset--;
			}			
		} catch (ParseException e) {
			e.printStackTrace();
		} 
    	return offset;
    }
	
	
}
