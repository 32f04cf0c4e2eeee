/*
 * Shows one InfoMessage attachment as a tappable text link, a progress spinner or a thumbnail, and
 * the Status field picks which of the three child views is visible. After setData, a background
 * StartupTask checks for a cached bitmap and, depending on the user's download setting, either
 * shows it or starts a fetch. Tapping the link goes through startDownloadImage to GetImageTask or
 * GetPdfTask. Tapping the thumbnail runs OpenImageInGalleryTask, which writes the bitmap to
 * external storage and opens it in ImageViewActivity. Every task reads the shared im,
 * cacheController and isReadMore fields, so setData must run before any task or click.
 */
package com.ixretra.visionmobile.view.utility;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixretra.visionmobile.R;
import com.ixretra.visionmobile.controller.CacheController;
import com.ixretra.visionmobile.exceptions.GatheredException;
import com.ixretra.visionmobile.file.FileLoaderSaver;
import com.ixretra.visionmobile.model.FontSetter;
import com.ixretra.visionmobile.model.InfoMessage;
import com.ixretra.visionmobile.model.User;
import com.ixretra.visionmobile.utility.SVar;
import com.ixretra.visionmobile.view.Activity.ImageViewActivity;
import com.ixretra.visionmobile.view.Activity.PdfViewActivity;

import java.io.File;

public class InfoImageView extends LinearLayout{


    private static final String TAG = "InfoImageView";


    /**
     * True only when the message content type is BMP; StartupTask then fetches the image even when
     * the download setting is neither the always option nor the Wi-Fi-only option.
     */
    private boolean directDownloadOfImage;


    /**
     * Starts at getImage, so the link is the only visible child until a task changes it; each
     * change goes through setStatus so the visibility stays in step with the status.
     */
    private Status status = Status.getImage;
    private enum Status {getImage, loading, imageShown};

    private TextView getImage;
    private ProgressBar progress;
    private ImageView image;

    private InfoMessage im;
    private CacheController cacheController;

    /**
     * Kept so the inner task classes can read resources, start activities and show toasts.
     */
    private Context c;
    private String localStorageName;
    private boolean isReadMore;


    public InfoImageView(Context context) {
        super(context);
        init(context);
    }

