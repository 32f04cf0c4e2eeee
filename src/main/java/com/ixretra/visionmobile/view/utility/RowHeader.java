/*
 * Wraps the inflated row_header layout, which holds a title, an expand button, a notification
 * badge and a progress bar, and keeps an expanded flag and a HeaderModel. The badge count comes
 * from the model and is drawn through NotificationImages; setLoading swaps the badge for the
 * progress bar. The button drawable follows the flag: exp while collapsed and min while expanded.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.HeaderModel;
import com.ixretra.visionmobile.utility.SVar;

/**
 * This class represents one row header.
 *
 */
public class RowHeader {

    private boolean expanded = false;
    private LinearLayout ll;
    private TextView text;
    private ImageView expMin;
    private ImageView icon;
    private ProgressBar progress;
    private NotificationImages notificationImages;
    private Drawable min;
    private Drawable exp;
    private HeaderModel hm;

    public RowHeader(Context c){
        notificationImages = new NotificationImages(c);
        // These colours go into the static paints of NotificationImages, so they apply to every
        // badge drawn afterwards by any instance, but not to badges already cached.
        notificationImages.setBgColor(SVar.redFire);
        notificationImages.setBorderColor(SVar.redFireEdge);
        notificationImages.setTextColor(SVar.white);
        LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ll = (LinearLayout) inflater.inflate(R.layout.row_header, null);

        text = (TextView) ll.findViewById(R.id.row_header_text);
        expMin = (ImageView) ll.findViewById(R.id.row_header_btn);
        icon = (ImageView) ll.findViewById(R.id.row_header_icon);
        progress = (ProgressBar) ll.findViewById(R.id.row_header_progress);
        min = c.getResources().getDrawable(R.drawable.btnmin);
        exp = c.getResources().getDrawable(R.drawable.btnexp);

        // The collapsed drawable matches expanded starting as false.
        expMin.setBackgroundDrawable(exp);
    }

    public void setHeaderModel(HeaderModel headerModel){
        this.hm = headerModel;
        text.setText(hm.name);
        updateNotification();
    }

    public void setNotification(int no){
        // Ignored until setHeaderModel has stored a model.
        if(hm != null){
            hm.notifications = no;
            updateNotification();
        }
    }

    public void updateNotification(){
        // Needs a model to be set; 0 hides the badge, and any other count shows its cached image,
        // for example 120 shows "99+".
        int no = hm.notifications;

        if(no == 0){
            icon.setVisibility(View.GONE);
        }else{
            icon.setVisibility(View.VISIBLE);
            icon.setBackgroundDrawable(notificationImages.getIcon(no));
        }
    }

    public void setTextViewsFonts(FontSetter fs){
        fs.setHelveticaNeueThin(text);
    }

    public TextView getText() {
        return text;
    }

    public ImageView getButton() {
        return expMin;
    }

    public LinearLayout getLl() {
        return ll;
    }

    public HeaderModel getHm() {
        return hm;
    }

    public void switchExpand(){
        if(expanded){
            expMin.setBackgroundDrawable(exp);
            expanded = false;
        }else{
            expMin.setBackgroundDrawable(min);
            expanded = true;
        }
    }

    boolean isExpanded() {
        return expanded;
    }

    public void setMinimized(){
        expanded = false;
        expMin.setBackgroundDrawable(exp);
        // postInvalidate queues the redraw on the view's message loop, so this may be called from
        // any thread.
        expMin.postInvalidate();
    }

    public void setLoading(boolean loading){
        // Disables the expand button while loading; when loading ends, the badge reappears only
        // for a model with a nonzero count.
        expMin.setEnabled(!loading);
        if(loading){
            progress.setVisibility(View.VISIBLE);
            icon.setVisibility(View.GONE);
        }else{
            progress.setVisibility(View.GONE);
            icon.setVisibility(hm == null || hm.notifications == 0 ? View.GONE : View.VISIBLE);
        }
    }
}
