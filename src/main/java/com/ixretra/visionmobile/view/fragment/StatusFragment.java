/*
 * Lists machine and booking status for the user: the user's own bookings first, then every machine
 * group with its icon, with each booking as an expandable row refreshed by a countdown task.
 * Loading runs in LoadStatusTask, started from onStart, refresh and both alarm callbacks. The task
 * fetches two lists through CacheController off the main thread, then rebuilds the layout on
 * success or shows an error dialog. Alarm edits arrive through DialogAlarm callbacks and act on
 * the machine and row saved by setCurrentAlarmDialog, so that call must come first.
 */
package com.ixretra.visionmobile.view.fragment;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.exceptions.GatheredException;
import com.ixretra.visionmobile.exceptions.NotLoggedInException;
import com.ixretra.visionmobile.model.StatusAlarm;
import com.ixretra.visionmobile.model.StatusBookObject;
import com.ixretra.visionmobile.model.StatusMachine;
import com.ixretra.visionmobile.model.StatusPreChoice;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.utility.DialogAlarm;
import com.ixretra.visionmobile.view.utility.DialogMessage;
import com.ixretra.visionmobile.view.utility.ExpandableStatus;
import com.ixretra.visionmobile.view.utility.RowStatus;
import com.ixretra.visionmobile.view.utility.RowStatusHeader;
import com.ixretra.visionmobile.view.utility.UpdateCountDownTask;

import java.util.ArrayList;

public class StatusFragment extends Fragment implements DialogAlarm.DialogAlarmInterface {

    private static final String TAG = "StatusFragment";

