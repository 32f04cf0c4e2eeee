/*
 * Builds a personal page of four expandable sections (machine status, bookings, messages, balance)
 * and fills them through a chain of AsyncTasks, each starting the next from its onPostExecute:
 * bookings, then status, then messages, then balance, and last a countdown task that updates the
 * status section. The taskRun flag is set in onStart and cleared in onPause; each background step
 * checks it, so after a pause the chain still runs to its end but skips fetching. The user's
 * permission flags hide the status and balance sections. Unbooking runs through UnBookTask, and
 * the alarm dialog callbacks act on the dialog, machine and row stored by setCurrentAlarmDialog.
 */
package com.ixretra.visionmobile.view.fragment;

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
import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.HeaderModel;
import com.ixretra.visionmobile.model.MyMessage;
import com.ixretra.visionmobile.model.Panel;
import com.ixretra.visionmobile.model.StatusAlarm;
import com.ixretra.visionmobile.model.StatusBookObject;
import com.ixretra.visionmobile.model.StatusMachine;
import com.ixretra.visionmobile.model.StatusPreChoice;
import com.ixretra.visionmobile.model.SystemConfiguration;
import com.ixretra.visionmobile.model.UnBookInterface;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.utility.DialogAlarm;
import com.ixretra.visionmobile.view.utility.DialogMessage;
import com.ixretra.visionmobile.view.utility.ExpandableBalance;
import com.ixretra.visionmobile.view.utility.ExpandableBooking;
import com.ixretra.visionmobile.view.utility.ExpandableMessage;
import com.ixretra.visionmobile.view.utility.ExpandableStatus;
import com.ixretra.visionmobile.view.utility.RowStatus;
import com.ixretra.visionmobile.view.utility.UpdateCountDownTask;

import java.util.ArrayList;

public class MyPageFragment extends Fragment implements UnBookInterface, DialogAlarm.DialogAlarmInterface {
	
	private static final String TAG ="MyPageFragment";
	private MainActivity host;
	
	private CacheController cacheController;
	
	/**
	 * Filled by GetMyBookingsTask and read by reloadMyBookings and UnBookTask; it stays null until
	 * a bookings fetch completes.
	 */
	private ArrayList<Panel> panelList;
	private User user;
	
	private ExpandableStatus status;
	private ExpandableBooking bookings;
	private ExpandableMessage messages;
	private ExpandableBalance balance;
	/**
	 * Checked by every background step and by the countdown task's running state; false makes the
	 * steps skip their network or cache work.
	 */
	private boolean taskRun = true;
	/**
	 * Only changed through setLoading; while true, unBook ignores further requests.
	 */
	private boolean loading = false;
	
	private Boolean forcedLogOut = false;
	/**
	 * Only replaced when status showing is allowed and taskRun is true; populateStatus flattens it
	 * through gatherAllMachineStatus.
	 */
	private ArrayList<StatusPreChoice> myStatusList;
	private UpdateCountDownTask updateCountDownTask;
	
