/*
 * Runs the server version check off the main thread and turns its outcome into one callback on the
 * main thread. doInBackground calls checkSystemVersion and records which checked exception, if
 * any, it threw as a boolean flag. onPostExecute reads those flags and calls the matching
 * CheckApiInterface method, or apiCheckTaskFinishedWithoutError when none is set. When the context
 * is a LoginActivity, its loading indicator is shown before the check and hidden before the
 * callback runs.
 */
package com.ixretra.visionmobile.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ixretra.visionmobile.exceptions.MobileBookingNotSupportedException;
import com.ixretra.visionmobile.exceptions.MobileVersionNeedsUpdateException;
import com.ixretra.visionmobile.exceptions.MobileVersionNotSupportedException;
import com.ixretra.visionmobile.exceptions.NoInternetException;
import com.ixretra.visionmobile.exceptions.UndefinedErrorException;
import com.ixretra.visionmobile.exceptions.XmlException;
import com.ixretra.visionmobile.network.ServerApiVersionCheck;
import com.ixretra.visionmobile.view.Activity.LoginActivity;

public class CheckApiVersionTask extends AsyncTask<Void, Void, Void> {
    
    private static final String TAG = "CheckApiVersionTask";

    /**
     * Outcome flags start false and are written only in doInBackground. The try stops at the first
     * exception, so at most one flag is true after a run.
     */
    private ServerApiVersionCheck serverApiVersionCheck;
    private boolean noInternet = false;
    private boolean undefined = false;
    private boolean mobileBookingNotSupported = false;
    private boolean mobileVersionNotSupported = false;
    private boolean mobileVersionNeedsUpdate = false;
    private FragmentActivity activity;
    private CheckApiInterface apiCheck;
    
    public CheckApiVersionTask(Context context, CheckApiInterface apiCheck) {
        // The version checker is built from the same context that is cast to an activity below.
        serverApiVersionCheck = new ServerApiVersionCheck(context);
        this.apiCheck = apiCheck;
        // The context must be a FragmentActivity, or this cast throws ClassCastException when the
        // task is constructed.
        activity = (FragmentActivity) context;
    }
    
    @Override
    protected void onPreExecute() {
        // Only a LoginActivity gets a loading indicator; other activities run the check with no
        // visual feedback.
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).showLoading(true);
        }
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        try {
            // A normal return leaves every flag false, which onPostExecute treats as success.
            serverApiVersionCheck.checkSystemVersion();
        } catch (NoInternetException e) {
            noInternet = true;
        } catch (UndefinedErrorException e) {
            undefined = true;
        } catch (MobileBookingNotSupportedException e) {
            mobileBookingNotSupported = true;
        } catch (MobileVersionNotSupportedException e) {
            mobileVersionNotSupported = true;
        } catch (XmlException e) {
            // An XmlException sets the same flag as MobileBookingNotSupportedException, so both
            // reach the caller through the mobileBookingNotSupported callback.
            mobileBookingNotSupported = true;
        } catch (MobileVersionNeedsUpdateException e) {
            mobileVersionNeedsUpdate = true;
        }
        // The result value is unused; the outcome reaches onPostExecute through the flags.
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        // The indicator is hidden before any callback runs.
        if (activity instanceof LoginActivity) {
            ((LoginActivity) activity).showLoading(false);
        }
        Log.d(TAG, "noInternet " + noInternet + " undefined " + undefined + 
                " mobileBookingNotSupported " + mobileBookingNotSupported + 
                " mobileVersionNotSupported " + mobileVersionNotSupported + 
                " mobileVersionNeedsUpdate " + mobileVersionNeedsUpdate);
        // Because at most one flag is set, exactly one callback fires per run. The order of these
        // checks only decides which flag is tested first.
        if (noInternet) {
            apiCheck.noInternetError();
        } else if (undefined) {
            apiCheck.undefinedError();
        } else if (mobileBookingNotSupported) {
            apiCheck.mobileBookingNotSupported();
        } else if (mobileVersionNotSupported) {
            apiCheck.mobileVersionNotSupported();
        } else if (mobileVersionNeedsUpdate) {
            apiCheck.mobileNeedsUpdate();
        } else {
            apiCheck.apiCheckTaskFinishedWithoutError();
        }
    }
    
    /**
     * Callers implement all six methods. One of them is invoked on the main thread each time the
     * task finishes.
     */
    public interface CheckApiInterface {
        void noInternetError();
        void undefinedError();
        void mobileBookingNotSupported();
        void mobileVersionNotSupported();
        void apiCheckTaskFinishedWithoutError();
        void mobileNeedsUpdate();
    }
}
