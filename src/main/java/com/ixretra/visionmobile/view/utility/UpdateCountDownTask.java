/*
 * A background thread that, about once a second, gathers the countdown views of its
 * ExpandableStatus rows, publishes them in countDownList and posts updateCounters to the
 * activity's UI thread to redraw each one. The caller must start the thread; setRunning(false)
 * ends the loop after the current pass.
 */
package com.ixretra.visionmobile.view.utility;

import android.app.Activity;

import java.util.ArrayList;

public class UpdateCountDownTask extends Thread{
	/**
	 * Volatile so the UI thread sees the list the worker most recently published.
	 */
	volatile ArrayList<TextViewCountDown> countDownList;
	
	private volatile boolean run=true;
	
	private Activity activity;
	
	/**
	 * The single-status constructor wraps its argument in a one-element list, while the list
	 * constructor keeps the caller's list itself.
	 */
	ArrayList<ExpandableStatus> list;
	
	public UpdateCountDownTask(Activity activity, ExpandableStatus status){
		this.list=new ArrayList<ExpandableStatus>();
		this.list.add(status);
		this.activity=activity;
	}
	
	public UpdateCountDownTask(Activity activity, ArrayList<ExpandableStatus> list){
		this.list=list;
		this.activity=activity;
	}
	
	public void setRunning(boolean running){
		run=running;
	}
	
	/**
	 * Main task, once a second collects the countdowns of all rows<br>
	 * and refreshes them on the UI thread.
	 */
	public void run(){
		while(run){
			try {
				// The first refresh comes one second after start, and a stop request only takes
				// effect once the sleep and the current pass finish.
				Thread.sleep(1000);
				ArrayList<TextViewCountDown> countDowns=new ArrayList<TextViewCountDown>();
				for(int i=0;i<list.size();i++){
					countDowns.addAll(list.get(i).getCountDowns());
				}
				countDownList=countDowns; // handed to the UI thread only once filled
				activity.runOnUiThread(updateCounters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	final Runnable updateCounters=new Runnable() {
		
		@Override
		public void run() {
			// Reads the shared reference once, so a new list published by the worker cannot swap
			// in during this loop.
			ArrayList<TextViewCountDown> countDowns=countDownList;
			for(int i=0;i<countDowns.size();i++){
				countDowns.get(i).updateText();
				countDowns.get(i).invalidate();
			}	
		}
	};

}