    private boolean loading=false;
    private MainActivity host;
    private CacheController cacheController;
    /**
     * Set when loading hits NotLoggedInException and exposed through getForcedLoggOut; nothing
     * here resets it to false.
     */
    private Boolean forcedLogOut = false;
    private LinearLayout topLayout;
    /**
     * Written by the background task and read in populateStatus on the main thread after the task
     * completes.
     */
    private ArrayList<StatusPreChoice> statusList;
	private ArrayList<StatusPreChoice> myStatusList;
	private ArrayList<ExpandableStatus> expStatusList;
    private DialogAlarm currentDialog;
    private StatusMachine sm;
    private RowStatus rStatus;
    private UpdateCountDownTask updateCountDownTask;
    private User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (MainActivity) getActivity();
        cacheController = new CacheController(host);
        user = User.loadFromPreferences(host);
		expStatusList = new ArrayList<ExpandableStatus>();
        Log.i(TAG, "onCreate:");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.frag_status, container, false);
        topLayout = (LinearLayout) v.findViewById(R.id.status_top_lay);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        host.setActionBarName(getString(R.string.status));
        cacheController.openDatabases();
        // Status loads only when the user's configuration allows it; otherwise the layout stays
        // empty.
        if (user.con.isAllowedToShowMachineStatus ) {
            new LoadStatusTask().execute();
        }
    }

    @Override
    public void onDestroy(){
    	super.onDestroy();
    	cacheController.closeDatabases();
        // Null when populateStatus never ran; otherwise the countdown is told to stop through
        // setRunning(false).
        if (updateCountDownTask != null) {
            updateCountDownTask.setRunning(false);
        }
    }

	@Override
	public void onDialogAlarmOkClick(int h, int m) {
		if( currentDialog != null ){
			currentDialog.dismiss();
		}
		
		// Builds the alarm from the chosen hour and minute and the selected machine's alarmId,
		// attaches it to the machine and stores it in the cache, then redraws the row and reloads
		// all status.
		StatusAlarm sa = new StatusAlarm();
		sa.alarmId = sm.alarmId;
		sa.setAlarm(h, m);
		
		sm.statusAlarm = sa;
		cacheController.addStatusAlarm(sm.statusAlarm);
		rStatus.updateAlarm();
	    new LoadStatusTask().execute();
	}

	@Override
	public void onDialogAlarmRemoveAlarm() {
		if( currentDialog != null ){
			currentDialog.dismiss();
		}
		// Cache removal is skipped when the machine has no alarm, but the row is still updated and
		// the list reloaded.
		if(sm.statusAlarm != null)
			cacheController.removeStatusAlarm(sm.statusAlarm);
		sm.statusAlarm = null;
		rStatus.updateAlarm();
	    new LoadStatusTask().execute();
		
	}
	
    @Override
    public void setCurrentAlarmDialog(DialogAlarm dialog, StatusMachine machine, RowStatus row) {
        currentDialog = dialog;
        sm = machine;
        rStatus = row;
    }   

	private class LoadStatusTask extends AsyncTask<Void, Void, Void> {
	    /**
	     * Holds the failure from doInBackground so that onPostExecute, on the main thread, can
	     * choose between drawing rows and showing an error.
	     */
	    Exception e;
	    
	    @Override
	    protected void onPreExecute() {
	        setLoading(true);	        
	    }

	    @Override
	    protected Void doInBackground(Void... params) {
	        try {
	            // If this first call throws, myStatusList keeps its previous value and the error
	            // path is taken.
	            statusList = cacheController.getMachineStatus();
	            myStatusList = cacheController.getMyMachineStatus();
	        } catch (GatheredException gEx) {
	            e = gEx;
	        } catch (NotLoggedInException nEx) {
	            e = nEx;
	            // Only raises the logout flag; the error dialog below still shows the exception
	            // message.
	            setForcedLoggOut(true);
	        } catch (Exception ex){
	            ex.printStackTrace();
	            e = ex;
	        }
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	        if (e == null) {
	            populateStatus();
	        } else {
	            Bundle args = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
	            host.showDialogMessage(args);
	        }
	        // Runs on both the success and error paths, so the loading indicator clears either
	        // way.
	        setLoading(false);
	    }
	}

    public void refresh() {
        topLayout.removeAllViews();
        // Rows are removed at once, so the screen stays empty until the new load finishes, and
        // stays empty if the user may not see machine status.
        cacheController.deleteStatusCache();
        if (user.con.isAllowedToShowMachineStatus) {
            new LoadStatusTask().execute();
        }
    }

    private void setLoading(boolean l) {
        loading = l;
        // A NullPointerException from the host call is discarded; the loading field has already
        // been updated before it.
        try {
            host.setLoading(l);
        } catch (NullPointerException npEx) {
        }
    }

    /**
     * Rebuilds the whole list from myStatusList and statusList. For example, one own booking plus
     * two machine groups with 3 and 0 bookings gives the "my" header and 1 row, then 2 headers and
     * 3 rows, and 4 rows handed to the countdown.
     */
    private void populateStatus(){
    	expStatusList.clear();
    	topLayout.removeAllViews();
        RowStatusHeader rsh;
        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 10 above and 5 below each header.
        lParams.setMargins(0, 10, 0, 5);
        ExpandableStatus row;
        StatusBookObject sbo;

		//My bookings first
        if(myStatusList.size() > 0) {
			rsh = new RowStatusHeader(host, host.getResources().getString(R.string.status_myStatus));
			rsh.setTextFonts(host);
			rsh.setIcon(getResources().getDrawable(R.drawable.ic_mystatus));
			topLayout.addView(rsh.getLL(), lParams);
        }
        for(int m = 0; m < myStatusList.size(); m++) {
        	for(int b = 0; b < myStatusList.get(m).bookObjects.size(); b++ ){
        		sbo = myStatusList.get(m).bookObjects.get(b);
        		row = new ExpandableStatus(host);
        		row.setStatusBookObject(sbo, host);
        		row.setFontSetter(host);
        		topLayout.addView(row);
        		expStatusList.add(row);
        	}
        }

		for (int i = 0; i < statusList.size(); i++) {
            rsh = new RowStatusHeader(host, statusList.get(i).name);
            rsh.setTextFonts(host);
            rsh.setIcon(getIcon(statusList.get(i).symbolId));
            topLayout.addView(rsh.getLL(), lParams);
            for(int j = 0; j < statusList.get(i).bookObjects.size(); j++ ){
                sbo = statusList.get(i).bookObjects.get(j);
                row = new ExpandableStatus(host);
                row.setStatusBookObject(sbo, host);
                row.setFontSetter(host);
                topLayout.addView(row);
        		expStatusList.add(row);
            }
        }

		// The previous countdown is told to stop before a new one is started with the fresh row
		// list.
		if (updateCountDownTask != null)
			updateCountDownTask.setRunning(false);
		updateCountDownTask = new UpdateCountDownTask(host, expStatusList);		
		updateCountDownTask.start();
    }

    /**
     * Maps symbolId 1 to 11 to a drawable; any other id returns null, which is passed to setIcon
     * as is.
     */
    private Drawable getIcon(int id) {
        switch (id) {
            case 1: return host.getResources().getDrawable(R.drawable.symwash);
            case 2: return host.getResources().getDrawable(R.drawable.symtumbler);
            case 3: return host.getResources().getDrawable(R.drawable.symiron);
            case 4: return host.getResources().getDrawable(R.drawable.symlaundry);
            case 5: return host.getResources().getDrawable(R.drawable.symgarage);
            case 6: return host.getResources().getDrawable(R.drawable.symhouse);
            case 7: return host.getResources().getDrawable(R.drawable.symguest);
            case 8: return host.getResources().getDrawable(R.drawable.symsauna);
            case 9: return host.getResources().getDrawable(R.drawable.symsun);
            case 10: return host.getResources().getDrawable(R.drawable.symgym);
            case 11: return host.getResources().getDrawable(R.drawable.symspa);
        }
        return null;
    }

    public boolean getForcedLoggOut() {
        return forcedLogOut;
    }

    public void setForcedLoggOut(Boolean forcedLoggOut) {
        this.forcedLogOut = forcedLoggOut;
    }

}
