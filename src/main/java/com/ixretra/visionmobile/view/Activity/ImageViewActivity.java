/*
 * Opens the intent's data Uri through the content resolver, decodes the stream into a bitmap and
 * shows it in an ImageView that fills the content view, scaled to fit with its proportions kept.
 * When the stream cannot be opened or read, it shows an error toast and closes the activity.
 */
package com.ixretra.visionmobile.view.Activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixretra.visionmobile.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the image of the intent's content Uri on the whole screen.
 */
public class ImageViewActivity extends Activity
{
	private static final String TAG = "ImageViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate: " + getIntent().getData());

		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(image);

		try
		{
			InputStream in = getContentResolver().openInputStream(getIntent().getData());
			image.setImageBitmap(BitmapFactory.decodeStream(in));
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Toast.makeText(this, R.string.errImageOpen, Toast.LENGTH_LONG).show();
			finish();
		}
	}
}
