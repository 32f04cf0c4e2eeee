/*
 * Inflates a section header row with a title and an icon; setTextFonts styles the title and
 * setIcon sets the icon's drawable.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.FontSetter;

public class RowStatusHeader {
	
	private TextView name;
	private ImageView icon;
	private LinearLayout ll;

	public RowStatusHeader(Context context, String text){
		LayoutInflater inflater=(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ll=(LinearLayout) inflater.inflate(R.layout.row_status_header, null);
		name=(TextView)ll.findViewById(R.id.row_status_header_name);
		icon=(ImageView) ll.findViewById(R.id.row_status_header_icon);
		name.setText(text);
	}
	
	public void setTextFonts(FontSetter fs){
		fs.setHelveticaNeueThin(name);
		// Runs after the font setter, so this call decides the typeface the title ends with.
		name.setTypeface(null, Typeface.BOLD);
	}
	
	public LinearLayout getLL (){
		return ll;
	}
	
	public void setIcon(Drawable drawable){
		// Sets the view's background rather than its image source, so the drawable fills the
		// ImageView's bounds.
		icon.setBackgroundDrawable(drawable);
	}

}
