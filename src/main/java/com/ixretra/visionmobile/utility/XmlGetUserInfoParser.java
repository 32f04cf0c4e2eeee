/*
 * Turns a user-info XML stream into Panel objects and a UserConfiguration by walking one shared
 * XmlPullParser forward. parsePanels finds each MobileUnit and descends through parseMobileUnit,
 * parseMobilePreChoices and parseMobilePreChoice. Each nested method stops on its own closing tag
 * and leaves the parser there, so the caller's next() steps past it. parseUserConfiguration reads
 * flat setting tags and maps the WebbAccess number to permission flags. Each public method reads
 * from the parser's current position to the end of the document.
 */
package com.ixretra.visionmobile.utility;

import android.util.Log;

import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.model.HasInformetric;
import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.model.PreChoice;
import com.ixretra.visionmobile.model.UserConfiguration;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//@formatter:off
/**
 * Read a xml like this
 * 	<pre>
 * {@code
 * <xml>
 * 	<User>
 * 		<Configurations>
 *			<WebbAccess>11</WebbAccess>
 *			<HasInformetric>false</HasInformetric>
 *		</Configurations>
 *		<MobileUnits>
 *			<MobileUnit>
 *				<PreChoises>
 *					<MobilePreChoise>
 *						<Name>XXX</Name>
 *						<Index>1</Index>
 *					</MobilePreChoise>
 *				</PreChoises>...
 * 				<Name>AAA</Name>
 * 				<Index>123</Index>
 * 			</MobileUnit>
 * 		</MobileUnits>
 * 	</User>
 * </xml>
 * }
 * </pre>
 *
 */
//@formatter:on
public class XmlGetUserInfoParser
{

	private static final String TAG = "XmlGetUserInfoParser";
	/**
	 * Shared cursor: the position one method leaves the parser in is where the next one starts.
	 */
	private XmlPullParser parser;

	public XmlGetUserInfoParser(XmlPullParser parser)
	{
		this.parser = parser;
	}

	private Boolean hasInformetric;

	/**
	 * Returns an empty list when no MobileUnit appears. Pull-parser and IO errors become
	 * XmlException with the same message, but a NumberFormatException from a non-numeric Index
	 * passes through unwrapped.
	 */
	public ArrayList<Panel> parsePanels() throws XmlException
	{
		ArrayList<Panel> panels = new ArrayList<Panel>();
		try
		{
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				switch (event)
				{
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if (name.equals("MobileUnit"))
						{
							panels.add(parseMobileUnit());
						}
						break;
				}
				// After parseMobileUnit returns, the parser sits on the MobileUnit end tag, so
				// this call steps past it.
				event = parser.next();
			}
		} catch (XmlPullParserException e)
		{
			throw new XmlException(e.getMessage());
		} catch (IOException e)
		{
			throw new XmlException(e.getMessage());
		}
		return panels;
	}

	private Panel parseMobileUnit() throws XmlPullParserException, IOException
	{
		Panel panel = new Panel("unknown", -1);
		boolean finished = false;

		// Stepping off the MobileUnit start tag first keeps the loop from seeing it again;
		// getEventType then reads that new event.
		int event = parser.next();
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("PreChoises"))
					{
						// Name and Index tags inside the pre-choices are consumed there, so they
						// never overwrite the panel's own values. If the unit has no Name or Index
						// of its own, the panel keeps "unknown" and -1.
						parseMobilePreChoices(panel);
					} else if (name.equals("Name"))
					{
						panel.name = parser.nextText();
					} else if (name.equals("Index"))
					{
						panel.index = Integer.parseInt(parser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().equals("MobileUnit"))
					{
						finished = true;
					}
					break;
			}

			if (finished)
			{
				break;
			}
			event = parser.next();
		}
		return panel;
	}

	private void parseMobilePreChoices(Panel panel) throws XmlPullParserException, IOException
	{
		boolean finished = false;
		int event = parser.next();
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
				case XmlPullParser.START_TAG:
					if (parser.getName().equals("MobilePreChoise"))
					{
						parseMobilePreChoice(panel);
					}
					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().equals("PreChoises"))
					{
						finished = true;
					}
					break;
			}
			if (finished)
			{
				break;
			}
			event = parser.next();
		}
	}

	private void parseMobilePreChoice(Panel panel) throws XmlPullParserException, IOException
	{
		PreChoice preChoice = new PreChoice("unknown", -1);
		boolean finished = false;
		int event = parser.next();
		event = parser.getEventType();
		while (event != XmlPullParser.END_DOCUMENT)
		{
			switch (event)
			{
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if (name.equals("Name"))
					{
						preChoice.name = parser.nextText();
					} else if (name.equals("Index"))
					{
						preChoice.index = Integer.parseInt(parser.nextText());
					}
					break;

				case XmlPullParser.END_TAG:
					if (parser.getName().equals("MobilePreChoise"))
					{
						finished = true;
					}
					break;
			}
			if (finished)
			{
				break;
			}
			event = parser.next();
		}
		// Appended even if the document ends before the closing tag, with "unknown" and -1 for any
		// missing field.
		panel.addPreChoice(preChoice);
	}

	public UserConfiguration parseUserConfiguration() throws XmlException
	{
		UserConfiguration conf = new UserConfiguration();
		try
		{
			int access = 0;
			// Runs before any tag is read; save is called only when a HasInformetric tag is found.
			new HasInformetric().logout();
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT)
			{
				switch (event)
				{
					case XmlPullParser.START_TAG:
						String name = parser.getName();
						if (name.equals("WebbAccess"))
						{
							// A later WebbAccess overwrites an earlier one. With no WebbAccess
							// tag, access stays 0, which gives booking allowed and the other two
							// permissions off.
							access = Integer.parseInt(parser.nextText());
							Log.d(TAG, " parseUserConfiguration: WebbAccess" + access);
						} else if (name.equals("ShowBooked"))
						{
							Boolean result = Boolean.parseBoolean(parser.nextText());
							conf.IsAllowedToShowBooked = result;
							Log.d(TAG, " parseUserConfiguration: ShowBooked " + result);
						}
						if (name.equals("HasInformetric"))
						{
							boolean result = Boolean.parseBoolean(parser.nextText());
							new HasInformetric().save(result);
							Log.d(TAG, " parseUserConfiguration: HasInformetric" + result);
						}
						break;
				}
				event = parser.next();
			}
			// WebbAccess is a bit field: bit 0 blocks booking, bit 2 machine status, bit 3 load balancing
			conf.isAllowedToBook = (access & 1) != 1;
			// With the bits above, access 13 (binary 1101) gives isAllowedToBook false and both
			// machine status and load balancing true. Access 2 (0010) gives booking true and both
			// others false.
			conf.isAllowedToShowMachineStatus = ((access & 4) >> 2) == 1;
			conf.IsAllowedToLoadBalance = ((access & 8) >> 3) == 1 ? true : false;
			// 1000*60*60*24*10 is 864,000,000 ms, which still fits in an int before it is added to
			// the current time.
			conf.validTo = System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 10); // valid for 10 days

		} catch (XmlPullParserException e)
		{
			throw new XmlException(e.getMessage());
		} catch (IOException e)
		{
			throw new XmlException(e.getMessage());
		}

		return conf;
	}
}
