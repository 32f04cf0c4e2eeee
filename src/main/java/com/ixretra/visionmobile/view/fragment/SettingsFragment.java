/*
 * Shows and edits the signed-in user's app settings: preferred start view, calendar booking
 * reminders and picture downloads, plus logout, reset and about buttons. onCreate caches the host
 * MainActivity and the User loaded from preferences. onStart then looks up every control through
 * the host, so the fragment's layout must already be attached by then. Each spinner or checkbox is
 * first set to the stored value, then given a listener that writes the new value into
 * user.settings and saves it to preferences at once. Logout and reset both end on the login
 * screen, passing a reason code of 1 or 0.
 */
package com.ixretra.visionmobile.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.model.ApiVersion;
import com.ixretra.visionmobile.model.HasInformetric;
import com.ixretra.visionmobile.model.SystemConfiguration;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.view.Activity.About;
import com.ixretra.visionmobile.view.Activity.LoginActivity;
import com.ixretra.visionmobile.view.Activity.MainActivity;
import com.ixretra.visionmobile.view.utility.DialogOkCancel;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends Fragment implements View.OnClickListener  {

    private final static String TAG = "SettingsFragment";    
    
	private TextView versionName;
    private TextView apiversion;
    
    /**
     * Loaded once in onCreate, and the listeners change and persist its settings object; logout
     * and reset read a separate copy from preferences instead.
     */
    private User user;    
    private MainActivity host;

    private Spinner startViewSpinner;
    private CheckBox addToCalendarCheck;
    private Spinner remindTimeSpinner;
    private Spinner downloadPicsSpinner;
    
    private Button logOut;
    private Button reset;
    private Button about;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The cast requires this fragment to be hosted by MainActivity; every later step uses host
		// for views, fonts, strings and preferences.
		host = (MainActivity) getActivity();
        user = User.loadFromPreferences(host);		

		Log.i(TAG, "onCreate:");
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.frag_settings, container, false);
		
		versionName = (TextView) v.findViewById(R.id.versionName);
		versionName.setText("Version: 1.3.2");
		
		ApiVersion appversion = new ApiVersion();
		apiversion = (TextView) v.findViewById(R.id.apiVersion);
		apiversion.setText("App: " + appversion.load());

		return v;
	}

    @Override
	public void onStart() {
		super.onStart();
		host.setActionBarName(getString(R.string.settings));
		
		// Looked up through the activity rather than the inflated view, so this only works once
		// the fragment view is in the activity's hierarchy, as it is by onStart.
		logOut = (Button) host.findViewById(R.id.setting_logoutBtn);	
		logOut.setOnClickListener(this);
		reset = (Button) host.findViewById(R.id.setting_resetBtn);	
		reset.setOnClickListener(this);
		about = (Button) host.findViewById(R.id.setting_about);	
		about.setOnClickListener(this);
		
		startViewSpinnerSetup();
		addToCalendarSetup();
		remindTimeSpinnerSetup();
		downloadPicsSpinnerSetup();		
		setFonts();
	}
	
    private void setFonts(){
		host.setHelveticaNeueBold((TextView) host.findViewById(R.id.setting_startView));
		host.setHelveticaNeueThin((TextView) host.findViewById(R.id.setting_startViewChange));

		host.setHelveticaNeueBold((TextView) host.findViewById(R.id.setting_reminder));
		host.setHelveticaNeueThin((CheckBox) host.findViewById(R.id.setting_reminderAddToCalendar));
		host.setHelveticaNeueThin((TextView) host.findViewById(R.id.setting_reminderTime));

		host.setHelveticaNeueBold((TextView) host.findViewById(R.id.setting_downloadPics));
		host.setHelveticaNeueThin((TextView) host.findViewById(R.id.setting_downloadPicsAuto));
		
		host.setHelveticaNeueThin((Button) host.findViewById(R.id.setting_logoutBtn));
		host.setHelveticaNeueThin((Button) host.findViewById(R.id.setting_resetBtn));
		
		host.setHelveticaNeueThin((Button) host.findViewById(R.id.setting_about));
    }

    private void startViewSpinnerSetup() {
	    startViewSpinner = (Spinner) host.findViewById(R.id.setting_startViewSpinner);
        String[] startViewNames;
        
    	// Navigation names are the candidate start views; when HasInformetric reports loaded, the
    	// last navigation entry is dropped.
    	ArrayList<String> names = new ArrayList<String>(Arrays.asList(host.getNavNames()));
    	HasInformetric hasInformetric = new HasInformetric();
    	boolean informetricLoaded = hasInformetric.load();    	
    	if(informetricLoaded){
    		names.remove(names.size()-1);
    	}
		
        // One extra slot puts the menu entry at index 0 ahead of the names; for example, 5 nav
        // names with informetric loaded give 4 names and an array of 5.
        startViewNames = new String[names.size() + 1];
        startViewNames[0] = host.getString(R.string.menu);
        for(int i = 0; i < names.size(); i++) {
        	startViewNames[i+1] = names.get(i); 
        }
        
		startViewSpinner.setAdapter(new ArrayAdapter<String>(host, R.layout.spinner_text, startViewNames ));
		// The stored selection is applied before the listener is attached, matching by label text.
		setSelectedStartView(startViewNames);

		startViewSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Stores the displayed label, not the position, so setSelectedStartView matches
                // the saved value back by string.
                user.settings.startView = (String) startViewSpinner.getSelectedItem();                
                user.settings.saveToPreferences(host);
            }     
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }});
	}

	/**
	 * Selects the first entry whose text equals the stored start view exactly; if none matches,
	 * the spinner keeps its adapter default. The stored value must be non-null for compareTo.
	 */
	private void setSelectedStartView( String[] names ){		
		for(int i = 0; i <  names.length; i++) {
		    if (user.settings.startView.compareTo(names[i]) == 0) {
		        startViewSpinner.setSelection(i);
		        break;
		    }
		}
	}

	private void addToCalendarSetup() {
		addToCalendarCheck = (CheckBox) host.findViewById(R.id.setting_reminderAddToCalendar);
		addToCalendarCheck.setChecked(user.settings.addBookingsToCalendar);
		addToCalendarCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	           user.settings.addBookingsToCalendar = isChecked;
	           user.settings.saveToPreferences(host);
	        }});
	}

	private void remindTimeSpinnerSetup() {
	    remindTimeSpinner = (Spinner) host.findViewById(R.id.setting_reminderTimeSpinner);
	    String[] names = getResources().getStringArray(R.array.timeReminder);		
		// Placeholders are filled in before the array is handed to the adapter.
		setTimesCorrectNames(names);
		remindTimeSpinner.setAdapter(new ArrayAdapter<String>(host, R.layout.spinner_text, names));
		setSelectedRemindTime(names);
		
		remindTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes SVar.ReminderTime directly, so the order of
                // R.array.timeReminder must match that array.
                user.settings.reminderCalTime = SVar.ReminderTime[position];            	
                user.settings.saveToPreferences(host);
            }     
            @Override
            public void onNothingSelected(AdapterView<?> parent) {	}});
		
	}

	/**
	 * Replaces "%%" in each of the first seven labels with the matching SVar.ReminderTime value;
	 * both arrays need at least seven entries or this throws ArrayIndexOutOfBoundsException.
	 */
	private void setTimesCorrectNames(String[] names) {
    	names[0] = names[0].replace("%%", String.valueOf(SVar.ReminderTime[0]));
    	names[1] = names[1].replace("%%", String.valueOf(SVar.ReminderTime[1]));
    	names[2] = names[2].replace("%%", String.valueOf(SVar.ReminderTime[2]));
    	// Entries 3 to 5 show the value divided by 60 and entry 6 divided by 1440, with integer
    	// division, so a value of 120 would read as 2 and 90 as 1.
    	names[3] = names[3].replace("%%", String.valueOf(SVar.ReminderTime[3]/60));
    	names[4] = names[4].replace("%%", String.valueOf(SVar.ReminderTime[4]/60));
    	names[5] = names[5].replace("%%", String.valueOf(SVar.ReminderTime[5]/60));
    	names[6] = names[6].replace("%%", String.valueOf(SVar.ReminderTime[6]/1440));
	}

	/**
	 * Falls back to position 1 when the stored time equals none of the seven SVar.ReminderTime
	 * values; a match overrides it with that index.
	 */
	private void setSelectedRemindTime( String[] names ){
	    int reminderCalTime = user.settings.reminderCalTime;
		remindTimeSpinner.setSelection(1);
		if( reminderCalTime == SVar.ReminderTime[0]){
			remindTimeSpinner.setSelection(0);
		} else if ( reminderCalTime == SVar.ReminderTime[1]){
			remindTimeSpinner.setSelection(1);
		} else if ( reminderCalTime == SVar.ReminderTime[2]){
			remindTimeSpinner.setSelection(2);
		} else if ( reminderCalTime == SVar.ReminderTime[3]){
			remindTimeSpinner.setSelection(3);
		} else if ( reminderCalTime == SVar.ReminderTime[4]){
			remindTimeSpinner.setSelection(4);
		} else if ( reminderCalTime == SVar.ReminderTime[5]){
			remindTimeSpinner.setSelection(5);
		} else if ( reminderCalTime == SVar.ReminderTime[6]){
			remindTimeSpinner.setSelection(6);
		}
	}

	private void downloadPicsSpinnerSetup() {
	    downloadPicsSpinner = (Spinner) host.findViewById(R.id.setting_downloadPicsSpinner);
	    String[] names = getResources().getStringArray(R.array.downloadPics);		
		downloadPicsSpinner.setAdapter(new ArrayAdapter<String>(host, R.layout.spinner_text, names));
		setSelectedDownloadPics(names);
		
		downloadPicsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // As with the start view, stores the label text, which setSelectedDownloadPics
                // matches back by string.
                user.settings.downloadPics = (String) downloadPicsSpinner.getSelectedItem();
                user.settings.saveToPreferences(host);
            }     
            @Override
            public void onNothingSelected(AdapterView<?> parent) {	}});
		
	}
    
	/**
	 * Same exact-text match as setSelectedStartView; no match leaves the default selection, and a
	 * null stored value fails in compareTo.
	 */
	private void setSelectedDownloadPics( String[] names ){
		for(int i = 0; i <  names.length; i++) {
		    if (user.settings.downloadPics.compareTo(names[i]) == 0) {
		    	downloadPicsSpinner.setSelection(i);
		        break;
		    }
		}
	}
    
	@Override
	public void onClick(View v) {
		Bundle args;
		if(v == logOut){
			Log.d(TAG, " onClick: logout");
			// finish() inside logOut only schedules the host to close, so the informetric logout
			// below still runs after the login screen is requested.
			logOut( 1 );			
			HasInformetric hi = new HasInformetric();
			hi.logout();
		} else if(v == reset){
			Log.d(TAG, "onClick: reset");
			String title = getString(R.string.setting_warning);
			String msg = getString(R.string.setting_resetApp);
			// Reset only asks for confirmation here; nothing is cleared in this branch, and the
			// clearing steps live in resetApp.
			args = DialogOkCancel.createArguments(title, msg);
			DialogOkCancel dialog = new DialogOkCancel();
			dialog.setArguments(args);
			dialog.show(host.getSupportFragmentManager(), "DialogOkCancelFragment");
		} else if(v == about){
			Intent intent = new Intent(getActivity(), About.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Clears the system configuration, resets the stored user, logs out of informetric, then runs
	 * the normal logout with reason 0, where the logout button uses 1.
	 */
	public void resetApp(){
		clearSystemSettings();
		User user = User.loadFromPreferences(host);
		user.resetUser(host);
		new HasInformetric().logout();
		logOut( 0 );
	}
    
	private void clearSystemSettings(){
        // Saving a freshly constructed SystemConfiguration overwrites whatever configuration was
        // stored before.
        SystemConfiguration settings=new SystemConfiguration();		
        settings.saveToPreferences(host);	    
	}
	
	private void logOut( int reason ){
		// Works on a copy freshly read from preferences rather than the field loaded in onCreate,
		// then clears all cached local data before switching screens.
		User user = User.loadFromPreferences(host);
		user.logOutUser(host);
        CacheController cacheController = new CacheController(host);
        cacheController.clearAllLocalData();
        startLoginActivity(reason);
	}
	
    private void startLoginActivity( int reason ){
        Intent intent = new Intent(host, LoginActivity.class);
        // The reason travels under the key "logoutReason": 1 from the logout button, 0 from
        // resetApp.
        intent.putExtra("logoutReason", reason);
        startActivity(intent);
        // Finishing the host closes MainActivity, and this fragment with it, once the login screen
        // is started.
        host.finish();
    }    
}
