/*
 * Draws and caches round badge bitmaps that show a count. The drawables, paints, font and
 * resources are static, so all instances share one cache of 100 entries, which getIcon fills on
 * demand and the first constructor sets up. The colour setters change the shared paints, so they
 * affect only badges drawn afterwards, not ones already cached.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.ixretra.visionmobile.utility.SVar;

/**
 * Draw the circle indicating number of messages on error icon.
 *
 */
public class NotificationImages {

    private static boolean setupDone = false;
    private static BitmapDrawable[] images;
    private static final int WIDTH_HEIGHT = 24;
    private static Paint bg;
    private static Paint border;
    private static Paint text;
    private static final int STROKE_WIDTH = 1;
    private static final int TEXT_SIZE = 16;
    private static float density;
    private static Typeface font;
    private static Resources res;

    public NotificationImages(Context context) {

        // Density is updated on every construction, but the stroke width and text size are derived
        // from it only once, during the first setup.
        density = context.getResources().getDisplayMetrics().density;

        if(! setupDone){
            // Index n holds the badge for count n; the last index also stands for every larger
            // count.
            images = new BitmapDrawable[100];
            font = Typeface.createFromAsset(context.getAssets(),
                    "HelveticaNeueLTStd-Bd.otf");

            setupPaint();
            setupDone = true;
            res = context.getResources();
        }
    }

    private void setupPaint(){
        bg = new Paint();
        bg.setColor(SVar.blue);
        bg.setStyle(Paint.Style.FILL);
        bg.setFlags(Paint.ANTI_ALIAS_FLAG);

        border = new Paint();
        border.setColor(SVar.black);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(density*STROKE_WIDTH);
        border.setFlags(Paint.ANTI_ALIAS_FLAG);

        text = new Paint();
        text.setColor(SVar.white);
        text.setTextSize(density*TEXT_SIZE);
        text.setFlags(Paint.ANTI_ALIAS_FLAG);
        text.setTypeface(font);
    }

    public BitmapDrawable getIcon(int number) {

        // Example: getIcon(150) and getIcon(99) both map to index 99, which is drawn as "99+";
        // number must not be negative.
        if(number >= images.length-1) number = images.length-1;

        if(images[number] == null){
            generateNewIcon(number);
        }
        return images[number];
    }

    void setBgColor(int red, int green, int blue){
        bg.setColor(Color.argb(255, red, green, blue));
    }

    void setBgColor(int col){
        bg.setColor(col);
    }

    void setBorderColor(int red, int green, int blue){
        border.setColor(Color.argb(255, red, green, blue));
    }

    void setBorderColor(int col){
        border.setColor(col);
    }

    void setTextColor(int red, int green, int blue){
        text.setColor(Color.argb(255, red, green, blue));
    }

    void setTextColor(int col){
        text.setColor(col);
    }


    private void generateNewIcon(int number) {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        int wh = (int) (WIDTH_HEIGHT * density);
        Bitmap bmp = Bitmap.createBitmap(wh,wh, conf); // this creates a MUTABLE bitmap
        Canvas canvas = new Canvas(bmp);
        float w = wh/2;
        // Example: at density 2 the bitmap is 48 by 48, and a radius of 26.4 reaches past the
        // 24-pixel half width, so the bitmap edges cut the circle and only the corners stay empty.
        canvas.drawCircle(w, w, wh*1.1f/2, bg);
        canvas.drawCircle(w, w, wh*1.1f/2, border);

        String textStr = String.valueOf(number);
        if(number >= images.length-1)
            textStr = String.valueOf(images.length-1) + "+";
        float txtLen = text.measureText(textStr);
        // Centres the text by its measured width; the baseline sits a quarter of the text size
        // plus 2 pixels below the centre, for example 24 + 32/4 + 2 = 34 at density 2.
        float x1 = w - (txtLen/2);
        float y1 = w + (text.getTextSize()/4) + 2;
        canvas.drawText(textStr, x1, y1, text);

        images[number] = new BitmapDrawable(res, bmp);
    }
}
