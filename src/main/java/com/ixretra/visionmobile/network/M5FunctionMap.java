/*
 * Wraps the remote operations of a mobile web service so that each is one Java method, and all of
 * them end in a single synchronized HTTP POST. Each public method builds a SoapObject named after
 * the operation, adds its arguments, and passes the object's string form to doPost. doPost checks
 * connectivity, validates the endpoint held in the static webPost, sends the body as text/xml and
 * returns the reply trimmed to start at its first '<'. The constructor must run before any call,
 * because it builds the HTTP client and loads webPost from saved preferences.
 */
package com.ixretra.visionmobile.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixretra.visionmobile.exceptions.NoInternetException;
import com.ixretra.visionmobile.exceptions.UndefinedErrorException;
import com.ixretra.visionmobile.model.SystemConfiguration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * doPost locks on the instance, so calls made through one instance run one at a time. Every method
 * returns the server's raw reply string, which the caller must parse.
 */
public class M5FunctionMap {

	/**
	 * Built once in the constructor and reused for every request this instance sends.
	 */
	private HttpClient httpclient;
	private final static String TAG = "M5FunctionMap";

	public static String soapService = "http://www.laundry-system.example/Api/Mobile";
	/**
	 * Static, so it is shared by all instances: each constructor overwrites it with the address
	 * from its own configuration, and the most recently built instance decides where every
	 * instance posts.
	 */
	public static String webPost = "";

	public M5FunctionMap(Context ctx) {

		BasicHttpParams httpParameters = new BasicHttpParams();
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);

		// Only the read timeout is set on these parameters; the connection timeout stays at the
		// library default.
		httpclient = new DefaultHttpClient(httpParameters);
		SystemConfiguration cfg = SystemConfiguration.loadFromPreferences(ctx);

