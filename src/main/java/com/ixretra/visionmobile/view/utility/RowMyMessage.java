/*
 * Inflates a one-line message row showing the given text and exposes its root layout for the
 * caller to add; setTextFonts can restyle the line.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.FontSetter;

public class RowMyMessage {
	
	private TextView lineTxt;
	private LinearLayout ll;

	public RowMyMessage(Context context, String line){
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; layout params take effect when the caller adds ll to a
		// container.
		ll=(LinearLayout)inflater.inflate(R.layout.row_mymessage, null);
		lineTxt=(TextView) ll.findViewById(R.id.row_mymessage_line);
		lineTxt.setText(line);
	}
	
	public void setTextFonts(FontSetter fs){
		fs.setHelveticaNeueThin(lineTxt);
	}

	public LinearLayout getLl() {
		return ll;
	}
	
}
