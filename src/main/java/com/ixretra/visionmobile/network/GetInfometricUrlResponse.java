/*
 * Background task that requests an Informetric address with the stored user guid and checks the
 * reply for numeric error codes. It keeps the address in the myPref preferences and opens it in a
 * browser. GetInfometricURLString drives the request and retries once after a not-logged-in reply,
 * and every parse goes through createParser and simpleParse. Failures become a message string in
 * doInBackground, which onPostExecute shows as a toast.
 */
package com.ixretra.visionmobile.network;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.exceptions.NoInternetException;
import com.ixretra.visionmobile.exceptions.NotLoggedInException;
import com.ixretra.visionmobile.exceptions.UndefinedErrorException;
import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.view.fragment.Splashscreen;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GetInfometricUrlResponse extends AsyncTask<Void, Void, Void>  {
	/**
	 * The context is taken from the splash screen when the task is constructed, and is used for
	 * preferences, strings and starting the browser.
	 */
	private Context applicationContext = Splashscreen.getContextOfApplication();
	private static final String TAG = "InfometricUrlResponse";
	protected M5FunctionMap m5;
	/**
	 * Only doInBackground sets this, when a step fails; null means no toast is shown.
	 */
	private String error;
	
	private String GetInfometricURLString() throws NoInternetException, UndefinedErrorException, XmlException,
	NotLoggedInException{
		
		int MAX_ATTEMPTS = 1;
		int attempt = 0;
		String guid = "";
		String xmlResp = "";
		// Make 2 attempts to get the URL request
		while(attempt <= MAX_ATTEMPTS){
			// The loop runs while attempt is 0 or 1, so up to two requests are made, each with a
			// freshly loaded guid.
			guid = User.loadFromPreferences(applicationContext).guid;
			m5 = new M5FunctionMap(applicationContext);
			xmlResp = m5.GetInfometricURL(applicationContext, guid);
			try{
				errorParse(xmlResp, "anyType");
				// This is reached only when errorParse found neither code. A -1 throws out of the
				// method at once, while a -2 is caught below and retried.
				return simpleParse(createParser(xmlResp), "GetInformetricUrlResult");
			}catch(NotLoggedInException e){
				e.printStackTrace();
			}
			
			attempt++;
		}
		// After two not-logged-in replies, the last reply is parsed without the error check, so
		// the result is null unless it holds the result tag.
		return simpleParse(createParser(xmlResp), "GetInformetricUrlResult");
				
		
	}
	
	private void errorParse(String resp, String rootName)
        throws XmlException, UndefinedErrorException, NotLoggedInException{
        // A reply with no anyType tag gives null here, and Integer.parseInt(null) throws
        // NumberFormatException, so such a reply passes like any non-numeric text.
        String val = simpleParse(createParser(resp), rootName);
        try{
            int value = Integer.parseInt(val);
            if(value == -1){
                throw new UndefinedErrorException("Undefined error");
            }else if(value == -2){
                throw new NotLoggedInException("Not logged in");
            }
        }catch(NumberFormatException nfe){
            // Not a numeric error code
        }

	}
	/**
	 * Returns the text of the first start tag named targetName, or null if there is none; the scan
	 * stops once the tag is found.
	 */
	private String simpleParse(XmlPullParser parser, String targetName) throws XmlException {
		Log.d(TAG, ">> SimpleParse  looking for: "+targetName);

		int event;
		boolean notFound = true;
		try {
			event = parser.getEventType();
			String returnValue = null;
		while (event != XmlPullParser.END_DOCUMENT && notFound) {
				switch (event) {

				case XmlPullParser.START_TAG:
					final String name = parser.getName();
					Log.d(TAG, "simpleParse: >>>>>.... opening  = " + name);
					
					if (name.equals(targetName) ) {
						
						Log.d(TAG," simpleParse: >>.... found tag");
						notFound = false;
						returnValue = new String(parser.nextText());
						Log.d(TAG, " simpleParse: >>.... text: "+returnValue);
						
						//Save to preferences
						SharedPreferences storage = applicationContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = storage.edit();
						editor.putString("URL", returnValue);
						editor.commit();
						
					}
					break;
				case XmlPullParser.END_TAG:
					Log.d(TAG, "simpleParse: >>>>>.... closing   = " + parser.getName());
					break;

			}

			event = parser.next();
		}

		return returnValue;

		} catch (XmlPullParserException e) {
			throw new XmlException(e.getMessage());
		} catch (IOException e) {
			throw new XmlException(e.getMessage());
		}
	}
	
	protected XmlPullParser createParser(String xmlDocument) throws XmlException {
	
		XmlPullParser parser = null;
		try {
			final ByteArrayInputStream bais = new ByteArrayInputStream(
					xmlDocument.getBytes("UTF-8"));
			parser = Xml.newPullParser();
			parser.setFeature(
					XmlPullParser.FEATURE_PROCESS_NAMESPACES,
					false);
	
			parser.setInput(bais, null);
	
		} catch (UnsupportedEncodingException e) {
			throw new XmlException(e.getMessage());
		} catch (XmlPullParserException e) {
			throw new XmlException(e.getMessage());
		}
		
		return parser;
	
	}

	protected Void doInBackground(Void... params) {
		try {
		// The returned text only signals that the tag was present; the address used below is read
		// back from the URL preference.
		if (GetInfometricURLString() == null)
			throw new XmlException("No Informetric address in the answer");
		Log.d(TAG, "doInBackground");
		SharedPreferences storage = applicationContext.getSharedPreferences("myPref", Context.MODE_PRIVATE);
		String fullString = storage.getString("URL", "");
		String [] parts = fullString.split("\\s+");
		// Each run of whitespace becomes a single %20; for example, "a b  c" becomes "a%20b%20c".
		fullString = String.join("%20", parts);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fullString));
		// NEW_TASK lets startActivity work from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		applicationContext.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
			error = applicationContext.getString(R.string.errNoBrowser);
		} catch (NoInternetException e) {
			e.printStackTrace();
			error = applicationContext.getString(R.string.errNoInternet);
		} catch (UndefinedErrorException e) {
			e.printStackTrace();
			error = applicationContext.getString(R.string.errServerError);
		} catch (XmlException e) {
			e.printStackTrace();
			error = applicationContext.getString(R.string.errServerError);
		} catch (NotLoggedInException e) {
			e.printStackTrace();
			error = applicationContext.getString(R.string.errLogin);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the main thread, where the toast can be shown.
		if (error != null)
			Toast.makeText(applicationContext, error, Toast.LENGTH_LONG).show();
	}
}
