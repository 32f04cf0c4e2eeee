/*
 * Renders each page of the document into a bitmap as wide as the screen, and stacks the bitmaps in
 * a vertical LinearLayout inside a ScrollView, all within onCreate. Pages are opened, rendered and
 * closed one at a time, as PdfRenderer allows only one open page.
 */
package com.ixretra.visionmobile.view.Activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;

/**
 * Shows the PDF of the intent's content Uri page by page.
 */
public class PdfViewActivity extends Activity
{
	private static final String TAG = "PdfViewActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate: " + getIntent().getData());

		ScrollView scroll = new ScrollView(this);
		LinearLayout pages = new LinearLayout(this);
		pages.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(pages);
		setContentView(scroll);

		try
		{
			// The renderer closes the file descriptor when it is closed
			PdfRenderer renderer = new PdfRenderer(getContentResolver().openFileDescriptor(getIntent().getData(), "r"));
			int width = getResources().getDisplayMetrics().widthPixels;
			for (int i = 0; i < renderer.getPageCount(); i++)
			{
				PdfRenderer.Page page = renderer.openPage(i);
				// The height keeps the page's aspect ratio, using integer division: a width of
				// 1080 and a 612 by 792 page give 1080*792/612 = 1397.
				Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
				// render draws onto the bitmap as it is, so white is filled first to give pages
				// without a background a white page.
				bitmap.eraseColor(Color.WHITE);
				page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
				page.close();

				ImageView image = new ImageView(this);
				image.setImageBitmap(bitmap);
				pages.addView(image);
			}
			renderer.close();
		}
		catch (IOException e)
		{
			// On an IOException the view keeps the pages already added, which may be none.
			e.printStackTrace();
		}
	}
}
