/*
 * An expandable section listing booked passes. addBookableObject collects passes without
 * duplicates and keeps the header's notification count equal to the list size. Expanding turns
 * each pass into a RowMyBook row wired to the UnBookInterface, or shows a single "no booking" row
 * when the list is empty. The base class removes the rows again on collapse.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.BookedPass;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.UnBookInterface;

import java.util.ArrayList;

public class ExpandableBooking extends ExpandableLayout {

    /**
     * Passes to show; the header count always reflects this list's size.
     */
    private ArrayList<BookedPass> data;
    private UnBookInterface unBookInterface;

    @SuppressWarnings("unused")
	public ExpandableBooking(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ExpandableBooking(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ExpandableBooking(Context context) {
        super(context);
        init(context);

    }

    private static final String TAG = "ExpandableBooking";
    private Context c;

    private void init(Context c) {
        data = new ArrayList<BookedPass>();
        // header already exists here, because the ExpandableLayout constructor builds it before
        // this init runs.
        updateNotification();
        this.c = c;
    }




    public void addBookableObject(BookedPass bookableObject) {
        boolean isNew = true;

        for (BookedPass b : data) {
            // A pass counts as a duplicate when start and end are equal and the name matches
            // ignoring case; the duplicate is dropped and the count stays unchanged.
            if (b.start == bookableObject.start && b.end == bookableObject.end && b.name.equalsIgnoreCase(bookableObject.name)) {
                isNew = false;
                break;
            }
        }
        if (isNew) {
            data.add(bookableObject);

            updateNotification();
        }
    }

    public void clearBookingData() {
        data.clear();
        updateNotification();
    }


    @Override
    public void setFontSetter(FontSetter fs) {
        super.setFontSetter(fs);
    }


    private void updateNotification() {
        header.setNotification(data.size());

    }

    public void setUnBookInterface(UnBookInterface unBookInterface) {
        this.unBookInterface = unBookInterface;

    }

    /**
     * Builds the rows without toggling the header, for callers that refresh the content directly.
     */
    public void addAllBookChilds() {
        expandMe();
    }

    @Override
    protected void expandMe() {
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        animIn(childarea);
        if (data.size() != 0) {
            for (int i = 0; i < data.size(); i++) {
                LinearLayout ll = createBookableLayout(data.get(i));
                childarea.addView(ll, p);
            }
        } else {
            LayoutInflater inflater = (LayoutInflater) c
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout noBookingRow = (LinearLayout) inflater.inflate(R.layout.row_simpletext, null);
            noBookingRow.setPadding(10, 20, 10, 20);
            TextView tv = (TextView) noBookingRow.findViewById(R.id.row_simpletext);
            tv.setText(getContext().getString(
                    R.string.mypage_noBooking));
            try {
                // A NullPointerException here means setFontSetter was never called; the row then
                // keeps its default font.
                fontSetter.get().setHelveticaNeueThin(tv);
            } catch (NullPointerException npe) {
                //ignore
            }
            childarea.addView(noBookingRow, p);
        }
    }

    /**
     * Removes the rows without changing the header's expanded state.
     */
    public void removeAllBookChilds() {
        minimizeMe();
    }


    private LinearLayout createBookableLayout(BookedPass bookableObject) {
        // setFontSetter must have been called before rows are built here, because fontSetter
        // itself is dereferenced. The unbook interface is passed on to each row, so set it before
        // expanding.
        RowMyBook r = new RowMyBook(c,bookableObject, unBookInterface);
        if (fontSetter.get() != null) {
            r.setTextFonts(fontSetter.get());
        }

        return r.getLl();

    }

}
