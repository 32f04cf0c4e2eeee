package com.ixretra.visionmobile.view.utility;

import android.app.Activity;

import java.util.ArrayList;

public class UpdateCountDownTask extends Thread{
	ArrayList<TextViewCountDown> countDownList;
	
	private volatile boolean run=true;
	
	private Activity activity;
	
	ArrayList<ExpandableStatus> list;
	
	public UpdateCountDownTask(Activity activity, ExpandableStatus list){
		this.list=new ArrayList<ExpandableStatus>();
		this.list.add(list);
		this.activity=activity;
	}
	
	public UpdateCountDownTask(Activity activity, ArrayList<ExpandableStatus> list){
		this.list=list;
		this.activity=activity;
	}
	
	public void setRunning(boolean bool){
		run=bool;
	}
	
	/**
	 * Main task, once a second collects the countdowns of all rows<br>
	 * and refreshes them on the UI thread.
	 */
	public void run(){
		while(run){
			try {
				Thread.sleep(1000);
				countDownList=new ArrayList<TextViewCountDown>();
				for(int v=0;v<list.size();v++){
					countDownList.addAll(list.get(v).getCountDowns());
				}
				activity.runOnUiThread(updateCounters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	final Runnable updateCounters=new Runnable() {
		
		@Override
		public void run() {
			for(int g=0;g<countDownList.size();g++){
				countDownList.get(g).updateText();
				countDownList.get(g).invalidate();
			}	
		}
	};

}
