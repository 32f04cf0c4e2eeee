/*
 * Builds a status row for a machine with its name, a state phrase, a time and an alarm area. If
 * readyTime is "-", the row shows "started" with startTime. Otherwise it shows "ended" or "ready
 * in", and in the second case a TextViewCountDown ticks toward getReadyTime(). getCountDowns
 * exposes that countdown so UpdateCountDownTask can refresh it each second. updateAlarm can be
 * called again after an alarm change to re-sync the icon and time.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.StatusMachine;
import com.ixretra.visionmobile.utility.TimeHandling;

import java.util.ArrayList;

public class RowStatus {
	
	private static final String TAG = "RowStatus";
	
	private TextView name,time,mid,alarmTime;
	private ImageView alarm;
	private LinearLayout alarmLay;
	private RelativeLayout rl;
	private StatusMachine machine;
	private TextViewCountDown countDown;
	
	private AlarmSetInterface alarmSetInterface;
	
	/**
	 * Receives the row as well as the machine, so the handler can call updateAlarm on that row
	 * after changing the alarm.
	 */
	public interface AlarmSetInterface{
		public void clickOnAlarm(RowStatus row, StatusMachine machine);
	}

	public RowStatus(Context context, StatusMachine machine, AlarmSetInterface alarmSetInterface){
		this.machine=machine;
		this.alarmSetInterface=alarmSetInterface;
		
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rl=(RelativeLayout) inflater.inflate(R.layout.row_status, null);
		name=(TextView) rl.findViewById(R.id.row_status_name);
		mid=(TextView) rl.findViewById(R.id.row_status_mid);
		time=(TextView) rl.findViewById(R.id.row_status_time);
		alarmTime=(TextView) rl.findViewById(R.id.row_status_alarmtime);
		
		this.alarm=(ImageView) rl.findViewById(R.id.row_status_alarmimage);
		alarmLay=(LinearLayout) rl.findViewById(R.id.row_status_alarmLay);
		
		updateAlarm();
		
		//Set data
		name.setText(this.machine.name);
		// "-" is the marker for no ready time; compareTo returning 0 means the strings are equal.
		if(this.machine.readyTime.compareTo("-")==0){
			mid.setText(context.getResources().getString(R.string.status_started));
			time.setText(this.machine.startTime);
		}else{
			// Once the ready time has passed, no countdown is created, so getCountDowns returns an
			// empty list; readyTime is still shown as text.
			if(this.machine.getReadyTime()<System.currentTimeMillis())
				mid.setText(context.getResources().getString(R.string.status_ended));
			else{
				mid.setText(context.getResources().getString(R.string.status_readyIn));
				LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.MATCH_PARENT);
				countDown=new TextViewCountDown(context);
				countDown.setEndTime(this.machine.getReadyTime());
				countDown.setGravity(Gravity.CENTER_VERTICAL);
				// Index 0 places the countdown before the alarm views, and because it sits inside
				// alarmLay it is hidden whenever updateAlarm sets alarmLay to GONE.
				alarmLay.addView(countDown, 0, params);
			}
			time.setText(this.machine.readyTime);
		}
	}

	/**
	 * Returns a new list on each call, holding one countdown or none.
	 */
	public ArrayList<TextViewCountDown> getCountDowns(){
		ArrayList<TextViewCountDown> list=new ArrayList<TextViewCountDown>();
		if(countDown!=null){
			list.add(countDown);
		}
		return list;
	}

	private void clickOnAlarm() {
		alarmSetInterface.clickOnAlarm(this, machine);
		Log.d(TAG, "ClickOnAlarm");
	}

	public void setTextFonts(FontSetter fs){
		fs.setHelveticaNeueBold(name);
		fs.setHelveticaNeueThin(time);
		fs.setHelveticaNeueThin(mid);
		fs.setHelveticaNeueThin(alarmTime);
	}

	public RelativeLayout getRl() {
		return rl;
	}

	public void updateAlarm() {
		// The alarm area is shown only for machines whose parent is booked by me and that allow an
		// alarm. Each call registers new listeners on the icon and the time, replacing the earlier
		// ones.
		if(machine.getParent().bookedbyMe && machine.CanEnableAlarm()){
			alarmLay.setVisibility(View.VISIBLE);
			alarm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnAlarm();
				}
			});
			alarmTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickOnAlarm();
				}
			});
			// A non-null statusAlarm means an alarm is set: its time is shown with the "on" icon;
			// otherwise the time is hidden and the "off" icon is shown.
			if(machine.statusAlarm!=null){
				Log.d(TAG, "StatusAlarm exists: "+machine.statusAlarm.alarmId);
				alarmTime.setVisibility(View.VISIBLE);
				alarmTime.setText(TimeHandling.LongToHHMM(machine.statusAlarm.alarmTime));
				alarm.setImageResource(R.drawable.alarm_on);
			}else{
				alarmTime.setVisibility(View.GONE);
				alarm.setImageResource(R.drawable.alarm_off);
			}
		}else{
			alarmLay.setVisibility(View.GONE);
		}
	}
	
}