		// Stored without any check here; the address is validated only when doPost runs.
		webPost = cfg.postAdress;
	}
	
	/**
	 * deviceType is always Android; the API range and app version come from the caller, and the
	 * reply is returned unparsed.
	 */
	public String ApiVersion(Context ctx,String apiMin,String apiMax,String devVersion) throws NoInternetException, UndefinedErrorException{
		SoapObject so = new SoapObject("ApiVersion");
		so.addArgument("apiMin", apiMin);
		so.addArgument("apiMax", apiMax);
		so.addArgument("deviceType", "Android");
		so.addArgument("appVersion", devVersion);

		return doPost(ctx, so.toString());
	}

	public String getSystemName(Context ctx) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetSystemName");
		return doPost(ctx, so.toString());
	}

	/**
	 * Only systemname and username are logged; the password goes into the request body alone.
	 */
	public String Login(Context ctx, String systemname, String username, String Password) throws NoInternetException, UndefinedErrorException {

		SoapObject soLogin = new SoapObject("Login");
		soLogin.addArgument("systemname", systemname);
		soLogin.addArgument("username", username);
		soLogin.addArgument("Password", Password);

		Log.d(TAG, "Login: systemname:"+systemname+" username: "+username);
		return doPost(ctx, soLogin.toString());
	}

	public String getUserData(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetUserData");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "getUserData:"+loginGuid);
		return doPost(ctx, so.toString());
	}

	public String GetWebAppAddress(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetWebAppAddress");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetWebAppAddress:"+loginGuid);
		return doPost(ctx, so.toString());
	}

	public String GetBookUnits(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookUnits");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetBookUnits:"+loginGuid);
		return doPost(ctx, so.toString());
	}

	/**
	 * The unit index is a long here, while the later booking calls take int indexes.
	 */
	public String ConnectToUnit(Context ctx, String loginGuid, long index) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("ConnectToUnit");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("unitindex", index);
		Log.d(TAG, "ConnectToUnit: "+loginGuid+" index: "+index);
		return doPost(ctx, so.toString());
	}

	public String GetBookPrechoices(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookPrechoices");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetBookPrechoices: "+loginGuid);
		return doPost(ctx, so.toString());
	}

	/**
	 * Sends the chosen prechoice index under the key prechoiseindex, spelled as written here.
	 */
	public String SetBookPrechoises(Context ctx, String loginGuid, long index) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("SetBookPrechoises");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("prechoiseindex", index);
		Log.d(TAG, "SetBookPrechoises: "+loginGuid+" index: "+index);
		return doPost(ctx, so.toString());
	}

	public String GetSystemDate(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetSystemDate");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetSystemDate: "+loginGuid);
		return doPost(ctx, so.toString());
	}

	/**
	 * The date-based calls below all send the date under the key SystemDate, with a capital S, and
	 * otherwise follow the same build-and-post pattern.
	 */
	@Deprecated
	public String GetBookPassStartTimes(Context ctx, String loginGuid, String systemDate) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookPassStartTimes");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("SystemDate", systemDate);
		Log.d(TAG, "GetBookPassStartTimes: "+loginGuid+" Date: "+systemDate);
		return doPost(ctx, so.toString());
	}

	@Deprecated
	public String GetBookPassEndTimes(Context ctx, String loginGuid, String systemDate) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookPassEndTimes");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("SystemDate", systemDate);
		Log.d(TAG, "GetBookPassEndTimes: "+loginGuid+" Date: "+systemDate);
		return doPost(ctx, so.toString());
	}

	@Deprecated
	public String GetBookPassFree(Context ctx, String loginGuid, String systemDate) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookPassFree");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("SystemDate", systemDate);
		// The value is the four-character text "null", not an absent argument.
		so.addArgument("RetPassFreeAnyBooked", "null");
		Log.d(TAG, "GetBookPassFree: "+loginGuid+" Date: "+systemDate);
		return doPost(ctx, so.toString());
	}

	@Deprecated
	public String GetPassesNotBookable(Context ctx, String loginGuid, String systemDate) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetPassesNotBookable");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("SystemDate", systemDate);
		Log.d(TAG, "GetPassesNotBookable: "+loginGuid+" Date: "+systemDate);
		return doPost(ctx, so.toString());
	}


	/**
	 * The dates are passed through as given, with no check on format or order.
	 */
	public String GetBookingCalendarDays(Context ctx, String loginGuid, String startDate, String endDate) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookingCalendarDays");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("startDate", startDate);
		so.addArgument("endDate", endDate);
		Log.d(TAG, "GetBookingCalendarDays: "+loginGuid+" startDate: "+startDate+" endDate "+endDate);
		return doPost(ctx, so.toString());
	}

	/**
	 * The log text here reuses another operation's label, but the request itself is SetBookPass
	 * with the int passindex.
	 */
	public String SetBookPass(Context ctx, String loginGuid, String systemDate, int passIndex) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("SetBookPass");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("SystemDate", systemDate);
		so.addArgument("passindex", passIndex);
		Log.d(TAG, "GetBookingCalendarDays: "+loginGuid+" systemDate: "+systemDate+" passIndex "+passIndex);
		return doPost(ctx, so.toString());
	}

	public String GetBookMachineGroupTypes(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookMachineGroupTypes");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetBookMachineGroupTypes: "+loginGuid);
		return doPost(ctx, so.toString());
	}


	public String SetBookMachineGroupTypes(Context ctx, String loginGuid, int typeIndexNbr) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("SetBookMachineGroupTypes");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("typeindex", typeIndexNbr);
		Log.d(TAG, "SetBookMachineGroupTypes"+loginGuid+" typeindex: "+typeIndexNbr);
		return doPost(ctx, so.toString());
	}


	public String GetNextBookMachineGroups(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetNextBookMachineGroups");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetNextBookMachineGroups: "+loginGuid);
		return doPost(ctx, so.toString());
	}


	public String GetBookMachineGroupsFree(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookMachineGroupsFree");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetBookMachineGroupsFree: "+loginGuid);
		return doPost(ctx, so.toString());
	}

	public String GetCardgroupNameBookMachineGroupsFree(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetCardgroupNameBookMachineGroupsFree");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetCardgroupNameBookMachineGroupsFree: "+loginGuid);
		return doPost(ctx, so.toString());
	}

	public String GetBookMachineGroupsCountersLeft(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookMachineGroupsCountersLeft");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetBookMachineGroupsCountersLeft: "+loginGuid);
		return doPost(ctx, so.toString());
	}

	public String SetBookMachineGroup(Context ctx, String loginGuid, int machineGroupIndexNbr) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("SetBookMachineGroup");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("machinegroupindex", machineGroupIndexNbr);
		Log.d(TAG, "SetBookMachineGroup:"+loginGuid+" machinegroupindex " +machineGroupIndexNbr);
		return doPost(ctx, so.toString());
	}


	public String GetBookUserBookingCount(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookUserBookingCount");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetBookUserBookingCount: "+loginGuid);
		return doPost(ctx, so.toString());
	}


	public String GetBookUserBookings(Context ctx, String loginGuid, int bookIndexNbr) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookUserBookings");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("bookindex", bookIndexNbr);
		Log.d(TAG, "GetBookUserBookings: "+loginGuid+" bookindex " +bookIndexNbr);
		return doPost(ctx, so.toString());
	}


	public String DelBookUserBookings(Context ctx, String loginGuid, int bookIndexNbr) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("DelBookUserBookings");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("bookindex", bookIndexNbr);
		Log.d(TAG, "DelBookUserBookings: "+loginGuid+" bookindex " +bookIndexNbr);
		return doPost(ctx, so.toString());
	}


	public String GetMachineGroups(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetMachineGroups");
		// The argument key is spelled loginGuid with a capital G, unlike the other calls; the key
		// is sent exactly as written.
		so.addArgument("loginGuid", loginGuid);
		Log.d(TAG, "GetMachineGroups: "+loginGuid);
		return doPost(ctx, so.toString());
	}


	public String GetBookUserInfo(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {

		SoapObject so = new SoapObject("GetBookUserInfo");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetBookUserInfo: "+loginGuid);
		return doPost(ctx, so.toString());
	}



	public String GetAllTerminalMessageLite(Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException 
	{
		SoapObject so = new SoapObject("GetAllTerminalMessageLite");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, " GetAllTerminalMessageLite "+loginGuid);
		return doPost(ctx, so.toString());
	}


	/**
	 * Adds an int and a boolean after the login key, so the request carries three arguments.
	 */
	public String GetTerminalMessageImage (Context ctx, String loginGuid, int messageId, boolean isHeaderImage) throws NoInternetException, UndefinedErrorException 
	{
		SoapObject so = new SoapObject("GetTerminalMessageImage");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("messageId", messageId);
		so.addArgument("isHeaderImage", isHeaderImage);
		Log.d(TAG, "GetTerminalMessageImage: "+loginGuid+" messageId ");
		return doPost(ctx, so.toString());
	}

	public String GetOneTerminalMessageLite(Context ctx, String loginGuid, int messageId) throws NoInternetException, UndefinedErrorException 
	{
		SoapObject so = new SoapObject("GetOneTerminalMessageLite");
		so.addArgument("loginguid", loginGuid);
		so.addArgument("messageId", messageId);
		Log.d(TAG, "GetOneTerminalMessageLite: "+loginGuid+"messageId"+messageId);
		return doPost(ctx, so.toString());
	}
	
	public String GetInfometricURL (Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {
		
		// The operation name sent is GetInformetricUrl, which differs from the method name; only
		// this string reaches the server.
		SoapObject so = new SoapObject("GetInformetricUrl");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, " GetInfometricURL "+loginGuid);
		return doPost(ctx, so.toString());
	}
	
	public String GetUserBalance (Context ctx, String loginGuid) throws NoInternetException, UndefinedErrorException {
		SoapObject so = new SoapObject("GetUserBalance");
		so.addArgument("loginguid", loginGuid);
		Log.d(TAG, "GetUserBalance: "+loginGuid);
		return doPost(ctx, so.toString());
	}



	/**
	 * Shared by every public method: it checks the network, validates the endpoint, posts the body
	 * and returns the trimmed reply. Being synchronized, it serializes requests per instance, and
	 * because it blocks until the response is read it must not run on a thread that cannot block.
	 */
	synchronized private String doPost(Context ctx, String xmlRequest) throws NoInternetException, UndefinedErrorException {

		// Its return value is ignored; the call matters only because it throws NoInternetException
		// before any HTTP work starts.
		isOnline(ctx);

		// Built before the try block, so an exception thrown while parsing the address here is not
		// converted to UndefinedErrorException.
		HttpPost httppost = new HttpPost(webPost);

		try {
			if (!webPost.toUpperCase().endsWith("/api/mobile/visionmobile.asmx".toUpperCase())) {
				throw new IllegalArgumentException();
			}
			else
			{
				// The request is encoded as UTF-8, matching the charset declared in the
				// Content-Type below.
				StringEntity s = new StringEntity(xmlRequest, "UTF-8");

				s.setContentType("text/xml; charset=utf-8");
				// The header is set both on the entity and on the request, and Cache-Control asks
				// intermediaries not to serve a cached reply.
				httppost.setHeader("Content-Type","text/xml; charset=utf-8");
				httppost.addHeader("Cache-Control","no-cache");

				httppost.setEntity(s);

				// The measured time covers execute up to the response headers; reading the body
				// happens after timeAfter, so it is not included.
				long timeBefore = System.currentTimeMillis();
				HttpResponse response = httpclient.execute(httppost);

				long timeAfter = System.currentTimeMillis();

				// The whole reply body is read and logged before returning, so large replies are
				// held fully in memory and fully written to the log.
				String answer = inputStreamToString(response.getEntity().getContent());
				Log.i(TAG, "doPost: Resp " + answer);
				Log.w(TAG,"doPost: Server time: " + (timeAfter - timeBefore) + " ms");
				Log.d(TAG, "doPost is done");

				return answer;
			}
		} catch (SocketException ex) {
			// SocketException, UnsupportedEncodingException and ClientProtocolException are
			// IOException subclasses, so they must be caught before the IOException clause. Every
			// clause turns the error into the same UndefinedErrorException with "Error in post "
			// plus the original message.
			ex.printStackTrace();
			throw (new UndefinedErrorException("Error in post " + ex.getMessage()));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
			throw (new UndefinedErrorException("Error in post " + ex.getMessage()));
		} catch (ClientProtocolException ex) {
			ex.printStackTrace();
			throw (new UndefinedErrorException("Error in post " + ex.getMessage()));
		} catch (IOException ex) {
			ex.printStackTrace();
			throw (new UndefinedErrorException("Error in post " + ex.getMessage()));
		} catch (IllegalArgumentException ex) {
			// Catches the suffix check above, which throws with no message, so the text becomes
			// "Error in post null".
			ex.printStackTrace();
			throw (new UndefinedErrorException("Error in post " + ex.getMessage()));
		}

	}

	/**
	 * Either returns true or throws, so it never returns false. A network that is still connecting
	 * counts as online, so a request can still fail later inside doPost.
	 */
	private boolean isOnline(Context ctx) throws NoInternetException {
		// Asks the system connectivity service for the active network; a null result means no
		// network at all.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		} else {
			throw (new NoInternetException("No internet"));
		}
	}

	/**
	 * Reads the stream to its end and joins the lines, then strips anything before the first '<'.
	 */
	private String inputStreamToString(InputStream inputStream) throws IOException {
		StringBuilder total = new StringBuilder();

		// No charset is given, so bytes are decoded with the platform default.
		BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
		String line;
		try {
			// readLine drops line terminators and nothing is appended between lines, so "<a>\n<b>"
			// becomes "<a><b>".
			while ((line = r.readLine()) != null) {
				total.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure is printed and then rethrown, so doPost's IOException clause turns it
			// into UndefinedErrorException.
			throw e;
		} finally {
			try {
				// Closing the reader also closes the response stream; a failure on close is only
				// printed and does not hide the result.
				r.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The trimming runs on the joined text, so only characters before the first '<' of the
		// whole reply are removed.
		return fixBadString(total.toString());
	}

	// Strips any leading characters before the first '<' of the XML answer
	private String fixBadString(String badString) {
		// Drops one leading character at a time: "xx<r/>" becomes "<r/>". If the text has no '<',
		// the loop empties it and an empty string is returned.
		while (badString.length() > 0 && badString.charAt(0) != '<') {
			badString = badString.substring(1);
		}
		return badString;
	}
}
