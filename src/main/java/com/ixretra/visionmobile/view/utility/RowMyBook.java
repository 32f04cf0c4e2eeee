/*
 * Inflates one booking row and fills it with the booking's weekday, day of month, month, start–end
 * clock range and name. The cancel button hands the booking back through UnBookInterface. Callers
 * attach the view returned by getLl() and may restyle its texts with setTextFonts.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.UnBookInterface;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.utility.TimeHandling;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RowMyBook {
	
	private LinearLayout ll;
	private TextView time,text;
	private Button cancel;
	private UnBookInterface unBookInterface;
	private BookedPass booking;

	public RowMyBook(Context context, BookedPass booking, UnBookInterface unBookInterface){
		this.booking=booking;
		this.unBookInterface=unBookInterface;
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with a null parent, so the root's layout params only apply once
		// the caller adds ll to a container.
		ll=(LinearLayout) inflater.inflate(R.layout.row_mybook, null);
		time=(TextView) ll.findViewById(R.id.row_mybook_time);
		text=(TextView) ll.findViewById(R.id.row_mybook_text);
		cancel=(Button) ll.findViewById(R.id.row_mybook_btn);
		cancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				unbook();
			}
		});
		//Set data
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
		// booking.start is epoch millis, and the Date getters use the device time zone. getDay
		// gives 0 for Sunday through 6 for Saturday, getDate gives 1–31 and getMonth is 0-based;
		// each index is passed on to TimeHandling.
		String day=TimeHandling.getWeekday(new Date(booking.start).getDay(),context)+" ";
		String date=new Date(booking.start).getDate()+" ";
		String month=TimeHandling.getMonth(new Date(booking.start).getMonth(),context)+" ";
		// With a start at 09:00 and an end at 10:30 this yields "09:00 - 10:30", so the full text
		// reads "<weekday> 14 <month> 09:00 - 10:30".
		String clock=""+sdf.format(new Date(booking.start))+" - "+sdf.format(new Date(booking.end));
		time.setText(day+date+month+clock);
		text.setText(booking.name);
		
		//If NOT Machine.avBokaOK, disabling button.
		if(!booking.isAvBokaOk()){
			cancel.setEnabled(false);
			cancel.setTextColor(SVar.grey);
		}
	}

	/**
	 * Does not remove the row itself; the callback's owner decides what follows.
	 */
	private void unbook() {
		unBookInterface.unBook(booking);
	}
	
	public void setTextFonts(FontSetter fs){
		fs.setHelveticaNeueThin(time);
		fs.setHelveticaNeueThin(text);
		fs.setHelveticaNeueThin(cancel);
	}
	
	public TextView getTime() {
		return time;
	}



	public TextView getText() {
		return text;
	}



	public Button getCancel() {
		return cancel;
	}



	public LinearLayout getLl() {
		return ll;
	}
	
}