    public InfoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InfoImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    private void init(Context c) {
        this.setOrientation(LinearLayout.VERTICAL);
        this.c = c;


        // One params object is shared by all three children, each sized to its content until
        // setImage fixes the thumbnail size.
        LayoutParams wrapContent = new LayoutParams(
                LayoutParams.WRAP_CONTENT ,
                LayoutParams.WRAP_CONTENT);

        getImage = new TextView(c);
        getImage.setTextColor(SVar.blue);
        // The handler reads im through startDownloadImage, so a tap only works after setData has
        // stored a message.
        getImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownloadImage();
            }
        });
        this.addView(getImage, wrapContent);

        progress = new ProgressBar(c);
        this.addView(progress, wrapContent);

        image = new ImageView(c);
        this.addView(image, wrapContent);
        image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                clickOnImage();
            }
        });

        // Applies the initial getImage status, so the spinner and the empty image are hidden from
        // the start.
        showViewBasedOnStatus();
    }


    /**
     * Stores the message and controller, sets the link label from the content type, then starts
     * StartupTask on a background thread; calling it again starts a new lookup for the new
     * message.
     */
    public void setData(FontSetter fs, CacheController cc, InfoMessage im, boolean isReadMore) {
        this.cacheController = cc;
        this.isReadMore = isReadMore;
        this.im = im;
        fs.setHelveticaNeueThin(getImage);
        // content type 4 is a PDF
        if(this.im.contentType == InfoMessage.PDF){
            getImage.setText(c.getString(R.string.readPdf));
        }else{
            getImage.setText(c.getString(R.string.getImage));
        }

        // content type 1 is an image
        if(this.im.contentType == InfoMessage.BMP){
            // For BMP content the label is cleared, so the link shows no text while the status is
            // still getImage.
            directDownloadOfImage = true;
            getImage.setText("");
        }else{
            directDownloadOfImage = false;
        }

        // The cache read and the preference load run off the UI thread; onPostExecute then changes
        // views on the UI thread.
        StartupTask task = new StartupTask();
        task.execute();

    }

    /**
     * Chooses between showing a cached bitmap and starting a download; drawable and shouldGetImage
     * carry that choice from doInBackground to onPostExecute.
     */
    private class StartupTask extends AsyncTask<Void, Void, Void>{

        /**
         * Both stay at their defaults when a cached bitmap is found, so onPostExecute takes the
         * drawable branch.
         */
        private boolean shouldGetImage = false;
        private Drawable drawable;

        @Override
        protected Void doInBackground(Void... params) {

            // Is there a local copy of the file from hard drive.
            Bitmap bmap = cacheController.getLocalInfoImage(im.getLocalStorageFileName(isReadMore));
            // With no cached bitmap, the downloadPics setting decides: always fetches, Wi-Fi only
            // fetches when Wi-Fi is connected, and any other value fetches only BMP content.
            if(bmap == null){
                // Local copy not found
                User u = User.loadFromPreferences(c);

                // Always download images when on or off WiFi.
                if(u.settings.downloadPics.compareTo(c.getString(R.string.always)) == 0){
                    shouldGetImage = true;

                // User has only set download to be Wifi only.
                }else if(u.settings.downloadPics.compareTo(c.getString(R.string.setting_onlyWifi)) == 0){
                    ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // Only the Wi-Fi network is checked, so under this setting a mobile data
                    // connection leaves shouldGetImage false.
                    if(wifi.isConnected()){
                        shouldGetImage = true;
                    }
                // User has set local download on each pic only, download this one too.
                }else if(directDownloadOfImage){
                    shouldGetImage = true;
                }

            // We have a local copy.
            }else{
                drawable = new BitmapDrawable(c.getResources(), bmap);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A cached bitmap takes priority; a PDF is never fetched automatically, even when the
            // setting allows downloads, and stays behind its link.
            if(drawable != null){
                setImage(drawable);
            }else{
                if(shouldGetImage && im.contentType != InfoMessage.PDF) startDownloadImage();
            }
        }
    }

    /**
     * Exactly one child is visible; any status other than getImage and loading is treated as
     * imageShown.
     */
    private void showViewBasedOnStatus(){
        if(status == Status.getImage){
            getImage.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }else if(status == Status.loading){
            getImage.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
        }else{
            getImage.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
        }
    }

    public void startDownloadImage(){
        // Acts only in the getImage status; execute runs onPreExecute on the UI thread right away,
        // so a second quick tap already sees loading and starts nothing.
        if(status == Status.getImage){
            if(im.contentType == InfoMessage.PDF){
                GetPdfTask task = new GetPdfTask();
                task.execute();
                Log.d(TAG, "get and show readmore pdf");
            }else{
                GetImageTask task = new GetImageTask();
                task.execute();
            }
        }
    }

    /**
     * No status check is needed here, because the image view is visible only after setImage.
     */
    private void clickOnImage(){
        OpenImageInGalleryTask task = new OpenImageInGalleryTask();
        task.execute();
    }

    /**
     * Gets the bitmap again through cacheController, saves a copy under the message's local
     * storage name and opens it through a FileProvider content URI; the view's status is left
     * unchanged.
     */
    private class OpenImageInGalleryTask extends AsyncTask<Void, Void, Void>{
        private Exception e;
        private String path;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Bitmap bmap = cacheController.getInfoImage(im.messageId, im.isHeader, im.getLocalStorageFileName(isReadMore), isReadMore);
                path = FileLoaderSaver.saveBitmapFileToExternal(c, bmap, im.getLocalStorageFileName(isReadMore));


            } catch (GatheredException ge) {
                // Any failure is kept in e and shown as a toast in onPostExecute, where UI calls
                // are allowed.
                this.e = ge;
            }catch (Exception ex){
                ex.printStackTrace();
                this.e = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(e == null){

                Intent intent = new Intent(c, ImageViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The authority is the package name plus ".provider", so it has to match the app's
                // declared FileProvider, and getUriForFile throws for a path that provider does
                // not cover; the read grant lets the viewer open the URI.
                intent.setDataAndType(FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", new File(path)), "image/*");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                c.startActivity(intent);

            }else{
                Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the bitmap through cacheController while the spinner is shown; only
     * GatheredException is caught and stored.
     */
    private class GetImageTask extends AsyncTask<Void, Void, Drawable>{
        private Exception e;

        @Override
        protected void onPreExecute() {
            setStatus(InfoImageView.Status.loading);
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            Drawable drawable = null;
            try {
                Bitmap bmap = cacheController.getInfoImage(im.messageId, im.isHeader, im.getLocalStorageFileName(isReadMore),isReadMore);
                drawable = new BitmapDrawable(c.getResources(), bmap);
            } catch (GatheredException e) {
                this.e = e;
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {
            if(e == null){
                setImage(result);
            }else{
                // Going back to getImage shows the link again so the user can retry, and the toast
                // shows the exception message.
                setStatus(InfoImageView.Status.getImage);
                Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Gets a local path for the PDF and passes it as a content URI to PdfViewActivity.
     */
    private class GetPdfTask extends AsyncTask<Void, Void, Void>{
        private Exception e;

        @Override
        protected void onPreExecute() {
            setStatus(InfoImageView.Status.loading);
        }

        private String path;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The returned file path is later turned into the content URI; any exception is
                // kept for onPostExecute.
                path = cacheController.getReadMorePdf(im.messageId, im.getLocalStorageFileName(isReadMore));
            } catch (GatheredException e) {
                this.e = e;
            }catch (Exception ex){
                ex.printStackTrace();
                this.e = ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(e == null){
                // The status returns to getImage even on success, because the PDF opens in another
                // activity and the link stays available to open it again.
                setStatus(InfoImageView.Status.getImage);

                Log.d("InfoImageView GetPdf", "onPostExecute: path: " + path);
                Intent intent  = new Intent(c, PdfViewActivity.class);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(c, c.getApplicationContext().getPackageName() + ".provider", new File(path)), "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    c.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    Toast.makeText(c, "Required a PDF reader", Toast.LENGTH_LONG).show();
                }
            }else{
                setStatus(InfoImageView.Status.getImage);
                Toast.makeText(c, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The layout params exist because init attached them through addView; they are changed in
     * place to 280 by 280 raw pixels, not scaled by screen density, before the status changes to
     * imageShown.
     */
    private void setImage(Drawable drawable){
        image.setImageDrawable(drawable);
        image.getLayoutParams().height = 280;
        image.getLayoutParams().width = 280;
        setStatus(Status.imageShown);
    }

    private void setStatus(Status s){
        status = s;
        showViewBasedOnStatus();
    }


}
