/*
 * Builds a tree of status objects from a selection-and-machine status XML. Each
 * SelectionObjectsAndObjectStatus becomes a StatusPreChoice, each BookableObjects inside its
 * BookObjects becomes a StatusBookObject, and each Machine inside a MachineStatus becomes a
 * StatusMachine. Every level is a private method that steps past its own start tag, reads children
 * until its matching end tag, and leaves the shared parser on that end tag for the caller's
 * next(). Because the same tag name, such as Name, is read at different depths, the nesting of
 * calls decides which object receives it.
 */
package com.ixretra.visionmobile.utility;

import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.model.StatusBookObject;
import com.ixretra.visionmobile.model.StatusMachine;
import com.ixretra.visionmobile.model.StatusPreChoice;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlStatusParser {

	private XmlPullParser parser;

	public XmlStatusParser(XmlPullParser parser) {
		this.parser = parser;
	}

	/**
	 * Returns an empty list when the element is absent. Parse and IO failures are rewrapped as
	 * XmlException, but a non-numeric SymbolId or GroupStatus escapes as NumberFormatException.
	 */
	public ArrayList<StatusPreChoice> parseStatusXml() throws XmlException {
		ArrayList<StatusPreChoice> statusPreChoices = new ArrayList<StatusPreChoice>();
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				switch (event) {
				case XmlPullParser.START_TAG:
					String tag = parser.getName();
					if (tag.equals("SelectionObjectsAndObjectStatus")) {
						// We might have another selection ..
						StatusPreChoice statusPreChoice = new StatusPreChoice();
						parseSelectionObjectsAndObjectStatus(statusPreChoice);
						statusPreChoices.add(statusPreChoice);
					}
					break;
				}
				event = parser.next();
			}
		} catch (XmlPullParserException e) {
			throw new XmlException(e.getMessage());
		} catch (IOException e) {
			throw new XmlException(e.getMessage());
		}
		return statusPreChoices;
	}

	private void parseSelectionObjectsAndObjectStatus(StatusPreChoice statusPreChoice) throws XmlPullParserException, IOException {
		// Moving off the start tag first keeps the loop from matching the element that led to this
		// call.
		int event = parser.next();
		boolean finished = false;
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				// Selection and BookObjects may come in either order; both write into the same
				// StatusPreChoice.
				if (name.equals("Selection"))
					parseSelection(statusPreChoice);
				else if (name.equals("BookObjects"))
					parseBookObjects(statusPreChoice);
				break;

			case XmlPullParser.END_TAG:
				if (parser.getName().equals("SelectionObjectsAndObjectStatus"))
					finished = true;
				break;
			}
			if (finished)
				break;
			event = parser.next();
		}
	}

	private void parseSelection(StatusPreChoice statusPreChoice) throws XmlPullParserException, IOException {
		int event = parser.next();
		boolean finished = false;
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				// This Name belongs to the selection; a Name inside BookObject is read by
				// parseBookObject instead.
				if (name.equals("Name"))
					statusPreChoice.name = parser.nextText();
				else if (name.equals("SymbolId"))
					statusPreChoice.symbolId = Integer.parseInt(parser.nextText());
				break;

			case XmlPullParser.END_TAG:
				if (parser.getName().equals("Selection"))
					finished = true;

				break;

			}
			if (finished)
				break;
			event = parser.next();
		}
	}

	private void parseBookObjects(StatusPreChoice statusPreChoice) throws XmlPullParserException, IOException {
		int event = parser.next();
		boolean finished = false;
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				// Each BookableObjects child yields its own StatusBookObject, added only after its
				// closing tag is reached.
				if (parser.getName().equals("BookableObjects")) {
					StatusBookObject bookObject = new StatusBookObject();
					parseBookableObjects(bookObject);
					statusPreChoice.addStatusBookObject(bookObject);
				}
				break;

			case XmlPullParser.END_TAG:
				if (parser.getName().equals("BookObjects"))
					finished = true;
				break;
			}
			if (finished)
				break;
			event = parser.next();
		}
	}

	private void parseBookableObjects(StatusBookObject bookObject) throws XmlPullParserException, IOException {
		int event = parser.next();
		boolean finished = false;
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				// BookObject fills the plain fields and MachineStatus adds machines to the same
				// bookObject, so one StatusBookObject combines both siblings.
				if (name.equals("BookObject"))
					parseBookObject(bookObject);
				if (name.equals("MachineStatus"))
					parseMachineStatus(bookObject);
				break;

			case XmlPullParser.END_TAG:
				if (parser.getName().equals("BookableObjects"))
					finished = true;

				break;
			}
			if (finished)
				break;
			event = parser.next();
		}
	}

	private void parseBookObject(StatusBookObject bookObject) throws XmlPullParserException, IOException {
		int event = parser.next();
		boolean finished = false;
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				// BookedByMe is true only when its text is "true" in any letter case; any other
				// text gives false.
				String name = parser.getName();
				if (name.equals("Name"))
					bookObject.name = parser.nextText();
				else if (name.equals("BookedByMe"))
					bookObject.bookedbyMe = Boolean.parseBoolean(parser.nextText());
				else if (name.equals("GroupStatus"))
					bookObject.groupStatus = Integer.parseInt(parser.nextText());
				break;

			case XmlPullParser.END_TAG:
				if (parser.getName().equals("BookObject"))
					finished = true;
				break;
			}

			if (finished)
				break;
			event = parser.next();
		}
	}

	private void parseMachineStatus(StatusBookObject bookObject) throws XmlPullParserException, IOException {
		int event = parser.next();
		boolean finished = false;
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				// Machines are appended in document order; a MachineStatus with no Machine child
				// adds none.
				if (parser.getName().equals("Machine")) {
					StatusMachine m = new StatusMachine();
					parseMachine(m);
					bookObject.addStatusMachine(m);
				}
				break;

			case XmlPullParser.END_TAG:
				if (parser.getName().equals("MachineStatus"))
					finished = true;
				break;
			}
			if (finished)
				break;
			event = parser.next();
		}
	}

	private void parseMachine(StatusMachine sm) throws XmlPullParserException, IOException {
		int event = parser.next();
		boolean finished = false;
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT) {
			switch (event) {
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if (name.equals("MachineName"))
					sm.name = parser.nextText();
				else if (name.equals("Status"))
					sm.status = parser.nextText();
				else if (name.equals("ReadyTime")) {
					// When the tag is present, null or empty text is stored as "-". So an empty
					// ReadyTime gives "-", while a value such as "12:30" is kept as it is.
					String temp = parser.nextText();
					if (temp == null) {
						temp = "-";
					}
					if (temp.length() == 0) {
						temp = "-";
					}
					sm.readyTime = temp;
				} else if (name.equals("StartTime")) {
					// Same "-" substitution as ReadyTime; if there is no StartTime tag, startTime
					// keeps whatever value StatusMachine already held.
					String temp = parser.nextText();
					if (temp == null) {
						temp = "-";
					}
					if (temp.length() == 0) {
						temp = "-";
					}
					sm.startTime = temp;
				}
				break;
			case XmlPullParser.END_TAG:
				// Stopping at the Machine end tag hands control back so parseMachineStatus can
				// find the next sibling.
				if (parser.getName().equals("Machine"))
					finished = true;
				break;
			}
			if (finished)
				break;
			event = parser.next();
		}
	}
}
