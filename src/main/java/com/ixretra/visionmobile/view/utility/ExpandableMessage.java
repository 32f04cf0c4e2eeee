/*
 * An expandable section that shows one MyMessage, one row per text line. Expansion stays off until
 * setMyMessage stores a message, sets the header count to 1 and enables the header button. On
 * expansion, the message is split on the platform line separator and each part becomes a
 * RowMyMessage row in the child area.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.ixretra.visionmobile.model.MyMessage;

public class ExpandableMessage extends ExpandableLayout{

	@SuppressWarnings("unused")
	public ExpandableMessage(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public ExpandableMessage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);

	}

	public ExpandableMessage(Context context) {
		super(context);
		init(context);

	}

	private MyMessage myMessage;
	private Context c;

	private void init(Context c) {
		this.c = c;
		setExpandEnabled(false);
	}

	public void setMyMessage(MyMessage myMessage) {
		this.myMessage = myMessage;
		header.setNotification(1);
		setExpandEnabled(true);

	}


	@Override
	public void expandMe() {

		// Reached through the header button only after setMyMessage has enabled it, so myMessage
		// is set by then. For example, a message of two lines gives two rows.
		String[] messages = myMessage.getMessage().split(System.getProperty("line.separator"));
		for (int i = 0; i < messages.length; i++) {
			
			LinearLayout ll = createMessageLine(messages[i]);
			LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			ll.setPadding(10, 5, 10, 0);
			animIn(childarea);
			childarea.addView(ll, p);
		}

	}

	private LinearLayout createMessageLine(String messagePart) {
		RowMyMessage rmm = new RowMyMessage(c,messagePart);

		// fontSetter must have been set; only the object it refers to may be gone.
		if (fontSetter.get() != null) {
			rmm.setTextFonts(fontSetter.get());
        }

		return rmm.getLl();
	}

}
