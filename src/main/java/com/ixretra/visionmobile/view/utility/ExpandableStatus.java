/*
 * An expandable section for one machine group's status. setStatusBookObject builds the header text
 * and machine count from a StatusBookObject and allows expansion only when there are machines.
 * Expanding adds one RowStatus per machine and records it in activeStatus, so getCountDowns can
 * gather the countdown views of the rows on screen. Collapsing removes the rows and clears that
 * record.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.HeaderModel;
import com.ixretra.visionmobile.model.StatusBookObject;
import com.ixretra.visionmobile.model.StatusMachine;

import java.util.ArrayList;

public class ExpandableStatus extends ExpandableLayout {

	/**
	 * Rows currently in the child area; filled in expandMe and cleared in minimizeMe.
	 */
	private ArrayList<RowStatus> activeStatus;
	private StatusBookObject sbo;
	private RowStatus.AlarmSetInterface alarmSetInterface;

	@SuppressWarnings("unused")
	public ExpandableStatus(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public ExpandableStatus(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExpandableStatus(Context context) {
		super(context);
		init(context);

	}

	private static final String TAG = "ExpandableStatus";
	private Context c;

	private void init(Context c) {
		this.c = c;
		setExpandEnabled(false);
		activeStatus = new ArrayList<RowStatus>();
	}

	public void setStatusBookObject(StatusBookObject sbo,
			RowStatus.AlarmSetInterface asi) {
		this.alarmSetInterface = asi;
		this.sbo = sbo;

		String status = "";
		// Codes 0 to 3 select a status text; any other value leaves the suffix empty, so the
		// header shows just the name.
		if (sbo.groupStatus == 0)
			status = c.getResources().getString(R.string.status_notFree);
		else if (sbo.groupStatus == 1)
			status = c.getResources().getString(R.string.status_free);
		else if (sbo.groupStatus == 2)
			status = c.getResources().getString(R.string.status_booked);
		else if (sbo.groupStatus == 3)
			status = c.getResources().getString(R.string.status_passStarted);

		// The status text is appended to the name as is, and the machine count becomes the
		// header's number.
		HeaderModel hm = new HeaderModel(sbo.name + status,
				sbo.machines.size());
		setHeaderModel(hm);
		if (sbo.machines.size()==0){
			setExpandEnabled(false);
		}else{
			setExpandEnabled(true);
		}
	}

	/**
	 * Only rows of an expanded section contribute, so a collapsed section returns an empty list.
	 */
	public ArrayList<TextViewCountDown> getCountDowns(){
		ArrayList<TextViewCountDown> countDowns = new ArrayList<TextViewCountDown>();
		for(int i=0;i<activeStatus.size(); i++){
			countDowns.addAll(activeStatus.get(i).getCountDowns());
		}
		return countDowns;
	}

	@Override
	protected void expandMe() {

		for (int i = 0; i < sbo.machines.size(); i++) {
			RelativeLayout row = createMachineLayout(sbo.machines.get(i));
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			row.setPadding(10, 25, 10, 15);
			animIn(childarea);
			childarea.addView(row, p);

		}

	}

	@Override
	protected void minimizeMe() {
		super.minimizeMe();
		// Cleared together with the views, so getCountDowns does not report rows that are gone.
		activeStatus.clear();
	}

	private RelativeLayout createMachineLayout(StatusMachine sm) {
		RowStatus r = new RowStatus(c,sm,alarmSetInterface);
		// Recorded before the view is returned, so each row added by expandMe is tracked for
		// getCountDowns.
		activeStatus.add(r);
		if (fontSetter.get() != null) {
			r.setTextFonts(fontSetter.get());
		}
		return r.getRl();

	}

}
