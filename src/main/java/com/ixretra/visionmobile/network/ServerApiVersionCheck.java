/*
 * Asks the server whether this app build may still be used, and turns the answer into either a
 * normal return or a specific exception. The request carries the API range and app version from
 * SVar, and its response is read through the ServerApi helpers createParser and parseArray. The
 * result must hold exactly two entries. The first is a status code that decides which exception,
 * if any, is thrown. The second is version data that is stored before the status is checked.
 */
package com.ixretra.visionmobile.network;

import android.content.Context;

import com.ixretra.visionmobile.exceptions.MobileBookingNotSupportedException;
import com.ixretra.visionmobile.exceptions.MobileVersionNeedsUpdateException;
import com.ixretra.visionmobile.exceptions.MobileVersionNotSupportedException;
import com.ixretra.visionmobile.exceptions.NoInternetException;
import com.ixretra.visionmobile.exceptions.UndefinedErrorException;
import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.model.ApiVersion;
import com.ixretra.visionmobile.utility.SVar;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class ServerApiVersionCheck extends ServerApi {
    public ServerApiVersionCheck(Context context) {
        super(context);
    }

    /**
     * Checks if a new app is required
     * @throws NoInternetException
     * @throws UndefinedErrorException
     * @throws MobileBookingNotSupportedException
     * @throws MobileVersionNotSupportedException
     * @throws XmlException
     * @throws MobileVersionNeedsUpdateException
     */
    public void checkSystemVersion() throws NoInternetException, UndefinedErrorException, MobileBookingNotSupportedException, MobileVersionNotSupportedException, XmlException, MobileVersionNeedsUpdateException {
        // The request sends SVar.API_MIN, SVar.API_MAX and SVar.APP_VERSION, so changing those
        // constants changes what the server is asked to accept.
        XmlPullParser parser = createParser(new M5FunctionMap(this.context).ApiVersion(this.context, SVar.API_MIN, SVar.API_MAX, SVar.APP_VERSION));
        ArrayList<String> list = parseArray(parser, "ApiVersionResult");
        // Entry 0 is the status code and entry 1 is the version data, so any other count is
        // rejected before either is read.
        if (list.size() != 2){
            throw new UndefinedErrorException("wrong size in result");
        }
        ApiVersion apiVersion = new ApiVersion();
        // The version data is saved before the status checks, so it is stored even when a
        // rejecting status follows.
        apiVersion.save(list.get(1));

        /**
         * 0   OK
         * -1  Mobile booking not supported
         * -2  Mobile Version not supported
         * -3  Mobile Version needs update
         */
        if (list.get(0).compareTo("-1") == 0){
            throw new MobileBookingNotSupportedException("");
        }
        if (list.get(0).compareTo("-2") == 0){
            throw new MobileVersionNotSupportedException("");
        }
        if (list.get(0).compareTo("-3") == 0){
            throw new MobileVersionNeedsUpdateException("");
        }
        // Only "0" returns normally. An unlisted code such as "-4" passes the three checks above
        // and ends here with UndefinedErrorException.
        if (list.get(0).compareTo("0") != 0){
            throw new UndefinedErrorException("wrong size in result");
        }
    }


}
