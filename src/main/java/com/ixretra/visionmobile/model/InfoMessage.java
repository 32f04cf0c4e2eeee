/*
 * Represents an information message and carries it between three forms: a database row through
 * ContentValues and a Cursor, Intent extras read back from a Bundle, and a readable string.
 * Content types are small integer codes, and only the PDF code changes the name of the locally
 * stored file. Rows written here get a valid-to time four hours after the write. The readmore flag
 * travels only through the database, not through the Intent.
 */
package com.ixretra.visionmobile.model;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.ixretra.visionmobile.db.DbCreator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class InfoMessage {
    public long id;
    public int messageId;
    public int contentType;
    public long createTime;
    public String header;
    public int relatedMsgId;
    public int relatedMsgType;
    public String text;
    public boolean hasImage;
    public boolean isHeader;
    public boolean isReadMore;// true if this is a read more message

    //Contenttype
    public final static int NOFILE = 0;
    /**
     * Codes shared by contentType and relatedMsgType; only PDF is tested in this class.
     */
    public final static int BMP = 1;
    public final static int JPEG = 2;
    public final static int TXTBGPIC = 3;
    public final static int PDF = 4;

    @Override
    public String toString() {
        // SimpleDateFormat uses the default time zone, so the printed day of createTime depends on
        // the device zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        Date d = new Date(createTime);
        return "mId: " + messageId + " type: " + contentType +
               " crate: " + f.format(d) +
               " header: " + header + " related: " + relatedMsgId +
               " text: " + text + " hasimage: " + hasImage +
               " isHeader: " + isHeader;
    }

    // db handling
    public void addToContentValues(ContentValues cv) {
        cv.put(DbCreator.DB_INFO_MES_ID, messageId);
        cv.put(DbCreator.DB_INFO_CONTENT_TYPE, contentType);
        cv.put(DbCreator.DB_INFO_CREATE_TIME, createTime);
        cv.put(DbCreator.DB_INFO_HEADER, header);
        cv.put(DbCreator.DB_INFO_RELATED_ID, relatedMsgId);
        cv.put(DbCreator.DB_INFO_RELATED_TYPE, relatedMsgType);
        cv.put(DbCreator.DB_INFO_TEXT, text);
        // SQLite has no boolean type, so flags are written as 1 or 0; createFromCursor reads only
        // 1 as true.
        if (hasImage)
            cv.put(DbCreator.DB_INFO_HAS_IMAGE, 1);
        else
            cv.put(DbCreator.DB_INFO_HAS_IMAGE, 0);
        if (isHeader)
            cv.put(DbCreator.DB_INFO_IS_HEADER, 1);
        else
            cv.put(DbCreator.DB_INFO_IS_HEADER, 0);
        // latest the message is valid?
        // 4 hours in ms
        long sec = 4*60*60*1000;
        // 4*60*60*1000 is 14,400,000 ms, counted from the time of writing, not from createTime.
        cv.put(DbCreator.DB_VALID_TO, System.currentTimeMillis() + sec);
        if (isReadMore) {
            cv.put(DbCreator.DB_INFO_IS_READMORE, 1);
        } else {
            cv.put(DbCreator.DB_INFO_IS_READMORE, 0);
        }
    }

    /**
     * Columns are read by fixed position: 0 id, 1 message id, 2 content type, 3 create time, 4
     * header, 5 related id, 6 related type, 7 text, 8 has image, 9 is header, 11 readmore. Index
     * 10 is not read, so the query must return columns in exactly this order.
     */
    public static InfoMessage createFromCursor(Cursor cursor){
        InfoMessage im = new InfoMessage();
        im.id = cursor.getLong(0);
        im.messageId = cursor.getInt(1);
        im.contentType = cursor.getInt(2);
        im.createTime = cursor.getLong(3);
        im.header = cursor.getString(4);
        im.relatedMsgId = cursor.getInt(5);
        im.relatedMsgType = cursor.getInt(6);
        im.text = cursor.getString(7);
        im.hasImage = false;
        if (cursor.getInt(8) == 1)
            im.hasImage = true;
        im.isHeader = false;
        if (cursor.getInt(9) == 1)
            im.isHeader = true;
        im.isReadMore = false;
        if (cursor.getInt(11) == 1)
            im.isReadMore = true;
        return im;
    }
    // db handling end

    // bundle functions
    public void addToBundle(Intent i){
        // isReadMore and the row id are not put into the Intent, so a message rebuilt by
        // createFromBundle has them at false and 0.
        i.putExtra("messageId", messageId);
        i.putExtra("contentType", contentType);
        i.putExtra("createTime", createTime);
        i.putExtra("header", header);
        i.putExtra("relatedMsgId", relatedMsgId);
        i.putExtra("relatedMsgType", relatedMsgType);
        i.putExtra("text", text);
        i.putExtra("hasImage", hasImage);
        i.putExtra("isHeader", isHeader);
    }

    /**
     * Keys must match addToBundle. A missing key yields 0, false or null from the Bundle getters.
     */
    public static InfoMessage createFromBundle(Bundle bundle){
        InfoMessage im = new InfoMessage();
        im.messageId = bundle.getInt("messageId");
        im.contentType = bundle.getInt("contentType");
        im.createTime = bundle.getLong("createTime");
        im.header = bundle.getString("header");
        im.relatedMsgId = bundle.getInt("relatedMsgId");
        im.relatedMsgType = bundle.getInt("relatedMsgType");
        im.text = bundle.getString("text");
        im.hasImage = bundle.getBoolean("hasImage");
        im.isHeader = bundle.getBoolean("isHeader");
        return im;
    }
    // bundle functions end

    public String getLocalStorageFileName(boolean readmore) {
        // With readmore, the name uses both ids and relatedMsgType picks pdf or img; otherwise
        // contentType picks. messageId 7, relatedMsgId 9 and relatedMsgType PDF with readmore give
        // "pdf_readmore_7_9". contentType JPEG without readmore gives "img_7". Every type other
        // than PDF, NOFILE included, gets the img prefix.
        if (readmore) {
            if (relatedMsgType == PDF) {
                return "pdf_readmore_" + messageId + "_" +  relatedMsgId;
            } else {
                return "img_readmore_" + messageId + "_" +  relatedMsgId;
            }
        } else {
            if (contentType == PDF) {
                return "pdf_" + messageId;
            } else {
                return "img_" + messageId;
            }
        }
    }

}
