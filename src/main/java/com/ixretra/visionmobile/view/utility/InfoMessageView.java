/*
 * Builds the view for one InfoMessage by inflating the information_message layout and filling in
 * its date, header, read-more link, body text and embedded InfoImageView. The constructor runs
 * each setup step once. Callers take the finished root from getLL and receive link taps through
 * ReadMoreInterface. isReadMore switches between the list form and the expanded read-more form,
 * which changes whether the link and the attachment appear.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.InfoMessage;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helps draw out one InfoMessage.
 *
 */
public class InfoMessageView{

    private TextView header;
    private TextView date;
    private TextView text;
    private TextView readmore;
    private InfoImageView infoImage;
    private ReadMoreInterface readMoreInterface;
    private CacheController cacheController;
    private boolean isReadMore;
    private FontSetter fontSetter;

    private RelativeLayout headerLay;

    private LinearLayout ll;
    private InfoMessage info;

    @SuppressWarnings("unused") private static final String TAG = "InfoMessageView";
    private Context c;
    /**
     * Content type of the related message; a BMP value turns the read-more link into a view-image
     * link.
     */
    private int relatedMsgType;

    public InfoMessageView(Context c, FontSetter fontSetter, InfoMessage info, CacheController cacheController, ReadMoreInterface readMoreInterface, boolean isThisReadMore, int relatedMsgType){
        this.c = c;
        this.info = info;
        this.readMoreInterface = readMoreInterface;
        this.cacheController = cacheController;
        this.isReadMore = isThisReadMore;
        this.relatedMsgType = relatedMsgType;
        this.fontSetter = fontSetter;

        final LayoutInflater inflater = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the root has no layout params until the caller adds getLL()
        // to a container.
        ll = (LinearLayout) inflater.inflate(R.layout.information_message, null);
        headerLay = (RelativeLayout) ll.findViewById(R.id.info_msg_headerLay);

        // Shared by the date and header setup so both work on the same yyyy-MM-dd text; formatting
        // uses the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        setupDate(sdf);
        setupHeader(sdf);
        setupReadMore();
        setupText();
        setupInfoImage();
    }

    private void setupDate(SimpleDateFormat sdf){
        date = (TextView) ll.findViewById(R.id.info_msg_date);
        // createTime is read as milliseconds since the epoch.
        Date d = new Date(info.createTime);
        date.setText(sdf.format(d));
        fontSetter.setHelveticaNeueThin(date);
    }

    private void setupHeader(SimpleDateFormat sdf){
        header = (TextView) ll.findViewById(R.id.info_msg_header);
        header.setText(info.header);
        fontSetter.setHelveticaNeueThin(header);
        header.setTypeface(null, Typeface.BOLD);

        // The whole header row is hidden only when the header text is empty and the date formats
        // as 0001-01-01; either condition alone keeps the row.
        if(info.header.length() == 0 && sdf.format(new Date(info.createTime)).compareTo("0001-01-01") == 0)
            headerLay.setVisibility(View.GONE);
    }

    private void setupReadMore(){
        readmore = (TextView) ll.findViewById(R.id.info_msg_readMore);
        readmore.setText(c.getString(R.string.readMore));
        fontSetter.setHelveticaNeueThin(readmore);

        // related message type 1 is an image
        if(isReadMore){
            readmore.setVisibility(View.GONE);
        }else if(info.relatedMsgId > 0 && relatedMsgType != InfoMessage.BMP){
            readmore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickReadMore();
                }
            });
        }else if(relatedMsgType == InfoMessage.BMP){
            readmore.setText(c.getString(R.string.getImage));
            readmore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickViewImage();
                }
            });
        }else{
            readmore.setVisibility(View.GONE);
        }
    }

    private void setupText(){
        text = (TextView) ll.findViewById(R.id.info_msg_text);
        fontSetter.setHelveticaNeueThin(text);
        text.setText(info.text);
    }

    private void setupInfoImage(){
        infoImage = (InfoImageView) ll.findViewById(R.id.info_msg_infoImage);

        // The list form follows hasImage, while the read-more form shows any attached content,
        // PDFs included.
        boolean show = false;
        if(!isReadMore){
            if(info.hasImage) show = true;
        }else{
            // content type 0 means no attached content
            if(info.contentType != InfoMessage.NOFILE) show = true;
        }

        if(show){
            // setData also starts the cache lookup, so it is called only for an attachment that
            // will be shown.
            infoImage.setData(fontSetter, cacheController, info, isReadMore);
        }else{
            infoImage.setVisibility(View.GONE);
        }
    }

    private void clickReadMore(){
        readMoreInterface.clickReadMore(info);
    }

    private void clickViewImage(){
        readMoreInterface.clickViewImage(info);
    }

    public LinearLayout getLL(){
        return ll;
    }

    /**
     * Callbacks for the two link actions; each receives the message this view was built from.
     */
    public interface ReadMoreInterface{
        void clickReadMore(InfoMessage im);
        void clickViewImage(InfoMessage im);
    }


}