	/**
	 * These three hold the context of the open alarm dialog until its OK or remove callback uses
	 * them.
	 */
	private DialogAlarm currentDialog;
	private RowStatus rStatus;
	private StatusMachine sm;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		host = (MainActivity)getActivity();
		cacheController = new CacheController(host);
		user = User.loadFromPreferences(host);
		Log.i(TAG, "onCreate:");
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frag_mypage, container, false);
		
		
		status = new ExpandableStatus(host);
		status.setHeaderModel(new HeaderModel(getResources().getString(R.string.mypage_mystatus),0));
		LinearLayout statusLayout = ((LinearLayout)v.findViewById(R.id.myPage_myStatusLay));
		statusLayout.addView(status);
		
		// The bookings section is built with the activity's base context, while the other three
		// sections get the host itself.
		bookings = new ExpandableBooking(getActivity().getBaseContext());
		bookings.setHeaderModel(new HeaderModel(getResources().getString(R.string.mypage_mybooking), 0));
		bookings.setUnBookInterface(this);
		 
		LinearLayout bookingsLayout = ((LinearLayout) v.findViewById(R.id.myPage_myBookingsLay));
		bookingsLayout.addView(bookings);
		
		messages = new ExpandableMessage(host);
		messages.setHeaderModel(new HeaderModel(getResources().getString(R.string.mypage_mymessages), 0));
		LinearLayout messageLayout = ((LinearLayout)v.findViewById(R.id.myPage_myMessagesLay));
		messageLayout.addView(messages);
		
		balance = new ExpandableBalance(host);
		balance.setHeaderModel(new HeaderModel(getResources().getString(R.string.mypage_mybalance), 0));
		// The balance section goes into the same container as the messages section, after it.
		LinearLayout messageLayout2 = ((LinearLayout)v.findViewById(R.id.myPage_myMessagesLay));
		messageLayout2.addView(balance);
	
		
		return v;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		host.setActionBarName(getString(R.string.mypage));
		
		// Sections the user may not see are hidden before any loading starts.
		if (!user.con.isAllowedToShowMachineStatus)
			status.setVisibility(View.GONE);
	
		if (!user.con.IsAllowedToLoadBalance)
			balance.setVisibility(View.GONE);
			
		status.setFontSetter(host);
		status.setLoading(true);
		
		bookings.setFontSetter(host);
		bookings.setLoading(true);
		
		messages.setFontSetter(host);
		messages.setLoading(true);
		// Messages stay hidden until GetMyMessagesTask returns a non-null message.
		messages.setVisibility(View.GONE);
		
		balance.setFontSetter(host);
		balance.setLoading(true);
		
		// Set back to true so the chain fetches again after onPause cleared it.
		taskRun = true;

		cacheController.openDatabases();
		new GetMyBookingsTask().execute();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The chain is not cancelled; its remaining steps just skip fetching, and the countdown is
		// stopped here.
		taskRun = false;
		
		if (updateCountDownTask != null)
			updateCountDownTask.setRunning(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		cacheController.closeDatabases();
	}
	
	@Override
	public void unBook(BookedPass bookedPass) {
		// A request that arrives while an unbook is running is dropped, not queued.
		if (!loading)
			new UnBookTask().execute(bookedPass);
	}
	
	/**
	 * Resets all four sections to loading and minimized, with status, messages and balance hidden
	 * until their task shows them again; the bookings, status and messages caches are cleared
	 * before the whole chain restarts.
	 */
	public void refresh() {
		bookings.clearBookingData();
		bookings.setLoading(true);
		bookings.setminimized();
		
		status.setVisibility(View.GONE);
		status.setLoading(true);
		status.setminimized();
		
		messages.setLoading(true);
		messages.setVisibility(View.GONE);
		messages.setminimized();
		
		balance.setLoading(true);
		balance.setVisibility(View.GONE);
		balance.setminimized();
		
		cacheController.deleteMyBookingsCache();
		cacheController.deleteStatusCache();
		cacheController.deleteMyMessagesCache();
		
		new GetMyBookingsTask().execute();
	}
	
	private void setLoading(boolean loading) {
		this.loading = loading;
		
		try {
			// A NullPointerException here, such as when the fragment is no longer attached and
			// host is null, is swallowed so only the local flag changes.
			host.setLoading(loading);
		} catch (NullPointerException e) {}
	}
	

	private class UnBookTask extends AsyncTask<BookedPass, Void, Void> {
		
		Exception e;
		
		@Override
		protected void onPreExecute() {
			setLoading(true);
			
		}
		
		@Override
		protected Void doInBackground(BookedPass... params) {
			try {
				cacheController.unBookPass(panelList, params[0]);
			} catch (GatheredException e) {
				this.e = e;
			} catch (NotLoggedInException e) {
				this.e = e;
				setForcedLoggOut(true);
			} catch (Exception e) {
				e.printStackTrace(); 
				this.e = e;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (e == null) {
				// On success the booking rows are removed, rebuilt from panelList and added back;
				// setLoading(false) runs on both paths.
				bookings.removeAllBookChilds();
				reloadMyBookings();
				bookings.addAllBookChilds();
			} else if (isAdded()) {
				Bundle b = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				host.showDialogMessage(b);
			}
			setLoading(false);
		}
	}
	
	// Loading chain: bookings -> status -> messages -> balance
	private class GetMyBookingsTask extends AsyncTask<Void, Void, Void> {
		
		Exception e;
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.d(TAG, "doInBackground: running" + taskRun);
				// When paused, panelList keeps its previous value and no bookings are fetched.
				if (taskRun) {
					panelList = cacheController.getPanels();
					cacheController.getMyBookings(panelList, false);
				}
			} catch (GatheredException e) {
				this.e = e;
			} catch (NotLoggedInException e) {
				this.e = e;
				setForcedLoggOut(true);
			} catch (Exception e) {
				e.printStackTrace();
				// A generic exception is not stored in e, so onPostExecute takes the success path;
				// the NullPointerException catch there absorbs a null panelList in
				// reloadMyBookings.
				setForcedLoggOut(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if (e == null) {
				try {
					bookings.setLoading(false);
					reloadMyBookings();
				} catch (NullPointerException e) {}
			} else {
				// Unlike UnBookTask, this shows the dialog without checking isAdded.
				Bundle b = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				host.showDialogMessage(b);
			}
			
			// The next step starts whether or not bookings loaded.
			new GetMyStatusTask().execute();
		}
	}
	
	private class GetMyStatusTask extends AsyncTask<Void, Void, Void> {
		Exception e;	
		
		@Override
		protected void onPreExecute() {
			// Shows the status section again, since refresh hid it, before the status fetch
			// starts.
			if(user.con.isAllowedToShowMachineStatus)
				status.setVisibility(View.VISIBLE);
			
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			try {
				if (taskRun && user.con.isAllowedToShowMachineStatus) {
					myStatusList = cacheController.getMyMachineStatus();
				}
			} catch (GatheredException e) {
				this.e = e;
			} catch (NotLoggedInException e) {
				this.e = e;
				setForcedLoggOut(true);
			} catch (Exception e) {
				e.printStackTrace();
				this.e = e;
				setForcedLoggOut(true);
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v) {
			if (e == null) {
				if(user.con.isAllowedToShowMachineStatus){
					status.setLoading(false);
					status.setVisibility(View.VISIBLE);
					
					// populateStatus reads myStatusList, so it only runs while the fragment is
					// running.
					if (taskRun) {
						populateStatus();
					}
				}
			} else {
				Bundle b = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				host.showDialogMessage(b);
			}
			
			// Messages load next, even after a status error.
			new GetMyMessagesTask().execute();
		}
	}
	
	private class GetMyMessagesTask extends AsyncTask<Void, Void, MyMessage> {

		Exception e;
		
		@Override
		protected MyMessage doInBackground(Void... voids) {
			// Stays null when paused or when an exception occurs, and onPostExecute then leaves
			// the section hidden.
			MyMessage myMessage = null;
			
			try {
				if (taskRun) {
					myMessage = cacheController.getMyMessage();
				}
			} catch (GatheredException e) {
				this.e = e;
			} catch (NotLoggedInException e) {
				this.e = e;
				setForcedLoggOut(true);
			} catch (Exception e) {
				e.printStackTrace();
				// As in the bookings step, a generic exception is not kept in e, so no dialog is
				// shown for it.
				setForcedLoggOut(true);
			}
			
			return myMessage;
		}
		
		@Override
		protected void onPostExecute(MyMessage result) {
			messages.setLoading(false);
			
			if (e == null) {
				if (result != null) {
					messages.setVisibility(View.VISIBLE);
					messages.setMyMessage(result);
				}
			} else {
				Bundle b = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				host.showDialogMessage(b);
			}
			
			new GetBalanceTask().execute();
		}
	}
	
	private class GetBalanceTask extends AsyncTask<Void, Void, String> {
		Exception e;
		@Override
		protected String doInBackground(Void... params) {
			// Shown in the header when the balance is not fetched, for example when paused.
			String balance = "-";
			
			try {
				
				if (taskRun && user.con.IsAllowedToLoadBalance){
					try {
						
						balance = cacheController.getUserBalance();
						SystemConfiguration con = SystemConfiguration.loadFromPreferences(host);
						
						Log.d(TAG, "doInBackground: available: " + con.isWebAddressAvailable());
						
						// The web terminal address is fetched only while none is available, and is
						// saved to preferences so later runs skip the call.
						if(!con.isWebAddressAvailable()){
							con.addressForWebTerminal = cacheController.GetWebAppAddress();
							con.saveToPreferences(host);
							Log.d(TAG, "doInBackground setting: " + con.addressForWebTerminal);
						}
					} catch (GatheredException e) {
						this.e = e;
					} catch (NotLoggedInException e) {
						this.e = e;
						setForcedLoggOut(true);
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}
			
			return balance;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			if (e == null) {
				if (taskRun && user.con.IsAllowedToLoadBalance){
					balance.setVisibility(View.VISIBLE);
					// The header is rebuilt with the balance appended after a space, for example
					// the label followed by " -" when nothing was fetched.
					balance.setHeaderModel(new HeaderModel(getResources().getString(R.string.mypage_mybalance) + " " + result, 0 ));
					balance.updateWebAddress();
				}
			} else {
				Bundle b = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				host.showDialogMessage(b);
			}
			
			if (user.con.IsAllowedToLoadBalance){
				balance.setLoading(false);
			}
			
			// The previous countdown is stopped before a new one starts; passing taskRun keeps the
			// new one idle if the fragment was paused during the chain.
			if (updateCountDownTask != null)
				updateCountDownTask.setRunning(false);
			updateCountDownTask = new UpdateCountDownTask(host, status);
			updateCountDownTask.start();
			updateCountDownTask.setRunning(taskRun);
		}
	}
	
	private void reloadMyBookings() {
		bookings.clearBookingData();
		
		// Flattens the booked passes of every panel in panel order; for example, panels holding 2
		// and 1 passes give 3 booking rows.
		for (int p = 0; p < panelList.size(); p++) {
			for (int bp = 0; bp < panelList.get(p).getBookedPasses().size(); bp++) {
				bookings.addBookableObject(panelList.get(p).getBookedPasses().get(bp));
			}
		}
		
		// postInvalidate lets the redraw request come from any thread.
		bookings.postInvalidate();
	}
	
	private void populateStatus() {
		
		StatusBookObject sbo = new StatusBookObject();
		sbo.name = getResources().getString(R.string.mypage_mystatus);
		sbo.bookedbyMe = true;
		ArrayList<StatusMachine> smc= gatherAllMachineStatus();
		
		// With no machines the status section is hidden instead of showing an empty list.
		if ( smc.size() > 0){
			for (int  i = 0; i  < smc.size();i++){
				sbo.addStatusMachine(smc.get(i));
			}
			this.status.setStatusBookObject(sbo, host);
		}else {
			status.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the machine's current statusAlarm through the cache, then redraws the row's alarm
	 * display.
	 */
	public void setAlarm(RowStatus rStatus, StatusMachine sm) {
		cacheController.addStatusAlarm(sm.statusAlarm);
		rStatus.updateAlarm();
	}
	
	/**
	 * Collects the machines of every book object of every status entry into one list; it is empty
	 * when myStatusList is empty.
	 */
	private ArrayList<StatusMachine> gatherAllMachineStatus() {
		ArrayList<StatusMachine> machineList = new ArrayList<StatusMachine>();
		
		for (int i = 0; i < myStatusList.size(); i++) {
			for (int n = 0; n < myStatusList.get(i).bookObjects.size(); n++) {
				for (int m = 0; m < myStatusList.get(i).bookObjects.get(n).machines.size(); m++) {
					machineList.add(myStatusList.get(i).bookObjects.get(n).machines.get(m));
				}
			}
		}
		
		return machineList;
	}

	/**
	 * Saves the dialog, machine and row that the later OK or remove callback acts on.
	 */
	@Override
	public void setCurrentAlarmDialog(DialogAlarm currentDialog,	StatusMachine sm, RowStatus rStatus) {
		this.currentDialog = currentDialog;
		this.sm = sm;
		this.rStatus = rStatus;
	}

	@Override
	public void onDialogAlarmOkClick(int hour, int minutes) {
		if(currentDialog != null){
			currentDialog.dismiss();
		}
		// The new alarm keeps the machine's alarmId and replaces its statusAlarm before being
		// stored.
		StatusAlarm alarm = new StatusAlarm();
		
		alarm.alarmId = sm.alarmId;
		alarm.setAlarm(hour, minutes);
		sm.statusAlarm = alarm;
		
		cacheController.addStatusAlarm(sm.statusAlarm);
		rStatus.updateAlarm();
	}
	
	@Override
	public void onDialogAlarmRemoveAlarm() {
		if(currentDialog != null){
			currentDialog.dismiss();
		}
		
		// The cache is only told to remove an alarm that exists; the row is updated either way.
		if (sm.statusAlarm != null)
			cacheController.removeStatusAlarm(sm.statusAlarm);
		
		sm.statusAlarm = null;
		
		rStatus.updateAlarm();
	}
	
	public boolean getForcedLoggOut(){
		return forcedLogOut;
	}
	
	public void setForcedLoggOut(Boolean forcedLogOut){
		this.forcedLogOut = forcedLogOut;
	}
}
