/*
 * Shows a list of info messages inside the host MainActivity. onStart opens the CacheController
 * databases and runs GetAllInfoMessagesTask, which fetches the messages off the UI thread. Its
 * onPostExecute either builds one InfoMessageView per message in the info child area or shows an
 * error dialog. refresh clears the shown views and the cached messages, then runs the same task
 * again. Read-more and view-image clicks from each view come back to this fragment and open
 * InfoReadMoreActivity with the message put into the intent.
 */
package com.ixretra.visionmobile.view.fragment;

import android.content.Intent;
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
import com.ixretra.visionmobile.model.InfoMessage;
import com.ixretra.visionmobile.view.Activity.InfoReadMoreActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.utility.DialogMessage;
import com.ixretra.visionmobile.view.utility.InfoMessageView;

import java.util.ArrayList;

public class InfoFragment extends Fragment implements InfoMessageView.ReadMoreInterface {
	
	private static final String TAG = "InfoFragment";
	private MainActivity host;
	private CacheController cacheController;
	private Boolean forcedLogOut = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate:");
		super.onCreate(savedInstanceState);
		
		// The cast requires the fragment to be hosted by MainActivity; any other activity throws
		// ClassCastException here.
		this.host = (MainActivity) this.getActivity();
		cacheController = new CacheController(host);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_info, container, false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		host.setActionBarName(getString(R.string.info));
		
		cacheController.openDatabases();
		// A new task is started on every onStart, so the list reloads each time the fragment
		// becomes visible.
		new GetAllInfoMessagesTask().execute();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		cacheController.closeDatabases();
	}
	
	public void refresh() {
		LinearLayout childArea = (LinearLayout)host.findViewById(R.id.info_childArea);
		// Old message views are removed at once, so nothing stale shows while the new load runs.
		childArea.removeAllViews();
		
		cacheController.deleteInfoMessagescache();
		
		new GetAllInfoMessagesTask().execute();
	}
	
	private class GetAllInfoMessagesTask extends AsyncTask<Void, Void, ArrayList<InfoMessage>> {
		/**
		 * Set on the background thread and read in onPostExecute on the UI thread; null means the
		 * fetch succeeded.
		 */
		Exception e;
		
		@Override
		protected void onPreExecute() {
			host.setLoading(true);
		}
		
		@Override
		protected ArrayList<InfoMessage> doInBackground(Void... params) {
			ArrayList<InfoMessage> messages = new ArrayList<InfoMessage>();
			
			try {
				// Cleared before each fetch so a logout flag from an earlier failed run does not
				// outlive a later attempt.
				setForcedLoggOut(false);
				messages = cacheController.getAllInfoMessages();
				
			} catch (GatheredException e) {
				this.e = e;
			} catch (NotLoggedInException e) {
				this.e = e;
				// NotLoggedInException is the only case in this task that sets the forced-logout
				// flag.
				setForcedLoggOut(true);
			} catch (Exception e) {
				e.printStackTrace();
				this.e = e;
			}
			
			// On any failure this is the empty list, but onPostExecute decides by e, not by the
			// list.
			return messages;
		}
		
		@Override
		protected void onPostExecute(ArrayList<InfoMessage> result) {
			host.setLoading(false);
			
			if (e == null) {
				populateInfo(result);
			} else if (isAdded()) {
				Bundle b = DialogMessage.createArguments(host.getString(R.string.errTitle), e.getMessage());
				host.showDialogMessage(b);
			}
		}
	}
	
	private void populateInfo(ArrayList<InfoMessage> messages) {
		
		try {
			// Any exception while building views, such as a missing child area, is caught and
			// printed so the fragment keeps running.
			LinearLayout childArea = (LinearLayout)host.findViewById(R.id.info_childArea);
			childArea.removeAllViews();
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			
			for ( int i = 0; i < messages.size(); i++){
				// Passing this as the ReadMoreInterface routes each view's clicks back to
				// clickReadMore and clickViewImage.
				childArea.addView(new InfoMessageView(host, host, messages.get(i), cacheController, this, false, messages.get(i).relatedMsgType ).getLL(), lp);
			}
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void clickReadMore(InfoMessage message) {
		Intent i = new Intent(host, InfoReadMoreActivity.class);
		message.addToBundle(i);
		startActivity(i);
	}
	@Override
	public void clickViewImage(InfoMessage message) {
		// Viewing an image starts the same activity with the same extras as read-more.
		Intent i = new Intent(host, InfoReadMoreActivity.class);
		message.addToBundle(i);
		startActivity(i);
	}
	
	public boolean getForcedLoggOut(){
		return forcedLogOut;
	}
	
	public void setForcedLoggOut(Boolean forcedLogOut){
		this.forcedLogOut = forcedLogOut;
	}
}
