/*
 * Parses a list of info messages, one per TrmMessageLite element, into InfoMessage objects.
 * parseInfo scans the whole document, parseTrmMessageLite copies the known child tags into one
 * message until its closing tag, and parseTextMessage joins the string pieces of the body. All
 * three advance one shared XmlPullParser, and each nested method leaves it on its own end tag.
 */
package com.ixretra.visionmobile.utility;

import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.model.InfoMessage;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlInfoParser {
	
	private static final String TAG = "XmlInfoParser";
	private XmlPullParser parser;
	
	public XmlInfoParser(XmlPullParser parser){
		this.parser = parser;
	}
	
	/**
	 * Returns an empty list when no TrmMessageLite appears. Pull-parser and IO failures become
	 * XmlException, while a non-numeric id or content type throws NumberFormatException out of
	 * this method.
	 */
	public ArrayList<InfoMessage> parseInfo() throws XmlException {
		ArrayList<InfoMessage> infos = new ArrayList<InfoMessage>();
		try{
			int event = parser.getEventType();
			while(event != XmlPullParser.END_DOCUMENT){
				switch(event){
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					if(name.equals("TrmMessageLite")){
						InfoMessage info = new InfoMessage();
						// List entries are set to false, in contrast to the single-message parser.
						info.isReadMore = false;
						parseTrmMessageLite(info);
						infos.add(info);
					}
					break;
				}
				event = parser.next();
			}
		}catch (XmlPullParserException e) {
			throw new XmlException(e.getMessage());
		} catch (IOException e) {
			throw new XmlException(e.getMessage());
		}
		return infos;
	}
	
	private void parseTrmMessageLite(InfoMessage info) throws XmlPullParserException, IOException{
		int event = parser.next();
		boolean finished = false;
		event = parser.getEventType();
		while(event != XmlPullParser.END_DOCUMENT){
			switch(event){
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if(name.equals("MessageId"))
					info.messageId = Integer.parseInt(parser.nextText());
				else if(name.equals("ContentType"))
					info.contentType = Integer.parseInt(parser.nextText());
				else if(name.equals("CreatedDate"))
					info.createTime = TimeHandling.SystemTimeStringToLong(parser.nextText());
				else if(name.equals("MessageHeader"))
					info.header = parser.nextText();
				else if(name.equals("RelatedMessageId"))
					info.relatedMsgId = Integer.parseInt(parser.nextText());
				else if(name.equals("RelatedContentType"))
					info.relatedMsgType = Integer.parseInt(parser.nextText());
				else if(name.equals("TextMessage")){
					// Checking for a self-closing tag before descending gives an empty body
					// without calling parseTextMessage.
					if(parser.isEmptyElementTag()){
						info.text = "";
					}else{
						parseTextMessage(info);
					}
				}
				else if(name.equals("HasImage")){
					info.hasImage = Boolean.parseBoolean(parser.nextText());
				}
				else if(name.equals("IsHeader")){
					info.isHeader = Boolean.parseBoolean(parser.nextText());
				}
				break;
			
			case XmlPullParser.END_TAG:
				// Ending on this tag rather than at the end of the document lets parseInfo resume
				// and find the next TrmMessageLite.
				if(parser.getName().equals("TrmMessageLite")){
					finished = true;
				}
				break;
			}
			if(finished){
				break;
			}
			event = parser.next();
		}
	}
	
	private void parseTextMessage(InfoMessage info) throws XmlPullParserException, IOException{
		boolean finished = false;
		int event = parser.next();
		event = parser.getEventType();
		StringBuilder sb = new StringBuilder();
		while(event != XmlPullParser.END_DOCUMENT){
			switch(event){
			case XmlPullParser.START_TAG:
				String name = parser.getName();
				if(name.equals("string"))
					sb.append(parser.nextText());
						// Other tags inside the body, and their text, are passed over.
						break;
			
			case XmlPullParser.END_TAG:
				if(parser.getName().equals("TextMessage")){
					finished = true;
				}
				break;
			}
			if(finished){
				break;
			}
			event = parser.next();
		}
		// Only string children contribute, and both break markers become line separators, so
		// "Line1</br>" followed by "Line2" yields two lines.
		info.text = sb.toString().replaceAll("&lt;/br&gt;", System.getProperty("line.separator")).replaceAll("</br>", System.getProperty("line.separator"));
	}

}
